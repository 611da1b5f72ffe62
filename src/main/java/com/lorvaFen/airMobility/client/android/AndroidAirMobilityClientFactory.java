/*
 * Builds the Android-side objects behind the platform-neutral client interfaces: list items,
 * collections, data sets, filters, validation requirements, forms, field groups and every field
 * kind. All but one method construct a new Android class and return it typed as the shared
 * interface, so common client code can assemble forms without referencing Android types. The
 * factory holds no state, so its methods are independent and may be called in any order or
 * repeatedly. Several methods fix the required flag themselves rather than taking it from the
 * caller.
 */
package com.lorvaFen.airMobility.client.android;

import com.lorvaFen.airMobility.client.AirMobilityApplication;
import com.lorvaFen.airMobility.client.AirMobilityClientFactory;
import com.lorvaFen.airMobility.client.ValidationRequirement;
import com.lorvaFen.airMobility.client.android.list.AndroidIndexedListItem;
import com.lorvaFen.airMobility.client.android.list.AndroidListFieldDataSet;
import com.lorvaFen.airMobility.client.android.list.AndroidListItem;
import com.lorvaFen.airMobility.client.android.list.AndroidListItemCollection;
import com.lorvaFen.airMobility.client.android.list.AndroidMatchingValueListFilter;
import com.lorvaFen.airMobility.client.android.list.AndroidStartsWithListFilter;
import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.field.BarCodeAirMobilityField;
import com.lorvaFen.airMobility.client.field.CheckboxAirMobilityField;
import com.lorvaFen.airMobility.client.field.ContactListAirMobilityField;
import com.lorvaFen.airMobility.client.field.DateAirMobilityField;
import com.lorvaFen.airMobility.client.field.DateTimeAirMobilityField;
import com.lorvaFen.airMobility.client.field.DisplayAirMobilityField;
import com.lorvaFen.airMobility.client.field.EmailAirMobilityField;
import com.lorvaFen.airMobility.client.field.FileBrowserAirMobilityField;
import com.lorvaFen.airMobility.client.field.IndexedListAirMobilityField;
import com.lorvaFen.airMobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvaFen.airMobility.client.field.LargeTextAirMobilityField;
import com.lorvaFen.airMobility.client.field.ListAirMobilityField;
import com.lorvaFen.airMobility.client.field.MultiListAirMobilityField;
import com.lorvaFen.airMobility.client.field.NfcAirMobilityField;
import com.lorvaFen.airMobility.client.field.NumericAirMobilityField;
import com.lorvaFen.airMobility.client.field.PhoneNumberAirMobilityField;
import com.lorvaFen.airMobility.client.field.PhotoAirMobilityField;
import com.lorvaFen.airMobility.client.field.QueryIndexedListAirMobilityField;
import com.lorvaFen.airMobility.client.field.SignatureAirMobilityField;
import com.lorvaFen.airMobility.client.field.TextAirMobilityField;
import com.lorvaFen.airMobility.client.field.TimeSheetAirMobilityField;
import com.lorvaFen.airMobility.client.field.UrlAirMobilityField;
import com.lorvaFen.airMobility.client.field.YesNoAirMobilityField;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.list.IndexedListItem;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.list.ListItemCollection;
import com.lorvaFen.airMobility.client.list.MatchingValueListFilter;
import com.lorvaFen.airMobility.client.list.StartsWithListFilter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stateless implementation of the client factory; one instance can serve every caller because no
 * method reads or writes fields.
 */
public class AndroidAirMobilityClientFactory implements AirMobilityClientFactory {

	/**
	 * The one-argument form leaves the item type to the AndroidListItem constructor; the overload
	 * below passes an explicit sType through.
	 */
	public ListItem createListItem(String sDisplayText) {
		return new AndroidListItem(sDisplayText);
	}

	public ListItem createListItem(String sDisplayText, String sType) {
		return new AndroidListItem(sDisplayText, sType);
	}

