/*
 * Builds a modal about dialog: an image panel with the about text and a session-log link laid over
 * it, and beneath it an unregister button whose visibility follows a debugger mask. When a request
 * arrives, the dialog is built for the foremost frame, and rebuilt if that frame has changed. It
 * is then shown on its own thread, after the image is loaded lazily and the registration line is
 * added. A click on the image or Space/Enter hides it, while an Alt-press then a Ctrl-press near
 * its left edge asks for the debugger password instead.
 */
package com.t4l.about;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLink;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.SessionManager;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles an about dialog for any operating system.
 * 
 */
// Swing Version
class SimpleAboutDialogHandler implements AboutDialogHandler {
	JPanel panel;

	JDialog dialog;

	String dialogNameKey;

	/**
	 * Replaced by the foremost frame in aboutDialogRequested, so the constructor's argument only
	 * counts until the first request.
	 */
	Frame host; // where subsequent invocations should position their dialogs.

	JButton unregisterButton = new JButton("Unregister");

	SimpleTextBoxComponent stbc;

	private ChangeListener debuggerListener;

	/**
	 * Two presses in the leftmost 16 pixels, first with Alt and then with Ctrl, hide the dialog
	 * and ask for the password; any other press resets to stage 0. The stage is never advanced
	 * while debugging is on.
	 */
	class ImageMouseListener extends MouseAdapter {
		int stage = 0;

		public void mousePressed(MouseEvent e) {
			if (!Debugger.isDebugging()) {
				if (stage == 0 && e.isAltDown() && e.getX() < 16)
					stage = 1;
				else if (stage == 1 && e.isControlDown() && e.getX() < 16) {
					dialog.setVisible(false);
					stage = 0;
					Debugger.askPassword(host);
				} else
					stage = 0;
			}
		}

		/**
		 * At stage 1 (after the Alt press) the release leaves the dialog open so the Ctrl press
		 * can follow; otherwise any click closes it.
		 */
		public void mouseReleased(MouseEvent e) {
			if (stage == 0)
				dialog.setVisible(false);
		}
	}

	ImagePanel imagePanel;

	LocalizedString localizedText;

	TrialPeriodRegistrar registrar;

