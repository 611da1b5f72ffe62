/*
 * Runs an Android Looper on its own thread. getLooper polls every 30 ms until run has published
 * the Looper, so the thread must be started first; terminate quits the loop.
 */
package com.lorvaFen.airMobility.client.android.utils;

import android.os.Looper;

public class LooperThread extends Thread
{
	private volatile Looper m_looper;
	
	public void run()
	{
		Looper.prepare();
		m_looper = Looper.myLooper();
		Looper.loop();
	}

	public Looper getLooper()
	{
		while (m_looper == null)
		{
			try
			{
				sleep(30);
			}
			catch (InterruptedException ie){}	
		}		
		return m_looper;
	}


	public void terminate()
	{
		try
		{
			if (m_looper != null)
			{
				m_looper.quit();
			}
		}
		catch(Throwable thrown)
		{}
	}
	
	
	
}
