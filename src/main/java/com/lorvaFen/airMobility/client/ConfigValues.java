package com.lorvaFen.airMobility.client;

/**
 * Key/value store for settings, keyed by the ConfigValueKeys names.
 */
public interface ConfigValues
{
    public String getValue (String a_sKey);
    public void setValue (String a_sKey, String a_sValue);
}
