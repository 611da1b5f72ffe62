package com.lorvaFen.airMobility.client.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.lorvaFen.airMobility.client.AirMobilityApplication;
import com.lorvaFen.airMobility.client.AirMobilityClientFactory;
import com.lorvaFen.airMobility.client.ConfigValues;
import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.field.ContactListAirMobilityField;
import com.lorvaFen.airMobility.client.field.ListAirMobilityField;
import com.lorvaFen.airMobility.client.field.MultiListAirMobilityField;
import com.lorvaFen.airMobility.client.field.TextAirMobilityField;
import com.lorvaFen.airMobility.client.list.IndexedListItem;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.list.ListItemCollection;

/**
 * A list field with allowAdd whose repeating sequence is one page, built by getFormFromXml with
 * plain stand-ins for the platform classes and driven through the form's own commands.
 */
public class RepeatingSequenceTest {

	/**
	 * The value mask builds each item's display from the Name and Serial fields. For example, Pump
	 * and S-9 give "Pump (S-9)".
	 */
	private static final String FORM_XML = "<?xml version=\"1.0\"?><Form id=\"7\" title=\"Pumps\"><Section>"
			+ "<Page templateId=\"1\" id=\"1\" title=\"Pumps\">"
			+ "<Field type=\"List\" templateId=\"1\" id=\"1\" prompt=\"Pump\" allowAdd=\"true\" repeatingSequenceValueMask=\"{1_2} ({1_3})\">"
			+ "<Choice value=\"P-1\"/><RepeatingSequence returnGroup=\"1_1\" groupList=\"1_2\"/></Field></Page>"
			+ "<Page templateId=\"1\" id=\"2\" title=\"New pump\">"
			+ "<Field type=\"Text\" templateId=\"1\" id=\"2\" prompt=\"Name\" required=\"yes\"/>"
			+ "<Field type=\"Text\" templateId=\"1\" id=\"3\" prompt=\"Serial\"/></Page>"
			+ "</Section></Form>";

	private TestForm m_form;
	private ListAirMobilityField m_listField;
	private RepeatingSequence m_rs;

	@Before
	public void buildForm() throws Exception {
		AirMobilityFormCommands.initialize(null);
		// The cast holds because the factory proxy's createForm always returns a TestForm.
		m_form = (TestForm) AirMobilityForm.getFormFromXml(newApplication(), FORM_XML, null);
		m_form.initialize();
		// The form starts on its first page (index 0), so the add action below has a page to move
		// away from and come back to.
		m_form.showGroup(0);
		m_listField = (ListAirMobilityField) m_form.getFieldByKey("1_1");
		m_rs = m_listField.getRepeatingSequence();
	}

	/** "Add New Item" from the field, the page filled in, and Save from the flow. */
	private void addItem(String sName, String sSerial) {
		// The first additional action opens the repeating sequence's page, which is the second
		// page, index 1.
		m_listField.performAction((String[]) m_listField.getAdditionalActions().elementAt(0));
		assertEquals(1, m_form.getCurrentGroupIndex());
		m_form.getFieldByKey("1_2").setValue(sName);
		m_form.getFieldByKey("1_3").setValue(sSerial);
		// On the sequence's page the next command is the repeating sequence's save, not a plain
		// move to another page.
		assertEquals(AirMobilityFormCommands.FORM_COMMAND_SAVE_REPEATING_SEQUENCE, m_form.getCurrentNextCommand());
		m_form.executeCommand(m_form.getCurrentNextCommand());
	}

	@Test
	public void addsAndDeletesItemsAndWritesThemInsideTheField() {
		// Items are numbered in the order they are added, so Pump is itemId 1 and Fan is 2.
		addItem("Pump", "S-9");
		addItem("Fan", "S-10");

		// A successful save returns to the list's page.
		assertEquals(0, m_form.getCurrentGroupIndex());
		assertTrue(m_listField.getDataSet().findValue("Pump (S-9)") >= 0);
		assertTrue(m_listField.getDataSet().findValue("Fan (S-10)") >= 0);
		String sItem2 = "<Item itemId=\"2\" command=\"add\"><Field templateId=\"1\" id=\"2\"><Value>Fan</Value></Field>"
				+ "<Field templateId=\"1\" id=\"3\"><Value>S-10</Value></Field></Item>";
		// Each item is an Item element with command="add" that holds its field values under
		// templateId and id, in the order they were added.
		assertEquals("<Item itemId=\"1\" command=\"add\"><Field templateId=\"1\" id=\"2\"><Value>Pump</Value></Field>"
				+ "<Field templateId=\"1\" id=\"3\"><Value>S-9</Value></Field></Item>" + sItem2, m_rs.getInnerXml());

		// An item added here is dropped; a reference that came with the form is kept as a delete.
		m_rs.deleteItem(null, Integer.valueOf(1));
		// The delete takes the next item number, 3, and carries c12 as its referenceId.
		m_rs.deleteItem("c12", null);
		assertEquals(sItem2 + "<Item itemId=\"3\" command=\"delete\" referenceId=\"c12\"></Item>", m_rs.getInnerXml());
		// The field's value node wraps the same inner XML in a RepeatingSequence element; the
		// value above 0 shows that other content comes before it.
		assertTrue(m_listField.getFieldValueXmlNode().indexOf("<RepeatingSequence>" + m_rs.getInnerXml() + "</RepeatingSequence>") > 0);
	}

