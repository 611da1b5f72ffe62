package com.lorvaFen.airMobility.client.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Used to store a list of previously entered values for a field.  Automatically
 * purges older values.
 *
 */
public class WhittledValuesStore extends AmcStore {

	/**
	 * Creates an object for storing previously entered values for a field.
	 * @param context the context
	 */
	public WhittledValuesStore(Context context) {
		super(context, "amc_whittled_values.db", "amc_whittled_value", 1);
	}

	@Override
	protected String[] getCreateCommands() {

		String[] sCreatetables = new String[] {
			"create table amc_whittled_value (wv_key text, wv_value text, add_date text, primary key (wv_key, wv_value))",
			"create index i1_amc_whittled_value on amc_whittled_value (wv_key)",
			"create index i2_amc_whittled_value on amc_whittled_value (add_date)"
		};

		return sCreatetables;
	}

	public synchronized void addWhittledValue(String sKey, String sValue) {
		this.addWhittledValue(sKey, new String[] {sValue});
	}

	/**
	 * Adds whittled values to the database.
	 * @param sKey the key value, of the form <form-id>_<field-id>
	 * @param saValues the array of values
	 */
	public synchronized void addWhittledValue(final String sKey, final String[] saValues) {

		if (saValues != null && saValues.length > 0) {
			DbWriteAction action = new DbWriteAction() {

				@Override
				public void executeAction(SQLiteDatabase db) {

					for (int iValue = 0; iValue < saValues.length; iValue++) {
						String sValue = saValues[iValue];
						// Deleting any existing row first keeps the (wv_key, wv_value) primary key
						// unique, so a re-entered value is reinserted with a fresh add_date
						// instead of failing.
						db.execSQL("delete from " + "amc_whittled_value"
								+ " where wv_key = ? and wv_value = ?",
								new Object[] {sKey, sValue});
						ContentValues cvValues = new ContentValues();
						cvValues.put("wv_key", sKey);
						cvValues.put("wv_value", sValue);
						// The add date is what purgeExpiredEntries compares against, so re-adding
						// a value restarts its retention window.
						cvValues.put("add_date", AmcStore.getDateTimeString(new Date(System.currentTimeMillis())));
						db.insertOrThrow(m_sTable, null, cvValues);
					}
				}
			};
			this.doWriteAction(action, "addWhittledValue");
		}
	}

	/**
	 * Removes values known to be expired.
	 */
	public synchronized void purgeExpiredEntries() {

		Calendar cal = Calendar.getInstance();
		// Values older than three days before now are treated as expired.
		cal.add(Calendar.DATE, -3);
		final String sCompareDate = AmcStore.getDateTimeString(cal.getTime());
		DbWriteAction action = new DbWriteAction() {

			@Override
			public void executeAction(SQLiteDatabase db) {
				// The comparison is a plain string comparison on add_date, so it only orders
				// correctly if getDateTimeString produces text that sorts in time order.
				db.execSQL("delete from " + "amc_whittled_value" + " where add_date < '" + sCompareDate + "'");
			}
		};
		this.doWriteAction(action, "purgeExpiredEntries");
	}

	/**
	 * Removes all whittled values for a form.
	 * @param iFormId the form id
	 */
	public synchronized void removeValuesForForm(final long iFormId) {

		DbWriteAction action = new DbWriteAction() {

			@Override
			public void executeAction(SQLiteDatabase db) {
				// Keys have the form <form-id>_<field-id>; the underscore is escaped, since in LIKE
				// it would match any character and form 1 would also match the keys of form 12.
				db.execSQL("delete from " + "amc_whittled_value" + " where wv_key like ? escape '\\'",
						new Object[] {Long.toString(iFormId) + "\\_%"});
			}
		};
		this.doWriteAction(action, "removeValuesForForm");
	}

	/**
	 * Gets a list of whittled values.
	 * @param sKey the key for the field
	 * @return a Vector containing the list of whittled values
	 */
	public synchronized Vector getWhittledValueList(String sKey) {

		// Expired values are purged before every read, so callers never see entries older than
		// three days.
		this.purgeExpiredEntries();
		final Vector valueList = new Vector();
		DbReadAction action = new DbReadAction() {
			@Override
			public void executeAction(SQLiteDatabase db, Cursor cursor) {
				while (cursor.moveToNext()) {
					String sValue = cursor.getString(0);
					// Empty or null stored values are skipped, so the list may be shorter than the
					// number of rows.
					if (!StringUtils.isEmpty(sValue))
						valueList.add(sValue);
				}
			}
		};
		this.doReadAction("select wv_value from " + "amc_whittled_value"
				+ " where wv_key = ?"
				+ " order by wv_value", new String[] {sKey}, action, "getWhittledValueList");

		return valueList;
	}
}
