/*
 * Storyboard strip that shows the pages and the master pages as two thumbnail lists sharing one
 * scroll pane, with two tab-style toggle buttons below that swap which list is in view. The list
 * selection and the frame's SelectionModel are kept in step both ways: selection and action events
 * run verifySelection, which brings up the list holding the selected canvases and selects them
 * there, while switching lists pushes that list's selected canvas into the SelectionModel. The
 * lists start with no group, and setGroups supplies them. The adjustingControls counter stops the
 * shared list selection listener from reacting to selection changes that this class makes itself.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.action.ActionManager;
import com.t4l.border.PartialLineBorder;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WBStoryboard extends JPanel{
	JScrollPane scrollPane = new JScrollPane();
	VisualCanvasPanel vcp;
	SelectionModel selectionModel;
	WebBlenderFrame wb;
	WBDocument doc;
	
	VCGList normalList;
	/**
	 * Indices saved when switching to the master list and restored on switching back; starts
	 * empty, which makes the restore select index 0.
	 */
	int[] currentNormalSelectionIdx;
	
	VCGList masterList;
	int[] currentMasterSelectionIdx;
	
	ActionManager manager;
	
	JPanel controlRow = new JPanel(new GridBagLayout());
	LocalizedToggleButton masterPagesButton = new LocalizedToggleButton( new LocalizedString.Basic( "WebBlender.storyboard.masterPagesButton"));
	LocalizedToggleButton normalPagesButton = new LocalizedToggleButton( new LocalizedString.Basic( "WebBlender.storyboard.pagesButton"));
	int previewWidth = 35, previewHeight = 35;
	/**
	 * While above zero, the list selection listener returns at once; a counter rather than a flag
	 * lets guarded sections nest.
	 */
	int adjustingControls = 0; 


	/**
	 * Attached to both canvas groups; any add, remove or change repaints the selected cells and
	 * reapplies the current orientation.
	 */
	ListDataListener repaintListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			repaintList();
			setHorizontal(horizontal);
		}
		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}
		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	};
	
	
	/**
	 * Removes the listener from each list's current group before attaching it to the new ones, so
	 * passing the same group again does not register it twice; a null group is set on its list but
	 * gets no listener.
	 */
	public void setGroups(VisualCanvasGroup pages, VisualCanvasGroup masterPages) {
		if (masterList.getVisualCanvasGroup() != null) masterList.getVisualCanvasGroup().removeListDataListener(repaintListener);
		if (normalList.getVisualCanvasGroup() != null) normalList.getVisualCanvasGroup().removeListDataListener(repaintListener);
		
		masterList.setVisualCanvasGroup(masterPages);
		normalList.setVisualCanvasGroup(pages);
		
		if (pages != null) pages.addListDataListener(repaintListener);
		if (masterPages != null) masterPages.addListDataListener(repaintListener);
	}	
	public WBStoryboard(WebBlenderFrame wb) {
		this.wb = wb;
		this.vcp = wb.getVisualCanvasPanel();
		this.selectionModel = wb.getSelectionModel();
		this.manager = wb.getActionManager();
		this.doc = wb.getDocument();
		
		this.currentNormalSelectionIdx = new int[0];
		this.currentMasterSelectionIdx = new int[0];
		
		// Master pages cannot be deleted or renamed from the strip: delete does nothing and
		// editCellName reports no edit.
		masterList = new VCGList(wb, null) {
			public void delete(int[] indices) {}
			
			public boolean editCellName(int row) {
				return false;
			}
		};
		normalList = new VCGList(wb, null) {
			// Maps the list indices to their document nodes and makes them the frame's selection
			// before calling wb.delete(true).
			public void delete(int[] indices) {
				if (isDeletable()) {
					DocumentNode[] nodes = new DocumentNode[indices.length];
					
					ListModel lm = getModel();
					for (int i = 0; i < indices.length; i++) {
						nodes[i] = (DocumentNode) lm.getElementAt(indices[i]);
					}
					
					wb.selectionModel.setSelection(nodes);
					wb.delete(true);
				}
			}
		};
		
		normalList.setFixedCellWidth(100);
		normalList.setOpaque(true);
		normalList.setDragEnabled(true);
		normalList.setBackground(Color.white);
		normalList.setLayoutOrientation(VCGList.HORIZONTAL_WRAP);
		normalList.setVisibleRowCount(1);
		
		masterList.setFixedCellWidth(100);
		masterList.setOpaque(true);
		masterList.setDragEnabled(false);
		masterList.setBackground(Color.white);
		masterList.setLayoutOrientation(VCGList.HORIZONTAL_WRAP);
		masterList.setVisibleRowCount(1);
		
		// Both action events and selection changes resync the strip, so edits made elsewhere in
		// the frame are reflected here.
		manager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifySelection();
			}
		});		
		
		selectionModel.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				verifySelection();
			}
		});
		// Reacts to any property change of the panel; dragging thumbnails is allowed in every mode
		// except playback.
		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
					normalList.setDragEnabled(false);
				} else {
					normalList.setDragEnabled(true);					
				}
			}
		});
		
		ListSelectionModel listSelection = normalList.getSelectionModel();
		// Shared by both lists; the event source picks the list, and each list remembers its own
		// last valid index (lastIdx for pages, lastIdx2 for masters). When the selection falls
		// outside the list, the last index is stepped back and clamped. For example, with lastIdx
		// 4 and the fifth page deleted, size is 4 and index 3 is selected. With an empty list,
		// lastIdx goes 0, -1, 0, then -1, so -1 is passed on.
		ListSelectionListener list = new ListSelectionListener() {
			int lastIdx2 = 0;
			int lastIdx = 0;
			public void valueChanged(ListSelectionEvent e) {
				// The setSelectedIndex call below fires this listener again; the counter makes
				// that nested call return before doing anything.
				if (adjustingControls > 0) return;
				adjustingControls++;
				
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				VCGList lst = lsm == normalList.getSelectionModel() ? normalList : masterList;
				
				// Intermediate events of a mouse drag are ignored; only the final selection is
				// corrected and scrolled to.
				if (!e.getValueIsAdjusting()) {
					int idx = lst.getSelectedIndex();
					int size = lst.getModel().getSize();					

					if (lst == normalList) {
						if (idx >= 0 && idx < size) lastIdx = idx;

						else {
							lastIdx--;
							if (lastIdx < 0) lastIdx = 0;
							if (lastIdx >= size) lastIdx = size-1;
							lst.setSelectedIndex(lastIdx);
							lst.validate();
						}
					} else {
						if (idx >= 0 && idx < size) lastIdx2 = idx;

						else {
							lastIdx2--;
							if (lastIdx2 < 0) lastIdx2 = 0;
							if (lastIdx2 >= size) lastIdx2 = size-1;
							lst.setSelectedIndex(lastIdx2);
							lst.validate();
						}
					}

					lst.ensureIndexIsVisible(lst.getLeadSelectionIndex());
				}
				adjustingControls--;				
			}
		};
		listSelection.addListSelectionListener(list);
		masterList.getSelectionModel().addListSelectionListener(list);
		
		scrollPane.setViewportView(normalList);
		scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		this.setBackground(Color.white);
		this.setOpaque(true);
		scrollPane.getViewport().setBackground(Color.white);
		Dimension d = normalList.getPreferredScrollableViewportSize();
		// A fixed height of 100 for the viewport; the width comes from the list.
		d.height = 100;
		scrollPane.getViewport().setPreferredSize(d);
		scrollPane.getViewport().setMinimumSize(d);
		
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);
		c.gridy++;
		c.weighty = 0;
		add(controlRow, c);
		
		// In horizontal mode, cells take the viewport's height, so every resize of the viewport
		// has to reset the cell height.
		scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				syncCellHeight();
			}
		});	
		// A canvas resize can change the default page bounds, which decide the cell height in
		// vertical mode.
		wb.actionManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof ResizeCanvasAction) {
					syncCellHeight();
				}
			}
		});	
		
		// Registered under the TransferHandler action names, so the lists' standard cut, copy and
		// paste key bindings reach the frame's actions through ThumbnailAction.
		normalList.getActionMap().put( TransferHandler.getCutAction().getValue( Action.NAME), new ThumbnailAction(wb.actions.cut));
		normalList.getActionMap().put( TransferHandler.getCopyAction().getValue( Action.NAME), new ThumbnailAction(wb.actions.copy));
		normalList.getActionMap().put( TransferHandler.getPasteAction().getValue( Action.NAME), new ThumbnailAction(wb.actions.paste));
		masterList.getActionMap().put( TransferHandler.getCutAction().getValue( Action.NAME), new ThumbnailAction(wb.actions.cut));
		masterList.getActionMap().put( TransferHandler.getCopyAction().getValue( Action.NAME), new ThumbnailAction(wb.actions.copy));
		masterList.getActionMap().put( TransferHandler.getPasteAction().getValue( Action.NAME), new ThumbnailAction(wb.actions.paste));

		// Rebuilds the button row whenever the horizontal scroll bar's place in the hierarchy
		// changes and controlRow is not its parent.
		scrollPane.getHorizontalScrollBar().addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if (scrollPane.getHorizontalScrollBar().getParent() != controlRow) {
					layoutControlRow();
				}
			}
		});
		
		layoutControlRow();
		scrollPane.setBorder(null);

		// Saves the page list's selection, shows the master list and restores its saved selection;
		// setSelectedIndices drops any saved index that no longer exists.
		masterPagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				currentNormalSelectionIdx = normalList.getSelectedIndices();
				setMasterListVisible(true);
				setSelectedIndices(masterList, currentMasterSelectionIdx);
				masterPagesButton.setSelected(true);
			}
		});
		normalPagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				currentMasterSelectionIdx =  masterList.getSelectedIndices();
				setMasterListVisible(false);
				setSelectedIndices(normalList, currentNormalSelectionIdx);
				normalPagesButton.setSelected(true);
			}
		});

		masterPagesButton.setUI(new WBTabButtonUI(masterPagesButton));
		normalPagesButton.setUI(new WBTabButtonUI(normalPagesButton));
		
		// Button font size is the scroll bar's preferred height minus 4; a 17-pixel bar gives a
		// 13-point font, and layoutControlRow then makes the buttons 13 + 8 = 21 pixels tall.
		int h = scrollPane.getHorizontalScrollBar().getPreferredSize().height;
		masterPagesButton.setFont(masterPagesButton.getFont().deriveFont( 
				(float)(h - 4)));		
		normalPagesButton.setFont(masterPagesButton.getFont());
		
		this.setBorder( new PartialLineBorder( Application.lightPanelBorder, true, false, false, false));
		normalPagesButton.setSelected(true);
		setHorizontal(true);
		// 200 pixels wide plus room for a vertical scroll bar, 100 tall.
		setPreferredSize( new Dimension(200 + scrollPane.getVerticalScrollBar().getPreferredSize().width, 100));
		
		// Left and right keys page through the document with the frame's prevPage and nextPage
		// actions; consuming the event keeps the list from also moving its own selection.
		normalList.addKeyListener( new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					wb.actions.nextPage.actionPerformed( new ActionEvent( wb.actions.nextPage, 0, "next"));
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					wb.actions.prevPage.actionPerformed( new ActionEvent( wb.actions.prevPage, 0, "prev"));
					e.consume();	
				}
			}
		});
	}
	
	/**
	 * Drops out-of-range indices before selecting, e.g. {0, 3, 7} on a five-item list becomes {0,
	 * 3}; if nothing is left, index 0 is selected. The counter keeps the selection listener quiet,
	 * and the finally block lowers it again even if selecting throws.
	 */
	private void setSelectedIndices(JList lst, int[] idx) {
		adjustingControls++;
		
		int c = 0;
		try {
			for (int i = 0; i < idx.length; i++) {
				if (idx[i] >= 0 && idx[i] < lst.getModel().getSize()) {
					c++;
				}
			}
			if (c != idx.length) {
				int[] newIdx = new int[c];
				for (int i = 0, c2 = 0; i < idx.length; i++) {
					if (idx[i] >= 0 && idx[i] < lst.getModel().getSize()) {
						newIdx[c2++] = idx[i];
					}
				}
				idx = newIdx;
			}
			if (idx.length > 0) lst.setSelectedIndices(idx);
			else lst.setSelectedIndex(0);
		} finally {
			adjustingControls--;
		}
	}
	/**
	 * Does nothing if the requested list is already in view. The view is swapped before the
	 * selection model is updated, so the verifySelection that follows returns early on its second
	 * call here. The list must hold at least one item: otherwise getSelectedValue is null and a
	 * NullPointerException is thrown.
	 */
	public void setMasterListVisible(boolean visible) {
		VisualCanvas node;
		if (visible) {
			if (scrollPane.getViewport().getView() == masterList) return;
			scrollPane.setViewportView(masterList);
			if (masterList.getSelectedIndex() == -1) masterList.setSelectedIndex(0);
			node = (VisualCanvas) masterList.getSelectedValue();
		} else {
			if (scrollPane.getViewport().getView() == normalList) return;
			scrollPane.setViewportView(normalList);
			if (normalList.getSelectedIndex() == -1) normalList.setSelectedIndex(0);
			node = (VisualCanvas) normalList.getSelectedValue();
		}
		if (node == null) throw new NullPointerException();
		selectionModel.setSelection(new DocumentNode[] { node });
		masterPagesButton.setSelected(visible);
		normalPagesButton.setSelected(!visible);
	}	
	/**
	 * Uses isShowing, so it also returns false when the storyboard itself is not on screen.
	 */
	public boolean isMasterListVisible() {
		return masterList.isShowing();
	}
	public LocalizedToggleButton getMasterPagesButton() {
		return masterPagesButton;
	}
	public LocalizedToggleButton getPagesButton() {
		return normalPagesButton;
	}
	/**
	 * Gives both buttons the same size: height is the larger font size plus 8, width is the larger
	 * preferred width but at least 100. The page button goes in the left cell and the master
	 * button in the right.
	 */
	protected void layoutControlRow() {
		controlRow.removeAll();
		int height = Math.max( masterPagesButton.getFont().getSize() + 8, normalPagesButton.getFont().getSize() + 8);
		int width = Math.max( Math.max( masterPagesButton.getPreferredSize().width, normalPagesButton.getPreferredSize().width), 100);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		
		masterPagesButton.setPreferredSize( new Dimension( width, height));
		controlRow.add( normalPagesButton, c);
		c.gridx++;

		normalPagesButton.setPreferredSize( new Dimension( width, height));
		controlRow.add( masterPagesButton, c);		
	}
	/**
	 * Collects the selected canvases and sorts them by whether their parent is the master group.
	 * Lists are switched only when the first selected item is a VisualComponent and every selected
	 * canvas belongs to one group; a mixed selection leaves the current list in view. The
	 * collected canvases are then selected in the visible list, and its lead index is scrolled
	 * into view.
	 */
	private void verifySelection() {		
		List selCanvas = new ArrayList();
		boolean selNormals = false, selMasters = false;
		Object[] wbSelection = selectionModel.getSelection();
		
		for (int i = 0; i < wbSelection.length; i++) {
			if (wbSelection[i] instanceof VisualCanvas) {
				VisualCanvas c = (VisualCanvas) wbSelection[i];
				selCanvas.add(c);
				if (c.getParent() == wb.getMasterGroup()) selMasters = true;
				else selNormals = true;
			}
		}
		if (wbSelection.length > 0 && wbSelection[0] instanceof VisualComponent) {
			if (selMasters && !selNormals) setMasterListVisible(true);
			else if (!selMasters && selNormals) setMasterListVisible(false);
		}

		if (scrollPane.getViewport().getView() == normalList) {
			if (selCanvas.size() > 0) {
				normalList.setSelection((VisualCanvas[]) selCanvas.toArray(new VisualCanvas[0]));
			}
			normalList.ensureIndexIsVisible(normalList.getLeadSelectionIndex());
		} else {
			if (selCanvas.size() > 0) {
				masterList.setSelection((VisualCanvas[]) selCanvas.toArray(new VisualCanvas[0]));
			}
			masterList.ensureIndexIsVisible(masterList.getLeadSelectionIndex());			
		}
	}
	/**
	 * Skipped during playback; otherwise only the selected cell of each list is repainted.
	 */
	private void repaintList() {
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			return;
		}
		int sel;
		if ((sel = normalList.getSelectedIndex() ) != -1) {
			normalList.repaintCell(sel);
		}
		if ((sel = masterList.getSelectedIndex() ) != -1) {
			masterList.repaintCell(sel);
		}
	}
	/**
	 * Forwards a list key action to the frame's shared actionListener, with the wrapped action as
	 * the source and its NAME as the command; a null NAME gives a null command.
	 */
	class ThumbnailAction extends AbstractAction {
		AbstractAction action;
		public ThumbnailAction(AbstractAction action) {
			this.action = action;
		}
		public void actionPerformed(ActionEvent e) {
			Object name = action.getValue(Action.NAME);
			if (name != null) name = name.toString();
			wb.actionListener.actionPerformed(new ActionEvent( action, 0, (String) name));
		}
	}
	
	private boolean horizontal = true;
	/**
	 * Horizontal shows one row with a horizontal scroll bar. Vertical uses a visible row count of
	 * -1, so the HORIZONTAL_WRAP lists fill the width and wrap downward. The cell height is not
	 * reset here; that waits for the next viewport or canvas resize.
	 */
	public void setHorizontal(boolean hor) {
		if (!hor) {
			scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			
			normalList.setVisibleRowCount(-1);
			masterList.setVisibleRowCount(-1);
		} else {
			scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			
			normalList.setVisibleRowCount(1);
			masterList.setVisibleRowCount(1);
		}
		
		horizontal = hor;
	}
	/**
	 * In vertical mode, the cells are 150 tall when the default page is taller than wide, and 101
	 * otherwise. In horizontal mode, they match the viewport, so a 100-pixel viewport gives
	 * 100-pixel cells.
	 */
	private void syncCellHeight() {
		int h;
		Rectangle2D defaultBounds = wb.getDefaultPageBounds();
		if (!horizontal) {
			if (defaultBounds.getHeight() > defaultBounds.getWidth()) h = 150;
			else h = 101;
		} else {
			h = scrollPane.getViewport().getHeight();
		}
		normalList.setFixedCellHeight( h);
		masterList.setFixedCellHeight( h);
	}
	
	/**
	 * Only the page list is affected, since the master list's delete never removes anything.
	 */
	public void setDeletable(boolean deletable) {
		normalList.setDeletable( deletable);
	}
}
