package com.lorvaFen.airMobility.client.android.nfc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 
 * The ParsedNdefRecord interface must be implemented in any class deriving from
 * parsed NDEF record classes. When processing an Android-discovered NDEF record
 * we want to determine whether any subclass wants to handle the payload.
 * Otherwise, we use a parent class (i.e. UriRecord, TextRecord).
 */
public interface ParsedNdefRecord 
{
    /**
     * Returns a view representing this record.
     * 
     * @param activity Activity calling the method
     */
    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset);
    
    
    /**
     * Returns a string representation of this record's value.
     * 
     */
    public String getValue();
}
