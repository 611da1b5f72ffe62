/*
 * Serializes a list field data set by writing its five inherited fields in a fixed order and
 * reading them back in that order. It also exposes the display texts of the current list as an
 * ArrayList of strings.
 */
package com.lorvaFen.airMobility.client.android.list;

import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class AndroidListFieldDataSet
	extends ListFieldDataSet
	implements Serializable
{
	public AndroidListFieldDataSet()
	{
	}
	
	private void writeObject (java.io.ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(m_sCurrentKey);
		out.writeObject(m_sDefaultKey);
		out.writeObject(m_listTable);
		out.writeObject(m_commandList);
		out.writeObject(m_filterList);
	}

	/**
	 * The order must match writeObject: two key strings, then the list table rebuilt with
	 * makeHashtable, then the command and filter lists rebuilt with makeVector.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		m_sCurrentKey = (String)in.readObject();
		m_sDefaultKey = (String)in.readObject();
		m_listTable = AppUtils.makeHashtable(in.readObject());
		m_commandList = AppUtils.makeVector(in.readObject());
		m_filterList = AppUtils.makeVector(in.readObject());
	}
	
	/**
	 * Returns an empty list when there is no current list; otherwise the current list must be an
	 * AndroidListItemCollection, or the cast throws ClassCastException.
	 */
	public ArrayList<String> getArrayList()
	{
	    ArrayList<String> listItems = new ArrayList<String>();
	    
        AndroidListItemCollection list = (AndroidListItemCollection)getCurrentList();
        
        if (list != null)
        {
            listItems = list.getArrayList();
        }
	    
	    return listItems;
	}

}
