package com.t4l.themes;

import com.t4l.Tech4Learning;
import com.t4l.swing.FileLabel;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import javax.swing.DefaultListModel;

/**
 * A list of the theme files in a folder, each shown as a FileLabel with its preview.
 */
public class ThemeList extends DefaultListModel {

	/**
	 * Told when the list starts and finishes loading.
	 */
	public interface ThemeListConsumer {
		public void startUpdate();

		public void handleUpdate(int fileType);

		public void completeUpdate();

		public void reset();
	}

	final ThemeListConsumer consumer;
	final Strings strings;
	final boolean showText;
	final int iconSize;

	public ThemeList(ThemeListConsumer consumer, Strings strings, boolean showText, int iconSize) {
		this.consumer = consumer;
		this.strings = strings;
		this.showText = showText;
		this.iconSize = iconSize;
	}

	/**
	 * Adds a label for every theme file in the folder, in name order.
	 */
	public void loadThemes(File folder) {
		consumer.startUpdate();
		FilenameFilter filter = Tech4Learning.getWBFileFilter();
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && filter.accept(folder, files[i].getName()))
					addElement(new FileLabel(files[i], strings, showText, iconSize));
			}
		}
		consumer.completeUpdate();
	}
}
