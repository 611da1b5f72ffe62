/*
 * Makes an indexed list item Java-serializable by handling its inherited state by hand.
 * writeObject writes eight inherited fields in a fixed order after the default data, and
 * readObject reads them back in that same order, rebuilding the tables through
 * AppUtils.makeHashtable.
 */
package com.lorvaFen.airMobility.client.android.list;

import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.list.IndexedListItem;

import java.io.IOException;
import java.io.Serializable;

public class AndroidIndexedListItem
	extends IndexedListItem
	implements Serializable
{
	public AndroidIndexedListItem()
	{
	}

	public AndroidIndexedListItem(String sIdValue, String sDisplayText)
	{
		super(sIdValue, sDisplayText);
	}

	public AndroidIndexedListItem(String sIdValue, String sDisplayText, String sType)
	{
		super(sIdValue, sDisplayText, sType);
	}

	/**
	 * The class declares no fields of its own, so defaultWriteObject adds nothing here and the
	 * explicit writes carry all the state, with m_sIdValue last.
	 */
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
		out.writeObject(m_sIdValue);
	}

	/**
	 * The reads must mirror writeObject exactly; reordering either side assigns the wrong values
	 * or throws ClassCastException on the String casts.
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
		m_sIdValue = (String)in.readObject();
	}
	
	
}
