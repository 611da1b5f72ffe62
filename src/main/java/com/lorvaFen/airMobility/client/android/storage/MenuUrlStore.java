/*
 * Store whose database, table and version all come from the caller; it supplies no create
 * statements.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.Context;

public class MenuUrlStore extends AmcStore {
	public MenuUrlStore(Context context, String sDatabase, String sTable, int iVersion) {
		super(context, sDatabase, sTable, iVersion);
	}

	@Override
	protected String[] getCreateCommands() {
		return null;
	}

}
