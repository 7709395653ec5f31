package com.t4l.i18n;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.UIManager;

/** 
 * This class manages localization for an entire application.
 */
public class Localization {
	
    /** Updates the application locale using the locale information in PreferenceManager. */
    public static void reset(){
        // Unrecognised preference values are used as a language code for new Locale.
        Locale l;
        String pref = PreferenceManager.roaming.getString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
        if(pref.equals(Strings.LOCALE_DEFAULT)) l = Strings.DEFAULT_JVM_LOCALE;
        else if(pref.equals(Strings.LOCALE_ENGLISH_UK)) l = Locale.UK;
        else if(pref.equals(Strings.LOCALE_FRENCH)) l = Locale.FRENCH;
        else l = new Locale(pref);
        // SpellCheck picks the dictionary of this language when it loads one again.
        Strings.loadedPreference = pref;
                
        updateAll(l);//fires off static updates
    }
    
    /**
     * This method should be called whenever the locale is changed so that all relevant objects get updated.
     * This method calls each of the following:
     * <ul>
     * <li>Locale.setDefault(l)
     * <li>Strings.updateLocale(l)
     * <li>MessageDialog.updateLocale(l)
     * <li>SpellCheck.updateLocale(l)
     * <li>SaveablePanel.updateStaticLocale(l)
     * <li>FontAttributeSetChooser.updateStaticLocale(l)
     * <li>MiscFileDialog.updateLocale(l)
     * <li>update(Component c) for each frame in Frame.getFrames() and its menu bar
     * </ul>
     *
     * @param l the new Locale to update applicable objects with
     */
    public static void updateAll(Locale l){
        // The default locale and Strings must change first, because the OK button text below is
        // read through Strings.Get.
        Locale.setDefault(l);
        Strings.updateLocale(l);
        
        // JOptionPane reads its OK button label from this UIManager key.
        UIManager.put("OptionPane.okButtonText", Strings.Get("okButton"));
        MessageDialog.updateLocale(l);
        SpellCheck.updateLocale(l);
        SaveablePanel.updateStaticLocale(l);
        FontAttributeSetChooser.updateStaticLocale(l);
        MiscFileDialog.updateLocale(l);
        
        // Frame.getFrames also returns frames that are not currently visible.
        Frame f[] = Frame.getFrames();
        for(int i = 0; i < f.length; i++){
            update(f[i], l);
            if(f[i] instanceof JFrame){
                // getJMenuBar may return null, which update ignores.
                update(((JFrame)f[i]).getJMenuBar(), l);
            }
        }
    }
    
	/** This method calls update(c, l, false, ""). */
    public static void update(Component c, Locale l){
        update(c, l, false, "");
    }
    
    /**
     * This method will recursively descend into c, looking for children that implement Localizable, and calling updateLocale(l) on them.
     * Additionally, if c is a Container, this method is called recursively on all of its children.
     * Furthermore, if c is a JMenu, this method is called recursively on all of its menu items.
     * Furthermore, if c is a JPopupMenu, this method is called recursively on all of its sub-elements.
     * Furthermore, if c is a Window, this method is called recursively on its owned windows,
     * the locale is set using Component.setLocale() and the window is packed.
     *
     * @param c the Component to look for objects to update in
     * @param l the new locale to update objects with
     * @param childrenOnly if true, c will not be updated, but all children will
     * @param tab indentation that grows with each level of the recursion
     */
    public static void update(Component c, Locale l, boolean childrenOnly, String tab){
        // A null component is ignored, so callers can pass a missing menu bar or menu item.
        if(c == null) return;
        
        tab += "   ";

        // childrenOnly affects only c itself. Every recursive call passes false.
        if(!childrenOnly && c instanceof Localizable) {
            ((Localizable)c).updateLocale(l);
            c.invalidate();
        }
        if(c instanceof Container){
            Container container = (Container)c;
            for(int i = 0; i < container.getComponentCount(); i++) {
                update(container.getComponent(i), l, false, tab);//children
            }
        }
        // A JMenu's items are not its container children, so they are reached through getItem.
        // Separators come back as null and are ignored at the top.
        if(c instanceof JMenu) {
            JMenu m = (JMenu)c;
            for(int i = 0; i < m.getItemCount(); i++) {
                update(m.getItem(i), l, false, tab);//menu items
            }            
        }
        if(c instanceof JPopupMenu) {
            JPopupMenu m = (JPopupMenu)c;
            MenuElement[] elements = m.getSubElements();
            for(int i = 0; i < elements.length; i++) {
                // Each sub-element is cast to Component. A MenuElement that is not a Component
                // would throw ClassCastException.
                update((Component)elements[i], l, false, tab);//encompasses all menu items and submenus
            }
        }

        // A window's children were already visited as a Container. Owned windows are not children,
        // so they are visited here.
        if(c instanceof Window) {
            Window w = (Window)c;
            w.setLocale(l);
            Window[] ownedWindows = w.getOwnedWindows();
            for(int i = 0; i < ownedWindows.length; i++) {
                update(ownedWindows[i], l, false, tab);//update all the window's owned windows
            }
            // The window size is saved before pack() resizes the window to fit the new text.
            if(w instanceof ApplicationFrame){
                ((ApplicationFrame)w).saveWindowSize();
            }
            // Packing comes last, after all children have their new text.
            w.pack();
        }
    }    
}
