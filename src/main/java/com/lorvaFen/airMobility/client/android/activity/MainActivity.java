/*
 * Runs the launcher screen, which shows one ListView at a time. On page 0 the list holds the
 * application's visible forms followed by a fixed command menu, and on page 1 it holds a second
 * menu of commands. A fresh onCreate builds the menus and sets up the client identity: it fetches
 * forms, applies a configured demo ID, or asks for an ID. A recreated instance instead restores
 * its menus, indexes and position map from the saved Bundle. showMainMenu rebuilds the list from
 * m_iMenuPage, m_positionToFormIdMap and the stored menu indexes, and its click handler maps each
 * position back to a form or a command. Form retrieval runs through RetrieveFormsRunnable and
 * RetrieveFormsHandler, and handleEndRetrieveForms, the completion entry point, redraws the list
 * and then either prompts for outbox submission or starts it. The ID editor and options dialogs
 * are built in onCreateDialog and write to local stores and config values.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;
import com.lorvaFen.airMobility.client.android.AndroidConfigValues;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.background.RetrieveFormsHandler;
import com.lorvaFen.airMobility.client.android.background.RetrieveFormsRunnable;
import com.lorvaFen.airMobility.client.android.receiver.ConfigValuesUpdateReceiver;
import com.lorvaFen.airMobility.client.android.receiver.OutboxUpdateReceiver;
import com.lorvaFen.airMobility.client.android.service.EmergencyAlertService;
import com.lorvaFen.airMobility.client.android.service.LocationService;
import com.lorvaFen.airMobility.client.android.service.OutboxService;
import com.lorvaFen.airMobility.client.android.storage.FormStore;
import com.lorvaFen.airMobility.client.android.storage.GpsStatusStore;
import com.lorvaFen.airMobility.client.android.storage.GpsStore;
import com.lorvaFen.airMobility.client.android.storage.GuidStore;
import com.lorvaFen.airMobility.client.android.storage.IdStore;
import com.lorvaFen.airMobility.client.android.storage.LastFieldValueStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxStatusStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxStore;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.storage.SavedRecordStore;
import com.lorvaFen.airMobility.client.android.storage.WhittledValuesStore;
import com.lorvaFen.airMobility.client.android.utils.WhereClause;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCollection;
import com.lorvaFen.airMobility.client.form.AirMobilityFormIndex;
import com.lorvaFen.airMobility.client.form.FormInitListener;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Implements FormInitListener so that beforeInitialize can give each AndroidAirMobilityForm this
 * activity as its context. The activity itself is passed twice when RetrieveFormsRunnable is
 * built.
 */
public class MainActivity extends Activity implements FormInitListener {
/*************************************************************************************/
	public static  final String APP_LOADED_KEY       = "appLoaded";
	public static  final String RETRIEVING_FORMS_KEY = "retieivingForms";
/*************************************************************************************/
	public static  final int ID_EDIT_DIALOG  = 0;
	public static  final int OPTIONS_DIALOG  = 1;
/*************************************************************************************/	
	public static  final int VIEW_FORM_REQUEST_CODE           = 103;
	public static  final int VIEW_IMAGE_REQUEST_CODE          = 102;
	public static  final int CAMERA_REQUEST_CODE              = 101;
	public static  final int PLAY_VIDEO_REQUEST_CODE          = 104;
	public static  final int SIGNATURE_REQUEST_CODE           = 105;
	public static  final int SCAN_BAR_CODE_REQUEST_CODE       = 106;
	public static  final int EXTERNAL_CAMERA_REQUEST_CODE     = 107;
    public static  final int READ_NFC_REQUEST_CODE            = 108;
/*************************************************************************************/
    private static MainActivity m_lastInstance = null;
    
    /**
     * Returns null before any instance exists and after the latest one has been destroyed, so
     * every caller must check for null.
     */
    public static MainActivity getLastInstance()
	     {
		  return m_lastInstance;
	     }
    
/*************************************************************************************/
    private LinearLayout m_layout;
/*************************************************************************************/
    public AndroidAirMobilityApplication getAmApplication()
	     {
		  // The cast assumes the running Application is a CustomApplication. Any other application
		  // class makes every call that needs the shared application object throw
		  // ClassCastException.
		  return (((CustomApplication)this.getApplication()).getAmApplication());
	     }
/*************************************************************************************/
    private Map<Integer,String> m_positionToFormIdMap =
    		new HashMap<Integer,String>();
/*************************************************************************************/
    private OutboxUpdateReceiver m_outboxUpdateReceiver;
    /**
     * A null field means the receiver is not registered. setReceivers and removeReceivers use this
     * as the flag, so the repeated calls from onCreate and onResume register each receiver only
     * once.
     */
    private ConfigValuesUpdateReceiver m_configValuesUpdateReceiver;
/*************************************************************************************/
    private int    m_iOutboxMenuItem = -1;
    private int    m_iRefreshFormsMenuItem = -1;
    private int    m_iAboutMenuItem = -1;
    private int    m_iMoreMenuItem = -1;
    
    /**
     * Index of each command inside m_moreMenuItemList. On page 1 m_iFirstMenuPosition is 0, so
     * these are list positions directly. The video library and custom query indexes stay -1 when
     * those entries are not configured, and since a clicked position is never negative they never
     * match.
     */
    private int    m_iEditIdMenuItem = -1;
    private int    m_iCustomQueryMenuItem = -1;
    private int    m_iVideoLibraryMenuItem = -1;
    private int    m_iViewDocsMenuItem = -1;
    private int    m_iGpsLogMenuItem = -1;
    private int    m_iUpdateApplicationMenuItem = -1;
    private int    m_iOptionsMenuItem = -1;
    private int    m_iReturnMenuItem = -1;
    
/*************************************************************************************/
    private ListView m_listView;
    /**
     * Labels for the two menu pages. Only the Outbox label in m_menuItemList changes after
     * creation; it is rewritten with the current record count on each page-0 redraw.
     */
    private List<String>  m_menuItemList;
    private List<String>  m_moreMenuItemList;
    
    /**
     * 0 shows the forms plus the main commands and 1 shows the "More" commands. The More entry
     * switches to 1, while Return and the back key switch back to 0.
     */
    private int    m_iMenuPage = 0;
    /**
     * Number of visible form rows on page 0, which is also the position of the first command row;
     * it is 0 on page 1. The click handler uses it to offset command indexes, and the adapter uses
     * it to choose italic text.
     */
    private int    m_iFirstMenuPosition;
    /**
     * Saved to and restored from the instance state with the other menu fields.
     */
    private int    m_iLastScrollPosition;
    /**
     * Custom query title and command, read from config when the menus are first built. Keeping
     * them with the menu lists means a recreated activity launches the same query the restored
     * menu label shows.
     */
    private String m_sCustomQueryTitle;
    private String m_sCustomQueryCommand;
/*************************************************************************************/
    public void createAmDirectory()
	     {
		  // The return value of getAmFileDirectory is not used; the call is made for its effect on
		  // creation and again on every menu redraw.
		  AndroidAirMobilityApplication.getAmFileDirectory(true);
	     }

/*************************************************************************************/
    /** Called when the activity is first created. */
    @Override

    public void onCreate(Bundle savedInstanceState)
    	
