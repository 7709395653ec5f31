/*
 * Checks that converting a WAV file to a QuickTime movie copies the samples unchanged into the
 * movie's mdat atom and records the sound's rate, length and channel count in the atoms that
 * describe the track. The test writes 50 16-bit mono frames at 8000 Hz through javax.sound,
 * converts them, then walks the top-level atoms by their big-endian size fields and finds inner
 * atoms with find and readInt. A second conversion, of a file holding text, must fail with an
 * IOException.
 */
package com.t4l.qt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioMovWriterTest {

	@Test
	public void writesTheWaveSamplesAsTheSoundTrackOfAMovie() throws Exception {
		// Two bytes per frame for 50 mono 16-bit frames; the byte value i * 7 wraps modulo 256, so
		// the samples vary along the buffer.
		byte[] samples = new byte[2 * 50];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (byte) (i * 7);
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File wav = File.createTempFile("sound", ".wav");
		File mov = File.createTempFile("sound", ".mov");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, 50),
				AudioFileFormat.Type.WAVE, wav);

		AudioMovWriter.convertWave(wav, mov);
		byte[] b = Files.readAllBytes(mov.toPath());

		// top level: ftyp, then mdat holding the samples, then moov filling the rest
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		// The first atom's size counts its own 8-byte header, so skipping the size minus the 4
		// bytes already read lands on the size field of the next atom.
		int ftyp = in.readInt();
		in.skipBytes(ftyp - 4);
		// The mdat size is its 8-byte header plus the 100 sample bytes.
		assertEquals(8 + samples.length, in.readInt());
		assertEquals("mdat", new String(b, ftyp + 4, 4, "US-ASCII"));
		int data = ftyp + 8;
		assertArrayEquals(samples, Arrays.copyOfRange(b, data, data + samples.length));
		// The moov atom follows mdat directly and runs to the end of the file, so its size is
		// whatever is left.
		assertEquals(b.length - data - samples.length, readInt(b, data + samples.length));

		// The first chunk offset sits 12 bytes past the stco type (version and flags, then entry
		// count) and must point at the first sample byte.
		assertEquals(data, readInt(b, find(b, "stco") + 12));
		int mdhd = find(b, "mdhd");
		// In mdhd the time scale is 16 bytes past the type and the duration 20, so 8000 and 50
		// mean one time unit per frame.
		assertEquals(8000, readInt(b, mdhd + 16));
		assertEquals(50, readInt(b, mdhd + 20));
		int sowt = find(b, "sowt");
		// In the sowt sample description the channel count and the integer part of the 16.16
		// sample rate are the high halves of the words at 20 and 28.
		assertEquals(1, readInt(b, sowt + 20) >>> 16);
		assertEquals(8000, readInt(b, sowt + 28) >>> 16);

		// Overwriting the WAV with text checks the failure path, reusing the same files so the
		// finally block removes both.
		Files.write(wav.toPath(), "not a sound".getBytes("US-ASCII"));
		try {
			AudioMovWriter.convertWave(wav, mov);
			fail("a file that is not audio was converted");
		} catch (IOException e) {
			// the recording stays a WAV file
		} finally {
			wav.delete();
			mov.delete();
		}
	}

	/**
	 * Returns the offset of the first match of the four-byte type, which is an atom's type field;
	 * that atom's size field is the four bytes before it.
	 */
	static int find(byte[] b, String type) throws Exception {
		byte[] t = type.getBytes("US-ASCII");
		for (int i = 0; i + 4 <= b.length; i++)
			if (Arrays.equals(t, Arrays.copyOfRange(b, i, i + 4)))
				return i;
		throw new AssertionError("no " + type);
	}

	/**
	 * Reads a big-endian 32-bit int, masking each byte so sign extension does not spill into the
	 * higher bits.
	 */
	static int readInt(byte[] b, int i) {
		return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
	}
}
