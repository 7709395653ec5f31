/*
 * Builds Swing actions from localized string resources, then turns them into toolbar buttons,
 * popup toolbar buttons, toolbar widgets, menu items and contextual menu items. makeAction creates
 * a DefaultAction that stores its resource key under RESOURCE_NAME and forwards events to the
 * shared listener. The builders read that key back to look up derived strings such as
 * key+"Button", key+"Menu", key+"Popup", key+"Tip", key+"Shortcut" and key+"Contextual". Menu
 * items passed through updateJMenuItem are recorded in menuItemTable with a 16x16 copy of their
 * icon, so setUsingMenuIcons can later hide or restore the icons. Most builders synchronize on one
 * shared lock, and subclasses supply only the popup arrow icon.
 */
package com.t4l.util;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FixedPopupMenu;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicMenuItemUI;

public abstract class ActionList {
  
  /**
   * Platform menu-shortcut modifier from the toolkit (for example Ctrl on Windows, Command on
   * Mac), added to the accelerators that updateJMenuItem builds from a shortcut character.
   */
  public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
  /**
   * Shared monitor for the builders and setUsingMenuIcons, so component creation and icon toggling
   * do not interleave.
   */
  protected final Object synchronizationLock = new Object();
  
  public abstract ImageIcon getPopupArrowIcon();
  /**
   * Evaluated once during construction, through the subclass's getPopupArrowIcon.
   */
  public final ImageIcon popupArrow = getPopupArrowIcon();
  /**
   * Localized text appended to the labels of items that open a dialog.
   */
  public final String openDialogSuffix = Strings.Get("openDialogSuffix");
  
  // menu icons can be turned on or off
  boolean useMenuIcons = false;
  /**
   * Every action created by makeAction is appended here.
   */
  private Vector registeredActions = new Vector();
  /**
   * Listener to which every DefaultAction made by makeAction forwards its events.
   */
  final ActionListener actionListener;
  
  public ActionList(boolean useMenuIcons, ActionListener actionListener) {
    this.useMenuIcons = useMenuIcons;
    this.actionListener = actionListener;
    
    for(int index = 0; index < registeredActions.size(); index++) {
      ((DefaultAction) registeredActions.get(index)).setActionListener(actionListener);
    }
  }

    private static final String CONTEXTUAL_NAME = "contextual menu item name";
    /**
     * Action property key under which makeAction stores the resource key; the builders read it
     * back to form derived lookup keys.
     */
    public final static String RESOURCE_NAME = "resource name";
    
  /**
   * Creates a DefaultAction named by the localized string for resourceKey, with an optional icon,
   * the shared listener and a tooltip. The icon lookup tries a platform variant of iconPath first,
   * then iconPath itself, and finally an EmptyIcon placeholder, so a non-null iconPath always
   * yields an icon.
   */
  public AbstractAction makeAction(String resourceKey, String iconPath) {
    synchronized (synchronizationLock) {
      DefaultAction action = null;
      String shortDescription = Strings.Get(resourceKey);
      
      ImageIcon icon = null;
      if (iconPath != null) {
        String iconPathPlatform = null;
        // Low-resolution mode takes precedence over Mac. In low-resolution mode "icons/open.png"
        // becomes "icons/smaller/open.png"; on Mac it becomes "icons/macopen.png". A bare
        // "open.png" becomes "smaller/open.png" or "macopen.png".
        if (Application.LOW_RESOLUTION_MODE || OSTricks.usingMac) {
          // parse the icon name and redirect it to the appropriate resolution folder
          String lowRes = "", iconFolder = "", iconFileName = "";
          int lastIndexOfSlash = iconPath.lastIndexOf("/");

          // if there are no folders, run this:
          if (lastIndexOfSlash == -1) {
            iconFileName = iconPath;
          } else {
            iconFolder = iconPath.substring(0, lastIndexOfSlash + 1);
            iconFileName = iconPath.substring(lastIndexOfSlash + 1);
          }

          if (Application.LOW_RESOLUTION_MODE) {
            lowRes = "smaller/";
            iconPathPlatform = iconFolder + lowRes + iconFileName;
          } else if (OSTricks.usingMac) {
            iconPathPlatform = iconFolder + "mac" + iconFileName;
          }
        }
        
        if(iconPathPlatform != null)
        {
          // A lookup that throws NullPointerException is treated as a missing icon, so the plain
          // path is tried next.
          try {
            icon = Tech4Learning.getIcon(iconPathPlatform);
          } catch (NullPointerException e) { 
          }
        }
        
        if(icon == null)
        {
          try {
            icon = Tech4Learning.getIcon(iconPath);
          } catch (NullPointerException e) { 
          }
        }
        // Both lookups failed; the placeholder keeps the action's icon non-null, and the failure
        // is reported on standard error.
        if(icon == null)
        {
          System.err.println("The icon path \"" + iconPath + "\" didn't link to a valid URL.");
          icon = new EmptyIcon(32, 2);
        }
      }
      // icon is null here only when iconPath was null.
      if(icon != null)
      {
        icon.setDescription(shortDescription);
      }
      action = new DefaultAction(shortDescription, icon);
      action.setActionListener(actionListener);
      registeredActions.add(action);
      
      // The tooltip prefers the key+"Tip" string (for "save", the "saveTip" string) and falls back
      // to the action name.
      String tip = Strings.Get(resourceKey + "Tip");
      if(tip != null)
      {
        action.putValue(Action.SHORT_DESCRIPTION, tip);
      } else {
        action.putValue(Action.SHORT_DESCRIPTION, shortDescription);
      }
      // Stored so the other builders can derive the "Button", "Menu", "Popup", "Shortcut" and
      // "Contextual" keys from it.
      action.putValue(RESOURCE_NAME, resourceKey);
      
      return action;
    }
  }

