package pelrivo.simulator;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.DiskRelative;

import java.util.Vector;

/**
 * The <code>Terrain</code> class represents a "world," or a simulated virtual
 * environment.  It maintains a group of objects called disques, each of which
 * has a position, momentum, and charge.  The world accepts "actions" which
 * set the charge, engines and message of "units," a subclass of the disque.
 * A simulation produces a list of <code>Event</code> objects describing how
 * the world's state changes over a specified period of time.  The disques'
 * positions can be read via the <code>getDiskRelatives</code> and
 * <code>getDiskAbsolutes</code> methods and written via the
 * <code>setDiskAbsolutes</code> method.  Finally, all of the game constants
 * and simulation parameters are specified at construction time as class
 * members.  
 *
 *@see Disque
 *@see Kernel
 *@see Action
 *@see Event
 *@see DiskAbsolute
 *@see DiskRelative
 */

class Terrain {

    /* CONSTANTES */

    /**
     * Four times PI times epsilon-naught, a physical constant used in computing
     * electrostatic forces.
     */
    final double   PI4EPSILON_0;

    /**
     * Play field viscosity.
     */
    final double   VISCOSITE;

    /**
     * Play field boundary condition.
     */
    final double   BOUNDARY;

    /**
     * Simulator time factor.
     */
    final double   TEMPS_QUOTIENT; 

    /**
     * Ball radius.
     */
    final double   BALLON_RAYON;

    /**
     * Ball mass.
     */
    final double   BALLON_MASSE;

    /**
     * Charge of a charged (neutral team) ball.
     */
    final double   BALLON_CHARGE;

    /**
     * Half-life of charged balls.
     */
    final double   BALLON_HALFLIFE;
    
    /**
     * Game timeout constant.
     */
    final double   SCORE_TIMEOUT;
    
    /**
     * Game penalty; also the upper bound of a unit's penalty.
     */
    final double   PENALTY;

    /**
     * Game recharge constant.
     */
    final double   RECHARGER;

    /**
     * Radius of a unit.
     */
    private final double UNITE_RAYON;

    /**
     * Minimum unit charge.
     */
    final double UNITE_CHARGE_MIN;

    /**
     * Maximum unit charge.
     */
    final double UNITE_CHARGE_MAX;

    /**
     * Position of the charge on a unit, relative to its radius.
     */
    private final double UNITE_CHARGE_POS;

    /**
     * Energy cost of the unit charge.
     */
    final double UNITE_CHARGE_PAYER;
    
    /**
     * Minimum engine power.
     */
    final double UNITE_MOTEUR_MIN;
    
    /**
     * Maximum engine power.
     */
    final double UNITE_MOTEUR_MAX;
    
    /**
     * Position of the engines on a unit, relative to its radius.
     */
    private final double UNITE_MOTEUR_POS;
    
    /**
     * Energy cost of the engine power.
     */
    final double UNITE_MOTEUR_PAYER;
    
    /**
     * Maximum (and initial) amount of "energy" for units.  
     */
    final double UNITE_ENERGIE_MAX;
    
    /**
     * Unit field-of-vision, ranging from 0 (no sight) to 2 (everything).
     */
    private final double UNITE_VISION;
    
    /**
     * Unit message length, in characters.
     */
    private final int UNITE_MESSAGE;

    /**
     * Constant matrices representing the orientations of the six field nodes.
     */
    private final static Matrix  nodes[] = 
    {
      new Matrix(0,1,0, 0,0,1, 1,0,0),
      new Matrix(0,0,1, 1,0,0, 0,1,0),
      new Matrix(-1,0,0, 0,-1,0, 0,0,1),
      new Matrix(0,-1,0, 0,0,1, -1,0,0),
      new Matrix(0,0,-1, 1,0,0, 0,-1,0),
      new Matrix(1,0,0, 0,-1,0, 0,0,-1)
    };

    /* VARIABLES */

    /**
     * The sphere representing the play field.
     */ 
    final Sphere  sphere;