         {
          super.onCreate(savedInstanceState);
        
          // The application directory is set up before any store or service is used below.
          createAmDirectory();

          // From here on, getLastInstance returns this activity.
          m_lastInstance = this;
          
          setTitle(R.string.screenTitle);

          // Read before the menus are built, because the "More" menu includes the video library
          // entry only when this value is non-empty.
          String sVideoLibraryCommand = getAmApplication().getConfigValues().getValue("videoLibraryCommand");
          
         // onSaveInstanceState writes "m_menuItemList", so its presence marks a recreated
         // activity. A fresh start, or a Bundle without that key, builds the menus, settles the
         // identity and fetches forms. Otherwise the state is restored and the menu redrawn
         // without fetching forms or starting LocationService.
         if (savedInstanceState == null ||
        	!savedInstanceState.containsKey("m_menuItemList"))
        	{
        	 // Initialize main menu
        	 {
        	  // Each ++iItem gives the next index starting at 0 and records it at once, so the
        	  // index fields always match list positions: Outbox 0, Refresh Forms 1, About 2, More
        	  // 3.
        	  int iItem = -1;
        	  m_menuItemList = new ArrayList<String>();
        	  m_menuItemList.add(++iItem,"Outbox");                 m_iOutboxMenuItem = iItem;
        	  m_menuItemList.add(++iItem,"Refresh Forms");     m_iRefreshFormsMenuItem = iItem;
        	  m_menuItemList.add(++iItem,"About");            m_iAboutMenuItem = iItem;
        	  m_menuItemList.add(++iItem,"More");              m_iMoreMenuItem = iItem;        	  
        	 }
        	 // Initialize more menu
        	 {
        	  // Same pattern, but optional entries shift every later index. Example: with a video
        	  // command and no custom query the order is Edit ID 0, video 1, Update Application 2,
        	  // View Documents 3, GPS Log 4, Options 5, Return 6.
        	  int iItem = -1;
              m_moreMenuItemList = new ArrayList<String>();
              m_moreMenuItemList.add(++iItem,"Edit ID Number");       m_iEditIdMenuItem = iItem;
              if (!StringUtils.isEmpty(sVideoLibraryCommand))
        		 {
        		  // The configured command text itself is used as the menu label.
        		  m_moreMenuItemList.add(++iItem,sVideoLibraryCommand);    m_iVideoLibraryMenuItem = iItem;
        		 }
        	  m_sCustomQueryTitle   = getAmApplication().getConfigValues().getValue("customQueryTitle");
              m_sCustomQueryCommand = getAmApplication().getConfigValues().getValue("customQueryCommand");        		 
        	  // The custom query entry appears only when both its title and its command are
        	  // configured.
        	  if (!StringUtils.isEmpty(m_sCustomQueryTitle)  &&
        		  !StringUtils.isEmpty(m_sCustomQueryCommand)     )
        		 {
        	      m_moreMenuItemList.add(++iItem,m_sCustomQueryTitle); m_iCustomQueryMenuItem = iItem;
        		 }
              m_moreMenuItemList.add(++iItem,"Update Application");  m_iUpdateApplicationMenuItem = iItem;
              m_moreMenuItemList.add(++iItem,"View Documents");               m_iViewDocsMenuItem = iItem;
              m_moreMenuItemList.add(++iItem,"GPS Log");                          m_iGpsLogMenuItem = iItem;
              m_moreMenuItemList.add(++iItem,"Options");                         m_iOptionsMenuItem = iItem;
              m_moreMenuItemList.add(++iItem,"Return");                           m_iReturnMenuItem = iItem;
         	 }
		  
          setReceivers();

          // LocationService is started on every fresh creation, whatever the gpsAuthorizedByUser
          // setting. The setting is applied later, when onDestroy runs while finishing and when
          // the options are saved.
          Intent locationIntent = new Intent(this,LocationService.class);
		  startService(locationIntent);

          m_layout = (LinearLayout)
                     getLayoutInflater().inflate(R.layout.main,
                                                 null            );
          setContentView(m_layout);
          
          // A stored client identifier means setup has already happened. A GUID is created only
          // when none is stored: a random UUID is saved in GuidStore and set on the application.
          // Forms are then fetched.
          if (StringUtils.isEmpty(getAmApplication().getClientIdentifier()   ) == false)
          	 {
              GuidStore guidStore = new GuidStore(this);
              String sGuid = guidStore.getGuid();
              if (StringUtils.isEmpty(sGuid))
                 {
                  UUID uuid = UUID.randomUUID();
                  guidStore.setGuid(uuid.toString());
                  getAmApplication().setGuid(uuid.toString());
                 }
             retrieveForms();
              
          	 }
          else
          	 {
          	  // With no identifier, the demo ID is used only when demoId is non-empty and
          	  // defaultToDemoId is "true", ignoring case and surrounding spaces. updateClientId
          	  // then wipes the local stores and issues a new GUID before the forms are fetched. In
          	  // every other case the ID dialog is shown.
          	  String sDemoId = getAmApplication().getConfigValues().getValue("demoId"                );
        	  String sDefaultToDemoId = getAmApplication().getConfigValues().getValue("defaultToDemoId");
              if (StringUtils.isEmpty(sDemoId) == false  &&
            	   sDefaultToDemoId              !=  null  &&
            	   sDefaultToDemoId.trim().equalsIgnoreCase("true")    )
            	 {
            	  getAmApplication().setClientIdentifier(sDemoId);
            	  updateClientId();
            	  retrieveForms();
            	 }
        	  else
        	  	 {
                  showGetIdInterface();
        	  	 }
          	 };
         }
        else
			{
			 // The casts are unchecked. They rely on onSaveInstanceState having stored these
			 // entries as HashMap and ArrayList.
			 if (savedInstanceState.containsKey("m_positionToFormIdMap"))
			 	{
		          m_positionToFormIdMap = (HashMap<Integer,String>)
	                                      savedInstanceState.getSerializable("m_positionToFormIdMap");
			 	}
		     // getInt returns 0 for a missing key. onSaveInstanceState writes every index,
		     // including -1 for absent entries, so absent entries stay absent after restore.
		     m_iOutboxMenuItem            = savedInstanceState.getInt ("m_iOutboxMenuItem"          );
		     m_iRefreshFormsMenuItem      = savedInstanceState.getInt ("m_iRefreshFormsMenuItem"    );
		     m_iAboutMenuItem             = savedInstanceState.getInt ("m_iAboutMenuItem"           );
		     m_iMoreMenuItem              = savedInstanceState.getInt ("m_iMoreMenuItem"            );
		     m_iEditIdMenuItem            = savedInstanceState.getInt ("m_iEditIdMenuItem"          );
	         m_iCustomQueryMenuItem       = savedInstanceState.getInt ("m_iCustomQueryMenuItem"     ); 
	         m_iVideoLibraryMenuItem      = savedInstanceState.getInt ("m_iVideoLibraryMenuItem"    );
	         m_iViewDocsMenuItem          = savedInstanceState.getInt ("m_iViewDocsMenuItem"        );
	         m_iGpsLogMenuItem            = savedInstanceState.getInt ("m_iGpsLogMenuItem"          );
	         m_iUpdateApplicationMenuItem = savedInstanceState.getInt ("m_iUpdateApplicationMenuItem");
	         m_iOptionsMenuItem           = savedInstanceState.getInt ("m_iOptionsMenuItem"         );
	         m_iReturnMenuItem            = savedInstanceState.getInt ("m_iReturnMenuItem"          );
			 if (savedInstanceState.containsKey("m_menuItemList"))
				{
		         m_menuItemList =
		        		(ArrayList<String>)savedInstanceState.getSerializable("m_menuItemList");
				}
			 if (savedInstanceState.containsKey("m_moreMenuItemList"))
				{
		         m_moreMenuItemList =
                        (ArrayList<String>)savedInstanceState.getSerializable("m_moreMenuItemList");
				}
		     m_iMenuPage           = savedInstanceState.getInt ("m_iMenuPage"       );
		     m_iFirstMenuPosition  = savedInstanceState.getInt ("m_iFirstMenuPosition"  );
		     m_iLastScrollPosition = savedInstanceState.getInt ("m_iLastScrollPosition");
		     // getString gives null when onSaveInstanceState skipped a null value, so the fields
		     // come back null.
		     m_sCustomQueryTitle   = savedInstanceState.getString("m_sCustomQueryTitle");
		     m_sCustomQueryCommand = savedInstanceState.getString("m_sCustomQueryCommand");
		     
	         // A recreated instance starts with null receiver fields, so both receivers are
	         // registered again here.
	         setReceivers();

		     // In a newly created instance m_layout is still null at this point, so the layout is
		     // inflated and set as the content view here.
		     if (m_layout == null)
		        {
		         m_layout = (LinearLayout)
                            getLayoutInflater().inflate(R.layout.main,
                                                        null            );
		         setContentView(m_layout);
		        }
	         // Redraws the restored page. The form rows come from the application's current form
	         // collection rather than from the Bundle.
	         showMainMenu();
			}
        }
    
/************************************************************************************/
    protected void  onSaveInstanceState(Bundle outState)
		{
		 // super runs first so the views' own state is saved alongside these entries.
		 super.onSaveInstanceState(outState);
		 if (m_positionToFormIdMap != null)
			{
             // The cast is needed by putSerializable. The field holds a HashMap whether it came
             // from its initializer or from the restore branch of onCreate.
             outState.putSerializable("m_positionToFormIdMap",
                    (HashMap<Integer,String>) m_positionToFormIdMap);
			}
		 // Every index is written, including -1 for entries that are not shown, so restore
		 // reproduces the same menu layout.
		 outState.putInt("m_iOutboxMenuItem"          ,m_iOutboxMenuItem);
		 outState.putInt("m_iRefreshFormsMenuItem"    ,m_iRefreshFormsMenuItem);
		 outState.putInt("m_iAboutMenuItem"           ,m_iAboutMenuItem);
		 outState.putInt("m_iMoreMenuItem"            ,m_iMoreMenuItem);
		 outState.putInt("m_iEditIdMenuItem"          ,m_iEditIdMenuItem);
         outState.putInt("m_iCustomQueryMenuItem"     ,m_iCustomQueryMenuItem); 
         outState.putInt("m_iVideoLibraryMenuItem"    ,m_iVideoLibraryMenuItem);
         outState.putInt("m_iViewDocsMenuItem"        ,m_iViewDocsMenuItem);
         outState.putInt("m_iGpsLogMenuItem"          ,m_iGpsLogMenuItem);
         outState.putInt("m_iUpdateApplicationMenuItem",m_iUpdateApplicationMenuItem);
         outState.putInt("m_iOptionsMenuItem"         ,m_iOptionsMenuItem);
         outState.putInt("m_iReturnMenuItem"          ,m_iReturnMenuItem);
		 
		 if (m_menuItemList != null)
            {
		     // The presence of this entry decides whether onCreate takes the restore branch or the
		     // fresh-start branch.
		     outState.putSerializable("m_menuItemList",
        		(ArrayList<String>) m_menuItemList);
            }
         if (m_moreMenuItemList != null)
	         {
	          outState.putSerializable("m_moreMenuItemList",
		                               (ArrayList<String>) m_moreMenuItemList);
	         }
		 // Saving the page and the first menu position lets a recreated activity show the same
		 // page with the same position-to-command mapping.
		 outState.putInt("m_iMenuPage",m_iMenuPage);
		 outState.putInt("m_iFirstMenuPosition",m_iFirstMenuPosition);
  	     outState.putInt("m_iLastScrollPosition",m_iLastScrollPosition);
  	     // Null strings are left out of the Bundle; restore then reads them back as null.
  	     if (m_sCustomQueryTitle != null)
  	     	{
  	     	 outState.putString("m_sCustomQueryTitle",m_sCustomQueryTitle);
  	     	}
  	     if (m_sCustomQueryCommand != null)
 	     	{
 	     	 outState.putString("m_sCustomQueryCommand",m_sCustomQueryCommand);
 	     	}
 		}

/*************************************************************************************/
    protected void setReceivers()
	     {
          if (m_outboxUpdateReceiver == null)
	         {
	          // The outbox receiver is given this activity and listens for the OUTBOX_UPDATED
	          // action.
	          m_outboxUpdateReceiver = new OutboxUpdateReceiver(this);
		      registerReceiver(m_outboxUpdateReceiver,
		   	      		       new IntentFilter("com.lorvaFen.airMobility.OUTBOX_UPDATED"));
	         }

	      if (m_configValuesUpdateReceiver == null)
	         {
	          // The config receiver is given the application object rather than this activity.
	          m_configValuesUpdateReceiver = new ConfigValuesUpdateReceiver(getAmApplication());
	          IntentFilter configFilter = new IntentFilter("com.lorvaFen.airMobility.CONFIG_VALUES_UPDATED");
	          // Because the filter requires the "config" data scheme, only CONFIG_VALUES_UPDATED
	          // intents whose data URI uses that scheme are delivered.
	          configFilter.addDataScheme("config");
	          registerReceiver(m_configValuesUpdateReceiver, configFilter);
	         }
	     }

