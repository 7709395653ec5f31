/*
 * Queues files asked to be opened and passes them in batches to a public constructor of the given
 * class that takes a File[]. openDocument drops null and ignorable names, adds each file at most
 * once to pendingFiles, and schedules the runnable at 100 ms. The runnable waits until 300 ms pass
 * with no new open request and the registrar is not locked down. It then drains the queue into one
 * array, constructs the class with it, and stops itself when the queue is empty. pendingFiles
 * doubles as the lock shared by callers and the runnable.
 */
package com.t4l.wb;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.Mac141DocumentHandler;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class WBClassDocumentOpener implements DocumentOpener {

	Class 					theClass;
	Registrar 				registrar;
	Constructor fileConstructor;
	Vector pendingFiles = new Vector();
	public static long lastOpenCalledAt;

	Runnable runnable = new Runnable() {

		public void run() {

			synchronized (pendingFiles) {
				if (pendingFiles.size() == 0) {
					ActionManager.stopRunnable(this);
					return;
				}
			}

			long time = System.currentTimeMillis();
			// Debounce: requests at t=0 and t=200 mean no batch is built before t=500.
			if (time - lastOpenCalledAt < 300)
				return;

			if (registrar != null)
				if (registrar.isLockedDown())
					return;

			File[] array = null;
			synchronized (pendingFiles) {
				array = new File[pendingFiles.size()];
				for (int i = 0; i < array.length; i++)
					array[i] = (File) pendingFiles.remove(0);
			}

			try {
				// The array is wrapped in Object[] so that newInstance receives it as one File[]
				// argument rather than as spread arguments.
				fileConstructor.newInstance(new Object[] { array });
			} catch (InvocationTargetException e) {
				// Failures are only printed; the files were already removed from the queue, so
				// they are not retried.
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			synchronized (pendingFiles) {
				if (pendingFiles.size() == 0)
					ActionManager.stopRunnable(this);
			}
		}
	};

	public WBClassDocumentOpener(Registrar reg, Class clazz) throws NoSuchMethodException {
		Mac141DocumentHandler.ALLOW_LAUNCH_WITH_NULL = true;
		theClass 					= clazz;
		registrar 			= reg;
		File[] array = new File[0];
		// Throws NoSuchMethodException here if the class has no public File[] constructor.
		fileConstructor = clazz.getConstructor(new Class[] { array.getClass() } );
	}

	public void openDocument(File file) {
		lastOpenCalledAt = System.currentTimeMillis();
		if (file != null) {
			String name = file.getName();
			String[] ignore = DocumentOpener.ignorableNames;
			for (int i = 0; i < ignore.length; i++)
				if (ignore[i].equalsIgnoreCase(name))
					return;
		}
		
		if (file == null)
			return;

		synchronized (pendingFiles) {
			if (!pendingFiles.contains(file))
				pendingFiles.add(file);
			else
				System.err.println("WBClassDocumentOpener Already Pending: " + file.getAbsolutePath());
			// Refreshed inside the lock so that the runnable's 300 ms quiet window restarts with
			// each queued file.
			lastOpenCalledAt = System.currentTimeMillis();

		}
		ActionManager.scheduleTimedRunnable(runnable, 100);
	}
}
