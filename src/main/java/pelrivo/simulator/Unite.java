package pelrivo.simulator;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;

/**
 * The <code>Unite</code> class is derived from <code>Disque</code>.
 * Data members are added for unit engines, energy and penalty, and for the
 * positions of the charge and the engines on the unit.
 * @see Disque
 * @see Ballon
 */ 
class Unite extends Disque {

   /* CONSTANTES */

  /**
   * Position of the charge relative to the radius
   */ 
   private final double xQ;

  /**
   * Position of the engines relative to the radius
   */ 
   private final double xmX;

   /* VARIABLES */

    /**
     * Unit left engine power.
     */ 
    double mL = 0;
    
    /**
     * Unit right engine power.
     */ 
    double mR = 0;

    /**
     * Unit "energy."
     */ 
    double E = 0;

    /**
     * Unit penalty.
     */ 
    double py = 0;

    /**
     * Unit charge state.
     */ 
    double aQ = 0;
    
    /**
     * Unit left engine state.
     */ 
    
    double amL = 0;
    
    /**
     * Unit right engine state.
     */ 
    
    double amR = 0;

   /* CONSTRUCTOR */

   /**
    * Initializes data members.
    * @param t Team.
    * @param n Serial number.
    * @param m Mass.
    * @param r Radius.
    * @param X Position.
    * @param p Momentum.
    * @param L Angular momentum.
    * @param xQ Position of the charge relative to the radius
    * @param xmX Position of the engines relative to the radius
    * @param E energy.
    * @param py penalty.
    */ 
   Unite(int t, int n, double m, double r, Matrix X, Complex p, double L,
        double xQ, double xmX, double E, double py)
   {
      // Type code 3 marks units. Charge starts at 0 and the message as an empty string.
      super(3, t, n, m, r, 0, X, p, L, "");
      this.xQ = xQ;
      this.xmX = xmX;
      this.E = E;
      this.py = py;
   }
   
   Complex xQ()
   {
       // The charge sits on the unit's local real axis at r*xQ.
       return new Complex(r * xQ, 0);
   }
   
   Complex xmL()
   {
       // The engines sit symmetrically on the imaginary axis, left at +r*xmX and right at -r*xmX.
       // For example, r 2 and xmX 0.5 give (0,1) and (0,-1).
       return new Complex(0, r * xmX);
   }
   
   Complex xmR()
   {
       return new Complex(0, -r * xmX);
   }
   
   Complex smL()
   {
       // Both engines push along the local real axis, in the same direction.
       return new Complex(1, 0);
   }
   
   Complex smR()
   {
       return new Complex(1, 0);
   }
   
}
