/*
 * Queues form submissions in SQLite until they are sent: addItem inserts an OutboxItem and returns
 * the new row id, getFirstItem and getItemIdList walk the queue by ascending item_id, and
 * removeItem or removeItems drop rows once handled. Every public method is synchronized and runs
 * its SQL through the doReadAction or doWriteAction callbacks. Results leave a read callback
 * through a final holder object, because the anonymous class can only capture final locals.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OutboxStore extends AmcStore {

    public OutboxStore(Context context) {
        super(context, "amc_outbox.db", "amc_outbox", 1);
    }

    	/**
    	 * item_id is not set, so SQLite assigns it as the integer primary key; the id returned is
    	 * whatever doWriteActionWithReturnInsertId reports for this insert.
    	 */
    	public synchronized Integer addItem(final OutboxItem item) {
        return doWriteActionWithReturnInsertId(
                new DbWriteAction() {
                        public void executeAction(SQLiteDatabase db) {
                            Log.d("XXX", "Submitting outbox item.");
                            ContentValues contentValues = new ContentValues();
                            
                            contentValues.put("submission_xml", item.getSubmissionXml());
                            contentValues.put("submission_url", item.getUrl());
                            // Times go in as decimal strings, e.g. 90000 becomes "90000", which
                            // getItem and getFirstItem turn back into a long with Long.parseLong.
                            contentValues.put("start_time", Long.toString(item.getStartTime()));
                            contentValues.put("end_time", Long.toString(item.getEndTime()));

                            // insertOrThrow raises an SQLException instead of returning -1 when
                            // the insert fails.
                            db.insertOrThrow(m_sTable, null, contentValues);
                            
                            Log.d("XXX", "Outbox item inserted.");
                        } // executeAction()
                },
                "addItem"
        );

    }
    
    /**
     * Returns ids in ascending order; an empty table gives an empty list, not null.
     */
    public synchronized List<Integer> getItemIdList() {
        final List<Integer> itemIdList = new ArrayList<Integer>();

        doReadAction(
                "select item_id from " + m_sTable + " order by item_id",
                null,
                new DbReadAction() {
                    public void executeAction(SQLiteDatabase db, Cursor cursor) {
                            while (cursor.moveToNext())
                                    itemIdList.add(Integer.valueOf(cursor.getInt(0)));
                    } // executeAction()
                },
                "getItemIdList"
        );
        return itemIdList;
    }

    	/**
    	 * Returns null when no row has this id.
    	 */
    	public synchronized OutboxItem getItem(final int iItemId) {
        final ReturnItem ri = new ReturnItem();

        doReadAction(
                "select item_id, submission_xml, submission_url, start_time, end_time from " + m_sTable + " where item_id = " + Integer.toString(iItemId),
                null,
                new DbReadAction() {
                	public void executeAction(SQLiteDatabase db, Cursor cursor) {
                		if (cursor.moveToFirst()) {
                			OutboxItem item = new OutboxItem();
                			
                			// The id column is read back as text, so an item_id of 12 becomes
                			// "12".
                			item.setItemId(cursor.getString(0));
                			item.setSubmissionXml(cursor.getString(1));
                			item.setUrl(cursor.getString(2));
                			item.setStartTime(Long.parseLong(cursor.getString(3)));
                			item.setEndTime(Long.parseLong(cursor.getString(4)));
                			
                			ri.m_item = item;
                		}
                    } // executeAction()
                },
                "getItem"
        );
        return ri.m_item;
    }

    /**
     * Returns the row with the lowest item_id, or null when the outbox is empty.
     */
    public synchronized OutboxItem getFirstItem() {
    	final ReturnItem ri = new ReturnItem();

        doReadAction(
                "select item_id, submission_xml, submission_url, start_time, end_time from " + m_sTable + " order by item_id limit 1",
                null,
                new DbReadAction() {
                	public void executeAction(SQLiteDatabase db, Cursor cursor) {
                		if (cursor.moveToFirst()) {
                			OutboxItem item = new OutboxItem();
                			
                			item.setItemId(cursor.getString(0));
                			item.setSubmissionXml(cursor.getString(1));
                			item.setUrl(cursor.getString(2));
                			item.setStartTime(Long.parseLong(cursor.getString(3)));
                			item.setEndTime(Long.parseLong(cursor.getString(4)));

                			ri.m_item = item;
                		}
                    } // executeAction()
                },
                "getFirstItem"
        );
        return ri.m_item;
    }
    
    /**
     * Deleting an id that has no row changes nothing.
     */
    public synchronized void removeItem(final int iItemId) {
        doWriteAction(
                        new DbWriteAction() {
                                public void executeAction(SQLiteDatabase db) {
                                        db.execSQL("delete from " + m_sTable + " where item_id = " + Integer.toString(iItemId));
                                } // executeAction()
                        },
                        "removeItem"
        );
    }

    
    /**
     * Builds one delete for all ids; for [3, 7] the statement is "delete from amc_outbox where
     * item_id in (3, 7)", with a comma after every id but the last.
     */
    public synchronized void removeItems(List<Integer> itemIdList) {
        StringBuffer sbDelete = new StringBuffer("delete from ");
        sbDelete.append(m_sTable);
        sbDelete.append(" where item_id in (");

        for (int iItem = 0; iItem < itemIdList.size(); iItem++) {
            Integer itemId = itemIdList.get(iItem);

            sbDelete.append(itemId.toString());
            if (iItem < itemIdList.size()-1)
                sbDelete.append(", ");
        }
        sbDelete.append(")");

        final String sDelete = sbDelete.toString();

        doWriteAction(
                        new DbWriteAction() {
                                public void executeAction(SQLiteDatabase db) {
                                        db.execSQL(sDelete);
                                } // executeAction()
                        },
                        "removeItems"
        );
}

    
    @Override
    protected String[] getCreateCommands() {
            // start_time and end_time are text columns, which is why the reads parse them back to
            // long.
            return new String[] {
                            "create table " + m_sTable + " (item_id integer primary key, submission_xml text, submission_url text, start_time text, end_time text)",
            };
    }

    protected class ReturnItem {
            public OutboxItem m_item = null;
    } // ReturnItem class
	
} // OutboxStore class