    protected void removeReceivers()
          {
           // Any Throwable raised while unregistering is swallowed so the teardown in onDestroy
           // goes on. Setting a field to null lets a later setReceivers call register that
           // receiver again.
           try
        	  { 
        	   if (m_outboxUpdateReceiver != null)
   		          {
   		           unregisterReceiver(m_outboxUpdateReceiver);
   		           m_outboxUpdateReceiver = null;
   		          }
	           if (m_configValuesUpdateReceiver != null)
	              {
	               unregisterReceiver(m_configValuesUpdateReceiver);
	               m_configValuesUpdateReceiver = null;
	              }
        	  }
          	catch (Throwable e) {};
          }
    
/*************************************************************************************/
    @Override
    
    protected void onPause()
              {
               // The receivers stay registered while the activity is paused; only onDestroy
               // removes them.
               super.onPause();
              }

    @Override
    
    protected void onResume()
              {
		       // Safe to call on every resume because setReceivers skips receivers that are
		       // already registered. The emergency alert service is started each time the activity
		       // comes back to the front.
		       setReceivers();
		       EmergencyAlertService.startEmergencyService(this);
		       super.onResume();
              }
    
    @Override
    public void onBackPressed()
    		{
    		 // On the "More" page, back returns to page 0 instead of leaving the activity.
    		 if (m_iMenuPage == 1)
    			{
	    		 m_iMenuPage = 0;
	    		 showMainMenu();
    			}
             else
    			{
	             // The same Runnable is used for both answers, so the activity finishes whichever
	             // button is chosen; "Yes" also starts manual outbox processing first.
	             Runnable runnable = new Runnable()
	            		                {
		     		                     public void run()
	                                          {
			                                   finish();
	                                          }
	                                    };
	             // doManualOutboxCheck returns true only when the outbox has records and its
	             // dialog is showing. The default back handling is then skipped and finishing
	             // waits for the answer. With an empty outbox, super.onBackPressed runs at once.
	             if (!doManualOutboxCheck(runnable,    // yes
	                                      runnable     // no
	                                     ))
                     {
                      super.onBackPressed();
                     }
    		    }
    		}

    @Override
    protected void onDestroy()
                   {
   		    // The emergency alert service is shut down on every destroy, whether or not the
   		    // activity is finishing.
   		    EmergencyAlertService.shutdown(this);
                    // Only when the activity is really finishing is LocationService stopped. It
                    // keeps running only if the setting, after trimming, is exactly
                    // "enabledAlways"; this test is case-sensitive, and a null setting also stops
                    // the service.
                    if (isFinishing())
           	           {
		                String sGpsTracking = getAmApplication().getConfigValues().getValue("gpsAuthorizedByUser");
            	        if (sGpsTracking == null ||
		            	    sGpsTracking.trim().equals("enabledAlways") == false    )
		                   {
            		        Intent locationIntent = new Intent(this,LocationService.class);
		                    stopService(locationIntent);
		                   }
           	           }
                    removeReceivers();
                    // The static last instance must not keep a destroyed activity.
                    if (m_lastInstance == this)
                       {
                        m_lastInstance = null;
                       }
		            super.onDestroy();
                   }    
    
