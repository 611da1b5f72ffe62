package com.lorvaFen.airMobility.client.android.storage;

import android.content.Context;

public class GpsStatusStore extends StatusStore
{
	public GpsStatusStore(Context context)
	{
		// Passes "gps" to StatusStore, and keeps 40 items instead of its 20.
		super(context, "gps");
		m_iMaxItems = 40;
	}

}
