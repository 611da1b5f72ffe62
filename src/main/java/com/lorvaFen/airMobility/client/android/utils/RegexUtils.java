/*
 * Tests whether the pattern occurs anywhere in the string, because find is used: "b" matches
 * "abc".
 */
package com.lorvaFen.airMobility.client.android.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils
{
	public static boolean matches(String sTestString, String sRegex)
	{
		Pattern pattern = Pattern.compile(sRegex);
		Matcher matcher = pattern.matcher(sTestString);
		
	    return matcher.find();
	}

}
