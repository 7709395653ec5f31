package com.t4l.swing;

import com.t4l.Application;
import com.t4l.awt.FontList;
import com.t4l.border.PartialLineBorder;
import com.t4l.debug.Debugger;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  <p>A combo box that lists the fonts of one or more
 *  <code>FontList</code>s, separated by headers with the names of the
 *  lists, and notifies <code>ChangeListener</code>s when the selected
 *  font changes.</p>
 *
 *  <p>The tooltip and the list headers follow changes of the locale.</p>
 */
public class FontComboBox extends FontSafeComboBox
{
    /**
     * Holds ChangeListeners in the order they were added. addChangeListener keeps each listener in
     * here only once.
     */
    final Vector changeListeners = new Vector (); //ChangeListener
    final Vector fontLists = new Vector (); //FontList
    //The <code>FontList</code>s whose contents are currently
    //enumerated in this widget.

    private int adjusting = 0;
    //If this is > 0 then we are changing the contents of
    //the widget.

    /**
     *  This listener refreshes the contents of this widget
     *  whenever any <code>FontList</code> has changed.
     */
    ChangeListener fontListListener = new ChangeListener ()
    {
        public void stateChanged (ChangeEvent e)
        {
            // Rebuilding keeps the current font selected if it is still listed. It notifies
            // listeners only if the selection changed.
            refreshContents ();
        }
    };

    /**
     *  Create a new instance with the default font list
     *  and a specific tooltip.
     *
     *  @param toolTipKey The string key for the tooltip
     *    (often, this is localized).
     */
    public FontComboBox (String toolTipKey)
    {
        // With one list and no other, no header row is shown (see refreshContents).
        this (toolTipKey, new FontList []{FontList.basicFontList});
    }

    /**
     *  <p>Creates a new font combo box.</p>
     *
     *  @param toolTipKey The string key for the tooltip
     *    (often, this is localized).
     *  @param fontList The font list to display.  <b>REQUIRED.</b>
     */
    public FontComboBox (String toolTipKey, FontList fontList)
    {
        this (toolTipKey, new FontList []{fontList});
    }

    /**
     *  <p>Creates a new font combo box.</p>
     *
     *  @param toolTipKey The string key for the tooltip
     *    (often, this is localized).
     *  @param fontLists The font lists to display.
     */
    public FontComboBox (String toolTipKey, FontList [] fontLists)
    {
        setToolTipText (new LocalizedString.Basic (toolTipKey));

        addActionListener (new ActionListener ()
        {
            // This is the last font name reported to the change listeners. It is kept per listener
            // and follows the selection while refreshContents rebuilds the items.
            String lastSelectedFont = null;

            public void actionPerformed (ActionEvent e)
            {
                // Events raised while refreshContents rebuilds the items only record the selection
                // here. refreshContents does its own notification.
                if (adjusting > 0)
                {
                    lastSelectedFont = getSelectedFont ();
                    return;
                }
                String selectedFont = getSelectedFont ();
                // A header row cannot stay selected. The selection goes back to the last font if
                // it is still listed. Otherwise the selection is cleared and listeners are told.
                if (selectedFont == null)
                {
                    //No font name is selected (e.g. a list header).

                    if (lastSelectedFont == null)
                    {
                        //No font was selected before either.
                        return;
                    }

                    if (lastSelectedFont != null && containsFont (
                                                      lastSelectedFont))
                    {
                        // The action event this causes finds the same name as lastSelectedFont, so
                        // listeners are not notified twice.
                        setSelectedFont (lastSelectedFont);
                        return;
                    }
                    else
                    {
                        lastSelectedFont = null;
                        fireChangeListeners ();
                    }
                }
                else
                {
                    // Picking the already selected font again fires nothing.
                    if (lastSelectedFont == null || !lastSelectedFont.equals (
                                                         selectedFont))
                    {
                        lastSelectedFont = selectedFont;
                        fireChangeListeners ();
                     }
                }
            }
        });
        // The renderer and the action listener must be in place before setFontLists fills the
        // items.
        setRenderer (new FontComboBoxRenderer ());
        setFontLists (fontLists);
        setRequestFocusEnabled(false);
    }

