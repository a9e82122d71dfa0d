package pelrivo.debug;

/*
	Draws nothing: a controller pauses a running game when a unit sends it.
*/
public class Break extends Debug {

}
