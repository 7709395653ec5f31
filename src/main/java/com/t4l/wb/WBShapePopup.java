/*
 * Shows the global CoolShapes set as a grid of thumbnails inside a popup menu and turns a pick
 * into work on the canvas. A mouse pick clones the chosen shape, clears three of its mouse looks
 * and puts the frame's canvas panel into shape mode with the clone; an empty mouse pick clears the
 * panel's mode instead. A key pick clones and rescales the shape and passes it to the frame's add
 * method. Each opening clears the previous pick and moves focus to the grid, and the grid is
 * reloaded whenever CoolShapes reports a change.
 */
package com.t4l.wb;

import com.t4l.awt.CoolShapes;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class WBShapePopup extends JPopupMenu {
	private VisualMemberThumbnails extraShapesThumbs;
	private WebBlenderFrame wbFrame;
	/** CoolShapes holds its listeners weakly: the popup keeps its own. */
	private ChangeListener shapesListener;
	public WBShapePopup(WebBlenderFrame blenderFrame) {
		super();
		this.wbFrame = blenderFrame;
		extraShapesThumbs = new VisualMemberThumbnails(7, 35, 35);
		extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualShapes());

		setLayout(new GridBagLayout());
		GridBagConstraints con = new GridBagConstraints();
		con.gridx = 0;
		con.gridy = 0;
		con.weightx = 1;
		con.weighty = 1;
		con.fill = GridBagConstraints.BOTH;
		add(extraShapesThumbs, con);
		addListeners();
	}
	protected void addListeners() {
		addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				extraShapesThumbs.clearSelectedMember();
				
				// Deferred because the popup is not yet on screen while willBecomeVisible runs, so
				// an immediate focus request would land on a component that cannot take focus yet.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						extraShapesThumbs.requestFocus();
					}
				});
			}
		});
		extraShapesThumbs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent action) {
				if ("Mouse Select".equals(action.getActionCommand())) {
					VisualMember member = extraShapesThumbs.getSelectedMember();
					VisualCanvasPanel vcp = wbFrame.getVisualCanvasPanel();
					// Returning here also skips setVisible(false) below, so with no canvas the
					// popup stays open.
					if (vcp == null || vcp.getCanvas() == null) {
						return;
					}
					if (member != null) {
						// Works on the result of cloneNode, not on the thumbnail's own member,
						// before its looks are cleared.
						VisualShape clone = (VisualShape) member.cloneNode();
						clone.setLook(VisualMember.MOUSE_NULL, null);
						clone.setLook(VisualMember.MOUSE_PRESSED, null);
						clone.setLook(VisualMember.MOUSE_ROLLOVER, null);
						vcp.setShapeMode(clone);
					} else {
						vcp.setMode(VisualCanvasPanel.NO_MODE);
					}
				} else if ("Key Select".equals(action.getActionCommand())) {
					VisualMember member = extraShapesThumbs.exportSelectedMember();
					VisualShape clone = (VisualShape) member.cloneNode();
					clone.setLook(VisualMember.MOUSE_NULL, null);
					
					((WebBlenderPreview) wbFrame.getVisualCanvasPanel()).rescaleVisualMember(clone);
					
					wbFrame.add(new VisualMember[] {clone}, null, 0, true, false, false);
				}
				// Reached for every action command, including unrecognised ones, so any thumbnail
				// action closes the popup.
				setVisible(false);
			}
		});
		CoolShapes.global.addChangeListener(shapesListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Replaces the whole member list rather than patching it, so added, removed or
				// reordered shapes all show up.
				extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualShapes());
			}
		});
	}
	
}
