package com.t4l.swing;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;

/**
 *  <p>A combo box that recovers when computing its preferred size
 *  throws: it logs the error and its items, and keeps only the items
 *  that can be measured on their own.</p>
 */
public class FontSafeComboBox extends LocalizedComboBox
{
    private static final long serialVersionUID = 1L;

    /**
     *  Creates an empty box model.
     */
    public FontSafeComboBox ()
    {
        super ();
    }

    /**
     *  Creates a box with this model.
     */
    public FontSafeComboBox (ComboBoxModel model)
    {
        super (model);
    }

    /**
     * This is a counter, not a flag, so nested edits only resume item events when the outermost
     * one ends.
     */
    int editingEverything = 0;
    //While this is > 0, item events are not fired.

    /**
     * <p>Fires the <code>ItemEvent</code> to the appropriate
     *   {@link java.awt.event.ItemListener ItemListener}.</p>
     *
     * <p>This instance intercepts and ignores ItemEvents while
     *   <var>editingEverything</var> is &gt; 0.
     *
     * @param e  an <code>ItemEvent</code> to be fired
     */
    public void fireItemStateChanged (ItemEvent e)
    {
        // Item events are dropped while getPreferredSize removes and re-adds items to find bad
        // ones.
        if (editingEverything > 0)
        {
            return;
        }
        super.fireItemStateChanged (e);
    }

    /**
     * <p>Returns the component's preferred, or "natural" size.</p>
     *
     * <p>This overriden method intercepts any exception thrown while
     * computing the size.  When this occurs, the error and the contents
     * of the combo box are printed to the standard error stream, and
     * every item that causes an error on its own is removed.</p>
     */
    public Dimension getPreferredSize ()
    {
        try
        {
            return super.getPreferredSize ();
        }
        catch (Throwable t)
        {
            //This should never happen:
            ErrorManager.println (t);

            //Report and remove invalid elements.
            System.err.println ("The above error occurred and was " +
                "intercepted.  The contents of the JComboBox were:");
            // Copy the items first, because the loop below empties the box.
            Vector list = new Vector ();
            for (int i = 0; i < getItemCount (); ++i)
            {
                Object obj = getItemAt (i);
                System.err.println (i + "/" + getItemCount () + ": (" +
                    obj.getClass ().getName () + ") " + obj);
                list.add (obj);
            }

            Vector bad = new Vector ();
            Vector good = new Vector ();

            // Item events stay off for the whole trial-and-rebuild cycle, even if it throws.
            ++editingEverything;
            try
            {
                // Each item is measured with no other item present. Whatever throws alone goes
                // into bad.
                for (int i = 0; i < list.size (); ++i)
                {
                    removeAllItems ();
                    Object obj = list.get (i);
                    addItem (obj);
                    try
                    {
                        super.getPreferredSize ();
                        good.add (obj);
                    }
                    catch (Throwable ex)
                    {
                        bad.add (obj);
                        System.err.println ("An error occurred for this item: " +
                            obj);
                    }
                }
                // Only the good items are put back, in their original order. The bad ones are
                // dropped for good.
                removeAllItems ();
                for (int i = 0; i < good.size (); ++i)
                {
                    addItem (good.get (i));
                }
                // If no item fails alone, all items are restored, even though their combination
                // failed.
                if (bad.size () == 0)
                {
                    System.err.println ("After adding each item separately, " +
                        "no error was encountered.");
                }
            }
            finally
            {
                --editingEverything;
            }
            // This second measurement is not guarded and can throw again.
            return super.getPreferredSize ();
        }
    }

    /**
     *  Makes sure this problem is reported only once per session.
     */
    static boolean reportedOnceThisSessionAlready = false;

    class ReportProblemRunnable implements Runnable
    {
        Vector v;

        public ReportProblemRunnable (Vector list)
        {
            v = list;
        }

        public void run ()
        {
            // The flag is static, so at most one report is shown per session across all boxes.
            if (reportedOnceThisSessionAlready)
            {
                return;
            }
            reportedOnceThisSessionAlready = true;

            //Check whether every item is a Font or a String.

            boolean allFonts = v.size () > 0;
            for (int i = 0; i < v.size (); i++)
            {
                if (v.get (i) instanceof Font)
                {
                    continue;
                }
                if (v.get (i) instanceof String)
                {
                    continue;
                }
                allFonts = false;
            }

            // frame stays null when the box is not inside a Frame.
            Frame frame = null;
            Window w = SwingUtilities.getWindowAncestor
                    (FontSafeComboBox.this);
            if (w instanceof Frame)
            {
                frame = (Frame) w;
            }

            if (allFonts)
            {
                String list = "";
                for (int i = 0; i < v.size (); ++i)
                {
                    if (v.get (i) instanceof Font)
                    {
                        Font f = (Font) v.get (i);
                        if (i == 0)
                        {
                            list = f.getName ();
                        }
                        else
                        {
                            list += "\n" + f.getName ();
                        }
                    }
                    else
                    {
                        if (i == 0)
                        {
                            list = v.get (i).toString ();
                        }
                        else
                        {
                            list += "\n" + v.get (i).toString ();
                        }
                    }
                }

                String text = Strings.Get ("FontComboBox.missingFonts");
                MessageDialog.showWarningDialog (
                    frame, text, list, "missingFontsList", false);
            }
            else
            {
                System.err.println ("This combobox does not contain " +
                    "all Font objects.");
                ErrorManager.showErrorDialog (new RuntimeException (),
                    false, true);
            }
        }
    }
}