	public SimpleAboutDialogHandler(JFrame host, URL imgSource,
			final TrialPeriodRegistrar registrar, Strings strings,
			String dialogNameKey, LocalizedString localizedText, Color textColor,
			Color linkColor) {
		this.localizedText = localizedText;
		this.registrar = registrar;
		this.dialogNameKey = dialogNameKey;
		// The link opens the session log file; if that fails, the path is only printed to standard
		// output.
		LocalizedLink link = new LocalizedLink(Strings.getDefaultStrings(),
				"AboutDialogManager.OpenSessionLog", null); //$NON-NLS-1$
		link.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean opened = OSTricks.openFile(SessionManager.getFile());
				if (!opened)
					System.out.println("OSTricks could not open \""
							+ SessionManager.getFile().getAbsolutePath() + "\"");
			}
		});
		if (linkColor != null)
			link.setForeground(linkColor);
		this.host = host;
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		// The image panel gets its own GridBagLayout (set further down) so the text box and link
		// sit on top of the image.
		imagePanel = new ImagePanel(imgSource) {
			/*
			 * Overridden to ensure each time the about dialog appears, the key
			 * events are directed to the about dialog.
			 */
			public boolean isFocusTraversable() {
				return true;
			}
		};
		// Space or Enter closes the dialog.
		imagePanel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyChar() == ' ' || e.getKeyCode() == KeyEvent.VK_ENTER)
					dialog.setVisible(false);
			}
		});
		panel.add(imagePanel, c);
		Font font = UIManager.getFont("Panel.font"); //$NON-NLS-1$
		if (textColor == null)
			textColor = Color.black;
		SimpleTextBox stb = new SimpleTextBox(font, localizedText
				.getLocalizedText() + "\n ", textColor, true); //$NON-NLS-1$
		c.insets = new Insets(4, 4, 4, 4);
		c.gridy++;
		// Kept in step with the debugger mask by the listener below, which packs the dialog again
		// only when visibility actually changes.
		unregisterButton.setVisible(Debugger.getMask(Debugger.UNREGISTER_MASK));
		panel.add(unregisterButton, c);
		// Disabled, because the action below calls the registrar directly.
		if (registrar == null) {
			unregisterButton.setText("No registrar available.");
			unregisterButton.setEnabled(false);
		}
		debuggerListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				boolean mask = Debugger.getMask(Debugger.UNREGISTER_MASK);
				if (unregisterButton.isVisible() != mask) {
					unregisterButton.setVisible(mask);
					if (dialog != null)
						dialog.pack();
				}
			}
		};
		Debugger.addInstanceChangeListener(debuggerListener);
		unregisterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (registrar.isRegistered()) {
					registrar.unregister();
					MessageDialog
							.showMessageDialog(SimpleAboutDialogHandler.this.host,
									"Registration information has been removed.");
					dialog.repaint();
				} else
					MessageDialog.showMessageDialog(SimpleAboutDialogHandler.this.host,
							"There was no registration information to remove.");
			}
		});
		imagePanel.setLayout(new GridBagLayout());
		stb.setHorizontalAlignment(Application.ABOUT_DIALOG_BODY_TEXT_ALIGNMENT);
		stbc = new SimpleTextBoxComponent(stb, 300f);
		// Application-wide constraints, when set, override the default placement of the text and
		// link.
		if (Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS != null)
			imagePanel.add(stbc, Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS);
		else {
			// Reuses c: gridy was 1 after the button, so the text lands at column 0, row 2, and
			// the link below goes to column 1 of that same row, anchored at the bottom-right.
			c.insets = new Insets(6, 6, 6, 6);
			c.anchor = GridBagConstraints.SOUTHWEST;
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			imagePanel.add(stbc, c);
		}
		if (Application.ABOUT_DIALOG_LINK_CONSTRAINTS != null)
			imagePanel.add(link, Application.ABOUT_DIALOG_LINK_CONSTRAINTS);
		else {
			c.insets = new Insets(6, 6, 6, 6);
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.SOUTHEAST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			imagePanel.add(link, c);
		}
		imagePanel.addMouseListener(new ImageMouseListener());
	}

	/**
	 * Does nothing when unregistered, so the dialog keeps the constructor's text.
	 */
	private void updateRegCode() {
		if (registrar != null && registrar.isRegistered()) {
			String regcode = registrar.normalize(registrar.getCode());
			String aboutText = localizedText.getLocalizedText() + "\n"
					+ getCopyrightLine(regcode);
			stbc.setText(aboutText);
		}
	}

	/**
	 * Looks up a key suffixed with the application name first and falls back to the generic key
	 * when that lookup returns null.
	 */
	private String getCopyrightLine(String regcode) {
		String copyright = Strings.Get("AboutDialogManager.infoCopyright2." //$NON-NLS-1$
				+ Application.getApplicationName(), regcode);
		if (copyright == null)
			copyright = Strings.Get("AboutDialogManager.infoCopyright2", //$NON-NLS-1$
					regcode);
		return copyright;
	}

	public void aboutDialogRequested() {
		Frame foremost = WindowManager.getForemostFrame();
		if (host == null)
			host = foremost;
		// A new LocalizedDialog is made when none exists or the foremost frame differs, and the
		// shared panel is added to it.
		if (dialog == null || host != foremost) {
			host = foremost;
			dialog = new LocalizedDialog(host, Strings.getDefaultStrings(),
					dialogNameKey, true);
			dialog.getContentPane().add(panel);
			dialog.pack();
		}
		// The work runs on a separate thread because setVisible on this modal dialog blocks until
		// it closes; the lazy image load and registration text happen before packing so the size
		// fits the final content.
		if (!dialog.isVisible()) {
			dialog.pack();
			Thread t = new Thread("Show About Dialog") { //$NON-NLS-1$
				public void run() {
					imagePanel.callLazyConstructor();
					updateRegCode();
					dialog.invalidate();
					dialog.validate();
					dialog.pack();
					dialog.setResizable(false);
					dialog.setLocationRelativeTo(host);
					dialog.setVisible(true);
				}
			};
			t.start();
		}
	}
}
