package com.t4l.swing;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A panel of settings that can be loaded from and saved to what it edits. showDialog puts it in a
 * dialog with OK and Cancel buttons, and a revert button when getRevertText() is not null.
 */
public abstract class SaveablePanel extends JPanel implements Localizable {
	/** The buttons of the dialog while the panel is shown in one. */
	JButton okButton, cancelButton, revertButton;

	public SaveablePanel() {
	}

	public SaveablePanel(LayoutManager layout) {
		super(layout);
	}

	public static String ok = MessageDialog.getOkText();
	public static String cancel = MessageDialog.getCancelText();

	public static void updateStaticLocale(Locale l) {
		ok = MessageDialog.getOkText();
		cancel = MessageDialog.getCancelText();
	}

	/**
	 * Fills the panel from what it edits.
	 */
	public abstract void load() throws Exception;

	/**
	 * Applies the panel's values.
	 * @return false if the values can't be applied and the dialog should stay open.
	 */
	public abstract boolean save() throws Exception;

	public abstract boolean isDirty();

	/**
	 * @return the text of the button that reloads the panel, or null for no such button.
	 */
	protected String getRevertText() {
		return Strings.Get("SaveablePanel.Revert");
	}

	public int showDialog(Frame owner, String title) {
		return showDialog(owner, title, true, true);
	}

	/**
	 * Shows this panel in a dialog. OK saves the panel and closes the dialog if save() succeeds.
	 * @return 1 if a modal dialog was closed by OK, else 0.
	 */
	public int showDialog(Frame owner, String title, boolean modal, boolean resizable) {
		final JDialog d = new JDialog(owner, title, modal);
		final int[] result = new int[] { 0 };
		okButton = new JButton(ok);
		cancelButton = new JButton(cancel);
		revertButton = null;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		String revertText = getRevertText();
		if (revertText != null) {
			revertButton = new JButton(revertText);
			revertButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						load();
					} catch (Exception x) {
						ErrorManager.println(x);
					}
				}
			});
			buttons.add(revertButton);
		}
		buttons.add(cancelButton);
		buttons.add(okButton);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (save()) {
						result[0] = 1;
						closeDialog(d);
					}
				} catch (Exception x) {
					ErrorManager.println(x);
				}
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog(d);
			}
		});
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(this, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		d.setContentPane(content);
		d.getRootPane().setDefaultButton(okButton);
		d.setResizable(resizable);
		d.pack();
		d.setLocationRelativeTo(owner);
		d.setVisible(true);
		if (modal) {
			d.getContentPane().remove(this);
			d.dispose();
			okButton = cancelButton = revertButton = null;
		}
		return result[0];
	}

	private void closeDialog(JDialog d) {
		d.getContentPane().remove(this);
		d.dispose();
	}

	/**
	 * Updates the texts of the dialog's buttons, if the panel is shown in one.
	 */
	public void updateLocale(Locale l) {
		if (okButton == null)
			return;
		okButton.setText(ok);
		cancelButton.setText(cancel);
		if (revertButton != null)
			revertButton.setText(getRevertText());
	}
}
