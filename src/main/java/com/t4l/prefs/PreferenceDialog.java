/*
 * Keeps the preferences in a list sorted by priority and rebuilds the whole tabbed pane after
 * every addition or locale change. It makes one page per group, in the order each group first
 * appears, and gives each preference's panel a titled border with its name. showDialog loops on a
 * JOptionPane confirm dialog until every save succeeds or the user cancels. After all preferences
 * save, the roaming PreferenceManager is saved too, if there is one.
 */
package com.t4l.prefs;

import com.t4l.i18n.Localizable;
import com.t4l.swing.MessageDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Shows a set of preferences, one tab per PreferenceGroup, and saves them all when the user
 * presses OK.
 */
public class PreferenceDialog extends JPanel implements Localizable {
  Frame owner;
  /**
   * Kept sorted by ascending priority number by addPreference; layoutTabs, load and save all walk
   * it in that order.
   */
  Vector preferences = new Vector();
  JTabbedPane tabs = new JTabbedPane();

  public PreferenceDialog(Frame owner) {
    super(new BorderLayout());
    this.owner = owner;
    add(tabs, BorderLayout.CENTER);
  }

  /**
   * Each entry goes through addPreference, so the collection's order only matters among equal
   * priorities.
   */
  public PreferenceDialog(Frame owner, Collection prefs) {
    this(owner);
    for (Iterator i = prefs.iterator(); i.hasNext();)
      addPreference((Preference)i.next());
  }

  /**
   * Within a group, preferences are laid out by priority, the highest (lowest number) first.
   */
  public void addPreference(Preference p) {
    p.setHost(owner);
    // Walks back from the end past every entry with a larger number, so equal priorities keep
    // insertion order: with priorities 1, 3, 3, adding a 2 stops at index 1, giving 1, 2, 3, 3.
    int index = preferences.size();
    while (index > 0 && ((Preference)preferences.get(index - 1)).getPriority() > p.getPriority())
      index--;
    preferences.add(index, p);
    layoutTabs();
  }

  void layoutTabs() {
    tabs.removeAll();
    // Groups are compared by identity, since PreferenceGroup does not override equals, and their
    // tab order is the order each first appears in the sorted list.
    Vector groups = new Vector();
    for (int i = 0; i < preferences.size(); i++) {
      PreferenceGroup g = ((Preference)preferences.get(i)).getGroup();
      if (!groups.contains(g))
        groups.add(g);
    }
    for (int i = 0; i < groups.size(); i++) {
      PreferenceGroup g = (PreferenceGroup)groups.get(i);
      JPanel page = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.NORTH;
      for (int j = 0; j < preferences.size(); j++) {
        Preference p = (Preference)preferences.get(j);
        if (p.getGroup() != g)
          continue;
        JPanel panel = p.getPanel();
        panel.setBorder(BorderFactory.createTitledBorder(p.getName()));
        page.add(panel, c);
        c.gridy++;
      }
      // A last empty panel takes all the spare height, keeping the rows at the top of the page.
      c.weighty = 1;
      page.add(new JPanel(), c);
      tabs.addTab(g.getLocalizedName(), page);
    }
  }

  /**
   * Reads every preference's stored values into its panel.
   */
  public void load() throws Exception {
    for (int i = 0; i < preferences.size(); i++)
      ((Preference)preferences.get(i)).load();
  }

  public void updateLocale(Locale l) {
    for (int i = 0; i < preferences.size(); i++)
      ((Preference)preferences.get(i)).updateLocale(l);
    layoutTabs();
  }

  /**
   * Shows the preferences in a modal dialog. OK saves every preference; if one refuses its
   * values the message is shown and the dialog stays open. Returns 1 for OK, 0 for cancel.
   */
  public int showDialog(Component parent, String title) {
    // Before showing, every preference is rehosted on the window holding parent, or on null when
    // there is no parent.
    Window w = parent == null ? null : (parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent));
    for (int i = 0; i < preferences.size(); i++)
      ((Preference)preferences.get(i)).setHost(w);
    // Each pass re-shows the same panel, so a refused save keeps the user's edits on screen for
    // another try.
    while (true) {
      int choice = JOptionPane.showConfirmDialog(parent, this, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      if (choice != JOptionPane.OK_OPTION)
        return 0;
      try {
        for (int i = 0; i < preferences.size(); i++)
          ((Preference)preferences.get(i)).save();
        if (PreferenceManager.roaming != null)
          PreferenceManager.roaming.save();
        return 1;
      } catch (Exception e) {
        MessageDialog.showErrorDialog(w != null ? w : owner, e.getMessage());
      }
    }
  }
}
