package com.lorvaFen.airMobility.client.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

public class DocumentTest {

	@Test
	public void readsServerReplyByPathWithAttributesAndText() throws Exception {
		Document doc = new Document();
		doc.initialize("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- reply -->\n"
				+ "<AirMobilityServerMessage>\n"
				+ "  <UserInfo firstName=\"Ann\" lastName=\"O&apos;Lee &amp; Co\"/>\n"
				+ "  <ClientMessage>Tom &amp; Jerry &#65;<![CDATA[ <b>&amp;</b>]]><Ignored>child</Ignored></ClientMessage>\n"
				+ "  <Forms><Form id=\"101\"/><Form id=\"102\" command=\"remove\"/></Forms>\n"
				+ "  <Forms><Form id=\"103\"/></Forms>\n"
				+ "  <ProcessingResult submissionId=\"7\"><Message>OK</Message></ProcessingResult>\n"
				+ "</AirMobilityServerMessage>\n");

		// The path collects Form elements under both Forms elements, in document order, which
		// gives 3.
		NodeList forms = doc.getNodeList("/AirMobilityServerMessage/Forms/Form");
		assertEquals(3, forms.size());
		assertEquals("101", forms.getNode(0).getAttribute("id"));
		assertNull(forms.getNode(0).getAttribute("command"));
		assertEquals("remove", forms.getNode(1).getAttribute("command"));
		assertEquals("103", forms.getNode(2).getAttribute("id"));
		// A path that matches nothing gives an empty list, not null, and so does a path with the
		// wrong root.
		assertEquals(0, doc.getNodeList("/AirMobilityServerMessage/ProcessingError/ErrorMessage").size());
		assertEquals(0, doc.getNodeList("/Other/Forms").size());

		Node user = doc.getNodeList("/AirMobilityServerMessage/UserInfo").getNode(0);
		// &apos; and &amp; are decoded in attribute values.
		assertEquals("O'Lee & Co", user.getAttribute("lastName"));
		Node message = doc.getNodeList("/AirMobilityServerMessage/ClientMessage").getNode(0);
		// Text and CDATA are joined: entities in the text are decoded (&#65; gives A), CDATA is
		// kept as written, and the child element's text is left out.
		assertEquals("Tom & Jerry A <b>&amp;</b>", message.getCData());

		Node result = doc.getRootNode().getFirstChildNode("ProcessingResult");
		assertEquals("OK", result.getFirstChildNode("Message").getCData());
		// Element names are matched case-sensitively.
		assertNull(result.getFirstChildNode("message"));
		assertEquals(2, doc.getRootNode().getAllChildNodes("Forms").size());

		// Callers add entries to the table (FieldAttribute overrides); the node stays as parsed.
		Hashtable attributes = result.getAllAttributes();
		assertEquals("7", attributes.get("submissionId"));
		attributes.put("submissionId", "8");
		assertEquals("7", result.getAttribute("submissionId"));
	}

	@Test
	public void positionsSplicePhotosIntoSubmissionAsOutboxServiceDoes() throws Exception {
		String sXml = "<?xml version=\"1.0\"?>\r\n<AirMobilityClientMessage>\r\n"
				+ "\t<DataSubmission formId=\"101\">\r\n"
				+ "\t\t<Field templateId=\"1\" id=\"2\"><Value><Photo recordId=\"7\" order=\"1\"/>"
				+ "<Photo recordId=\"8\" order=\"2\" ></Photo></Value></Field>\r\n"
				+ "\t</DataSubmission>\r\n</AirMobilityClientMessage>";
		Document doc = new Document();
		doc.initialize(sXml);

		NodeList photos = doc.getNodeList("/AirMobilityClientMessage/DataSubmission/Field/Value/Photo");
		StringBuffer sbSent = new StringBuffer();
		int iLastEndPos = 0;
		for (int i = 0; i < photos.size(); i++) {
			Node photo = photos.getNode(i);
			// The start position is the photo's '<' and the end position its last '>', hence the
			// +1. Both the self-closing form and the open/close form are covered.
			sbSent.append(sXml.substring(iLastEndPos, photo.getNodeStartPos()));
			sbSent.append("<Photo order=\"" + photo.getAttribute("order") + "\">B64-" + photo.getAttribute("recordId") + "</Photo>");
			iLastEndPos = photo.getNodeEndPos() + 1;
		}
		// Copies the rest of the message after the last photo.
		sbSent.append(sXml.substring(iLastEndPos));

		assertEquals(sXml.replace("<Photo recordId=\"7\" order=\"1\"/>", "<Photo order=\"1\">B64-7</Photo>")
				.replace("<Photo recordId=\"8\" order=\"2\" ></Photo>", "<Photo order=\"2\">B64-8</Photo>"),
				sbSent.toString());
		Node field = doc.getNodeList("/AirMobilityClientMessage/DataSubmission/Field").getNode(0);
		// getNodeAsString returns the source text from "<Field" through "</Field>"; 8 is the
		// length of "</Field>".
		assertEquals(sXml.substring(sXml.indexOf("<Field"), sXml.indexOf("</Field>") + 8), field.getNodeAsString());
	}

	@Test
	public void malformedXmlThrows() {
		// The inputs are a mismatched end tag, an unclosed element, an unquoted attribute, an
		// undefined entity, two roots and an empty string.
		String[] saBad = {"<a><b></a>", "<a>", "<a x=1/>", "<a>&nbsp;</a>", "<a/><b/>", ""};
		for (int i = 0; i < saBad.length; i++) {
			try {
				new Document().initialize(saBad[i]);
				fail("accepted: " + saBad[i]);
			} catch (Exception e) {
			}
		}
	}
}
