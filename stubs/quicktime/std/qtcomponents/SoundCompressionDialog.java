/*
 * Plain stand-in for QuickTime for Java's SoundCompressionDialog: reads the sound format out of
 * exporter settings, from their 'ssct' (compression),
 * 'sscn' (channels) and 'ssrt' (sample rate) atoms.
 */
package quicktime.std.qtcomponents;

import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;

public class SoundCompressionDialog extends QTObject {
	AtomContainer settings = new AtomContainer();

	public void setSettings(AtomContainer settings) throws StdQTException {
		this.settings = settings;
	}

	/** The data of the first atom of the type, searched through the whole tree, or null. */
	byte[] find(Atom parent, int type) throws StdQTException {
		for (Atom a = settings.nextChildAnyType(parent, null); a != null; a = settings.nextChildAnyType(parent, a)) {
			if (settings.getAtomType(a) == type)
				return settings.getAtomData(a).getBytes();
			byte[] b = find(a, type);
			if (b != null)
				return b;
		}
		return null;
	}

	int read(int type, int length) throws StdQTException {
		byte[] b = find(null, type);
		if (b == null || b.length < length)
			throw new StdQTException(-2101, "No sound settings");
		int v = 0;
		for (int i = 0; i < length; i++)
			v = (v << 8) | (b[i] & 0xff);
		return v;
	}

	/** The compression format, such as 'raw '. */
	public int getInfoCompression() throws StdQTException {
		return read(0x73736374, 4);
	}

	public int getInfoChannelCount() throws StdQTException {
		return (short) read(0x7373636e, 2);
	}

	/** The sample rate in Hz: the whole part of the stored 16.16 fixed-point rate. */
	public int getInfoSampleRate() throws StdQTException {
		return (short) (read(0x73737274, 4) >>> 16);
	}
}
