/*
 * Keeps a local SQLite table of form indexes, one row per form keyed by its id as text, with the
 * form XML stored in the same row. Reads build AirMobilityFormIndex objects inside DbReadAction
 * callbacks, and writes run inside DbWriteAction callbacks passed to the inherited doReadAction
 * and doWriteAction. Long XML is read back in substr chunks, so no single query row carries a
 * whole document. An import stages incoming forms under "t_"-prefixed ids through addTempIndex.
 * cleanUpAfterImport then either swaps them in for the current forms or drops them, and the
 * listing queries skip the staged rows.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvaFen.airMobility.client.form.AirMobilityFormCollection;
import com.lorvaFen.airMobility.client.form.AirMobilityFormIndex;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows whose form_id starts with "t_" are staging copies; every other row is a live form whose id
 * parses as a long.
 */
public class FormStore extends AmcStore
{
	// The form XML is read back in pieces of at most this many characters per query.
	private int m_iXmlChunkSize = 800000;

	public FormStore(Context context)
	{
		super(context, "amc_form_index.db", "amc_form_index", 1);
	}

	@Override
	protected String[] getCreateCommands()
	{
		// form_id is text so a staged id like "t_42" can sit beside "42"; as the primary key it
		// rejects a second row with the same id, which insertOrThrow turns into an exception.
		// Flags are stored as 1 or 0, and the expiration date as text from AmcStore.getDateString.
		return(new String[]{"create table " + this.m_sTable + " (form_id text primary key, title text, last_update text, is_hidden integer, is_front_loaded integer, expiration_date text, form_xml text)"});
	}

