/*
 * Adds whittle operations to the keyed list contract: collecting values to remove, removing them,
 * and selecting a choice set by key.
 */
package com.lorvaFen.airMobility.client.list;

import java.util.Vector;

public interface KeyedIndexedList extends KeyedList {

	public abstract void setValueFromList();

	public abstract void removeWhittledValues();

	public abstract void addToWhittleValueList(String sRemoveValue);

	public abstract Vector getWhittledValueList();

	public abstract boolean isWhittleMode();

	public abstract void selectChoiceSet(String sKey);

}
