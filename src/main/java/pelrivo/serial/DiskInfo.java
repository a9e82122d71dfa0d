package pelrivo.serial;

/** Base of the disk descriptions. The tag of a disk command tells
 * its kind: node (1), ball (2) or unit (3).
 */
public abstract class DiskInfo extends Serial {

  /** "node", "ball" or "unit" for 1, 2 or 3; otherwise the number itself. */
  public static String putWhat(int what) {
    switch(what) {
    case 1: return "node";
    case 2: return "ball";
    case 3: return "unit";
    // A number other than 1 to 3 is written as digits, which getWhat then reads as 0.
    default: return "" + what;
    }
  }

  /** 1, 2 or 3 for "node", "ball" or "unit"; 0 for any other tag. */
  public static int getWhat(String what) {
    if("node".equals(what)) return 1;
    if("ball".equals(what)) return 2;
    if("unit".equals(what)) return 3;
    // A null tag also gives 0, since equals is called on the constants.
    return 0;
  }

}