  /**Returns the string stored for the given resource key.*/
  public String getShortDescription(String resourceKey) {
    return Strings.Get(resourceKey);
  }
  
  // these hashtables are used to store addditional information regarding
  // the menu items, without creating another type of JMenuItem.
  // the additional information is used to turn the menu icons on and off.
  public Hashtable menuItemTable = new Hashtable();
  
  /**
   * Sets the flag and applies it to every menu item recorded by updateJMenuItem. Turning icons on
   * restores each item's stored 16x16 icon; turning them off clears the icon. Items whose actions
   * had no icon were never recorded and are left unchanged.
   */
  public void setUsingMenuIcons(boolean b) {
    synchronized (synchronizationLock) {
      useMenuIcons = b;
      
      if (useMenuIcons) {
        for(Enumeration e = menuItemTable.keys(); e.hasMoreElements(); ) {
          JMenuItem item = (JMenuItem) e.nextElement();
          ImageIcon icon = (ImageIcon) menuItemTable.get(item);
          item.setIcon(icon);
        }
      } else {
        for(Enumeration e = menuItemTable.keys(); e.hasMoreElements(); ) {
          JMenuItem item = (JMenuItem) e.nextElement();
          item.setIcon(null);
        }
      }
    }
  }
  
  public boolean isUsingMenuIcons() {
    synchronized (synchronizationLock) {
      return useMenuIcons;
    }
  }
  
  /**
   * Shorthand for a popup button that is not a toggle, is not a forced pressup, has no pressup
   * default and is not minimized in small-screen mode.
   */
  public final ToolbarButton makeToolbarPopup( AbstractAction button, 
                                   AbstractAction[] items, 
                                   boolean[] opensDialog, 
                                   boolean small) {
    return makeToolbarPopup(button, items, opensDialog, small, false, false, false, false);
  }
  
