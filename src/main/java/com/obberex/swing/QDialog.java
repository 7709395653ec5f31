package com.obberex.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A dialog of an icon, a content panel and a DialogFooter.
 */
public class QDialog extends JDialog {

	public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;
	public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
	public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
	public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
	public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;

	DialogFooter footer;

	/**
	 * @param closeable whether the window's close button closes it.
	 */
	public QDialog(Frame owner, String title, Icon icon, JComponent content, DialogFooter footer, boolean closeable) {
		super(owner, title);
		initialize(icon, content, footer, closeable);
	}

	public QDialog(Dialog owner, String title, Icon icon, JComponent content, DialogFooter footer, boolean closeable) {
		super(owner, title);
		initialize(icon, content, footer, closeable);
	}

	private void initialize(Icon icon, JComponent content, DialogFooter footer, boolean closeable) {
		this.footer = footer;
		setModal(true);
		setDefaultCloseOperation(closeable ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 10, 10);
		c.anchor = GridBagConstraints.NORTH;
		if(icon!=null) {
			panel.add(new JLabel(icon), c);
			c.gridx++;
		}
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(content, c);
		if(footer!=null) {
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(footer, c);
		}
		getContentPane().add(panel);
	}

	/** The footer's button that was pressed last, or null if the dialog was closed otherwise. */
	public JComponent getSelectedButton() {
		if(footer==null) return null;
		return footer.getLastSelectedComponent();
	}

	/**
	 * The look and feel's icon for a message type: one of ERROR_MESSAGE, WARNING_MESSAGE,
	 * INFORMATION_MESSAGE or QUESTION_MESSAGE. PLAIN_MESSAGE has no icon.
	 */
	public static Icon getIcon(int type) {
		if(type==ERROR_MESSAGE) return UIManager.getIcon("OptionPane.errorIcon");
		if(type==WARNING_MESSAGE) return UIManager.getIcon("OptionPane.warningIcon");
		if(type==INFORMATION_MESSAGE) return UIManager.getIcon("OptionPane.informationIcon");
		if(type==QUESTION_MESSAGE) return UIManager.getIcon("OptionPane.questionIcon");
		return null;
	}

	/**
	 * Creates a panel of a bold message, a plain message below it and a component below that.
	 * Each may be null.
	 * @param stretchComponent whether the component fills the width of the panel.
	 */
	public static JComponent createContentPanel(String boldText, String plainText, JComponent component, boolean stretchComponent) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		if(boldText!=null) {
			JTextArea bold = createText(boldText);
			bold.setFont(bold.getFont().deriveFont(Font.BOLD));
			panel.add(bold, c);
			c.gridy++;
		}
		if(plainText!=null) {
			panel.add(createText(plainText), c);
			c.gridy++;
		}
		if(component!=null) {
			if(!stretchComponent)
				c.fill = GridBagConstraints.NONE;
			panel.add(component, c);
		}
		return panel;
	}

	private static JTextArea createText(String text) {
		JTextArea t = new JTextArea(text);
		t.setEditable(false);
		t.setOpaque(false);
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setFont(UIManager.getFont("Label.font"));
		// wrap at about 350 pixels
		t.setSize(new Dimension(350, 10));
		t.setPreferredSize(new Dimension(350, t.getPreferredSize().height));
		return t;
	}

	/**
	 * Shows a modal QDialog and returns when it closes. This may be called from any thread.
	 * @param relativeTo the component the dialog is centered on; if null the dialog is centered on
	 * its owner.
	 * @param minimumSize the smallest size of the dialog, or null.
	 */
	public static QDialog showDialog(final Frame owner, final String title, final Icon icon, final JComponent content,
			final DialogFooter footer, final boolean closeable, final Component relativeTo, final Dimension minimumSize) {
		final QDialog[] dialog = new QDialog[1];
		Runnable r = new Runnable() {
			public void run() {
				dialog[0] = new QDialog(owner, title, icon, content, footer, closeable);
				dialog[0].pack();
				if(minimumSize!=null) {
					Dimension d = dialog[0].getSize();
					dialog[0].setSize(Math.max(d.width, minimumSize.width), Math.max(d.height, minimumSize.height));
				}
				dialog[0].setLocationRelativeTo(relativeTo!=null ? relativeTo : owner);
				dialog[0].setVisible(true);
			}
		};
		if(EventQueue.isDispatchThread()) {
			r.run();
		} else {
			try {
				EventQueue.invokeAndWait(r);
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		return dialog[0];
	}
}
