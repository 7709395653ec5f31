/*
 * Shows tab titles and tooltips that are stored as resource keys, translating them through a
 * Strings instance when they are read. addTab stores the translated title in the tab and records,
 * in tabsHash, the translated title mapped back to its key. getTitleAt uses that map to recover
 * the key and translate it again. updateLocale switches the locale and rewrites each mapped tab's
 * title.
 */
package com.t4l.i18n;

import com.t4l.swing.RepaintableTabbedPane;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.plaf.TabbedPaneUI;

public class LocalizedTabbedPane extends RepaintableTabbedPane implements Localizable {
	
	
	public LocalizedTabbedPane() {
		this(Strings.getDefaultStrings());
	}
	
	
	public LocalizedTabbedPane(Strings s) {
		strings = s;
	}

	
	/**
	 * Suppose key "fileTab" translates to "File". The tab then holds "File" and tabsHash maps
	 * "File" to "fileTab", so this returns strings.get("fileTab") in the current locale. A title
	 * that is not in the map is treated as a key itself.
	 */
	public String getTitleAt(int index) {
		String titleKey = super.getTitleAt(index);
		if (titleKey != null) {
			if (tabsHash.containsKey(titleKey)) {
				return strings.get((String)tabsHash.get(titleKey));
			} else {
				return strings.get(titleKey);
			}
		}
		return null;
	}
	
	
	public String getToolTipText(MouseEvent event) {
		String tipKey = super.getToolTipText(event);
		if (tipKey != null) {
			return strings.get(tipKey);
		} else {
			return null;
		}
	}

	
	public String getToolTipTextAt(int index) {
		String tipKey = super.getToolTipTextAt(index);
		if (tipKey != null) {
			return strings.get(tipKey);
		} else {
			return null;
		}
	}

	
	public void updateLocale(Locale l) {
		strings.setLocale(l);
		int c = getTabCount();
		for (int i = 0; i < c; i++) {
			String titleKey = super.getTitleAt(i);
			// Only tabs whose title was translated in addTab are in the map. Other tabs keep their
			// titles.
			if (tabsHash.containsKey(titleKey)) {
				String title = (String)tabsHash.get(titleKey);
				String localizedTitle = strings.get(title);
				if (localizedTitle != null && localizedTitle.length() > 0) {
					// The new title is also mapped to the key so that the next locale switch can
					// find it. The old entry stays in the map.
					tabsHash.put(localizedTitle, title);
					setTitleAt(i, localizedTitle);
				}
			}
		}
		
	}

	
	Strings strings;
	Hashtable tabsHash = new Hashtable();
	
	
	public void addTab(String title, Component component) {
		if (title != null) {
			String localizedTitle = strings.get(title);
			if (localizedTitle != null && localizedTitle.length() > 0) {
				tabsHash.put(localizedTitle, title);
				title = localizedTitle;				
			}
		}
		super.addTab(title, component);
	}


	public void setUI(TabbedPaneUI ui) {
		TabbedPaneUI currentUI = getUI();
		// A current UI whose class name starts with com.t4l is not replaced by null or by a UI
		// outside that package. The call is logged instead.
		if (currentUI != null && currentUI.getClass().getName().startsWith("com.t4l") 
				&& (ui == null || !ui.getClass().getName().startsWith("com.t4l"))) {
			System.out.println("Not switching LocalizedTabbedPane UI to " + ui);
		} else {
			super.setUI(ui);	
		}
	}
}
