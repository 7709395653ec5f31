package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

/**
 * Manages the about dialog for an application.
 * 
 */

public class AboutDialogManager {

    /**
     * Set by the first call on a Mac. Every later call there creates nothing and returns null.
     */
    private static boolean calledBefore = false;

    public static LocalizedMenuItem createAboutMenuItem(
            JFrame host, URL imgSource,
            TrialPeriodRegistrar registrar, Strings strings,
            String menuItemNameKey, String dialogTitleKey,
            LocalizedString dialogText) {
        return createAboutMenuItem(host, imgSource, registrar, strings,
                menuItemNameKey, dialogTitleKey, dialogText, null, null);
    }

    public static LocalizedMenuItem createAboutMenuItem(
            JFrame host, URL imgSource,
            TrialPeriodRegistrar registrar, Strings strings,
            String menuItemNameKey, String dialogTitleKey,
            LocalizedString dialogText, Color textColor, Color linkColor) {
        // On a Mac the caller's frame is replaced by a new frame that is never shown. The about
        // handler is tied to that frame, which is made foremost at once.
        if (OSTricks.usingMac) {
            if (!calledBefore)
                host = new JFrame();
            else
                // If more than one of these is created, subsequent ones are
                // ignored.
                return null;
            calledBefore = true;
        }
        FrameAboutHandler frameHandler = (new FrameAboutHandler(host,
                new SimpleAboutDialogHandler(host, imgSource, registrar,
                        strings, dialogTitleKey, dialogText, textColor,
                        linkColor), true));
        // A null action means one of the Mac handlers took the request. In that case no menu item
        // is built and callers get null, so they must accept a null item.
        Action action = addAboutDialogHandler(frameHandler, menuItemNameKey);
        if (action != null) {
            if (strings == null)
                strings = Strings.getDefaultStrings();
            return new LocalizedMenuItem(action, strings, menuItemNameKey);
        }
        return null;
    }

    /**
     * Adds a handler to the appropriate menu on those operating systems or
     * windowing systems that support it, or does nothing. Note that since on
     * those systems this option handles the action event, the returned action
     * will never be needed and will be null. Also, someone who wanted to detect
     * whether they were on a system where these options were handled by the
     * system would not need to call this method for the same reason... it would
     * return null.
     */
    private static Action addAboutDialogHandler(final AboutDialogHandler handler,
            String name) {
        // The Mac handlers are tried in order, 141 first and then 131, and the first one whose
        // constructor does not throw wins. Throwable is caught, not just Exception, so that
        // linkage errors from missing classes are also absorbed.
        try {
            new Mac141AboutHandler(handler);
            return null; // handled by the system; no need for an action.
        } catch (Throwable ex) {
            // Nothing to do about this... will probably get exception
            // if not running on Mac OSX.
        }
        try {
            new Mac131AboutHandler(handler);
            return null; // handled by the system; no need for an action.
        } catch (Throwable ex) {
            // may not be running on Mac OSX.
        }

        // This is the fallback for every other system. The action's NAME is the menu key, which
        // the LocalizedMenuItem is built with as well.
        Action aboutAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                handler.aboutDialogRequested();
            }
        };
        aboutAction.putValue(AbstractAction.NAME, name);
        return aboutAction;
    }
}
