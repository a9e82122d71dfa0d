package pelrivo.serial;

/** Server to unit protocol.
 */
public class SU extends Protocol {



  /** connect(t n team name color)
   * <ul>
   * <li> t, n       = int
   * <li> team, name = String
   * <li> color      = int
   * </ul>
   */
  static public class Connect extends Serial {

    public int t,n;
    public String team,name;
    public int color;
    public Connect(int t, int n, String team, String name, int color) {
      this.t = t; this.n = n;
      this.team = team; this.name = name;
      this.color = color;
    }

    public void serialize(StringBuffer buf) {
      // Example output: (connect 1 2 "x" "y" 3), with both strings always quoted.
      buf.append("(connect ")
	.append(Serial.putInt(t))
	.append(' ')
	.append(Serial.putInt(n))
	.append(' ')
	.append(Serial.putString(team))
	.append(' ')
	.append(Serial.putString(name))
	.append(' ')
	.append(Serial.putInt(color))
	.append(')');
    }

    public static Serial deserialize(Object[] args) {
      // A different tag gives null so the next command type can be tried; args[0] must be a
      // string.
      if( ! Serial.getString(args[0]).equals("connect") ) return null;
      // The tag is checked before the count, so a known tag with the wrong count throws.
      if( args.length != 6 ) throw new IllegalNumberOfArguments();
      int t = Serial.getInt(args[1]);
      int n = Serial.getInt(args[2]);
      String team = Serial.getString(args[3]);
      String name = Serial.getString(args[4]);
      int color = Serial.getInt(args[5]);
      return new Connect(t,n,team,name,color);
    }
  }



  /** checkin(option...)
   * <ul>
   * <li> option = String
   * </ul>
   * <pre>Any number of options, possibly none.</pre>
   */
  static public class Checkin extends Serial {

    public String[] options;
    public Checkin(String[] options) { this.options = options; }

    public void serialize(StringBuffer buf) {
      buf.append("(checkin");
      // Null options are written like an empty array, as (checkin).
      if(options != null)
	for(int i=0;i<options.length;i++)
	  buf.append(' ').append(Serial.putString(options[i]));
      buf.append(')');
    }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("checkin") ) return null;
      // A bare (checkin) reads back as an empty array, never as null.
      String[] options = new String[args.length-1];
      for(int i=0;i<options.length;i++)
	options[i] = Serial.getString(args[i+1]);
      return new Checkin(options);
    }
  }



  /** look(E py disk...)
   * <ul>
   * <li> E, py = double
   * <li> disk  = nested DiskRelative command
   * </ul>
   */
  static public class Look extends Serial {

    public double E, py;
    public DiskRelative[] disks;
    public Look(double E, double py, DiskRelative[] disks) {
      this.E = E;
      this.py = py;
      this.disks = disks;
    }

    public void serialize(StringBuffer buf) {
      buf.append("(look ")
	.append(Serial.putDouble(E))
	.append(' ')
	.append(Serial.putDouble(py));
      // Null disks are skipped, so they do not survive a round trip; a null array writes no disks.
      if(disks != null)
	for(int i=0;i<disks.length;i++)
	  if(disks[i] != null) {
	    buf.append(' ');
	    disks[i].serialize(buf);
	  }
      buf.append(')');
    }

    /**
     * Each element after E and py must be a disk; anything else throws.
     * No disks deserialize to an empty array.
     */
    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("look") ) return null;
      // At least the tag, E and py must be present.
      if( args.length < 3 ) throw new IllegalNumberOfArguments();
      double E = Serial.getDouble(args[1]);
      double py = Serial.getDouble(args[2]);
      DiskRelative[] disks = new DiskRelative[args.length-3];
      for(int i=0;i<disks.length;i++) {
	// Each disk must be a nested list; an atom fails the cast and rejects the whole message.
	Serial tmp = DiskRelative.deserialize((Object[])args[i+3]);
	if(tmp == null) throw new UnknownCommand();
	disks[i] = (DiskRelative)tmp;
      }
      return new Look(E,py,disks);
    }
  }



  /** break
   * <pre>Breaking order.</pre>
   */
  static public class Break extends Serial {

    public void serialize(StringBuffer buf) { buf.append("(break)"); }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("break") ) return null;
      if( args.length != 1 ) throw new IllegalNumberOfArguments();
      return new Break();
    }
  }


  /** bye
   * <pre>Exit message.</pre>
   */
  static public class Bye extends Serial {

    public void serialize(StringBuffer buf) { buf.append("(bye)"); }

    public static Serial deserialize(Object[] args) {
      if( ! Serial.getString(args[0]).equals("bye") ) return null;
      if( args.length != 1 ) throw new IllegalNumberOfArguments();
      return new Bye();
    }
  }


  /** Deserialize an SU-serial; null on any error.
   */
  static public Serial deserialize(String sexp) {
    Object[] args;
    // Text that does not parse also gives null.
    if( (args = parse(sexp)) == null )
      return null;
    // The dummy head lets every command be linked the same way; a parse with no commands also
    // returns null.
    Serial os,dummy;

    // dummy head of the chain
    os = dummy = new Serial(){};

    // Every top-level element must be a list; the commands stay in their order in the chain.
    for(int i=0;i<args.length;i++) {
      try {
	Object[] cmdObj = (Object[])args[i];
	Serial tmp = null;
	// Each type returns null for a tag that is not its own, so the first type whose tag matches
	// takes the command.
	if( ( tmp = Connect.deserialize(cmdObj)) != null
	    || ( tmp = Checkin.deserialize(cmdObj)) != null
	    || ( tmp = Look.deserialize(cmdObj)) != null
	    || ( tmp = Break.deserialize(cmdObj)) != null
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
