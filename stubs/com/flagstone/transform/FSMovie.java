/*
 * Small working replacement for Flagstone Transform 2's FSMovie, handing on to the Movie of
 * com.flagstone:transform 3: it reads a SWF file, lists its tags, changes the frame size and
 * binary data, and writes the file again.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Bounds;
import com.t4l.error.ErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public class FSMovie {
	Movie movie = new Movie();
	/** The tags in file order; the kinds the project asks for stand as FS objects around them. */
	ArrayList objects = new ArrayList();

	/** Reads the SWF file held in data. */
	public FSMovie(byte[] data) throws IOException, DataFormatException {
		decode(new ByteArrayInputStream(data));
	}

	/**
	 * Reads the SWF file at path. A fault while reading goes to handler; when the handler takes
	 * it, the movie keeps the tags read before the fault, otherwise the fault is thrown.
	 */
	public FSMovie(String path, ErrorHandler handler) throws IOException, DataFormatException {
		try {
			movie.decodeFromFile(new File(path));
		} catch (Exception e) {
			if (handler == null || !handler.handleThrowable(this, e))
				throw e;
		}
		wrap();
	}

	private void decode(InputStream in) throws IOException, DataFormatException {
		movie.decodeFromStream(in);
		wrap();
	}

	private void wrap() {
		objects.clear();
		List tags = movie.getObjects();
		for (int i = 0; i < tags.size(); i++) {
			Object tag = tags.get(i);
			if (tag instanceof ShowFrame)
				objects.add(new FSShowFrame());
			else if (tag instanceof Place)
				objects.add(new FSPlaceObject((Place) tag));
			else if (tag instanceof Place2)
				objects.add(new FSPlaceObject2((Place2) tag));
			else if (tag instanceof DefineData)
				objects.add(new FSDefineBinaryData((DefineData) tag));
			else
				objects.add(tag);
		}
	}

	private MovieHeader getHeader() {
		List tags = movie.getObjects();
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i) instanceof MovieHeader)
				return (MovieHeader) tags.get(i);
		}
		return null;
	}

	/** The frame size in twips, or null when the file had no header. */
	public FSBounds getFrameSize() {
		MovieHeader header = getHeader();
		if (header == null || header.getFrameSize() == null)
			return null;
		Bounds b = header.getFrameSize();
		return new FSBounds(b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY());
	}

	public void setFrameSize(FSBounds size) {
		MovieHeader header = getHeader();
		if (header == null) {
			header = new MovieHeader();
			movie.getObjects().add(0, header);
			objects.add(0, header);
		}
		header.setFrameSize(size.bounds);
	}

	/** All tags in file order. */
	public ArrayList getObjects() {
		return new ArrayList(objects);
	}

	/** The tags of the given SWF tag type, in file order (87 for binary data). */
	public ArrayList getObjectsOfType(int type) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < objects.size(); i++) {
			Object obj = objects.get(i);
			if (obj instanceof FSMovieObject && ((FSMovieObject) obj).getType() == type)
				list.add(obj);
		}
		return list;
	}

	/** Writes the movie, with the changes made to it, as a SWF file. */
	public void encodeToStream(OutputStream out) throws IOException, DataFormatException {
		movie.encodeToStream(out);
	}
}
