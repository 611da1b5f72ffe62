package com.lorvaFen.airMobility.client.xml;

import java.util.Vector;

/**
 * Nodes in document order, as returned by Document.getNodeList and Node.getAllChildNodes.
 */
public class NodeList {

	private Vector m_nodes;

	NodeList(Vector nodes) {
		// The Vector is kept as given, not copied.
		m_nodes = nodes;
	}

	public int size() {
		return m_nodes.size();
	}

	public Node getNode(int iIndex) {
		// An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
		return (Node) m_nodes.elementAt(iIndex);
	}
}
