/*
 * Base class for SQLite-backed stores. Each subclass supplies its database name, table, schema
 * version and create statements, and reads or writes through DbReadAction and DbWriteAction
 * callbacks. Every such call takes a fair single-permit semaphore keyed by the subclass's class
 * name, so all instances of one subclass take turns. The call then opens the database and runs the
 * callback, and in nested finally blocks closes the database and releases the permit. While a call
 * waits or runs, its description is published to ACRA so error reports show pending database
 * opens.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;

public abstract class AmcStore 
{
	/**
	 * One semaphore per store class name, created on first request; callers key it by
	 * getClass().getName(), so all instances of a subclass share it.
	 */
	protected static Map<String, Semaphore> m_semaphoreMap = new HashMap<String, Semaphore>();
	/**
	 * Per class, what the pending or running database call is doing; entries are removed on
	 * release and the map is republished after each change.
	 */
	protected static Map<String, String> m_lastAccessMap = new HashMap<String, String>();
	
	public static final String DATE_FORMAT = "yyyy/MM/dd";
	public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	public static final String STRING_DATA_TYPE = "string";
	public static final String NUMERIC_DATA_TYPE = "number";
	
	protected String m_sDatabase;
	protected String m_sTable;
	protected int m_iVersion;
	protected String m_sTag = getClass().getSimpleName();
	/**
	 * Built in a field initializer, where getClass() already returns the concrete subclass, so the
	 * URI ends with that subclass's simple name.
	 */
	protected Uri m_contentUri = Uri.parse("content://com.lorvaFen.airMobility.client.android/" + getClass().getSimpleName());
	protected Context m_context;
	protected DatabaseHelper m_dbHelper;
	protected String[] m_saKeyFields;
	protected String[] m_saKeyFieldTypes;
	
	public AmcStore(Context context, String sDatabase, String sTable, int iVersion)
	{
		m_context = context;
		m_sDatabase = sDatabase;
		m_sTable = sTable;
		m_iVersion = iVersion;
		m_dbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Synchronized so two threads asking for the same new class name cannot create two semaphores;
	 * fairness grants permits in arrival order.
	 */
	protected static synchronized Semaphore getSemaphore(String sClassName)
	{
		Semaphore semaphore = m_semaphoreMap.get(sClassName);
		
		if(semaphore == null) 
		{
			semaphore = new Semaphore(1, true);
			m_semaphoreMap.put(sClassName, semaphore);
		}
		
		return semaphore;
	}
	
	/**
	 * Waits up to 30 seconds for the store's permit without holding the class lock, so that
	 * releaseAccess can run meanwhile; only the access information is updated under the lock.
	 */
	protected static void acquireAccess(String sClassName, String sDescription)
	{
		boolean isAcquired;
		
		try
		{
			synchronized (AmcStore.class)
			{
			m_lastAccessMap.put(sClassName, "ATTEMPTING - " + sDescription + " (" + AmcStore.getDateTimeString(new Date()) + ")");
			putAccessInfo();
			}
			
			// Returns false after 30 seconds without a permit; an InterruptedException here is
			// wrapped by the catch below.
			isAcquired = AmcStore.getSemaphore(sClassName).tryAcquire(30, TimeUnit.SECONDS);
			
			synchronized (AmcStore.class)
			{
			m_lastAccessMap.put(sClassName, sDescription + " (" + AmcStore.getDateTimeString(new Date()) + ")");
			putAccessInfo();
			}
		}
		catch(Throwable t)
		{
			throw new RuntimeException("Failed to open local database (" + sClassName + ").", t);
		}
		
		if(!isAcquired) throw new RuntimeException("Failed to open local database (" + sClassName + ").");
	}
	
	protected static synchronized void releaseAccess(String sClassName)
	{
		Semaphore semaphore = AmcStore.getSemaphore(sClassName);
		
		if(semaphore != null) semaphore.release();
		
		m_lastAccessMap.remove(sClassName);
		putAccessInfo();
	}
	
	/**
	 * Joins entries as "class - description" separated by "~~~~", e.g. two stores give "A - Read:
	 * x (time)~~~~B - Write: y (time)"; every caller holds the AmcStore class lock while the map
	 * is iterated.
	 */
	protected static void putAccessInfo()
	{
		StringBuffer sbAccess = new StringBuffer();
		
		for(Iterator<String> iter = m_lastAccessMap.keySet().iterator(); iter.hasNext();)
		{
			String sKey = iter.next();
			String sValue = m_lastAccessMap.get(sKey);
			
			sbAccess.append(sKey);
			sbAccess.append(" - ");
			sbAccess.append(sValue);
			
			if(iter.hasNext()) sbAccess.append("~~~~");
		}
		
		ACRA.getErrorReporter().putCustomData("openDatabaseCalls", sbAccess.toString());
	}
	
	/**
	 * The instance lock serializes calls on this object and the class permit serializes instances;
	 * the cursor closes before the database, and the permit is released even if closing fails.
	 */
	protected synchronized void doReadAction(String sSql, String[] saSelectionArgs, DbReadAction action, String sDescription)
	{
		SQLiteDatabase db = null;

		// Called before the try, so a failed acquire throws without reaching the finally that
		// would release a permit this call never took.
		AmcStore.acquireAccess(getClass().getName(), "Read: " + sDescription);
		
		try 
		{
			db = m_dbHelper.getReadableDatabase();
			
			Cursor cursor = null;
			
			try 
			{
				cursor = db.rawQuery(sSql, saSelectionArgs);
				action.executeAction(db, cursor);
			}
			finally
			{
				if(cursor != null) cursor.close();
			}
		}
		finally 
		{
			try
			{
				if(db != null) db.close();
			}
			finally
			{	
				AmcStore.releaseAccess(getClass().getName());
			}
		}
	}
	
	public synchronized void doWriteAction(DbWriteAction action, String sDescription)
	{
		SQLiteDatabase db = null;
		
		AmcStore.acquireAccess(getClass().getName(), "Write: " + sDescription);
		
		try 
		{
			db = m_dbHelper.getWritableDatabase();
			action.executeAction(db);
		}
		finally 
		{
			try
			{
				if(db != null) db.close();
			}
			finally
			{
				AmcStore.releaseAccess(getClass().getName());
			}
		}
	}
	
	/**
	 * Queries last_insert_rowid() on the same open database right after the action, so the action
	 * must end with the insert whose id is wanted; getInt narrows the rowid to int.
	 */
	public synchronized Integer doWriteActionWithReturnInsertId(DbWriteAction action, String sDescription)
	{
		SQLiteDatabase db = null;
		Integer returnInteger = null;
		
		AmcStore.acquireAccess(getClass().getName(), "Write: " + sDescription);
		
		try 
		{
			db = m_dbHelper.getWritableDatabase();
			action.executeAction(db);
			
			Cursor cursor = null;
			
			try 
			{
				cursor = db.rawQuery("select last_insert_rowid()", null);
				
				if (cursor.moveToFirst()) returnInteger = cursor.getInt(0);
			}
			finally
			{
				if(cursor != null) cursor.close();
			}
		}
		finally 
		{
			try
			{
				if(db != null) db.close();
			}
			finally
			{
				AmcStore.releaseAccess(getClass().getName());
			}
		}
		
		return returnInteger;
	}
	
	/**
	 * SimpleDateFormat keeps mutable state, so each call builds its own instead of sharing one
	 * across threads.
	 */
	public static String getDateString(Date date)
	{
		DateFormat df = new SimpleDateFormat(AmcStore.DATE_FORMAT);			
		return df.format(date);
	}
	
	public static String getDateTimeString(Date date)
	{
		DateFormat df = new SimpleDateFormat(AmcStore.DATE_TIME_FORMAT);
		return df.format(date);
	}
	
	/**
	 * Returns null when sDate does not match DATE_FORMAT or is null, since every exception is
	 * swallowed.
	 */
	public static Date parseDateString(String sDate)
	{
		Date date = null;
		
		try
		{
			DateFormat df = new SimpleDateFormat(AmcStore.DATE_FORMAT);
			date = df.parse(sDate);
		}
		catch(Exception e) {}
		
		return date;
	}
	
	public static Date parseDateTimeString(String sDateTime)
	{
		Date date = null;
		
		try
		{
			DateFormat df = new SimpleDateFormat(AmcStore.DATE_TIME_FORMAT);
			date = df.parse(sDateTime);
		}
		catch(Exception e) {}
		
		return date;
	}
		
	protected abstract String[] getCreateCommands();
	
	/**
	 * Forwards SQLiteOpenHelper callbacks to the outer store, so subclasses change schema setup by
	 * overriding getCreateCommands, onCreate or onUpgrade.
	 */
	protected class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, m_sDatabase, null, m_iVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			AmcStore.this.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			AmcStore.this.onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	/**
	 * Runs the create statements in array order, so a statement that depends on another must come
	 * after it.
	 */
	protected void onCreate(SQLiteDatabase db) 
	{
		String[] saCommands = getCreateCommands();
		
		for(int iCommand = 0; iCommand < saCommands.length; iCommand++)
		{
			db.execSQL(saCommands[iCommand]);
		}
	}

	/**
	 * Drops only m_sTable and then recreates from getCreateCommands, so any version change
	 * discards every stored row.
	 */
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.w(m_sTag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSQL("drop table if exists " + m_sTable);
		onCreate(db);
	}
	
	/**
	 * Opens the database under the instance lock only, without the class permit used by
	 * doReadAction; returns 0 when the query yields no row.
	 */
	public synchronized int size()
	{
		int iSize = 0;
		SQLiteDatabase db = null;
		
		try
		{
			db = m_dbHelper.getReadableDatabase();
			Cursor cursor = null;
			
			try
			{
				cursor = db.rawQuery("select count(*) from " + m_sTable, null);
				if(cursor.moveToFirst()) iSize = cursor.getInt(0);
			}
			finally
			{
				if(cursor != null) cursor.close();
			}
		}
		finally
		{
			if(db != null) db.close();
		}
		
		return iSize;
	}
	
	/**
	 * A null where clause matches all rows, so this deletes the whole table, again under the
	 * instance lock only.
	 */
	public synchronized void clear()
	{
		SQLiteDatabase db = null;
		
		try
		{
			db = m_dbHelper.getWritableDatabase();
			
			db.delete(m_sTable, null, null);
		}
		finally
		{
			if(db != null) db.close();
		}
	}
}
