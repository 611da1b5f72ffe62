package com.lorvaFen.airMobility.client.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void addURLParameterStartsQueryThenAppendsEncodedValues() {
		// The first parameter starts the query with '?'; each later one is added with '&'.
		String sUrl = StringUtils.addURLParameter("http://localhost:8080/am", "command", "getAuthorizedFormSummary");
		sUrl = StringUtils.addURLParameter(sUrl, "clientTimeZone", "America/Chicago");
		// Values are form-encoded: '/' becomes %2F, a space becomes '+' and '&' becomes %26.
		sUrl = StringUtils.addURLParameter(sUrl, "deviceModel", "Pixel 7&8");
		assertEquals("http://localhost:8080/am?command=getAuthorizedFormSummary"
				+ "&clientTimeZone=America%2FChicago&deviceModel=Pixel+7%268", sUrl);
	}

	@Test
	public void splitKeepsEmptyPartsAndStringSeparatorIsRegex() {
		// A show/hide rule "kind;templateId_fieldId;values" as AirMobilityField reads it.
		String[] saRule = StringUtils.split("value;12_7;Yes||Maybe", ';');
		assertArrayEquals(new String[] {"value", "12_7", "Yes||Maybe"}, saRule);
		// The empty part between the two bars is kept.
		assertArrayEquals(new String[] {"Yes", "", "Maybe"}, StringUtils.split(saRule[2], '|'));
		// A trailing separator gives a trailing empty part.
		assertArrayEquals(new String[] {"value", "12_7", ""}, StringUtils.split("value;12_7;", ';'));
		// The String separator is a regular expression, so the bar is escaped.
		assertArrayEquals(new String[] {"A", "B"}, StringUtils.split("A|B", "\\|"));
	}

	@Test
	public void getSubstringFollowsMarkersInTurn() {
		String sResponse = "<AirMobilityServerMessage><Contact firstName=\"X\"/>"
				+ "<UserInfo firstName=\"Ann\" /></AirMobilityServerMessage>";
		// The markers are found in turn, so the Contact's earlier firstName is passed over.
		assertEquals("Ann", StringUtils.getSubstring(sResponse, new String[] {"<UserInfo", "firstName=\""}, "\""));
		// If any marker is not found, the result is null.
		assertNull(StringUtils.getSubstring(sResponse, new String[] {"<UserInfo", "lastName=\""}, "\""));
	}
}
