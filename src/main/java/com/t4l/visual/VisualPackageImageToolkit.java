package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Makes pictures of saved documents, as image toolkits make pictures of image files: the first
 * page at its own size. The document read last stays available, for what else it holds.
 */
public class VisualPackageImageToolkit {

	private DocumentNode lastDocumentRoot;

	/** Whether the file is a saved document this toolkit can picture. */
	public static boolean accepts(File file) {
		return file != null && !file.isDirectory()
				&& Tech4Learning.getTech4LearningFileFilter().accept(file.getParentFile(), file.getName());
	}

	/** The picture of the document in the file, or null if it is not a document. */
	public Image createImage(File file, FeedbackMonitor monitor) throws IOException {
		if (!accepts(file)) return null;
		FileInputStream in = new FileInputStream(file);
		try {
			VisualDocumentRenderer r = new VisualDocumentRenderer(in, monitor);
			lastDocumentRoot = r.getDocumentRoot();
			Dimension d = r.getPreferredSize();
			return r.createImage(d.width, d.height);
		} finally {
			in.close();
		}
	}

	/** The document read by the last createImage, or null. */
	public DocumentNode getLastDocumentRoot() {
		return lastDocumentRoot;
	}
}