	/**
	 * Indexed items pair an id value with the display text, so a selection can be stored by id
	 * while the text is shown.
	 */
	public IndexedListItem createIndexedListItem(String sIdValue, String sDisplayText) {
		return new AndroidIndexedListItem(sIdValue, sDisplayText);
	}

	public IndexedListItem createIndexedListItem(String sIdValue, String sDisplayText, String sType) {
		return new AndroidIndexedListItem(sIdValue, sDisplayText, sType);
	}

	public ListItemCollection createListItemCollection() {
		return new AndroidListItemCollection();
	}

	public ListFieldDataSet createListFieldDataSet() {
		return new AndroidListFieldDataSet();
	}

	/**
	 * The value array, comparator and check type are handed unchanged to
	 * AndroidValidationRequirement, which decides how they are interpreted.
	 */
	public ValidationRequirement createValidationRequirement(String[] saValues, String sComparator, String sCheckType) {
		return new AndroidValidationRequirement(saValues, sComparator, sCheckType);
	}

	/**
	 * The attribute-to-value table is passed as is; the two filter kinds differ only in the
	 * Android class built around the same table shape.
	 */
	public StartsWithListFilter createStartsWithListFilter(Hashtable attrValueTable) {
		return new AndroidStartsWithListFilter(attrValueTable);
	}

	public MatchingValueListFilter createMatchingValueListFilter(Hashtable attrValueTable) {
		return new AndroidMatchingValueListFilter(attrValueTable);
	}

