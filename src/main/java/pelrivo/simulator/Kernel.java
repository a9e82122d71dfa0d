package pelrivo.simulator;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Vector;

/**
 * The <code>Kernel</code> class is the physics of a <code>Terrain</code>.
 * Each step applies the pending actions, spends and recharges the units'
 * energy, counts penalties down, lets charged balls decay, sums the forces
 * (charges, engines, viscosity), moves the disques along great circles of the
 * sphere and bounces those that touch.
 * @see Terrain
 */
class Kernel {

    private final Terrain terrain;

    /**
     * Longest time step, in seconds.
     */
    private final double period;

    Kernel(Terrain terrain, double period)
    {
        this.terrain = terrain;
        this.period = period;
    }

    /**
     * Advances the terrain by dt in steps of at most period, stopping early
     * once the terrain is interrupted.
     * @return The time simulated: dt unless interrupted.
     */
    double simulate(double dt)
    {
        double done = 0, rest = dt;
        while (rest > 0 && terrain.simulate)
        {
            double h = Math.min(period, rest);
            // Catches a period that is zero, negative or NaN, which would otherwise never finish;
            // the whole rest is then taken in one step.
            if (!(h > 0)) h = rest;
            // The lock is taken per step, so others never see a half-done step and can act between
            // steps.
            synchronized (terrain) { step(h); }
            rest -= h;
            done += h;
        }
        // When interrupted, only the time done is returned. With dt 0.05 and period 0.01, stopping
        // after two steps returns 0.02.
        return rest > 0 ? done : dt;
    }

    private void step(double h)
    {
        Disque[] d = terrain.disques;
        int count = d.length;

        // Actions are applied first so that energy() in this step uses the newly requested values.
        actions();

        for (int i = 0; i < count; i++)
        {
            if (d[i].quoi == 3) energy((Unite) d[i], h);
            else if (d[i].quoi == 2 && d[i].t == 0 && d[i].Q != 0 && terrain.BALLON_HALFLIFE > 0)
                d[i].Q *= Math.pow(0.5, h / terrain.BALLON_HALFLIFE);
        }

        // Forces in each disque's a/b plane, and torques about its c.
        double[] fx = new double[count], fy = new double[count], tz = new double[count];
        // All charge points are taken before any disque moves, so every pair sees the same
        // positions.
        Vector[] at = new Vector[count];
        for (int i = 0; i < count; i++)
            at[i] = charge(d[i]);

        for (int i = 0; i < count; i++)
        {
            if (d[i].Q == 0) continue;
            for (int j = i + 1; j < count; j++)
            {
                if (d[j].Q == 0) continue;
                double distance = terrain.sphere.diff(at[i], at[j]);
                // Coincident charges are skipped, which avoids a division by zero.
                if (!(distance > 0)) continue;
                // Like charges give f > 0, and each disque is pushed along the reverse of toward
                // the other, so they repel.
                double f = d[i].Q * d[j].Q / (terrain.PI4EPSILON_0 * distance * distance);
                push(d[i], toward(at[i], at[j]), -f, fx, fy, tz, i);
                push(d[j], toward(at[j], at[i]), -f, fx, fy, tz, j);
            }
        }

        for (int i = 0; i < count; i++)
        {
            if (d[i].quoi != 3) continue;
            Unite u = (Unite) d[i];
            engine(u.mL, u.smL(), u.xmL(), fx, fy, tz, i);
            engine(u.mR, u.smR(), u.xmR(), fx, fy, tz, i);
        }

        for (int i = 0; i < count; i++)
        {
            Disque disque = d[i];
            // Exponential damping is stable for any step. Viscosity 1, mass 1 and h 0.04 scale
            // momentum by e^-0.04, about 0.96.
            double damping = Math.exp(-terrain.VISCOSITE / disque.m * h);
            disque.p.x = (disque.p.x + fx[i] * h) * damping;
            disque.p.y = (disque.p.y + fy[i] * h) * damping;
            disque.L = (disque.L + tz[i] * h) * damping;
            // Disques move only after all forces are summed, so their order in the array does not
            // change the forces.
            move(disque, h);
        }

        // Collisions are checked after every disque has moved.
        collide(d);
    }

