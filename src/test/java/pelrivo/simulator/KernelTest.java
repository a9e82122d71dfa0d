/*
 * Runs the Terrain simulation directly on small hand-built scenes of Unite and Ballon disks with
 * no generated balls. It checks engine drive and turning, charge forces, collision events and
 * bounces, touch penalties, energy limits, charge decay, NaN fields in an Action, Kernel
 * interruption and a unit's relative view. Positions are compared as great-circle distances
 * between the disks' X.c vectors.
 */
package pelrivo.simulator;

import static org.junit.Assert.*;

import org.junit.Test;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.math.Vector;
import pelrivo.serial.DiskRelative;

public class KernelTest {

    /** A terrain of radius 10 with no balls and no units, and the given settings. */
    private static Terrain terrain(String... settings) {
        Constants constants = new Constants();
        // Both ball counts are zeroed so that only the disks a test puts in disques exist.
        constants.put("game.shotballs", "0");
        constants.put("game.teamballs", "0");
        // Settings are read as key and value pairs, such as ("world.viscosity", "0"). They are put
        // last, so they can also override the two counts above.
        for (int i = 0; i < settings.length; i += 2) constants.put(settings[i], settings[i + 1]);
        return new Terrain(constants, new Channel[0]);
    }

    /** A pose theta radians from the pole toward +x, its front along +x. */
    private static Matrix at(double theta) {
        // Euler angles (0, θ, 0) give a polar angle θ from +z at azimuth 0. A negative θ therefore
        // lands on the −x side.
        return Sphere.euler(new Vector(0, theta, 0));
    }

    private static Unite unit(int t, Matrix X) {
        return new Unite(t, 1, 1, 0.6, X, new Complex(), 0, 0.5, 0.8, 100, 0);
    }

    private static Ballon ball(int t, Matrix X, double Q, Complex p) {
        return new Ballon(t, 1, 1, 0.4, Q, X, p, 0);
    }

    private static double distance(Terrain terrain, Disque a, Disque b) {
        return terrain.sphere.diff(a.X.c, b.X.c);
    }

    @Test public void enginesDriveAUnitForward() {
        Terrain terrain = terrain();
        Unite u = unit(1, at(0));
        terrain.disques = new Disque[] { u };
        terrain.addAction(new Action(1, 1, 0, 2, 2, null));
        terrain.simulate(1);
        assertEquals(1, terrain.getTime(), 0);
        // At the pole with equal engines of 2, the unit moves toward +x and its y stays 0 within
        // 1e-9.
        assertTrue(u.X.c.x > 0.05);
        assertEquals(0, u.X.c.y, 1e-9);
    }

    @Test public void enginesTurnAUnitTheWayOfTheWeakerOne() {
        Terrain terrain = terrain();
        Unite u = unit(1, at(0));
        terrain.disques = new Disque[] { u };
        // Left engine −1 and right engine 2 turn the front toward +y. The reversed pair below
        // turns it past 0 toward −y.
        terrain.addAction(new Action(1, 1, 0, -1, 2, null));
        terrain.simulate(0.2);
        assertTrue(u.X.a.y > 0.05);
        terrain.addAction(new Action(1, 1, 0, 2, -1, null));
        terrain.simulate(1);
        assertTrue(u.X.a.y < 0);
    }

    @Test public void chargesAttractAndRepel() {
        for (double charge : new double[] { -50, 50 }) {
            Terrain terrain = terrain();
            Unite u = unit(1, at(0));
            Ballon b = ball(0, at(0.3), 5, new Complex());
            terrain.disques = new Disque[] { u, b };
            terrain.addAction(new Action(1, 1, charge, 0, 0, null));
            terrain.simulate(0.2);
            assertEquals(charge, u.Q, 0);
            // The ball starts 0.3 rad away, which is 3 on the radius-10 terrain. A −50 charge must
            // pull it closer than 3, and +50 must push it beyond.
            assertEquals(charge < 0, distance(terrain, u, b) < 3);
        }
    }

    @Test public void aCollisionIsReportedOnceAndBounces() {
        Terrain terrain = terrain("world.viscosity", "0");
        // Viscosity is 0, so the values of p change only when the balls collide. The balls start
        // 0.1 rad apart with opposite p.x of ±1.
        Ballon one = ball(1, at(0), 0, new Complex(1, 0)), two = ball(2, at(0.1), 0, new Complex(-1, 0));
        terrain.disques = new Disque[] { one, two };
        terrain.simulate(0.5);
        Event[] events = terrain.popEvents();
        assertEquals(1, events.length);
        // One event of kind 1 is expected, with i and j being the indices 0 and 1 in disques.
        assertEquals(1, events[0].what);
        assertEquals(0, events[0].i);
        assertEquals(1, events[0].j);
        // After the bounce each p.x is reversed and scaled from 1 to 0.8.
        assertEquals(-0.8, one.p.x, 1e-6);
        assertEquals(0.8, two.p.x, 1e-6);
        terrain.simulate(1);
        // The events were popped above and the balls are moving apart, so no new event is
        // expected.
        assertEquals(0, terrain.popEvents().length);
    }