	@Test
	public void saveWithRequiredFieldEmptyShowsErrorAndKeepsThePage() {
		// Name is required, so saving with it empty must fail.
		addItem("", "S-9");

		// The error text quotes the field's prompt.
		assertEquals("\"Name\" is a required field.", m_form.m_sLastError);
		assertEquals(1, m_form.getCurrentGroupIndex());
		// The failed save adds no item, and the page stays at index 1.
		assertEquals(0, m_rs.getItemTable().size());
	}

	@Test
	public void fieldValueQueryMatchesOneOfItsValues() {
		m_form.getFieldByKey("1_2").setValue("Fan");

		// The query reads as kind;key;values, with the values split on '|'. Matching any one of
		// them is enough.
		assertTrue(m_form.matchFieldValueQuery("value;1_2;Pump|Fan"));
		assertFalse(m_form.matchFieldValueQuery("value;1_2;Pump|Valve"));
	}

	/** A new item starts from the defaults: an empty specificValue keeps the value, a list without a default item takes its first. */
	@Test
	public void newItemStartsFromTheSpecificValueDefaults() throws Exception {
		// Site and Kind have specificValue defaults with no Value. Kind also has no default item
		// among its choices.
		TestForm form = buildForm("<Field type=\"List\" templateId=\"1\" id=\"1\" prompt=\"Pump\" allowAdd=\"true\" repeatingSequenceValueMask=\"{1_2}\">"
				+ "<Choice value=\"P-1\"/><RepeatingSequence returnGroup=\"1_1\" groupList=\"1_2\"/></Field>",
				"<Field type=\"Text\" templateId=\"1\" id=\"2\" prompt=\"Name\"/>"
				+ "<Field type=\"Text\" templateId=\"1\" id=\"3\" prompt=\"Site\"><Default type=\"specificValue\"/></Field>"
				+ "<Field type=\"List\" templateId=\"1\" id=\"4\" prompt=\"Kind\"><Default type=\"specificValue\"/>"
				+ "<Choice value=\"Pump\"/><Choice value=\"Fan\"/></Field>");
		AirMobilityField listField = form.getFieldByKey("1_1");
		listField.performAction((String[]) listField.getAdditionalActions().elementAt(0));
		form.getFieldByKey("1_2").setValue("Main");
		form.getFieldByKey("1_3").setValue("Yard");
		form.getFieldByKey("1_4").setValue("Fan");
		// Saves the first item and returns to the list's page.
		form.executeCommand(form.getCurrentNextCommand());

		// A second add shows the item page again, starting from the defaults.
		listField.performAction((String[]) listField.getAdditionalActions().elementAt(0));

		// Site still shows Yard from the first item. Kind, set to Fan before, falls back to its
		// first choice, Pump.
		assertEquals("Yard", form.getFieldByKey("1_3").getValueDisplay());
		assertEquals("Pump", form.getFieldByKey("1_4").getValueDisplay());
	}

	@Test
	public void multiListKeepsItsChecksWhenItemsAreAdded() throws Exception {
		TestForm form = buildForm("<Field type=\"Multi-List\" templateId=\"1\" id=\"1\" prompt=\"Goods\" allowAdd=\"true\" repeatingSequenceValueMask=\"{1_2}\">"
				+ "<ListItems><ListItem id=\"10\">Boxes</ListItem></ListItems><RepeatingSequence returnGroup=\"1_1\" groupList=\"1_2\"/></Field>",
				"<Field type=\"Text\" templateId=\"1\" id=\"2\" prompt=\"Name\"/>");
		MultiListAirMobilityField multiList = (MultiListAirMobilityField) form.getFieldByKey("1_1");
		// The value is the ListItem id: 10 checks Boxes.
		multiList.setValue("10");
		for (String sName : new String[] { "Crate", "Drum" }) {
			multiList.performAction((String[]) multiList.getAdditionalActions().elementAt(0));
			form.getFieldByKey("1_2").setValue(sName);
			form.executeCommand(form.getCurrentNextCommand());
		}

		// The checked names are joined with ';'. Boxes stays checked, and each added item follows
		// in the order it was added.
		assertEquals("Boxes;Crate;Drum", multiList.getSubmissionDisplay());
	}

