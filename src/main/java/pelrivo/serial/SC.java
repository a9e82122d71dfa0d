/*
 * Reads and writes the commands a server sends to a client, each as a parenthesised list led by
 * its keyword. Each nested class pairs serialize with a static deserialize that returns null for
 * another keyword and throws IllegalNumberOfArguments on a wrong count. The static deserialize
 * parses a message with Protocol.parse, tries the readers in a fixed order on each top-level list,
 * and links the results through next in input order. Unlike the client side, it reads error and
 * the longer channel form, but not ping.
 */
package pelrivo.serial;

/** Server to client protocol.
 */
public class SC extends Protocol {



  /** connect(name)
   * <ul>
   * <li> name = String
   * </ul>
   */
  static public class Connect extends Serial {

    /**
     * Copies name and passes next through Serial.clone too, so the linked commands go with the
     * copy.
     */
    public Object clone() {
      return new Connect(Serial.clone(this.name)).
	next(Serial.clone(next));
    }

    public String name;
    public Connect(String name) { this.name = name; }

    public void serialize(StringBuffer buf) {
      buf.append("(connect ");
      buf.append(Serial.putString(name));
      buf.append(')');
    }
    
    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("connect") ) return null;
      if( args.length != 2 ) throw new IllegalNumberOfArguments();
      String name = Serial.getString(args[1]);
      return new Connect(name);
    }
  }


  /** set(key [value])
   * <ul>
   * <li> key   = String
   * <li> value = String
   * </ul>
   * <pre>The value is optional; without it, value is null.</pre>
   */
  static public class Set extends Serial {

    public Object clone() {
      return new Set(Serial.clone(this.key), Serial.clone(this.value)).
	next(Serial.clone(next));
    }

    public String key, value;
    public Set(String key, String val) {
      this.key = key;
      this.value = val;
    }
    public Set(String key) {
      this.key = key;
      this.value = null;
    }

    public void serialize(StringBuffer buf) {
      buf.append("(set ");
      buf.append(Serial.putString(key));
      if(value != null)
	buf.append(' ').append(Serial.putString(value));
      buf.append(')');
    }
    
    /**
     * Two or three elements are accepted: (set k) leaves value null, as serialize writes for a
     * null value, and a bare (set) fails reading args[1], which the outer deserialize turns into
     * null.
     */
    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("set") ) return null;
      if( args.length > 3 ) throw new IllegalNumberOfArguments();
      String key = Serial.getString(args[1]);
      String val = (args.length == 3 ? Serial.getString(args[2]) : null);
      return new Set(key,val);
    }
  }



  /** channel(t n)
   * <ul>
   * <li> t = int
   * <li> n = int
   * </ul>
   */
  static public class Channel extends Serial {

    public Object clone() {
      return new Channel(t,n).next(Serial.clone(next));
    }

    public int t,n;
    public Channel(int t, int n) { this.t=t; this.n=n; }

    public void serialize(StringBuffer buf) {
      buf.append("(channel ")
	.append(Serial.putInt(t))
	.append(' ')
	.append(Serial.putInt(n))
	.append(')');
    }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("channel") ) return null;
      if( args.length != 3 ) throw new IllegalNumberOfArguments();
      int t = Serial.getInt(args[1]);
      int n = Serial.getInt(args[2]);
      return new Channel(t,n);
    }
  }



  /** state(t)
   * <ul>
   * <li> t = int
   * </ul>
   */
  static public class State extends Serial {

    public Object clone() {
      return new State(state).next(Serial.clone(next));
    }

    public int state;
    public State(int t) { state = t; }
    
    public void serialize(StringBuffer buf) {
      buf.append("(state ")
	.append(Serial.putInt(state))
	.append(')');
    }
    
    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("state") ) return null;
      if( args.length != 2 ) throw new IllegalNumberOfArguments();
      int state = Serial.getInt(args[1]);
      return new State(state);
    }
  }

  
  /** Error notification for failed requests.
   */					 
  static public class Error extends Serial {
	  
	  /**
	   * Copies command and passes next through Serial.clone, so the commands after this error go
	   * with the copy.
	   */
	  public Object clone() {
		  return new Error(Serial.clone(this.command)).next(Serial.clone(next));
	  }
	  
	  public String command;
	  public Error(String c) {
		  command = c;
	  }
	  
	  public void serialize(StringBuffer buf) {
		  buf.append("(error ").append(
				  Serial.putString(command)).append(')');
	  }
	  
	  /**
	   * A valid error list is the keyword plus one string.
	   */
	  public static Serial deserialize(Object[] args) {
		  if(!Serial.getString(args[0]).equals("error"))
			  return null;
		  if(args.length != 2)
			  throw new IllegalNumberOfArguments();
		  String cmd = Serial.getString(args[1]);
		  return new Error(cmd);
	  }
  }
  
  
  /** bye
   * <pre>Exit message.</pre>
   */
  static public class Bye extends Serial {

    public Object clone() { return new Bye().next(Serial.clone(next)); }
    
    public void serialize(StringBuffer buf) { buf.append("(bye)"); }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("bye") ) return null;
      if( args.length != 1 ) throw new IllegalNumberOfArguments();
      return new Bye();
    }
  }


  /** Deserialize an SC-serial; null on any error.
   */
  static public Serial deserialize(String sexp) {
    Object[] args;
    // A syntax error from parse gives null; otherwise each element is one top-level list, e.g.
    // "(state 1)(bye)" gives {"state","1"} and {"bye"}.
    if( (args = parse(sexp)) == null )
      return null;
    // The dummy head lets every command be appended the same way; the chain starts at dummy.next.
    Serial os,dummy;

    // dummy head of the chain
    os = dummy = new Serial(){};

    for(int i=0;i<args.length;i++) {
      try {
	// A bare top-level token fails this cast and an empty list fails on args[0]; both reach the
	// catch.
	Object[] cmdObj = (Object[])args[i];
	Serial tmp = null;
	// The first reader whose keyword matches decides; the channel step uses the top-level Channel,
	// which takes two integers or the seven-element form with team, name, color and host.
	if( ( tmp = Connect.deserialize(cmdObj)) != null 
	    || ( tmp = Set.deserialize(cmdObj)) != null
	    || ( tmp = pelrivo.serial.Channel.deserialize(cmdObj)) != null
	    || ( tmp = State.deserialize(cmdObj)) != null
	    || ( tmp = View.deserialize(cmdObj)) != null
	    || ( tmp = Bye.deserialize(cmdObj)) != null
	    || ( tmp = Error.deserialize(cmdObj)) != null ) {
	  // Linking, then advancing, keeps the commands in the order they appear.
	  os.next = tmp; os = tmp;
	} else {
	  throw new UnknownCommand();
	}
      } catch(Exception e) {
	// Any exception, whether an arity error, a bad cast or UnknownCommand, discards the commands
	// linked so far and makes the whole message null.
	return null;
      }
    }
    // return the start
    return dummy.next;
  }

}
