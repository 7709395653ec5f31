/*
 * Shows a user's online projects as a scrolling column of rows, one per location in the browser's
 * list model, and lets the user delete a project, copy its public URL, or toggle it as the
 * default. Every directory sync or repaint request discards all rows and builds them again from
 * the current list model. Each ProjectPanel row calls back into the outer class's deleteProject,
 * copyToClipboard and changeDefault, which talk to the project's connection and then ask the
 * browser to refresh, which in turn leads back to a rebuild.
 */
package com.t4l.export;

import com.obberex.plaf.LocationBrowserUI;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationBrowser;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.online.Project;
import com.t4l.online.User;
import com.t4l.swing.JLink;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

public class MyK12ShareLocationBrowserUI extends LocationBrowserUI {
	
	/**
	 * Icons are loaded once, when the class is initialised; the file-type icons come from
	 * resources beside K12ShareProjectLocation, the home icons from resources beside this class.
	 */
	private static ImageIcon
		homeOffIcon = new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/homeButtonOff.png")),
		homeOnIcon = new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/homeButtonOn.png")),
		htmlIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareHTML.png")),
		swfIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareSWF.png"));
	public static ImageIcon
		pdfIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12sharePDF.png")),
		movIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareMOV.png")); 

	/**
	 * Kept for the list model, for refresh calls after a server change, and to find the owning
	 * dialog.
	 */
	private final LocationBrowser browser2;
	
	JPanel masterPanel = new JPanel();
	/**
	 * Maps each project location to its row, in list order; it holds only rows that were built
	 * without error, so its size can be smaller than the list model's.
	 */
	Map projectToPanel = new LinkedHashMap();
	private JScrollPane scrollPane = new JScrollPane(this.masterPanel); 
	
	public MyK12ShareLocationBrowserUI(LocationBrowser browser) {
		super(browser);
		this.browser2 = browser;
		// Rows are built here, before installGUI adds the scroll pane to a component.
		rebuildList();
	}
	
	public int getVisibleLocationSize() {
		return this.projectToPanel.size();
	}
	
	protected void synchronizeDirectoryContents() {
		this.rebuildList();
	}
	
	protected void repaint(IOLocation loc, boolean thumbnail) {
		// Both arguments are ignored; any repaint request rebuilds the whole list.
		this.rebuildList();
	}

	/**
	 * The scroll pane is the single cell and takes all extra space in both directions.
	 */
	protected void installGUI(JComponent comp) {
		comp.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		this.masterPanel.setLayout(new GridBagLayout());
		this.masterPanel.setBackground(Color.white);
		
		comp.add(this.scrollPane, c);
		this.scrollPane.requestFocusInWindow();
	}
	