    /**
     * The list of all disques in the simulation (units and balls).
     */ 
    Disque   disques[] = new Disque[0];

    /**
     * Current simulation object.
     */ 
    private final Kernel  kernel;

    /**
     * The current world time in seconds.
     */
    private double  temps = 0;

    /**
     * Pending list of actions.
     */
    Vector  actions = new Vector();

    /**
     * Pending list of events.
     */
    Vector  events = new Vector();

    /**
     * <CODE>true</CODE> while a simulation is running and has not been
     * interrupted, else <CODE>false</CODE>.
     */ 
    boolean   			simulate = false;

    /* CONSTRUCTOR */

    /**
     * Load all game parameters, and add the neutral balls as well as the balls
     * and units of all active channels.
     * @param constants Set of all game parameters that drive the simulation.
     * @param channels Set of channels.
     */
    public Terrain(Constants constants, Channel[] channels)
    {
        // Locals shared by the setup steps below.
        int i, j, k;
        double r, unit_mass;
        int team_balls, shot_balls;
        Vector  teams = new Vector();

        /* Physical environment */

        r = constants.getConstant(Constants.WORLD_RADIUS);
        VISCOSITE = constants.getConstant(Constants.WORLD_VISCOSITY);
        BOUNDARY = constants.getConstant(Constants.WORLD_BOUNDARY);
        sphere = new Sphere(r);
        PI4EPSILON_0 = 4.0*Math.PI*constants.getConstant(
            Constants.WORLD_PERMITTIVITY);

        /* Balls */

        TEMPS_QUOTIENT = constants.getConstant(
            Constants.SIMULATOR_TIME);

        BALLON_RAYON = constants.getConstant(Constants.BALL_RADIUS);
         BALLON_MASSE 
            = constants.getConstant(Constants.BALL_MASS);
        BALLON_CHARGE = constants.getConstant(Constants.BALL_CHARGE);
        BALLON_HALFLIFE = constants.getConstant(Constants.BALL_HALFLIFE);

        /* Units */

        UNITE_RAYON = constants.getConstant(Constants.UNIT_RADIUS);

        UNITE_CHARGE_MIN = constants.getConstant(Constants.UNIT_CHARGE_MIN);

        UNITE_CHARGE_MAX = constants.getConstant(Constants.UNIT_CHARGE_MAX);
        
        UNITE_CHARGE_POS = constants.getConstant(Constants.UNIT_CHARGE_POS);

        UNITE_CHARGE_PAYER = constants.getConstant(Constants.UNIT_CHARGE_COST);

        UNITE_MOTEUR_MIN = constants.getConstant(Constants.UNIT_ENGINE_MIN);

        UNITE_MOTEUR_MAX = constants.getConstant(Constants.UNIT_ENGINE_MAX);
        
        UNITE_MOTEUR_POS = constants.getConstant(Constants.UNIT_ENGINE_POS);

        UNITE_MOTEUR_PAYER = constants.getConstant(Constants.UNIT_ENGINE_COST);

        UNITE_ENERGIE_MAX =  constants.getConstant(Constants.UNIT_ENERGY_MAX);
        
        UNITE_VISION = constants.getConstant(Constants.UNIT_VISION);

        // Rounded rather than truncated, so a UNIT_MESSAGE value of 8.6 allows 9 characters.
        UNITE_MESSAGE 
            = (int)Math.round(
                constants.getConstant(Constants.UNIT_MESSAGE));
        
        /* Game constants */

        SCORE_TIMEOUT = constants.getConstant(Constants.GAME_TIMEOUT);
        PENALTY = constants.getConstant(Constants.GAME_PENALTY);
        RECHARGER = constants.getConstant(Constants.GAME_RECHARGE);
        
        unit_mass = constants.getConstant(Constants.UNIT_MASS);

        // The cast truncates, so a GAME_TEAMBALLS value of 2.9 gives 2 balls per team. The same
        // holds for GAME_SHOTBALLS below.
        team_balls = (int)constants.getConstant(Constants.GAME_TEAMBALLS);

        shot_balls = (int)constants.getConstant(Constants.GAME_SHOTBALLS);

        // Balls of team 0 are the only ones created with a charge. Their count comes from
        // GAME_SHOTBALLS.
        for (k=1; k<=shot_balls; k++)
        {
            Ballon  b = new Ballon(0, k, BALLON_MASSE, BALLON_RAYON,
                BALLON_CHARGE, null, new Complex(), 0.0);
            // checkin returns false if 100 random tries find no free place. The constructor then
            // goes on without that disque.
            checkin(b); 
        }

        for (i=0; i<channels.length; i++)
        {
          Channel c = channels[i];

          if (!c.active) continue;

            // Teams are keyed by their number as a string, so a team's balls are added once
            // however many of its channels are active.
            if (!teams.contains(""+c.t))
            {
            teams.addElement(""+c.t);
                for (k=1; k<=team_balls; k++)
                {
                    Ballon  b = new Ballon(c.t, k, BALLON_MASSE, BALLON_RAYON,
                        0.0, null, new Complex(), 0.0);
                    checkin(b); 
                }
            }

            // Each active channel gets one unit with full energy and no penalty. Inactive channels
            // get none.
            Unite  u = new Unite(c.t, c.n, unit_mass, UNITE_RAYON, null, new Complex(),
                0.0, UNITE_CHARGE_POS, UNITE_MOTEUR_POS, UNITE_ENERGIE_MAX,
                0.0); 
            checkin(u); 
        }

        /* Simulation engine */

         double  period =
                constants.getConstant(Constants.SIMULATOR_PRECISION);
        kernel = new Kernel(this, period);

    }

