package pelrivo.serial;

import java.util.Vector;

/** view(time disk... team...)
 * <ul>
 * <li> time  = double
 * <li> disk  = nested DiskAbsolute command
 * <li> team  = nested Team command
 * </ul>
 * Null disks or teams are written as nothing; a deserialized view
 * always has arrays, empty when none were sent. arrival is the local
 * receipt time and is not sent.
 */
public class View extends Serial {

  /** Deep-copies disks and teams, and the rest of the chain. */
  public Object clone() {
    DiskAbsolute[] d = null;
    if(disks != null) {
      d = new DiskAbsolute[disks.length];
      for(int i=0;i<d.length;i++)
	d[i] = (DiskAbsolute)Serial.clone(disks[i]);
    }
    Team[] tm = null;
    if(teams != null) {
      tm = new Team[teams.length];
      for(int i=0;i<tm.length;i++)
	tm[i] = (Team)Serial.clone(teams[i]);
    }
    // arrival is not a constructor argument, so it is copied here; without this line the clone
    // would have arrival 0.
    View v = new View(time,d,tm);
    v.arrival = arrival;
    return v.next(Serial.clone(next));
  }

  public double time;
  public DiskAbsolute[] disks;
  public Team[] teams;
  public long arrival = 0;

  public View(double time, DiskAbsolute[] disks, Team[] teams) {
    this.time = time;
    this.disks = disks;
    this.teams = teams;
  }

  public void serialize(StringBuffer buf) {
    buf.append("(view ").append(Serial.putDouble(time));
    // Null entries write nothing, so the text can hold fewer disks or teams than the arrays. A
    // round trip gives arrays without nulls.
    if(disks != null)
      for(int i=0;i<disks.length;i++)
	if(disks[i] != null) {
	  buf.append(' ');
	  disks[i].serialize(buf);
	}
    if(teams != null)
      for(int i=0;i<teams.length;i++)
	if(teams[i] != null) {
	  buf.append(' ');
	  teams[i].serialize(buf);
	}
    buf.append(')');
  }

  /**
   * Every element after the time must be a disk or a team command;
   * anything else throws and rejects the whole input.
   */
  public static Serial deserialize(Object[] args) {
    // Another tag returns null so that callers can try the next command type. Only a matching tag
    // can throw.
    if( ! Serial.getString(args[0]).equals("view") ) return null;
    if( args.length < 2 ) throw new IllegalNumberOfArguments();
    double time = Serial.getDouble(args[1]);
    Vector d = new Vector(), tm = new Vector();
    for(int i=2;i<args.length;i++) {
      Object[] cmdObj = (Object[])args[i];
      Serial tmp;
      // Disk is tried before team, so an element that both accept becomes a disk.
      if( (tmp = DiskAbsolute.deserialize(cmdObj)) != null )
	d.addElement(tmp);
      else if( (tmp = Team.deserialize(cmdObj)) != null )
	tm.addElement(tmp);
      else
	throw new UnknownCommand();
    }
    DiskAbsolute[] disks = new DiskAbsolute[d.size()];
    d.copyInto(disks);
    Team[] teams = new Team[tm.size()];
    tm.copyInto(teams);
    return new View(time,disks,teams);
  }

}
