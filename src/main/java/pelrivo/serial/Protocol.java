package pelrivo.serial;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/** Base of the sexp-based protocols.
 */
public abstract class Protocol {

  /** Serializes a chain of serials.
   */
  static public String serialize(Serial os) { return os.serialize(); }

  /** Deserializes one or more messages in sexp-format. The result is
   *  null if an error occurs.  The specific protocols provide their own.
   */
  static public Serial deserialize(String sexp) { return null; }

  static public Object[] parse(String sexp) {
    StringReader is =
      new StringReader("("+sexp.trim()+")");
    try {
      // The reader always begins with the '(' added above, so this consumes that wrapper before
      // parsing the list contents.
      if( is.read() != '(' ) return null;
      Object[] reta = parse(is);
      // The wrapper's closing ')' must end the text. Trailing data or an unbalanced ')' in the
      // input leaves characters unread and yields null.
      if( is.read() == -1 ) return reta;
    } catch(IOException e) {
    }
    return null;
  }


  /* Parsing a sexp String.
   */
  static private Object[] parse(StringReader is) throws IOException {
    Vector v = new Vector(16,8);
    String s = "";
    int c;
    // tok marks a pending token even when it is empty, so "" still produces an empty string
    // element. bs makes the next character literal.
    boolean tok=false, quoted=false, bs=false;
    while( (c=is.read()) != -1 ) {
      if( !bs ) {
	if( c == '"' ) {
	  tok=true;
	  quoted = !quoted;
	  continue;
	} else if( c == '\\' ) {
	  tok=true;
	  bs=true;
	  continue;
	} else if( !quoted && (c==' ' || c=='(' || c==')') ) {
	  if( tok ) {
	    v.addElement(s);
	    s="";
	    tok=false;
	  }
	  if( c=='(' ) {
	    v.addElement(parse(is));
	  } else if( c==')' ) {
	    Object[] retv = new Object[v.size()];
	    v.copyInto(retv);
	    return retv;
	  }
	  continue;
	}
      }
      tok=true;
      s+=(char)c;
      bs=false;
    }
    // Input ran out before this list's ')'. The public parse turns this into null.
    throw new IOException("Syntax Error");
  }

}