    /* QUERIES */

    /**
     * Finds a disque in question or null if no such disque exists.
     * @param quoi Type of disque queried.
     * @param t Team.
     * @param n Serial number.
     */ 
    Disque getDisque(int quoi, int t, int n)
    {
        int  i;

        // Linear search in which the first match wins. Type code 3 is the one Unite passes for
        // units.
        for (i=0; i<disques.length; i++)
            if (disques[i].quoi == quoi && disques[i].t==t && disques[i].n==n)
                return disques[i];

        return null;
    }

    /**
     * Finds a disque's index or -1 if no such disque exists.
     * @param disque Disque object to find.
     */ 
    int getIndex(Disque disque)
    {
        int  i;

        // Compares by identity, not by equality.
        for (i=0; i<disques.length; i++)
            if (disques[i] == disque) return i;

        return -1;
    }

    /**
     * Adds a disque to the collection of known disques.  Computes an initial
     * position if necessary.
     * @param disque The disque to add.
     * @return <code>false</code> if disque could not be added, else <code>
     * true</code>.
     */ 
    private synchronized boolean checkin(Disque disque)
    {
        // A null position asks for a random free place. A given position is accepted only if no
        // disque already in the array overlaps it.
        if (disque.X == null)
        {
            disque.X = getFreePlace(disque.r);
            if (disque.X == null) return false;
        }
        else if (!isFreePlace(disque.X, disque.r))
            return false;
        
        // The array is replaced, not changed in place, so a caller holding the old array keeps a
        // consistent snapshot. The new disque is not yet in the array during the free-place test,
        // so it never collides with itself.
        Disque[] new_disques = new Disque[this.disques.length + 1];

        System.arraycopy( this.disques, 0, new_disques, 0, this.disques.length );

        new_disques[ this.disques.length ] = disque;

        this.disques = new_disques;

        return true;
    }