    /**
     *  Add a change listener, if it isn't already added.
     *  The listener will be called back whenever this
     *  widget changes value.
     */
    public void addChangeListener (ChangeListener l)
    {
        if (changeListeners.contains (l))
        {
            return;
        }
        changeListeners.add (l);
    }

    /**
     *  Remove a change listener.
     */
    public void removeChangeListener (ChangeListener l)
    {
        changeListeners.remove (l);
    }

    /**
     *  Returns true if the font is currently in this
     *  font combo box.
     */
    public synchronized boolean containsFont (String fontName)
    {
        for (int i = 0; i < getItemCount (); ++i)
        {
            Object obj = getItemAt (i);
            // Only String items count as fonts; FontListHeader rows are skipped. The String class
            // is looked up once and then cached in stringClass.
            if (obj.getClass ().equals (stringClass != null ? stringClass :
                (stringClass = classForName ("java.lang.String"))))
            {
                if (match ((String) obj, fontName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  <p>Returns true if two font names match.</p>
     *
     *  <p>The names match if they are equal, or if they are equal after
     *  one or both of them has been lowercased and stripped of "ms", "mt",
     *  "cy" and whitespace.</p>
     */
    protected boolean match (String fontName1, String fontName2)
    {
        // fontName2 must not be null, because strip would throw NullPointerException. Example:
        // "Arial MT" strips to "arial", so it matches "Arial".
        if (fontName1.equals (fontName2))
        {
            return true;
        }

        String s1 = strip (fontName1);
        String s2 = strip (fontName2);
        if (s1.equals (s2))
        {
            return true;
        }

        // strip lowercases, so this holds only when fontName2 is already lowercase with no
        // whitespace.
        if (s1.equals (fontName2))
        {
            return true;
        }

        if (fontName1.equals (s2))
        {
            return true;
        }
        return false;
    }

    /**
     *  Helper function for <code>match</code>.
     */
    private static String strip (String s)
    {
        //Lowercase, remove "ms", "mt" and "cy", then remove whitespace:

        s = s.toLowerCase ();
        // These letter pairs are removed anywhere in the name, not only as words. For example
        // "Comic Sans MS" becomes "comicsans" and "Adams" becomes "ada".
        s = s.replaceAll ("ms", "");
        s = s.replaceAll ("mt", "");
        s = s.replaceAll ("cy", "");

        StringBuffer sb = new StringBuffer ();
        for (int i = 0; i < s.length (); ++i)
        {
            char c = s.charAt (i);
            if (!Character.isWhitespace (c))
            {
                sb.append (c);
            }
        }
        return sb.toString ();
    }

    /**
     *  Sets the font name to be selected.
     *
     *  @return True if the currently selected font has changed, and
     *     False if it has not changed.
     *
     *  @see #getSelectedFont()
     */
    public synchronized boolean setSelectedFont (String fontName)
    {
        // If the selected item already matches, nothing changes and false is returned.
        int index = getSelectedIndex ();
        if (index != -1)
        {
            Object selectedValue = getSelectedItem ();
            if (selectedValue.getClass ().equals (stringClass != null? stringClass :
                (stringClass = classForName ("java.lang.String"))) &&
                match ((String) selectedValue, fontName))
            {
                return false;
            }
        }

        for (int i = 0; i < getItemCount (); ++i)
        {
            Object obj = getItemAt (i);
            if (obj.getClass ().equals (stringClass != null ?
                stringClass : (stringClass =
                classForName ("java.lang.String"))))
            {
                // Matching uses match(), so the first item that matches loosely is selected, in
                // list order.
                if (match (fontName, (String) obj))
                {
                    setSelectedIndex (i);
                    return true;
                }
            }
        }

        // Callers must pass a listed font; use containsFont to check first.
        throw new IllegalArgumentException ("the font \"" + fontName +
            "\" was not found.");
    }

    protected void fireChangeListeners ()
    {
        for (int i = 0; i < changeListeners.size (); ++i)
        {
            ChangeListener l = (ChangeListener) changeListeners.get (i);
            try
            {
                // Each listener gets its own event. One that throws is logged and does not stop
                // the rest.
                l.stateChanged (new ChangeEvent (this));
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
    }

    /**
     *  Displays the fonts in the specified lists.  Stops listening to the
     *  previously displayed lists, and turns on listening for updates to
     *  each of the new lists.
     */
    public synchronized void setFontLists (FontList [] lists)
    {
        // At least one list is required. A null array throws NullPointerException here.
        if (lists.length == 0)
        {
            throw new IllegalArgumentException ();
        }

        // Stop listening to the old lists before registering with the new ones. A list passed
        // again ends up registered once.
        for (int i = 0; i < fontLists.size (); ++i)
        {
            FontList list = (FontList) fontLists.get (i);
            list.removeChangeListener (fontListListener);
        }
        fontLists.clear ();

        for (int i = 0; i < lists.length; ++i)
        {
            fontLists.add (lists [i]);
            lists [i].addChangeListener (fontListListener);
        }
        refreshContents ();
    }

    /**
     *  Returns the name of the selected font, or null if items
     *  that are not font names are selected in this list
     *  (e.g., if a font list heading is selected in this font combo box).
     *
     *  @see #setSelectedFont(String)
     */
    public synchronized String getSelectedFont ()
    {
        Object obj = getSelectedItem ();
        // Header rows are FontListHeader objects, so they yield null here.
        return (obj instanceof String) ? (String) obj : null;
    }

    /**
     *  Updates the list of fonts in this combo box, keeping the currently
     *  selected font selected if it is still listed.
     */
    protected synchronized void refreshContents ()
    {
        // A final field set where it is declared can only be null before this class's field
        // initializers run. That happens when this is reached from the superclass constructor.
        if (fontLists == null)
        {
            return;
        }

        //Increment the adjusting counter so our action listener
        //ignores the events caused by rebuilding the contents.
        ++adjusting;

        //Determine the selected font:
        int selectedIndex = getSelectedIndex ();
        // Record the selection before removeAllItems clears it.
        String selectedFont = getSelectedFont ();

        try
        {
            removeAllItems ();

            //Skip font lists that are hidden in the preferences or empty.

            Vector listsToAdd = new Vector ();
            for (int i = 0; i < fontLists.size (); ++i)
            {
                FontList list = (FontList) fontLists.get (i);
                String key = list.getName ().getKey ();

                // The preference key is "fontList.<name key>.visible" and defaults to true, so
                // lists are shown unless hidden.
                if (PreferenceManager.roaming.getBoolean ("fontList." + key
                    + ".visible", true))
                {
                    // Empty lists are left out so that no header appears with nothing under it.
                    if (list.getFontCount () > 0)
                    {
                        listsToAdd.add (list);
                    }
                    else if (Debugger.isDebugging ())
                    {
                        System.err.println ("omitting font list \"" + key +
                            "\" because it is empty.");
                    }
                }
            }

            for (int i = 0; i < listsToAdd.size (); ++i)
            {
                FontList list = (FontList) listsToAdd.get (i);
                String [] fonts = list.getFonts ();

                // Headers are left out only when exactly one list is shown. Two visible lists give
                // two headers.
                if (i != 0 || listsToAdd.size () != 1)
                {
                    LocalizedString name = list.getName ();
                    // The header is localized at every refresh, which is how updateLocale renames
                    // the headers.
                    name.updateLocale (Strings.GetLocale ());
                    addItem (new FontListHeader (name.getLocalizedText ()));
                }

                for (int j = 0; j < fonts.length; ++j)
                {
                    addItem (fonts [j]);
                }
            }

            // Fast path: the same index still holds the same font.
            if (selectedIndex != -1 && selectedIndex < getItemCount () &&
                getItemAt (selectedIndex).equals (selectedFont))
            {
                //select the previously selected font, if it is still installed:
                setSelectedIndex (selectedIndex);
            }
            else if (selectedFont != null)
            {
                for (int i = 0; i < getItemCount (); ++i)
                {
                    Object obj = getItemAt (i);
                    if (obj.getClass ().equals (stringClass != null ?
                        stringClass : (stringClass =
                        classForName ("java.lang.String"))))
                    {
                        // Exact equality is used here, not match(), so only the very same name is
                        // reselected.
                        if (obj.equals (selectedFont))
                        {
                            setSelectedIndex (i);
                            break;
                        }
                    }
                }
            }
        }
        finally
        {
            // This is decremented in finally, so an exception cannot leave the action listener
            // muted for good.
            --adjusting;

            //Whether we get here because of reaching the end
            //of the function or because of an unhandled exception,
            //we need to fire off the listeners if the selected font
            //changed:

            String newlySelectedFont = getSelectedFont ();
            // Fire if exactly one of the two is null, or if both are names that differ. This is
            // the only notification a rebuild gives.
            if (newlySelectedFont != null || selectedFont != null)
            {
                if (newlySelectedFont == null || selectedFont == null)
                {
                    fireChangeListeners ();
                }
                else if (!newlySelectedFont.equals (selectedFont))
                {
                    fireChangeListeners ();
                }
            }
        }
    }

    /**
     *  Called to update the display when the locale changes.
     */
    public void updateLocale (Locale l)
    {
        super.updateLocale (l);
        // The rebuild runs after super.updateLocale, so the headers pick up the new locale.
        refreshContents ();
    }

    /**
     *  This renderer renders font names with a <code>FontCellRenderer</code>
     *  and the names of font lists as header labels.
     */
    class FontComboBoxRenderer implements ListCellRenderer
    {
        FontCellRenderer fcr;
        JLabel headerLabel = new JLabel ();

        public FontComboBoxRenderer ()
        {
            fcr = new FontCellRenderer (FontComboBox.this);

            //Turn off standardized.combobox.colors so that setBackground
            //and setForeground below take effect.
            headerLabel.putClientProperty ("standardized.combobox.colors", Boolean.FALSE);
            headerLabel.setBackground (Application.lightPanel);
            headerLabel.setForeground (Color.black);
            headerLabel.setOpaque (true);

            headerLabel.setBorder (new PartialLineBorder (Color.gray,
                false, false, true, false));
        }

        public Component getListCellRendererComponent (JList list, Object value,
                                                       int index, boolean isSelected, boolean cellHasFocus)
        {
            if (value instanceof FontListHeader)
            {
                FontListHeader h = (FontListHeader) value;
                // Indents the list name by three spaces.
                headerLabel.setText ("   " + h.title);
                // Headers use the tooltip font when the look and feel defines one. Otherwise the
                // label keeps its previous font.
                Font f = UIManager.getFont ("ToolTip.font");
                if (f != null)
                {
                    headerLabel.setFont (f);
                }

                return headerLabel;
            }
            else
            {
                // Everything that is not a header, including font name Strings, goes to the
                // FontCellRenderer.
                return fcr.getListCellLabel (list, value, index, isSelected, cellHasFocus);
            }
        }
    }

    /**
     *  A placeholder for a string inside this combobox which is the name of
     *  a font list.
     */
    static class FontListHeader
    {
        String title;

        public FontListHeader (String s)
        {
            title = s;
        }
    }

    /**
     *  The cached <code>Class</code> instance for
     *  <code>"java.lang.String"</code>, looked up on first use.
     */
    static Class stringClass;

    static Class classForName (String className)
    {
        try
        {
            return Class.forName (className);
        } catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an Error so callers need no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError ().initCause (e);
        }
    }
}
