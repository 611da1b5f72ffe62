package com.lorvaFen.airMobility.client.list;

/**
 * an extension to ListField for multi-value data.
 */
public interface MultiList extends ListField {

	/**
	 * Implementations decide whether the selection change at iOriginIndex is allowed.
	 */
	public abstract boolean doEitherOrCheck(int iOriginIndex, boolean isSelected);

}