    /**
     * Applies and empties the pending actions.
     */
    private void actions()
    {
        for (int k = 0; k < terrain.actions.size(); k++)
        {
            Action a = (Action) terrain.actions.elementAt(k);
            Unite u = (Unite) terrain.getDisque(3, a.t, a.n);
            if (u == null) continue;
            if (!Double.isNaN(a.polarise)) u.aQ = a.polarise;
            if (!Double.isNaN(a.gauche)) u.amL = a.gauche;
            if (!Double.isNaN(a.droite)) u.amR = a.droite;
            if (a.message != null) u.message = a.message;
        }
        // Later actions overwrite earlier ones field by field, so only the last value of each
        // field in a step takes effect. Actions for missing units are dropped.
        terrain.actions.removeAllElements();
    }

    /**
     * A unit acts only while it has energy and no penalty.
     */
    private void energy(Unite u, double h)
    {
        // The requested values stay in aQ, amL and amR, so a unit resumes them once it has energy
        // and no penalty.
        boolean acts = u.E > 0 && u.py <= 0;
        u.Q = acts ? u.aQ : 0;
        u.mL = acts ? u.amL : 0;
        u.mR = acts ? u.amR : 0;
        // Cost uses the values just applied. A charge of -200 at cost 0.1 spends 20 per second.
        u.E -= (Math.abs(u.Q) * terrain.UNITE_CHARGE_PAYER
                + (Math.abs(u.mL) + Math.abs(u.mR)) * terrain.UNITE_MOTEUR_PAYER) * h;
        u.E += terrain.RECHARGER * h;
        // Clamped to 0..UNITE_ENERGIE_MAX, so E is never negative. A unit at 0 recharges and acts
        // again in the next step.
        u.E = Math.max(0, Math.min(terrain.UNITE_ENERGIE_MAX, u.E));
        u.py = Math.max(0, u.py - h);
    }

    /**
     * Where the disque's charge sits: its centre, or xQ() for a unit.
     */
    private Vector charge(Disque disque)
    {
        if (disque.quoi != 3) return new Vector(disque.X.c);
        return local(disque, ((Unite) disque).xQ());
    }

    /**
     * The point of the sphere at the offset o in the disque's a/b plane.
     */
    private Vector local(Disque disque, Complex o)
    {
        double rad = terrain.sphere.rad;
        return new Vector(o.x / rad, o.y / rad, 1).mul(disque.X).norm();
    }

    /**
     * Unit tangent at u pointing along the great circle toward v.
     */
    private static Vector toward(Vector u, Vector v)
    {
        double dot = Vector.dot(u, v);
        Vector t = new Vector(v.x - dot * u.x, v.y - dot * u.y, v.z - dot * u.z);
        // When u and v coincide or are opposite, the tangent is zero and is returned as is, so a
        // force or impulse along it vanishes.
        return t.zero() ? t : t.norm();
    }

    /**
     * Adds the force f along the world tangent dir to disque i; on a unit it
     * acts at xQ() and also turns it.
     */
    private static void push(Disque disque, Vector dir, double f,
                             double[] fx, double[] fy, double[] tz, int i)
    {
        double x = f * Vector.dot(dir, disque.X.a);
        double y = f * Vector.dot(dir, disque.X.b);
        fx[i] += x;
        fy[i] += y;
        if (disque.quoi == 3)
        {
            Complex xQ = ((Unite) disque).xQ();
            // The torque is the planar cross product of the lever xQ and the force.
            tz[i] += xQ.x * y - xQ.y * x;
        }
    }

    /**
     * Adds an engine's force power*s, acting at the offset at, to disque i.
     */
    private static void engine(double power, Complex s, Complex at,
                               double[] fx, double[] fy, double[] tz, int i)
    {
        double x = power * s.x, y = power * s.y;
        fx[i] += x;
        fy[i] += y;
        tz[i] += at.x * y - at.y * x;
    }