	private void rebuildList() {
		this.scrollPane.setEnabled(false);
		// The current preferred size is recorded as the minimum before the rows are removed.
		this.masterPanel.setMinimumSize(this.masterPanel.getPreferredSize());
		
		this.masterPanel.removeAll();
		this.projectToPanel.clear();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = new Insets(5,5,5,5); 
		ListModel model = this.browser2.getListModel();
		// Every element must be a K12ShareProjectLocation, or the cast throws ClassCastException.
		for(int i = 0; i < model.getSize(); i++) {
			K12ShareProjectLocation project = (K12ShareProjectLocation)model.getElementAt(i);
			try {
				ProjectPanel p = new ProjectPanel(project);
				this.masterPanel.add(p, c);
				this.projectToPanel.put(project, p);
				// gridy advances only after a row is added, so a project whose panel throws
				// IOException is skipped without leaving an empty grid row.
				c.gridy++;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//a filler row takes up the remaining vertical space below the projects
		c.insets = new Insets(0,0,0,0);
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		filler.setPreferredSize(new Dimension(0,0));
		this.masterPanel.add(filler, c);

		this.masterPanel.revalidate();
		this.masterPanel.repaint();
	}
	
	protected void deleteProject(K12ShareProjectLocation project) {
		Dialog dialog = (Dialog)SwingUtilities.getWindowAncestor(this.browser2);
		int response = MessageDialog.showQuestionDialog(dialog, Strings.Get("MyK12SharePane.DeleteConfirmation", project.getProject().getTitle()) , MessageDialog.CANCEL_OK_OPTIONS, Strings.Get("MyK12SharePane.DeleteConfirmationTitle"));
		// A response of 0 returns without contacting the server.
		if(response==0) return;
		try {
			project.getConnection().deleteProject(project.getProject());
			// The refresh leads to a rebuild, which removes the deleted project's row.
			this.browser2.refresh(false, true);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	protected void copyToClipboard(K12ShareProjectLocation project) {
		String url = project.getProject().getPublicURL();
		ClipboardManager.setClipboardContents(url);
	}
	/**
	 * The rows are restyled at once on the calling thread, with the clicked project marked default
	 * and all others not, or every row marked not default if the clicked project already was.
	 * The server call and the refresh then run off the event dispatch thread.
	 */
	protected void changeDefault(K12ShareProjectLocation project) {
		try {
			updatePanelWithDefault(project.getProject().isDefault() ? null : project);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run() {
				try {
					// The flag is read again here and negated, so a default project is unset and
					// any other becomes the default; the refresh runs even when the call fails.
					project.getConnection().makeDefault(project.getProject(), !project.getProject().isDefault());
				} catch (IOException e) {
					e.printStackTrace();
				}				
				MyK12ShareLocationBrowserUI.this.browser2.refresh(false, true);
			}
		});
	}
	/**
	 * Rows are matched by identity, so passing null marks every row as not default.
	 */
	private void updatePanelWithDefault(K12ShareProjectLocation project) throws IOException {
		for(int i = 0; i < this.masterPanel.getComponentCount(); i++) {
			Component c = this.masterPanel.getComponent(i);
			if(c instanceof ProjectPanel) {
				ProjectPanel pp = (ProjectPanel)c;
				if(pp.projectLoc==project) pp.updateDefault(true);
				else pp.updateDefault(false);
			}
		}
	}
	
	
	/**
	 * One row: a file-type icon spanning both lines, the title above the URL link, then home, copy
	 * and delete buttons each spanning both lines.
	 */
	public class ProjectPanel extends JPanel {
		private JLink urlLink;
		private JTextArea titleLabel;
		private JLabel iconLabel;
		private JButton homeButton, copyButton, deleteButton;
		private final K12ShareProjectLocation projectLoc;
		public ProjectPanel(final K12ShareProjectLocation projectLoc) throws IOException {
			super( new GridBagLayout() );
			this.projectLoc = projectLoc;
			Project project = projectLoc.getProject();
			User user = projectLoc.getConnection().getUser();
			
			this.setBackground(Color.white);
			this.iconLabel = new JLabel();
			// The icon is chosen by the suffix of the extension; anything not ending in .swf, .pdf
			// or .mov gets the HTML icon.
			if(project.getExtension().endsWith(".swf")) this.iconLabel.setIcon(swfIcon);
			else if(project.getExtension().endsWith(".pdf")) this.iconLabel.setIcon(pdfIcon);
			else if(project.getExtension().endsWith(".mov")) this.iconLabel.setIcon(movIcon);
			else this.iconLabel.setIcon(htmlIcon);
			this.titleLabel = new JTextArea();
			this.titleLabel.setText(project.getTitle());
			this.titleLabel.setFont(new JLabel().getFont());
			this.titleLabel.setColumns(30);
			this.titleLabel.setLineWrap(true);
			this.titleLabel.setWrapStyleWord(true);
			this.titleLabel.setEditable(false);
			// Disabled, read-only and drawn in black, the text area acts as a word-wrapping label
			// that cannot be edited.
			this.titleLabel.setEnabled(false);
			this.titleLabel.setDisabledTextColor(Color.black);
			// A caret that never scrolls stops the text area from dragging the surrounding scroll
			// pane to its caret position.
			this.titleLabel.setCaret(new NonAdjustingCaret());
			// Height comes from wrapping at 30 columns, but width is pinned to 100 so the grid's
			// horizontal fill, not the title length, sets the row width.
			this.titleLabel.setPreferredSize(new Dimension(100, this.titleLabel.getPreferredSize().height));
			String url = project.getPublicURL();
			this.urlLink = new JLink(url);
			// The link shows the plain URL but opens the URL with the user's key added.
			this.urlLink.setLinkLocation(addAuthKey(user, url));
			this.urlLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			if(project.isDefault()) this.homeButton = new ToolbarButton(homeOnIcon, Strings.Get("MyK12SharePane.HomeButtonIsDefaultTip"));
			else this.homeButton = new ToolbarButton(homeOffIcon, Strings.Get("MyK12SharePane.HomeButtonIsNotDefaultTip"));
			this.homeButton.setPreferredSize(new Dimension(30,30));
			this.homeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					changeDefault(projectLoc);
				}
			});
			
			this.copyButton = new ToolbarButton(new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/copyButton.png")), Strings.Get("MyK12SharePane.CopyButtonTip"));
			this.copyButton.setPreferredSize(new Dimension(30,30));
			this.copyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					copyToClipboard(projectLoc);
				}
			});
			
