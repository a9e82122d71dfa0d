/*
 * Round-trip tests for four message sets: SU, US, CS and SC, with View, Channel and Team shared
 * among them. Each chain of commands is linked through next, then serialized, cloned and
 * deserialized, and every form must give identical text. The values include NaN, null, empty
 * strings and STR, which needs quoting. A final test checks that one bad part anywhere makes
 * deserialize return null for the whole message.
 */
package pelrivo.serial;

import static org.junit.Assert.*;

import java.util.function.Function;
import org.junit.Test;
import pelrivo.math.Vector;

public class ProtocolTest {

  /** Spaces, quotes, parentheses and a backslash. */
  static final String STR = "a \"quoted\" (x) \\ b";
  /**
   * NaN fields must survive a round trip; the tests read them back with isNaN.
   */
  static final double NaN = Double.NaN;

  static DiskAbsolute disk(int what, int n, String m) {
    // The fixed values include NaN and 1e-9, so number formatting is tested in every absolute
    // disk.
    return new DiskAbsolute(what, 1, n, new Vector(0.1, -0.2, 0.3), new Vector(NaN, 1e-9, -4),
                            0.5, 2, -1, NaN, 0.25, 3, 0.75, m);
  }

  /** Serializes the chain, checks its clone and its deserialization give the same text, and checks
   * the classes of the deserialized chain. */
  static Serial rt(Function<String, Serial> de, Serial chain, Class<?>... kinds) {
    String text = chain.serialize();
    // The clone must print the same text as the original, so clone copies every serialized field.
    assertEquals(text, Serial.clone(chain).toString());
    Serial back = de.apply(text);
    assertNotNull(text, back);
    // Serializing again must reproduce the text exactly, so no field is lost or reformatted.
    assertEquals(text, back.serialize());
    Serial s = back;
    // assertSame requires the exact class, not a subclass, at each link in order.
    for (Class<?> k : kinds) { assertSame(k, s.getClass()); s = s.next; }
    // The chain must end just after the listed kinds, with no extra command parsed.
    assertNull(s);
    return back;
  }

  /**
   * Follows next i times; at(s, 0) is s itself.
   */
  static Serial at(Serial s, int i) { while (i-- > 0) s = s.next; return s; }

  @Test public void serverToUnit() {
    // The four disks cover a message of STR, null and "", and a null x.
    DiskRelative[] disks = { new DiskRelative(3, 1, 2, new Vector(1, NaN, 0), STR),
        new DiskRelative(2, 0, 1, new Vector(0, 0, 1), null), new DiskRelative(3, 1, 3, null, ""),
        new DiskRelative(2, 0, 2, null, null) };
    Serial back = rt(SU::deserialize, new SU.Connect(1, 2, STR, "n", 7).next(
        new SU.Checkin(new String[] { "1.5", STR, "" }).next(new SU.Look(NaN, 0.5, disks).next(
        new SU.Look(1, 2, null).next(new SU.Break().next(new SU.Bye()))))),
        SU.Connect.class, SU.Checkin.class, SU.Look.class, SU.Look.class, SU.Break.class, SU.Bye.class);
    assertEquals(STR, ((SU.Connect) back).team);
    assertArrayEquals(new String[] { "1.5", STR, "" }, ((SU.Checkin) at(back, 1)).options);
    SU.Look look = (SU.Look) at(back, 2);
    assertTrue(Double.isNaN(look.E));
    assertEquals(STR, look.disks[0].message);
    assertNull(look.disks[1].message);
    assertNull(look.disks[2].x);
    assertNull(look.disks[3].message);
    // A Look built with null disks comes back with an empty array, not null.
    assertEquals(0, ((SU.Look) at(back, 3)).disks.length);
  }

  @Test public void unitToServer() {
    Serial back = rt(US::deserialize, new US.Connect(STR, "n", 5).next(new US.Look().next(
        new US.Ping().next(new US.Action(NaN, 1, -1, null).next(new US.Action(0.5, NaN, 2, "").next(
        new US.Action(1, 2, 3, STR).next(new US.Bye())))))),
        US.Connect.class, US.Look.class, US.Ping.class, US.Action.class, US.Action.class,
        US.Action.class, US.Bye.class);
    assertEquals(STR, ((US.Connect) back).team);
    US.Action a = (US.Action) at(back, 3);
    assertTrue(Double.isNaN(a.polarize));
    // A null message and an empty "" message stay distinct after the round trip.
    assertNull(a.message);
    assertEquals("", ((US.Action) at(back, 4)).message);
    assertEquals(STR, ((US.Action) at(back, 5)).message);
    // The server tries both protocols on a connect: each must refuse the other's.
    assertNull(CS.deserialize(new US.Connect("t", "n", 1).serialize()));
    assertNull(US.deserialize(new CS.Connect("n").serialize()));
  }

