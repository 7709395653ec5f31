/*
 * Maps a file or file name to a MIME type string. It first asks javax.activation's FileTypeMap
 * through reflection, so the class still loads and runs when that library is absent. When that
 * lookup fails or answers the generic application/octet-stream, it falls back to a plain-text
 * table: the roaming preference com.t4l.mimeMap, or else the default table read from a bundled
 * resource when the class loads. Each table line gives a MIME type as its first token, followed by
 * the file types that map to it; empty lines and lines starting with '#' are skipped.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.StringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;

public class MimeTypes {

	/**
	 * Returns the part before the slash, so "image/png" gives "image"; a value without a slash is
	 * returned whole, and null or empty gives "unknown".
	 */
	public static String getPrimaryType(File file) {
		String s = getMimeType(file);
		if (s == null || s.length() == 0)
			return "unknown";
		else if (s.length() > 0 && s.indexOf("/") == -1)
			return s;
		else
			return s.substring(0, s.indexOf("/"));
	}

	public static String getMimeType(File file) {
		try {
			// Any Throwable here, such as a missing class or method, is swallowed and control
			// drops to the table lookup.
			Class fileTypeMapClass = Class.forName("javax.activation.FileTypeMap");
			Method m = fileTypeMapClass.getMethod("getDefaultFileTypeMap", null);
			Object fileTypeMap = m.invoke(null, null);
			m = fileTypeMapClass.getMethod("getContentType", file.getClass());
			String mimeType = (String) m.invoke(fileTypeMap, file);
			// A null answer from FileTypeMap is returned as it is; only octet-stream falls through
			// to the table.
			if (!"application/octet-stream".equals(mimeType))
				return mimeType;
		} catch (Throwable t) {
		}
		String fileType = MiscIO.getFileType(file, true);
		return getMimeTypeForFileType(fileType);
	}

	public static String getMimeType(String fileName) {
		try {
			Class fileTypeMapClass = Class.forName("javax.activation.FileTypeMap");
			Method m = fileTypeMapClass.getMethod("getDefaultFileTypeMap", null);
			Object fileTypeMap = m.invoke(null, null);
			m = fileTypeMapClass.getMethod("getContentType", fileName.getClass());
			String mimeType = (String) m.invoke(fileTypeMap, fileName);
			if (!"application/octet-stream".equals(mimeType))
				return mimeType;
		} catch (Throwable t) {
		}
		// Names are matched by their suffix rather than by asking the file system for a type.
		String fileType = MiscIO.getSuffix(fileName, true, 10);
		return getMimeTypeForFileType(fileType);
	}

	public static String getMimeTypeForFileType(String fileType) {
		if (fileType == null || fileType.length() == 0)
			return "unknown/unknown";
		// The preference overrides the whole bundled table rather than adding to it.
		String storedTypes = PreferenceManager.roaming.getString("com.t4l.mimeMap", defaultMimeMap);
		BufferedReader br = new BufferedReader(new StringReader(storedTypes));
		try {
			// Lines are scanned in order and the first one with a matching type wins; a line whose
			// first token is image/jpeg and whose later tokens include jpg maps "JPG" to
			// image/jpeg, since the match ignores case.
			for (String s = br.readLine(); s != null; s = br.readLine()) {
				if (s.length() <= 0 || s.charAt(0) == '#')
					continue;
				StringTokenizer st = new StringTokenizer(s);
				String mimeType = st.nextToken();
				for (; st.hasMoreTokens();)
					if (st.nextToken().equalsIgnoreCase(fileType))
						return mimeType;
			}
			return "unknown/unknown";
		} catch (IOException e) {
			ErrorManager.println(e);
			return "unknown/unknown";
		}
	}

	public static String defaultMimeMap = "";

	static {
		try {
			StringBuffer buffer = new StringBuffer();
			URL url = MimeTypes.class.getResource("resources/mimetypes.default");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				buffer.append(inputLine);
				buffer.append("\n");
			}
			in.close();
			defaultMimeMap = buffer.toString();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
}
