package com.lorvaFen.airMobility.client.android.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils 
{
	public static String getErrorDisplay(Throwable t) 
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);

		String sError = sw.toString();
		StringBuffer sbError = new StringBuffer();
		// Keeps the first line of the trace, the exception type and message, including its
		// newline.
		sbError.append(sError.substring(0, sError.indexOf('\n') + 1));
		// If no frame contains this package, indexOf gives -1 and substring throws.
		int iPos = sError.indexOf("com.lorvaFen");
		// Everything from the first matching frame onward is kept, so earlier library frames are
		// dropped.
		sbError.append(sError.substring(iPos));
		return sbError.toString();
	}
}
