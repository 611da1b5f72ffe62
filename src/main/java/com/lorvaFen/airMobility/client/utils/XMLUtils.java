package com.lorvaFen.airMobility.client.utils;

/**
 * XML helpers for the core.
 */
public class XMLUtils {

	/**
	 * Escapes & < > " and ' so the text can go into an element or an attribute value. Null gives
	 * an empty string.
	 */
	public static String formatXmlString(String s) {
		if (s == null) {
			return "";
		}
		// The buffer is sized for the unescaped text and grows as entities are added.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				// Document.decode reads all five of these entities back.
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