    /**
     * Moves the disque along the great circle of its momentum and spins it
     * about its c, turning p back so that its direction holds.
     */
    private void move(Disque disque, double h)
    {
        double speed = disque.p.abs() / disque.m;
        if (speed > 0)
        {
            // The local axis is p turned by 90°, so c rolls toward p. The angle is the arc length
            // divided by the radius.
            Vector axis = new Vector(-disque.p.y, disque.p.x, 0);
            disque.X.mulL(Matrix.rot(axis, speed * h / terrain.sphere.rad));
        }
        double turn = disque.L / disque.J * h;
        if (turn != 0)
        {
            disque.X.mulL(Matrix.rotZ(turn));
            // p is held in the disque's frame, so the frame's turn is undone on p to keep its
            // world direction.
            double cos = Math.cos(turn), sin = Math.sin(turn);
            double x = disque.p.x, y = disque.p.y;
            disque.p.x = x * cos + y * sin;
            disque.p.y = -x * sin + y * cos;
        }
        // Keeps the pose a rotation.
        Matrix X = disque.X;
        // Re-orthonormalizing after every move stops rounding errors from building up over many
        // rotations.
        X.c.norm();
        double dot = Vector.dot(X.a, X.c);
        X.a = new Vector(X.a.x - dot * X.c.x, X.a.y - dot * X.c.y, X.a.z - dot * X.c.z).norm();
        X.b = Vector.vec(X.c, X.a);
    }

    /**
     * Bounces the touching disques that approach each other, along the line of
     * their centres, and reports each bounce.
     */
    private void collide(Disque[] d)
    {
        for (int i = 0; i < d.length; i++)
            for (int j = i + 1; j < d.length; j++)
            {
                // Disques touch when sphere.diff between their centres is at most the sum of their
                // radii.
                if (terrain.sphere.diff(d[i].X.c, d[j].X.c) > d[i].r + d[j].r) continue;
                Vector ni = toward(d[i].X.c, d[j].X.c), nj = toward(d[j].X.c, d[i].X.c);
                double approach = Vector.dot(velocity(d[i]), ni) + Vector.dot(velocity(d[j]), nj);
                // Only approaching pairs bounce, so a pair that still overlaps after bouncing is
                // not pulled back together.
                if (!(approach > 0)) continue;
                // With restitution 0.8 and two masses of 1, the impulse is 1.8 × approach / 2 =
                // 0.9 × approach.
                double impulse = (1 + terrain.BOUNDARY) * approach / (1 / d[i].m + 1 / d[j].m);
                kick(d[i], ni, impulse);
                kick(d[j], nj, impulse);
                terrain.events.addElement(new Event(1, i, j));
                touch(d[i], d[j]);
                touch(d[j], d[i]);
            }
    }

    /**
     * A unit touched by a team ball gets the penalty; a charged ball touched
     * by a unit is charged again.
     */
    private void touch(Disque unit, Disque ball)
    {
        // Called with both orders, so either disque may be the unit.
        if (unit.quoi != 3 || ball.quoi != 2) return;
        if (ball.t != 0) ((Unite) unit).py = terrain.PENALTY;
        else ball.Q = terrain.BALLON_CHARGE;
    }

    private static Vector velocity(Disque disque)
    {
        Vector a = disque.X.a, b = disque.X.b;
        double x = disque.p.x / disque.m, y = disque.p.y / disque.m;
        return new Vector(x * a.x + y * b.x, x * a.y + y * b.y, x * a.z + y * b.z);
    }

    /**
     * Takes the impulse along the world tangent n from the disque's momentum.
     */
    private static void kick(Disque disque, Vector n, double impulse)
    {
        disque.p.x -= impulse * Vector.dot(n, disque.X.a);
        disque.p.y -= impulse * Vector.dot(n, disque.X.b);
    }
}