  @Test public void clientToServer() {
    Serial back = rt(CS::deserialize, new CS.Connect(STR).next(new CS.Set("k", STR).next(
        new CS.Set("k").next(new CS.Channel(1, 2).next(new CS.State(2).next(
        new View(NaN, new DiskAbsolute[] { disk(3, 2, STR) }, null).next(
        new CS.Ping().next(new CS.Bye()))))))),
        CS.Connect.class, CS.Set.class, CS.Set.class, CS.Channel.class, CS.State.class,
        View.class, CS.Ping.class, CS.Bye.class);
    assertEquals(STR, ((CS.Connect) back).name);
    // A Set built with only a key comes back with a null value.
    assertNull(((CS.Set) at(back, 2)).value);
    View v = (View) at(back, 5);
    assertTrue(Double.isNaN(v.time));
    assertEquals(STR, v.disks[0].message);
    // Null teams come back as an empty array.
    assertEquals(0, v.teams.length);
    // The controller's stored views: concatenated disks wrapped in a view.
    Serial stored = CS.deserialize("(view 0 " + disk(1, 1, null) + disk(2, 3, null) + ")");
    assertEquals(2, ((View) stored).disks.length);
  }

  @Test public void serverToClient() {
    Serial back = rt(SC::deserialize, new SC.Connect(STR).next(new SC.Set("k", STR).next(
        new SC.Set("k").next(new SC.State(1).next(new View(12.5,
        new DiskAbsolute[] { disk(1, 1, null), disk(2, 2, null), disk(3, 3, STR) },
        new Team[] { new Team(1, 5), new Team(2, -3) }).next(
        new SC.Error(STR).next(new SC.Bye())))))),
        SC.Connect.class, SC.Set.class, SC.Set.class, SC.State.class, View.class,
        SC.Error.class, SC.Bye.class);
    View v = (View) at(back, 4);
    assertEquals(3, v.disks.length);
    assertEquals(2, v.disks[1].what);
    assertEquals(-3, v.teams[1].score);
    assertEquals(STR, ((SC.Error) at(back, 5)).command);
  }

  @Test public void serverToClientChannel() {
    // The full Channel and the short two-number form are chained. The short form comes back with a
    // null name.
    Serial back = rt(SC::deserialize, new Channel(1, 2, "team", STR, 3, "host").next(new Channel(1, 2)),
        Channel.class, Channel.class);
    Channel c = (Channel) back;
    assertEquals("team", c.team);
    assertEquals(STR, c.name);
    assertEquals(3, c.color);
    assertEquals("host", c.host);
    assertNull(((Channel) back.next).name);
  }

  /**
   * Each message starts with valid commands, so a null result shows that the valid prefix is not
   * returned on its own.
   */
  @Test public void rejectsWholeMessage() {
    // wrong arity
    assertNull(SU.deserialize("(break)(bye 1)"));
    assertNull(US.deserialize("(ping)(action 1 2)"));
    assertNull(CS.deserialize("(ping)(state 1 2)"));
    assertNull(SC.deserialize("(bye)(team 1)"));
    // a nested list where a number belongs
    assertNull(CS.deserialize("(ping)(state (1))"));
    assertNull(US.deserialize("(look)(action 1 (2) 3)"));
    // Here the view's time is a nested list instead of a number.
    assertNull(SC.deserialize("(view (0))"));
    // an unknown command, at top level or nested, after valid ones
    assertNull(SC.deserialize("(bye)(state 1)(ping)"));
    assertNull(CS.deserialize("(ping)(bye)(foo)"));
    // break is an SU command, so the US parser must reject it.
    assertNull(US.deserialize("(look)(ping)(break)"));
    assertNull(SU.deserialize("(break)(look 1 2 (team 1 2))"));
    assertNull(CS.deserialize("(ping)(view 0 (ball 1 2 0 0 1 0 0 0 1 1 0)(foo 1))"));
  }
}
