package com.lorvaFen.airMobility.client.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Vector;

import org.junit.Test;

public class AirMobilityFormIndexTest {

	@Test
	public void readsIndexFromFormDefinition() throws Exception {
		// As RetrieveFormsRunnable stores it: the reply's Form node behind an XML header.
		String sXml = "<?xml version=\"1.0\"?><Form id=\"101\" title=\"Site &amp; Yard\" lastUpdate=\"20240101120000\""
				+ " hidden=\"TRUE\" frontLoaded=\"true\" expirationDate=\"2999/12/31\" validateMethod=\"individually\">"
				+ "<Section><Page templateId=\"1\" id=\"1\"><Field type=\"Text\" templateId=\"1\" id=\"1\" prompt=\"Name\"/></Page></Section></Form>";

		// The XML is passed with its header; getFormXml at the end must return exactly this
		// string.
		AirMobilityFormIndex index = new AirMobilityFormIndex(sXml, null);

		assertEquals(101, index.getId());
		assertEquals("Site & Yard", index.getTitle());
		assertEquals("20240101120000", index.getLastUpdate());
		// Upper-case TRUE is read as true here.
		assertTrue(index.isHidden());
		assertTrue(index.isFrontLoaded());
		// The expiration date is read as yyyy/MM/dd, so 2999/12/31 leaves the form unexpired.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").parse("2999/12/31"), index.getExpirationDate());
		assertFalse(index.isExpired());
		// With no command attribute, the command is null.
		assertNull(index.getCommand());
		assertEquals(sXml, index.getFormXml());
	}

	@Test
	public void collectionPurgesExpiredFormsAndSetsAsideRemovals() {
		Vector formXmlList = new Vector();
		formXmlList.addElement("<Form id=\"1\" title=\"Current\"/>");
		formXmlList.addElement("<Form id=\"2\" title=\"Old\" expirationDate=\"2000/01/01\"/>");
		formXmlList.addElement("<Form id=\"3\" command=\"remove\"/>");
		AirMobilityFormCollection collection = new AirMobilityFormCollection(formXmlList, null);

		// The form with command="remove" is set aside in the remove list. After the purge only
		// form 1 is left, so form 3 is not one of the indexes.
		assertEquals(1, collection.getRemoveIndexList().size());
		assertTrue(collection.getIndexById(2).isExpired());
		// The purge returns the ids of the forms it dropped. Here that is only form 2, which
		// expired on 2000/01/01.
		long[] iaExpired = collection.purgeExpiredForms();
		assertEquals(1, iaExpired.length);
		assertEquals(2, iaExpired[0]);
		assertEquals(1, collection.size());
		assertEquals("Current", collection.getFormIndex(0).getTitle());
	}

	@Test
	public void removedFormGivesUpItsPositionAndComesBackThere() {
		Vector formXmlList = new Vector();
		formXmlList.addElement("<Form id=\"1\" title=\"A\"/>");
		formXmlList.addElement("<Form id=\"2\" title=\"B\"/>");
		formXmlList.addElement("<Form id=\"3\" title=\"C\"/>");
		AirMobilityFormCollection collection = new AirMobilityFormCollection(formXmlList, null);

		// The form's old index is returned: B was second, so 1. C then moves up into index 1.
		int iPosition = collection.removeIndexById(2);
		assertEquals(1, iPosition);
		assertEquals("C", collection.getFormIndex(1).getTitle());
		// Inserting at that index puts the new definition where B was and pushes C to index 2.
		collection.insertForm("<Form id=\"2\" title=\"B2\"/>", iPosition);
		assertEquals("B2", collection.getFormIndex(1).getTitle());
		assertEquals("C", collection.getFormIndex(2).getTitle());
		// An index past the end gives null and does not throw.
		assertNull(collection.getFormIndex(3));
	}
}