    @Override
	public  boolean onOptionsItemSelected(MenuItem item)
                    {
                     // Returns true for every item without acting on it, so every options-menu
                     // selection counts as handled.
                     return (true);		  
                    }

/*************************************************************************************/
    public void handleEndRetrieveForms(boolean success,String sMessage)
                {
	         // Completion entry point for form retrieval. A failure shows its message as an error,
	         // and a success shows its message only when it is non-empty. The dialogs do not
	         // block, so the menu is redrawn beneath them straight away.
	         if (success == false)
		            {
		             displayError(sMessage,false);
		            }
                 else 
                    {
                     if (StringUtils.isEmpty(sMessage) == false)
                        {
		                 displayMessage(sMessage,false);
                        }
	                }
	         // Always returns to page 0, because the form rows there may have changed.
	         m_iMenuPage = 0;
	         showMainMenu();
		            
		     // When manualSubmissions is "true" (trimmed, any case), the user is asked to submit;
		     // with no callbacks, nothing happens if the outbox is empty. Otherwise the outbox
		     // service is started to submit automatically.
		     String sManualSubmissions = getAmApplication().getConfigValues().getValue("manualSubmissions");
		     if (sManualSubmissions != null &&
		    	 sManualSubmissions.trim().equalsIgnoreCase("true")   )
		        {
		         doManualOutboxCheck(null,        // yes
		                             null         // no
		                            );
		        }
		     else
		        {
		         OutboxService.startOutboxService(this);
		        }
                }

/*************************************************************************************/
    public String getOutboxMenuItemDisplay()
	   {
    	// Reads the outbox size on every call, so each page-0 redraw shows the current count.
    	// Example: 3 records give "Outbox (3)" and 0 records give "Outbox".
    	OutboxStore                     store = new OutboxStore(this);
        int                           iSize = store.size();
        StringBuffer           sbDisplay   = new StringBuffer("Outbox");
        if (iSize > 0)
           {
            sbDisplay.append(" (");
            sbDisplay.append(Integer.toString(iSize));
            sbDisplay.append(")");
           }
	    return (sbDisplay.toString());
	   }

/*************************************************************************************/
    public void updateClientId()
         {
          // Stores the identifier already set on the application, so callers must call
          // setClientIdentifier first; both callers in this class do.
          IdStore idStore = new IdStore(this);
          idStore.setId(getAmApplication().getClientIdentifier());
        
          // Every change of ID issues a fresh random GUID, saved in GuidStore and on the
          // application.
          UUID uuid = UUID.randomUUID();
          GuidStore guidStore = new GuidStore(this);
          guidStore.setGuid(uuid.toString());
          getAmApplication().setGuid(uuid.toString());

 		  // Restarts the emergency alert service under the new identity.
 		  EmergencyAlertService.startEmergencyService(this);

          // Dropping the form collection means a menu redraw shows no form rows until
          // retrieveForms fills it again.
          getAmApplication().setFormCollection(null);
          
          // Wipes the local data tied to the previous ID: forms, outbox records and their status,
          // GPS data, last and whittled field values, and saved records. Records still waiting in
          // the outbox are discarded, not submitted.
          FormStore formStore = new FormStore(this);
          formStore.clear();

          OutboxStore outboxStore = new OutboxStore(this);
          outboxStore.clear();
          OutboxStatusStore outboxStatusStore = new OutboxStatusStore(this);
          outboxStatusStore.clear();
          outboxStatusStore =
                                 new OutboxStatusStore(this);
          outboxStatusStore.clear();

          PhotoStore photoStore = new PhotoStore(this);
          // Photos are removed with the condition "photo_id is not null" instead of clear(), so
          // only entries matching that condition are purged.
          photoStore.purge(new WhereClause("photo_id is not null"));
          GpsStore gpsStore = new GpsStore(this);
          gpsStore.clear();
          GpsStatusStore gpsStatusStore = new GpsStatusStore(this);
          gpsStatusStore.clear();
          LastFieldValueStore lfvStore = new LastFieldValueStore(this);
          lfvStore.clear();
          WhittledValuesStore wvStore = new WhittledValuesStore(this);
          wvStore.clear();
          SavedRecordStore srStore = new SavedRecordStore(this);
          srStore.clear();
         }
    
/*************************************************************************************/
    public synchronized void showMainMenu()
	  	   {
    		// Synchronized on the activity together with updateMainMenu. Every redraw sets up the
    		// application directory again and marks this as the last instance.
    		createAmDirectory();

	         m_lastInstance = this;
             // A new ListView is built on every redraw. Using android.R.id.list as its id gives
             // each rebuilt list the same id.
             m_listView = new ListView(this);
             m_listView.setId(android.R.id.list);
             m_listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
             m_listView.setOnItemClickListener(
                     new AdapterView.OnItemClickListener()
                            {
                             public void onItemClick(AdapterView<?> parent,
                                             		 View           view,
                                             		 int            iPosition,
                                             		 long           iId
                                                    )
                            {
                             // The page is read when the click happens. It matches the list being
                             // shown because every page change calls showMainMenu, which rebuilds
                             // the adapter.
                             if (m_iMenuPage == 0)
                            	{
	                             // Positions below m_iFirstMenuPosition are form rows; the map
	                             // turns each one into its form id.
	                             if (iPosition < m_iFirstMenuPosition)
	                                {
	                                 final String sFormId = m_positionToFormIdMap.get(iPosition);
	                                 if (StringUtils.isEmpty(sFormId) == false)
	                                    {
	                                     // saveList carries the saved Bundle out of the try block.
	                                     // An exception from getBundle is reported silently
	                                     // through ACRA and handled as if nothing were saved, so
	                                     // the form opens empty.
	                                     List<Bundle>                 saveList =
	                                     		new ArrayList<Bundle>();
	                                     SavedRecordStore savedRecordStore =
	                                     		new SavedRecordStore(MainActivity.this);
        		                         try
         		                            {
        		                             final Bundle bundle =
                                                   savedRecordStore.getBundle(sFormId);
        		                             if (bundle != null)
        		                            	{
        		                            	 saveList.add(bundle);
        		                            	}
         		                            }
        		                         catch (final Exception e)
        		                            {
        		                             ACRA.getErrorReporter().handleSilentException(e);
        		                            }
    		                             if (saveList.isEmpty() == false)
        	                                {
		                                     final Bundle bundle = saveList.get(0);
		                                     // A saved Bundle flagged "autoLoad" is restored
		                                     // without asking. Otherwise the user chooses: "Yes"
		                                     // opens the form with the saved Bundle and "No" opens
		                                     // it empty.
		                                     if (bundle.getBoolean("autoLoad"))
		                                    	{
		                                    	 launchForm(sFormId,bundle);
		                                    	}
		                                     else
		                                    	{
		  	                                     new AlertDialog.Builder(MainActivity.this)
		     		                                         .setIcon(android.R.drawable.ic_dialog_info)
		     		                                         .setTitle("Saved Data")
		                                                     .setMessage("You have unsubmitted data from a previous session. Do you want to restore this data? If you select \"No\", the data will be permanently deleted.")
		                                                        .setNegativeButton("No",new DialogInterface.OnClickListener() 
		                                                                                   {
		                                                                                    public void onClick(DialogInterface dialog, int which)
		                                                                                    	  {
		                                                                                           launchForm(sFormId,null);
		                                                                                    	  }
		                                                                                   })
	 		                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
                                                                                   {
                                                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                                                    	  {
		                                                                                   launchForm(sFormId,bundle);
                                                                                    	  }
	                                                                               })
	                                                            .show();
		                                    	}
    	                                    }
                                         else
		                                	{
		                                	 launchForm(sFormId,null);
		                                	}
	                                    }
	                                }
	                            else if (iPosition == m_iFirstMenuPosition+m_iRefreshFormsMenuItem)
	        		                {
                                     retrieveForms();
	        		                }
                                 else if (iPosition == m_iFirstMenuPosition+m_iOutboxMenuItem)
		       		                {
                                     // The size is read once and kept final so the dialog callback
                                     // shows the same count. The submit-or-status choice appears
                                     // only in manual mode with records waiting; otherwise the
                                     // status is shown straight away.
                                     OutboxStore outboxStore = new OutboxStore(MainActivity.this);
                                     final int iSize         = outboxStore.size();
                                     String sManualSubmissions = getAmApplication().getConfigValues().getValue("manualSubmissions");
	 		                         if (iSize > 0                         &&
	 		                        	 sManualSubmissions != null        &&
	 		        		             sManualSubmissions.trim().equalsIgnoreCase("true")    )
	 		                            {
                                         final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                         builder.setTitle("Outbox");
                                         builder.setItems(new String[]{"Submit Records Now","Show Status"}, 
                                                          new DialogInterface.OnClickListener()
                                                                     {
                                                                      public void onClick(DialogInterface dialog, int iItem)
                                                                             {
                                                                              // Item 0 starts manual submission and item 1 shows
                                                                              // the status, following the order of the labels
                                                                              // array above.
                                                                              if (iItem == 0)
                                                                                 {
                                                                             	  OutboxService.processManually(MainActivity.this);
                                                                                 }
                                                                              else if (iItem == 1)
	                       		                                             	 {
                                                                              	  displayOutboxStatus(iSize);
	                       		                                             	 }
                                                                             }
                                                                     });
                                         final AlertDialog alert = builder.create();
                                         alert.show();
	                                    }
	 		                         else
	 		                        	{
	 		                        	 displayOutboxStatus(iSize);
	 		                        	}
		                            }
                                 else if (iPosition == m_iFirstMenuPosition+m_iAboutMenuItem)
			                        {
                                     // Each "|" in the configured welcome text becomes a line
                                     // break in the About message.
                                     String sWelcome = getAmApplication().getConfigValues().getValue("welcomeText");
                                     StringBuffer sbAbout = new StringBuffer(StringUtils.strReplace(sWelcome,"|","\n"));
                                     sbAbout.append("\nVersion: ");
                                     sbAbout.append(getAmApplication().getClientVersion());
                                     // The ID is shown in three groups. Example: "1234567890"
                                     // becomes "123-456-7890". substring needs at least 6
                                     // characters here, or it throws
                                     // StringIndexOutOfBoundsException.
                                     String sId = getAmApplication().getClientIdentifier();
                                     if (StringUtils.isEmpty(sId) == false)
                                        {
                                         sbAbout.append("\nID: ");
                                         sbAbout.append(sId.substring(0,3));
                                         sbAbout.append('-');
                                         sbAbout.append(sId.substring(3,6));
                                         sbAbout.append('-');
                                         sbAbout.append(sId.substring(6));
                                        }
                                     sbAbout.append("\nModel: ");
                                     sbAbout.append(Build.MODEL);
                                     sbAbout.append("\nOS Version: ");
                                     sbAbout.append(Build.VERSION.RELEASE);
                                     displayMessage("AIRmobility\ufffd",sbAbout.toString(),false);
			                        }
                                 else if (iPosition == m_iFirstMenuPosition+m_iMoreMenuItem)
	     		                    {
                                     // Switches to the "More" page and redraws at once.
                                     m_iMenuPage = 1;
                                     showMainMenu();
       		                        }
                            	}
                             else if (m_iMenuPage == 1)
                            	 {
                            	  // Page-1 positions are compared to the indexes directly, because
                            	  // no form rows come before them.
                            	  if (iPosition == m_iEditIdMenuItem)
	                                 {
                            		  showGetIdInterface();
	                                 }
                            	  else if (iPosition == m_iUpdateApplicationMenuItem)
                            	  	 {
                            		  // Opens the configured update URL in a browser with
                            		  // clientVersion=<current version> added as a query
                            		  // parameter; buildUpon keeps any parameters already in the
                            		  // URL. Nothing happens when no URL is configured.
                            		  String sUpdateUrl =
                            				  getAmApplication().getConfigValues().getValue("applicationUpdateUrl");
                            		  if (StringUtils.isEmpty(sUpdateUrl) == false)
                            	   	     {
                            			  Uri.Builder builder = Uri.parse(sUpdateUrl).buildUpon();
                            			  builder.appendQueryParameter("clientVersion",
	                      			                                   getAmApplication().getClientVersion());
                            			  Intent browserIntent = new Intent(Intent.ACTION_VIEW,builder.build());
                            			  startActivity(browserIntent);
                            	         }
                            	  	 }
                            	  else if (iPosition == m_iGpsLogMenuItem)
                            	  	 {
                            		  // Shows the stored GPS status log, or a placeholder text
                            		  // when it is empty.
                            		  GpsStatusStore gpsStatusStore = new GpsStatusStore(MainActivity.this);
                            		  String         sDisplay  =     gpsStatusStore.getDisplay();
                            		  if (StringUtils.isEmpty(sDisplay))
                            			 {
                            			  sDisplay = "No log entires to display.";
                            			 }
                            		  displayMessage("GPS Log",sDisplay,false);
                            	  	 }
                            	  else if (iPosition == m_iVideoLibraryMenuItem)
	                                 {
		                              // Asks the system for any video. The chosen item comes back
		                              // to onActivityResult under PLAY_VIDEO_REQUEST_CODE.
		                              Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		                              intent.setType("video/*");
		                              startActivityForResult(intent,PLAY_VIDEO_REQUEST_CODE);
	                                 }
                                  else if (iPosition == m_iCustomQueryMenuItem)
                	                {
			                         // Starts CustomQueryActivity explicitly and passes the stored
			                         // command and title as extras.
			                         Intent intent = new Intent(Intent.ACTION_MAIN);
	                		         intent.setComponent(new ComponentName(getPackageName(),CustomQueryActivity.class.getName()));
			                         intent.putExtra("command",m_sCustomQueryCommand);
			                         intent.putExtra("title"  ,m_sCustomQueryTitle  );
                                     startActivity(intent);
                	                }
                                  else if (iPosition == m_iViewDocsMenuItem)
                                  	 {
                                	  Intent intent = new Intent(Intent.ACTION_MAIN);
                                	  intent.setComponent(new ComponentName(getPackageName(),ViewDocumentsActivity.class.getName()));
                                      startActivity(intent);
                                  	 }
                                  else if (iPosition == m_iOptionsMenuItem)
	                                 {
		                              // Shows the options dialog, built by onCreateDialog.
		                              showDialog(OPTIONS_DIALOG);
	                                 }
                            	  else if (iPosition == m_iReturnMenuItem)
                                     {
                            		  m_iMenuPage = 0;
                                      showMainMenu();
                                     }
                            	 }
                            }
                            });

