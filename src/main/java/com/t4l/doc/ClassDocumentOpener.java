/*
 * Skips null files, the ignorable names (compared ignoring case) and requests made while the
 * registrar is locked down. It then constructs the class on the event dispatch thread with a
 * one-file array, and any failure, including one thrown by the constructor, is passed to
 * ErrorManager.
 */
package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;

import javax.swing.SwingUtilities;

/**
 * Opens each document by creating an instance of a class through its File[] constructor.
 */
public class ClassDocumentOpener implements DocumentOpener {
	Registrar registrar;
	Constructor fileConstructor;

	public ClassDocumentOpener(Registrar registrar, Class c) throws NoSuchMethodException {
		this.registrar = registrar;
		// Throws NoSuchMethodException at once when the class has no public File[] constructor.
		fileConstructor = c.getConstructor(new Class[] { File[].class });
	}

	public void openDocument(File file) {
		if (null == file) {
			return;
		}
		for (int i = 0; i < ignorableNames.length; i++) {
			if (ignorableNames[i].equalsIgnoreCase(file.getName())) {
				return;
			}
		}
		if (null != registrar && registrar.isLockedDown()) {
			return;
		}
		final File[] files = new File[] { file };
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					fileConstructor.newInstance(new Object[] { files });
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		});
	}
}
