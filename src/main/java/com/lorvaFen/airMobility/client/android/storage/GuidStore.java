/*
 * Persists one GUID string in a one-column SQLite table: setGuid clears the table and inserts the
 * new value, and getGuid reads back the first row.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GuidStore extends AmcStore
{
	public GuidStore(Context context)
	{
		super(context, "amc_guid.db", "amc_guid", 1);
	}

	protected String[] getCreateCommands()
	{
		return(new String[]{"create table amc_guid (guid_value text)"});
	}

	public synchronized String getGuid()
	{
		final List<String> guid = new ArrayList<String>();
		DbReadAction dra = new DbReadAction()
			{
				public void executeAction(SQLiteDatabase database, Cursor cursor)
				{
					if(cursor.moveToFirst() == true)
					{
						String sGuidValue = cursor.getString(0);
						// A null or empty stored value counts as no GUID, and so does an empty
						// table; getGuid then returns null.
						if(!StringUtils.isEmpty(sGuidValue))
							guid.add(sGuidValue);
					}
				}
			};
		this.doReadAction("select guid_value from amc_guid", null, dra, "getGuid");

		return((guid.isEmpty() == false) ? guid.get(0) : null);
	}

	public synchronized void setGuid(final String sGuid)
	{
		DbWriteAction dwa = new DbWriteAction()
			{
				public void executeAction(SQLiteDatabase database)
				{
					// Clearing first keeps the table at one row; the value is bound as a parameter
					// rather than spliced into the SQL text.
					database.delete(m_sTable, null, null);
					database.execSQL("insert into amc_guid (guid_value) values (?)", new Object[]{sGuid});
				}
			};
		this.doWriteAction(dwa, "setGuid");
	}

}