             // The adapter's getView below also reads this list, so it must stay the same list
             // object that backs the adapter.
             List<String> items = new ArrayList<String>();

             if (m_iMenuPage == 0)
            	{
	             // Cleared only on page-0 redraws. On page 1 the map keeps the last page-0
	             // mapping, which is read only on page 0.
	             m_positionToFormIdMap.clear();
	             AirMobilityFormCollection formCollection = getAmApplication().getFormCollection();
	             if (formCollection != null                    &&
	            	 formCollection.isEmpty()     == false        )
	                {
	    	         // Hidden forms are skipped. iFormPosition counts only visible forms so the
	    	         // map keys match list positions; each form's long id is stored as a string.
	    	         int iFormPosition = 0;
	    	         for (int iForm = 0;
	    		          iForm < formCollection.size();
	    		          iForm++
	    		         )
	                     {
	                      AirMobilityFormIndex index = formCollection.getFormIndex(iForm);
	                      if (index.isHidden() == false)
	                         {
	                          items.add(formCollection.getFormIndex(iForm).getTitle());
	                          m_positionToFormIdMap.put(iFormPosition++,
		                       		                    Long.toString(formCollection.getFormIndex(iForm).getId()));
	                         }
	                     };
	                }
	             
	             // The form rows end here, so the first command row sits at items.size().
	             m_iFirstMenuPosition = items.size();
	             
                 // Refreshes the Outbox label in place before the main commands are copied into
                 // the list.
                 m_menuItemList.set(m_iOutboxMenuItem,
		                            getOutboxMenuItemDisplay());
		         for (String sMenuItem : m_menuItemList)
		             {
		              items.add(sMenuItem);
		             }
             	}
             else if (m_iMenuPage == 1)
	            {
            	 // No form rows are shown on page 1, so the commands start at position 0.
            	 m_iFirstMenuPosition = 0;
	             for (String sMenuItem : m_moreMenuItemList)
	                 {
	                  items.add(sMenuItem);
	                 }
	            }