	/**
	 * isMultiCode is forwarded so the bar code field itself decides whether it holds one scanned
	 * code or several.
	 */
	public BarCodeAirMobilityField createBarCodeAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, boolean isMultiCode) {
		return new AndroidBarCodeAirMobilityField(iTemplateId, iId, sPrompt, isRequired, isMultiCode);
	}

	public NfcAirMobilityField createNfcAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		return new AndroidNfcAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
	}

	/**
	 * The interface method has no required parameter, so true is always passed as the required
	 * flag for checkboxes.
	 */
	public CheckboxAirMobilityField createCheckboxField(long iTemplateId, long iId, String sPrompt, String sDefaultValue) {
		return new AndroidCheckboxAirMobilityField(iTemplateId, iId, sPrompt, true, sDefaultValue);
	}

	public DateAirMobilityField createDateField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		return new AndroidDateAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
	}

	public DateTimeAirMobilityField createDateTimeField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		return new AndroidDateTimeAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
	}

	public DisplayAirMobilityField createDisplayField(long iTemplateId, long iId, String sPrompt, String sDefaultValue) {
		return new AndroidDisplayAirMobilityField(iTemplateId, iId, sPrompt, sDefaultValue);
	}

	public EmailAirMobilityField createEmailField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		return new AndroidEmailAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
	}

	/**
	 * The group receives its owning form and its position iGroupIndex, linking it back to the form
	 * it belongs to.
	 */
	public AirMobilityFieldGroup createFieldGroup(AirMobilityForm form, long iTemplateId, long iId, int iGroupIndex) {
		return new AndroidAirMobilityFieldGroup(form, iTemplateId, iId, iGroupIndex);
	}

	/**
	 * Forms are tied to the application object passed in, along with their id and title.
	 */
	public AirMobilityForm createForm(AirMobilityApplication application, long iId, String sTitle) {
		return new AndroidAirMobilityForm(application, iId, sTitle);
	}

	/**
	 * As with checkboxes, indexed single-select lists are always built with the required flag set
	 * to true.
	 */
	public IndexedListAirMobilityField createIndexedListField(long iTemplateId, long iId, String sPrompt, String sDefaultValue) {
		return new AndroidIndexedListAirMobilityField(iTemplateId, iId, sPrompt, true, sDefaultValue);
	}

	public IndexedMultiListAirMobilityField createIndexedMultiListField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
		return new AndroidIndexedMultiListAirMobilityField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
	}

	public LargeTextAirMobilityField createLargeTextField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
		return new AndroidLargeTextAirMobilityField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
	}

	/**
	 * Single-select lists are likewise always required, while the multi-list variants below take
	 * isRequired from the caller.
	 */
	public ListAirMobilityField createListField(long iTemplateId, long iId, String sPrompt, String sDefaultValue) {
		return new AndroidListAirMobilityField(iTemplateId, iId, sPrompt, true, sDefaultValue);
	}

	public MultiListAirMobilityField createMultiListField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
		return new AndroidMultiListAirMobilityField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
	}

	/**
	 * Length, decimal precision and the negative-number switch all go straight to the Android
	 * numeric field, which enforces them.
	 */
	public NumericAirMobilityField createNumericField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue, int iMaxLength, int iPrecision, boolean allowNegatives) {
		return new AndroidNumericAirMobilityField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue, iMaxLength, iPrecision, allowNegatives);
	}

	/**
	 * No Android field exists for unknown types here: the result is null for every sType, and the
	 * template id, prompt, required flag and attribute table are not used, so callers receive null
	 * and must handle it.
	 */
	public AirMobilityField createOtherField(String sType, long iTemplateId, long iId, String sPrompt, boolean isRequired, Hashtable attributes) {
		return null;
	}

	public PhoneNumberAirMobilityField createPhoneNumberField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		return new AndroidPhoneNumberAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
	}

	public PhotoAirMobilityField createPhotoAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		return new AndroidPhotoAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
	}

	public SignatureAirMobilityField createSignatureAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		return new AndroidSignatureAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
	}

	/**
	 * The query-backed indexed list takes only ids and prompt; no required flag or default value
	 * is passed.
	 */
	public QueryIndexedListAirMobilityField createQueryIndexedListField(long iTemplateId, long iId, String sPrompt) {
		return new AndroidQueryIndexedListAirMobilityField(iTemplateId, iId, sPrompt);
	}

	public TextAirMobilityField createTextField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue, int iMaxLength) {
		return new AndroidTextAirMobilityField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue, iMaxLength);
	}

	/**
	 * The category list and time value array are forwarded unchanged to the time sheet field.
	 */
	public TimeSheetAirMobilityField createTimeSheetAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, Vector categoryList, String[] saTimeValues) {
		return new AndroidTimeSheetAirMobilityField(iTemplateId, iId, sPrompt, isRequired, categoryList, saTimeValues);
	}

	/**
	 * URL fields are always created with the required flag set to false, the reverse of the list,
	 * checkbox and yes/no cases.
	 */
	public UrlAirMobilityField createUrlField(long iTemplateId, long iId, String sPrompt) {
		return new AndroidUrlAirMobilityField(iTemplateId, iId, sPrompt, false);
	}

	/**
	 * Yes/no fields are always marked required; only the default value comes from the caller.
	 */
	public YesNoAirMobilityField createYesNoField(long iTemplateId, long iId, String sPrompt, String sDefaultValue) {
		return new AndroidYesNoAirMobilityField(iTemplateId, iId, sPrompt, true, sDefaultValue);
	}

	/**
	 * File browser fields take no required flag or default value, only ids and prompt.
	 */
	public FileBrowserAirMobilityField createFileBrowserAirMobilityField(long iTemplateId, long iId, String sPrompt) {
		return new AndroidFileBrowserAirMobilityField(iTemplateId, iId, sPrompt);
	}

	/**
	 * The field definition collection is passed through so the contact list field knows which
	 * entries to present.
	 */
	public ContactListAirMobilityField createContactListAirMobilityField(long iTemplateId, long iId, String sPrompt, ListItemCollection fieldDefinitionList) {
		return new AndroidContactListAirMobilityField(iTemplateId, iId, sPrompt, fieldDefinitionList);
	}
	
}
