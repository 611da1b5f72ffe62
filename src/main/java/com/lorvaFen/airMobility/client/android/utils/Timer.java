package com.lorvaFen.airMobility.client.android.utils;

/**
 * Periodically calls the doProcess method based on the time interval and time
 * unit set when the Timer object is instantiated. The time between calls can
 * be changed using the setTimerInterval() method (this can be done while the
 * timer is running) and the initial wait can be set using the
 * setInitialWait() method.
 **/

public abstract class Timer extends Thread
{

    public final static int MILLISECOND_UNIT = 0;
    public final static int SECOND_UNIT = 1;
    public final static int MINUTE_UNIT = 2;
    public final static int HOUR_UNIT = 3;
    public final static int DAY_UNIT = 4;


	/**
	 * Indexed by the unit constants above.
	 */
	public static String[] m_saUnitNames = {"millisecond",
											"second",
											"minute",
											"hour",
											"day"};

	/**
	 * Milliseconds per unit, indexed by the unit constants; e.g. MINUTE_UNIT gives 60000.
	 */
	protected static final int[] m_iaUnitFactor = {1,
												   1000,
												   60000,
												   3600000,
												   86400000};


    protected int m_iTimeUnit;
    protected int m_iTimeInterval;
    protected Integer m_initialWaitUnitInteger;
    protected Integer m_initialWaitQuantityInteger;
    protected boolean m_continue = true;

   /**
	* @param timeUnit The unit of measure for the time interval (see constants this class).
	* @param timeInterval The time to wait between calls to the doProcess method.
	**/
    public Timer(int timeUnit,
		   		 int timeInterval)
    {
		this.m_iTimeUnit = timeUnit;
		this.m_iTimeInterval = timeInterval;
    }

   /**
	* Sets the initial time to wait before calling the doProcess method the first time.
	* @param initialWaitUnit The unit of measure for the initial time interval
	*				(see constants this class).
	* @param initialWaitQuantity The time to wait before the first call to the doProcess method.
	**/
    public void setInitialWait(int initialWaitUnit, int initialWaitQuantity)
    {
    	this.m_initialWaitUnitInteger = initialWaitUnit;
    	this.m_initialWaitQuantityInteger = initialWaitQuantity;
    }


    /**
     * Order: optional initial wait, doInitialActions, then doProcess and wait repeated until
     * terminated, then doFinalActions.
     */
    public void run()
    {
    	/**
    	 * If an initial interval is set do that first
    	 */
    	if (this.m_initialWaitUnitInteger != null &&
    		this.m_initialWaitQuantityInteger != null)
    	{
		    synchronized(this)
		    {
				try {
					// A terminate call during this wait ends it early via notify, but
					// doInitialActions and the first doProcess still run.
					this.wait(getMilliseconds(this.m_initialWaitUnitInteger.intValue(),
											  this.m_initialWaitQuantityInteger.intValue()));
	   			} catch (InterruptedException e) {
			}
		    }
   		}

    	this.doInitialActions();

        // m_continue is not volatile, so a terminate from another thread relies on the
        // synchronized blocks to be seen.
        while (this.m_continue)
        {
			this.doProcess();
            // Checked again so a terminate during doProcess skips the wait.
            if (!this.m_continue) {
				break;
			}

			synchronized(this)
			{
				try {
					// The interval is read fresh each pass, so setTimerInterval applies from the
					// next wait; a zero result waits until notified.
					this.wait(getMilliseconds(this.m_iTimeUnit, this.m_iTimeInterval));
				} catch (InterruptedException e) {
				}
			}
		}

        /**
         * Timer stopped, process any final actions
         */
        this.doFinalActions();
    }

   /**
	* Code called once at the beginning when the Timer is started.
	**/
	public void doInitialActions() {};

   /**
	* Code called once when the Timer is terminated.
	**/
	public void doFinalActions() {};

   /**
	* Main body of code called at every time interval until the timer is terminated.
	**/
	protected abstract void doProcess();

   /**
	* Returns the number of milliseconds for the specified quantity & unit specified
	* (utility method for Timer processing, available for general use).
	* @param iUnit The unit code to be converted to milliseconds.
	* @param iQuantity The quantity for the unit code (to be converted to milliseconds).
	**/
	public static long getMilliseconds(int iUnit, int iQuantity)
	{
		// Cast to long before multiplying so large quantities do not overflow int; e.g. 30 days
		// gives 2592000000. An unknown unit throws ArrayIndexOutOfBoundsException.
		return (long) m_iaUnitFactor[iUnit] * iQuantity;
	}

   /**
	* Set the time interval to wait between calls (or the initial call) to the for doProcess
	* method.  Note that the change will take affect on the next wait after the call to this
	* method.
	* @param timeUnit The unit of measure for the time interval (see constants this class).
	* @param timeInterval The time to wait between calls to the doProcess method.
	**/
    public void setTimerInterval(int timeUnit,
		   		                 int timeInterval)
    {
    	this.m_iTimeUnit = timeUnit;
    	this.m_iTimeInterval = timeInterval;
    }

    /**
     * Stop the timer in a clean fashion.  The Timer will complete any active doProcess
     * call then terminate.
     */
    public void terminate()
    {
        this.m_continue = false;

        /**
         * Cause Timer to terminate from any current wait
         */
        synchronized(this)
        {
        	// A notify sent while doProcess is running is lost, but the loop then stops because
        	// m_continue is checked after doProcess.
        	this.notify();
        }
    }

}
