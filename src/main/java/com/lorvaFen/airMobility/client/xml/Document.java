package com.lorvaFen.airMobility.client.xml;

import java.util.Vector;

import com.lorvaFen.airMobility.client.utils.StringUtils;

/**
 * A small XML reader. initialize() parses the text into Nodes that remember their character
 * positions in it. The XML declaration, processing instructions, comments and a DOCTYPE are
 * skipped; namespaces are not interpreted.
 */
public class Document {

	private Node m_rootNode;

	public Document() {
	}

	/**
	 * Parses the text; malformed XML throws an Exception naming the position of the fault.
	 */
	public void initialize(String sXml) throws Exception {
		// The root is cleared so a Document can be initialized again.
		m_rootNode = null;
		Vector stack = new Vector();
		int iLength = sXml.length();
		int iPos = 0;
		while (iPos < iLength) {
			// The stack holds the open elements. Its top receives text, CDATA and child elements.
			Node current = stack.isEmpty() ? null : (Node) stack.lastElement();
			if (sXml.charAt(iPos) != '<') {
				int iEnd = sXml.indexOf('<', iPos);
				if (iEnd < 0) {
					iEnd = iLength;
				}
				String sText = sXml.substring(iPos, iEnd);
				if (current != null) {
					current.appendCData(decode(sText, iPos));
				} else if (sText.trim().length() > 0) {
					throw new Exception("Text outside the root element at " + iPos + ".");
				}
				iPos = iEnd;
			} else if (sXml.startsWith("<?", iPos)) {
				// The XML declaration and processing instructions are dropped without being
				// checked.
				iPos = indexAfter(sXml, "?>", iPos);
			} else if (sXml.startsWith("<!--", iPos)) {
				iPos = indexAfter(sXml, "-->", iPos);
			} else if (sXml.startsWith("<![CDATA[", iPos)) {
				if (current == null) {
					throw new Exception("CDATA outside the root element at " + iPos + ".");
				}
				int iEnd = indexAfter(sXml, "]]>", iPos);
				// CDATA content is added without entity decoding. 9 is the length of "<![CDATA["
				// and 3 the length of "]]>".
				current.appendCData(sXml.substring(iPos + 9, iEnd - 3));
				iPos = iEnd;
			} else if (sXml.startsWith("<!", iPos)) {
				iPos = skipDoctype(sXml, iPos);
			} else if (sXml.startsWith("</", iPos)) {
				// iEnd is the position of the '>' that closes the end tag. It is recorded as the
				// element's end position.
				int iEnd = indexAfter(sXml, ">", iPos) - 1;
				// The name is trimmed, so "</a >" closes <a>.
				String sName = sXml.substring(iPos + 2, iEnd).trim();
				if (current == null || !current.getName().equals(sName)) {
					throw new Exception("Unexpected </" + sName + "> at " + iPos + ".");
				}
				current.setEndPos(iEnd);
				stack.removeElementAt(stack.size() - 1);
				iPos = iEnd + 1;
			} else {
				// Anything else starting with '<' is read as a start tag.
				iPos = readElement(sXml, iPos, stack);
			}
		}
		// After the loop, every element must be closed and one root must have been seen.
		if (!stack.isEmpty()) {
			throw new Exception("Element <" + ((Node) stack.lastElement()).getName() + "> is not closed.");
		}
		if (m_rootNode == null) {
			throw new Exception("No root element.");
		}
	}

	/**
	 * Returns every element on an absolute path such as "/AirMobilityServerMessage/Forms/Form",
	 * in document order; no match gives an empty list.
	 */
	public NodeList getNodeList(String sPath) {
		String[] saNames = StringUtils.split(sPath, '/');
		Vector matches = new Vector();
		// saNames[0] is the empty part before the leading '/', e.g. "/A/B" splits to {"", "A",
		// "B"}. A path whose first name is not the root's gives no matches.
		if (m_rootNode.getName().equals(saNames[1])) {
			matches.addElement(m_rootNode);
			for (int iName = 2; iName < saNames.length; iName++) {
				Vector nextMatches = new Vector();
				for (int iNode = 0; iNode < matches.size(); iNode++) {
					NodeList children = ((Node) matches.elementAt(iNode)).getAllChildNodes(saNames[iName]);
					for (int iChild = 0; iChild < children.size(); iChild++) {
						nextMatches.addElement(children.getNode(iChild));
					}
				}
				matches = nextMatches;
			}
		}
		return new NodeList(matches);
	}

	public Node getRootNode() {
		return m_rootNode;
	}

