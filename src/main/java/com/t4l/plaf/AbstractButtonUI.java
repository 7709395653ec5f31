package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that paints a background under the icon and text, and a foreground over them.
 * Subclasses paint both from the state of the button.
 */
public abstract class AbstractButtonUI extends BasicButtonUI {

	/** Client property: Boolean.TRUE while the space bar is held down on the button. */
	private static final String KEY_PRESSED = "AbstractButtonUI.keyPressed";

	private static KeyListener keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode()==KeyEvent.VK_SPACE)
				setKeyPressed((AbstractButton)e.getSource(), Boolean.TRUE);
		}

		public void keyReleased(KeyEvent e) {
			if(e.getKeyCode()==KeyEvent.VK_SPACE)
				setKeyPressed((AbstractButton)e.getSource(), null);
		}
	};

	private static void setKeyPressed(AbstractButton b, Boolean value) {
		b.putClientProperty(KEY_PRESSED, value);
		b.repaint();
	}

	/** Whether installUI gives the button darkened pressed and selected icons. */
	protected boolean installDarkenedIcons() {
		return true;
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton)c;
		b.setRolloverEnabled(true);
		b.addKeyListener(keyListener);
		if(installDarkenedIcons())
			installDarkenedIcons(b);
	}

	public void uninstallUI(JComponent c) {
		c.removeKeyListener(keyListener);
		super.uninstallUI(c);
	}

	/**
	 * Gives the button a darker copy of its icon as its pressed icon, and as its selected icon.
	 */
	public static void installDarkenedIcons(AbstractButton b) {
		Icon icon = b.getIcon();
		if(icon==null || icon.getIconWidth()<=0 || icon.getIconHeight()<=0)
			return;
		BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		icon.paintIcon(b, g, 0, 0);
		g.dispose();
		RescaleOp op = new RescaleOp(new float[] {.7f, .7f, .7f, 1f}, new float[] {0, 0, 0, 0}, null);
		Image dark = op.filter(bi, null);
		Icon darkIcon = new ImageIcon(dark);
		b.setPressedIcon(darkIcon);
		b.setSelectedIcon(darkIcon);
	}

	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton)c;
		ButtonModel model = b.getModel();
		Graphics2D g = (Graphics2D)g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean isKeyPressed = Boolean.TRUE.equals(b.getClientProperty(KEY_PRESSED)) && model.isPressed();
		boolean isMouseDown = model.isArmed() && model.isPressed() && !isKeyPressed;
		boolean isEnabled = b.isEnabled();
		boolean hasFocus = b.hasFocus() && b.isFocusPainted();
		boolean isSelected = model.isSelected();
		boolean isMouseOver = model.isRollover();
		ComponentIndicator indicator = null;
		paintBackground(g, c, isEnabled, hasFocus, isSelected, isMouseOver, isMouseDown, isKeyPressed, indicator);
		super.paint(g, c);
		paintForeground(g, c, isEnabled, hasFocus, isSelected, isMouseOver, isMouseDown, isKeyPressed, indicator);
		g.dispose();
	}

	/**
	 * Paints under the icon and text.
	 * @param indicator the indicator of the button's state, or null if it has none.
	 */
	protected abstract void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator);

	/** Paints over the icon and text. */
	protected abstract void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator);
}
