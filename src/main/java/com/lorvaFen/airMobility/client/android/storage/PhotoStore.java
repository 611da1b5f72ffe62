/*
 * Tracks photo files kept in the app's private file storage: each row holds a file name, the form
 * it was taken for, the outbox item it was saved with (null until saved), and a save date.
 * addPhoto registers a file for a form, markSaved later ties photos to an outbox item, and every
 * remove method funnels into purge, which deletes the files on disk and then their rows. onUpgrade
 * moves version 1 data into the version 2 table that adds form_id.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvaFen.airMobility.client.android.utils.WhereClause;

import java.io.File;
import java.util.Date;
import java.util.List;

public class PhotoStore extends AmcStore {

    public PhotoStore(Context context) {
        super(context, "am_photo.db", "am_photo", 2);
    }

    /**
     * Returns {file name, outbox item id or null, save date as a Date}, or null when no row has
     * this id.
     */
    public synchronized Object[] getPhoto(final int iPhotoId) {
        final PhotoInfo pi = new PhotoInfo();

        doReadAction(
                "select file_name, outbox_item_id, save_date from " + m_sTable + " where photo_id = " + Integer.toString(iPhotoId),
                null,
                new DbReadAction() {
                        public void executeAction(SQLiteDatabase db, Cursor cursor) {
                                if (cursor.moveToFirst()) {
                                        String sFileName = cursor.getString(0);
                                        // Checking isNull first keeps an unsaved photo's outbox id
                                        // as null rather than a number.
                                        Integer outboxItemId = cursor.isNull(1) ? null : Integer.valueOf(cursor.getInt(1));
                                        Date date = AmcStore.parseDateTimeString(cursor.getString(2));
    
                                        pi.m_oaInfo = new Object[] {sFileName, outboxItemId, date};
                                }
                        }
                },
                "getPhoto"
        );

        return pi.m_oaInfo;
    } // getPhoto()

    public synchronized void updateFileName(final int iPhotoId, final String sFileName) {
            doWriteAction(
                            new DbWriteAction() {
                                    public void executeAction(SQLiteDatabase db) {
                                        // Arguments are bound, so a file name containing quotes
                                        // needs no escaping.
                                        Object[] bindArgs = new Object[] {sFileName, iPhotoId};
                                            db.execSQL("update " + m_sTable + " set file_name = ? where photo_id = ?", bindArgs);
                                    } // executeAction()
                            },
                            "updateFileName"
            );
    } // updateFileName()
    
    /**
     * outbox_item_id is left null, which marks the photo as not yet saved, and removePhotosForForm
     * relies on that; save_date is required by the table and is set to now.
     */
    public synchronized Integer addPhoto(final String sFileName, final String sFormId) {
        return doWriteActionWithReturnInsertId(
                        new DbWriteAction() {
                        	public void executeAction(SQLiteDatabase db) {
                        		ContentValues contentValues = new ContentValues();
                        		contentValues.put("file_name", sFileName);
                        		contentValues.put("form_id", sFormId);
                        		contentValues.put("save_date", AmcStore.getDateTimeString(new Date()));
                        		db.insertOrThrow(m_sTable, null, contentValues);
                        	} // executeAction()
                        },
                        "addPhoto"
        );
    } // addPhoto()

    /**
     * Does nothing for a null or empty list; otherwise every listed photo gets the same outbox
     * item id and the same timestamp, all within one write action.
     */
    public synchronized void markSaved(final List<Integer> photoIdList, final Integer outboxItemIdInteger) {
        if (photoIdList != null && photoIdList.isEmpty() == false)
            doWriteAction(
                            new DbWriteAction() {
                                    public void executeAction(SQLiteDatabase db) {
                                            String sDate = AmcStore.getDateTimeString(new Date());

                                            for (int iPhoto = 0; iPhoto < photoIdList.size(); iPhoto++) {
                                                    Integer photoIdInteger = photoIdList.get(iPhoto);
                                                        Object[] oaBindArgs = new Object[] {outboxItemIdInteger, sDate, photoIdInteger};
                                                    // The table name is written out literally here; it
                                                    // matches the one passed to the constructor.
                                                    db.execSQL("update am_photo set outbox_item_id = ?, save_date = ? where photo_id = ?", oaBindArgs);
                                            } // for
                                    } // executeAction()
                            },
                            "markSaved"
            );
    } // markSaved()
    
    /**
     * Works in two passes: a read selects the matching rows, deleting each photo's file and
     * collecting its id, then one write deletes those rows. The clause's text is appended directly
     * after the table name.
     */
    public synchronized void purge(WhereClause whereClause) {
        final StringBuffer sbDelete = new StringBuffer("delete from ");
        sbDelete.append(m_sTable);
        sbDelete.append(" where photo_id in (");

        doReadAction("select photo_id, file_name from " + m_sTable + " " + whereClause.toString(), null,
                        new DbReadAction() {
                                public void executeAction(SQLiteDatabase db, Cursor cursor) {
                                        while (cursor.moveToNext()) {
                                                sbDelete.append(cursor.getString(0));
                                                    // isLast keeps the comma off the final id, so rows 4
                                                    // and 9 give "... photo_id in (4, 9".
                                                    if (cursor.isLast() == false) {
                                                        sbDelete.append(", ");
                                                    }
                                                
                                                // getFileStreamPath resolves the name inside the
                                                // app's private files directory; a file that is
                                                // already gone is skipped.
                                                File imageFile = m_context.getFileStreamPath(cursor.getString(1));
                                                if (imageFile.exists())
                                                    imageFile.delete();
                                        } // while
                                }
                        },
                        "purge");

        // If no row matched, the buffer still ends with the open list, so the delete is skipped
        // rather than run with an empty list.
        if (!sbDelete.toString().endsWith("where photo_id in (")) {
            sbDelete.append(")");
    
            doWriteAction(
                            new DbWriteAction() {
                                    public void executeAction(SQLiteDatabase db) {
                                            db.execSQL(sbDelete.toString());
                                    } // executeAction()
                            },
                            "purge"
            );
        } // if
    } // purge()

    public synchronized void removePhoto(int iPhotoId) {
        purge(new WhereClause("photo_id = " + Integer.toString(iPhotoId)));
    } // removePhoto()
    
    public synchronized void removePhotosForForm(String sFormId) {
        WhereClause whereClause = new WhereClause("outbox_item_id is null");	// Not removing any saved photos.
        // String.valueOf turns a null form id into the text "null", and quotes are doubled, so
        // "a'b" is matched as 'a''b'.
        whereClause.append("form_id = '" + String.valueOf(sFormId).replace("'", "''") + "'");
        
        purge(whereClause);
    } // removePhotosForForm()
    
    public synchronized void removePhotosForOutboxItemId(int iOutboxItemId) {
        purge(new WhereClause("outbox_item_id = " + Integer.toString(iOutboxItemId)));
    } // removePhotosForOutboxItemId()
    
    /**
     * Builds a clause such as "photo_id in (2, 5)" for [2, 5]; an empty list skips purge entirely.
     */
    public synchronized void removePhotos(List<Integer> photoIdList) {
    		if (photoIdList.isEmpty() == false) {
    	        StringBuffer sbWhere = new StringBuffer("photo_id in (");
    	        for (int iPhoto = 0; iPhoto < photoIdList.size(); iPhoto++) {
	    	            Integer photoId = photoIdList.get(iPhoto);
	
	    	            sbWhere.append(photoId.toString());
	    	            if (iPhoto < photoIdList.size()-1)
	    	                sbWhere.append(", ");
    	        } // for
    	        sbWhere.append(")");
    	        
    	        purge(new WhereClause(sbWhere.toString()));
    		} // if
    } // removePhotos()
    
    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled here; other version pairs go to the
        // superclass.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("drop table if exists amc_temp_photo");
            // The four old columns are parked in a temp table because the table must be dropped
            // and recreated to gain form_id.
            db.execSQL("create temp table amc_temp_photo (photo_id integer, file_name text, outbox_item_id integer, save_date text)");
            db.execSQL("insert into amc_temp_photo select photo_id, file_name, outbox_item_id, save_date from " + m_sTable);
    
            db.execSQL("drop table " + m_sTable);
            onCreate(db);
    
            // The select lists columns in the new table's order, with form_id last and null for
            // every existing photo.
            db.execSQL("insert into " + m_sTable + " select photo_id, file_name, outbox_item_id, save_date, null as form_id from amc_temp_photo");
            
            db.execSQL("drop table if exists amc_temp_photo");
        }
        else
            super.onUpgrade(db, oldVersion, newVersion);
    } // onUpgrade()

    @Override
    protected String[] getCreateCommands() {
            // The two indexes cover the outbox_item_id and form_id lookups that the remove methods
            // use.
            return new String[] {
                            "create table " + m_sTable + " (photo_id integer primary key, file_name text not null, outbox_item_id integer, save_date text not null, form_id text)",
                        "create index i1_" + m_sTable + " on " + m_sTable + " (outbox_item_id)",
                        "create index i2_" + m_sTable + " on " + m_sTable + " (form_id)",
            };
    }

    protected class PhotoInfo {
            public Object[] m_oaInfo = null;
    } // PhotoInfo class
} // PhotoStore class
