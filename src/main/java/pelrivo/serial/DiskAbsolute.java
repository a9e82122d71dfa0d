/*
 * Holds one disk's absolute state (a what code, integers t and n, position and velocity vectors,
 * radius, mass and charge) and converts it to and from a parenthesised list. putWhat and getWhat
 * map the code to and from the keyword; code 3 adds L, R, E, py and a message.
 */
package pelrivo.serial;

import pelrivo.math.Vector;

/** Description of disk positioning and inertia. Here all values are
 * given absolutely.  We have parameters 
 * <ul>
 * <li> radius: r
 * <li> mass: m
 * <li> charge: Q
 * <li> position: x
 * <li> velocity: v
 * </ul>
 * When what == 3, the following are also given
 * <ul>
 * <li> L
 * <li> R
 * <li> E
 * <li> py
 * <li> message
 * </ul>
 */
public class DiskAbsolute extends DiskInfo {

  /**
   * Uses the copy constructor for all thirteen fields; unlike the protocol command classes, next
   * is not set here.
   */
  public Object clone() { return new DiskAbsolute(this); }
  public DiskAbsolute(DiskAbsolute d) {
    this(d.what,d.t,d.n,d.x,d.v,d.r,d.m,d.Q,d.L,d.R,d.E,d.py,d.message);
  }
  
  public int what;
  public int t,n;
  public Vector x,v;
  public double r,m,Q,L,R,E,py;
  
  public String message;
  
  public DiskAbsolute(int wi, 
		      int ti, int ni,
		      Vector vx, Vector vv,
		      double vr, double vm, double vQ,
		      double cL, double cR, double cE, double cpy,
		      String msg) {
    what = wi;
    t=ti; n=ni;
    // New Vector and String objects are built from the arguments, so none of the caller's
    // references are kept; L, R, E and py are stored whatever what is.
    x = new Vector(vx);
    v = new Vector(vv);
    r = vr; this.m = vm; Q = vQ;
    L=cL; R=cR; E=cE; py=cpy;
    message = (msg==null) ? null : new String(msg);
  }

    public void serialize(StringBuffer buf) {
	buf.append('(')
	    .append(putWhat(what))
	    .append(' ')
	    .append(Serial.putInt(t))
	    .append(' ')
	    .append(Serial.putInt(n))
	    .append(' ')
	    .append(Serial.putDouble(x.x))
	    .append(' ')
	    .append(Serial.putDouble(x.y))
	    .append(' ')
	    .append(Serial.putDouble(x.z))
	    .append(' ')
	    .append(Serial.putDouble(v.x))
	    .append(' ')
	    .append(Serial.putDouble(v.y))
	    .append(' ')
	    .append(Serial.putDouble(v.z))
	    .append(' ')
	    .append(Serial.putDouble(r))
	    .append(' ')
	    .append(Serial.putDouble(m))
	    .append(' ')
	    .append(Serial.putDouble(Q));
	// Only code 3 appends the five extra values, giving 17 elements instead of 12 (keyword, t, n,
	// three position, three velocity, r, m, Q).
	if(what==3) {
	    buf.append(' ')
		.append(Serial.putDouble(L))
		.append(' ')
		.append(Serial.putDouble(R))
		.append(' ')
		.append(Serial.putDouble(E))
		.append(' ')
		.append(Serial.putDouble(py))
		.append(' ')
		.append(Serial.putString(message));
	}
	buf.append(')');
	
    }
    
    /**
     * A what of 0 signals another kind of command. There is no count check: too few elements throw
     * on indexing, and extra ones are ignored.
     */
    public static Serial deserialize(Object[] args) {
	int what = DiskInfo.getWhat
	    (Serial.getString(args[0]));
	if(what == 0)
	    return null;
	int t = Serial.getInt(args[1]);
	int n = Serial.getInt(args[2]);
	double xx = Serial.getDouble(args[3]);
	double yx = Serial.getDouble(args[4]);
	double zx = Serial.getDouble(args[5]);
	Vector x = new Vector(xx,yx,zx);
	double xv = Serial.getDouble(args[6]);
	double yv = Serial.getDouble(args[7]);
	double zv = Serial.getDouble(args[8]);
	Vector v = new Vector(xv,yv,zv);
	double r = Serial.getDouble(args[9]);
	double m = Serial.getDouble(args[10]);
	double Q = Serial.getDouble(args[11]);
	double L,R,E,py;
	if(what == 3) {
	    L = Serial.getDouble(args[12]);
	    R = Serial.getDouble(args[13]);
	    E = Serial.getDouble(args[14]);
	    py = Serial.getDouble(args[15]);
	} else {
	    // Codes other than 3 carry no extras, so these fields come back as 0 and message as null.
	    L = R = E = py = 0;
	}
	String message = (what==3)?Serial.getString(args[16]):null;
	return new DiskAbsolute(what,t,n,x,v,r,m,Q,L,R,E,py,message);
    }

}
