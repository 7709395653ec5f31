/*
 * Shows a list of saved locations beside an open or save location pane, reads that list from
 * roaming preferences, and writes it back after each add, edit or remove. Selecting an entry
 * creates a LoadLocationRunnable. The runnable shows a spinner panel through the pane's UI, may
 * ask for a password, and appends the resolved location to the pane's history. A history change
 * calls syncSidebarToSelectedDirectory, which highlights the matching entry. The adjustingSidebar
 * counter stops that highlight from starting another load, and stops a load from re-entering the
 * highlight.
 */
package com.t4l.io.novel;

import com.obberex.plaf.AquaSourceListUI;
import com.obberex.plaf.AquaSpinningProgressBarUI;
import com.obberex.plaf.GradientButtonUI;
import com.obberex.plaf.LocationPaneUI;
import com.obberex.plaf.SourceListLocationRenderer;
import com.obberex.plaf.SquareButtonUI;
import com.obberex.plaf.VistaSourceListUI;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationPane;
import com.obberex.swing.io.OpenLocationPane;
import com.obberex.swing.io.SaveLocationPane;
import com.obberex.swing.resources.GearIcon;
import com.obberex.swing.resources.MinusIcon;
import com.obberex.swing.resources.PlusIcon;
import com.obberex.util.WatchableVector;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.MiscIO;
import com.obberex.swing.io.FileLocation;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.RecentDocumentListLocation;
import com.t4l.io.location.SidebarLocation;
import com.t4l.io.location.ftp.FTPException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.PaddedIcon;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ButtonUI;

public class NovelSidebar extends JPanel {
	private static final long serialVersionUID= 1L;
	static final Strings strings= Strings.getDefaultStrings();
	/**
	 * Each button glyph is padded to this 20x16 box, so the three control buttons come out the
	 * same size.
	 */
	private static final Rectangle iconSize= new Rectangle(0, 0, 20, 16);
	/**
	 * The list uses this vector, cast to ListModel, as its model, so adding or removing items here
	 * changes what is shown at once.
	 */
	protected final WatchableVector sidebarDirectories= new WatchableVector();
	protected final LocationPane locationPane;
	/**
	 * Stays above zero while either sync method runs. A selection made by
	 * syncSidebarToSelectedDirectory must not start a load, and a load must not re-sync in the
	 * middle of selecting.
	 */
	private int adjustingSidebar= 0;
	public final JList list= new JList((ListModel)sidebarDirectories);

	protected final JPanel controlRow= new JPanel(new GridBagLayout());

	protected final LocalizedButton addLocationButton=
		new LocalizedButton(new PaddedIcon(new PlusIcon(8, 8), iconSize));
	protected final LocalizedButton editLocationButton=
		new LocalizedButton(new PaddedIcon(new GearIcon(12, null), iconSize));
	protected final LocalizedButton removeLocationButton=
		new LocalizedButton(new PaddedIcon(new MinusIcon(8, 8), iconSize));

	protected JScrollPane scrollPane= new JScrollPane(list);
	/**
	 * Static, so every sidebar shares it. Keys are a location's toString() and values are the
	 * password last confirmed in the editor dialog. getPassword reads it before it prompts, so a
	 * password is entered only once while the class stays loaded.
	 */
	static Map sessionPasswords= new HashMap();

