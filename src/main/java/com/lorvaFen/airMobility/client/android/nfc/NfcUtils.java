package com.lorvaFen.airMobility.client.android.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * NFC helpers.
 */
public class NfcUtils 
{
    // Utility class
    private NfcUtils() 
    {
    }

    
    /**
     * Returns the NDEF messages that a discovered tag intent carries in EXTRA_NDEF_MESSAGES; a tag
     * without NDEF messages gives an empty list.
     */
    public static List<NdefMessage> getMessagesFromIntent(Intent intent) 
    {
        List<NdefMessage> messageList = new ArrayList<NdefMessage>();

        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages != null) 
        {
            for (Parcelable rawMessage : rawMessages) 
            {
                messageList.add((NdefMessage) rawMessage);
            }
        }

        return messageList;
    }
}