  /**
   * Builds the main button through makeToolbarButton, then one LocalizedMenuItem per entry of
   * items for its popup. opensDialog is read at each index of items, so it must be at least as
   * long as items. The popup is attached only when items is not empty.
   */
  public ToolbarButton makeToolbarPopup( AbstractAction button, 
                               AbstractAction[] items, 
                               boolean[] opensDialog,
                               boolean small,
                               boolean togggle,
                               boolean isPressup,
                               boolean pressupHasDefault,
                               boolean minimizeInSmallScreenMode) {
    synchronized (synchronizationLock) {
      ToolbarButton mainButton = makeToolbarButton(button, small, togggle, minimizeInSmallScreenMode);
      
      JPopupMenu popup;
      // A PressupMenu is used whenever isPressup is set or the running Java version is 1.5 or
      // later; otherwise a FixedPopupMenu is used.
      if (isPressup || SystemConfiguration.getJavaVersion() >= 1.5)
        popup = new PressupMenu(mainButton.getName(), mainButton, pressupHasDefault);
      else
        popup = new FixedPopupMenu(mainButton.getName());
      JMenuItem[] popupItems = new JMenuItem[items.length];
      for(int index = 0; index < popupItems.length; index++){
        String key = (String) items[index].getValue(RESOURCE_NAME);
        popupItems[index] = new LocalizedMenuItem(items[index], Strings.getDefaultStrings(), key);
        if(OSTricks.usingWindows) {
          // On Windows the item paints its text with anti-aliasing and fractional metrics switched
          // off, and it uses the look and feel's menu font.
          popupItems[index].setUI(new BasicMenuItemUI() {
            protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
              //Turn off text anti-aliasing and fractional metrics
              ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
              ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
              
              //Now invoke the standard algorithm
              super.paintText(g, menuItem, textRect, text);
            }
          });
          popupItems[index].setFont(UIManager.getFont("Menu.font"));
        }
  
        // A key+"Popup" string, when present, replaces the item's label inside this popup only.
        if (key != null) {
          String changedPopupName = "";
          changedPopupName = Strings.Get(key + "Popup");
          if (changedPopupName != null) {
            popupItems[index].setText(changedPopupName);
          }
        }
  
        String description = Strings.Get(key + "Tip");
        if (description == null)
          description = (String) items[index].getValue(Action.SHORT_DESCRIPTION);
        popupItems[index].setToolTipText(description);
        
        // The suffix is added only when the label does not already end with it, so it never
        // appears twice.
        if (opensDialog[index]) {
          String label = popupItems[index].getText();
          if (!label.endsWith(openDialogSuffix))
            label = label + openDialogSuffix + "";
          popupItems[index].setText(label);
        }
        
        popup.add(popupItems[index]);
      }
      
      if (popupItems.length > 0) {
        mainButton.setPopupMenu(popup);
      }
      return mainButton;
    }
  }
  
  public final ToolbarButton makeToolbarButton(AbstractAction action, boolean smallButton, boolean toggle) {
    return makeToolbarButton(action, smallButton, toggle, false);
  }
  
  /**
   * Small buttons get an inset of 2 and other buttons get 5.
   */
  public ToolbarButton makeToolbarButton(AbstractAction action, boolean smallButton, boolean toggle, boolean minimizeInSmallScreenMode) {
    int inset = 5;
    if (smallButton)
      inset = 2;
      
    return makeToolbarButton(action, toggle, inset, minimizeInSmallScreenMode);
  }
  
  /**
   * Builds a LocalizedToolbarButton for the action and rejects actions that carry no resource key.
   * The label comes from key+"Button", then key+"Menu", then key itself: for "save" it tries
   * "saveButton", then "saveMenu", then "save". The tooltip is key+"Tip" or, failing that, the
   * action's short description.
   */
  public ToolbarButton makeToolbarButton(AbstractAction action, boolean toggle, int inset, boolean minimizeInSmallScreenMode) {
    synchronized (synchronizationLock) {
      String key = (String) action.getValue(RESOURCE_NAME);
      
      ToolbarButton button = new LocalizedToolbarButton(action, inset, false, toggle, minimizeInSmallScreenMode, Strings.getDefaultStrings(),
          key);
      // The button is constructed before this check, but a keyless action still ends in
      // IllegalArgumentException and no button is returned.
      if (key == null) {
        throw new IllegalArgumentException("Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");
      }
  
      String toolbarButtonName = Strings.Get(key + "Button");
      if (toolbarButtonName == null)
        toolbarButtonName = Strings.Get(key + "Menu"); // fall back to the menu name
      if (toolbarButtonName == null)
        toolbarButtonName = Strings.Get(key);
      button.setText(toolbarButtonName);
      
      String description = Strings.Get(key + "Tip"); 
      if (description == null)
        description = (String) action.getValue(Action.SHORT_DESCRIPTION);
      button.setToolTipText(description);
      return button;
    }
  }
  
  /**
   * Builds a popup as makeToolbarPopup does, but on a ToolbarWidget with plain JMenuItems. It has
   * no Windows painting change and no per-item tooltips, and it attaches the popup even when items
   * is empty. The dialog suffix is appended here without checking for an existing one.
   */
  public ToolbarWidget makeToolbarWidgetPopup( AbstractAction button, 
                               AbstractAction[] items, 
                               boolean[] opensDialog
                               ) {
    synchronized (synchronizationLock) {
      ToolbarWidget mainButton = makeToolbarWidgetButton(button, false);
      
      JPopupMenu popup = new FixedPopupMenu(mainButton.getName());
      JMenuItem[] popupItems = new JMenuItem[items.length];
      for(int index = 0; index < popupItems.length; index++){
        popupItems[index] = new JMenuItem(items[index]);
  
        String key = (String) items[index].getValue(RESOURCE_NAME);
        if (key != null) {
          String changedPopupName = Strings.Get(key + "Popup");
          if (changedPopupName != null)
            popupItems[index].setText(changedPopupName);
        }
  
        if (opensDialog[index]) {
          String label = popupItems[index].getText();
          label = label + openDialogSuffix;
          popupItems[index].setText(label);
        }
        
        popup.add(popupItems[index]);
      }
      mainButton.setPopupMenu(popup);
      return mainButton;
    }
  }
  
  /**
   * The label falls back in the same order as in makeToolbarButton. The tooltip is always the
   * action's short description, with no key+"Tip" lookup. A missing resource key throws
   * IllegalArgumentException.
   */
  public ToolbarWidget makeToolbarWidgetButton(AbstractAction action, boolean smallButton) {
    synchronized (synchronizationLock) {
      String key = (String) action.getValue(RESOURCE_NAME);
      ToolbarWidget button = new ToolbarWidget(action, 15, 15);
      if (key == null) {
        throw new IllegalArgumentException("Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");
      }
  
      String toolbarButtonName = Strings.Get(key + "Button");
      if (toolbarButtonName == null)
        toolbarButtonName = Strings.Get(key + "Menu"); // fall back to the menu name
      if (toolbarButtonName == null)
        toolbarButtonName = Strings.Get(key);
      button.setText(toolbarButtonName);
      button.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
      return button;
    }
  }
  
  /**
   * Computes the label a contextual item would show, without building one: key+"Contextual" if
   * present, otherwise the action name, plus the dialog suffix when opensDialog is set. This
   * method is not synchronized.
   */
  public String getContextualMenuItemName(Action action, boolean opensDialog) {
    String resourceName = (String) action.getValue(RESOURCE_NAME);
    String name = (String) action.getValue(Action.NAME);
    String contextualMenuItemName = Strings.Get(resourceName + "Contextual");
    if (contextualMenuItemName != null)
      name = contextualMenuItemName;
    if (opensDialog)
      name += openDialogSuffix;
    return name;
  }
  
