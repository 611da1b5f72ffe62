/*
 * Status log for the outbox, kept in amc_outbox_status.db under table amc_outbox_status.
 */
package com.lorvaFen.airMobility.client.android.storage;

import android.content.Context;

public class OutboxStatusStore extends StatusStore {

	public OutboxStatusStore(Context context) {
		super(context, "outbox");
	}

}
