/*
 * Reads a QuickTime movie exporter's settings, stored as a nested atom container, and flattens
 * them into a table keyed by each atom's four-character type. From that table it builds readable
 * video and audio descriptions and a frame size. The static getVideoString, getAudioString and
 * getSize each fetch the settings from the given MovieExporter, build a fresh instance, and pick a
 * helper by format name (3GP, DV, MP4, M4V, AVI or MOV), returning null for any other name.
 * Several helpers share the 3GP video logic or the AVI audio logic. The AVI audio path reads the
 * stored container through a SoundCompressionDialog rather than the table.
 */
package com.t4l.animation.export;

import com.t4l.qt.QTSoundInfo;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Hashtable;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.SoundCompressionDialog;
import quicktime.util.QTUtils;

public class QuicktimeSettings {
	/**
	 * Maps the four-character atom type to that atom's raw bytes. Nesting is flattened, so a later
	 * atom with the same type replaces an earlier one.
	 */
	Hashtable ht = new Hashtable();
	/**
	 * Kept for the AVI-style audio description, which needs the whole container rather than single
	 * entries.
	 */
	AtomContainer ac = null;
	
	QuicktimeSettings(AtomContainer ac) {
		try  {
			// A null parent starts the walk at the root, and ac is assigned only if the walk
			// finishes without an exception.
			addManyElementsToTable(ac, null);
			this.ac = ac;
		} catch (QTException e) {
		} catch (IOException e)	{
		}
	}

	private byte [] tryToGetAtomData(AtomContainer ac, Atom atom) {
		try {
			ac.getAtomDataSize(atom);
			AtomData ad = ac.getAtomData(atom);
			return ad.getBytes();
		} catch (StdQTException e) {
			// On a QuickTime error the atom is still recorded, with an empty array, so the walk
			// carries on.
			return new byte[0];
		}
	}

	private void addSingleElementToTable(AtomContainer ac, Atom a) throws QTException, IOException {
		int atomType = ac.getAtomType(a);			
		// Converts the 32-bit type into its four-character code, such as "sptl".
		String s = QTUtils.fromOSType(atomType);
		byte[] b = tryToGetAtomData(ac, a);
		ht.put(s,b);
	}
	
	/**
	 * Walks depth-first in pre-order: each child is recorded, then its own descendants, before the
	 * next sibling is taken. A null from nextChildAnyType ends the current level.
	 */
	private void addManyElementsToTable(AtomContainer ac, Atom parent) throws QTException, IOException {
		Atom a = ac.nextChildAnyType(parent, null);
		if (a == null ) return;

		addSingleElementToTable(ac, a);
		addManyElementsToTable(ac, a);
		while(true) {
			a = ac.nextChildAnyType(parent, a);
			if (a == null) break;
			addSingleElementToTable(ac, a);
			addManyElementsToTable(ac, a);
		}
	}

	/**
	 * Returns null when no atom of that type was seen.
	 */
	public byte[] getValue(String setting) {
		return (byte[])ht.get(setting);
	}

	public static String getVideoString(MovieExporter me, String format) throws QTException {
		AtomContainer ac = me.getExportSettingsFromAtomContainer();
		QuicktimeSettings settings = new QuicktimeSettings(ac);
		if (format.equals("3GP")) return settings.get_3GP_VideoString();
		if (format.equals("DV")) return settings.get_DV_VideoString();
		if (format.equals("MP4")) return settings.get_MP4_VideoString();
		if (format.equals("M4V")) return settings.get_M4V_VideoString();
		if (format.equals("AVI")) return settings.get_AVI_VideoString();
		if (format.equals("MOV")) return settings.get_MOV_VideoString();
		return null;
	}
	
	public static String getAudioString(MovieExporter me, String format) throws QTException {
		AtomContainer ac = me.getExportSettingsFromAtomContainer();
		QuicktimeSettings settings = new QuicktimeSettings(ac);
		if (format.equals("3GP")) return settings.get_3GP_AudioString();
		if (format.equals("DV")) return settings.get_DV_AudioString();
		if (format.equals("MP4")) return settings.get_MP4_AudioString();
		if (format.equals("M4V")) return settings.get_M4V_AudioString();
		if (format.equals("AVI")) return settings.get_AVI_AudioString();
		if (format.equals("MOV")) return settings.get_MOV_AudioString();
		return null;
	}

