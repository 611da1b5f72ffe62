/*
 * Keeps one serialized snapshot of a form's Bundle per form id in SQLite. saveFormData copies the
 * usable Bundle entries into a HashMap, serializes it with Java object serialization and replaces
 * the form's row with the bytes; getBundle reverses this, and clearRecord drops the row. While
 * saving, it also records approximate per-entry heap growth and the serialized size as ACRA custom
 * data, so a later error report carries those figures.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;

public class SavedRecordStore extends AmcStore {

        public SavedRecordStore(Context context) {
                super(context, "amc_saved_record.db", "amc_saved_record", 1);
        }

        @Override
        protected String[] getCreateCommands() {
                return new String[] { "create table " + m_sTable + " (form_id text primary key, form_data blob)" };
        }

        /**
         * Deleting a form id that has no row changes nothing.
         */
        public synchronized void clearRecord(final String sFormId) {
                doWriteAction(new DbWriteAction() {
                
                                                public void executeAction(SQLiteDatabase db) {
                                                        db.execSQL("delete from " + m_sTable + " where form_id = ?", new Object[] { sFormId });
                                                } // executeAction()
                                        }, "clearRecord");
        } // clearRecord();

        /**
         * Nothing happens for an empty form id or a null bundle; if no entry survives the filter,
         * any existing row is also left unchanged.
         */
        public synchronized void saveFormData(final String sFormId, final Bundle bundle) throws Exception {
                if (StringUtils.isEmpty(sFormId) == false && bundle != null) {
                	final byte[] data;
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        StringBuffer sb = new StringBuffer();
                        
                        // totalMemory is the heap size the runtime has reserved, not what is in
                        // use, so each difference is only a rough sign of growth and may be 0 or
                        // negative.
                        long iHeapSize = Runtime.getRuntime().totalMemory();

                        Iterator<String> iter = bundle.keySet().iterator();
                        while (iter.hasNext()) {
                                String sKey = iter.next();
                                Object obj = bundle.get(sKey);

                                // Entries with an empty key or a null value are dropped, so they
                                // are absent after getBundle.
                                if (StringUtils.isEmpty(sKey) == false && obj != null) {
                                	map.put(sKey, obj);
                                    
                                    long iNewHeapSize = Runtime.getRuntime().totalMemory();
                                    // The log accumulates, e.g. keys a and b give "a: 0;b: 4096;",
                                    // and the whole string is re-sent to ACRA after each entry so
                                    // the latest value covers every key so far.
                                    sb.append(sKey + ": " + Long.toString(iNewHeapSize - iHeapSize) + ";");
                                    
                                    ACRA.getErrorReporter().putCustomData("approxSaveFormBundleMemory", sb.toString());

                                    iHeapSize = iNewHeapSize;
                                } // if
                        } // while

                        if (map.isEmpty() == false) {
                        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    		ObjectOutputStream oos = new ObjectOutputStream(baos);
                    		// writeObject throws NotSerializableException if any value in the map
                    		// is not Serializable, and the method passes it on.
                    		oos.writeObject(map);
                    		
                			oos.flush();
                			oos.close();
                			
                			ACRA.getErrorReporter().putCustomData("saveFormBundleSerializedMemory", Integer.toString(baos.size()));
                			data = baos.toByteArray();
                        	
                            // Serialization happens before the write action, so a failure there
                            // leaves the stored record untouched.
                            doWriteAction(new DbWriteAction() {
                            
                                                            public void executeAction(SQLiteDatabase db) {
																// Delete then insert replaces the row; insertOrThrow
																// alone would fail on the existing form_id primary
																// key.
																db.execSQL("delete from " + m_sTable + " where form_id = ?", new Object[] { sFormId });
                            
                                                                    ContentValues contentValues = new ContentValues();
                                                                    
                                                                    contentValues.put("form_id", sFormId);
                                                                    contentValues.put("form_data", data);
                                                                    
                                                                    db.insertOrThrow(m_sTable, null, contentValues);
                                                            } // executeAction()
                                                    }, "saveFormData");
                        } // if map not empty
                } // if
        } // saveFormData()

        /**
         * Returns null for an empty form id or when no row exists, and an empty Bundle when the
         * stored map is empty. Deserialization errors such as ClassNotFoundException propagate.
         */
        public synchronized Bundle getBundle(final String sFormId) throws Exception {
	        Bundle bundle = null;
	        	
	        if (StringUtils.isEmpty(sFormId) == false) {
	                // A list serves as a holder because the callback can only capture final
	                // locals.
	                final List<byte[]> dataList = new ArrayList<byte[]>();
	
	                doReadAction("select form_data from " + m_sTable + " where form_id = '" + sFormId.replace("'", "''") + "'", null,
	                                                new DbReadAction() {
	                                                                public void executeAction(SQLiteDatabase db, Cursor cursor) {
		                                                                	if (cursor.moveToFirst()) { 
		                                                                		dataList.add(cursor.getBlob(0));
		                                                                	} // if
                                                                } // executeAction()
                                                        }, "getBundle");
	
	                if (dataList.isEmpty() == false) {
	                	final byte[] data = dataList.get(0);
	                
	                    bundle = new Bundle();

	                    HashMap<String, Object> map = null;
	                    
	                	ObjectInputStream ois = null;
	                    try
	                    {
	                    	ByteArrayInputStream bais = new ByteArrayInputStream(data);
	                    	ois = new ObjectInputStream(bais);
	                    	// The cast is unchecked; the blob is taken to be the HashMap that
	                    	// saveFormData wrote.
	                    	map = (HashMap<String, Object>)ois.readObject();
	                    }
	                    finally {
	                    	// The finally closes the stream even when readObject throws.
	                    	if (ois != null)
	                    		ois.close();
	                    } // finally

	                    if (map != null && map.isEmpty() == false) {
	                            Iterator<String> iter = map.keySet().iterator();
	                            
	                            while (iter.hasNext()) {
	                                String sKey = iter.next();
	                                if (StringUtils.isEmpty(sKey) == false) {
	                                	Object obj = map.get(sKey);
	                                	// Every object read back by ObjectInputStream is
	                                	// Serializable, and nulls were never saved, so this cast
	                                	// holds for each value.
	                                	bundle.putSerializable(sKey, (Serializable)obj);
	                                } // if
	                            } // while
	                    } // if !map.empty
                } // if !dataList.empty
            } // if formId
	        
	        return bundle;
        } // getBundle()

} // SavedRecordStore class
