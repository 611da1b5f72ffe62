package com.lorvaFen.airMobility.client;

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
 * Creates every field, list, filter, group, form and validation object. Each field takes its own
 * id plus the id of the form it belongs to.
 */
public interface AirMobilityClientFactory
{
    /**
     * a_iMaxLength limits the text length; a_sInitialValue fills the field before the user edits
     * it.
     */
    public TextAirMobilityField createTextField (long a_lId,
                                                 long a_lFormId,
                                                 String a_sLabel,
                                                 boolean a_bMust,
                                                 String a_sInitialValue,
                                                 int a_iMaxLength);

    public EmailAirMobilityField createEmailField (long a_lId,
                                                   long a_lFormId,
                                                   String a_sLabel,
                                                   boolean a_bMust);

    public PhoneNumberAirMobilityField createPhoneNumberField (long a_lId,
                                                               long a_lFormId,
                                                               String a_sLabel,
                                                               boolean a_bMust);

    /**
     * a_iLength and a_iDecimals give the size of the number, and a_bSigned controls whether a sign
     * is accepted.
     */
    public NumericAirMobilityField createNumericField (long a_lId,
                                                       long a_lFormId,
                                                       String a_sLabel,
                                                       boolean a_bMust,
                                                       String a_sInitialValue,
                                                       int a_iLength,
                                                       int a_iDecimals,
                                                       boolean a_bSigned);

    public DateTimeAirMobilityField createDateTimeField (long a_lId,
                                                         long a_lFormId,
                                                         String a_sLabel,
                                                         boolean a_bMust);

    public DateAirMobilityField createDateField (long a_lId,
                                                 long a_lFormId,
                                                 String a_sLabel,
                                                 boolean a_bMust);

    /**
     * Display fields take fixed text and no required flag, since the user never enters a value.
     */
    public DisplayAirMobilityField createDisplayField (long a_lId,
                                                       long a_lFormId,
                                                       String a_sLabel,
                                                       String a_sText);

    /**
     * Fallback for field types with no dedicated method; the type name and the attribute table
     * carry whatever the field needs.
     */
    public AirMobilityField createOtherField (String a_sType,
                                                  long a_lId,
                                                  long a_lFormId,
                                                  String a_sLabel,
                                                  boolean a_bMust,
                                                  Hashtable a_htAttributes);

    public ListFieldDataSet createListFieldDataSet ();
    
    /**
     * a_iSizeOfLists is passed to the group together with the owning form.
     */
    public AirMobilityFieldGroup createFieldGroup (AirMobilityForm a_form,
                                                   long a_lId, 
                                                   long a_lFormId,
                                                   int a_iSizeOfLists);

    /**
     * Parameters match the ValidationRequirement constructor: compare values, an operator key such
     * as ">=", and ALL_TYPE or ANY_TYPE.
     */
    public ValidationRequirement createValidationRequirement (String[] a_saValues,
                                                              String a_sComparator,
                                                              String a_sCheckType);

    /**
     * The form keeps the application so it can use the callbacks declared in
     * AirMobilityApplication.
     */
    public AirMobilityForm createForm (AirMobilityApplication a_airMobilityApplication,
                            long a_lId,
                            String a_sTitle);

    public NfcAirMobilityField createNfcAirMobilityField (long a_lId,
                                                          long a_lFormId,
                                                          String a_sLabel,
                                                          boolean a_bMust);
    
    /**
     * a_bAllowMultiple controls whether more than one scanned code may be kept.
     */
    public BarCodeAirMobilityField createBarCodeAirMobilityField (long a_lId,
                                                                  long a_lFormId,
                                                                  String a_sLabel,
                                                                  boolean a_bMust,
                                                                  boolean a_bAllowMultiple);
    
    /**
     * Yes/no and checkbox fields take a value instead of a required flag.
     */
    public YesNoAirMobilityField createYesNoField (long a_lId,
                                                   long a_lFormId,
                                                   String a_sLabel,
                                                   String a_sValue);
    
    /**
     * The boolean here is the required flag, even though it is named like a string.
     */
    public SignatureAirMobilityField createSignatureAirMobilityField (long a_lId,
                                                                      long a_lFormId,
                                                                      String a_sLabel,
                                                                      boolean a_sMust);
    
    public PhotoAirMobilityField createPhotoAirMobilityField (long a_lId,
                                                              long a_lFormId,
                                                              String a_sLabel,
                                                              boolean a_sMust);
    
    public FileBrowserAirMobilityField createFileBrowserAirMobilityField (long a_lId,
                                                                          long a_lFormId,
                                                                          String a_sLabel);
    
    /**
     * Single-value overload; the two-argument form takes separate display text.
     */
    public ListItem createListItem (String a_sValue);
    
    public ListItem createListItem (String a_sValue,
                                    String a_sText);
    
    public CheckboxAirMobilityField createCheckboxField (long a_lId,
                                                         long a_lFormId,
                                                         String a_sLabel,
                                                         String a_sValue);
    
    public LargeTextAirMobilityField createLargeTextField (long a_lId,
                                                           long a_lFormId,
                                                           String a_sLabel,
                                                           boolean a_bMust,
                                                           String a_sInitialValue);
    
    /**
     * a_sParameterValueIndex is optional and can be left out with the two-argument overload.
     */
    public IndexedListItem createIndexedListItem (String a_sValue,
                                                  String a_sLabel,
                                                  String a_sParameterValueIndex);
    
    public IndexedListItem createIndexedListItem (String a_sValue,
                                                  String a_sLabel);
    
    public IndexedMultiListAirMobilityField createIndexedMultiListField (long a_lId,
                                                                         long a_lFormId,
                                                                         String a_sLabel,
                                                                         boolean a_bMust,
                                                                         String a_sParameterValueIndex);
    
    public IndexedListAirMobilityField createIndexedListField (long a_lId,
                                                               long a_lFormId,
                                                               String a_sLabel,
                                                               String a_sParameterValueIndex);
    
    /**
     * Builds a filter from a table of values to match against.
     */
    public MatchingValueListFilter createMatchingValueListFilter (Hashtable a_htValueTable);
    
    public MultiListAirMobilityField createMultiListField (long a_lId,
                                                           long a_lFormId,
                                                           String a_sLabel,
                                                           boolean a_bMust,
                                                           String a_sParameterName);
    
    public StartsWithListFilter createStartsWithListFilter (Hashtable a_htListData);
    
    /**
     * The phone numbers come in ready-built as a ListItemCollection, for example from
     * createListItemCollection.
     */
    public ContactListAirMobilityField createContactListAirMobilityField (long a_lId,
                                                                          long a_lFormId,
                                                                          String a_sLabel,
                                                                          ListItemCollection a_liicPhoneNumbers);
    
    public ListItemCollection createListItemCollection ();
    
    public QueryIndexedListAirMobilityField createQueryIndexedListField (long a_lId,
                                                                         long a_lFormId,
                                                                         String a_sLabel);
    
    public ListAirMobilityField createListField (long a_lId,
                                                 long a_lFormId,
                                                 String a_sLabel,
                                                 String a_sParameterName);
    
    public UrlAirMobilityField createUrlField (long a_lId,
                                               long a_lFormId,
                                               String a_sLabel);
    
    /**
     * a_vUrlParms and a_saReplacementValues are passed through to the time sheet field unchanged.
     */
    public TimeSheetAirMobilityField createTimeSheetAirMobilityField (long a_lId,
                                                                      long a_lFormId,
                                                                      String a_sLabel,
                                                                      boolean a_bMust,
                                                                      Vector a_vUrlParms,
                                                                      String[] a_saReplacementValues);
}