	/**
	 * Reads a start tag at iPos with its attributes, attaches the new node and returns the
	 * position after the tag. An open element is pushed on the stack; "<a/>" is complete at once.
	 */
	private int readElement(String sXml, int iPos, Vector stack) throws Exception {
		int iLength = sXml.length();
		int i = iPos + 1;
		// The name runs to the first space, '>' or '/', so "<Form id=..." gives "Form".
		while (i < iLength && !isSpace(sXml.charAt(i)) && sXml.charAt(i) != '>' && sXml.charAt(i) != '/') {
			i++;
		}
		if (i == iPos + 1) {
			throw new Exception("Missing element name at " + iPos + ".");
		}
		Node node = new Node(sXml, sXml.substring(iPos + 1, i), iPos);
		// An element at the top level becomes the root. A second top-level element is an error.
		if (stack.isEmpty()) {
			if (m_rootNode != null) {
				throw new Exception("Second root element at " + iPos + ".");
			}
			m_rootNode = node;
		} else {
			((Node) stack.lastElement()).addChild(node);
		}

		while (true) {
			while (i < iLength && isSpace(sXml.charAt(i))) {
				i++;
			}
			if (i >= iLength) {
				throw new Exception("Unterminated tag at " + iPos + ".");
			}
			if (sXml.charAt(i) == '>') {
				// Only an open element is pushed. It is popped by its matching end tag.
				stack.addElement(node);
				return i + 1;
			}
			if (sXml.startsWith("/>", i)) {
				// The end position is the '>' of "/>", as for an end tag in initialize.
				node.setEndPos(i + 1);
				return i + 2;
			}
			int iNameStart = i;
			// An attribute name stops at a space, '=', '>' or '/'.
			while (i < iLength && !isSpace(sXml.charAt(i)) && "=>/".indexOf(sXml.charAt(i)) < 0) {
				i++;
			}
			String sName = sXml.substring(iNameStart, i);
			while (i < iLength && isSpace(sXml.charAt(i))) {
				i++;
			}
			if (sName.length() == 0 || i >= iLength || sXml.charAt(i) != '=') {
				throw new Exception("Malformed attribute at " + iNameStart + ".");
			}
			i++;
			while (i < iLength && isSpace(sXml.charAt(i))) {
				i++;
			}
			if (i >= iLength || (sXml.charAt(i) != '"' && sXml.charAt(i) != '\'')) {
				throw new Exception("Unquoted attribute value at " + i + ".");
			}
			// The value ends at the next quote of the same kind, so 'a"b' is a valid value.
			int iValueEnd = sXml.indexOf(sXml.charAt(i), i + 1);
			if (iValueEnd < 0) {
				throw new Exception("Unterminated attribute value at " + i + ".");
			}
			node.setAttribute(sName, decode(sXml.substring(i + 1, iValueEnd), i + 1));
			i = iValueEnd + 1;
		}
	}

	/**
	 * Skips "<!DOCTYPE ...>", including an internal subset in brackets.
	 */
	private static int skipDoctype(String sXml, int iPos) throws Exception {
		int iDepth = 0;
		for (int i = iPos + 2; i < sXml.length(); i++) {
			char c = sXml.charAt(i);
			// Brackets are counted so that a '>' inside the internal subset does not end the
			// DOCTYPE.
			if (c == '[') {
				iDepth++;
			} else if (c == ']') {
				iDepth--;
			} else if (c == '>' && iDepth == 0) {
				return i + 1;
			}
		}
		throw new Exception("Unterminated declaration at " + iPos + ".");
	}

	/**
	 * Returns the position just after the next sEnd from iPos.
	 */
	private static int indexAfter(String sXml, String sEnd, int iPos) throws Exception {
		int iEnd = sXml.indexOf(sEnd, iPos);
		if (iEnd < 0) {
			throw new Exception("Missing \"" + sEnd + "\" after " + iPos + ".");
		}
		return iEnd + sEnd.length();
	}

	/**
	 * Replaces the predefined entities and character references, e.g. "a &amp; b &#65;" gives
	 * "a & b A". iPos is the text's position in the source, for the error message.
	 */
	private static String decode(String sText, int iPos) throws Exception {
		// Text without '&' is returned as it is.
		if (sText.indexOf('&') < 0) {
			return sText;
		}
		StringBuffer sb = new StringBuffer(sText.length());
		int i = 0;
		while (i < sText.length()) {
			char c = sText.charAt(i);
			if (c != '&') {
				sb.append(c);
				i++;
				continue;
			}
			// The ';' is looked for anywhere after the '&', so "&a b;" reads the entity "a b" and
			// fails as unknown.
			int iEnd = sText.indexOf(';', i);
			if (iEnd < 0) {
				throw new Exception("Unterminated entity at " + (iPos + i) + ".");
			}
			String sEntity = sText.substring(i + 1, iEnd);
			if (sEntity.equals("amp")) {
				sb.append('&');
			} else if (sEntity.equals("lt")) {
				sb.append('<');
			} else if (sEntity.equals("gt")) {
				sb.append('>');
			} else if (sEntity.equals("quot")) {
				sb.append('"');
			} else if (sEntity.equals("apos")) {
				sb.append('\'');
			} else if (sEntity.startsWith("#x")) {
				// A malformed number such as "&#x;" or "&#1a;" throws NumberFormatException, not
				// the positioned message.
				sb.appendCodePoint(Integer.parseInt(sEntity.substring(2), 16));
			} else if (sEntity.startsWith("#")) {
				sb.appendCodePoint(Integer.parseInt(sEntity.substring(1)));
			} else {
				throw new Exception("Unknown entity &" + sEntity + "; at " + (iPos + i) + ".");
			}
			i = iEnd + 1;
		}
		return sb.toString();
	}

	private static boolean isSpace(char c) {
		// Only these four XML whitespace characters count as space.
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}
}
