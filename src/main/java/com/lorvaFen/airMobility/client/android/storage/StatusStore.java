/*
 * Base class for a rolling status log: each subclass names its own database and table, and
 * updateStatus appends a timestamped message while deleting the oldest rows so that at most
 * m_iMaxItems remain. getDisplay renders the log newest first as "date - message" lines.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public abstract class StatusStore extends AmcStore {
	/**
	 * Cap on kept rows, 20 unless a subclass changes it.
	 */
	protected int m_iMaxItems = 20;

    public StatusStore(Context context, String sName) {
        super(context, "amc_" + sName + "_status.db", "amc_" + sName + "_status", 1);
    } // constructor
    
	@Override
	protected String[] getCreateCommands() {
			return new String[] { "create table " + m_sTable + " (log_id integer primary key, log_date text, message text)" };
	}    

    /**
     * Returns "No status information." for an empty log. Rows are ordered by the text of log_date,
     * so they come newest first as far as the format from getDateTimeString sorts by time.
     */
    public synchronized String getDisplay() {
    		String sDisplay;
    		
    		if (size() == 0)
    			sDisplay = "No status information.";
    		else {
    			final StringBuffer sbDisplay = new StringBuffer();
    			doReadAction("select log_date, message from " + m_sTable + " order by log_date desc", null,
    					new DbReadAction() {
    					
    							public void executeAction(SQLiteDatabase db, Cursor cursor) {
    								while (cursor.moveToNext()) {
    									sbDisplay.append(cursor.getString(0));
    									sbDisplay.append(" - ");
    									sbDisplay.append(cursor.getString(1));
    									if (cursor.isLast() == false)
    										sbDisplay.append("\n");
    								} // while
    							} // executeAction()
    						}, "getDisplay");
    			sDisplay = sbDisplay.toString();
    		} // else
    		
    		return sDisplay;
    } // getDisplay()
    
    
    public synchronized void updateStatus(final String sStatus) {
    		// Keep m_iMaxItems status items.
    		
    		final StringBuffer sbDelete = new StringBuffer("delete from " + m_sTable + " where log_id in (");

    		int iSize = size();
    		// With the default cap of 20 and 20 rows, 20 - 20 + 1 = 1 oldest row is removed before
    		// the insert, keeping 20; with 25 rows, 6 go, again leaving 20 after the insert.
    		if (iSize >= m_iMaxItems) {
           		doReadAction("select log_id from " + m_sTable + " order by log_date limit " + Integer.toString(iSize - m_iMaxItems + 1), null,
        					new DbReadAction() {
        					
        							public void executeAction(SQLiteDatabase db, Cursor cursor) {
        								while (cursor.moveToNext()) {
        									sbDelete.append(cursor.getString(0));
        									if (cursor.isLast() == false)
        										sbDelete.append(", ");
        								} // while
        							} // executeAction()
        						}, "updateStatus");
        			sbDelete.append(")");
    		} // if
    		
    		doWriteAction(new DbWriteAction() {
    		
    						public void executeAction(SQLiteDatabase db) {
    							// Below the cap the id list was never filled, so the delete is
    							// skipped; the delete and the insert share one write action.
    							if (sbDelete.toString().endsWith("where log_id in (") == false)
    								db.execSQL(sbDelete.toString());
    							
    							ContentValues values = new ContentValues();
    							values.put("log_date", AmcStore.getDateTimeString(new Date()));
    							values.put("message", sStatus);
    							db.insertOrThrow(m_sTable, null, values);  							
    						} // executeAction()
    					}, "updateStatus");
    } // updateStatus()
	
} // StatusStore class