             // An anonymous ArrayAdapter subclass overrides getView to style each row; the base
             // class still creates or recycles the TextView.
             m_listView.setAdapter(new ArrayAdapter<String>(this,
                                                    android.R.layout.simple_list_item_1,
                                                    items
                                             ) {
                                                @Override
                                                public View getView(int iPosition,
                                                		            View convertView,
                                                		            ViewGroup parent
                                                                   )
                                                       {
                                                        TextView textView =
                                                       (TextView) super.getView(iPosition,
                                                	        		                convertView,
                                                 		                       parent
                                                                               );
                                                        textView.setText(items.get(iPosition));
                                                        // Every row uses text size 20.
                                                        textView.setTextSize(20);
                                                        // Rows at or after m_iFirstMenuPosition are commands
                                                        // and shown in italics; on page 1 that is every row.
                                                        if (iPosition >= m_iFirstMenuPosition)
                                                        	{
                                                        	 textView.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);
                                                        	}
                                                        else
                                                        	{
                                                        	 // A recycled row view may come from a menu entry.
                                                        	 textView.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
                                                        	}
                                                        return textView;
                                                       }
                                               }
                        );
             
             // Selects the first row only when the list has rows.
             if (items.isEmpty() == false)
                {
            	 m_listView.setSelection(0);
                }

             if (m_layout != null)
                {
        	     // Removes the previous ListView before the new one is added, so only one list is
        	     // ever in the layout.
        	     m_layout.removeAllViews();
                }
             else
    	        {
        	     m_layout = (LinearLayout)
        	                getLayoutInflater().inflate(R.layout.main,
        	                                            null            );
    	        }
             m_layout.addView(m_listView);
             // The new list takes focus, so key navigation starts inside the menu.
             m_listView.focusableViewAvailable(m_listView);
             m_listView.requestFocus();
	   	   }

/*************************************************************************************/
	protected void launchForm(final String sFormId,
			                  Bundle       savedFormBundle
     	                     )
		{
         Intent intent = new Intent(Intent.ACTION_MAIN);
         intent.setComponent(new ComponentName(getPackageName(),FormActivity.class.getName()));
         intent.setData(Uri.parse("form://launch/" + sFormId));
         if (savedFormBundle != null)
             	 {
             	  intent.putExtra("savedFormBundle",savedFormBundle);
             	 }
         startActivityForResult(intent,VIEW_FORM_REQUEST_CODE);
		}

/*************************************************************************************/
	protected void displayOutboxStatus(final int iSize)
		{
         StringBuffer          sbDisplay = new StringBuffer();
         // Chooses the wording by count: 0 gives "Your outbox is empty.", 1 gives the singular
         // sentence, and 5 gives "You have 5 messages in your outbox."
         if (iSize == 0)
        	{
        	 sbDisplay.append("Your outbox is empty.");
        	}
         else if (iSize == 1)
  	     	{
  	       	 sbDisplay.append("You have 1 message in your outbox.");
  	     	}
         else
   	   		{
   	    	 sbDisplay.append("You have " + iSize + " messages in your outbox.");
   	   		}

 	     // The stored status text is added below a separator line only when it is non-empty.
 	     OutboxStatusStore statusStore = new OutboxStatusStore(this);
 	     String sDisplay = statusStore.getDisplay();
 	     if (StringUtils.isEmpty(sDisplay) == false)
 	        {
 	    	 sbDisplay.append("\n------------\n");
 		     sbDisplay.append(sDisplay);
 	        }
 
 	     displayMessage("Outbox Status",sbDisplay.toString(),false);
		}
	
/*************************************************************************************/
	protected boolean doManualOutboxCheck(final Runnable yesCallback,
										  final Runnable noCallback
                                         )
		{
		 // Returns true only when the outbox has records and the dialog has been shown; an empty
		 // outbox shows nothing, runs neither callback and returns false. The dialog cannot be
		 // cancelled, so one of the two buttons must be chosen.
		 boolean isConsumed = false;
         OutboxStore outboxStore = new OutboxStore(this);
         int iSize = outboxStore.size();
         if (iSize > 0)
            {
        	 isConsumed = true;
             new AlertDialog.Builder(this)
	             .setIcon(android.R.drawable.ic_dialog_info)
	             .setTitle("Outbox")
                 .setCancelable(false)
	             .setMessage("You have records in your outbox. Do you want to submit them now?")
	             .setPositiveButton("Yes",new DialogInterface.OnClickListener()
		     	                        {
		    	                         public void onClick(DialogInterface dialog,
		    	                        		             int             whichButton
	    	                                                )
	    	                            	   {
	    	                            		// Manual processing starts before the caller's
	    	                            		// callback runs; either callback may be null.
	    	                            		OutboxService.processManually(MainActivity.this);
	    	                            		if (yesCallback != null)
	    	                            		   {
	    	                            			yesCallback.run();
	    	                            		   }
	    	                            	   }
	    	                            })
	    	     .setNegativeButton("No",new DialogInterface.OnClickListener()
			                             {
    	                                  public void onClick(DialogInterface dialog,
                                        		              int             whichButton
                                             	             )
                                             {
                                        	  // The dialog is closed first, then the optional
                                        	  // callback runs.
                                        	  dialog.cancel();
	         		                          if (noCallback != null)
	         		                		     {
	         		                			  noCallback.run();
	         		                		     }
                            	     }
                                 })
              .show();
            }
         return (isConsumed);
		}


/*************************************************************************************************/
    public void retrieveForms()
           {
            // Local last-field values are removed before a new fetch starts.
            final LastFieldValueStore lfvStore = new LastFieldValueStore(this);
            lfvStore.removeLocalValues();
            // The handler is built with this activity and then started with the runnable.
            RetrieveFormsHandler rfHandler =
       		                 new RetrieveFormsHandler(this);
            RetrieveFormsRunnable rfRunnable =
                             new RetrieveFormsRunnable(this,
    		                                           getAmApplication(),
    		                                           this,
    		                                           rfHandler
    		                                          );
            rfHandler.begin(rfRunnable);
           }

/*************************************************************************************************/
    public synchronized void updateMainMenu()
		   {
    		// Only page 0 is redrawn, because its form rows and outbox count can change. Page 1 is
    		// built only from m_moreMenuItemList, so it is left as it is.
    		if (m_iMenuPage == 0)
    		   {
			    showMainMenu();
    		   }
		   }

