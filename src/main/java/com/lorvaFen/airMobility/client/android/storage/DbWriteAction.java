/*
 * Callback that the write helpers run with an open writable database.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.database.sqlite.SQLiteDatabase;

public interface DbWriteAction
{
	public void executeAction(SQLiteDatabase db);
}
