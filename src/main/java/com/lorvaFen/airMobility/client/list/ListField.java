package com.lorvaFen.airMobility.client.list;

/**
 * ListField is the interface that is used by other classes to get at the data set of a list
 * field
 */
public interface ListField {
	/**
	 * Callers read and replace the whole data set through these two methods.
	 */
	public abstract ListFieldDataSet getDataSet();

	public abstract void setDataSet(ListFieldDataSet dataSet);

}
