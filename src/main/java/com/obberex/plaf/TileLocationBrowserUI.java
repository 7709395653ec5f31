package com.obberex.plaf;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationBrowser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the contents of a location as tiles: an icon above each name, in rows that wrap. A
 * double-click on a folder opens it; the selection of the tiles is the browser's selection.
 */
public class TileLocationBrowserUI extends LocationBrowserUI {

	protected DefaultListModel tiles = new DefaultListModel();
	protected JList list = new JList(tiles);
	/** While this is above zero, selection changes are made by this UI, not the user. */
	int adjusting = 0;

	public TileLocationBrowserUI(LocationBrowser browser) {
		super(browser);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(-1);
		list.setFixedCellWidth(96);
		list.setFixedCellHeight(72);
		list.setCellRenderer(new TileRenderer());
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(adjusting>0 || e.getValueIsAdjusting()) return;
				Object[] values = list.getSelectedValues();
				IOLocation[] selection = new IOLocation[values.length];
				System.arraycopy(values, 0, selection, 0, values.length);
				TileLocationBrowserUI.this.browser.getSelectionModel().setSelection(selection);
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()!=2) return;
				int i = list.locationToIndex(e.getPoint());
				if(i==-1 || !list.getCellBounds(i, i).contains(e.getPoint())) return;
				IOLocation loc = (IOLocation)tiles.get(i);
				if(loc.isDirectory())
					TileLocationBrowserUI.this.browser.getLocationHistory().append(loc);
			}
		});
	}

	/** The list of tiles. */
	public JList getList() {
		return list;
	}

	protected void installGUI(JComponent c) {
		c.setLayout(new BorderLayout());
		c.add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/** Copies the browser's list model into the tiles. */
	protected void synchronizeDirectoryContents() {
		adjusting++;
		try {
			ListModel model = browser.getListModel();
			tiles.clear();
			for(int a = 0; a < model.getSize(); a++) {
				tiles.addElement(model.getElementAt(a));
			}
		} finally {
			adjusting--;
		}
	}

	/** Renders a location as its icon (from the browser's graphic cache) above its name. */
	protected class TileRenderer extends DefaultListCellRenderer {
		public TileRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(value instanceof IOLocation) {
				IOLocation loc = (IOLocation)value;
				label.setText(loc.getName());
				Icon icon = browser.getGraphicCache().getIcon(loc);
				if(icon==null)
					icon = UIManager.getIcon(loc.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
				label.setIcon(icon);
			}
			return label;
		}
	}
}
