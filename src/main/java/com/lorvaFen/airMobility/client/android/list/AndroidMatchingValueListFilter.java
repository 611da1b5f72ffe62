/*
 * Serializes a matching-value list filter by writing seven inherited fields in a fixed order and
 * reading them back in that order: attribute table, active flag, match values, source field, both
 * content types and always-show values.
 */
package com.lorvaFen.airMobility.client.android.list;

import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.list.MatchingValueListFilter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

public class AndroidMatchingValueListFilter
	extends MatchingValueListFilter
	implements Serializable
{
	public AndroidMatchingValueListFilter()
	{
	}


	public AndroidMatchingValueListFilter(Hashtable attrValueTable)
	{
		super(attrValueTable);
	}


	private void writeObject (java.io.ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(m_attrValueTable);
		out.writeObject(m_isActive);
		out.writeObject(m_saMatchValues);
		out.writeObject(m_sSourceField);
		out.writeObject(m_sSourceFieldContentType);
		out.writeObject(m_sFilterFieldContentType);
		out.writeObject(m_saAlwaysShow);
	}

	/**
	 * The active flag is read back as a Boolean object and the two string arrays as String[]; any
	 * change to the write order must be mirrored here.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		m_attrValueTable = AppUtils.makeHashtable(in.readObject());
		m_isActive = (Boolean)in.readObject();
		m_saMatchValues = (String[])in.readObject();
		m_sSourceField = (String)in.readObject();
		m_sSourceFieldContentType = (String)in.readObject();
		m_sFilterFieldContentType = (String)in.readObject();
		m_saAlwaysShow = (String[])in.readObject();
	}
	
	
}
