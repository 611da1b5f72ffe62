/*
 * Queues GPS fixes in a local SQLite table until they are sent. addGpsFixData appends a row,
 * getFixesToSend returns the oldest batch, and removeItems deletes the fixes that were handled.
 * Each public method is synchronized on the store, so a fetch and a delete from different threads
 * do not interleave. Timestamps are stored as decimal text and parsed back to long. Optional
 * values that are empty are stored as null and left unset when read.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvaFen.airMobility.client.android.gps.GpsFixData;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GpsStore extends AmcStore
{
	/**
	 * Upper bound on how many fixes one getFixesToSend call returns.
	 */
	public static final int MAX_ITEMS_PER_SEND = 200;
	public static final int MAX_ITEMS = 25000;

	public GpsStore(Context context)
	{
		super(context, "amc_gps.db", "amc_gps", 1);
	}

	protected String[] getCreateCommands()
	{
		// fix_id is an integer primary key, so SQLite assigns it on insert as one above the
		// largest id present; ordering by it therefore returns the remaining fixes oldest first.
		return(new String[]{"create table " + this.m_sTable + " (fix_id integer primary key, fix_time text, latitude text, longitude text, altitude text, speed text, course text, reported_info text)"});
	}

	public synchronized List<GpsFixData> getFixesToSend()
	{
		final List<GpsFixData> fixes = new ArrayList<GpsFixData>();
		DbReadAction dra = new DbReadAction()
			{
				public void executeAction(SQLiteDatabase database, Cursor cursor)
				{
					while(cursor.moveToNext() == true)
					{
						GpsFixData fixData = new GpsFixData();
						fixData.setFixId(cursor.getLong(0));
						// fix_time holds the Long.toString value written by addGpsFixData.
						fixData.setTimestamp(Long.parseLong(cursor.getString(1)));
						fixData.setLatitude(cursor.getString(2));
						fixData.setLongitude(cursor.getString(3));

						String sAltitude = cursor.getString(4);
						String sSpeed = cursor.getString(5);
						String sCourse = cursor.getString(6);
						String sReportedInfo = cursor.getString(7);

						if(StringUtils.isEmpty(sAltitude) == false)
							fixData.setAltitude(sAltitude);

						if(StringUtils.isEmpty(sSpeed) == false)
							fixData.setSpeed(sSpeed);

						if(StringUtils.isEmpty(sCourse) == false)
							fixData.setCourse(sCourse);

						if(StringUtils.isEmpty(sReportedInfo) == false)
							fixData.setReportedInfo(sReportedInfo);

						fixes.add(fixData);
					}
				}
			};
		this.doReadAction("select fix_id, fix_time, latitude, longitude, altitude, speed, course, reported_info from " + this.m_sTable +
											" order by fix_id limit " + Integer.toString(MAX_ITEMS_PER_SEND), null, dra, "getFixesToSend");

		return(fixes);
	}

	/**
	 * Builds one statement such as "delete from ... where fix_id in (3, 4, 5)" from the fix ids,
	 * so passing the list from getFixesToSend deletes exactly that batch. An empty list yields "in
	 * ()".
	 */
	public synchronized void removeItems(List<GpsFixData> fixes)
	{
		StringBuffer sbDelete = new StringBuffer();
		sbDelete.append("delete from ");
		sbDelete.append(this.m_sTable);
		sbDelete.append(" where fix_id in (");

		for(int iFix = 0; iFix < fixes.size(); iFix++)
		{
			GpsFixData fixData = fixes.get(iFix);
			sbDelete.append(fixData.getFixId());
			if(iFix < (fixes.size() - 1))
				sbDelete.append(", ");
		}
		sbDelete.append(")");

		final String sDelete = sbDelete.toString();

		DbWriteAction dwa = new DbWriteAction()
			{
				public void executeAction(SQLiteDatabase database)
				{
					database.execSQL(sDelete);
				}
			};
		this.doWriteAction(dwa, "removeItems");
	}

	public synchronized void addGpsFixData(final GpsFixData fixData)
	{
		DbWriteAction dwa = new DbWriteAction()
			{
				public void executeAction(SQLiteDatabase database)
				{
					ContentValues cv = new ContentValues();
					cv.put("fix_time", Long.toString(fixData.getTimestamp()));
					cv.put("latitude", fixData.getLatitude());
					cv.put("longitude", fixData.getLongitude());
					if(StringUtils.isEmpty(fixData.getAltitude()) == false)
						cv.put("altitude", fixData.getAltitude());
					if(StringUtils.isEmpty(fixData.getSpeed()) == false)
						cv.put("speed", fixData.getSpeed());
					if(StringUtils.isEmpty(fixData.getCourse()) == false)
						cv.put("course", fixData.getCourse());
					if(StringUtils.isEmpty(fixData.getReportedInfo()) == false)
						cv.put("reported_info", fixData.getReportedInfo());

					// fix_id is left out so SQLite supplies it; insertOrThrow raises an exception
					// instead of quietly skipping a failed insert.
					database.insertOrThrow(m_sTable, null, cv);
				}
			};
		doWriteAction(dwa, "addGpsFixData");
	}

}
