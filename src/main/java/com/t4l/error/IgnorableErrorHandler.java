/*
 * Handler that claims, and so silences, throwables judged harmless. NoChangeException and
 * DebuggerException are always claimed. Any other throwable is claimed when its rendered trace or
 * toString contains a listed phrase: fixed platform and look-and-feel frame names, plus optional
 * words from the roaming ignoreErrors preference. The list is built when the class loads and
 * rebuilt on each call until the preference has been read once. Returning false passes the
 * throwable on to older handlers, ending with DefaultErrorHandler.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.action.NoChangeException;
import com.t4l.debug.Debugger;
import com.t4l.prefs.PreferenceManager;

import java.util.Vector;

/**
 * Ignores throwables whose stack trace or description contains one of a list of known phrases.
 */
public class IgnorableErrorHandler implements ErrorHandler{
  /**
   * Phrases are matched as plain substrings, not patterns. Some include a line number, so they
   * match only that exact frame.
   */
  private static String[] list = createList();

  private static String[] createList(){
    Vector v = new Vector();

    v.add("VFramePeer.installMenusNow");
    v.add("com.apple.mrj.internal.awt.frames.VFramePeer.removeMenusNow");

    v.add("BufferedInputStream.ensureOpen");

    v.add("PNGImageDecoder.produceImage");
    v.add("nl.kluivers.joris.plist.XMLPlistSerializer.plistFromData(XMLPlistSerializer.java");
    v.add("JPEGImageDecoder.readImage");

    v.add("javax.swing.plaf.basic.BasicListUI.updateLayoutState(BasicListUI.java:1154)");
    v.add("javax.swing.plaf.basic.BasicListUI.getHeight(BasicListUI.java:883)");
    v.add("apple.awt.CDropTargetContextPeer.flushEvents(CDropTargetCo");

    v.add("javax.swing.MenuSelectionManager.processMouseEvent");
    v.add("com.apple.mrj.swing.CarbonMDEF.safeEventHandler(CarbonMDEF.java:511)");
    v.add("com.apple.mrj.swing.ScreenMenu.updateItems(ScreenMenu.java:125)");
    v.add("CarbonMDEF.MenuDef");

    v.add("javax.swing.plaf.basic.BasicListUI.updateLayoutState");

    v.add("apple.laf.AquaBasicTabbedPaneUI");

    v.add("java.awt.Component.updateCursorImmediately");

    v.add("apple.laf.AquaFileView.resolveAlias");
    v.add("javax.swing.plaf.basic.BasicTableUI.paintCell");
    v.add("javax.swing.plaf.basic.BasicListUI.getHeight");
    v.add("javax.swing.plaf.basic.BasicProgressBarUI.updateSizes");

    v.add("com.t4l.swing.ScrollablePreview.calculateTransform");

    v.add("javax.swing.plaf.basic.BasicListUI.convertLocationToRow");
    v.add("javax.swing.plaf.basic.BasicListUI.paintCell");

    v.add("Non-Java exception raised");
    v.add("SubstanceComboBoxUI$ComboBoxPropertyChangeHandler$2.run");
    v.add("org.jvnet.substance");
    v.add("org.apache.batik");
    
    v.add("sun.swing.FilePane$2.repaintListSelection(");


    v.add("apple.awt.CWindow.disableFlushing");

    v.add("ch.randelshofer.quaqua.panther.filechooser.SidebarListModel.access$1800");

    v.add("UIDefaults.getUIError");
    v.add("com.apple.eawt.Application.getDockIconImage");

    v.add("com.sun.speech.freetts");
    v.add("apple.awt.CRenderer.copyImage");

    v.add("apple.awt.CAccessibility");
    v.add("at apple.awt.CWindow.displayChanged(CWindow.java:");
    
    v.add("Win32ShellFolder2.pidlsEqual(Win32ShellFolder2.java:");

    v.add("rootPaneChanged(LocationPaneUI");
    v.add("sun.awt.shell.ShellFolder.isFileSystemRoot");
    
    //Extra phrases from the "ignoreErrors" preference, separated by spaces.
    if ((!consultedPrefs) &&
        (PreferenceManager.roaming != null)){
      // The preference is read only when roaming preferences exist. Until a value is found,
      // consultedPrefs stays false and handleThrowable rebuilds the list on every call.
      String extras = PreferenceManager.roaming.getString("ignoreErrors", null);
      if (extras != null){
        Vector extraV = new Vector();
        // Empty pieces are dropped. E.g. "foo  bar " yields foo, then an empty piece that is
        // skipped, then bar, and a final empty remainder, giving [foo, bar].
        int index = extras.indexOf(' ');
        while(index != -1){
          String text = extras.substring(0, index).trim();
          if (text.length() > 0)
            extraV.add(text);
          extras = extras.substring(index+1);
          index = extras.indexOf(' ');
        }
        String text = extras.trim();
        if (text.length() > 0)
          extraV.add(text);
        System.out.println("These phrases were added to the list of ignorable errors: "+extraV);
        consultedPrefs = true;
        v.addAll(extraV);
      }
    }
    return (String[])v.toArray(new String[v.size()]);
  }

  private static boolean consultedPrefs = false;

  /**
   * Returning true makes catchError stop; false lets older handlers see the throwable.
   */
  public boolean handleThrowable(Object src, Throwable t){
    if (!consultedPrefs)
      list = createList();
    String s = ErrorManager.getStackTrace(t);
    if (t instanceof NoChangeException){
      return true;
    }
    else if (t instanceof DebuggerException){
      if (Debugger.isDebugging())
        System.err.println("IgnorableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
      return true;
    }
    String s2 = t.toString();
    for (int i = 0; i < list.length; i++){
      // Both the trace and toString are searched, so a phrase that appears only in the message is
      // enough.
      if ((s.indexOf(list[i]) != -1) || (s2.indexOf(list[i]) != -1)){
        System.err.println("IgnorableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
        return true;
      }
    }
    return false;
  }

}