	@Test
	public void editedContactShowsItsNewName() throws Exception {
		// Each contactFieldId ties a text field on the item page to contact field 1 or 2.
		TestForm form = buildForm("<Field type=\"Contact-List\" templateId=\"1\" id=\"1\" prompt=\"Receivers\" allowEdit=\"true\">"
				+ "<ContactFields><ContactField fieldId=\"1\" prompt=\"First name\"/><ContactField fieldId=\"2\" prompt=\"Last name\"/></ContactFields>"
				+ "<Contacts><Contact contactId=\"c1\"><FieldValue fieldId=\"1\">Ann</FieldValue><FieldValue fieldId=\"2\">Lee</FieldValue></Contact></Contacts>"
				+ "<RepeatingSequence returnGroup=\"1_1\" groupList=\"1_2\"/></Field>",
				"<Field type=\"Text\" templateId=\"1\" id=\"2\" prompt=\"First name\" contactFieldId=\"1\"/>"
				+ "<Field type=\"Text\" templateId=\"1\" id=\"3\" prompt=\"Last name\" contactFieldId=\"2\"/>");
		ContactListAirMobilityField contacts = (ContactListAirMobilityField) form.getFieldByKey("1_1");
		RepeatingSequence rs = contacts.getRepeatingSequence();
		form.getFieldByKey("1_2").setValue("Ann");
		form.getFieldByKey("1_3").setValue("Ray");
		// Starts editing contact c1 with the values now on the page, Ann and Ray.
		rs.prepareEdit("c1", null);
		// An empty string from saveFromDialog is the result this test expects for a successful
		// save.
		assertEquals("", rs.saveFromDialog());
		rs.updateNote("c1", "Call ahead");

		// The display joins the note heading, the note and the edit line with \n, and uses the
		// edited name Ann Ray.
		assertEquals("Notes for Ann Ray:\nCall ahead\nEdited contact: Ann Ray", contacts.getValueDisplay());
	}

	/** A form of two pages with these fields, built and shown at its first page. */
	private static TestForm buildForm(String sPage1Fields, String sPage2Fields) throws Exception {
		// The two pages become group indexes 0 and 1.
		TestForm form = (TestForm) AirMobilityForm.getFormFromXml(newApplication(), "<?xml version=\"1.0\"?><Form id=\"8\" title=\"Items\"><Section>"
				+ "<Page templateId=\"1\" id=\"1\" title=\"List\">" + sPage1Fields + "</Page>"
				+ "<Page templateId=\"1\" id=\"2\" title=\"Item\">" + sPage2Fields + "</Page></Section></Form>", null);
		form.initialize();
		form.showGroup(0);
		return form;
	}

