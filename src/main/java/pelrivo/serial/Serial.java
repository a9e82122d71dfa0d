package pelrivo.serial;

/** One command of a message. A message is a chain of commands linked
 * through next; each command writes itself as an s-expression
 * <code>(tag arg ...)</code> that Protocol.parse reads back.
 */
public class Serial implements Cloneable {

  /** The next command of the same message, or null. */
  public Serial next;

  /** Sets next and returns this, so chains can be built inline. */
  public Serial next(Serial s) {
    next = s;
    return this;
  }

  /** Writes this command only; the base writes nothing. */
  public void serialize(StringBuffer buf) {
  }

  /** Writes the whole chain: this, next, next.next ... */
  public String serialize() {
    StringBuffer buf = new StringBuffer();
    // Commands are written back to back with no separator, as in (break)(bye).
    for(Serial s = this; s != null; s = s.next)
      s.serialize(buf);
    return buf.toString();
  }

  /**
   * Prints the whole chain, not only this command.
   */
  public String toString() { return serialize(); }

  /** A field-by-field copy whose next is a clone of next.
   */
  public Object clone() {
    try {
      Serial s = (Serial)super.clone();
      // The copy gets its own chain, so relinking it leaves the original alone; other object
      // fields such as arrays stay shared.
      s.next = Serial.clone(next);
      return s;
    } catch(CloneNotSupportedException e) {
      // Serial implements Cloneable, so this is never reached.
      throw new InternalError(e.toString());
    }
  }

  /** Null-safe clone of a serial (and of its chain). */
  public static Serial clone(Serial s) {
    return (s == null) ? null : (Serial)s.clone();
  }

  /** Null-safe copy of a string. */
  public static String clone(String s) {
    // A distinct String object with the same text.
    return (s == null) ? null : new String(s);
  }

  public static String putInt(int i) { return Integer.toString(i); }

  /** Double.toString form; NaN and infinities read back by getDouble. */
  public static String putDouble(double d) { return Double.toString(d); }

  /** Always quoted; a backslash goes before each '"' and '\'. A null
   * string is written as "".
   */
  public static String putString(String s) {
    StringBuffer buf = new StringBuffer();
    buf.append('"');
    if(s != null)
      for(int i = 0; i < s.length(); i++) {
	char c = s.charAt(i);
	// Example: the text a"b is written as "a\"b".
	if(c == '"' || c == '\\')
	  buf.append('\\');
	buf.append(c);
      }
    buf.append('"');
    return buf.toString();
  }

  /** The getters take one parsed element. A nested list is not a
   * String, so the cast throws and the message is rejected.
   */
  public static int getInt(Object o) { return Integer.parseInt((String)o); }

  /**
   * Text that is no number throws NumberFormatException, which also rejects the message.
   */
  public static double getDouble(Object o) { return Double.parseDouble((String)o); }

  public static String getString(Object o) { return (String)o; }

}
