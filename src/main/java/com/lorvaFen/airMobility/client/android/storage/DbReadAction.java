/*
 * Callback that doReadAction runs with the open database and its query cursor.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface DbReadAction
{
	public void executeAction(SQLiteDatabase db, Cursor cursor);
}
