package com.t4l.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import com.t4l.io.ResourceManager;

public class XMLParserTest {

	@Test
	public void readsBackWhatAnXMLSerializableWrites() throws Exception {
		XMLSerializable obj = new XMLSerializable() {
			public void outputXML(PrintStream out, String offset, ResourceManager rm) {
				out.println(offset + "<document internal_version=\"0.2\">");
				out.println(offset + "\t<key>creator</key>");
				out.println(offset + "\t<value>\"Frames 3.1\"</value>");
				out.println(offset + "\t<type>canvas</type>");
				out.println(offset + "\t<child><type>image</type></child>");
				out.println(offset + "</document>");
			}
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new XMLResourceWriter(obj, null).outputResource(bytes);

		XMLTag main = new XMLParser(bytes.toString()).getTags();
		XMLTag document = main.getTag("document");
		assertEquals("0.2", document.getAttribute("internal_version"));
		assertEquals("creator", document.getTag(0).getValue());
		assertEquals("\"Frames 3.1\"", document.getTag(1).getValue());
		assertEquals("canvas", document.getTag("type").getValue());
		assertEquals("image", document.getTag("child").getTag("type").getValue());
		assertNull(document.getTag("missing"));
		assertEquals(5, document.getDescendantCount());
	}

	@Test
	public void aSavedFileValueReadsBackWithTheKeysAfterIt() throws Exception {
		File file = new File("/tmp/red clip.swf");
		XMLTag document = new XMLParser("<document><key>src_file</key>" + XMLUtils.encode(file, null)
				+ "<key>name</key><string>\"clip\"</string></document>").getTags().getTag("document");
		assertEquals(file, XMLUtils.decode(document.getTag(1), null));
		assertEquals("clip", XMLUtils.decode(document.getTag(3), null));
	}

	@Test
	public void aQuestionMarkInAResourceNameIsKept() throws Exception {
		XMLTag document = new XMLParser("<?xml version=\"1.0\"?><document><key>image</key><resource>why?.png</resource></document>")
				.getTags().getTag("document");
		assertEquals("why?.png", document.getTag("resource").getValue());
	}

	@Test
	public void offsetsCountTagsInDocumentOrder() throws Exception {
		XMLTag main = new XMLParser("<a><b><c>1</c></b><d>2</d></a>").getTags();
		XMLTag a = main.getTag("a");
		XMLTag d = a.getTag("d");
		assertEquals(0, XMLTag.getOffsetFromRoot(main));
		assertEquals(3, XMLTag.getOffsetFromRoot(a.getTag("b").getTag("c")));
		assertEquals(4, XMLTag.getOffsetFromRoot(d));
		assertEquals(4, main.getDescendantCount());
	}

	@Test
	public void mainPrintsTheTreeItParsed() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			XMLParser.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("<main><string>\"<Recorded audio>\"</string></main>", bytes.toString().trim());
	}
}
