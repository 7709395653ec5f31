/*
 * Writes a Paragraph through Java serialization, reads it back and checks that its element still
 * reports the name "paragraph".
 */
package com.t4l.text;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ParentElementTest {

	@Test
	public void aParagraphReadBackKeepsItsElementName() throws Exception {
		// Class.forName runs the Frames static initializer before any Paragraph is built or read.
		Class.forName("com.t4l.frames.Frames");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new Paragraph("Hello"));
		out.close();
		Paragraph p = (Paragraph) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("paragraph", p.getElement().getName());
	}
}
