/*
 * Serializes a plain list item by writing seven inherited fields in a fixed order and reading them
 * back in the same order: display text, type, info and four tables. Unlike the indexed item, it
 * carries no id value.
 */
package com.lorvaFen.airMobility.client.android.list;

import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.list.ListItem;

import java.io.IOException;
import java.io.Serializable;

public class AndroidListItem
	extends ListItem
	implements Serializable
{
	public AndroidListItem()
	{
	}


	public AndroidListItem(String sDisplayText)
	{
		super(sDisplayText);
	}


	public AndroidListItem(String sDisplayText, String sType)
	{
		super(sDisplayText, sType);
	}


	private void writeObject (java.io.ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(m_sDisplayText);
		out.writeObject(m_sType);
		out.writeObject(m_sInfo);
		out.writeObject(m_attrTable);
		out.writeObject(m_fieldTable);
		out.writeObject(m_dataTagTable);
		out.writeObject(m_noteListTable);
	}


	/**
	 * Each read matches the write at the same position; the four tables pass through
	 * AppUtils.makeHashtable instead of a direct cast.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		m_sDisplayText = (String)in.readObject();
		m_sType = (String)in.readObject();
		m_sInfo = (String)in.readObject();
		m_attrTable = AppUtils.makeHashtable(in.readObject());
		m_fieldTable = AppUtils.makeHashtable(in.readObject());
		m_dataTagTable = AppUtils.makeHashtable(in.readObject());
		m_noteListTable = AppUtils.makeHashtable(in.readObject());
	}
	
	
}
