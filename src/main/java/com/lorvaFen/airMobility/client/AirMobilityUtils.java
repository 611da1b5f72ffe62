package com.lorvaFen.airMobility.client;

/**
 * Holds shared constants for the client.
 */
public class AirMobilityUtils
{
    /**
     * Identifier type name. It is not final, so any code can reassign it.
     */
    public static String TEN_DIGIT_PHONE_ID_TYPE = "TEN_DIGIT_PHONE";
}