	/**
	 * One listener serves all three control buttons and picks the action by the event source.
	 */
	ActionListener buttonListener=
		new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() == removeLocationButton)
					removeLocation();
				else if(e.getSource() == addLocationButton) addLocation();
				else if(e.getSource() == editLocationButton) editLocation();
			}
		};

	public NovelSidebar(LocationPane locationPane) {
		super(new GridBagLayout());
		this.locationPane= locationPane;
		// The preference key has to be set before loadSidebarDirectories runs, because the loader
		// reads it. Open panes get "open" and save panes get "save". Any other pane has no key,
		// and each reader then falls back to "sidebar.loc".
		String prefKey=
			(String)locationPane.getClientProperty("sidebarPreferenceKey");
		if(prefKey == null) {
			if(locationPane instanceof OpenLocationPane)
				locationPane.putClientProperty(
					"sidebarPreferenceKey", "open"
				);
			if(locationPane instanceof SaveLocationPane)
				locationPane.putClientProperty(
					"sidebarPreferenceKey", "save"
				);
		}
		loadSidebarDirectories();
		if(OSTricks.usingMac) {
			list.setUI(new AquaSourceListUI());
		} else {
			list.setUI(new VistaSourceListUI());
			list.setFixedCellHeight(22);
		}

		// Passes the location's text to the superclass renderer as the value, then replaces the
		// label's icon with the location's own icon. isCategory returning false means no row is
		// drawn as a category header.
		list.setCellRenderer(
			new SourceListLocationRenderer(
				locationPane.getGraphicCache(),
				list
			) {
				protected boolean isCategory(Object value) {
					return false;
				}

				protected JLabel getRenderer(Object value, boolean selected) {
					Object value2= value;
					if(value instanceof SidebarLocation)
						value2= ((SidebarLocation)value).getText();
					JLabel label= super.getRenderer(value2, selected);
					if(value instanceof SidebarLocation) {
						Icon icon= ((SidebarLocation)value).getIcon();
						label.setIcon(icon);
					}
					return label;
				}
			}
		);

		// Any change in selection, by the user or by code, goes through
		// syncSelectedDirectoryToSidebar. That method returns at once while adjustingSidebar is
		// raised.
		list.addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					syncSelectedDirectoryToSidebar();
				}
			}
		);
		removeLocationButton.addActionListener(buttonListener);
		addLocationButton.addActionListener(buttonListener);
		editLocationButton.addActionListener(buttonListener);

		// Only one entry can be selected, because each selection loads exactly one location.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane= new JScrollPane(list);
		setPreferredSize(new Dimension(150, 240));
		setMinimumSize(new Dimension(120, 200));
		GridBagConstraints c= new GridBagConstraints();
		c.gridx= 0;
		c.gridy= 0;
		c.weightx= 0;
		c.weighty= 1;
		c.fill= GridBagConstraints.BOTH;
		controlRow.add(addLocationButton, c);
		c.gridx++;
		controlRow.add(removeLocationButton, c);
		c.gridx++;
		controlRow.add(editLocationButton, c);
		c.gridx++;
		c.weightx= 1;
		c.fill= GridBagConstraints.BOTH;
		// This disabled button has weightx 1, so it takes up the rest of the control row. It gets
		// the same UI and segment properties as the real buttons, so the row draws as one
		// continuous bar.
		JButton fluff= new JButton();
		fluff.setEnabled(false);
		ButtonUI buttonUI;
		if(OSTricks.usingMac) {
			buttonUI=new GradientButtonUI() {
				public int getFocusPainting(AbstractButton b) {
					return 1;
				}

				protected Composite getComposite(AbstractButton b) {
					return AlphaComposite.SrcOver;
				}
			};
		} else {
			buttonUI= new SquareButtonUI() {
				public int getFocusPainting(AbstractButton b) {
					return 1;
				}

				protected Composite getComposite(AbstractButton b) {
					return AlphaComposite.SrcOver;
				}
			};
		}
		// Every segment is marked "middle" on both axes, so no button draws rounded end caps.
		addLocationButton.putClientProperty(
			"JButton.segmentVerticalPosition", "middle"
		);
		editLocationButton.putClientProperty(
			"JButton.segmentVerticalPosition", "middle"
		);
		removeLocationButton.putClientProperty(
			"JButton.segmentVerticalPosition", "middle"
		);
		fluff.putClientProperty("JButton.segmentVerticalPosition", "middle");
		addLocationButton.putClientProperty(
			"JButton.segmentHorizontalPosition", "middle"
		);
		editLocationButton.putClientProperty(
			"JButton.segmentHorizontalPosition", "middle"
		);
		removeLocationButton.putClientProperty(
			"JButton.segmentHorizontalPosition", "middle"
		);
		fluff.putClientProperty("JButton.segmentHorizontalPosition", "middle");

		addLocationButton.setUI(buttonUI);
		editLocationButton.setUI(buttonUI);
		removeLocationButton.setUI(buttonUI);
		fluff.setUI(buttonUI);
		controlRow.add(fluff, c);

		c= new GridBagConstraints();
		c.gridx= 0;
		c.gridy= 0;
		c.weightx= 1;
		c.weighty= 1;
		c.fill= GridBagConstraints.BOTH;
		// The viewport and the vertical scroll bar are added as separate cells instead of adding
		// the whole scroll pane. Traced: the viewport sits at (0,0) with weighty 1, the control
		// row at (0,2) spans the rest of the width, and the scroll bar sits at (1,0). Row 1 holds
		// nothing, so it takes no height. The panel then borrows the scroll pane's border so the
		// pieces look like one box.
		add(scrollPane.getViewport(), c);
		c.gridy++;
		c.weighty= 0;
		// weird that I can call gridwidth more than once.
		c.gridy++;
		c.gridwidth= 2;
		c.gridwidth= GridBagConstraints.REMAINDER;
		add(controlRow, c);
		c.gridy= 0;
		c.gridx++;
		c.fill= GridBagConstraints.VERTICAL;
		c.weightx= 0;
		add(scrollPane.getVerticalScrollBar(), c);
		setBorder(scrollPane.getBorder());

		// When the pane moves to another location by any route, this re-highlights the matching
		// sidebar entry. The call below does the same once for the starting location.
		locationPane
			.getLocationHistory()
			.addChangeListener(
				new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						syncSidebarToSelectedDirectory();
					}
				}
			);
		syncSidebarToSelectedDirectory();
		String key=
			(String)locationPane.getClientProperty("sidebarPreferenceKey");
		if(key == null) key= "sidebar.loc";
		// Adding is turned off by a global preference or by the per-key preference
		// "<key>.disableAdditions". Editing and removing are not affected here.
		if(PreferenceManager.roaming.getBoolean(
			"sidebar.disableAllAdditions", false
		)
			|| PreferenceManager.roaming.getBoolean(
				key + ".disableAdditions",
				false
			))
			addLocationButton.setEnabled(false);
		
		addLocationButton.setToolTipText(strings.get("NovelSidebar.AddLocationTip"));
		editLocationButton.setToolTipText(strings.get("NovelSidebar.EditLocationTip"));
		removeLocationButton.setToolTipText(strings.get("NovelSidebar.RemoveLocationTip"));
	}

	public SidebarLocation[] getSidebarLocations() {
		return (SidebarLocation[])sidebarDirectories.toArray(new SidebarLocation[sidebarDirectories.size()]);
	}

	/**
	 * Reads entries key0, key1, and so on, and stops at the first missing or empty value. If key0
	 * is missing, it switches to "default.sidebar.loc" entries and includes the app defaults
	 * unless "sidebar.includeAppDefaults" is false. For example, with sidebar.loc0 and
	 * sidebar.loc1 set and sidebar.loc2 missing, two entries load and no defaults are added. With
	 * no entries at all, size 0 forces the defaults in.
	 */
	protected void loadSidebarDirectories() {
		sidebarDirectories.clear();
		boolean addAppDefaults= false;
		boolean addK12Share= true;
		try {
			int ctr= 0;
			String key=
				(String)locationPane.getClientProperty("sidebarPreferenceKey");
			if(key == null) key= "sidebar.loc";
			// The final block below always runs, even if something here throws. Its type filters
			// and file nicknames therefore apply to whatever was loaded.
			String s= PreferenceManager.roaming.getString(key + ctr, null);
			if(s == null) {
				key= "default.sidebar.loc";
				s= PreferenceManager.roaming.getString(key + ctr, null);
				addAppDefaults= PreferenceManager.roaming.getBoolean("sidebar.includeAppDefaults", true);
			}
			while(s != null && s.length() > 0) {
				try {
					SidebarLocation loc= new SidebarLocation(s);
					// A stored "online" entry stops the built-in online entry from being appended
					// a second time.
					if("online".equals(loc.getType()))
						addK12Share= false;
					sidebarDirectories.add(loc);
				} catch(Exception e) {
					e.printStackTrace();
				}
				ctr++;
				s=
					PreferenceManager.roaming.getString(key + ctr, null);
			}
			if(addAppDefaults || sidebarDirectories.size() == 0) {
				SidebarLocation[] appDefaultLocations=
					(SidebarLocation[])locationPane.getClientProperty("defaultLocations.open");
				if(appDefaultLocations == null) {
					String[] paths;
					// Only Mac lists the home folder. A null path or a folder that does not exist
					// is skipped.
					if(OSTricks.usingMac) {
						paths= new String[] {
							SystemConfiguration.mydocuments,
							SystemConfiguration.desktop,
							SystemConfiguration.home,
							SystemConfiguration.mymusic,
							SystemConfiguration.mypictures,
							SystemConfiguration.myvideos,};
					} else {
						paths= new String[] {
							SystemConfiguration.mydocuments,
							SystemConfiguration.desktop,
							SystemConfiguration.mymusic,
							SystemConfiguration.mypictures,
							SystemConfiguration.myvideos,};
					}
					Vector vector= new Vector();
					for(int a= 0; a < paths.length; a++) {
						if(paths[a] == null) continue;
						try {
							File f= new File(paths[a]);
							if(!f.exists()) continue;
							SidebarLocation loc= new SidebarLocation();
							loc.setFilePath(paths[a]);
							// Documents and Desktop can be neither removed nor edited. Music,
							// Videos and Pictures can be removed but not edited. Home keeps both
							// abilities.
							if(paths[a].equals(SystemConfiguration.mydocuments)
								|| paths[a].equals(SystemConfiguration.desktop)) {
								loc.setDeletable(false);
								loc.setEditable(false);
							} else if(
								paths[a].equals(SystemConfiguration.mymusic)
									||
								paths[a].equals(SystemConfiguration.myvideos)
									||
								paths[a].equals(SystemConfiguration.mypictures)
							) {
								loc.setEditable(false);
							}
							vector.add(loc);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// Open panes also get a recent-documents entry and a shared-templates
						// entry after the folders. If the recent-documents entry fails, that is
						// logged, and the templates entry is still added.
						if(locationPane instanceof OpenLocationPane) {
							try {
								vector.add(new SidebarLocation(new RecentDocumentListLocation()));
							} catch(Exception e) {
								e.printStackTrace();
							}
							vector.add(
								new SidebarLocation(
									new MediaServerLocation(
										strings.get(
											"NovelSidebarUI.ShareTemplates"
										)
									)
								)
							);
						} else if(locationPane instanceof SaveLocationPane) {
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					appDefaultLocations=
						(SidebarLocation[])vector.toArray(new SidebarLocation[vector.size()]);
				}
				// Defaults go in at index 0, so they come before any entries read from
				// preferences.
				sidebarDirectories.addAll(
					0,
					Arrays.asList(appDefaultLocations)
				);
			}
			// The built-in online entry goes at the end and cannot be deleted. "k12share.enabled"
			// can turn it off.
			if(addK12Share
				&& PreferenceManager.roaming.getBoolean("k12share.enabled", true)) {
				try {
					SidebarLocation k12ShareLoc= new SidebarLocation();
					k12ShareLoc.setType("online");
					k12ShareLoc.setDeletable(false);
					sidebarDirectories.add(k12ShareLoc);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Open panes drop every "ftp" and "online" entry here, and this includes the online
			// entry added just above. After a removal the index does not move forward, because the
			// next element shifts into slot a.
			if(locationPane instanceof OpenLocationPane) {
				for(int a= 0; a < sidebarDirectories.size();) {
					SidebarLocation loc=
						(SidebarLocation)sidebarDirectories.get(a);
					if("ftp".equals(loc.getType())
						|| "online".equals(loc.getType()))
						sidebarDirectories.remove(a);
					else
						a++;
				}
			}
			// Image save panes keep ftp entries but drop "online" ones.
			if(locationPane instanceof ImageSaveLocationPane) {
				for(int a= 0; a < sidebarDirectories.size();) {
					SidebarLocation loc=
						(SidebarLocation)sidebarDirectories.get(a);
					if("online".equals(loc.getType()))
						sidebarDirectories.remove(a);
					else
						a++;
				}
			}
			// Each "file" entry gets a nickname from its folder's localized name. The cast assumes
			// a file-type location creates a FileLocation. On an IOException the entry keeps its
			// current label.
			for(int b= 0; b < sidebarDirectories.size(); b++) {
				SidebarLocation loc=
					(SidebarLocation)sidebarDirectories.get(b);
				if("file".equals(loc.getType())) {
					try {
						File file=
							((FileLocation)loc.createIOLocation(
								null
							)).getFile();
						loc.setNickname(
							MiscIO.getLocalizedName(file.getName())
						);
					} catch(IOException e) {
						// keep the entry without a localized nickname
					}
				}
			}
		}
	}

	/**
	 * Writes key0 through key(n-1) using toString(true), then writes null at key(n). The loader
	 * stops at the first null, so any older entries past the new end are never read back. For
	 * example, shrinking from 3 entries to 2 writes key0, key1 and a null key2.
	 */
	protected void saveSidebarDirectories() {
		String key=
			(String)locationPane.getClientProperty("sidebarPreferenceKey");
		if(key == null) key= "sidebar.loc";
		for(int a= 0; a < sidebarDirectories.getSize(); a++) {
			SidebarLocation loc=
				(SidebarLocation)sidebarDirectories.get(a);
			PreferenceManager.roaming.setString(key + a, loc.toString(true));
		}
		PreferenceManager.roaming.setString(
			key + sidebarDirectories.getSize(),
			null
		);
	}

	protected void removeLocation() {
		SidebarLocation s= (SidebarLocation)list.getSelectedValue();
		removeLocation(s);
	}

	/**
	 * If the location is not in the list, it is printed and nothing is saved. Otherwise the
	 * selection moves to the entry that took its place. Removing index 2 of 4 selects the new
	 * index 2. Removing index 3 of 4 selects index 2. An emptied list has no selection. Setting
	 * the selection triggers a load, and then the highlight is re-synced to the pane's actual
	 * history.
	 */
	protected void removeLocation(SidebarLocation s) {
		int index= sidebarDirectories.indexOf(s);
		if(index == -1) {
			System.err.println(s);
			return;
		}
		sidebarDirectories.remove(index);
		int size= sidebarDirectories.size();
		if(index < size) {
			list.setSelectedIndex(index);
		} else if(index == size && size != 0) {
			list.setSelectedIndex(index - 1);
		}
		syncSidebarToSelectedDirectory();
		saveSidebarDirectories();
	}

	/**
	 * With nothing selected, the three-argument editLocation throws a RuntimeException.
	 */
	public void editLocation() {
		SidebarLocation originalLoc=
			(SidebarLocation)list.getSelectedValue();
		editLocation(originalLoc);
	}

	public void editLocation(SidebarLocation originalLoc) {
		editLocation(originalLoc, null);
	}

	/**
	 * retryException reaches the online editor so it can show why the last attempt failed. The
	 * edited values are copied into the original object, so the list keeps the same instance,
	 * which is then reselected and reloaded. Preferences are saved even when the dialog is
	 * cancelled.
	 */
	public void editLocation(
		SidebarLocation originalLoc,
		Exception retryException
	) {
		if(originalLoc == null) throw new RuntimeException(
			"no directory selected"
		);
		SidebarLocation location=
			showLocationEditor(originalLoc, retryException, true);
		if(location != null) {
			originalLoc.assign(location);
			list.setSelectedValue(originalLoc, true);
			syncSelectedDirectoryToSidebar();
		}
		saveSidebarDirectories();
	}

	/**
	 * Opens a modal dialog and returns the edited location on OK, or null on cancel. "online"
	 * locations use K12ShareLocationEditor. All others use a FileFTPSidebarLocationEditor that
	 * works on its own SidebarLocation, filled by assign, so cancelling leaves dialogLocation
	 * unchanged. On OK the password is stored in sessionPasswords under the result's toString().
	 */
	public SidebarLocation showLocationEditor(
		SidebarLocation dialogLocation,
		Exception retryException,
		boolean advanced
	) {
		Window w= SwingUtilities.getWindowAncestor(locationPane);
		String dialogTitle= dialogLocation.getText();
		JButton okButton= DialogFooter.createOKButton();
		JButton cancelButton=
			DialogFooter.createCancelButton(true);
		okButton.setText(strings.get("MessageDialog.OK"));
		cancelButton.setText(strings.get("MessageDialog.Cancel"));
		DialogFooter footer=
			new DialogFooter(
				new JComponent[0],
				new JComponent[] { okButton, cancelButton },
				true,
				okButton
			);
		SidebarLocationEditor content;
		if(dialogLocation.getType().equals("online")) {
			content= new K12ShareLocationEditor(okButton, dialogLocation, retryException);
		} else {
			FileFTPSidebarLocationEditor sidebarLocationEditor= new FileFTPSidebarLocationEditor(this, okButton);
			sidebarLocationEditor.getSidebarLocation().assign(dialogLocation);
			sidebarLocationEditor.updateContents();
			sidebarLocationEditor.setAdvanced(advanced);
			content= sidebarLocationEditor;
		}
		QDialog qd;
		// Any ancestor that is not a Frame is cast to Dialog.
		if(w instanceof Frame) {
			qd=
				new QDialog(
					(Frame)w,
					dialogTitle,
					QDialog.getIcon(QDialog.PLAIN_MESSAGE),
					content,
					footer,
					true
				);
		} else {
			qd=
				new QDialog(
					(Dialog)w,
					dialogTitle,
					QDialog.getIcon(QDialog.PLAIN_MESSAGE),
					content,
					footer,
					true
				);
		}
		qd.pack();
		qd.setLocationRelativeTo(null);
		// The dialog is modal, so this call blocks until it closes. The footer then reports which
		// button closed it.
		qd.setVisible(true);
		if(footer.getLastSelectedComponent() == okButton) {
			SidebarLocation loc= content.getSidebarLocation();
			sessionPasswords.put(loc.toString(), loc.getPassword());
			return loc;
		}
		return null;
	}

	/**
	 * The ancestor window must be a Frame or a Dialog, and any other window type throws. On OK the
	 * new entry is appended. Selecting it is queued to run after this method saves, and that
	 * selection starts a load of the new entry. Preferences are saved whether or not OK was
	 * pressed.
	 */
	protected void addLocation() {
		Window w= SwingUtilities.getWindowAncestor(locationPane);
		JDialog d;
		if(w instanceof Frame) {
			d= new JDialog((Frame)w);
		} else if(w instanceof Dialog) {
			d= new JDialog((Dialog)w);
		} else {
			throw new RuntimeException(
				"unexpected ancestor type: " + w.getClass().getName()
			);
		}
		d.setResizable(false);
		d.setModal(true);

		JButton okButton= DialogFooter.createOKButton();
		JButton cancelButton=
			DialogFooter.createCancelButton(true);
		okButton.setText(strings.get("MessageDialog.OK"));
		cancelButton.setText(strings.get("MessageDialog.Cancel"));
		DialogFooter footer=
			new DialogFooter(
				new JComponent[0],
				new JComponent[] { okButton, cancelButton },
				true,
				okButton
			);

		FileFTPSidebarLocationEditor editor= new FileFTPSidebarLocationEditor(this, okButton);
		d.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c= new GridBagConstraints();
		c.gridx= 0;
		c.gridy= 0;
		c.weightx= 1;
		c.weighty= 1;
		c.fill= GridBagConstraints.BOTH;
		c.insets= new Insets(10, 10, 10, 10);
		d.getContentPane().add(editor, c);
		c.gridy++;
		c.weighty= 0;
		c.fill= GridBagConstraints.HORIZONTAL;
		c.insets= new Insets(10, 10, 10, 10);
		d.getContentPane().add(footer, c);
		
		d.pack();
		d.setLocationRelativeTo(null);
		d.setVisible(true);
		if(footer.getLastSelectedComponent() == okButton) {
			try {
				sidebarDirectories.add(editor.getSidebarLocation());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						list.setSelectedIndex(sidebarDirectories.size() - 1);
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		saveSidebarDirectories();
	}

	/**
	 * Selects the first entry whose matches() accepts the current history location, and enables
	 * Remove and Edit according to that entry's flags. If nothing matches, both buttons are
	 * disabled and the selection is cleared. The raised counter keeps these selection changes from
	 * starting a load.
	 */
	public void syncSidebarToSelectedDirectory() {
		if(adjustingSidebar > 0) return;
			
		IOLocation loc=
			locationPane.getLocationHistory().getLocation();
		adjustingSidebar++;
		try {
			for(int a= 0; a < list.getModel().getSize(); a++) {
				SidebarLocation e=
					(SidebarLocation)list.getModel().getElementAt(a);
				
				if(e.matches(loc)) {
					list.setSelectedIndex(a);
					removeLocationButton.setEnabled(e.isDeletable());
					editLocationButton.setEnabled(e.isEditable());
					return;
				}
			}
			removeLocationButton.setEnabled(false);
			editLocationButton.setEnabled(false);
			list.getSelectionModel().clearSelection();
		} finally {
			adjustingSidebar--;
		}
	}

	String[] defaultFiles= {
		SystemConfiguration.mydocuments,
		SystemConfiguration.desktop };

	/**
	 * Reads SavePaneUI.defaultPath0, 1, and so on, up to the first null. Unlike the sidebar
	 * loader, an empty string does not stop it.
	 */
	protected String[] getPreferenceBasedDefaults() {
		Vector v= new Vector();
		String s;
		int ctr= 0;
		while((s=
			PreferenceManager.roaming.getString(
				"SavePaneUI.defaultPath" + ctr,
				null
			)) != null) {
			v.add(s);
			ctr++;
		}
		if(v.size() == 0) return new String[0];
		return (String[])v.toArray(new String[v.size()]);
	}

	/**
	 * Gives each load thread a unique number in its name. It is static, so all sidebars share one
	 * count.
	 */
	private static int threadCtr= 0;

	/**
	 * Returns while the selection is still changing, such as during a drag, so that only the final
	 * selection loads. "file" entries load later on the event thread. Other types get their own
	 * thread, so the event thread is not held up while they connect.
	 */
	public void syncSelectedDirectoryToSidebar() {
		if(adjustingSidebar > 0) {
			return;
		}
		if(list.getSelectionModel().getValueIsAdjusting()) return;
		adjustingSidebar++;
		try {
			SidebarLocation loc=
				(SidebarLocation)list.getSelectedValue();
			if(loc == null) return;

			Runnable runnable= new LoadLocationRunnable(loc);
			boolean runInEDT= loc.getType().equals("file");
			if(runInEDT) {
				SwingUtilities.invokeLater(runnable);
			} else {
				Thread loadThread= new Thread(runnable, "load \""+loc.getText()+"\" ("+(threadCtr++)+")");
				loadThread.start();
			}
		} finally {
			adjustingSidebar--;
		}
	}

	/**
	 * One load attempt for a single sidebar entry. It is passed to createIOLocation as the
	 * Cancellable, so the cancel button can stop that work. workingLoc starts out as the same
	 * object as loc.
	 */
	class LoadLocationRunnable implements Runnable, Cancellable {
		final SidebarLocation loc;
		private boolean cancelled= false;
		private JPanel panel;
		/**
		 * Stays above zero while this runnable shows or hides its own panel. The hierarchy
		 * listener then does not mistake that change for the user leaving the panel.
		 */
		private int adjustingVisibility= 0;
		SidebarLocation workingLoc;
		Vector cancelListeners= new Vector();
		public LoadLocationRunnable(SidebarLocation loc) {
			this.loc= loc;
			this.workingLoc= loc;
		}

		/**
		 * Builds the spinner-and-cancel panel. Once the panel has been shown, if it stops showing
		 * for any other reason, such as the pane UI replacing it, the listener clicks Cancel.
		 * Leaving the panel therefore cancels the load.
		 */
		private JPanel createPanel() {
			JPanel panel= new JPanel();
			JProgressBar idler= new JProgressBar();
			idler.setUI(new AquaSpinningProgressBarUI());
			idler.setPreferredSize(new Dimension(60, 60));
			JButton cancelButton=
				new JButton(Strings.Get("Cancel"));
			cancelButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						cancel();
						setPanelVisible(false);
					}
				}
			);
			panel.setLayout(new GridBagLayout());
			GridBagConstraints c= new GridBagConstraints();
			c.gridx= 0;
			c.gridy= 0;
			c.insets= new Insets(5, 5, 5, 5);
			c.weightx= 1;
			c.weighty= 1;
			c.anchor= GridBagConstraints.SOUTH;
			panel.add(idler, c);
			c.gridy++;
			c.anchor= GridBagConstraints.NORTH;
			panel.add(cancelButton, c);
			cancelButton.putClientProperty("JButton.buttonType", "roundRect");
			panel.addHierarchyListener(new HierarchyListener() {
				private boolean wasShowing= false;
				public void hierarchyChanged(HierarchyEvent e) {
					if(LoadLocationRunnable.this.panel.isShowing()) wasShowing= true;
					else if(adjustingVisibility == 0 && wasShowing && !isCancelled())
						cancelButton.doClick();
				}
			});

			return panel;
		}

		public void addCancelListener(ChangeListener l) {
			if(!cancelListeners.contains(l))
				cancelListeners.add(l);
		}

		public void removeCancelListener(ChangeListener l) {
			cancelListeners.remove(l);
		}

		/**
		 * Each listener gets its own event. Exceptions are logged, so one failing listener does
		 * not stop the rest.
		 */
		protected void fireCancelListeners() {
			for(int a= 0; a < cancelListeners.size(); a++) {
				ChangeListener l= (ChangeListener)cancelListeners.get(a);
				try {
					l.stateChanged(new ChangeEvent(this));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * On a worker thread, this posts itself to the event thread and polls every 50 ms for the
		 * answer, blocking the worker until the user responds. On the event thread it reuses a
		 * session password if one exists. Otherwise it shows the editor in non-advanced mode, and
		 * on OK copies the result into loc and saves preferences. It returns false on cancel.
		 */
		protected boolean getPassword() {
			if(!SwingUtilities.isEventDispatchThread()) {
				// A one-element array lets the anonymous runnable hand its result back, because
				// locals it captures must be final. The slot stays null until the event thread
				// fills it.
				final Boolean[] finished= new Boolean[1];
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							finished[0]=
								new Boolean(getPassword());
						}
					}
				);
				while(finished[0] == null) {
					try {
						Thread.sleep(50);
					} catch(Exception e) {
					}
				}
				return finished[0].booleanValue();
			} else {
				Object storedPassword= sessionPasswords.get(loc.toString());
				if(storedPassword != null) {
					loc.setPassword((String)storedPassword);
					return true;
				} else {
					SidebarLocation location=
						showLocationEditor(
							loc,
							null,
							false
						);
					if(location != null) {
						loc.assign(location);
						saveSidebarDirectories();
						return true;
					}
					return false;
				}
			}
		}
		/**
		 * could be the long operation
		 */
		public void run() {
			setPanelVisible(true);
			try {
				if(!isCancelled()
					&& loc != null
					&& (loc.getType().equals("ftp")
						|| loc.getType().equals("online"))
					&& loc.getPassword().equals("")) {
						if(!getPassword()) {
							throw new UserCancelledException();
						}
					}
				try {
					final IOLocation ioLoc=
						workingLoc.createIOLocation(this);
					if(!isCancelled()) {
						if(ioLoc.exists())
							locationPane
								.getLocationHistory()
								.append(ioLoc);
						else
							throw new IOException(
								"this location was not found"
							);
					}
				} catch(FTPException e2) {
					System.err.println("loc: " + loc);
					System.err.println("workingLoc: " + workingLoc);
					ErrorManager.println(e2);
					String name= loc.getText();
					if(!isCancelled())
					showNotFoundDialog(
						loc,
						strings.get("NovelSavePaneUI.FTPConnectionErrorDialogTitle"),
						strings.get("NovelSavePaneUI.FTPConnectionError",name),
						e2.getMessage(),
						e2);
				} catch(Exception e2) {
					System.err.println("loc: " + loc);
					System.err.println("workingLoc: " + workingLoc);
					ErrorManager.println(e2);
					if(!isCancelled())
						showNotFoundDialog(loc, null, null, null, e2);
				}
			} finally {
				setPanelVisible(false);
			}
		}

		/**
		 * Hiding clears the panel only if it is still on screen, then re-syncs the sidebar owned
		 * by that UI. Showing builds a new panel each time, and only if the load is not yet
		 * cancelled. Only NovelSavePaneUI and NovelOpenPaneUI are handled.
		 */
		private void setPanelVisible(boolean b) {
			if(!b) {
				MiscAWT.runInEventDispatchThread(
					true,
					false,
					new Runnable() {
						public void run() {
							adjustingVisibility++;
							try {
								LocationPaneUI ui=
									locationPane.getLocationPaneUI();
								if(ui instanceof NovelSavePaneUI) {
									if(panel.isShowing())
										((NovelSavePaneUI)ui).showPanel(null);
									((NovelSavePaneUI)ui).getSidebar().syncSidebarToSelectedDirectory();
								} else if(ui instanceof NovelOpenPaneUI) {
									if(panel.isShowing())
										((NovelOpenPaneUI)ui).showPanel(null);
									((NovelOpenPaneUI)ui).getSidebar().syncSidebarToSelectedDirectory();
								}
							} finally {
								adjustingVisibility--;
							}
						}
					}
				);
			} else {
				MiscAWT.runInEventDispatchThread(
					true,
					false,
					new Runnable() {
						public void run() {
							adjustingVisibility++;
							try {
								if(!isCancelled()) {
									panel= createPanel();
									LocationPaneUI ui=
										locationPane.getLocationPaneUI();
									if(ui instanceof NovelSavePaneUI)
										((NovelSavePaneUI)ui).showPanel(panel);
									else if(ui instanceof NovelOpenPaneUI)
										((NovelOpenPaneUI)ui).showPanel(panel);
								}
							} finally {
								adjustingVisibility--;
							}
						}
					}
				);
			}
		}
		/**
		 * "online" locations go straight to the editor, along with the exception. For other types,
		 * missing title and message texts are filled in from the location's name and type, and
		 * Remove and Edit are shown only when the entry allows them. After the modal dialog
		 * closes, a re-sync is queued, and the chosen edit or remove is passed to
		 * runInEventDispatchThread.
		 */
		private void showNotFoundDialog(
			final SidebarLocation loc,
			String dialogTitle,
			String boldTextMessage,
			String plainTextMessage,
			Exception notFoundException
		) {
			if(loc.getType().equals("online")) {
				editLocation(loc, notFoundException);
				return;
			}
			Window parent=
				SwingUtilities.getWindowAncestor(locationPane);
			if(dialogTitle == null)
				dialogTitle= strings.get("MessageDialog.ErrorTitle");
			if(boldTextMessage == null) {
				String name= loc.getText();
				boldTextMessage=
					strings.get("NovelSavePaneUI.NotFound", name);
			}
			if(plainTextMessage == null) {
				if("file".equals(loc.getType())) {
					plainTextMessage=
						strings.get("NovelSavePaneUI.NotFoundFile");
				} else if("media".equals(loc.getType())) {
					plainTextMessage=
						strings.get("NovelSavePaneUI.NotFoundMedia");
				} else if("ftp".equals(loc.getType())) {
					plainTextMessage=
							strings.get("NovelSavePaneUI.NotFoundRemote");
				} else {
					plainTextMessage= "";
				}
			}
			LocalizedButton removeButton= new LocalizedButton("NovelSavePaneUI.RemoveButton");
			LocalizedButton editButton= new LocalizedButton("NovelSavePaneUI.EditButton");
			LocalizedButton okButton= new LocalizedButton("MessageDialog.OK");
			DialogFooter footer= new DialogFooter(new JComponent[0], new JComponent[]{okButton, editButton, removeButton}, true, okButton);
			removeButton.setVisible(loc.isDeletable());
			editButton.setVisible(loc.isEditable());
			QDialog qd;
			if(parent instanceof Frame) {
				qd=
					new QDialog(
						(Frame)parent,
						dialogTitle,
						QDialog.getIcon(QDialog.ERROR_MESSAGE),
						QDialog.createContentPanel(boldTextMessage, plainTextMessage, null, false),
						footer,
						true
					);
			} else {
				qd=
					new QDialog(
						(Dialog)parent,
						dialogTitle,
						QDialog.getIcon(QDialog.ERROR_MESSAGE),
						QDialog.createContentPanel(boldTextMessage, plainTextMessage, null, false),
						footer,
						true
					);
			}
			qd.pack();
			qd.setLocationRelativeTo(parent);
			qd.setVisible(true);
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						syncSidebarToSelectedDirectory();
					}
				}
			);

			if(footer.getLastSelectedComponent()
				== editButton) {
				MiscAWT.runInEventDispatchThread(
					false,
					new Runnable() {
						public void run() {
							editLocation(loc);
						}
					}
				);
			} else if(footer.getLastSelectedComponent()
				== removeButton) {
				MiscAWT.runInEventDispatchThread(
					false,
					new Runnable() {

						public void run() {
							removeLocation(loc);

						}
					}
				);
			}
		}

		/**
		 * A second call does nothing, so cancel listeners fire at most once.
		 */
		public void cancel() {
			if(cancelled) return;
			cancelled= true;
			fireCancelListeners();
		}

		public boolean isCancelled() {
			return cancelled;
		}

	}
}
