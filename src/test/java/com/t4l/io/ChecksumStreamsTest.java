/*
 * Checks that CRC32OutputStream, CRCFakeOutputStream and MeasuredInputStream each compute the same
 * CRC32 as java.util.zip.CRC32 over one string. The output stream is fed an array slice, a single
 * byte and a second slice to cover each write path. The input stream is read with a single read, a
 * skip and bulk reads.
 */
package com.t4l.io;

import com.t4l.xml.CRCFakeOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import org.junit.Test;

public class ChecksumStreamsTest {
	@Test
	public void theStreamsAgreeOnTheChecksumOfWhatPassesThrough() throws Exception {
		byte[] data = "The quick brown fox".getBytes("UTF-8");
		CRC32 expected = new CRC32();
		expected.update(data);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CRC32OutputStream crcOut = new CRC32OutputStream(bytes);
		crcOut.write(data, 0, 4);
		crcOut.write(data[4]);
		crcOut.write(data, 5, data.length - 5);
		crcOut.close();
		assertArrayEquals(data, bytes.toByteArray());
		assertEquals(expected.getValue(), crcOut.getChecksum());

		CRCFakeOutputStream fake = new CRCFakeOutputStream();
		fake.write(data);
		fake.close();
		// The write after close leaves the size and the checksum at one copy of data.
		fake.write(data);
		assertEquals(data.length, fake.size());
		assertEquals(expected.getValue(), fake.getChecksum());

		MeasuredInputStream in = new MeasuredInputStream(new ByteArrayInputStream(data));
		assertEquals(data[0], in.read());
		// Skipped bytes still count toward getBytesRead and the checksum.
		assertEquals(3, in.skip(3));
		byte[] rest = new byte[100];
		while (in.read(rest, 0, rest.length) != -1);
		assertEquals(data.length, in.getBytesRead());
		assertEquals(expected.getValue(), in.getChecksum().getValue());
	}
}