/*************************************************************************************/
    @Override
    protected Dialog onCreateDialog(int id)
	          {
		       // Android calls this once per id and caches the result until removeDialog is
		       // called. Both dialogs call removeDialog when they close, so the next showDialog
		       // builds them again.
		       Dialog dialog;
		       if (id == ID_EDIT_DIALOG)
		          {
		           View idEditView = 
		        	    getLayoutInflater().inflate(R.layout.id_edit,null);
		           final EditText editTextId =
		     		     (EditText)idEditView.findViewById(R.id.edit_text_id);
		           // DigitsKeyListener(false, true) accepts digits and a decimal point but no
		           // sign.
		           editTextId.setKeyListener(new DigitsKeyListener(false,true));
				   final Button leftButton =
				         (Button)idEditView.findViewById(R.id.id_edit_left_button);
				   leftButton.setOnClickListener(new View.OnClickListener()
		 	                                   {
		 		                              	public void onClick(View view)
		 		 		                           {
		 		 		                            // Checks run in order: the ID is empty,
		 		 		                            // isValidIdNumber rejects it, or it equals the
		 		 		                            // stored ID. Each failure shows an error and leaves
		 		 		                            // the dialog open. Only a new valid ID is set, then
		 		 		                            // all stores are wiped through updateClientId, forms
		 		 		                            // are fetched and the dialog is removed.
		 		 		                            IdStore idStore = new IdStore(MainActivity.this);
		 		 		                            String sOldId = idStore.getId();
		 		 		                            String sClientIdentifier = editTextId.getText().toString();
		 		 		                            if (StringUtils.isEmpty(sClientIdentifier) == true)
		 		 		         	                   {
		 		 		                                displayError("ID field cannot be empty.",false);
		 		 		         	                   }
		 		 		                            else if (getAmApplication().isValidIdNumber(sClientIdentifier) == false)
		 		 		 		                       {
		 		 		                                displayError("Invlaid ID value. Must be a 10 digit numeric value" +
		 		 		                    		                 " that does not begin with 0.",false);
		 		 		                                
		 		 		 		                       }
		 		 		                            else if (sOldId != null &&
		 		 		                    		         sClientIdentifier.equals(sOldId)    )
		 		 		                    	       {
		 		 		                                displayError("The ID you entered is the same as the existing one.",false);
		 		 		                    	       }
		 		 		                            else
		 		 			 	                       {
		 		                        	            getAmApplication().setClientIdentifier(sClientIdentifier);
		 		                        	            updateClientId();
		 		 			 	                        retrieveForms();
		 		                                        removeDialog(ID_EDIT_DIALOG);
		 			                                   }
		 		                                  }
		 	                                   });
		           final Button rightButton =
			         (Button)idEditView.findViewById(R.id.id_edit_right_button);
		           // With an existing ID, the field is filled in and fully selected and the
		           // buttons read "Change ID" and "Cancel". Without one, the field is empty and
		           // "Exit" finishes the activity, since no ID has been set.
		           if (StringUtils.isEmpty(getAmApplication().getClientIdentifier()) == false)
		              {
			           editTextId.setText(getAmApplication().getClientIdentifier());
			           editTextId.setSelection(0,getAmApplication().getClientIdentifier().length());
			           leftButton.setText("Change ID");
			           rightButton.setText("Cancel"   );
			           rightButton.setOnClickListener(new View.OnClickListener()
						                                  {
						                                   public void onClick(View v)
						                                          {
						                                           removeDialog(ID_EDIT_DIALOG);
						                                          }
						                                  });
		              }
			       else
			          {
				       editTextId.setText(""       );
				       leftButton.setText("Enter ID");
				       rightButton.setText("Exit"     );
				       rightButton.setOnClickListener(new View.OnClickListener()
						   								  {
						   								   public void onClick(View v)
						   									      {
		    						   								   MainActivity.this.finish();
		    						   							      }
					   								     });
				      }
			           // The dialog has no buttons of its own; the buttons inside the inflated
			           // layout drive it.
			           dialog =
			                new AlertDialog.Builder(this)
			                     .setTitle("AIRmobility\ufffd")
			                     .setView(idEditView)
			                     .create()
			                     ;
			           // Keeps the soft keyboard visible so the ID can be typed at once.
			           dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		          }
		       else if (id == OPTIONS_DIALOG)
		       		  {
		       			final String sGpsTracking = getAmApplication().getConfigValues().getValue("gpsAuthorizedByUser");
		       			final String sManualSubmissions = getAmApplication().getConfigValues().getValue("manualSubmissions");
		       			String sMaxPhotoSize = getAmApplication().getConfigValues().getValue("photoSize");
		       			// An empty photoSize setting is shown as "Medium".
		       			if (StringUtils.isEmpty(sMaxPhotoSize)) sMaxPhotoSize  = "Medium";
		       			final String sEaTriggerSecs = getAmApplication().getConfigValues().getValue("emergencyAlertTriggerSeconds");
		       			// The emergency alert row appears only when emergencyAlertTriggerSeconds
		       			// is configured.
		       			final boolean hasEaFunction = !StringUtils.isEmpty(sEaTriggerSecs);

		       			
		       			View optionsView = getLayoutInflater().inflate(R.layout.options,null);
		       			final Spinner gpsTrackingSpinner = (Spinner)optionsView.findViewById(R.id.options_gps_tracking_spinner);
		       			// Maps older values to the spinner values: empty or "false" gives
		       			// "disabled", "true" gives "enabledAlways", and anything else is kept as
		       			// it is. Example: " TRUE " becomes "enabledAlways". The result is written
		       			// to the config as soon as the dialog is built, even if the dialog is then
		       			// cancelled.
		       			final String sCurrentGpsTracking =
		       					(StringUtils.isEmpty(sGpsTracking) || sGpsTracking.trim().equalsIgnoreCase("false"))
		       					?  "disabled"
		       					: sGpsTracking.trim().equalsIgnoreCase("true")
		       					  ? "enabledAlways"
		       					  : sGpsTracking;
		       		    ((AndroidConfigValues)getAmApplication().getConfigValues()).
		       		                                 setValue("gpsAuthorizedByUser",sCurrentGpsTracking);
		       		    
		       			// The value list and label list run in parallel, so spinner position i
		       			// shows label i and saves value i.
		       			final List<String> gpsTrackingValueList = new ArrayList<String>();
		       			gpsTrackingValueList.add("enabledAlways");
		       			gpsTrackingValueList.add("enabledAppOnly");
		       			gpsTrackingValueList.add("disabled");
		       			List<String> gpsTrackingLabelList = new ArrayList<String>();
		       			gpsTrackingLabelList.add("Enabled always");
		       			gpsTrackingLabelList.add("Enabled when applicaiton is running");
		       			gpsTrackingLabelList.add("Disabled");
		       			ArrayAdapter<String> gpsTrackingAdapter =
		       			          new ArrayAdapter<String>(this,
		       			    	                           android.R.layout.simple_spinner_item,
		       				                               gpsTrackingLabelList
		       			                                  );
		       			gpsTrackingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		       			gpsTrackingSpinner.setAdapter(gpsTrackingAdapter);
	                    // Finds the spinner position of the current value by a linear search.
	                    int iPosition = -1;
	                    for (int iValue = 0;
	       		             iValue < gpsTrackingValueList.size();
	       		             iValue++
	       		            )
	       			       {
		       			    if (gpsTrackingValueList.get(iValue).equals(sCurrentGpsTracking))
		       			       {
		       		            iPosition = iValue;
		       		            break;
 	                           }
	       			       }
	                    gpsTrackingSpinner.setSelection(iPosition);
		       			
	                    final LinearLayout eaStatusLayout = 
	                    		(LinearLayout)optionsView.findViewById(R.id.options_ea_status_layout);
	       				final Spinner eaStatusSpinner    = (Spinner)optionsView.findViewById(R.id.options_ea_status_spinner);
	       				
	                    final List<String> eaStatusValueList = new ArrayList<String>();
	       			    eaStatusValueList.add("enabled");
	       			    eaStatusValueList.add("disabled");
	 	                 List<String> eaStatusLabelList = new ArrayList<String>();
	       			    eaStatusLabelList.add("Enabled");
	       			    eaStatusLabelList.add("Disabled");
	       			    if (hasEaFunction)
	       			       {
	                    	// An empty emergencyAlertStatus is shown as "disabled" and also stored
	                    	// as "disabled" straight away.
	                    	final String sEaStatus = getAmApplication().getConfigValues().getValue("emergencyAlertStatus");
	                    	final String sCurrentEaStatus =       
	                                StringUtils.isEmpty(sEaStatus)
	                                ? "disabled"
	                                : sEaStatus;
	                    	if (StringUtils.isEmpty(sEaStatus))
	                    	   {
	       		                ((AndroidConfigValues)getAmApplication().getConfigValues()).
	       		                                             setValue("emergencyAlertStatus",sCurrentEaStatus);
	                    	   }
	
			       		    final ArrayAdapter<String> eaStatusAdapter =
			       		          new ArrayAdapter<String>(this,
			       		    	                           android.R.layout.simple_spinner_item,
			       			                               eaStatusLabelList
			       		                                  );
			       		    eaStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			       		    eaStatusSpinner.setAdapter(eaStatusAdapter);
	                        int iEaStatusPosition = -1;
	                        for (int iValue = 0;
	           		             iValue < eaStatusValueList.size();
	           		             iValue++
	           		            )
	           			       {
		           			    if (eaStatusValueList.get(iValue).equals(sCurrentEaStatus))
		           			       {
		           		            iEaStatusPosition = iValue;
		           		            break;
 	                               }
	           			       }
	                        eaStatusSpinner.setSelection(iEaStatusPosition);
	                        // The emergency alert row is made visible only in this branch.
	                        eaStatusLayout.setVisibility(View.VISIBLE);
	       			       }
	       		            
		       			final CheckBox manualSubmissionsCb =
		       				 (CheckBox)optionsView.findViewById(R.id.options_manual_submissions_checkbox);
		       			// The checkbox is ticked only when manualSubmissions is "true", ignoring
		       			// case and surrounding spaces.
		       			if (sManualSubmissions != null &&
		       				sManualSubmissions.trim().equalsIgnoreCase("true")    )
		       				  {
		       					manualSubmissionsCb.setChecked(true);
		       				  }
		       			else
		       				  {
		       					manualSubmissionsCb.setChecked(false);
		       				  }
		       			final Spinner maxPhotoSpinner = (Spinner)optionsView.findViewById(R.id.options_photo_size_spinner);
		       			// The size labels are also the values that get stored, so the current
		       			// photoSize must match one of them exactly, case included.
		       			final List<String> sizeList = new ArrayList<String>();
		       			sizeList.add("Small");
		       			sizeList.add("Medium");
		       			sizeList.add("Large");
		       			ArrayAdapter<String> photoSizeAdapter =
		       			          new ArrayAdapter<String>(this,
		       			    	                           android.R.layout.simple_spinner_item,
		       				                               sizeList
		       			                                  );
		       			photoSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		       			maxPhotoSpinner.setAdapter(photoSizeAdapter);
	       			// Linear search for the current photo size in the size list.
	       			int iPhotoSizePosition = -1;
	       			for (int iSize = 0;
	 		                 iSize < sizeList.size();
	 		                 iSize++
	 		            )
	       			  {
	       		       if (sizeList.get(iSize).equals(sMaxPhotoSize))
	       			      {
	 		            iPhotoSizePosition = iSize;
	 		            break;
  		              }
	 		          }
	       			maxPhotoSpinner.setSelection(iPhotoSizePosition);
		       			
		       			final Button saveButton = (Button)optionsView.findViewById(R.id.options_save_button);
		       			saveButton.setOnClickListener(new View.OnClickListener()
		 	                    {
		 		                  public void onClick(View v)
		 				                 {
		                                  // Collects name and value pairs for every option. update
		                                  // returns only the entries that changed, and the
		                                  // emergency alert service is restarted only when
		                                  // emergencyAlertStatus is among them.
		                                  Vector<String[]> configList = new Vector<String[]>();
		 		                          String sGpsTracking =
		 				                       gpsTrackingValueList.get(gpsTrackingSpinner.getSelectedItemPosition());
		 		                          configList.addElement(new String[]{"gpsAuthorizedByUser",sGpsTracking});
		 		                          if (hasEaFunction)
		 		                        	 {
		 		                              String sEaStatus =
		 				                           eaStatusValueList.get(eaStatusSpinner.getSelectedItemPosition());
		 		                              configList.addElement(new String[]{"emergencyAlertStatus",sEaStatus});
		 		                        	 }
		 		                          configList.addElement(new String[]{"manualSubmissions",
		 		                        		                             manualSubmissionsCb.isChecked()
		 		                        		                             ? "true"
		 		                        		                             : "false"
		 		                                                            }
		 		                                               );
		 		                          configList.addElement(new String[]{"photoSize",
		 		                    		                         sizeList.get(maxPhotoSpinner.getSelectedItemPosition())
		 		                                                            }
		 		                                               );
		 		                          Vector<String[]> changedList =
		 		                        		    ((AndroidConfigValues)getAmApplication().getConfigValues()).
		 		                        		                 update(configList,MainActivity.this);
		 		             	          for (int iChanged = 0;
		 		             		               iChanged < changedList.size();
		 		             		               iChanged++
		 		            	                  )
		 		             			     {
		 		            		          String[] saChanged = changedList.elementAt(iChanged);
		 		            		          if (saChanged[0].equals("emergencyAlertStatus"))
		 		            		        	 {
		 		            		        	  EmergencyAlertService.startEmergencyService(MainActivity.this);
		 		            		        	 }
		 		             			     }
		 		                          // Either "enabled" value starts LocationService and
		 		                          // "disabled" stops it, whether or not the setting
		 		                          // changed.
		 		                          Intent locationIntent = new Intent(MainActivity.this,LocationService.class);
		 		                          if (sGpsTracking.startsWith("enabled"))
		 		                        	 {
		 		                        	  startService(locationIntent);
		 		                        	 }
		 		                          else
		 		                        	 {
		 		                        	  stopService(locationIntent);
		 		                        	 }
		 		                          // When manual submissions are switched off, the outbox
		 		                          // service is started at once to submit automatically.
		 		                          if (!manualSubmissionsCb.isChecked())
		 		                        	  {
		 		                               Intent outboxIntent = new Intent(MainActivity.this,OutboxService.class);
               		                           startService(outboxIntent);
		 		                        	  }
		 		            	         removeDialog(OPTIONS_DIALOG);
		 		                      }
		 	                         });
		       			final Button cancelButton = (Button)optionsView.findViewById(R.id.options_cancel_button);
		       			cancelButton.setOnClickListener(new View.OnClickListener()
	 	                    {
	 		                  public void onClick(View v)
	 		                         {	  
	 	                          // Cancel discards the spinner choices, but any normalized GPS or
	 	                          // emergency values written while the dialog was built stay in
	 	                          // the config.
	 	                          removeDialog(OPTIONS_DIALOG);
	 		                         }
	 	                    });
		       			
		                dialog = 
		                		   new AlertDialog.Builder(this)
		                                   .setTitle("Options")
		                                   .setView(optionsView)
		                                   .create();
		       		  }
		       else
		    	    dialog = super.onCreateDialog(id);
		       return (dialog);
	          }