	public AirMobilityFormCollection getFormCollectionWithoutXml()
	{
		final AirMobilityFormCollection formIndexes = new AirMobilityFormCollection();

		DbReadAction dra = new DbReadAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database, Cursor cursor)
				{
					while(cursor.moveToNext() == true)
					{
						String sFormId = cursor.getString(0);

						AirMobilityFormIndex form = new AirMobilityFormIndex();
						// Parsing as a long works here because the query leaves out the "t_"
						// staging rows, whose ids would throw NumberFormatException.
						form.setId(Long.valueOf(sFormId));
						form.setTitle(cursor.getString(1));
						form.setLastUpdate(cursor.getString(2));

						int iIsHidden = cursor.getInt(3);
						// Only a stored 1 counts as true; the writers in this class store 1 or 0.
						form.setHidden((iIsHidden == 1));

						int iIsFrontLoaded = cursor.getInt(4);
						form.setFrontLoaded((iIsFrontLoaded == 1));

						String sExpDate = cursor.getString(5);
						// A null or empty date column leaves the index's expiration date unset.
						if(StringUtils.isEmpty(sExpDate) == false)
							form.setExpirationDate(AmcStore.parseDateString(sExpDate));

						// Don't get the XML here.
						formIndexes.addIndex(form);
					}
				}
			};
		// The pattern excludes every id beginning with 't', which covers all staging rows while
		// numeric live ids never match. Rows come back in text order of form_id, so "10" sorts
		// before "9".
		doReadAction("select form_id, title, last_update, is_hidden, is_front_loaded, expiration_date from " + this.m_sTable +
								" where form_id not like 't_%' order by form_id", null, dra, "getFormCollectionWithoutXml");

		return(formIndexes);
	}

	/**
	 * Same listing as getFormCollectionWithoutXml, but also loads each form's XML with extra chunk
	 * queries on the same database while the outer cursor is still open.
	 */
	public AirMobilityFormCollection getFormCollection()
	{
		final AirMobilityFormCollection formIndexes = new AirMobilityFormCollection();

		DbReadAction dra = new DbReadAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database, Cursor cursor)
				{
					while(cursor.moveToNext() == true)
					{
						String sFormId = cursor.getString(0);

						AirMobilityFormIndex form = new AirMobilityFormIndex();
						form.setId(Long.valueOf(sFormId));
						form.setTitle(cursor.getString(1));
						form.setLastUpdate(cursor.getString(2));
						form.setHidden(cursor.getInt(3) == 1);
						form.setFrontLoaded(cursor.getInt(4) == 1);

						String sExpDate = cursor.getString(5);
						if(StringUtils.isEmpty(sExpDate) == false)
							form.setExpirationDate(AmcStore.parseDateString(sExpDate));

						// length(form_xml) counts characters; a null XML reads back as 0 through
						// getInt, so a null or empty XML leaves the form without XML.
						int iXmlLength = cursor.getInt(6);
						if(iXmlLength > 0)
						{
							int iProcessed = 0;
							int iPos = 1;
							StringBuffer sbXml = new StringBuffer();
							do
							{
								// substr is 1-based, hence iPos starts at 1. For 1,700,000
								// characters and the 800,000 limit, the loop reads 800,000 from 1,
								// 800,000 from 800,001 and 100,000 from 1,600,001, then stops when
								// iProcessed reaches 1,700,000.
								int iThisChunk = Math.min(iXmlLength - iProcessed, m_iXmlChunkSize);
								Cursor xmlCursor = null;
								try
								{
									xmlCursor = database.rawQuery("select substr(form_xml, " + Integer.toString(iPos) + ", " +
																						Integer.toString(iThisChunk) + ") from " + m_sTable + " where form_id = '" + sFormId + "'", null);

									// A missing row aborts the whole read with an exception rather
									// than returning partial XML.
									if(xmlCursor.moveToFirst() == false)
										throw(new RuntimeException("Failed to read XML data from local storage."));

									sbXml.append(xmlCursor.getString(0));
								}
								finally
								{
									// The chunk cursor is closed even when the read throws.
									if(xmlCursor != null)
										xmlCursor.close();
								}

								iProcessed += iThisChunk;
								iPos += iThisChunk;
							}
							while(iProcessed < iXmlLength);
							form.setFormXml(sbXml.toString());
						}

						formIndexes.addIndex(form);
					}
				}
			};
		doReadAction("select form_id, title, last_update, is_hidden, is_front_loaded, expiration_date, length(form_xml) from " + this.m_sTable +
								" where form_id not like 't_%' order by form_id", null, dra, "getFormCollection");

		return(formIndexes);
	}

	/**
	 * Returns one form's XML, or null when no row has this id or its XML is null or empty; the
	 * list only carries the result out of the anonymous callback.
	 */
	public String getFormXml(final long iFormId)
	{
		List<String> xml = new ArrayList<String>();
		DbReadAction dra = new DbReadAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database, Cursor cursor)
				{
					if(cursor.moveToFirst() == true)
					{
						int iXmlLength = cursor.getInt(0);
						if(iXmlLength > 0)
						{
							int iProcessed = 0;
							int iPos = 1;
							StringBuffer sbXml = new StringBuffer();
							do
							{
								int iThisChunk = Math.min(iXmlLength - iProcessed, m_iXmlChunkSize);
								Cursor xmlCursor = null;
								try
								{
									xmlCursor = database.rawQuery("select substr(form_xml, " + Integer.toString(iPos) + ", " +
																						Integer.toString(iThisChunk) + ") from " + m_sTable + " where form_id = '" + Long.toString(iFormId) + "'", null);

									if(xmlCursor.moveToFirst() == false)
										throw(new RuntimeException("Failed to read XML data from local storage."));

									sbXml.append(xmlCursor.getString(0));
								}
								finally
								{
									if(xmlCursor != null)
										xmlCursor.close();
								}

								iProcessed += iThisChunk;
								iPos += iThisChunk;
							}
							while(iProcessed < iXmlLength);
							xml.add(sbXml.toString());
						}
					}
				}
			};
		// Reading only the length first tells the chunk loop how far to go.
		doReadAction("select length(form_xml) from " + this.m_sTable + " where form_id = '" + Long.toString(iFormId) + "'", null, dra, "getFormXml");

		return((xml.isEmpty() == false) ? xml.get(0) : null);
	}

	/**
	 * Only changes an existing row; when no row has this id, the update matches nothing and no row
	 * is created.
	 */
	public void setFormXml(final long iFormId, final String sXml)
	{
		DbWriteAction dwa = new DbWriteAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database)
				{
					ContentValues cv = new ContentValues();
					cv.put("form_xml", sXml);
					database.update(m_sTable, cv, "form_id = '" + Long.toString(iFormId) + "'", null);
				}
			};
		doWriteAction(dwa, "setFormXml");
	}

	/**
	 * Deletes only the live row for this id; a staged "t_" copy of the same form stays.
	 */
	public void removeForm(final long iFormId)
	{
		DbWriteAction dwa = new DbWriteAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database)
				{
					database.execSQL("delete from " + m_sTable + " where form_id = '" + Long.toString(iFormId) + "'");
				}
			};
		doWriteAction(dwa, "removeForm");
	}

	/**
	 * Returns one live form's metadata without its XML, or null when no row matches.
	 */
	public AirMobilityFormIndex getIndex(final long iFormId)
	{
		final ReturnIndex ri = new ReturnIndex();
		DbReadAction dra = new DbReadAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database, Cursor cursor)
				{
					if(cursor.moveToFirst() == true)
					{
						AirMobilityFormIndex index = new AirMobilityFormIndex();
						index.setId(iFormId);
						index.setTitle(cursor.getString(0));
						index.setLastUpdate(cursor.getString(1));

						int iIsHidden = cursor.getInt(2);
						index.setHidden((iIsHidden == 1));

						int iIsFrontLoaded = cursor.getInt(3);
						index.setFrontLoaded((iIsFrontLoaded == 1));

						String sExpDate = cursor.getString(4);
						if(StringUtils.isEmpty(sExpDate) == false)
							index.setExpirationDate(AmcStore.parseDateString(sExpDate));
						ri.m_index = index;
					}
				}
			};
		doReadAction("select title, last_update, is_hidden, is_front_loaded, expiration_date from " + this.m_sTable + " where form_id = '" + Long.toString(iFormId) + "'", null, dra, "getIndex");

		return(ri.m_index);
	}

	/**
	 * Mutable holder so the anonymous callback can hand back its result; m_index stays null when
	 * no row is found.
	 */
	protected class ReturnIndex
	{
		public AirMobilityFormIndex m_index;
	}

	public void addTempIndex(final AirMobilityFormIndex index)
	{
		DbWriteAction dwa = new DbWriteAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database)
				{
					// Delete it before we insert it.
					String sTempFormId = "t_" + Long.toString(index.getId());
					// Deleting first lets a repeated call for the same id replace the staged row
					// instead of failing on the primary key.
					database.execSQL("delete from " + m_sTable + " where form_id = '" + sTempFormId + "'");

					ContentValues cv = new ContentValues();
					cv.put("form_id", sTempFormId);
					cv.put("title", index.getTitle());
					cv.put("last_update", index.getLastUpdate());
					cv.put("is_hidden", (index.isHidden() == true) ? 1 : 0);
					cv.put("is_front_loaded", (index.isFrontLoaded() == true) ? 1 : 0);
					cv.put("form_xml", index.getFormXml());
					// Without an expiration date the column stays null, which the readers treat as
					// no date.
					if(index.getExpirationDate() != null)
						cv.put("expiration_date", AmcStore.getDateString(index.getExpirationDate()));

					database.insertOrThrow(m_sTable, null, cv);
				}
			};
		doWriteAction(dwa, "addTempIndex");
	}

	/**
	 * On success, replaces all live forms with the staged ones; when the method finishes without
	 * an exception, the staged rows are deleted afterwards in either case.
	 */
	public void cleanUpAfterImport(final boolean bSuccess)
	{
		DbWriteAction dwa = new DbWriteAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database)
				{
					// Deleting, copying and renaming share one transaction. If any step throws,
					// endTransaction runs without setTransactionSuccessful, the live forms are
					// rolled back, and the exception skips the final delete, so the staged rows
					// remain.
					if(bSuccess == true)
					{
						database.beginTransaction();
						try
						{
							// Delete the original forms.
							database.execSQL("delete from " + m_sTable + " where form_id not like 't_%'");

							Cursor cursor = null;
							try
							{
								// Rename the temp forms.
								cursor = database.rawQuery("select form_id, title, last_update, is_hidden, is_front_loaded, expiration_date, length(form_xml) from " + m_sTable +
													" where form_id like 't_%' order by form_id", null);

								while(cursor.moveToNext() == true)
								{
									String sTempFormId = cursor.getString(0);
									// Strips the two-character prefix, so "t_42" becomes "42".
									String sPermFormId = sTempFormId.substring(2);

									ContentValues cv = new ContentValues();
									cv.put("form_id", sPermFormId);
									cv.put("title", cursor.getString(1));
									cv.put("last_update", cursor.getString(2));
									cv.put("is_hidden", cursor.getInt(3));
									cv.put("is_front_loaded", cursor.getInt(4));
									cv.put("expiration_date", cursor.getString(5));
									int iXmlLength = cursor.getInt(6);
									// Metadata goes in first; the XML is then rebuilt from the
									// staged row in chunks and written with one update.
									database.insertOrThrow(m_sTable, null, cv);

									if(iXmlLength > 0)
									{
										int iProcessed = 0;
										int iPos = 1;
										StringBuffer sbXml = new StringBuffer();
										do
										{
											int iThisChunk = Math.min(iXmlLength - iProcessed, m_iXmlChunkSize);
											Cursor xmlCursor = null;
											try
											{
												xmlCursor = database.rawQuery("select substr(form_xml, " + Integer.toString(iPos) + ", " +
																									Integer.toString(iThisChunk) + ") from " + m_sTable + " where form_id = '" + sTempFormId + "'", null);

												if(xmlCursor.moveToFirst() == false)
													throw(new RuntimeException("Failed to read XML data from local storage."));

												sbXml.append(xmlCursor.getString(0));
											}
											finally
											{
												if(xmlCursor != null)
													xmlCursor.close();
											}

											iProcessed += iThisChunk;
											iPos += iThisChunk;
										}
										while(iProcessed < iXmlLength);

										ContentValues cv1 = new ContentValues();
										cv1.put("form_xml", sbXml.toString());
										database.update(m_sTable, cv1, "form_id = '" + sPermFormId + "'", null);
									}
								}
							}
							finally
							{
								if(cursor != null)
									cursor.close();
							}
							database.setTransactionSuccessful();
						}
						finally
						{
							database.endTransaction();
						}
					}

					// Runs outside the transaction and also after a failed import, so the staged
					// rows are dropped whether or not they were copied.
					database.execSQL("delete from " + m_sTable + " where form_id like 't_%'");
				}
			};
		doWriteAction(dwa, "cleanUpAfterImport");
	}

	/**
	 * Replaces the whole table, staged rows included, with the given collection under plain
	 * numeric ids; a failed insert, such as a duplicate id, rolls back to the previous contents.
	 */
	public void update(final AirMobilityFormCollection formCollection)
	{
		DbWriteAction dwa = new DbWriteAction()
			{
				@Override
				public void executeAction(SQLiteDatabase database)
				{
					database.beginTransaction();
					try
					{
						database.delete(m_sTable, null, null);

						for(int iIndex = 0; iIndex < formCollection.size(); iIndex++)
						{
							AirMobilityFormIndex index = formCollection.getFormIndex(iIndex);

							ContentValues cv = new ContentValues();
							cv.put("form_id", Long.toString(index.getId()));
							cv.put("title", index.getTitle());
							cv.put("last_update", index.getLastUpdate());
							cv.put("is_hidden", (index.isHidden() == true) ? 1 : 0);
							cv.put("is_front_loaded", (index.isFrontLoaded() == true) ? 1 : 0);
							cv.put("form_xml", index.getFormXml());
							if(index.getExpirationDate() != null)
								cv.put("expiration_date", AmcStore.getDateString(index.getExpirationDate()));

							database.insertOrThrow(m_sTable, null, cv);
						}
						database.setTransactionSuccessful();
					}
					finally
					{
						database.endTransaction();
					}
				}
			};
		doWriteAction(dwa, "update");
	}

}
