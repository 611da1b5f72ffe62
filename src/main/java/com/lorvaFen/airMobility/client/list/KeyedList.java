package com.lorvaFen.airMobility.client.list;

/**
 * KeyedList is the interface for ListField objects that have the ability to have multiple
 * different choice sets/collections and select between them based on the key set by another
 * field (or fields) on the form
 */
public interface KeyedList extends ListField {
	/**
	 * enables the fields to recheck its keys and update its list based on those keys
	 */
	public abstract void updateChoices();

	/**
	 * The populate step comes before any lookup of choices by key.
	 */
	public abstract void populateList();

	/**
	 * True when the field has no choices to show.
	 */
	public abstract boolean isEmpty();
}
