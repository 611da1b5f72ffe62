package com.lorvaFen.airMobility.client.android;

/**
 * Checked exception for connection failures, with an optional message.
 */
public class ConnectException
    extends Exception
{
    public ConnectException ()
    {
        super ();
    }

    public ConnectException (String a_sMessage)
    {
        super (a_sMessage);
    }
}
