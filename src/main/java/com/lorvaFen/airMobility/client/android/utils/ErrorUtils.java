/*
 * Passes a throwable on to StringUtils.getErrorDisplay and returns that text unchanged.
 */
package com.lorvaFen.airMobility.client.android.utils;

import com.lorvaFen.airMobility.client.utils.StringUtils;

public class ErrorUtils 
{
	public static String getErrorDisplay(Throwable t) 
	{
		return StringUtils.getErrorDisplay(t);
	}
}