	public static Dimension getSize(MovieExporter me, String format) throws StdQTException {
		AtomContainer ac = me.getExportSettingsFromAtomContainer();
		QuicktimeSettings settings = new QuicktimeSettings(ac);
		if (format.equals("3GP")) return settings.get_3GP_Size();
		if (format.equals("DV")) return settings.get_DV_Size();
		if (format.equals("MP4")) return settings.get_MP4_Size();
		if (format.equals("M4V")) return settings.get_M4V_Size();
		if (format.equals("AVI")) return settings.get_AVI_Size();
		if (format.equals("MOV")) return settings.get_MOV_Size();
		return null;
	}
	
	/**
	 * Reads two bytes as an unsigned big-endian 16-bit value. For example, 0xAC and 0x44 give
	 * 172*256+68 = 44100.
	 */
	private int getInt(byte  b1, byte b2) {
		int i1 = b1;
		if (i1 < 0) i1+=256;
		int i2 = b2;
		if (i2 < 0) i2+=256;
		return (i1 << 8) | i2;
	}

	/**
	 * 3GP Video ('sptl') - 4 bytes.
	 * Figure out the data format either by decoding the 4 byte ascii code for the
	 * video format OR, if the 32-bit int is all zeros then No video
	 */
	private String get_3GP_VideoString() throws QTException  {
		byte[] sptl = getValue("sptl");
		if (sptl == null || sptl.length < 4)
			return "Unknown Format";
		// A type code of all zero bytes means no video track.
		if (sptl[0]==0 && sptl[1]==0 && sptl[2]==0 && sptl[3]==0)
			return "None";
		byte [] firstFour = {sptl[0],sptl[1],sptl[2],sptl[3]};
		String formatString = new String(firstFour);

		if (formatString.equals("raw ")) {
			return "Uncompressed";
		}
		// Searches the codec name list for an entry whose type code matches and returns its
		// display name.
		CodecNameList types = new CodecNameList(0);
		for (int i = 0; i < types.getCount(); i++) {
			CodecName name = types.getNth(i);
			int atomType = name.getCType();
			String codecFormat = QTUtils.fromOSType(atomType);
			if (formatString.equals(codecFormat))  {
				return name.getTypeName();
			}
		}
		return "Unknown Format";
	}

	private String get_DV_VideoString() {
		
		// DV Format
		String DVFormat = null;
		byte []dvcf = getValue("dvcf");
		// The comparison codes include their trailing spaces, so "dv" without padding falls
		// through to "Unknown".
		String formatString = (dvcf == null) ? "" : new String(dvcf);
		if (formatString.equals("dv  "))
			DVFormat = "DV";
		else if (formatString.equals("dvp "))
			DVFormat = "DVCPRO";
		else
			DVFormat = "Unknown";
		
		// Video format
		String VideoFormat = null;
		byte [] dvcv = getValue("dvcv");
		// A single byte selects the standard: 0 is PAL and 1 is NTSC. Any other length or value
		// gives "Unknown".
		if (dvcv != null && dvcv.length==1 && dvcv[0]==0)
			VideoFormat = "PAL";
		else if (dvcv != null && dvcv.length==1 && dvcv[0]==1)
			VideoFormat = "NTSC";
		else
			VideoFormat = "Unknown";
		
		return DVFormat + " - " + VideoFormat;
	}

	private String get_MP4_VideoString() throws QTException {
		// MP4, MOV, M4V and AVI video are all described through the same 'sptl' codec lookup.
		return get_3GP_VideoString();
	}

	private String get_MOV_VideoString() throws QTException {
		return get_3GP_VideoString();
	}

	private String get_M4V_VideoString() throws QTException {
		return get_3GP_VideoString();
	}

	private String get_AVI_VideoString() throws QTException {
		return get_3GP_VideoString();
	}