    /**
     * Removes a disque from the collection of known disques.
     * @param quoi Type of disque.
     * @param t Team.
     * @param n Serial number.
     * @return <code>null</code> if disque could not be removed, else disque
     * object.
     */ 
    private synchronized Disque checkout(int quoi, int t, int n)
    {
        int  i, s;
        Disque disque;

        disque = getDisque(quoi, t, n);
        
        if (disque == null) return null;

        // Sized for exactly one removal, so the disque must occur once in disques. The others keep
        // their order.
        Disque[] new_disques = new Disque[ this.disques.length - 1 ];

        for( s = i = 0 ; i < this.disques.length ; i++ )
            if( this.disques[i] != disque )
                new_disques[ s++ ] = this.disques[i];

        this.disques = new_disques;

        return disque;
    }

    /* SYSTEM-LEVEL COMMANDS */

    /**
     * Add a new action to the queue.  Reject the action if its unit does not
     * exist; outlying values are constrained to their intervals.
     * @param a Action to add.
     */ 
    public synchronized void addAction(Action a)
    {
        // Actions for units not in the world are dropped without notice.
        if (getDisque(3, a.t, a.n) == null)
            return;

        // Clamping writes into the caller's Action object.
        a.polarise = bounds(a.polarise, UNITE_CHARGE_MIN, UNITE_CHARGE_MAX);
        a.gauche = bounds(a.gauche, UNITE_MOTEUR_MIN, UNITE_MOTEUR_MAX);
        a.droite = bounds(a.droite, UNITE_MOTEUR_MIN, UNITE_MOTEUR_MAX);
        
        if (a.message != null) 
        {
            // Longer messages are cut to UNITE_MESSAGE characters: with 8, "abcdefghij" becomes
            // "abcdefgh". A null message stays null.
            int len = a.message.length();
            if (len > UNITE_MESSAGE) len = UNITE_MESSAGE;
            a.message = a.message.substring(0, len);
        }
        actions.addElement(a);
    }

    /**
     * Remove all pending events and return them.
     */ 
    public synchronized Event[] popEvents()
    {
        // Returns an empty array when nothing is pending.
        Event[] tmp = new Event[events.size()];
        events.copyInto(tmp);
        events.removeAllElements();

        return tmp;
    }

    /**
     * Return the current simulation time.
     */ 
    public synchronized double getTime()
    {
        return temps;
    }

    /**
     * Set the current simulation time.  The time value is simply overwritten.
     */ 
    public synchronized void setTime(double time)
    {
        temps = time;
    }

    /* CAMERA UNIT MODE */

    /**
     * Get an array of the positions of all objects relative to a particular
     * unit camera.
     * @param t Team.
     * @param n Serial number.
     * @return Array of <code>DiskRelative</code> containing relative disque
     * positions.  The array will be empty if the unit does not exist.
     */
    public synchronized DiskRelative[] getDiskRelatives(int t, int n)
    {
        Disque  u = getDisque(3, t, n);
        Disque  disque;
        Matrix  x, xi;
        pelrivo.math.Vector vector = null;
        Vector   vectors = new Vector(disques.length);
        int      i;

        if (u == null)
        {
        // Missing unit ===> Return empty array
        
            return new DiskRelative[0];
        }
        else
        {
            // xi undoes the viewer's frame. Multiplying a disque's frame by it gives that disque's
            // pose as seen from the viewer.
            xi = Matrix.inv(u.X);
            
            // DISQUES
            
            for (i=0; i<disques.length; i++)
            {
                disque = disques[i];
                // Reset on every pass, or the previous disque's vector would be reported for this
                // one.
                vector = null;
    
                if (u == disque) 
                {
                    // The viewer reports itself at the zero vector.
                    vector = new pelrivo.math.Vector();
                }
                else
                {
                    x = Matrix.mul(disque.X, xi);
                    
                    if (see(u, x.c, disque.r))
                        vector = Sphere.euler(x);
                }
               
                // Invisible disques are still reported if they carry a message
                if (vector != null || disque.message != null)
                    vectors.addElement(new DiskRelative((disque.quoi==3?3:(disque.quoi==2?2:0)), disque.t, disque.n, vector, disque.message));
            }
            
            // NOEUDS
            
            for (i=0; i<nodes.length; i++)
            {
                x = Matrix.mul(nodes[i], xi);

                // Nodes are points, so they are tested with radius 0. They are reported as type 1,
                // team 0, serials 1 to 6.
                if (see(u, x.c, 0)) 
                {
                    vector = Sphere.euler(x);
                    vectors.addElement(new DiskRelative(1, 0, (i+1), vector, null));
                }
            }
        }

        DiskRelative[]  tmp = new DiskRelative[vectors.size()];
        vectors.copyInto(tmp);

        return tmp;
    }
    
