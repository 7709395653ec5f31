/*
 * A toolbar button that keeps the icon and text it was given apart from what it displays, and
 * rebuilds the displayed icon in updateIcon whenever the icon, popup menu, scale or component
 * hierarchy changes. Once a popup menu is attached, the displayed icon gains an arrow that points
 * down or sideways depending on the parent toolbar's orientation. Action listeners then go to the
 * menu's items instead of the button, and a PopupListener opens or closes the menu on each click.
 * Arrow keys along the toolbar's cross axis open the menu, and a mouse press soon after an
 * accepted one is dropped.
 */
package com.t4l.swing;

import com.explodingpixels.macwidgets.plaf.PreferencesTabBarButtonUI;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.CompositeIcon;
import com.t4l.i18n.LocalizedButton;
import com.t4l.plaf.AbstractButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarButton extends LocalizedButton {
	/**
	 * The icon as supplied, before any popup arrow or scaling; updateIcon always starts from it so
	 * decorations never stack.
	 */
	private Icon originalIcon;
	/**
	 * Text is shown only while both flags are true; buttonScale is cleared only by the
	 * small-screen minimized mode in initialize.
	 */
	private boolean buttonScale = true, showText = true;
	/**
	 * Last value given to setText, with null stored as empty, kept so setTextVisible(true) can
	 * restore it.
	 */
	private String originalText;
	public float selectedShadow = .5f, focusedShadow = .4f, indicatedShadow = .3f;
	private boolean borderAlwaysPainted = false;
	private JPopupMenu popupMenu;
	private PopupListener popupListener;
	private ComponentIndicator rollover;
	public static final int defaultInset = 5;
	/**
	 * Inset given at construction; setIconScale(1f) restores the margin to it on all four sides.
	 */
	private int originalInsets;
	/**
	 * Loaded once per class; the small variants are used when the main icon is narrower or shorter
	 * than normalPopup.
	 */
	private static ImageIcon normalPopup = new ImageIcon(ToolbarButton.class.getResource("resources/popupArrow.png"));
	private static ImageIcon sidewaysPopup = new ImageIcon(ToolbarButton.class.getResource("resources/sidewaysPopupArrow.png"));
	private static ImageIcon normalPopupSmall = new ImageIcon(ToolbarButton.class.getResource("resources/popupArrowSmall.png"));
	private static ImageIcon sidewaysPopupSmall = new ImageIcon(ToolbarButton.class.getResource("resources/sidewaysPopupArrowSmall.png"));

	private static Border focusedBorder = new LineBorder(new Color(149, 194, 224),2),
	selectedFocusedBorder = new LineBorder(new Color(61, 97, 132),2),
	indicatedBorder = new LineBorder(new Color(167, 179, 192),1);
	static {
		if(OSTricks.usingWindows) {
			focusedBorder = new RoundedStencilBorder(new Color(122, 152, 175));
			indicatedBorder = new RoundedStencilBorder(new Color(122, 152, 175, 200));
			selectedFocusedBorder = null;
		}
	}

	/**
	 * Scale 1 when large, 0.66 otherwise; any scale other than 1 also shrinks the margin to 1
	 * pixel in setIconScale.
	 */
	public void setLargeIcon(boolean b) {
		if(b) {
			setIconScale(1f);
		} else {
			setIconScale(.66f);
		}
	}

	public ToolbarButton(Action action) {
		this(action,defaultInset,false,false);
	}
	public ToolbarButton(Action action, int inset, boolean borderAlwaysPainted, boolean toggle) {
		this(action, inset, borderAlwaysPainted, toggle, false);
	}
	/**
	 * Name, small icon and short description come from the action; each value is cast, so a value
	 * of another type throws ClassCastException.
	 */
	public ToolbarButton(Action action, int inset, boolean borderAlwaysPainted, boolean toggle, boolean minimizeInSmallScreenMode) {
		super(action);
		initialize((String)action.getValue(Action.NAME),(Icon)action.getValue(Action.SMALL_ICON),(String)action.getValue(Action.SHORT_DESCRIPTION),inset,borderAlwaysPainted, toggle, minimizeInSmallScreenMode);
	}
	public ToolbarButton(String imageFile, String text, String tip) {
		this(imageFile,text,tip,defaultInset,false,false);
	}
	/**
	 * The image is looked up next to this class first, then through Tech4Learning.getIcon; any
	 * throwable from that fallback becomes a NullPointerException naming the file, and a null or
	 * empty name gives a button with no icon.
	 */
	public ToolbarButton(String imageFile, String text, String tip, int inset, boolean borderAlwaysPainted, boolean toggle) {
		ImageIcon icon = null;
		if((imageFile!=null) && (imageFile.length()>0)) {
			URL url = getClass().getResource(imageFile);
			if(url==null) {
				try {
					icon = Tech4Learning.getIcon(imageFile);
				} catch(Throwable t) {
					throw new NullPointerException("No resource named \""+imageFile+"\" was found.");
				}
			} else icon = new ImageIcon(url);
		}
		initialize(text,icon,tip,inset,borderAlwaysPainted,toggle, false);
	}
	public ToolbarButton(Icon icon, String tip) {
		this(icon,null,tip);
	}
	public ToolbarButton(Icon icon, String text, String tip) {
		this(icon,text,tip,defaultInset,false,false);
	}
	public ToolbarButton(Icon icon, String text, String tip, int inset, boolean borderAlwaysPainted, boolean toggle) {
		initialize(text,icon,tip,inset,borderAlwaysPainted, toggle, false);
	}
	private void initialize(String text, Icon icon, String tip, int inset, boolean borderAlwaysPainted, boolean toggle, boolean minimizeInSmallScreenMode) {
		showText = true;
		buttonScale = true;
		// Minimized mode hides the text and drops the inset, and clearing buttonScale keeps the
		// text hidden even after a later setTextVisible(true).
		if(minimizeInSmallScreenMode && Application.LOW_RESOLUTION_MODE) {
			setTextVisible(false);
			inset = 0;
			showText = false;
			buttonScale = false;
		}
		setIcon(icon);
		originalInsets = inset;
		originalIcon = icon;
		setText(text);
		rollover = new ComponentIndicator(this,true,true, new char[]{});
		setRequestFocusEnabled(false);
		Font f = getFont();
		// 11 point unless the current font is larger than 14 point, in which case 14; e.g. 12
		// gives 11, 16 gives 14.
		float prefSize = 11f;
		if(f.getSize2D()>14f) prefSize = 14f;
		setFont(f.deriveFont(prefSize));
		// setLargeIcon resets the margin to originalInsets, so the margin set below must come
		// after it; on Mac an inset of 5 ends as Insets(7, 5, 5, 5).
		setLargeIcon(true);
		setOpaque(false);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		super.setToolTipText(tip);
		int fix = 0;
		if(OSTricks.usingMac) fix = 2;
		setMargin(new Insets(inset+fix, inset, inset, inset));
		setBorderAlwaysPainted(borderAlwaysPainted);
		originalIcon = icon;
		if(OSTricks.usingMac) {
			if(OSTricks.usingMac) {
				setUI(new PreferencesTabBarButtonUI());
			} else setUI(new RoundedXPButtonUI());
		} else setUI(new RoundedXPButtonUI());
		AbstractButtonUI.installDarkenedIcons(this);
		setOpaque(false);
		// A toggle model keeps the selected state between clicks, as in a JToggleButton.
		if(toggle) {
			setModel(new JToggleButton.ToggleButtonModel());
		}
		// Moving the button into a toolbar of another orientation changes which arrow icon
		// isHorizontal selects.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				updateIcon();
			}
		});
	}
	/**
	 * The new icon becomes originalIcon, and updateIcon immediately replaces the displayed icon
	 * with its decorated or scaled form.
	 */
	public void setIcon(Icon defaultIcon) {
		if(originalIcon!=defaultIcon) {
			originalIcon = defaultIcon;
		}
		super.setIcon(defaultIcon);
		updateIcon();
	}
	public boolean isBorderAlwaysPainted() {
		return borderAlwaysPainted;
	}

	public void setBorderAlwaysPainted(boolean b) {
		borderAlwaysPainted = b;
		setBorderPainted(b);
	}

	/**
	 * While a popup menu is set, the listener is added to each JMenuItem currently in the menu and
	 * not to the button; items added to the menu later do not receive it.
	 */
	public void addActionListener(ActionListener listener) {
		if(popupMenu!=null) {
			for(int index=0;index<popupMenu.getComponentCount();index++) {
				if(popupMenu.getComponent(index) instanceof JMenuItem) {
					((JMenuItem)popupMenu.getComponent(index)).addActionListener(listener);
				}
			}
		} else {
			super.addActionListener(listener);
		}
	}
	/**
	 * Any earlier PopupListener is removed first; a PressupMenu gets no listener, and null clears
	 * the arrow icon.
	 */
	public void setPopupMenu(JPopupMenu pop) {
		popupMenu = pop;
		updateIcon();
		repaint();
		if(popupListener!=null) super.removeActionListener(popupListener);
		popupListener = null;
		if((pop!=null) && !(pop instanceof PressupMenu)) {
			popupListener = new PopupListener(pop);
			super.addActionListener(popupListener);
		}
	}
	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}
	/**
	 * Horizontal unless the parent is a vertical JToolBar or a Toolbar whose orientation field is
	 * nonzero; any other parent, or none, counts as horizontal.
	 */
	public boolean isHorizontal() {
		boolean is = true;
		Container container = getParent();
		if(container instanceof JToolBar) {
			if(((JToolBar)container).getOrientation()==JToolBar.VERTICAL) is = false;
		} else if(container instanceof Toolbar) {
			return ((Toolbar)container).orientation==0 ;
		}
		return is;
	}
	long lastPressed = -1;
	boolean ignoringEvents = false;
	boolean suppressDoubleClickEvents = true;
	protected void processMouseEvent(MouseEvent e) {
		// A press within 500 ms of the previous one is dropped, together with its release, click and drag events.
		if(suppressDoubleClickEvents) {
			if(e.getID()==MouseEvent.MOUSE_PRESSED) {
				long t = System.currentTimeMillis();
				// A dropped press leaves lastPressed unchanged, so timing runs from the last
				// accepted press: presses at 0, 400 and 800 ms accept 0, drop 400 and accept 800.
				if(t-lastPressed<=500) {
					ignoringEvents = true;
					return;
				}
				lastPressed  = System.currentTimeMillis();
				ignoringEvents = false;
			} else if((e.getID()==MouseEvent.MOUSE_RELEASED) || (e.getID()==MouseEvent.MOUSE_CLICKED) || (e.getID()==MouseEvent.MOUSE_DRAGGED)) {
				if(ignoringEvents) return;
			}
		}
		super.processMouseEvent(e);
	}

	public void setSuppressDoubleClickEvents(boolean b) {
		suppressDoubleClickEvents = b;
	}
	/**
	 * Up and down open the menu in a horizontal layout, left and right in a vertical one; while
	 * the menu is hidden every event for those keys is swallowed, and only a press shows the menu
	 * below or to the right.
	 */
	protected void processKeyEvent(KeyEvent e) {
		boolean popupTrigger = e.getKeyCode()==KeyEvent.VK_LEFT || e.getKeyCode()==KeyEvent.VK_RIGHT;
		boolean isHorizontal = isHorizontal();
		if(isHorizontal) popupTrigger = e.getKeyCode()==KeyEvent.VK_UP || e.getKeyCode()==KeyEvent.VK_DOWN;
		if(popupTrigger && (popupMenu!=null)) {
			if(popupMenu.isShowing()) {
				// Older Mac runtimes don't move the menu selection by themselves.
				if(OSTricks.usingMac && System.getProperty("mrj.version", "").startsWith("3.")) {
					if(e.getID()==KeyEvent.KEY_PRESSED) {
						for(int index=0;index<popupMenu.getComponentCount();index++) {
							Component c = popupMenu.getComponent(index);
							if(c instanceof JMenuItem) {
								JMenuItem i = (JMenuItem)c;
								if(i.isSelected()) {
									if(e.getKeyCode()==KeyEvent.VK_UP) {
										index--;
										// Selection wraps: with four components and index 0
										// selected, up moves to index 3; the neighbour is cast to
										// JMenuItem without a check.
										if(index<=-1) index = popupMenu.getComponentCount()-1;
										i = (JMenuItem)popupMenu.getComponent(index);
										popupMenu.setSelected(i);
										return;
									} else {
										index++;
										if(index>=popupMenu.getComponentCount()) index = 0;
										i = (JMenuItem)popupMenu.getComponent(index);
										popupMenu.setSelected(i);
										return;
									}
								}
							}
						}
					}
					// On those runtimes every event of a trigger key is swallowed while the menu
					// shows, even when no item is selected.
					return;
				}
			} else {
				if(e.getID()==KeyEvent.KEY_PRESSED) {
					if(isHorizontal) {
						popupMenu.show(this,0,getHeight());
					} else {
						popupMenu.show(this,getWidth(),0);
					}
				}
				return;
			}
		}
		super.processKeyEvent(e);
	}
	protected void updateIcon() {
		Icon currentIcon = originalIcon;
		if(popupMenu!=null) {
			// The composite's description comes from an ImageIcon's description, otherwise from
			// the tooltip.
			String s = getToolTipText();
			if(currentIcon instanceof ImageIcon) {
				s = ((ImageIcon)currentIcon).getDescription();
			}
			boolean isSmall = false;
			if((currentIcon!=null) && ((currentIcon.getIconHeight()<normalPopup.getIconHeight()) || (currentIcon.getIconWidth()<normalPopup.getIconWidth()))) {
				isSmall = true;
			}
			ImageIcon popupIcon = null;
			if(isHorizontal()) {
				popupIcon = isSmall?normalPopupSmall:normalPopup;
			} else {
				popupIcon = isSmall?sidewaysPopupSmall:sidewaysPopup;
			}
			currentIcon = new CompositeIcon(originalIcon, popupIcon, s);
		} 
		// Scaling wraps the composite, so the arrow is scaled together with the icon.
		if(iconScale!=1f) {
			currentIcon = new ScaledIcon(currentIcon, iconScale);
		}
		super.setIcon(currentIcon);
	}
	/**
	 * The button's own icon is rescaled through updateIcon; each menu item icon is wrapped in a
	 * ScaledIcon once and afterwards only has its scale changed.
	 */
	public void setIconScale(float scale) {
		iconScale = scale;
		if(scale==1f) {
			setMargin(new Insets(originalInsets, originalInsets, originalInsets, originalInsets));
		} else {
			int i = (int)(defaultInset * scale);
			setMargin(new Insets(1, 1, 1, 1));
		}
		updateIcon();

		if(popupMenu!=null) {
			for(int index=0;index<popupMenu.getComponentCount();index++) {
				Object obj = popupMenu.getComponent(index);
				if(obj instanceof JMenuItem) {
					JMenuItem item = (JMenuItem)obj;
					Icon icon = item.getIcon();
					if(icon!=null) {
						ScaledIcon scaledIcon = null;
						if(!(icon instanceof ScaledIcon)) {
							scaledIcon = new ScaledIcon(icon);
							item.setIcon(scaledIcon);
						} else {
							scaledIcon = (ScaledIcon)icon;
						}
						scaledIcon.setScale(scale);
					}
				}
			}
		}
	}
	public void setTextVisible(boolean b) {
		showText = b;
		if(!showText) {
			super.setText((String)null);
		} else {
			setText(originalText);
		}
	}
	/**
	 * Null becomes empty before it is stored, and the text reaches the superclass only while
	 * showText and buttonScale are both true.
	 */
	public void setText(String s) {
		if(s==null) s = "";
		originalText = s;
		if(showText && buttonScale) {
			super.setText(s);
		} else {
			super.setText((String)null);
		}
	}
	public boolean isTextVisible() {
		return showText;
	}
	/**
	 * Also true while rollover reports a mouse press; rollover is null until initialize runs, and
	 * the method returns false then.
	 */
	public boolean isSelected() {
		boolean b = super.isSelected();
		if(b) return true;
		if(rollover==null) return false;
		return rollover.isMousePressed();
	}
	/**
	 * Compares against the superclass state, so a press reported by rollover does not block the
	 * change.
	 */
	public void setSelected(boolean b) {
		if(b==super.isSelected()) return;
		super.setSelected(b);
	}
	private float iconScale = 1f;
	/**
	 * Set after the first paint; until then repaint goes to the top-level ancestor.
	 */
	boolean everPainted = false;
	public void paint(Graphics g) {
		super.paint(g);
		everPainted = true;
	}
	/**
	 * Before the first paint nothing happens without a parent or when this button or any ancestor
	 * below the root is invisible; otherwise the root is repainted.
	 */
	public void repaint() {
		if(getParent()==null) return;
		if(!everPainted) {
			Component c = this;
			while(c.getParent()!=null) {
				if(!c.isVisible()) {
					return;
				}
				c = c.getParent();
			}
			if(c==this) return;
			c.repaint();
		} else super.repaint();
	}
	public void setEnabled(boolean b) {
		super.setEnabled(b);
	}
	/**
	 * Keeps the button selected with rollover off while the menu is visible, and re-enables it
	 * when the menu hides or is cancelled.
	 */
	class PopupListener implements ActionListener {
		JPopupMenu popup;
		PopupListener(JPopupMenu popupMenu) {
			popup = popupMenu;
			popup.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					setSelected(true);
					setRolloverEnabled(false);
				}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}
				public void popupMenuCanceled(PopupMenuEvent e) {
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}
			});
		}
		/**
		 * The first click shows the menu below the button, or to its right in a vertical layout; a
		 * click while it is showing hides it and clicks every selected item.
		 */
		public void actionPerformed(ActionEvent e) {
			if(!popup.isShowing()) {
				ToolbarButton.this.setSelected(true);
				if(isHorizontal()) {
					popupMenu.show((JButton)e.getSource(),0,((JButton)e.getSource()).getHeight());
				} else {
					popupMenu.show((JButton)e.getSource(),((JButton)e.getSource()).getWidth(),0);							
				}
			} else {
				boolean consumed = false;
				for(int index=0;index<popup.getComponentCount();index++) {
					Component c = popup.getComponent(index);
					if(c instanceof JMenuItem) {
						JMenuItem i = (JMenuItem)c;
						if(i.isSelected()) {
							popup.setVisible(false);
							i.doClick();
							consumed = true;
						}
					}
				}
				if(!consumed) popup.setVisible(false);
			}
		}
	}
}
