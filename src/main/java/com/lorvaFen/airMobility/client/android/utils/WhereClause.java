/*
 * Builds an SQL-style where clause as a list of conditions, which toString joins with " and "
 * after a leading "where ". A nested clause is added through trim, which drops that prefix and
 * adds no parentheses. Its conditions therefore join the outer ones directly.
 */
package com.lorvaFen.airMobility.client.android.utils;

import java.util.ArrayList;
import java.util.List;

public class WhereClause 
{
	protected List<String> m_clauseList = new ArrayList<String>();
	
	public WhereClause()
	{
		
	}
	
	public WhereClause (WhereClause whereClause)
	{
		append(whereClause);
	}
	
	public WhereClause (String sSubClause)
	{
		append(sSubClause);
	}
	
	public WhereClause (String sValue1, String sComparator, String sValue2)
	{
		append(sValue1, sComparator, sValue2);
	}
	
	public int getClauseCount()
	{
		return m_clauseList == null ? 0 : m_clauseList.size();
	}
	
	public void append(WhereClause whereClause)
	{
		/**
		 * We append a whereClause trimmed but not inner parantheses
		 */
		if (!whereClause.isEmpty())
		{
			m_clauseList.add(whereClause.trim());
		}
	}
	
	public void append(String sValue1, String sComparator, String sValue2)
	{
		// Each part is trimmed and joined with one space, so ("x ", "=", " 1") gives "x = 1".
		m_clauseList.add (sValue1.trim() + " " + sComparator.trim() + " " + sValue2.trim());
	}
	
	public void append(String sSubClause)
	{
		m_clauseList.add(sSubClause.trim());
	}
	
	public String trim()
	{
		String sWhere = toString();
		if (sWhere.toLowerCase().startsWith("where "))
		{
			sWhere = sWhere.substring(6);
		}
		return sWhere;
	}
	
	/**
	 * Example: the conditions "a = 1" and "b = 2" give "where a = 1 and b = 2", while an empty
	 * list gives "" rather than a bare "where ".
	 */
	public String toString()
	{
		if (!isEmpty())
		{
			StringBuffer sbWhereClause = new StringBuffer ("where ");
			for (int iClause = 0; iClause < m_clauseList.size(); iClause++)
			{
				sbWhereClause.append(m_clauseList.get(iClause));
				if (iClause < m_clauseList.size() -1)
				{
					sbWhereClause.append(" and ");
				}
			}
			return sbWhereClause.toString();
		}
		else
		{
			return "";
		}
	}
	
	public boolean isEmpty()
	{
		return m_clauseList == null || m_clauseList.isEmpty();
	}
}
