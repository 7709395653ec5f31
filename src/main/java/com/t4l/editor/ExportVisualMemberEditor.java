/*
 * Adds an export menu item for visual members; choosing it exports the single selected member, or
 * a group made of clones of several selected members, as a zipped XML file. The static export
 * takes a clone as a snapshot, asks for a destination when none is given, then writes on a new
 * thread through an XMLZipWriter with an optional feedback monitor, and records that thread in
 * lastExportThread. main and fixFiles form a batch tool that walks a chosen directory, optionally
 * renames .snippet files to .button, reloads each file, normalizes it with fixFile and exports it
 * back over itself. Before moving on, each export thread is joined.
 */
package com.t4l.editor;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class ExportVisualMemberEditor
	extends Editor
{
	///--------------------------------------------------------------------------
	protected LocalizedMenuItem exportItem;
	/**
	 * Static, so it is shared by all instances; fixFiles joins it to wait for the write it just
	 * started.
	 */
	private static Thread lastExportThread;
	/**
	 * The menu action drops non-root objects from the selection. It exports a lone VisualMember
	 * directly and throws for a lone non-member; any other count is grouped.
	 */
	public ExportVisualMemberEditor(ApplicationFrame appFrame, String nameKey) {
		super(appFrame);
		exportItem = new LocalizedMenuItem(nameKey);
		exportItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DocumentNode s[] = selectionModel.getSelection();
				s = DocumentNodeUtils.filterRootObjects(s);
				if ((s.length == 1) && (s[0] instanceof VisualMember)) {
					export((VisualMember)s[0]);
				} else if (s.length == 1) {
					throw new RuntimeException(Strings.Get("ExportVisualMemberEditor.ExportTypeError") + s[0].getClass().getName() + Strings.Get("ExportVisualMemberEditor.1"));
				} else {
					// Non-members become null in the first pass, and null fails instanceof in the
					// second, so they are skipped; e.g. three nodes with one non-member give count
					// 2 and a two-element array of clones.
					s = DocumentNodeUtils.sort(s);
					int count = 0;
					for (int a=0; a<s.length; a++) {
						if (s[a] instanceof VisualMember) {
							count++;
							s[a] = ((VisualMember)s[a]).cloneNode();
						} else {
							s[a] = null;
						}
					}
					VisualMember members[] = new VisualMember[count];
					count = 0;
					for (int a=0; a<s.length; a++)
						if (s[a] instanceof VisualMember)
							members[count++] = (VisualMember)s[a];
					AbstractVisualGroup group = VisualGroup.group(members);
					export(group);
				}
			}
		});
	}
	///--------------------------------------------------------------------------
	public File getDefaultSaveDirectory() {
		return CoolShapes.findDefaultDirectory();
	}
	///--------------------------------------------------------------------------
	protected String exportType(VisualMember v) {
		return Strings.Get("ExportVisualMemberEditor.3");
	}
	///--------------------------------------------------------------------------
	protected void export(VisualMember v, File dest, JFrame host) {
		String type = exportType(v);
		// The check ignores case, so "Button" also triggers the conversion through fixFile.
		if (type.toLowerCase().endsWith("button"))
			v = fixFile(v, true);
		export(v, dest, host, getDefaultSaveDirectory(), type);
	}
	///--------------------------------------------------------------------------
	protected static int fixFiles(File f, JFrame frame, boolean changeSuffixToButton)
		throws Exception
	{
		int sum = 0;
		if (f.isDirectory()) {
			File children[] = f.listFiles();
			for (int a=0; a<children.length; a++)
				sum += fixFiles(children[a],frame, changeSuffixToButton);
		}
		String name = f.getName().toLowerCase();
		if (changeSuffixToButton && name.endsWith(".snippet")) {
			// Only the last suffix changes, e.g. "a.b.snippet" becomes "a.b.button".
			// The new name is lowercased and f points at it whether or not renameTo succeeds.
			int dot = name.lastIndexOf('.');
			name = name.substring(0, dot) + ".button";
			File renamed = new File(f.getParentFile(), name);
			f.renameTo(renamed);
			f = renamed;
		}
		// Recomputed because f may now point at the renamed file.
		name = f.getName().toLowerCase();
		if (name.endsWith(".button") || name.endsWith(".snippet")) {
			System.out.println (">> " + f.getAbsolutePath());
			// Each file must hold a single member; more than one throws.
			VisualMember m[] = VisualMember.createVisualMember(f, null);
			if (m.length > 1)
				throw new RuntimeException("Unexpected format in \"" + f.getName() + "\"");
			m[0] = fixFile(m[0], name.endsWith("button"));
			// dest is the file itself, so no dialog is shown and the file is overwritten; the type
			// is the text after the last dot, e.g. "button".
			export(m[0], f, frame, CoolShapes.findDefaultDirectory(), name.substring(name.lastIndexOf(".")+1));
			// Waits for the background write so that files are handled one at a time. If export
			// failed before starting a thread, this joins the previous, finished thread and
			// returns at once.
			if (lastExportThread != null)
				lastExportThread.join();
			sum++;
		}
		return sum;
	}
	///--------------------------------------------------------------------------
	public static void main(String args[])
	{
		new Application.StubApplication("ExportVisualMemberEditor");
		JFrame frame = new JFrame();
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(fc.OPEN_DIALOG);
		fc.setFileSelectionMode(fc.DIRECTORIES_ONLY);
		fc.showOpenDialog(frame);
		File f = fc.getSelectedFile();
		int result = JOptionPane.showConfirmDialog(frame, Strings.Get("ExportVisualMemberEditor.ConvertSnippetsToButtons"));
		// Closing the dialog returns CLOSED_OPTION, which cancels like "Cancel".
		if ((result == JOptionPane.CANCEL_OPTION) || (result == JOptionPane.CLOSED_OPTION) || (f == null)) {
			System.out.println ("Cancelled");
			return;
		}
		boolean convert;
		if (result == JOptionPane.YES_OPTION)
			convert = true;
		else
			convert = false;
		System.out.println ("Convert: " + convert);
		if (f != null) {
			try {
				result = fixFiles(f, frame, convert);
				JOptionPane.showMessageDialog(frame, Strings.Get("ExportVisualMemberEditor.SuccessfullyUpdated") + result + Strings.Get("ExportVisualMemberEditor.Files"));
			} catch (Throwable e2) {
				e2.printStackTrace();
				JOptionPane.showMessageDialog(frame, Strings.Get("ExportVisualMemberEditor.Error") + e2.getMessage());
			} finally {
				System.out.println ("Finished.");
				System.exit(0);
			}
		}
	}
	///--------------------------------------------------------------------------
	protected static VisualGroup fixFile(VisualMember v, boolean shouldConvertToButton)
	{
		if (!(v instanceof VisualGroup))
			v = VisualGroup.createGroup(new VisualMember[] { (VisualMember)v.cloneNode() });
		VisualGroup g = (VisualGroup)v;
		System.out.println ("Created " + g.getClass().getName());
		if (shouldConvertToButton) {
			Area outline = null;
			for (int a=0; a<g.getChildCount(); a++) {
				VisualMember child = (VisualMember)g.getChildAt(a);
				if ((child instanceof VisualGroup) || (child instanceof VisualShape) || (child instanceof VisualImage)) {
					if (outline == null)
						outline = new Area(child.getOutline(true));
					else
						outline.add(new Area(child.getOutline(true)));
				}
			}
			if (outline != null) {
				for (int a=g.getChildCount()-1; a>=0; a--) {
					VisualMember child = (VisualMember)g.getChildAt(a);
					// Containment is tested against the bounding rectangle of the child's outline,
					// not the exact shape.
					if ((child instanceof VisualScrollPane) || (child instanceof VisualTextBox))
						if (!outline.contains(MiscAWT.getBounds(child.getOutline(true), null, null)))
							child.setClipping(outline);
				}
			}
			g.setValue("button", Boolean.TRUE);
		}
		g.clearCachedShapes(true);
		g.clearCachedImage();
		g.getOutline(true);
		return g;
	}
	///--------------------------------------------------------------------------
	public static void export(VisualMember v, File dest, JFrame host, File saveDirectory, String exportType)
	{
		// Only the copy is written with preview support on. v gets previousPreview back at once.
		boolean previousPreview = v.supportsPreview();
		v.setSupportsPreview(true);
		try {
			final VisualMember copy = (VisualMember)v.cloneNode();
			v.setSupportsPreview(previousPreview);
			File destination = dest;
			String name = v.getName();
			String exportAs = Strings.Get("ExportVisualMemberEditor.ExportDialogTitle");
			if (destination == null) {
				// The default directory for this dialog title is seeded only when none is set yet,
				// so a directory the user chose earlier is kept.
				if (MiscFileDialog.getDefaultDirectory(exportAs) == null) {
					final File d = saveDirectory;
					if (d != null)
						MiscFileDialog.setDefaultDirectory(exportAs, d);
				}
				destination = MiscFileDialog.saveFileDialog(destination, host, exportAs, name, exportType);
			}
			if (destination == null)
				throw new UserCancelledException();
			final File fdestination = destination;
			final JFrame fhost = host;
			Thread t = new Thread() {
				public void run() {
					try {
						// The thread waits 20 ms before writing; if the sleep is interrupted it
						// yields instead.
						Thread.sleep(20);
					} catch (Exception e) {
						Thread.yield();
					}
					// now put out a feedback monitor
					FeedbackMonitor fm = null;
					try {
						// The snapshot was taken when export was called, not when the thread runs.
						
						XMLZipWriter writer = new XMLZipWriter(fdestination, new XMLDocumentWrapper(copy, fdestination.getName(),fdestination.getPath()));
						// A feedback monitor is shown only when the host is an ApplicationFrame;
						// otherwise the writer gets null.
						if (fhost instanceof ApplicationFrame) {
							String message = Strings.Get("ExportVisualMemberEditor.ExportMessage");
							fm = ((ApplicationFrame)fhost).showFeedbackMonitor(message, message);
							fm.setProgress(0);
							try {
								Thread.sleep(50);
							} catch (Exception e2) {
								Thread.yield();
							}
						}
						writer.setFeedbackMonitor(fm);
						writer.run();
						// The copy was cloned with preview support on; its flag is reset to the
						// caller's earlier value only after a successful write.
						copy.setSupportsPreview(previousPreview);
						CoolShapes.global.updateFiles();
					} catch (UserCancelledException e) {
						// the user cancelled the export
						return;
					} catch (Exception e) {
						ErrorManager.showErrorDialog(Strings.Get("ExportVisualMemberEditor.ExportSaveError") + e.getLocalizedMessage());
						ErrorManager.println(e);
						return;
					} finally {
						if (fm != null) {
							// close the feedback monitor
							fm.finish();
						}
					}
				}
			};
			t.start();
			// Set after start so that fixFiles can join the newest write.
			lastExportThread = t;
		} catch (UserCancelledException e) {
		} catch (Exception e) {
			ErrorManager.showErrorDialog(Strings.Get("ExportVisualMemberEditor.ExportSaveError") + e.getLocalizedMessage());
			ErrorManager.println(e);
		}
	}
	///--------------------------------------------------------------------------
	protected void export(VisualMember v)
	{
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return;
		export(v, null, docEditor.getRootFrame());
	}
	///--------------------------------------------------------------------------
	public boolean acceptsSelection()
	{
		return acceptsAllInSelection(true);
	}
	///--------------------------------------------------------------------------
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualMember)
			return true;
		return false;
	}
	///--------------------------------------------------------------------------
	public JComponent[][] getComponents()
	{
		return new JComponent[][] { 
			new JComponent[] {
			}
		};
	}
	///--------------------------------------------------------------------------
	public void updateComponents()
	{
		Object selection[] = selectionModel.getSelection();
		int visualMemberCount = 0;
		for (int a=0; a<selection.length; a++)
			if (selection[a] instanceof VisualMember)
				visualMemberCount++;

		exportItem.setEnabled(visualMemberCount > 0);
	}
	///--------------------------------------------------------------------------
	public void updateObjectMenu(JMenu menu)
	{
		// A separator is added only when the menu already has items, so the menu never starts with
		// one.
		if (menu.getItemCount() > 0)
			menu.addSeparator();
		menu.add(exportItem);
	}
	///--------------------------------------------------------------------------
	public void updateEditorLocale(Locale locale)
	{
		exportItem.updateLocale(locale);
	}
}
