package pelrivo.serial;

/** Unit to server protocol.
 */
public class US extends Protocol {



  /** connect(team name color)
   * <ul>
   * <li> team, name = String
   * <li> color      = int
   * </ul>
   * <pre>Arity 4, so a client's connect(name) is not taken for it.</pre>
   */
  static public class Connect extends Serial {

    public String team,name;
    public int color;
    public Connect(String team, String name, int color) {
      this.team = team;
      this.name = name;
      this.color = color;
    }

    public void serialize(StringBuffer buf) {
      // Example output: (connect "x" "y" 3); SU's connect carries two more ints before the
      // strings.
      buf.append("(connect ")
	.append(Serial.putString(team))
	.append(' ')
	.append(Serial.putString(name))
	.append(' ')
	.append(Serial.putInt(color))
	.append(')');
    }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("connect") ) return null;
      if( args.length != 4 ) throw new IllegalNumberOfArguments();
      String team = Serial.getString(args[1]);
      String name = Serial.getString(args[2]);
      int color = Serial.getInt(args[3]);
      return new Connect(team,name,color);
    }
  }



  /** look
   * <pre>Look request (and acknowledgement) from the unit.</pre>
   */
  static public class Look extends Serial {

    public void serialize(StringBuffer buf) { buf.append("(look)"); }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("look") ) return null;
      if( args.length != 1 ) throw new IllegalNumberOfArguments();
      return new Look();
    }
  }



  /** ping
   * <pre>Ping request.</pre>
   */
  static public class Ping extends Serial {

    public void serialize(StringBuffer buf) { buf.append("(ping)"); }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("ping") ) return null;
      if( args.length != 1 ) throw new IllegalNumberOfArguments();
      return new Ping();
    }
  }



  /** action(polarize left right [message])
   * <ul>
   * <li> polarize, left, right = double
   * <li> message               = String
   * </ul>
   * <pre>NaN numbers and a null message leave the value unchanged; the
   * message is only written when it is not null.</pre>
   */
  static public class Action extends Serial {

    public double polarize, left, right;
    public String message;
    public Action(double polarize, double left, double right, String message) {
      this.polarize = polarize;
      this.left = left;
      this.right = right;
      this.message = message;
    }

    public void serialize(StringBuffer buf) {
      buf.append("(action ")
	.append(Serial.putDouble(polarize))
	.append(' ')
	.append(Serial.putDouble(left))
	.append(' ')
	.append(Serial.putDouble(right));
      // A null message is left out entirely, so it reads back as null.
      if(message != null)
	buf.append(' ').append(Serial.putString(message));
      buf.append(')');
    }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("action") ) return null;
      // Four or five elements, since the message is optional. Example: (action 0.0 1.0 1.0) gives
      // a null message.
      if( args.length != 4 && args.length != 5 )
	throw new IllegalNumberOfArguments();
      double polarize = Serial.getDouble(args[1]);
      double left = Serial.getDouble(args[2]);
      double right = Serial.getDouble(args[3]);
      // The message is the fifth element only when present.
      String message = (args.length == 5 ? Serial.getString(args[4]) : null);
      return new Action(polarize,left,right,message);
    }
  }



  /** bye
   * <pre>Exit message from the unit.</pre>
   */
  static public class Bye extends Serial {

    public void serialize(StringBuffer buf) { buf.append("(bye)"); }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("bye") ) return null;
      if( args.length != 1 ) throw new IllegalNumberOfArguments();
      return new Bye();
    }
  }


  /** Deserialize a US-serial; null on any error.
   */
  static public Serial deserialize(String sexp) {
    Object[] args;
    if( (args = parse(sexp)) == null )
      return null;
    // The dummy head lets every command be linked the same way; a parse with no commands also
    // returns null.
    Serial os,dummy;

    // dummy head of the chain
    os = dummy = new Serial(){};

    for(int i=0;i<args.length;i++) {
      try {
	Object[] cmdObj = (Object[])args[i];
	Serial tmp = null;
	// Each type returns null for a tag that is not its own, so the first type whose tag matches
	// takes the command.
	if( ( tmp = Connect.deserialize(cmdObj)) != null
	    || ( tmp = Look.deserialize(cmdObj)) != null
	    || ( tmp = Ping.deserialize(cmdObj)) != null
	    || ( tmp = Action.deserialize(cmdObj)) != null
	    || ( tmp = Bye.deserialize(cmdObj)) != null ) {
	  os.next = tmp;
	  os = tmp;
	} else {
	  throw new UnknownCommand();
	}
      } catch(Exception e) {
	// All-or-nothing: one bad command discards the whole input.
	return null;
      }
    }
    // return the start
    return dummy.next;
  }

}
