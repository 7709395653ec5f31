package com.t4l.qt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Writes audio as a QuickTime movie file with one sound track of uncompressed 16-bit
 * little-endian ('sowt') samples. This needs no QuickTime: the atoms are written directly, the
 * samples in one chunk of the 'mdat' atom and the 'moov' atom after it.
 */
public class AudioMovWriter {
	/** The 3x3 identity matrix of movie and track headers, in 16.16 and 2.30 fixed point. */
	private static final int[] IDENTITY = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };

	/**
	 * Converts a WAV file (or any file Java Sound reads) into a movie file.
	 */
	public static void convertWave(File wav, File mov) throws IOException {
		AudioInputStream in;
		try {
			in = AudioSystem.getAudioInputStream(wav);
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("The file " + wav + " could not be read as audio."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			AudioFormat source = in.getFormat();
			AudioFormat format = new AudioFormat(source.getSampleRate(), 16,
					source.getChannels(), true, false);
			// a version 0 sound description holds the rate as an unsigned 16.16 number
			if (format.getSampleRate() > 65535)
				throw new IOException("The sample rate " + format.getSampleRate() + " is too high for a movie file."); //$NON-NLS-1$ //$NON-NLS-2$
			if (!format.matches(source))
				in = AudioSystem.getAudioInputStream(format, in);
			write(in, format, mov);
		} finally {
			in.close();
		}
	}

	private static void write(AudioInputStream in, AudioFormat format, File mov) throws IOException {
		RandomAccessFile out = new RandomAccessFile(mov, "rw"); //$NON-NLS-1$
		try {
			out.setLength(0);
			out.write(atom("ftyp", new Object[] { "qt  ", 0, "qt  " })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			long mdat = out.getFilePointer();
			out.writeInt(0);
			out.writeBytes("mdat"); //$NON-NLS-1$
			long size = 0;
			byte[] buffer = new byte[65536];
			for (int k = in.read(buffer); k != -1; k = in.read(buffer)) {
				out.write(buffer, 0, k);
				size += k;
			}
			long end = out.getFilePointer();
			out.seek(mdat);
			out.writeInt((int) (size + 8));
			out.seek(end);
			out.write(createMovieAtom(format, (int) (size / format.getFrameSize()), mdat + 8));
		} finally {
			out.close();
		}
	}

	/**
	 * The 'moov' atom of a movie whose time scale is the sample rate, so that its duration is the
	 * number of sample frames, each of them a sample of size 1.
	 */
	private static byte[] createMovieAtom(AudioFormat format, int frames, long dataOffset) throws IOException {
		int rate = (int) format.getSampleRate();
		// seconds since 1904
		int now = (int) (System.currentTimeMillis() / 1000 + 2082844800L);
		byte[] description = atom("sowt", new Object[] { new byte[6], (short) 1, (short) 0, (short) 0, 0, //$NON-NLS-1$
				(short) format.getChannels(), (short) 16, (short) 0, (short) 0, rate << 16 });
		byte[] stbl = atom("stbl", new Object[] { //$NON-NLS-1$
				atom("stsd", new Object[] { 0, 1, description }), //$NON-NLS-1$
				atom("stts", new Object[] { 0, 1, frames, 1 }), //$NON-NLS-1$
				atom("stsc", new Object[] { 0, 1, 1, frames, 1 }), //$NON-NLS-1$
				atom("stsz", new Object[] { 0, 1, frames }), //$NON-NLS-1$
				atom("stco", new Object[] { 0, 1, (int) dataOffset }) }); //$NON-NLS-1$
		byte[] minf = atom("minf", new Object[] { //$NON-NLS-1$
				atom("smhd", new Object[] { 0, 0 }), //$NON-NLS-1$
				atom("hdlr", new Object[] { 0, "dhlr", "alis", 0, 0, 0, new byte[1] }), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// the data is in this file: one 'alis' reference flagged self-contained
				atom("dinf", new Object[] { atom("dref", new Object[] { 0, 1, atom("alis", new Object[] { 1 }) }) }), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				stbl });
		byte[] mdia = atom("mdia", new Object[] { //$NON-NLS-1$
				atom("mdhd", new Object[] { 0, now, now, rate, frames, (short) 0, (short) 0 }), //$NON-NLS-1$
				atom("hdlr", new Object[] { 0, "mhlr", "soun", 0, 0, 0, new byte[1] }), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				minf });
		// track flags 15: enabled, in movie, in preview, in poster
		byte[] trak = atom("trak", new Object[] { //$NON-NLS-1$
				atom("tkhd", new Object[] { 15, now, now, 1, 0, frames, new byte[8], (short) 0, (short) 0, //$NON-NLS-1$
						(short) 0x100, (short) 0, IDENTITY, 0, 0 }),
				mdia });
		return atom("moov", new Object[] { //$NON-NLS-1$
				atom("mvhd", new Object[] { 0, now, now, rate, frames, 0x10000, (short) 0x100, new byte[10], //$NON-NLS-1$
						IDENTITY, 0, 0, 0, 0, 0, 0, 2 }),
				trak });
	}

	/**
	 * An atom of the given type holding parts in order: an Integer as 4 bytes, a Short as 2, a
	 * String as its ASCII bytes, an int[] as its Integers and a byte[] (such as another atom) as it
	 * is. Numbers are big-endian.
	 */
	private static byte[] atom(String type, Object[] parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(0);
		data.writeBytes(type);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] instanceof Integer) {
				data.writeInt(((Integer) parts[i]).intValue());
			} else if (parts[i] instanceof Short) {
				data.writeShort(((Short) parts[i]).shortValue());
			} else if (parts[i] instanceof String) {
				data.writeBytes((String) parts[i]);
			} else if (parts[i] instanceof int[]) {
				int[] array = (int[]) parts[i];
				for (int j = 0; j < array.length; j++)
					data.writeInt(array[j]);
			} else {
				data.write((byte[]) parts[i]);
			}
		}
		byte[] b = bytes.toByteArray();
		b[0] = (byte) (b.length >>> 24);
		b[1] = (byte) (b.length >>> 16);
		b[2] = (byte) (b.length >>> 8);
		b[3] = (byte) b.length;
		return b;
	}
}
