package pelrivo.serial;

import pelrivo.math.Vector;

/** Relative disk description: the position x is optional, and a
 * message may follow when what == 3.
 */
public class DiskRelative extends DiskInfo {

  public Object clone() { return new DiskRelative(what,t,n,x,message); }
  
  public int what;
  public int t,n;
  public Vector x;
  /** Send when some message (message is not null)
   */
  public String message;
  
  public DiskRelative(int wi, 
		      int ti, int ni,
		      Vector vx, String msg) {
    what = wi;
    t=ti; n=ni;
    x = (vx==null) ? null : new Vector(vx);
    message = (msg==null) ? null : new String(msg);
  }

  public void serialize(StringBuffer buf) {
	buf.append('(')
	    .append(putWhat(what))
	    .append(' ')
	    .append(Serial.putInt(t))
	    .append(' ')
	    .append(Serial.putInt(n));
	if(x != null)
	    buf.append(' ')
		.append(Serial.putDouble(x.x))
		.append(' ')
		.append(Serial.putDouble(x.y))
		.append(' ')
		.append(Serial.putDouble(x.z));
	if(message != null)
	    buf.append(' ')
		.append(Serial.putString(message));
	buf.append(')');
  }

  /**
   * Arity selects the form. 3 means neither, 4 means a message only, 6 means a position only, and 7
   * means position plus message. The message forms are valid only for what == 3.
   */
  public static Serial deserialize(Object[] args) {
      int what = DiskInfo.getWhat
	  (Serial.getString(args[0]));
      if(what == 0)
	  return null;
      int t = Serial.getInt(args[1]);
      int n = Serial.getInt(args[2]);

      int i=3;
      // With what != 3, a length of 4 or 7 falls through to the error branch.
      if(args.length == 3) {
	  return new DiskRelative(what,t,n,null,null);
      } else if(args.length == 4 && what == 3) {
	  String message = Serial.getString(args[i++]);
	  return new DiskRelative(what,t,n,null,message);
      } else if(args.length == 6) {
	  double xx = Serial.getDouble(args[i++]);
	  double yx = Serial.getDouble(args[i++]);
	  double zx = Serial.getDouble(args[i++]);
	  Vector x = new Vector(xx,yx,zx);
	  return new DiskRelative(what,t,n,x,null);
      } else if(args.length == 7 && what == 3) {
	  double xx = Serial.getDouble(args[i++]);
	  double yx = Serial.getDouble(args[i++]);
	  double zx = Serial.getDouble(args[i++]);
	  Vector x = new Vector(xx,yx,zx);
	  String message = Serial.getString(args[i++]);
	  return new DiskRelative(what,t,n,x,message);
      } else {
	  throw new IllegalNumberOfArguments();
      }
  }

}
