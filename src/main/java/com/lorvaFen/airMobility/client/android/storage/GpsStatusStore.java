package com.lorvaFen.airMobility.client.android.storage;

import android.content.Context;

public class GpsStatusStore extends StatusStore
{
	/**
	 * This field hides any field of the same name in StatusStore; it does not override it.
	 */
	protected int m_iMaxItems = 40;

	public GpsStatusStore(Context context)
	{
		// Passes "gps" to StatusStore.
		super(context, "gps");
	}

}
