/*
 * Command carrying a team number t and its score, written as (team t score) and read back from a
 * parsed list.
 */
package pelrivo.serial;

/** team(t score)
 * <ul>
 * <li> t     = int
 * <li> score = int
 * </ul>
 */
public class Team extends Serial {

  public Object clone() {
    // Clones the rest of the chain as well, so the copy shares no command with the original.
    return new Team(t,score).next(Serial.clone(next));
  }

  public int t, score;
  public Team(int t, int score) { this.t = t; this.score = score; }

  public void serialize(StringBuffer buf) {
    buf.append("(team ")
      .append(Serial.putInt(t))
      .append(' ')
      .append(Serial.putInt(score))
      .append(')');
  }

  public static Serial deserialize(Object[] args) {
    // Another tag returns null so callers can try other commands; the right tag with the wrong
    // count throws.
    if( ! Serial.getString(args[0]).equals("team") ) return null;
    if( args.length != 3 ) throw new IllegalNumberOfArguments();
    int t = Serial.getInt(args[1]);
    int score = Serial.getInt(args[2]);
    return new Team(t,score);
  }

}