    /**
     * Checks whether an object lies (at least partially) within the unit's
     * field of vision.
     * @param disque Viewing disque.
     * @param p Relative position of potentially seen object.
     * @param r Radius of potentially seen object.
     * @return <code>true</code> if the object is (at least partially) in view.
     */
    private boolean see(Disque disque, pelrivo.math.Vector p, double r)
    {
        // Exact comparisons, so only the values 2 and 0 take these shortcuts.
        if (UNITE_VISION == 2)
        {
            return true;                //returns true if vision = all
        }
        else if (UNITE_VISION == 0)
        {
            return false;               //returns false if blind
        }
        else      // 0 < vision < 2 :
        {
            //   object overlaps the viewer's own position
            if (sphere.diff(new pelrivo.math.Vector(0, 0, -1), p) < r)
                return true;
                
            double tmp, N, D, phi;
        
            pelrivo.math.Vector P = new pelrivo.math.Vector(p);
            Complex rotP = new Complex(P);
        
            //   check for pole
            if( rotP.zero() ) return true;
            
            //  rotate P into the xz plane: {x',0,z'}, where x'>0
            phi = rotP.arg();
            // phi is the object's bearing around the viewer. After this rotation about z, P.x is
            // the distance from the axis and P.z is unchanged.
            P.mul(Matrix.rotZ(-phi));
            // Half-angle of the view: vision 1 gives ALPHA = PI/2, a field of PI in total, and
            // vision 2 would give PI, the whole circle.
            final double ALPHA = 0.5*Math.PI*UNITE_VISION;
            double theta = 0;
        
            // radius > 0 :
            if (r > 0) 
            {
                // r/sphere.rad is the object's angular radius on the sphere.
                tmp = Math.cos(r/sphere.rad);
            
                // A cosine of 0 means the angular radius is a right angle, covering a hemisphere.
                // This test also keeps the divisions by tmp below from dividing by zero.
                if (tmp == 0) return true;
            
                N = tmp*tmp-P.z*P.z;
                D = P.x*tmp;
            
                N /= D;
                D = 1-P.z*P.z/tmp/tmp-N*N;
                D = Math.sqrt(D);

                theta = new Complex(N, D).arg(); // angular half-width of the object
            }

            // Seen if any part of [phi-theta, phi+theta] reaches into [-ALPHA, ALPHA].
            return (phi+theta >= -ALPHA)  && (phi-theta <= ALPHA);
        }
    }

    /* PLOT MODE */

    /**
     * Get an array of the absolute positions and states of all objects.
     * @return Array of <code>DiskAbsolute</code> containing absolute disque
     * positions.
     */
    public synchronized DiskAbsolute[] getDiskAbsolutes()
    {
        // Engines, energy and penalty exist only on units. Other disques report 0.0 for them.
        DiskAbsolute[]  as = new DiskAbsolute[disques.length];
        Disque disque;

        for (int i=0; i<as.length; i++)
        {
            disque = disques[i];
            as[i] = new DiskAbsolute((disque.quoi==3?3:(disque.quoi==2?2:0)),
                disque.t, disque.n,
                Sphere.euler(disque.X), impulsion2euler(disque),
                disque.r, disque.m, disque.Q, 
                (disque.quoi==3?((Unite)disque).mL:0.0),
                (disque.quoi==3?((Unite)disque).mR:0.0),
                (disque.quoi==3?((Unite)disque).E:0.0),
                (disque.quoi==3?((Unite)disque).py:0.0),
                disque.message); 
        }

        return as;
    }