/*
 * Checks the translation file for a contextual menu name. If none
 * is found, then the normal Action name is used. The 'opensDialog' parameter
 * is placed at the end.
 */
  public JMenuItem makeContextualMenuItem(Action action, boolean opensDialog) {
    // Delegates with the default strings and this list's suffix, while holding the lock.
    synchronized (synchronizationLock) {
      return makeContextualMenuItem(action, opensDialog, Strings.getDefaultStrings(), openDialogSuffix);
    }
  }
  
/*
 * Checks the translation file for a contextual menu name. If none
 * is found, then the normal Action name is used. The 'opensDialog' parameter
 * is placed at the end.
 */
  public static JMenuItem makeContextualMenuItem(Action action, boolean opensDialog, 
                            Strings strings, 
                            String openDialogSuffix) {  
    // The item drops its tooltip and icon and defaults a missing text or name to "Untitled". It
    // then applies the key+"Contextual" override before adding the dialog suffix, so the suffix
    // follows whichever label was chosen.
    JMenuItem item = new LocalizedMenuItem(action, strings, (String) action.getValue(RESOURCE_NAME));
    String resourceName = (String) action.getValue(RESOURCE_NAME);
    
    if (item.getText() == null)
      item.setText("Untitled");
    if (item.getName() == null)
      item.setName("Untitled");
    item.setToolTipText(null);
    item.setIcon(null);

    String contextualMenuItemName = Strings.Get(resourceName + "Contextual");
    if (contextualMenuItemName != null)
      item.setText(contextualMenuItemName);
    if (opensDialog)
      item.setText(item.getText() + openDialogSuffix);
    return item;
  }
  
  /**
   * Records opensDialog on the action before calling updateJMenuItem, which reads it to append the
   * suffix. Any icon the item keeps is then replaced by a 16x16 scaled copy; the icon's image must
   * be a BufferedImage for the cast to succeed.
   */
  public LocalizedMenuItem makeMenuItem(Action action, boolean opensDialog) {
    synchronized (synchronizationLock) {
      LocalizedMenuItem menuItem = new LocalizedMenuItem(action, Strings.getDefaultStrings(), (String) action.getValue(RESOURCE_NAME));
      action.putValue("opensDialog", new Boolean(opensDialog));
      updateJMenuItem(menuItem);
      
      if (menuItem.getIcon() != null)
      {
        ImageIcon icon = (ImageIcon) menuItem.getIcon();
        BufferedImage i = (BufferedImage) icon.getImage();
        BufferedImage smaller = ImageUtilities.createScaledImage(i, 16, 16, false, false);
        ImageIcon smallIcon = new ImageIcon(smaller);
        menuItem.setIcon(smallIcon);
      }
      return menuItem;
    }
  }
  
  
  /**
   * Scales the icon to 16x16. The image must be a BufferedImage, or the cast throws
   * ClassCastException.
   */
  private static ImageIcon scaleMenuIcon(ImageIcon icon) {
    BufferedImage i = (BufferedImage) icon.getImage();
    return new ImageIcon(ImageUtilities.createScaledImage(i, 16, 16, false, false));
  }
  
  /**
   * Applies the localized text, shortcut, mnemonic and dialog suffix to a menu item from its
   * action's resource key, and records its icon for setUsingMenuIcons. Items without an action are
   * left untouched.
   */
  public void updateJMenuItem(JMenuItem menuItem) {
    menuItem.getText();
    Action action = menuItem.getAction();
    if (action == null)
      return;
    
    String resourceName = (String) action.getValue(RESOURCE_NAME);
    
    menuItem.setToolTipText(null);
  
    if (menuItem.getText() == null)
      menuItem.setText("Untitled");
    if (menuItem.getName() == null)
      menuItem.setName("Untitled");
  
    // store the menu item in a hashtable for menu icons, since menu icons
    // can be turned off and on with setUsingMenuIcons()
    if (action.getValue(Action.SMALL_ICON) != null)
      menuItemTable.put(menuItem, scaleMenuIcon((ImageIcon) action.getValue(Action.SMALL_ICON)));
    
    // if the useMenuIcons isn't set, we have to turn off the icons
    if (!useMenuIcons) {
      // The icon is hidden when icons are off; the scaled copy stays in menuItemTable for a later
      // setUsingMenuIcons(true).
      menuItem.setIcon(null);
    }
    
    // see if there is a menu shortcut for this item in the translation file.
    String shortcut = Strings.Get(resourceName + "Shortcut");
    if (shortcut != null && shortcut != null) {
      // The shortcut string is an optional leading '*', then a key character, and any further
      // character means Shift. For "*O" the offset is 1, the key is 'O', and a length of 2 is not
      // over 2, so no Shift is added. For "OX" the key is 'O' and Shift is added.
      int offset = 0;
      // a leading * tag is skipped before reading the key
      if (shortcut.charAt(0) == '*')
        offset++;
      char keyStroke = shortcut.charAt(0 + offset);
      KeyStroke stroke = KeyStroke.getKeyStroke(keyStroke + "");
      // Only Windows and Linux get a mnemonic. If KeyStroke.getKeyStroke(String) does not
      // recognize the character as a key name, it returns null and no mnemonic is set.
      if (OSTricks.usingWindows || OSTricks.usingLinux) {
        if (stroke != null)
        {
          int key = stroke.getKeyCode();
          menuItem.setMnemonic(key);
        }
      }
      int shiftOffset = 0;
      
      // any extra character after the key adds shift
      if (shortcut.length() > offset + 1)
        shiftOffset = InputEvent.SHIFT_MASK;
  
      // "DELETE" is parsed as a key name with no modifiers. Every other shortcut becomes its
      // character's key code plus shortcutKeyMask and the optional Shift.
      if (shortcut.equals("DELETE"))
        menuItem.setAccelerator(KeyStroke.getKeyStroke(shortcut));
      else
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(keyStroke), shiftOffset + shortcutKeyMask));
    }
  
    // The label falls back from key+"Menu" to key itself; if neither exists, the action's text or
    // "Untitled" stays.
    String menuItemName = Strings.Get(resourceName + "Menu");
    if (menuItemName == null)
      menuItemName = Strings.Get(resourceName);
    if (menuItemName != null) {
      menuItem.setText(menuItemName);
    }
    
    // The opensDialog property set by makeMenuItem adds the suffix, and the endsWith guard keeps
    // repeated updates from stacking it.
    if (action.getValue("opensDialog") != null && (Boolean) action.getValue("opensDialog") == true) {
      String label = menuItem.getText();
      if (!label.endsWith(openDialogSuffix)) {
        label = label + openDialogSuffix;
        menuItem.setText(label);
      }
    }
  }
}
