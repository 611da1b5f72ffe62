/*
 * Remembers the last value entered for each field key in a one-table SQLite store.
 * setLastFieldValue replaces a key's row, getLastFieldValue reads it back, and removeLocalValues
 * clears keys that begin with "local". Keys are trimmed and quote-escaped on both paths, so a
 * write and a later read address the same row.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvaFen.airMobility.client.utils.StringUtils;

public class LastFieldValueStore extends AmcStore {

    public LastFieldValueStore(Context context) {
        super(context, "amc_last_field_value.db", "amc_last_field_value", 1);
    }

    @Override
	protected String[] getCreateCommands() {
    		return new String[] { "create table " + m_sTable + " (field_key text primary key, field_value text)" };
    }
    
    /**
     * Returns null when the key is empty, when no row exists, or when the stored value is empty; a
     * key of " a'b " is looked up as 'a''b'.
     */
    public synchronized String getLastFieldValue(String sFieldKey) {
    		final FieldValue fv = new FieldValue();
    	
    		if (StringUtils.isEmpty(sFieldKey) == false) {
    			doReadAction("select field_value from " + m_sTable + " where field_key = '" + sFieldKey.trim().replace("'", "''") + "'", null,
    					new DbReadAction() {
    			
    							public void executeAction(SQLiteDatabase db, Cursor cursor) {
    								if (cursor.moveToFirst()) {
    									String sValue = cursor.getString(0);
    									if (StringUtils.isEmpty(sValue) == false)
    										fv.m_sFieldValue = sValue;
    								}
    							} // executeAction()
    						}, "getLastFieldValue");
    		}
    		
    		return fv.m_sFieldValue;
    }
    
    public synchronized void setLastFieldValue(final String sFieldKey, final String sFieldValue) {
    		doWriteAction(new DbWriteAction() {
    		
    						public void executeAction(SQLiteDatabase db) {
    							// Bound argument, trimmed as the insert trims it.
    							db.execSQL("delete from " + m_sTable + " where field_key = ?", new Object[] { sFieldKey.trim() });
    							
    							// An empty or null value leaves the key deleted, so passing ""
    							// clears the remembered value.
    							if (StringUtils.isEmpty(sFieldValue) == false) {
    								// Quotes are doubled before trimming, so " it's " is stored as
    								// "it's" after the literal 'it''s' is read by SQLite.
    								String sModFieldValue = StringUtils.strReplace(sFieldValue, "'", "''");
    								db.execSQL("insert into " + m_sTable + " (field_key, field_value) values ('" + sFieldKey.trim().replace("'", "''") + "', '" + sModFieldValue.trim() + "')");
    							}
    						} // executeAction()
    					}, "setLastFieldValue");
    }

    public synchronized void removeLocalValues() {
    		doWriteAction(new DbWriteAction() {
    		
    						public void executeAction(SQLiteDatabase db) {
    							// In LIKE the underscore matches any one character, so this
    							// removes every key made of "local" followed by at least one more
    							// character.
    							db.execSQL("delete from " + m_sTable + " where field_key like 'local_%'");
    						} // executeAction()
    					}, "removeLocalValues");    		
    }
    
    /**
     * Holder the anonymous callback writes into, since a captured local must be final.
     */
    protected class FieldValue {
    		public String m_sFieldValue = null;
    } // FieldValue class
} // LastFieldValueStore class
