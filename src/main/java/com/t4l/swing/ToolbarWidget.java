/*
 * A borderless, unfilled button with a fixed round icon whose click opens a popup menu to its
 * right. setPopupMenu adds a WidgetPopupListener that shows or closes the menu and keeps the
 * button selected while the menu is visible; each call adds another listener and leaves earlier
 * ones in place.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarWidget extends JButton {
	/**
	 * Loaded for each instance from the class's resources folder.
	 */
	Icon moreIcon = new ImageIcon(ToolbarWidget.class.getResource("resources/small_round_button.png"));
	private JPopupMenu popupMenu;
	public ToolbarWidget(Action action, int w, int h) {
		super(action);
		setIcon(moreIcon);
		setContentAreaFilled(false);
		setRolloverEnabled(false);
		setBorderPainted(false);
	}
	public void setPopupMenu(JPopupMenu pop) {
		popupMenu = pop;
		super.addActionListener(new WidgetPopupListener(pop));
	}
	class WidgetPopupListener implements ActionListener {
		JPopupMenu popup;
		WidgetPopupListener(JPopupMenu popupMenu) {
			popup = popupMenu;
			popup.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					setSelected(true);
					setRolloverEnabled(false);
				}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}
				public void popupMenuCanceled(PopupMenuEvent e) {
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}
			});
		}
		/**
		 * A click while the menu is showing hides it and clicks each selected item; every menu
		 * component is cast to JMenuItem, so any other component type throws ClassCastException.
		 */
		public void actionPerformed(ActionEvent e) {
			if(!popup.isShowing()) {
				setSelected(true);
				popupMenu.show((JButton)e.getSource(),((JButton)e.getSource()).getWidth(),0);							
			} else {
				for(int index=0;index<popup.getComponentCount();index++) {
					JMenuItem i = (JMenuItem)popup.getComponent(index);
					if(i.isSelected()) {
						popup.setVisible(false);
						i.doClick();
					}
				}
			}
		}
	}
}
