package com.lorvaFen.airMobility.client.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * String helpers shared by the core and the Android code.
 */
public class StringUtils {

	public static boolean isEmpty(String s) {
		// Whitespace is not empty: " " gives false.
		return s == null || s.length() == 0;
	}

	/**
	 * Splits on every occurrence of the separator and keeps empty parts, so "a;;b" gives
	 * {"a", "", "b"}, "a;" gives {"a", ""} and "" gives {""}.
	 */
	public static String[] split(String s, char separator) {
		Vector parts = new Vector();
		int iStart = 0;
		int iPos;
		// A separator at the start gives a leading empty part: ";a" gives {"", "a"}.
		while ((iPos = s.indexOf(separator, iStart)) >= 0) {
			parts.addElement(s.substring(iStart, iPos));
			iStart = iPos + 1;
		}
		parts.addElement(s.substring(iStart));
		String[] saParts = new String[parts.size()];
		parts.copyInto(saParts);
		return saParts;
	}

	/**
	 * The separator is a regular expression; empty parts are kept as in split(String, char).
	 */
	public static String[] split(String s, String separatorRegex) {
		// The limit -1 keeps the trailing empty parts that String.split drops by default.
		return s.split(separatorRegex, -1);
	}

	/**
	 * Appends "?name=value" to a URL without a query, "&name=value" otherwise. The value is
	 * URL-encoded as UTF-8, the name is written as given.
	 */
	public static String addURLParameter(String sUrl, String sName, String sValue) {
		StringBuffer sbUrl = new StringBuffer(sUrl);
		sbUrl.append(sUrl.indexOf('?') < 0 ? '?' : '&');
		sbUrl.append(sName);
		sbUrl.append('=');
		try {
			// URLEncoder writes a space as '+', so "a b" gives "a+b". UTF-8 is always supported,
			// so the catch does not run in practice.
			sbUrl.append(URLEncoder.encode(sValue, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sbUrl.toString();
	}

	public static boolean areEqual(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public static boolean areEqual(String[] sa1, String[] sa2) {
		if (sa1 == null || sa2 == null) {
			// Two nulls are equal. A null and a non-null array are not.
			return sa1 == sa2;
		}
		if (sa1.length != sa2.length) {
			return false;
		}
		for (int i = 0; i < sa1.length; i++) {
			if (!areEqual(sa1[i], sa2[i])) {
				return false;
			}
		}
		return true;
	}

	public static String getErrorDisplay(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The trace starts with the exception's toString line, then one "\tat ..." line per frame.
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

	/**
	 * Moves past each start marker in turn and returns the text from there up to the next end
	 * marker. For example, the markers {"<UserInfo", "firstName=\""} and the end marker "\""
	 * give "Ann" from "<UserInfo firstName=\"Ann\"/>". Returns null when a marker is not found.
	 */
	public static String getSubstring(String sSource, String[] saStartMarkers, String sEndMarker) {
		int iPos = 0;
		for (int i = 0; i < saStartMarkers.length; i++) {
			// Each search starts after the previous marker, so the markers must appear in the
			// given order.
			iPos = sSource.indexOf(saStartMarkers[i], iPos);
			if (iPos < 0) {
				return null;
			}
			iPos += saStartMarkers[i].length();
		}
		// With no start markers, the search for the end marker starts at 0.
		int iEnd = sSource.indexOf(sEndMarker, iPos);
		if (iEnd < 0) {
			return null;
		}
		return sSource.substring(iPos, iEnd);
	}

	/**
	 * True when the text is made of the digits 0 to 9 only (and is not empty).
	 */
	public static boolean isNumeric(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Signs, decimal points and non-ASCII digits fail. "007" passes.
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces every occurrence of the literal text sFind.
	 */
	public static String strReplace(String sSource, String sFind, String sReplace) {
		// The search text is literal, not a regular expression as in String.replaceAll.
		return sSource.replace(sFind, sReplace);
	}
}
