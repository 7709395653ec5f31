/*
 * Builds the inspector's editing panel from the editors its Inspector creates and rebuilds it
 * whenever the application frame's selection changes. Each editor is filed under top or bottom by
 * its alignment. updatePanel lays out the visible top editors, a gap, then the visible bottom
 * editors, with separators between them, and shows an empty-selection message if nothing was laid
 * out. A static debugger listener walks every open frame on the event thread, swapping in or
 * restoring red and blue debug borders that add() stores as client properties on each editor
 * component.
 */
package com.t4l.doc.swing;

import com.obberex.inspector.InspectorGridBagLayout;
import com.obberex.inspector.InspectorLayout;
import com.t4l.Application;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.lang.reflect.Array;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EditorInspectorSheet implements InspectorSheet  {
	
	/**
	 * Client property keys: the debug border to show, the editor class name used as a tooltip, and
	 * the border that was in place before the debug border replaced it.
	 */
	protected static final String DEBUG_BORDER = "debug.border";
	protected static final String DEBUG_EDITOR_NAME = "debug.editor.name";
	private static final String DEBUG_SAVED_BORDER = "debug.saved.border";
	static {
		// Registered once when the class loads; any debugger change re-walks all frames, since the
		// mask may have switched editing-panel borders on or off.
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						boolean active = Debugger.getMask(Debugger.EDITING_PANEL_MASK);
						Frame[] frames = Frame.getFrames();
						for(int i = 0; i < frames.length; i++) {
							showDebugBorders(frames[i], active);
						}
					}
					// Components are reached both as container children and through
					// getContentPane, so one may be visited twice; saving only when the current
					// border is not the debug border, and restoring only when it still is, keeps a
					// second visit from overwriting the saved border.
					private void showDebugBorders(Component c, boolean visible) {
						if(c instanceof JComponent) {
							JComponent jc=  (JComponent)c;
							Border border = (Border)jc.getClientProperty(DEBUG_BORDER);
							if(border!=null) {
							if(visible) {							
								if(jc.getBorder()!=border)
									jc.putClientProperty(DEBUG_SAVED_BORDER, jc.getBorder());
								jc.setBorder(border);
								String name = (String)jc.getClientProperty(DEBUG_EDITOR_NAME);
								if(name!=null)
									jc.setToolTipText(name);
							} else if(jc.getBorder()==border) {
								jc.setBorder((Border)jc.getClientProperty(DEBUG_SAVED_BORDER));
							}
							
							}
						}
						if(c instanceof Container) {
							Container container = (Container)c;
							for(int i = 0; i < container.getComponentCount(); i++) {
								showDebugBorders(container.getComponent(i), visible);
							}
						}
						if(c instanceof RootPaneContainer) {
							RootPaneContainer container = (RootPaneContainer)c;
							showDebugBorders(container.getContentPane(), visible);
						}
					}
				});
			}			
		});
	}
	Inspector inspector;

	JPanel panel = new JPanel();
	InspectorLayout layout = new InspectorGridBagLayout(panel,false);
	
	/**
	 * allEditors keeps creation order and is what updates, menus and locale changes iterate;
	 * topEditors and bottomEditors only decide placement in updatePanel.
	 */
	Vector topEditors = new Vector(), bottomEditors = new Vector(), allEditors = new Vector();
		
	public EditorInspectorSheet(Inspector inspector) {
		super();
		this.inspector = inspector;

// Field initializers, including selectionListener and noCommonObjectsText declared further down,
// have already run before this body, so both are non-null here.
inspector.appFrame.getSelectionModelDelegate().addChangeListener(selectionListener);

		Editor[] editors = inspector.createEditors();
		for(int i = 0; i < editors.length; i++) {
			add(editors[i]);
			// Each editor gets the current locale before the first updatePanel, so its first
			// layout already shows localized text.
			editors[i].updateLocale(Strings.GetLocale());
		}
		panel.setBackground(Application.lightPanel);
		panel.setOpaque(true);
		panel.setBorder(new EmptyBorder(5,5,5,5));
		updatePanel();

		noCommonObjectsText.setLineWrap(true);
		noCommonObjectsText.setWrapStyleWord(true);
		noCommonObjectsText.setEditable(false);
		noCommonObjectsText.setOpaque(false);			

	}

	public Editor[] getEditors() {
		return (Editor[])allEditors.toArray(new Editor[allEditors.size()]);
	}

	/**
	 * Compound editors are opened one level and only their sub-editors are tested, so a
	 * CompoundObjectEditor itself is never returned; the array is created with editorClass as its
	 * component type, so getEditors(X.class) can be cast to X[].
	 */
	public Editor[] getEditors(Class editorClass) {
		Vector sublist = new Vector();

		for(int i = 0; i < allEditors.size(); i++) {
			Editor editor = (Editor)allEditors.get(i);
			if(editor instanceof CompoundObjectEditor) {
				Editor[] subEditors = ((CompoundObjectEditor)editor).getEditors();
				for(int j = 0; j < subEditors.length; j++) {
					if(editorClass.isInstance(subEditors[j]))
						sublist.add(subEditors[j]);
				}				
			} else {				
				if(editorClass.isInstance(editor))
					sublist.add(editor);
			}
		}
		Editor[] array = (Editor[])Array.newInstance(editorClass, sublist.size());
		sublist.toArray(array);
		return array;
	}


	public JComponent getContents() {
		return panel;
	}

	public String getName() {
		return getClass().getName();
	}
	
	/**
	 * While the locked-selection sheet is showing, only the lock editor fills the menu; otherwise
	 * each visible editor adds its items in creation order.
	 */
	public void populateMenu(JMenu menu) {
		menu.removeAll();
		if(inspector.lockedSelectionSheet.shouldShow()) {
			inspector.lockEditor.updateObjectMenu(menu);
		} else {
			for(int i = 0; i < allEditors.size(); i++) {
				Editor editor = (Editor)allEditors.get(i);
				if(editor.shouldShow()) {
					editor.updateObjectMenu(menu);
				}
			}
		}
	}
		
	/**
	 * Passing true rebuilds the layout before each editor refreshes its components; when
	 * debugging, any editor taking a millisecond or more is reported.
	 */
	public void updateEditors(boolean updateEntireSheet) {
		if(updateEntireSheet) {
			updatePanel();			
		}
		for(int i = 0; i < allEditors.size(); i++) {
			Editor editor = (Editor)allEditors.get(i);
			long time = System.currentTimeMillis();
			editor.updateComponents();
			time = System.currentTimeMillis() - time;
			if(com.t4l.debug.Debugger.isDebugging() && time > 0) System.out.println("- editor updated "+editor.getClass().getName()+": "+time+" ms");
		}
	}

	public boolean shouldShow() {
		return true;
	}

	/**
	 * The event-thread check is enforced only while debugging. A separator goes in before a
	 * visible editor only if the previous visible editor's addToInspector returned true. Given A
	 * returning true and then B returning false, a separator is added before B, nothing marks
	 * content after it, and it is hidden afterwards.
	 */
	protected void updatePanel() {
		if(!SwingUtilities.isEventDispatchThread()&&Debugger.isDebugging()) throw new RuntimeException();
		layout.clear();
		
		boolean needSep = false;
		JSeparator lastSeparator = null;
		boolean addedContentSinceSeparator = false;
		for(int i = 0; i < topEditors.size(); i++) {
			Editor editor = (Editor)topEditors.get(i);
			if(editor.shouldShow()) {
				if(needSep) {
					lastSeparator = layout.addSeparator();
					addedContentSinceSeparator = false;
				}
						
				needSep = editor.addToInspector(layout);
				if(needSep) {
					addedContentSinceSeparator = true;
				}
			}
		}
		if(addedContentSinceSeparator == false && lastSeparator!=null) {
			lastSeparator.setVisible(false);
		}
		layout.addGap();
		needSep = false;
		for(int i = 0; i < bottomEditors.size(); i++) {
			Editor editor = (Editor)bottomEditors.get(i);
			if(editor.shouldShow()) {
				if(needSep) {
					lastSeparator = layout.addSeparator();
					addedContentSinceSeparator = false;
				}
				needSep = editor.addToInspector(layout);
				if(needSep) {
					addedContentSinceSeparator = true;
				}	
			}
		}
		if(addedContentSinceSeparator == false && lastSeparator!=null){
			lastSeparator.setVisible(false);
		}
		
		// Only non-panel leaves are counted, so a layout holding nothing but empty panels still
		// counts as empty and is replaced by the message.
		int componentCount = getComponentCount(panel);		
		if(componentCount == 0) {
			layout.clear();
			layout.addRow(noCommonObjectsText, 0, true);
			layout.addGap();
			
		}

		panel.invalidate();
		
		panel.repaint();
		inspector.revalidate();
		// The object menu follows the sheet only while this sheet is the one on display.
		if(inspector.currentSheet == this) {
			populateMenu(inspector.appFrame.getObjectMenu());
		}
	}
	
	/**
	 * Recurses through nested JPanels and counts every other component as one, so an empty JPanel
	 * contributes zero.
	 */
	protected int getComponentCount(JComponent c) {
		if(c instanceof JPanel) {
			int sum = 0;
			for(int i = 0; i < c.getComponentCount(); i++) {
				sum+=getComponentCount((JComponent)c.getComponent(i));
			}
			return sum;
		} else {
			return 1;
		}
	}

	private void add(Editor editor) {
		allEditors.add(editor);
		if(editor.getEditingPanelAlignment()==SwingConstants.BOTTOM) {
			bottomEditors.add(editor);
		} else if(editor.getEditingPanelAlignment()==SwingConstants.TOP) {
			topEditors.add(editor);
		} else {
			System.err.println("alignment: "+editor.getEditingPanelAlignment());
			throw new RuntimeException("The alignment must be SwingConstants.TOP or SwingConstants.BOTTOM.");
		}

		//lay the editor out in a layout that records how its components are positioned
		//stretched sliders and combo boxes then get a small preferred width
		JComponent[][] components = editor.getComponents();
		// addToInspector runs again for each non-null component, so the stretch test always sees a
		// fresh recording; only the width is reduced to 20, and the height keeps its preferred
		// value.
		RecordingLayout recordingLayout = new RecordingLayout();
		for(int row = 0; row < components.length; row++) {
			for(int comp = 0; comp < components[row].length; comp++) {
				if(components[row][comp] != null) {
					Inspector.standardize(components[row][comp]);
					editor.addToInspector(recordingLayout);
					if((components[row][comp] instanceof JSlider || components[row][comp] instanceof JComboBox) && RecordingLayout.isStretched(components[row][comp])) {
						Dimension d = components[row][comp].getPreferredSize();
						d.width = 20;
						components[row][comp].setPreferredSize(d);
					}
				}
			}
		}
		String name = getName(editor);
		for(int row = 0; row < components.length; row++) {
			for(int comp = 0; comp < components[row].length; comp++) {
				if(components[row][comp] != null) {
					// Even column indices get red and odd ones get blue, so neighbouring
					// components in a row stand apart when debug borders are on.
					if(comp % 2 == 0) {
						components[row][comp].putClientProperty(DEBUG_BORDER, new LineBorder(Color.red));
					} else {
						components[row][comp].putClientProperty(DEBUG_BORDER, new LineBorder(Color.blue));
					}					
					components[row][comp].putClientProperty(DEBUG_EDITOR_NAME, name);
				}
			}
		}
	}
	/**
	 * A compound editor yields an HTML tooltip listing its sub-editors, for example two
	 * sub-editors A and B give "<html>A,<br>B</html>"; any other editor yields its plain class
	 * name.
	 */
	private String getName(Editor editor) {
		String name = "";
		if(editor instanceof CompoundObjectEditor) {
			CompoundObjectEditor compoundEditor = (CompoundObjectEditor)editor;
			Editor[] subEditors = compoundEditor.getEditors();
			for(int i = 0; i < subEditors.length; i++) {
				if(i == 0) {
					name = "<html>"+subEditors[i].getClass().getName();
				} else {
					name+=",<br>"+subEditors[i].getClass().getName();					
				}
			}
			
			name+="</html>";
		} else {
			name = editor.getClass().getName();					
		}
		return name;
	}
	/**
	 * Shown by updatePanel when no editor component was laid out; the constructor makes it
	 * wrapping, read-only and transparent.
	 */
	LocalizedTextArea noCommonObjectsText = new LocalizedTextArea("EditingPanel.EmptyMessage");

		/**
		 * Sets the locale on the shared default strings, then passes it only to editors that
		 * implement Localizable.
		 */
		public void updateLocale(Locale locale) {
			Strings.getDefaultStrings().setLocale(locale);
			for(int i = 0; i < allEditors.size(); i++) {
				if(allEditors.get(i) instanceof Localizable) {
					((Localizable)allEditors.get(i)).updateLocale(locale);
				}
			}
		}
	
	/**
	 * The runnable is created once and reused; each selection change routes the full rebuild
	 * through MiscAWT toward the event thread that updatePanel expects.
	 */
	ChangeListener selectionListener = new ChangeListener() {
		Runnable updateRunnable = new Runnable() {
			public void run() {
				updateEditors(true);
			}
		};
		public void stateChanged(ChangeEvent e) {
			MiscAWT.runInEventDispatchThread(true, false,updateRunnable);
		}
	};
	
}
