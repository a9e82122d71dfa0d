package pelrivo.simulator;

import java.util.TimerTask;

/**
 * The <code>Timer</code> class wraps a <code>java.util.Timer</code> that runs
 * the specified <code>Runnable</code> at the specified frequency.  In
 * addition, it keeps a running time that can be read and set, and it keeps
 * track of the first and last cycles.
 * @see java.util.Timer
 */
class Timer {

   /**
    * A ratio of 1 and an infinite duration make get() plain elapsed seconds with no cap.
    */
   private final double                ratio = 1;
   private final double                duration = Double.POSITIVE_INFINITY;
   private final double                frequency;
   final Runnable                      task;
   java.util.Timer                     timer = null;
   /**
    * Milliseconds. While stopped this is the elapsed time; while running it is the real-time start
    * point (see timeswap).
    */
   private long                        time = 0;
   /**
    * first and last are requests. first_ and last_ are snapshots taken at the start of each cycle,
    * so first() and last() stay fixed while the task runs.
    */
   boolean                             first = false, first_ = false; 
   boolean                             last = false, last_ = false; 

   /**
    * Initializes this <code>Timer</code>.
    * @param task <code>Runnable</code> object to cycle.
    * @param freq Rate at which to cycle <code>task</code>.
    */ 
   public Timer(Runnable task, double freq)
   {   
      this.task = task;
      this.frequency = freq;
   }

   /**
    * Get the running time.
    * @return Time in seconds, with millisecond resolution.
    */ 
   public synchronized double get()
   {   
      if (timer != null)
        return Math.min(duration, ratio*(System.currentTimeMillis()-time)/1000d);
      else
        return Math.min(duration, ratio*time/1000d);
   }
   
   /**
    * Set the running time to an arbitrary value.  While the timer is running,
    * <code>time</code> holds the start point in real time; otherwise it holds
    * the elapsed time.
    * @param time Time in seconds; negative values are clipped to zero.
    */ 
   public synchronized void put(double time)
   {   
      if (timer != null)
      {
          // Swap to elapsed time, write it, then swap back. For example, put(2.5) leaves time =
          // now - 2500.
          timeswap();
          this.time = (long)(ratio*Math.max(0, Math.min(duration, time))*1000);
          timeswap();
      }
      else
        this.time = (long)(ratio*Math.max(0, Math.min(duration, time))*1000);
   }

   /**
    * Swap the meaning of the <code>time</code> member between elapsed time
    * and start point in real time.
    */
   final void timeswap()
   {
        time = System.currentTimeMillis()-time;
   }
   
   /**
    * Check whether the current cycle is the first.
    * @return <code>true</code> iff the current cycle is the first one after
    * the timer was started.
    */
   public boolean first()
   {
       return first_;
   }
   
   /**
    * Check whether the current cycle is the last.
    * @return <code>true</code> iff the current cycle is the last one before
    * the timer stops.
    */
   public boolean last()
   {
       return last_;
   }
   
   /**
    * Start the timer from its current position.  The next cycle is marked as
    * the first.
    */
   public synchronized void start()
   {   
       if (timer != null) return;
       
       first = true;
       // The stored elapsed time becomes the start point here, under the lock, so get() and put()
       // read it right from the start() call on.
       timeswap();
       timer = new java.util.Timer();
       
       // Runs at once, then every (int)(1000/frequency) ms: 30 Hz gives 33 ms. Frequencies above
       // 1000 give a period of 0, which java.util.Timer rejects.
       timer.schedule(
         new TimerTask() {
             public void run()
	       {
                 synchronized (Timer.this)
                 {
                     last_ = last;
                     first_ = first;
                 }
		 
		 task.run();
	 	 
                 synchronized (Timer.this)
                 {
                     if (first()) first = first_ = false;

                     if (last())
                     {
                         // Turns the start point back into elapsed time so get() stays fixed while stopped.
                         // Clearing timer lets start() run again.
                         timeswap();
                         timer.cancel();
                         timer = null;
                         last = last_ = false;
                     }
                 }
              }
           },
           0,
           (int)(1000d/frequency));
			   
   }
   
   /**
    * Schedule a last execution of the task, after which the underlying timer
    * is cancelled.
    */
   public synchronized void stop()
   {
       if (timer == null) return;
       
       // The task runs once more, with last() true, before the timer is cancelled.
       last = true;
   }

}