    /* SUPERVISOR */

    /**
     * Set the absolute positions and velocities of the indicated disques.  If
     * a disque is not found, that item of the array is set to
     * <code>null</code>.  NaN components leave the current values unchanged.
     * @param as Array of disques.
     */
    public synchronized void setDiskAbsolutes(DiskAbsolute[] as)
    {
        // ds[i] holds the disque for as[i], or null if there is none.
        Disque[]  ds = new Disque[as.length];
        Disque    disque;
        int       i;

        // Take out all the referenced disques first
        
        for (i=0; i<as.length; i++)
        {
            // Checking every referenced disque out first lets them trade places. When two balls
            // swap positions, the first one put back does not collide with the other's old spot.
            disque = checkout((as[i].what==3?3:(as[i].what==2?2:0)),
                as[i].t, as[i].n);
            
            if (disque == null) 
            {
                // Writes into the caller's array: entries for unknown disques become null.
                as[i] = null;
                ds[i] = null;
            }
            else 
                ds[i] = disque;
        }

        for (i=0; i<as.length; i++) 
        {
            DiskAbsolute a = as[i];
            disque = ds[i];

            if (disque != null)
            {
                // Positions
                
                pelrivo.math.Vector v;
                // Kept so the disque can return to its old place if the requested one is taken.
                Matrix backup = new Matrix(disque.X);
                v = Sphere.euler(disque.X);

                // The Euler vector is rebuilt from the current frame, and only the components that
                // are not NaN are replaced.
                if (!Double.isNaN(a.x.x)) { v.x = a.x.x; };
                if (!Double.isNaN(a.x.y)) { v.y = a.x.y; };
                if (!Double.isNaN(a.x.z)) { v.z = a.x.z; };

                disque.X = Sphere.euler(v);

                // Fall back to the old place, then to any free place
                if (!checkin(disque)) 
                {
                    disque.X = backup;
                    // The old place can be taken by a disque put back earlier in this loop.
                    if (!checkin(disque)) 
                    {
                        // Null asks checkin for a random place. If that also fails, the disque
                        // stays out of disques with X null.
                        disque.X = null;
                        checkin(disque);
                    }
                }
                
                // Impulsions
                
                v = impulsion2euler(disque);

                if (!Double.isNaN(a.v.x)) 
                {
                    v.x = a.v.x;
                }
    
                if (!Double.isNaN(a.v.y)) 
                {
                    v.y = a.v.y;
                }
    
                if (!Double.isNaN(a.v.z)) 
                {
                    v.z = a.v.z;
                }

                // Inverse of impulsion2euler: v.x is the direction and v.y the angular speed. For
                // example, rad 10, m 2 and v.y 0.5 give |p| = 10.
                disque.p.set(Complex.expi(v.x).mul(
                    v.y*sphere.rad*disque.m));
                // Spin v.z times moment J gives the angular momentum.
                disque.L = v.z*disque.J;

                // Charges
                
                if (disque.quoi == 2) 
                {
                    Ballon b = (Ballon)disque;

                    // Any value that is not NaN only resets the charge: team 0 balls get
                    // BALLON_CHARGE and all others 0, whatever amount was asked. a.t equals the
                    // ball's team because the lookup matched on it.
                    if (!Double.isNaN(a.Q)) 
                        b.Q = (a.t==0?BALLON_CHARGE:0.0);
                } 
                else if (disque.quoi == 3) 
                {
                    Unite u = (Unite)disque; 

                    // Unit values are clamped to the same ranges as in addAction. Energy goes to
                    // [0, UNITE_ENERGIE_MAX] and penalty to [0, PENALTY].
                    if (!Double.isNaN(a.Q)) 
                        u.Q = bounds(a.Q, UNITE_CHARGE_MIN, UNITE_CHARGE_MAX);

                    if (!Double.isNaN(a.L)) 
                        u.mL = bounds(a.L, UNITE_MOTEUR_MIN, UNITE_MOTEUR_MAX);

                    if (!Double.isNaN(a.R)) 
                        u.mR = bounds(a.R, UNITE_MOTEUR_MIN, UNITE_MOTEUR_MAX);
                    
                    if (!Double.isNaN(a.E)) 
                        u.E = bounds(a.E, 0.0, UNITE_ENERGIE_MAX);
                    
                    if (!Double.isNaN(a.py)) 
                        u.py = bounds(a.py, 0.0, PENALTY);
                }
            }
        }
    }

