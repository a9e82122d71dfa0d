/*
 * Reads and writes the commands a client sends, each as a parenthesised list led by its keyword.
 * Each nested class pairs serialize with a static deserialize that returns null for another
 * keyword and throws IllegalNumberOfArguments on a wrong count. The static deserialize parses a
 * message with Protocol.parse, tries those readers in a fixed order on each top-level list, and
 * links the results through next in input order; any failure makes the whole result null.
 */
package pelrivo.serial;

/** Client to server protocol */
public class CS extends Protocol {



  
  /** connect(name)
   * <ul>
   * <li> name = String
   * </ul>
   */
  static public class Connect extends Serial {

    /**
     * Copies name and also passes next through Serial.clone, so the commands linked after this one
     * go with the copy.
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
    
    /**
     * args is one parsed list: the keyword, then the name, so a valid connect has exactly two
     * elements.
     */
    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("connect") )
	return null;
      if( args.length != 2 )
	throw new IllegalNumberOfArguments();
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

    public String key;
    public String value;
    public Set(String key, String val) {
      this.key = key;
      this.value = val;
    }
    public Set(String key) {
      this.key = key;
      this.value = null;
    }

    /**
     * The value is written only when present, so new Set("k") gives a two-element list that
     * deserialize reads back with value null.
     */
    public void serialize(StringBuffer buf) {
      buf.append("(set ");
      buf.append(Serial.putString(key));
      if(value != null)
	buf.append(' ').append(Serial.putString(value));
      buf.append(')');
    }
    
    /**
     * More than three elements throws the arity error; a bare (set) instead fails reading args[1],
     * which the outer deserialize also turns into null.
     */
    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("set") )
	return null;
      if( args.length > 3 )
	throw new IllegalNumberOfArguments();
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
      if( ! Serial.getString(args[0]).equals("channel") )
	return null;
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



  /** ping
   * <pre>Ping request command from the client.</pre>
   */
  static public class Ping extends Serial {

    public Object clone() { return new Ping().next(Serial.clone(next)); }
    
    public void serialize(StringBuffer buf) { buf.append("(ping)"); }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("ping") ) return null;
      if( args.length != 1 ) throw new IllegalNumberOfArguments();
      return new Ping();
    }
  }


  /** bye
   * <pre>Exit message from the client.</pre>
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


  /** Deserialize a CS-serial; null on any error.
   */
  static public Serial deserialize(String sexp) {
    Object[] args;
    // parse wraps the text in one more pair of parentheses, so "(state 2)(ping)" yields the lists
    // {"state","2"} and {"ping"}; a syntax error gives null here.
    if( (args = parse(sexp)) == null )
      return null;
    // An anonymous Serial serves as a fixed head, so appending needs no empty-chain case; os
    // tracks the last linked command.
    Serial os,dummy;

    // dummy head of the chain
    os = dummy = new Serial(){};

    for(int i=0;i<args.length;i++) {
      try {
	// A bare top-level token fails this cast and an empty list fails on args[0]; both land in the
	// catch below.
	Object[] cmdObj = (Object[])args[i];
	Serial tmp = null;
	// The first reader whose keyword matches decides; Channel here is the nested two-integer form.
	if( ( tmp = Connect.deserialize(cmdObj)) != null
	    || ( tmp = Set.deserialize(cmdObj)) != null
	    || ( tmp = Channel.deserialize(cmdObj)) != null
	    || ( tmp = State.deserialize(cmdObj)) != null
	    || ( tmp = View.deserialize(cmdObj)) != null
	    || ( tmp = Ping.deserialize(cmdObj)) != null
	    || ( tmp = Bye.deserialize(cmdObj)) != null ) {
	  os.next = tmp;
	  os = tmp;
	} else {
	  throw new UnknownCommand();
	}
      } catch(Exception e) {
	// Any exception, such as an arity error or UnknownCommand, discards the commands already
	// linked and returns null.
	return null;
      }
    }
    // return the start
    return dummy.next;
  }

}
