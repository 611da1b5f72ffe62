/*
 * Gives the Android client a serializable validation requirement, passing values, comparator and
 * check type unchanged to ValidationRequirement's constructor.
 */
package com.lorvaFen.airMobility.client.android;

import com.lorvaFen.airMobility.client.ValidationRequirement;

import java.io.Serializable;

public class AndroidValidationRequirement extends ValidationRequirement implements Serializable
{
    public AndroidValidationRequirement(String[] saValues,
                                        String sComparator,
                                        String sCheckType)
    {
        super(saValues, sComparator, sCheckType);
    }
}
