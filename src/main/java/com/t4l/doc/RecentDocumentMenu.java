package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class RecentDocumentMenu extends LocalizedMenu {
	JFrame frame;

	/**
	 * updateMenus skips null entries and menus with no parent.
	 */
	private static Vector menuList = new WatchableWeakStack();

	private static boolean listenerAdded = false;

	private static final ChangeListener listChangeListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			RecentDocumentMenu.updateMenus();
		}
	};

	/**
	 * The file is recorded as opened before the opener runs. A missing file only shows a warning
	 * and leaves the list unchanged.
	 */
	private ActionListener menuItemListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src instanceof OpenMenuItem) {
				File file = ((OpenMenuItem)src).getFile();
				if (!file.exists()) {
					MessageDialog.showWarningDialog(frame, 
					Strings.Get("RecentDocumentMenu.MissingFileError1")+
					file.getName()+
					Strings.Get("RecentDocumentMenu.MissingFileError2"),
					null);
					return;
				} else {
					RecentDocumentList.get().documentOpened(file,System.currentTimeMillis());
					opener.openDocument(file);
					return;
				}
			} else if (src == clearItem) {
				RecentDocumentList.get().clearRecentFiles();
			}
		}
	};

	private LocalizedMenuItem clearItem = new LocalizedMenuItem(Strings.getDefaultStrings(),"RecentDocumentMenu.ClearMenuOption");

	private JSeparator separator = new JSeparator();
	private DocumentOpener opener;
	private int depth;
	private boolean addedClearItem = false, addedSeparator = false;
	private boolean alphabetizeFiles=false;
	private long dateTolerance=-1;

	/**
	 * Constructs the default look for a recent document menu
	 * @param opener
	 * @param depth
	 */
	public RecentDocumentMenu(JFrame jFrame, DocumentOpener opener, int depth) {
		// Depth must be 1..50, matching the 50 slots kept by RecentDocumentList.
		super(
			Strings.getDefaultStrings(),
			"RecentDocumentMenu.OpenRecentMenu");
		this.frame = jFrame;
		if (depth < 1) throw new IllegalArgumentException("The depth provided ("+
				depth+") was too small.  The depth must be between 1 and 50.");
		if (depth > 50) throw new IllegalArgumentException("The depth provided ("+
				depth+") was too large.  The depth must be between 1 and 50.");
		this.opener = opener;
		setName(Strings.Get("RecentDocumentMenu.OpenRecentMenu"));
		setText(Strings.Get("RecentDocumentMenu.OpenRecentMenu"));
		this.depth = depth;
		menuList.add(this);
		clearItem.addActionListener(menuItemListener);
		populateMenu();

		// Calls the static updateMenus, so one change to the default list refreshes every
		// registered menu.
		if (!listenerAdded) {
			listenerAdded = true;
			RecentDocumentList.get().addChangeListener(listChangeListener);
		}
	}

	public void setAlphabetize(boolean alphabetize) {
		alphabetizeFiles = alphabetize;
		updateMenus();
	}

	/**
	 * Unlike the three-argument constructor, this one registers no change listener and does not
	 * set the name or text.
	 */
	public RecentDocumentMenu(JFrame jFrame, DocumentOpener opener, int depth, long tolerance) {
		super(
				Strings.getDefaultStrings(),
				"RecentDocumentMenu.OpenRecentMenu");
		this.frame = jFrame;
		if (depth < 1) throw new IllegalArgumentException("The depth provided ("+
				depth+") was too small.  The depth must be between 1 and 50.");
		if (depth > 50) throw new IllegalArgumentException("The depth provided ("+
				depth+") was too large.  The depth must be between 1 and 50.");
		this.opener = opener;
		this.depth = depth;
		this.dateTolerance = tolerance;
		menuList.add(this);
		clearItem.addActionListener(menuItemListener);
		populateMenu();
	}

	/**
	 * Existing OpenMenuItems are reused and surplus ones hidden rather than removed. New items are
	 * inserted only at the end or at the clear item.
	 */
	private void populateMenu() {
		File[] files = RecentDocumentList.get().getRecentFiles(depth,dateTolerance,alphabetizeFiles);

		int fileCtr = 0;
		int insertionPtr = 0;

		//figure out where to insert new items
		for (int index=0;index<getItemCount();index++) {
			JMenuItem i = getItem(index);          
			if (i instanceof OpenMenuItem) {
				insertionPtr = index+1;
			}
		}

		//this statement is important in case the number of files decreases
		int itemCount = getItemCount();

		for (int index=0;index<Math.max(files.length,itemCount);index++) {
			// if there are more guys in the 'files' list, and we are either the clearItem
			// or beyond 'itemCount', then add a new file to the menu
			if (fileCtr < files.length && 
					(index == getItemCount() || getItem(index) == clearItem)) {
				OpenMenuItem newItem = new OpenMenuItem(files[fileCtr++]);
				insert(newItem,insertionPtr++);
			} else {
				//there are more guys in the list to deal with, but there is
				//no good place to digest new information, therefore, we're 
				//going to dig in here and modify stuff to fit.
				JMenuItem i = getItem(index);

				// if there are more guys in the list and we are currently pointing at an OpenMenuItem, 
				// hook up the new guy
				if (fileCtr < files.length && i instanceof OpenMenuItem) {
					((OpenMenuItem)i).setFile(files[fileCtr]);
					// just in case the thing which we are transplanting that stuff on to used to be invisible
					i.setVisible(true);
					fileCtr++;
				} else if (fileCtr == files.length && i instanceof OpenMenuItem) {
					//there are no new files
					//so we have to hide this guy (seems safe since we're at files.length)
					//and there are no new slots to be dealt with.
					i.setVisible(false);
				} else if (i == null || i == clearItem) {
					//we shouldn't do anything, since either i is null (will get updated) or
					//i is the clearItem which we're not deleting for the time being
				} else {
					//so here we are past the last element, we have no room in the list for
					//a new guy and we are pointing to a wierd beast.  The next thing to do is
					//get rid of the guy these files are trying to claim to begin with
					i.setVisible(false);
				}
			}
		}	

		// Outside the Mac the separator is added on the first pass even with no files. On the Mac
		// it is added only once a file is listed.
		if (!OSTricks.usingMac && !addedSeparator) {
			add(separator);
			addedSeparator = true;
		} else if (!addedSeparator && files.length > 0 && OSTricks.usingMac) {
			//here we are putting the separator in the lower portion of the menu for the mac
			insertSeparator(getItemCount());
			addedSeparator = true;
		}

		// The separator and clear item are added once; afterward only their visibility and enabled
		// state follow the file count.
		if (!addedClearItem) {
			addedClearItem = true;
			add(clearItem);
		}

		if (files.length == 0) {
			separator.setVisible(false);
			clearItem.setEnabled(false);
		} else {
			separator.setVisible(true);
			clearItem.setEnabled(true);
		}

	}

	/**
	 * In order to update the recent document menu in mac,
	 * the menu must be deleted and re-inserted.
	 */
	private void reinsertMenu() {
		// The menu must sit inside a JPopupMenu invoked by a JMenu; any other parent fails the
		// casts below.
		if (getParent() == null) return;

		//we have to find the actual menu to be updated
		JPopupMenu parent = (JPopupMenu)getParent();
		JMenu invoker = (JMenu)parent.getInvoker();
		int oldIndex = -1;

		//here we find the guy in the menu which we're trying to re-insert
		for (int index=0;index<invoker.getItemCount();index=index+1) {
			JMenuItem c = invoker.getItem(index);
			if (c == this)
				oldIndex = index;
		}

		if (oldIndex == -1) return;

		invoker.remove(this);
		// The replacement carries over frame, opener, depth, tolerance, alphabetize setting and icon.
		RecentDocumentMenu newGuy = new RecentDocumentMenu(frame,opener,depth,dateTolerance);
		if (alphabetizeFiles) {
			newGuy.alphabetizeFiles = true;
			newGuy.populateMenu();
		}
		//carry over the icon of the old menu
		newGuy.setIcon(getIcon());
		invoker.insert(newGuy,oldIndex);
	}

	private void updateMenu() {
		if (OSTricks.usingMac) {
			reinsertMenu();
		} else {
			populateMenu();
		}
	}

	public static void updateMenus() {
		int size = menuList.size();

		for (int index=0;index<size;index=index+1) {
			RecentDocumentMenu menu = (RecentDocumentMenu)menuList.get(index);  
			if (menu != null && menu.getParent() != null)
				menu.updateMenu();
		}      
	}

	class OpenMenuItem extends JMenuItem {

		File file;

		public OpenMenuItem() {
			addActionListener(menuItemListener);
		}

		public OpenMenuItem(File f) {
			setFile(f);
			addActionListener(menuItemListener);
		}

		/**
		 * Only the file name is shown, so files with the same name in different folders get
		 * identical labels.
		 */
		public void setFile(File f) {
			this.file = f;
			setName(file.getName());
			setText(file.getName());
			if (!OSTricks.usingMac) {
			}
		}

		public File getFile() {
			return file;
		}

	}

}