    @Test public void touchesPenaliseAUnitAndRechargeTheBall() {
        // A half-life of 1000 keeps the shot ball's charge nearly constant during the run.
        Terrain terrain = terrain("world.viscosity", "0", "ball.halflife", "1000");
        Unite u = unit(1, at(0));
        Ballon team = ball(2, at(0.11), 0, new Complex(-1, 0));
        Ballon shot = ball(0, at(-0.11), 1, new Complex(1, 0));
        terrain.disques = new Disque[] { u, team, shot };
        terrain.addAction(new Action(1, 1, 0, 2, 2, null));
        terrain.simulate(0.5);
        // py is expected to be PENALTY − 0.4 after 0.5 s, so the penalty began about 0.1 s in and
        // counts down with time.
        assertEquals(terrain.PENALTY - 0.4, u.py, 0.1);
        assertEquals(terrain.BALLON_CHARGE, shot.Q, 0.01);
        assertEquals(0, u.mL, 0);
        terrain.simulate(terrain.PENALTY + 0.5);
        assertEquals(0, u.py, 0);
        // Once the penalty has run out, the left engine is back at the 2 set by the queued action.
        assertEquals(2, u.mL, 0);
    }

    @Test public void energyIsSpentAndRechargedWithinItsBounds() {
        Terrain terrain = terrain();
        Unite u = unit(1, at(0));
        terrain.disques = new Disque[] { u };
        terrain.addAction(new Action(1, 1, -200, 2, 2, null));
        terrain.simulate(1);
        // Starting from 100, one second costs 200·UNITE_CHARGE_PAYER for the charge and
        // 4·UNITE_MOTEUR_PAYER for engines 2+2, and RECHARGER adds back.
        assertEquals(100 - (200 * terrain.UNITE_CHARGE_PAYER + 4 * terrain.UNITE_MOTEUR_PAYER - terrain.RECHARGER), u.E, 1e-6);
        terrain.simulate(100);
        // Draining stops at zero; the energy never goes negative.
        assertTrue(u.E >= 0 && u.E < 0.05);
        terrain.addAction(new Action(1, 1, 0, 0, 0, null));
        terrain.simulate(200);
        assertEquals(terrain.UNITE_ENERGIE_MAX, u.E, 0);
    }

    @Test public void aChargedBallLosesHalfItsChargeEachHalfLife() {
        Terrain terrain = terrain("ball.halflife", "2");
        Ballon b = ball(0, at(0), 4, new Complex());
        terrain.disques = new Disque[] { b };
        terrain.simulate(2);
        // A charge of 4 with a half-life of 2 falls to 2 after 2 s.
        assertEquals(2, b.Q, 1e-9);
    }

    @Test public void nanActionFieldsLeaveTheUnitAsItIs() {
        Terrain terrain = terrain();
        Unite u = unit(1, at(0));
        terrain.disques = new Disque[] { u };
        terrain.addAction(new Action(1, 1, -5, 2, 1, "hi"));
        // NaN leaves the charge and right engine unchanged, and a null message keeps "hi". Only
        // the left engine takes the new −1.
        terrain.addAction(new Action(1, 1, Double.NaN, -1, Double.NaN, null));
        terrain.simulate(0.1);
        assertEquals(-5, u.Q, 0);
        assertEquals(-1, u.mL, 0);
        assertEquals(1, u.mR, 0);
        assertEquals("hi", u.message);
    }

    @Test public void anInterruptedKernelStopsEarly() {
        Terrain terrain = terrain();
        Kernel kernel = new Kernel(terrain, 0.01);
        // The kernel runs only while this flag is set. Then it reports the full 0.7 simulated, and
        // 0 after interrupt.
        terrain.simulate = true;
        assertEquals(0.7, kernel.simulate(0.7), 0);
        terrain.interrupt();
        assertEquals(0, kernel.simulate(0.7), 0);
    }

    @Test public void aUnitSeesTheOthersWhereTheyAre() {
        Terrain terrain = terrain();
        Unite u = unit(1, Sphere.euler(new Vector(1, 2, 3)));
        // at(±0.3) is composed with u.X, so the balls sit 0.3 rad ahead of and behind the unit in
        // its own frame.
        Ballon ahead = ball(0, Matrix.mul(at(0.3), u.X), 0, new Complex());
        Ballon behind = ball(0, Matrix.mul(at(-0.3), u.X), 0, new Complex());
        terrain.disques = new Disque[] { u, ahead, behind };
        DiskRelative[] seen = terrain.getDiskRelatives(1, 1);
        assertEquals(2, seen.length - countNodes(seen));
        // The first entry is at the zero vector, the viewer's own position.
        assertEquals(0, seen[0].x.abs(), 0);
        // The relative angles are turned back into a pose and multiplied by u.X, which must land
        // on the ball ahead in world coordinates.
        Vector c = Vector.mul(Sphere.euler(seen[1].x).c, u.X);
        assertEquals(0, Vector.sub(c, ahead.X.c).abs(), 1e-9);
    }

    /**
     * Counts the entries whose what is 1, which the test above excludes from its count.
     */
    private static int countNodes(DiskRelative[] disks) {
        int nodes = 0;
        for (DiskRelative disk : disks) if (disk.what == 1) nodes++;
        return nodes;
    }
}
