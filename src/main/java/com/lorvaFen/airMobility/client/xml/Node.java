package com.lorvaFen.airMobility.client.xml;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a parsed Document. It keeps the source text and its own position in it, so the
 * element can be given back exactly as it was written.
 */
public class Node {

	/**
	 * Every node of one document holds the same whole source text, so positions index into the
	 * full document, not into this element.
	 */
	private String m_sSource;
	private String m_sName;
	/**
	 * One value per name: setting an attribute again replaces the earlier value. Hashtable takes
	 * no null name or value.
	 */
	private Hashtable m_attributes = new Hashtable();
	private Vector m_children = new Vector();
	/**
	 * Text from several appendCData calls is joined in call order with nothing between the pieces.
	 */
	private StringBuffer m_sbCData = new StringBuffer();
	private int m_iStartPos;
	/**
	 * Index of the closing '>' itself. It stays 0 until setEndPos is called, so getNodeAsString
	 * needs setEndPos first.
	 */
	private int m_iEndPos;

	Node(String sSource, String sName, int iStartPos) {
		m_sSource = sSource;
		m_sName = sName;
		m_iStartPos = iStartPos;
	}

	String getName() {
		return m_sName;
	}

	void setAttribute(String sName, String sValue) {
		m_attributes.put(sName, sValue);
	}

	void addChild(Node child) {
		m_children.addElement(child);
	}

	void appendCData(String sText) {
		m_sbCData.append(sText);
	}

	void setEndPos(int iEndPos) {
		m_iEndPos = iEndPos;
	}

	/**
	 * Returns the decoded attribute value, or null when the attribute is absent.
	 */
	public String getAttribute(String sName) {
		return (String) m_attributes.get(sName);
	}

	/**
	 * Returns the element's own text, with entities decoded and CDATA sections unwrapped. Text
	 * inside child elements is not included; an element without text gives "".
	 */
	public String getCData() {
		return m_sbCData.toString();
	}

	/**
	 * Returns the direct children with the given name, in document order.
	 */
	public NodeList getAllChildNodes(String sName) {
		Vector matches = new Vector();
		for (int i = 0; i < m_children.size(); i++) {
			Node child = (Node) m_children.elementAt(i);
			if (child.m_sName.equals(sName)) {
				matches.addElement(child);
			}
		}
		return new NodeList(matches);
	}

	/**
	 * Returns the first direct child with the given name, or null.
	 */
	public Node getFirstChildNode(String sName) {
		for (int i = 0; i < m_children.size(); i++) {
			Node child = (Node) m_children.elementAt(i);
			if (child.m_sName.equals(sName)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns a copy of the attributes, name to decoded value; callers add entries to it.
	 */
	public Hashtable getAllAttributes() {
		// The clone is a new table, so entries a caller adds never reach this node. The String
		// values are shared, not copied.
		return (Hashtable) m_attributes.clone();
	}

	/**
	 * Returns the element exactly as it appears in the source, from its '<' to its last '>'.
	 */
	public String getNodeAsString() {
		// The end index is inclusive, so one is added for substring's exclusive end: start 4 and
		// end 9 give the six characters 4 to 9.
		return m_sSource.substring(m_iStartPos, m_iEndPos + 1);
	}

	/**
	 * Index in the source of the '<' that opens the element.
	 */
	public int getNodeStartPos() {
		return m_iStartPos;
	}

	/**
	 * Index in the source of the '>' that closes the element (inclusive: the text after the
	 * element starts at getNodeEndPos() + 1).
	 */
	public int getNodeEndPos() {
		return m_iEndPos;
	}
}
