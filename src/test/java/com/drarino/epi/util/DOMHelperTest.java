/*
 * Exercises DOMHelper: walking child elements, reading text, attributes and child content,
 * building and serializing an ERROR result, escaping, and the Latin-1 writer DOMHelperIsoLation1.
 */
package com.drarino.epi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DOMHelperTest {

	private static Document parse(String strXml) throws Exception {
		return DOMHelper.getDocumentBuilder().parse(new InputSource(new StringReader(strXml)));
	}

	@Test
	public void readsAndBuildsAnErrorResult() throws Exception {
		Document doc = parse("<reply count=\"2\"><!-- note --><skip/><item>a<b>x</b><![CDATA[&c]]></item></reply>");
		Element root = doc.getDocumentElement();
		Element item = DOMHelper.getFirstChildElement(root, "item");
		// Only the item's direct text and CDATA count; the text of the nested b element is left
		// out.
		assertEquals("a&c", DOMHelper.getTextContent(item));
		// The comment is passed over, so the first element is skip, and the wildcard * finds item
		// after it.
		assertEquals(item, DOMHelper.getNextSiblingElement(DOMHelper.getFirstChildElement(root, DOMHelper.ALL), "*"));
		assertNull(DOMHelper.getNextSiblingElement(item, "*"));
		assertEquals(2, DOMHelper.extractIntAttributeValue(root, "count"));

		Element error = doc.createElement("ERROR");
		DOMHelper.createErrorResult(doc, error, -1, "flow 7", "a<b", false);
		// The MESSAGE text has its < escaped, and with false the RETRY element reads ABORT.
		assertEquals("<ERROR><CODE>-1</CODE><CONTEXT>flow 7</CONTEXT><MESSAGE>a&lt;b</MESSAGE>"
				+ "<RETRY>ABORT</RETRY></ERROR>", DOMHelper.serialize(error));
		assertEquals("flow 7", DOMHelper.getChildAndContent(error, "CONTEXT"));
	}

	@Test
	public void isoLation1WritesBytesInLatin1() throws Exception {
		Element elem = parse("<n>\u00e4</n>").getDocumentElement();
		ByteArrayOutputStream utf8 = new ByteArrayOutputStream();
		DOMHelper.writeNode(utf8, elem);
		ByteArrayOutputStream latin1 = new ByteArrayOutputStream();
		DOMHelperIsoLation1.writeNode(latin1, elem);
		// The character is two bytes in UTF-8 but one in ISO-8859-1, so the byte arrays tell the
		// two writers apart.
		assertArrayEquals("<n>\u00e4</n>".getBytes("UTF-8"), utf8.toByteArray());
		assertArrayEquals("<n>\u00e4</n>".getBytes("ISO-8859-1"), latin1.toByteArray());
		// serialize returns a String, so no byte encoding shows in its result.
		assertEquals("<n>\u00e4</n>", DOMHelperIsoLation1.serialize(elem));
	}

	@Test
	public void eachEscapeRowReplacesOnlyItsCharacters() throws Exception {
		String[] expected = {
			"x&<\">'",
			"x&amp;&lt;&quot;&gt;&apos;",
			"x&amp;&lt;&quot;>'",
			"x&amp;&lt;\">'"
		};
		int[] flags = {DOMHelper.NoEscapes, DOMHelper.StdEscapes, DOMHelper.AttrEscapes, DOMHelper.CharEscapes};
		for (int i = 0; i < flags.length; i++) {
			StringWriter writer = new StringWriter();
			DOMHelper.writeEscaped(writer, "x&<\">'", flags[i]);
			// Rows in order: no escaping, all five characters, the attribute set of &, < and ",
			// and the character-data set of & and <.
			assertEquals(expected[i], writer.toString());
		}
	}

	@Test
	public void missingChildAndMissingAttributes() throws Exception {
		Element root = parse("<r><empty/></r>").getDocumentElement();
		// An absent child and an empty one both give the empty string.
		assertEquals("", DOMHelper.getChildAndContent(root, "absent"));
		assertEquals("", DOMHelper.getChildAndContent(root, "empty"));
		try {
			// Each typed reader is expected to throw NumberFormatException when the attribute is
			// missing.
			DOMHelper.extractIntAttributeValue(root, "n");
			fail();
		} catch (NumberFormatException e) {
		}
		try {
			DOMHelper.extractLongAttributeValue(root, "n");
			fail();
		} catch (NumberFormatException e) {
		}
		try {
			DOMHelper.extractDoubleAttributeValue(root, "n");
			fail();
		} catch (NumberFormatException e) {
		}
	}
}