	private static AirMobilityApplication newApplication() {
		// Any factory method not matched below throws UnsupportedOperationException, so a call the
		// test did not expect fails at once.
		final AirMobilityClientFactory factory = (AirMobilityClientFactory) Proxy.newProxyInstance(RepeatingSequenceTest.class.getClassLoader(),
				new Class[] { AirMobilityClientFactory.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String sName = method.getName();
						if (sName.equals("createForm")) {
							// Primitive arguments reach the handler boxed, so they are unboxed
							// from Long, Integer and Boolean by their position in the factory
							// method.
							return new TestForm((AirMobilityApplication) args[0], ((Long) args[1]).longValue(), (String) args[2]);
						} else if (sName.equals("createFieldGroup")) {
							return new TestGroup((AirMobilityForm) args[0], ((Long) args[1]).longValue(), ((Long) args[2]).longValue(), ((Integer) args[3]).intValue());
						} else if (sName.equals("createListField")) {
							return new TestListField(((Long) args[0]).longValue(), ((Long) args[1]).longValue(), (String) args[2], (String) args[3]);
						} else if (sName.equals("createTextField")) {
							return new TestTextField(((Long) args[0]).longValue(), ((Long) args[1]).longValue(), (String) args[2], ((Boolean) args[3]).booleanValue(), (String) args[4], ((Integer) args[5]).intValue());
						} else if (sName.equals("createListFieldDataSet")) {
							return new ListFieldDataSet();
						} else if (sName.equals("createListItemCollection")) {
							return new ListItemCollection();
						} else if (sName.equals("createListItem")) {
							return new ListItem((String) args[0]);
						} else if (sName.equals("createIndexedListItem")) {
							return new IndexedListItem((String) args[0], (String) args[1]);
						} else if (sName.equals("createMultiListField")) {
							return new TestMultiListField(((Long) args[0]).longValue(), ((Long) args[1]).longValue(), (String) args[2], (String) args[4]);
						} else if (sName.equals("createContactListAirMobilityField")) {
							return new TestContactListField(((Long) args[0]).longValue(), ((Long) args[1]).longValue(), (String) args[2], (ListItemCollection) args[3]);
						}
						throw new UnsupportedOperationException(sName);
					}
				});
		// Every ConfigValues method answers null. A method with a primitive return type would then
		// throw NullPointerException from the proxy.
		final ConfigValues configValues = (ConfigValues) Proxy.newProxyInstance(RepeatingSequenceTest.class.getClassLoader(),
				new Class[] { ConfigValues.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		// Only the client factory and the config values are answered; every other application
		// method gives null.
		return (AirMobilityApplication) Proxy.newProxyInstance(RepeatingSequenceTest.class.getClassLoader(),
				new Class[] { AirMobilityApplication.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getClientFactory")) {
							return factory;
						} else if (method.getName().equals("getConfigValues")) {
							return configValues;
						}
						return null;
					}
				});
	}

	/**
	 * The display and storage hooks do nothing. Errors are kept in m_sLastError so the tests can
	 * check their text.
	 */
	static class TestForm extends AirMobilityForm {
		String m_sLastError;

		TestForm(AirMobilityApplication application, long iId, String sTitle) {
			super(application, iId, sTitle);
		}

		public String getLastFieldValue(AirMobilityField field) { return null; }
		public String getLocalMasterListFieldValue(String sKey) { return null; }
		public void storeLocalMasterListFieldValue(String sKey, String sValue) {}
		public void removeStoredWhittledValues() {}
		public void setLastFieldValue(String sKey, String sValue) {}
		public void displayMessage(String sTitle, String sMessage, AirMobilityCommand[] commands) {}
		/**
		 * Both overloads keep only the error text and drop the title.
		 */
		public void displayError(String sError) { m_sLastError = sError; }
		public void displayError(String sTitle, String sError) { m_sLastError = sError; }
		protected void displayGroup(int iGroup) {}
		protected void displayGroupAfterMessage(int iGroup, String sMessage) {}
	}

	/**
	 * The group hooks do nothing, so showing a page only changes the form's current group index.
	 */
	static class TestGroup extends AirMobilityFieldGroup {
		TestGroup(AirMobilityForm form, long iTemplateId, long iId, int iGroupIndex) {
			super(form, iTemplateId, iId, iGroupIndex);
		}

		public void initializeGroup() {}
		protected void populateChildGroup() {}
		public void reset() {}
		public void showInfo() {}
	}

	static class TestListField extends ListAirMobilityField {
		TestListField(long iTemplateId, long iId, String sPrompt, String sDefaultValue) {
			// The list field is always built as not required.
			super(iTemplateId, iId, sPrompt, false, sDefaultValue);
		}

		public void populateList() {}
		public void setSelectedItem(int iItem) {}
		protected void updateUiListValue(int iItem, String sValue) {}
	}

	/**
	 * The value lives in m_sValue, starting at "", so getValueDisplay returns exactly what
	 * setValue was last given.
	 */
	static class TestTextField extends TextAirMobilityField {
		String m_sValue = "";

		TestTextField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue, int iMaxLength) {
			super(iTemplateId, iId, sPrompt, isRequired, sDefaultValue, iMaxLength);
		}

		public String getValueDisplay() { return m_sValue; }
		public void setValue(String sValue) { m_sValue = sValue; }
	}

	/**
	 * Checks are kept in a set of item indexes. doEitherOrCheck always answers false.
	 */
	static class TestMultiListField extends MultiListAirMobilityField {
		final Set<Integer> m_checked = new HashSet<Integer>();

		TestMultiListField(long iTemplateId, long iId, String sPrompt, String sDefaultValue) {
			super(iTemplateId, iId, sPrompt, false, sDefaultValue);
		}

		public void addValue(String sValue) {}
		public void clearSelections() { m_checked.clear(); }
		public void setItemChecked(int iItem, boolean isChecked) { if (isChecked) m_checked.add(iItem); else m_checked.remove(iItem); }
		public boolean isItemChecked(int iItem) { return m_checked.contains(iItem); }
		public boolean doEitherOrCheck(int iItem, boolean isChecked) { return false; }
		public void populateList() {}
	}

	/**
	 * verifyDelete does nothing, so a delete is never held back for confirmation.
	 */
	static class TestContactListField extends ContactListAirMobilityField {
		TestContactListField(long iTemplateId, long iId, String sPrompt, ListItemCollection fieldDefinitionList) {
			super(iTemplateId, iId, sPrompt, fieldDefinitionList);
		}

		public void populateList() {}
		protected void verifyDelete(String sReferenceId, ListItem contactListItem) {}
	}
}
