package com.t4l.io.novel;

import com.obberex.plaf.AquaTileLocationBrowserUI;
import com.obberex.plaf.LocationPaneUI;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.LocationPane;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.SidebarLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Open pane with a sidebar beside a card panel; the card panel shows the location browser or a
 * custom panel, and a custom panel blocks committing.
 */
public class NovelOpenPaneUI extends LocationPaneUI
  {
  private static final Strings strings = Strings.getDefaultStrings();

  /**
   * Folders listed, separated by the path separator, in this roaming preference may not be
   * browsed, nor anything inside them.
   */
  public static final String RESTRICTED_DIRECTORIES_KEY = "filechooser.restrictedDirectories";

  /**
   * Steps a history back when it moves into a restricted location.
   */
  public static final ChangeListener restrictedChangeListener = new ChangeListener()
    {
    public void stateChanged(ChangeEvent e)
      {
      LocationHistory history = (LocationHistory) e.getSource();
      if(isRestricted(history.getLocation()))
        history.back();
      }
    };

  /**Whether loc lies in one of the restricted folders.*/
  public static boolean isRestricted(IOLocation loc)
    {
    if(!(loc instanceof FileLocation) || PreferenceManager.roaming == null)
      return false;
    String list = PreferenceManager.roaming.getString(RESTRICTED_DIRECTORIES_KEY, null);
    if(list == null)
      return false;
    try
      {
      String path = ((FileLocation) loc).getFile().getCanonicalPath();
      StringTokenizer st = new StringTokenizer(list, File.pathSeparator);
      while(st.hasMoreTokens())
        {
        String restricted = new File(st.nextToken().trim()).getCanonicalPath();
        if(path.equals(restricted) || path.startsWith(restricted + File.separator))
          return true;
        }
      }
    catch(IOException e)
      {
      ErrorManager.println(e);
      }
    return false;
    }

  protected CardLayout contentLayout;
  protected JPanel contentPanel;
  protected boolean customComponentShowing = false;
  NovelSidebar sidebar;
  JButton newFolderButton = new JButton();
  private int panelCtr = 0;

  public NovelOpenPaneUI(LocationPane locationPane)
    {
    super(locationPane);
    browser.setUI(new AquaTileLocationBrowserUI(browser));
    locationPane.getLocationHistory().addChangeListener(restrictedChangeListener);
    newFolderButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        String name = getNewFolderName();
        if(name == null)
          return;
        try
          {
          IOLocation folder = NovelOpenPaneUI.this.locationPane.getLocationHistory().getLocation().getChild(name);
          folder.mkdir();
          NovelOpenPaneUI.this.locationPane.getLocationHistory().append(folder);
          }
        catch(IOException ex)
          {
          ex.printStackTrace();
          }
        }
      });
    }

  /**
   * A null panel returns to the browser card. Any other panel is shown in place of the browser,
   * and commit stays disabled while it is up.
   */
  public void showPanel(JPanel panel)
    {
    if(panel==null)
      contentLayout.show(contentPanel, "browser");
    else
      {
      String key = "panel"+(panelCtr++);
      contentPanel.add(panel, key);
      contentLayout.show(contentPanel, key);
      }
    customComponentShowing = panel!=null;
    updateCommitButton();
    }

  public NovelSidebar getSidebar()
    {
    return sidebar;
    }

  protected void updateCommitButton()
    {
    super.updateCommitButton();
    if(customComponentShowing)
      commitButton.setEnabled(false);
    }

  public void installUI(JComponent c)
    {
    super.installUI(c);
    sidebar.syncSidebarToSelectedDirectory();
    locationPane.getGraphicCache().addExceptionHandler(NovelSavePaneUI.exceptionListener);
    newFolderButton.setText(strings.get("NovelSavePaneUI.NewFolder"));
    commitButton.setText(strings.get("NovelOpenPaneUI.OpenButton"));
    cancelButton.setText(strings.get("NovelSavePaneUI.CancelButton"));
    commitButton.setPreferredSize(null);
    cancelButton.setPreferredSize(null);
    DialogFooter.normalizeButtons(new JButton[] {commitButton, cancelButton});
    }

  public void uninstallUI(JComponent c)
    {
    super.uninstallUI(c);
    locationPane.getGraphicCache().removeExceptionHandler(NovelSavePaneUI.exceptionListener);
    }

  /**
   * The sidebar stretches only vertically; the content panel takes the extra width and height.
   * The footer runs across the bottom.
   */
  protected void installGUI(JComponent c)
    {
    contentLayout = new CardLayout();
    contentPanel = new JPanel(contentLayout);
    sidebar = new NovelSidebar(locationPane);
    browser.setPreferredSize(new Dimension(320,240));
    browser.setMinimumSize(new Dimension(300, 200));
    contentPanel.add(browser, "browser");

    DialogFooter footer = new DialogFooter(new JComponent[] {newFolderButton}, new JComponent[] {commitButton, cancelButton}, false, commitButton);
    c.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;  constraints.gridy = 0;
    constraints.weighty = 1;
    constraints.insets = new Insets(5,5,5,5);
    constraints.fill = GridBagConstraints.VERTICAL;
    c.add(sidebar, constraints);
    constraints.gridx++;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.BOTH;
    c.add(contentPanel, constraints);
    constraints.gridx = 0;  constraints.gridy++;
    constraints.gridwidth = 2;
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    c.add(footer, constraints);
    }

  protected String getNewFolderName()
    {
    return NovelSavePaneUI.getNewFolderName(locationPane);
    }

  /**
   * My Documents, then the first existing "file" sidebar entry. If both fail, My Documents is
   * returned even if it does not exist.
   */
  public IOLocation getDefaultDirectory()
    {
    File file = new File(SystemConfiguration.mydocuments);
    if(file.exists())
      return new FileLocation(file);
    SidebarLocation[] locs = sidebar.getSidebarLocations();
    for(int i = 0; i<locs.length; i++)
      if("file".equals(locs[i].getType()))
        {
        try
          {
          IOLocation loc = locs[i].createIOLocation(null);
          if(loc.exists())
            return loc;
          }
        catch(IOException e)
          {
          }
        }
    return new FileLocation(file);
    }
  }
