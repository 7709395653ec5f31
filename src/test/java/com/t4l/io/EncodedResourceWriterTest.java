/*
 * Checks that EncodedResourceWriter, with caching on, encodes its resource once and replays the
 * bytes to later outputs. With caching off, it encodes on every output. CountingWriter counts the
 * calls to encodeResource, which writes three bytes each time.
 */
package com.t4l.io;

import com.t4l.xml.CRCFakeOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class EncodedResourceWriterTest {
	static class CountingWriter extends EncodedResourceWriter {
		int encodings = 0;

		public void encodeResource(OutputStream out) throws IOException {
			encodings++;
			out.write(new byte[] {1, 2, 3});
		}
	}

	@Test
	public void whileCachingIsActiveTheResourceIsEncodedOnce() throws Exception {
		CountingWriter writer = new CountingWriter();
		// a manager compares the resource by its checksum, then writes it
		CRCFakeOutputStream fake = new CRCFakeOutputStream();
		writer.setCachingActive(true);
		writer.outputResource(fake);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.outputResource(out);
		// Two outputs but one encoding: the second output got the cached three bytes.
		assertEquals(1, writer.encodings);
		assertArrayEquals(new byte[] {1, 2, 3}, out.toByteArray());
		assertEquals(3, fake.size());

		writer.setCachingActive(false);
		writer.outputResource(new ByteArrayOutputStream());
		writer.outputResource(new ByteArrayOutputStream());
		// With caching off, each of the two further outputs encodes again, so the count is 1 + 2 =
		// 3.
		assertEquals(3, writer.encodings);
	}
}