	private String get_3GP_AudioString() throws QTException {
		// 3GP, MOV and M4V audio all take the dialog-based path below.
		return get_AVI_AudioString();
	}

	private String get_DV_AudioString() throws QTException {
		byte [] ssrt = getValue("ssrt");
		if (ssrt == null || ssrt.length < 2)
			return "Unknown";
		int i1 = ssrt[0];
		if (i1 < 0)
			i1 += 256;
		int i2 = ssrt[1];
		if (i2 < 0)
			i2 += 256;
		// For example, the bytes 0xBB and 0x80 give 48000, which is reported as "48.0 kHz".
		int i = (i1 << 8) | i2;
		float f = i / 1000f;
		return "DV, Stereo, " + f + " kHz";
	}

	private String get_MP4_AudioString() throws QTException {
		String formatDesc = "MPEG-4 Audio";
		
		// Channels
		String channelDesc = "";
		byte [] b = getValue("chan");
		// Only the fourth byte is read as the channel count. Counts other than 1 or 2 leave the
		// channel text empty.
		int channelCount = (b == null || b.length < 4) ? 0 : (int)b[3];
		if (channelCount == 1)
			channelDesc = "Mono";
		else if (channelCount == 2)
			channelDesc = "Stereo";
		
		// Sample Rate
		b = getValue("asrt");
		// Without a sample rate, the whole audio description becomes "None".
		if (b==null || b.length < 2)
			return "None";
		int sampleRate = getInt(b[0],b[1]);
		float f = (float)sampleRate / 1000;
		String rateDesc = "" + f + " kHz";
		
		return formatDesc + ", " + channelDesc + ", " + rateDesc;
	}

	private String get_MOV_AudioString() throws QTException {
		return get_AVI_AudioString();
	}

	private String get_M4V_AudioString() throws QTException {
		return get_AVI_AudioString();
	}

	private String get_AVI_AudioString() throws QTException {
		
		// Format
		SoundCompressionDialog scd = new SoundCompressionDialog();
		// Loads the saved container into the dialog so its compression type, channel count and
		// sample rate can be read back.
		scd.setSettings(ac);
		int comp = scd.getInfoCompression();
		String formatString = QTUtils.fromOSType(comp);
		String formatDesc;
		if (formatString.equals("raw "))
			formatDesc = "Uncompressed";
		else
		    formatDesc = QTSoundInfo.describe(comp);

		// Channel count
		int channelCount = scd.getInfoChannelCount();
		String channelDesc;
		if (channelCount == 1)
			channelDesc = "Mono";
		else if (channelCount == 2)
			channelDesc = "Stereo";
		else
			channelDesc = "?";
			
		// Sample rate
		float sampRate = (float)scd.getInfoSampleRate();
		// A negative rate is read as an unsigned 16-bit value. For example, -21436 + 65536 =
		// 44100, which becomes "44.1 kHz".
		if (sampRate < 0)
			sampRate += 65536;
		sampRate /= 1000;
		String rateDesc = "" + sampRate + " kHz";
		
		return formatDesc + ", " + channelDesc + ", " + rateDesc;
	}

	private Dimension get_3GP_Size() {
		Dimension d = new Dimension();
		byte [] h = getValue("ihgt");
		byte [] w = getValue("iwdt");
		if (h == null || w == null)
			return new Dimension(0,0);
		// Width and height come from the low two bytes of each four-byte atom, read big-endian.
		d.width = getInt(w[2],w[3]);
		d.height= getInt(h[2],h[3]);
		return d;
	}

	private Dimension get_DV_Size() {
		// PAL when the dvcv setting says so, otherwise the NTSC size.
		byte [] dvcv = getValue("dvcv");
		if (dvcv != null && dvcv.length==1 && dvcv[0]==0)
			return new Dimension(720,576);
		// 720x480 is returned both for NTSC and when dvcv is missing or unrecognised.
		return new Dimension(720,480);
	}

	private Dimension get_MP4_Size() {
		return get_3GP_Size();
	}

	private Dimension get_MOV_Size() {
		return null;
	}

	private Dimension get_M4V_Size() {
		return null;
	}

	private Dimension get_AVI_Size() {
		return null;
	}

}
