package com.t4l.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.junit.Test;
import org.w3c.dom.Element;

public class StaxDocumentReaderTest {

	@Test
	public void elementWrittenByStaxUtilsIsReadBackWhole() throws Exception {
		Element look = DomFactory.parse("<look name=\"glow\"><effect amount=\"3\">shadow</effect></look>").getDocumentElement();
		StringWriter sw = new StringWriter();
		XMLStreamWriter writer = StaxFactory.getStreamWriter(sw, "UTF-8");
		writer.writeStartElement("document");
		writer.writeAttribute("type", "canvas");
		writer.writeAttribute("internal_version", "0.2");
		writer.writeStartElement("value");
		writer.writeAttribute("type", "look");
		StaxUtils.writeNode(writer, look);
		writer.writeEndElement();
		writer.writeStartElement("after");
		writer.writeEndElement();
		writer.writeEndElement();
		writer.flush();

		File file = File.createTempFile("stax", ".xml");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write(sw.toString());
		out.close();

		StaxDocumentReader reader = new StaxDocumentReader(file);
		assertEquals("canvas", reader.getDocumentType());
		assertEquals(0.2f, reader.getDocumentInternalVersion(), 1e-6);
		// The header is read apart, so the events still start at the beginning.
		while (!reader.nextEvent().isStartElement()) {}
		reader.nextEvent();
		Element read = StaxDocumentReader.readNextElement(reader);
		assertEquals("look", read.getTagName());
		assertEquals("glow", read.getAttribute("name"));
		Element effect = (Element) read.getElementsByTagName("effect").item(0);
		assertEquals("3", effect.getAttribute("amount"));
		assertEquals("shadow", effect.getTextContent());
		// The reader is left on the look's end: the value's end comes next, then "after".
		XMLEvent e = reader.nextEvent();
		assertTrue(e.isEndElement());
		assertEquals("after", reader.nextEvent().asStartElement().getName().getLocalPart());
		reader.close();
	}
}
