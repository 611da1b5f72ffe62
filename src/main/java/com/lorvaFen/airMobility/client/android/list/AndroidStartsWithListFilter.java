/*
 * Serializes a starts-with list filter by writing its attribute table, active flag, starting text
 * and data tag type after the default data, then reading them back in the same order.
 */
package com.lorvaFen.airMobility.client.android.list;

import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.list.StartsWithListFilter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

public class AndroidStartsWithListFilter
	extends StartsWithListFilter
	implements Serializable
{
	public AndroidStartsWithListFilter()
	{
	}


	public AndroidStartsWithListFilter(Hashtable attrValueTable)
	{
		super(attrValueTable);
	}


	private void writeObject (java.io.ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(m_attrValueTable);
		out.writeObject(m_isActive);
		out.writeObject(m_sStartingText);
		out.writeObject(m_sDataTagType);
	}

	/**
	 * The attribute table is rebuilt through AppUtils.makeHashtable, and the second value read is
	 * cast to Boolean to match the flag written second.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		m_attrValueTable = AppUtils.makeHashtable(in.readObject());
		m_isActive = (Boolean)in.readObject();
		m_sStartingText = (String)in.readObject();
		m_sDataTagType = (String)in.readObject();
	}
	
	
}
