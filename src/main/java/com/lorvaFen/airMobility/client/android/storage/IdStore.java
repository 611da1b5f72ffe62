/*
 * Persists one id string in a one-column SQLite table, with setId replacing whatever was stored
 * and getId reading back the first row.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvaFen.airMobility.client.utils.StringUtils;

public class IdStore extends AmcStore
{
	public IdStore(Context context)
	{
		super(context, "amc_id.db", "amc_id", 1);
	}

	protected String[] getCreateCommands()
	{
		return(new String[]{"create table amc_id (id_value text)"});
	}

	public synchronized String getId()
	{
		final ReturnId ri = new ReturnId();
		DbReadAction dra = new DbReadAction()
			{
				public void executeAction(SQLiteDatabase database, Cursor cursor)
				{
					if(cursor.moveToFirst() == true)
					{
						String sIdValue = cursor.getString(0);
						// A null or empty value, like an empty table, leaves m_sId null, and getId
						// returns that null.
						if(!StringUtils.isEmpty(sIdValue))
							ri.m_sId = sIdValue;
					}
				}
			};
		this.doReadAction("select id_value from amc_id", null, dra, "getId");

		return(ri.m_sId);
	}

	public synchronized void setId(final String sId)
	{
		DbWriteAction dwa = new DbWriteAction()
			{
				public void executeAction(SQLiteDatabase database)
				{
					// Deleting first keeps at most one row, so getId sees the value most recently
					// set.
					database.delete(m_sTable, null, null);
					database.execSQL("insert into amc_id (id_value) values (?)", new Object[]{sId});
				}
			};
		this.doWriteAction(dwa, "setId");
	}

	/**
	 * Holder that lets the anonymous read callback pass its result out to getId.
	 */
	protected class ReturnId
	{
		public String m_sId;
	}

}