			this.deleteButton = new ToolbarButton(new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/deleteButton.png")), Strings.Get("MyK12SharePane.DeleteButtonTip"));
			this.deleteButton.setPreferredSize(new Dimension(30,30));
			this.deleteButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					deleteProject(projectLoc);
				}
			});
			
			// Must run after the link and home button exist, since updateDefault writes to both.
			this.updateDefault(project.isDefault());

			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0,5,0,5);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 2;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			this.add(this.iconLabel, c);
			
			c.gridx = 1;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1;
			c.weighty = 1;
			// Anchoring the title to the bottom of row 0 and the link to the top of row 1 keeps
			// the two lines together at the vertical centre of the row.
			c.anchor = GridBagConstraints.SOUTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			this.add(this.titleLabel, c);
			
			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 0;
			c.weighty = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE;
			this.add(this.urlLink, c);
			
			c.insets = new Insets(0,3,0,3);
			c.gridx = 2;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 2;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			this.add(this.homeButton, c);
			
			c.gridx = 3;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 2;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			this.add(this.copyButton, c);
			
			c.gridx = 4;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 2;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			this.add(this.deleteButton, c);
			
			// Keeps the row at least 50 pixels tall.
			this.setMinimumSize(new Dimension(this.getMinimumSize().width, 50));
		}
		
		/**
		 * A default project is shown with a bold title and the user's public URL instead of the
		 * project's; otherwise the title is plain and the project's URL is shown. The style checks
		 * avoid deriving a new font when it is already in the wanted style.
		 */
		public void updateDefault(boolean newDefault) throws IOException {
			User user = this.projectLoc.getConnection().getUser();
			if(newDefault) {
				if(this.titleLabel.getFont().getStyle()==Font.PLAIN)
					this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(Font.BOLD));
				this.urlLink.setText(user.getPublicURL()); 
				this.urlLink.setLinkLocation(addAuthKey(user, this.urlLink.getText()));
				this.homeButton.setIcon(homeOnIcon);
			} else {
				if(this.titleLabel.getFont().getStyle()==Font.BOLD)
					this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(Font.PLAIN));
				this.urlLink.setText(this.projectLoc.getProject().getPublicURL());
				this.urlLink.setLinkLocation(addAuthKey(user, this.urlLink.getText()));
				this.homeButton.setIcon(homeOffIcon); 
			}
		}
	}
	
	/**
	 * A slash is added when missing before the query, e.g. "a/b" with key K gives
	 * "a/b/?authKey=K", and "a/b/" gives the same result.
	 */
	public static String addAuthKey(User user, String url) {
		if(url.endsWith("/")==false) url = url + "/";
		return url + "?authKey=" + user.getPublicKey();
	}
	
	private static class NonAdjustingCaret extends DefaultCaret {
		/**
		 * Left empty so caret moves never call scrollRectToVisible.
		 */
		protected void adjustVisibility(Rectangle nloc) {
		}
	}
}
