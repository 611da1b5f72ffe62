/*
 * Serializes a list item collection (key, unfiltered and current item lists, command and
 * validation index table) with a fixed write and read order. It also flattens the collection's
 * items into their display texts.
 */
package com.lorvaFen.airMobility.client.android.list;

import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.list.ListItemCollection;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class AndroidListItemCollection
	extends ListItemCollection
	implements Serializable
{
	private void writeObject (java.io.ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(m_sKey);
		out.writeObject(m_unfilteredList);
		out.writeObject(m_list);
		out.writeObject(m_sCommand);
		out.writeObject(m_validationIndexTable);
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		m_sKey = (String)in.readObject();
		m_unfilteredList = AppUtils.makeVector(in.readObject());
		m_list = AppUtils.makeVector(in.readObject());
		m_sCommand = (String)in.readObject();
		m_validationIndexTable = AppUtils.makeHashtable(in.readObject());
	}
	
	/**
	 * Walks indexes 0 to size()-1 through getListItem, so a collection of 3 items yields a
	 * 3-element list of display texts in item order; an empty collection yields an empty list.
	 */
	public ArrayList<String> getArrayList()
	{
		ArrayList<String> list = new ArrayList<String>();
		 
		int iItem = 0;
		 
		while (iItem < size())
		{
			list.add(getListItem(iItem).getDisplayText());
			iItem++;
		}
		 
		return list;
	}
}
