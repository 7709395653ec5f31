package com.t4l.swf;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineBinaryData;
import com.flagstone.transform.FSMovie;
import com.t4l.io.MiscIO;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import javax.swing.JFileChooser;

/**
 * Provides methods for replacing binary objects ("blobs") in a SWF file. First a SWF file with
 * blank blobs ( DefineBinaryData objects ) is created, and new blobs are put in then.
 */
public class SWFBlobReplacer {
	/**
	 * SWF sizes are in twips, 20 per pixel, so a 100x100 frame becomes 2000x2000 twips.
	 */
	private static final int SWF_TWIPS_PER_PIXEL = 20;

	/**
	 * Asks for an input and an output file, sets a 100x100 frame and replaces the first blob with
	 * eight bytes.
	 */
	public static void main(String[] args) throws Exception {
		JFileChooser chooser = new JFileChooser();
		chooser.showOpenDialog(null);
		File open = chooser.getSelectedFile();
		FileInputStream is = new FileInputStream(open);
		chooser.showSaveDialog(null);
		File save = chooser.getSelectedFile();
		FileOutputStream os = new FileOutputStream(save);

		byte[] replacement = { 0, 1, 2, 3, 4, 5, 6, 7 };
		byte[][] replacementBlobs = { replacement };
		replaceBlobs(is, os, new Dimension(100, 100), replacementBlobs);
		is.close();
		os.close();
	}

	/**
	 * Reads the SWF from is, optionally sets its frame size, replaces the data of its
	 * DefineBinaryData objects in order with replacementBlobs, and writes the SWF to os.
	 */
	public static void replaceBlobs(InputStream is, OutputStream os, Dimension frameSize, byte[][] replacementBlobs)
			throws IOException, DataFormatException {
		byte[] input = MiscIO.readInputStream(is, null, 100000);
		FSMovie movie = new FSMovie(input);
		if (frameSize != null) {
			FSBounds swfFrameSize = new FSBounds(0, 0, frameSize.width * SWF_TWIPS_PER_PIXEL, frameSize.height
					* SWF_TWIPS_PER_PIXEL);
			movie.setFrameSize(swfFrameSize);
		}
		// 87 is the DefineBinaryData tag type
		ArrayList blobs = movie.getObjectsOfType(87);
		// Blobs are replaced in file order; blobs without a replacement keep their data and extra
		// replacements are ignored.
		for (int i = 0; i < blobs.size() && i < replacementBlobs.length; i++) {
			FSDefineBinaryData blob = (FSDefineBinaryData) blobs.get(i);
			blob.setData(replacementBlobs[i]);
		}
		// Neither stream is closed here; the caller owns both.
		movie.encodeToStream(os);
	}
}