/*************************************************************************************/
    public void displayError(final String  sMessage,
    				         final boolean showMainMenu
                            )
           {
                    // Returns at once without waiting for Ok; the optional menu redraw runs only
                    // when Ok is pressed.
                    new AlertDialog.Builder(this)
                         .setIcon(android.R.drawable.ic_dialog_alert)
                         .setTitle("Error")
                         .setMessage(sMessage)
                         .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                                      {
                                                       public void onClick(DialogInterface dialog, 
                                                            	           int             whichButton)
                                                              {
                                                               if (showMainMenu)
                                                                  {
	                                                               showMainMenu();
                                                                  }
                                                              }
                                                      }
                                     )
                    .show();
           }

/*************************************************************************************/
    public  void  displayMessage(final String  sTitle,
    							 final String  sMessage,
    							 final boolean showMainMenu
                			    )
              {
                    // Same pattern with the info icon and a caller-supplied title.
                    new AlertDialog.Builder(this)
                         .setIcon(android.R.drawable.ic_dialog_info)
                         .setTitle(sTitle)
                         .setMessage(sMessage)
                         .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                                      {
                                                       public void onClick(DialogInterface dialog, 
                                                        	               int             whichButton)
                                                              {
                                                               if (showMainMenu)
                                                                  {
 	                                                               showMainMenu();
                                                                  }
                                                              }
                                                      }
                                     )
                    .show();
              }
    
    public  void  displayMessage(final String  sMessage,
    		 			         final boolean showMainMenu
            			        )
          {
	       // Uses the application's fixed title string.
	       displayMessage("AIRmobility\ufffd",sMessage,showMainMenu);
          }

/*************************************************************************************/
    @Override
	protected void onActivityResult(final int    iRequestCode,
	     	     	                final int    iResultCode,
	     	     	                final Intent data
                                   )
		   {
	        super.onActivityResult(iRequestCode,iResultCode,data);
	  	    if (iRequestCode == PLAY_VIDEO_REQUEST_CODE  &&
	  	        iResultCode == RESULT_OK                     )
	  	    	{
	  	       	 Intent intent = new Intent(Intent.ACTION_VIEW);
	  	      	 intent.setDataAndType(data.getData(),"video/*");
	   	      	 startActivity(intent);
	  	    	};
	  	    
		   }

/*************************************************************************************/
    public void beforeInitialize(final AirMobilityForm form)
	      {
		   ((AndroidAirMobilityForm)form).setContext(this);
	      }

/*************************************************************************************/
    public void showGetIdInterface()
    	{
	     // The ID dialog is rebuilt on each call because it removes itself when it closes.
	     showDialog(ID_EDIT_DIALOG);
    	}

/*************************************************************************************/
@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Redraws only when a list has already been built, so the rebuilt list uses resources for
		// the new configuration.
		super.onConfigurationChanged(newConfig);

		// The menu is showing - redraw it
		if (m_listView!=null){
			showMainMenu();
	    }
	}

/*************************************************************************************/
}
