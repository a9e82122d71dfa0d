package pelrivo.serial;

/** channel(t n [team name color host])
 * <ul>
 * <li> t, n = int
 * <li> team, name = String
 * <li> color = int
 * <li> host = String
 * </ul>
 * The optional part is only written when name is not null.
 */
public class Channel extends Serial {

  public Object clone() {
    return new Channel(t,n,Serial.clone(team),Serial.clone(name),color,Serial.clone(host)).next(Serial.clone(next));
  }

  public int t,n;
  public String team,name;
  public int color;
  public String host;
  public Channel(int t, int n) { this(t,n,null,null,0,null); }
  /**
   * Stores color as given. The other fields keep null when passed null.
   */
  public Channel(int t, int n, String team, String name, int color, String host) {
	  this.t=t; this.n=n;
	  this.team = team==null?null:team+"";
	  this.name = name==null?null:name+"";
	  this.color = color;
	  this.host = host==null?null:host+"";
  }

  public void serialize(StringBuffer buf) {
    buf.append("(channel ")
      .append(Serial.putInt(t))
      .append(' ')
      .append(Serial.putInt(n));
    // name alone decides whether all four optional fields are written. team and host go out even
    // if they are null.
    if(name != null)
    	buf.append(' ').append(Serial.putString(team))
    	.append(' ').append(Serial.putString(name))
    	.append(' ').append(Serial.putInt(color))
    	.append(' ').append(Serial.putString(host));
    buf.append(')');
  }

  public static Serial deserialize(Object[] args) {
    if( !Serial.getString(args[0]).equals("channel") )
      return null;
    // Only the short 3-element form or the full 7-element form is accepted. A partial optional
    // part fails.
    if( args.length != 3 && args.length != 7)
      throw new IllegalNumberOfArguments();
    int t = Serial.getInt(args[1]);
    int n = Serial.getInt(args[2]);
    if(args.length==3)
    	return new Channel(t,n);
    String team = Serial.getString(args[3]);
    String name = Serial.getString(args[4]);
    int color = Serial.getInt(args[5]);
    String host  = Serial.getString(args[6]);
    return new Channel(t,n,team,name,color,host);
  }

}
