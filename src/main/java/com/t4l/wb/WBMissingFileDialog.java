/*
 * A modal dialog that lists files a document links to but that could not be found, and lets the
 * user choose replacements. missingFiles maps each missing File to the member or members linking
 * to it. fixedFiles collects the replacements, filled either automatically when a same-named file
 * sits in the document's folder or through each row's Locate button. Continue clears the cancelled
 * flag and performs a ReplaceLinksAction on the owner frame's selected editor. Cancel only hides
 * the dialog, and isCancelled reports the outcome once it is hidden.
 */
package com.t4l.wb;

import com.t4l.UserCancelledException;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class WBMissingFileDialog extends JDialog {

	/**
	 * One row per unresolved file: its name on the left and a Locate button on the right.
	 */
	class FilePanel extends JPanel {

		JButton locateButton = new JButton();
		File missingFile;
		JLabel label = new JLabel();

		public FilePanel(File missingFile) {

			super(new GridBagLayout());

			// construct

			label.setText(missingFile.getName());
			this.missingFile = missingFile;
			locateButton.setText(Strings.Get("missingFileDialogLocate"));

			// add components to this panel

			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.insets = new java.awt.Insets(3, 3, 3, 3);
			c.anchor = GridBagConstraints.WEST;

			label.setHorizontalAlignment(JLabel.LEFT);
			add(label, c);

			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 0.0;
			add(locateButton, c);

			if (com.t4l.OSTricks.usingMac)
				locateButton.setUI(new com.t4l.plaf.mac.PadButtonUI());

			// If the user dismisses the chooser, resolveFile throws UserCancelledException out of
			// this listener and the row stays. After a successful pick, the row removes itself.
			// Once the number of fixed files equals the number of missing files, Continue is
			// clicked automatically.
			locateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// resolve the file

					resolveFile(missingFile);

					// for the actual file, remove this file panel
					// and invalidate the dialog and repack

					if (isResolved(missingFile)) {

						Container c = FilePanel.this.getParent();
						c.remove(FilePanel.this);
						c.invalidate();
						c.validate();
						c.repaint();

						// if this was the last missing file
						// then jump to the button that does the replacements

						if (isEmpty())
							continueButton.doClick();
					}
				}
			});
		}
	}

	//////////////////////////////////////////////////
	//
	//		members
	//
	RoundedBorder roundedBorder;
	Color bkgnd;
	Font font;
	JButton cancelButton;
	JButton continueButton;
	File documentFile;
	/**
	 * Replaced by the constructor argument; its values must be in the member-or-Vector form that
	 * ReplaceLinksAction reads.
	 */
	private Hashtable missingFiles = new Hashtable();
	private Hashtable fixedFiles = new Hashtable();
	/**
	 * Reset to true each time the dialog is shown; only Continue sets it to false.
	 */
	private boolean cancelled = true;
	ActionListener actionListener
		= new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			Object obj = e.getSource();
			Component c = (Component) e.getSource();

			if (obj == cancelButton)
				setVisible(false);
			else if (obj == continueButton) {
				// Cleared before assignLinks, so the dialog reports not cancelled even if
				// performing the action fails and its exception is only printed.
				cancelled = false;
				assignLinks();
				setVisible(false);
			}
		}
	};

	/**
	 * Throws UserCancelledException when the chooser returns no file; otherwise it records the
	 * pair for the action.
	 */
	public void resolveFile(File oldFile) {

		// allow the user to select a file

		File newFile = MiscFileDialog.openFileDialog(null, this, null, Strings.Get("allFiles"));
		if (newFile == null)
			throw new UserCancelledException();

		this.setResolvedFile(oldFile, newFile);
	}

	public void setResolvedFile(File oldFile, File newFile) {
		fixedFiles.put(oldFile, newFile);
	}

	public boolean isResolved(File f) {

		if (this.fixedFiles.containsKey(f))
			return true;
		return false;
	}

	/**
	 * Does nothing when no file has been resolved. The owner must be a WebBlenderFrame. The links
	 * are replaced in whichever editor is selected at that moment.
	 */
	protected void assignLinks() {

		if (fixedFiles.size() == 0)
			return;

		WebBlenderFrame wbf = (WebBlenderFrame) getOwner();
		DocumentEditor docEditor = wbf.getDocumentManager().getSelectedDocumentEditor();

		try {
			docEditor.getActionManager().perform(
				new ReplaceLinksAction(docEditor, this.fixedFiles, this.missingFiles));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports false while the dialog is showing; the stored flag counts only after it is hidden.
	 */
	public boolean isCancelled() {

		if (isVisible())
			return false;
		else
			return cancelled;
	}

	/**
	 * Both show and setVisible(true) reset the flag, so every route to showing the dialog starts
	 * out counted as cancelled.
	 */
	public void show() {

		cancelled = true;
		super.show();
	}

	/**
	 * Compares counts only. For example, 3 missing and 3 fixed gives true.
	 */
	public boolean isEmpty() {
		return (missingFiles.size() == fixedFiles.size());
	}

	public void setVisible(boolean visible) {

		if (visible)
			cancelled = true;
		super.setVisible(visible);
	}

	// should we just pass in the actual VisualMember

	public WBMissingFileDialog(JFrame host, Hashtable missing, File documentFile) {

		super(host, Strings.Get("missingFileDialogTitle"), true);

		// we use this to resolve document relative links

		this.documentFile = documentFile;

		// initialize for the action performed

		missingFiles = missing;

		//
		// lots of init to do...
		//

		font = new Font("Dialog", Font.PLAIN, 12);
		cancelButton = new JButton(Strings.Get("missingFileDialogCancel"));
		continueButton = new JButton(Strings.Get("missingFileDialogContinue"));

		// add action listeners for different actions

		cancelButton.addActionListener(actionListener);
		continueButton.addActionListener(actionListener);

		bkgnd = com.t4l.awt.MiscAWT.getDarkenedBackgroundColor();
		roundedBorder = new RoundedBorder(bkgnd);

		// Must run after documentFile, missingFiles and font are set, because it reads all three
		// and may auto-resolve entries into fixedFiles.
		JPanel p = createFileList();
		com.t4l.awt.MiscAWT.tintPanel(p, bkgnd);

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		p.setBorder(roundedBorder);
		getContentPane().add(p, gbc);

		gbc.gridy++;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		getContentPane().add(this.buttonPanel(), gbc);

		pack();
		setResizable(true);
		com.t4l.window.WindowManager.centerWindow(this);
	}

	// create button panel

	protected JPanel buttonPanel() {

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		p.add(cancelButton, gbc);

		gbc.gridx++;
		gbc.weightx = 1.0;
		p.add(continueButton, gbc);

		return p;
	}

	protected JPanel createFileList() {

		JPanel p = new JPanel(new GridBagLayout());

		SimpleTextBoxComponent text1
			= new SimpleTextBoxComponent(Strings.Get("missingFileDialogText1"), 500);
		text1.setFont(font);
		text1.setAlignment(0);

		SimpleTextBoxComponent text2
			= new SimpleTextBoxComponent(Strings.Get("missingFileDialogText2"), 500);
		text2.setFont(font);
		text2.setAlignment(0);

		SimpleTextBoxComponent text3
			= new SimpleTextBoxComponent(Strings.Get("missingFileDialogSmallText"), 500);
		text3.setFont(font.deriveFont(font.getSize2D() - 2));
		text3.setAlignment(0);

		// create a panel for the missing file rows

		JPanel list = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;

		Enumeration e = this.missingFiles.keys();

		// Automatic matching needs a document file; the preference defaults to on when there are
		// no roaming preferences.
		File documentFileDir = this.documentFile == null ? null : this.documentFile.getParentFile();
		boolean automaticSearch = PreferenceManager.roaming == null ? true : PreferenceManager.roaming.getBoolean("automaticallyResolveLinks", true);

		// Bounded by the table size, with exactly one nextElement call per pass.
		for (int i = 0; i < missingFiles.size(); i++) {

			File missingFile = (File) e.nextElement();
			FilePanel filePanel = new FilePanel(missingFile);

			boolean handled = false;

			if (documentFileDir != null)
				if (automaticSearch) {
					// For example, a missing /old/img/a.gif with document /new/doc.wb tries
					// /new/a.gif.
					File possibleFile = new File(documentFileDir, missingFile.getName());
					if (possibleFile.exists()) {
						System.out.println("automatically resolved \""
							+ missingFile.getAbsolutePath() + "\" to \""
							+ possibleFile.getAbsolutePath() + "\"");
						setResolvedFile(missingFile, possibleFile);
						handled = true;
					}
				}

			if (!handled)
				list.add(filePanel, c);

			// Advances even for rows that were resolved automatically; GridBagLayout gives empty
			// rows no height, so no gap appears.
			c.gridy++;
		}

		list.setOpaque(true);
		list.setBackground(Color.white);

		// end with a filler

		JPanel fluff = new JPanel();
		// The filler takes all spare vertical space, so the rows stay packed at the top of the
		// scroll pane.
		c.weighty = 1.0;
		c.fill = c.BOTH;
		list.add(fluff, c);

		JScrollPane scrollingPane = new JScrollPane(list);
		scrollingPane.setPreferredSize(new Dimension(350, 200));
		scrollingPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollingPane.setBackground(SystemColor.text);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		p.add(text1, gbc);

		gbc.gridy++;
		p.add(text2, gbc);

		gbc.gridy++;
		p.add(text3, gbc);

		gbc.weighty = 1.0;
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		// The scroll pane takes the remaining width and height, so resizing the dialog grows the
		// list rather than the text above it.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		p.add(scrollingPane, gbc);

		return p;
	}
}
