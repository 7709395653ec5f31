package com.t4l.window;

import com.t4l.i18n.LocalizedMenu;
import com.t4l.util.WeakReferenceKey;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Window menu: one item for each showing frame, checked for the frame that owns the menu.
 * Choosing an item brings that frame to the front. The items are built again each time the menu
 * opens, so windows opened, closed or renamed since are shown as they are.
 */
public class WindowMenu {
	/** Menus are held weakly, so a closed frame's menu can be collected. */
	private static Vector menus = new Vector();

	public static LocalizedMenu createJMenu(Frame owner) {
		final LocalizedMenu menu = new LocalizedMenu("WindowMenuName");
		final WeakReferenceKey ownerKey = new WeakReferenceKey(owner);
		menu.putClientProperty("WindowMenu.owner", ownerKey);
		menus.add(new WeakReferenceKey(menu));
		updateMenu(menu, owner);
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				updateMenu(menu, (Frame)ownerKey.get());
			}
			public void menuDeselected(MenuEvent e) {}
			public void menuCanceled(MenuEvent e) {}
		});
		return menu;
	}

	/**
	 * Rebuilds every Window menu, on the event dispatch thread.
	 */
	public static void updateMenus() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateMenus();
				}
			});
			return;
		}
		for (int i = menus.size() - 1; i >= 0; i--) {
			LocalizedMenu menu = (LocalizedMenu)((WeakReferenceKey)menus.get(i)).get();
			if (menu == null) {
				menus.remove(i);
				continue;
			}
			Frame owner = (Frame)((WeakReferenceKey)menu.getClientProperty("WindowMenu.owner")).get();
			updateMenu(menu, owner);
		}
	}

	private static void updateMenu(LocalizedMenu menu, Frame owner) {
		menu.removeAll();
		Frame[] frames = WindowManager.getVisibleFrames();
		for (int i = 0; i < frames.length; i++) {
			final Frame f = frames[i];
			String title = f.getTitle();
			if (title == null || title.length() == 0)
				continue;
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(title, f == owner);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if ((f.getExtendedState() & Frame.ICONIFIED) != 0)
						f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
					f.toFront();
					updateMenus();
				}
			});
			menu.add(item);
		}
	}
}