    /* INTERNAL HELPERS */

    /**
     * Convert a disque's linear and angular momentum into a vector of the
     * direction of motion, the angular speed along the sphere and the angular
     * velocity about the disque's own axis.
     * @param disque Disque whose momentum is queried.
     * @return Converted 3D vector.
     */
    private pelrivo.math.Vector impulsion2euler(Disque disque)
    {
        double  phi;
        double  vitesse_tangente, vitesse_perpendiculaire;

        // m and J must be nonzero, or the result holds infinities or NaN.
        vitesse_tangente = disque.p.abs()/sphere.rad/disque.m;
        phi = disque.p.arg();
        vitesse_perpendiculaire = disque.L/disque.J;
        
        return new pelrivo.math.Vector(phi, vitesse_tangente,
                vitesse_perpendiculaire);
    }

    /**
     * Bind a scalar to an interval.
     * @param x Value to clip.
     * @param min Minimum.
     * @param max Maximum.
     * @return <code>min</code> if x < min, <code>max</code> if x > max, else
     * <code>x</code>.
     */
    private static double bounds(double x, double min, double max)
    {
        // NaN fails both tests and is returned unchanged.
        if (x < min) return min;
        else if (x > max) return max;
        else return x;
    }
    
    /**
     * Returns a vector of random values in [-scalar, scalar].
     */
    private static pelrivo.math.Vector random( double scalar )
    {
        // Math.random() lies in [0,1), so each component lies in (-scalar, scalar].
        return new pelrivo.math.Vector(
           scalar * ( 1 - 2 * Math.random() ), 
           scalar * ( 1 - 2 * Math.random() ),
           scalar * ( 1 - 2 * Math.random() )
        );
    }

    /**
     * Tries random places until it finds a suitable place to set a disque of
     * a designated radius.  If none is found, returns null.
     * @return Place or null.
     */
    private Matrix getFreePlace(double radius)
    {
        int       count = 100, i;
        pelrivo.math.Vector vect;
        Matrix    mat = null;

        // At most 100 random Euler angles are tried, each component in (-PI, PI].
        for (i=0; i<count; i++)
        {
            vect = random(Math.PI);
            mat = Sphere.euler(vect);

            if (isFreePlace(mat, radius)) return mat;                
        }

	return null;
    }

    /**
     * Checks that a disque of the designated radius placed there would not
     * intersect any preexisting disque.
     * @return <code>true</code> if the place is free, else <code>false</code>.
     */
    private boolean isFreePlace(Matrix place, double radius)
    {
        int  i;

        // Touching counts as overlap (<=). With no disques, every place is free.
        for (i=0; i<disques.length; i++)
            if (sphere.diff(disques[i].X.c, place.c)
                <= disques[i].r+radius)
                return false;

        return true;
    }

    /* Simulate up to the requested virtual time. */
    public void simulate( double time )
    {
      // Time never moves backward here: a request at or before temps does nothing.
      if( time <= temps ) return;

      // This method does not synchronize, so interrupt() can clear the flag from another thread
      // while the kernel runs. temps advances by what kernel.simulate returns.
      simulate = true;
      temps += kernel.simulate( time - temps );
      simulate = false;
    }

    /**
     * Asks for the simulation to stop, even if it has not yet reached its end.
     */ 
    public void interrupt()
    {
        simulate = false;
    }
}
