/*
 * Keeps string settings as key/value rows in one SQLite table, using AmcStore's locked read and
 * write actions. setValue replaces a row by deleting its key and inserting anew, while getValue
 * and getKeys read through cursors and gather results into objects the callbacks can reach.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfigValuesStore extends AmcStore
{
	public ConfigValuesStore(Context context)
	{
		super(context, "amc_config_values.db", "amc_config_value", 1);
	}
	
	protected String[] getCreateCommands()
	{
		return new String[] {"create table amc_config_value (cf_key text primary key, cf_value text)"};
	}
	
	public synchronized List getKeys()
	{
		final List keyList = new ArrayList();
		
		doReadAction("select cf_key from amc_config_value", null, new DbReadAction()
		{
			public void executeAction(SQLiteDatabase db, Cursor cursor)
			{
				while(cursor.moveToNext())
				{
					String sKey = cursor.getString(0);
					if(!StringUtils.isEmpty(sKey)) keyList.add(sKey);
				}
			}
		}, "getKeys"); 
		
		return keyList;
	}
	
	public synchronized void setValue(final String sKey, final String sValue)
	{
		// Empty keys or values are ignored, so a stored value cannot be cleared through this
		// method.
		if(StringUtils.isEmpty(sKey) || StringUtils.isEmpty(sValue)) return;
		
		doWriteAction(new DbWriteAction()
		{
			public void executeAction(SQLiteDatabase db)
			{
				// Deleting first keeps cf_key unique; otherwise insertOrThrow would fail on the
				// primary key for an existing key.
				db.execSQL("delete from " + m_sTable + " where cf_key = ?", new Object[] {sKey});
				
				ContentValues values = new ContentValues();
				values.put("cf_key", sKey);
				values.put("cf_value", sValue);
				
				db.insertOrThrow(m_sTable, null, values);
			}
		}, "setValue");
	}
	
	public synchronized String getValue(String sKey)
	{
		// The anonymous callback can only capture final locals, so the result goes into a field of
		// this holder; it stays null for an empty key, a missing row or an empty stored value.
		final KeyValue kv = new KeyValue();
		
		if(!StringUtils.isEmpty(sKey))
		{
			doReadAction("select cf_value from amc_config_value where cf_key = ?", new String[] {sKey}, new DbReadAction()
			{
				public void executeAction(SQLiteDatabase db, Cursor cursor)
				{
					if(cursor.moveToFirst())
					{
						String sCfValue = cursor.getString(0);
						if(!StringUtils.isEmpty(sCfValue)) kv.m_sValue = sCfValue;
					}
				}
			}, "getValue"); 
		}
		
		return kv.m_sValue;
	}
	
	protected class KeyValue
	{
		public String m_sValue;
	}
}
