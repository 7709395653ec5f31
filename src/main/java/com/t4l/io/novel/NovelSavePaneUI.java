/*
 * Customizes a save dialog pane: it swaps in a tiled location browser, a sidebar, a Browse button
 * and localized labels, and adds overwrite checks before a save is accepted. When a directory is
 * saved to an FTP location, the name field is hidden in favor of a current-directory label, and
 * the current location itself becomes the target. commitButtonPressed runs the parent's check,
 * then the replace prompts, then records the chosen folder in a static field that
 * getDefaultDirectory reads on later opens. The sidebar and card panel exist only after
 * populateLowerPanel has run, so every method that touches them depends on that call coming first.
 */
package com.t4l.io.novel;

import com.obberex.plaf.AquaTileLocationBrowserUI;
import com.obberex.plaf.BasicSaveLocationPaneUI;
import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.LocationBrowserUI;
import com.obberex.plaf.TileLocationBrowserUI;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationPane;
import com.obberex.swing.io.SaveLocationPane;
import com.obberex.util.JVM;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscFileDialog;
import com.obberex.swing.io.FileLocation;
import com.t4l.io.location.SidebarLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TextContextualMenu;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class NovelSavePaneUI extends BasicSaveLocationPaneUI
  {
  private static final Strings strings = Strings.getDefaultStrings();
  /**
   * Shared by every instance: set after a successful save into a local folder, and the first
   * choice in getDefaultDirectory as long as it still exists.
   */
  protected static File lastDirectoryShown;

  static final ImageIcon backArrowIcon = Tech4Learning.getIcon("io/novel/resources/dialogBackArrow.png");

  /**
   * The event source is expected to be the Throwable itself. This one static instance is added in
   * installUI and removed in uninstallUI, so the same reference is matched on removal.
   */
  static ActionListener exceptionListener = new ActionListener()
    {
    public void actionPerformed(ActionEvent e)
      {
      Throwable throwable = (Throwable) e.getSource();
      ErrorManager.println(throwable);
      }
    };

  /**
   * True while a panel passed to showPanel covers the browser; updateCommitButton keeps Save
   * disabled for as long as it is set.
   */
  protected boolean customComponentShowing = false;
  /**
   * Cards: the browser under the key "browser", plus one card per panel passed to showPanel.
   */
  protected CardLayout contentLayout;
  protected JPanel contentPanel;

  /**
   * Created in populateLowerPanel and null until then.
   */
  NovelSidebar sidebar;

  /**
   * Created lazily in getLeftFooterControls; setExpanded dereferences it, so that method must have
   * been called first.
   */
  LocalizedButton browseButton;


  public NovelSavePaneUI(LocationPane locationPane)
    {
    super(locationPane);

    browser.setUI(new AquaTileLocationBrowserUI(browser));
    upButton.setIcon(backArrowIcon);
    upButton.setBorderPainted(false);
    upButton.setContentAreaFilled(false);
    expandButton.setUI(new BevelButtonUI()
      {
      protected int getPreferredHeight()
        {
        return 0; //prevent this from getting too big
        }
      });
    TextContextualMenu.install(saveField);

    // Whether the name field shows depends on both the current location and the directory mode, so
    // a change to either one refreshes it.
    locationPane.getLocationHistory().addChangeListener(new ChangeListener()
      {
      public void stateChanged(ChangeEvent e)
        {
        updateNameField();
        }
      });
    locationPane.addPropertyChangeListener("directory", new PropertyChangeListener()
      {
      public void propertyChange(PropertyChangeEvent evt)
        {
        updateNameField();
        }
      });
    // Sets the initial state before any change event arrives.
    updateNameField();

    locationPane.getLocationHistory().addChangeListener(NovelOpenPaneUI.restrictedChangeListener);
    }

  /**
   * Gives each added panel a unique card key; this class never removes those cards, so the counter
   * only grows.
   */
  private int panelCtr = 0;
  /**
   * A null panel switches back to the browser card. Otherwise the panel is added as a new card and
   * shown: the first call uses key "panel0", the next "panel1".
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

  /**
   * Placed in the same grid cell as saveField by populateUpperPanel; updateNameField makes exactly
   * one of the two visible.
   */
  private LocalizedLabel currentDirectoryLabel = new LocalizedLabel("NovelSavePaneUI.CurrentDirectory");

  /**
   * Placeholder mode that commitButtonPressed always replaces before it checks anything.
   */
  private static final int VALIDATE_UNDEFINED = -1;

  /**
   * LOCATION checks the named child for an existing target, NONE skips every prompt, and
   * INDEX_HTML checks for an index.html inside the chosen directory.
   */
  private static final int VALIDATE_LOCATION = 0;
  private static final int VALIDATE_NONE = 1;
  private static final int VALIDATE_INDEX_HTML = 2;

  /**
   * Only a directory save on an FTP location hides the field; there the target is the location
   * itself, not a named child.
   */
  private void updateNameField()
    {
    IOLocation loc = locationPane.getLocationHistory().getLocation();
    if(loc instanceof FTPLocation && locationPane.isDirectory())
      {
      saveField.setVisible(false);
      currentDirectoryLabel.setVisible(true);
      }
    else
      {
      saveField.setVisible(true);
      currentDirectoryLabel.setVisible(false);
      }
    }

  /**
   * Adds one condition to the parent's rule: Save stays off while a custom panel is showing.
   */
  protected void updateCommitButton()
    {
    super.updateCommitButton();
    commitButton.setEnabled(commitButton.isEnabled() && !customComponentShowing);
    }

  /**
   * With the field hidden there is no child name to resolve, so the current location is returned
   * unchanged.
   */
  public IOLocation getSaveLocation() throws IOException
    {
    if(!saveField.isVisible())
      return locationPane.getLocationHistory().getLocation();
    else
      return super.getSaveLocation();
    }

  /**
   * Returning false keeps the dialog open and true accepts the save. The parent's check must pass
   * before any replace prompt is shown.
   */
  protected boolean commitButtonPressed()
    {
    boolean accepted = super.commitButtonPressed();
    if(!accepted) return false;

    try
      {
      IOLocation currentLoc = null;

      // Only an explicit Boolean.FALSE in this client property turns the prompts off. A null or
      // TRUE value leaves the mode to be chosen from the field's visibility below.
      Boolean validateFlag = (Boolean) locationPane.getClientProperty("validateNewFile");
      int validate;
      if(validateFlag!=null && !validateFlag)
        validate = VALIDATE_NONE;
      else
        validate = VALIDATE_UNDEFINED;

      String fileName;
      IOLocation newFile;

      // Visible field: the target is the named child of the current folder. Hidden field: the
      // target is the current folder itself.
      if(saveField.isVisible())
        {
        if(validate==VALIDATE_UNDEFINED)
          validate = VALIDATE_LOCATION;
        fileName = getNewFileName();
        currentLoc = locationPane.getLocationHistory().getLocation();
        newFile = currentLoc.getChild(fileName);
        }
      else
        {
        if(validate==VALIDATE_UNDEFINED)
          validate = VALIDATE_INDEX_HTML;

        newFile = locationPane.getLocationHistory().getLocation();
        fileName = newFile.getName();
        }

      // Assumes the pane is hosted in a Dialog, which becomes the owner of the prompts.
      Dialog dialog = (Dialog)SwingUtilities.getWindowAncestor(locationPane);
      if(validate==VALIDATE_INDEX_HTML)
        {
        boolean cancel = false;
        boolean tryAgain = false;

        // As the text chosen below shows, -1 means absent, 1 means index.html is a file and 0
        // means it is a directory.
        int containsResult = newFile.contains("index.html");
        if(containsResult!=-1)
          {
          IOLocation indexLocation = newFile.getChild("index.html");

          boolean canWrite = indexLocation.canWrite();
          String containsText = containsResult==1? "contains as file" : containsResult==0? "contains as directory" : "unrecognized ("+containsResult+")";
          System.out.println(containsText+" canWrite = "+canWrite);
          // Only a writable file offers replacement; a directory or a read-only file goes to the
          // error prompt.
          if(containsResult==1 && canWrite)
            {                      
            String errorMessage = strings.get("IO.ReplaceFileMessage1")+indexLocation.getName()+strings.get("IO.ReplaceFileMessage2");
            int choice = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.CANCEL_NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));

            // A choice of 0 or less cancels the whole dialog, 1 goes back to the name, and
            // anything higher falls through and accepts the save.
            if(choice<=0)
              cancel = true;
            else if(choice==1)
              tryAgain = true;
            }
          else  //"index.html" is a directory or can't be written
            {
            String errorMessage = strings.get("IO.ReplaceFileErrorMessage1")+indexLocation.getName()+strings.get("IO.ReplaceFileErrorMessage2");
            int choice = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));

            // This prompt has no overwrite path: a negative choice cancels and any other choice
            // goes back to the name.
            if(choice<0)
              cancel = true;
            else
              tryAgain = true;
            }
          }

        if(cancel)
          {
          // Deferred so that the cancel click runs after this handler has returned false.
          SwingUtilities.invokeLater(new Runnable()
            {
            public void run()
              {
              cancelButton.doClick();
              }
            });
          return false;
          }
        else if(tryAgain)
          {
          // Returning false with the name selected keeps the dialog open so another name can be
          // entered.
          selectName(true);
          return false;
          }
        }
      else if(newFile.exists() && validate==VALIDATE_LOCATION) //ask whether the existing target should be replaced
        {
        boolean cancel = false;
        boolean tryAgain = false;

        // Four cases pair the existing target's kind with the save mode. Only a match (file over
        // file, or directory over directory) with a writable target lets the user replace it; a
        // mismatch can only retry or cancel.
        if(!treatAsDirectory(newFile) && !locationPane.isDirectory()) //the existing target is a file and we are saving a file
          {
          if(newFile.canWrite())
            {
            String errorMessage = strings.get("IO.ReplaceFileMessage1")+fileName+strings.get("IO.ReplaceFileMessage2");
            int choice = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.CANCEL_NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));

            if(choice<=0)
              cancel = true;
            else if(choice==1)
              tryAgain = true;
            }
          else
            {
            String errorMessage = strings.get("IO.ReplaceFileErrorMessage1")+fileName+strings.get("IO.ReplaceFileErrorMessage2");
            int choice = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));

            if(choice<0)
              cancel = true;
            else
              tryAgain = true;
            }
          }
        else if(treatAsDirectory(newFile) && locationPane.isDirectory()) //are we saving a directory over a directory?
          {
          if(newFile.canWrite())
            {
            String errorMessage = strings.get("IO.ReplaceDirectoryMessage1")+fileName+strings.get("IO.ReplaceDirectoryMessage2");
            int choice = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.CANCEL_NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));

            if(choice<=0)
              cancel = true;
            else if(choice==1)
              tryAgain = true;
            }
          else
            {
            String errorMessage = strings.get("IO.ReplaceDirectoryErrorMessage1")+fileName+strings.get("IO.ReplaceDirectoryErrorMessage2");
            int choice = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));

            if(choice<0)
              cancel = true;
            else
              tryAgain = true;
            }
          }
        else if(treatAsDirectory(newFile) && !locationPane.isDirectory())  //are we trying to save a file over top of a directory?
          {
          String errorMessage = strings.get("IO.ReplaceDirectoryErrorMessage1")+fileName+strings.get("IO.ReplaceDirectoryErrorMessage2");
          int choice = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));

          if(choice<0)
            cancel = true;
          else
            tryAgain = true;
          }
        else if(!treatAsDirectory(newFile) && locationPane.isDirectory())
          {
          String errorMessage = strings.get("IO.ReplaceFileErrorMessage1")+fileName+strings.get("IO.ReplaceFileErrorMessage2");
          int choice = MessageDialog.showQuestionDialog(dialog, errorMessage, MessageDialog.NO_YES_OPTIONS, strings.get("IO.FilenameErrorTitle"));

          if(choice<0)
            cancel = true;
          else
            tryAgain = true;
          }

        if(cancel)
          {
          SwingUtilities.invokeLater(new Runnable()
            {
            public void run()
              {
              cancelButton.doClick();
              }
            });
          return false;
          }
        else if(tryAgain)
          {
          selectName(true);
          return false;
          }
        }
      // Reached only when no prompt stopped the save. currentLoc stays null when the name field is
      // hidden, so a directory-target save records no recent folder.
      sidebar.saveSidebarDirectories();
      if(currentLoc instanceof FileLocation)
        {
        FileLocation fl = (FileLocation)currentLoc;
        RecentDocumentList.get("savedFolders").documentOpened(fl.getFile());
        lastDirectoryShown = fl.getFile();
        }
      return true;
      }
    catch(IOException e)
      {
      e.printStackTrace();
      return false;
      }
    }

  /**Distinguishes locations that should be treated as directories from those that should not.  A K12ShareProjectLocation whose extension ends in ".pdf" or ".mov" is treated as a file.

  @return true if the given location should be treated like a directory
  */
  private boolean treatAsDirectory(IOLocation newFile)
    {
    // For example, a project location with extension "report.pdf" counts as a file even if its own
    // isDirectory would say otherwise.
    if(newFile instanceof K12ShareProjectLocation)
      {
      String extension = ((K12ShareProjectLocation)newFile).getExtension();
      if(extension.endsWith(".pdf") || extension.endsWith(".mov"))
        return false;
      }
    return newFile.isDirectory();
    }

  protected JComponent[] getLeftFooterControls()
    {
    // Built once and reused on later calls, so its listener is never added twice.
    if(browseButton==null)
      {
      browseButton = new LocalizedButton("NovelFileChooser.Browse");
      browseButton.addActionListener(new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
          {
          browseForFile();
          }
        });
      }
    return new JComponent[] {newFolderButton, browseButton};
    }


  /**  Shows the file browsing dialog and commits the selected file, if any.
  */
  public void browseForFile()
    {
    // A null result means the native dialog was cancelled, and nothing changes.
    Window parent = SwingUtilities.getWindowAncestor(locationPane);
    File file = getBrowsedFile(parent);
    if(file==null) return;

    //change the location UI to the selected file directory
    locationPane.getLocationHistory().append(new FileLocation(file.getParentFile()));
    // Moves to the chosen folder and fills in the name, then clicks Save so the same replace
    // checks in commitButtonPressed apply to the native choice.
    saveField.setText(file.getName());

    commitButton.doClick();
    }

  public File getBrowsedFile(Window owner)
    {
    // The current field text seeds the native dialog; the suffix is passed only for file saves.
    SaveLocationPane savePane = (SaveLocationPane) locationPane;
    String suffix = savePane.getSuffix();

    String title = Strings.Get("IO.DefaultSaveFileDialogTitle");
    File file;
    if(savePane.isDirectory())
      file = MiscFileDialog.saveFolderDialog(null, owner, title, saveField.getText());
    else
      file = MiscFileDialog.saveFileDialog(null, owner, title, saveField.getText(), suffix);
    return file;
    }

  protected void setExpanded(boolean b)
    {
    // The Browse button is shown only while the pane is expanded.
    super.setExpanded(b);
    browseButton.setVisible(b);
    }

  protected String getNewFolderName()
    {
    return getNewFolderName(locationPane);
    }

  /**Prompts the user for a new folder that should be created in the given LocationPane's current directory

  @return  the user's chosen folder name, or null if the user canceled the request
  */
  public static String getNewFolderName(LocationPane locationPane)
    {
    // Walks up the owner chain to the nearest Frame to parent the prompt; frame stays null when no
    // Frame is found.
    Frame frame = null;
    Window parent = SwingUtilities.getWindowAncestor(locationPane);
    while(frame==null && parent!=null)
      {
      if(parent instanceof Frame)
        frame = (Frame)parent;
      parent = parent.getOwner();
      }

    JButton create = DialogFooter.createOKButton();
    create.setText(Strings.Get("NovelSavePaneUI.create"));
    JButton cancel = DialogFooter.createCancelButton(true);
    cancel.setText(Strings.Get("Cancel"));
    String name = JVM.isMac? Strings.Get("NovelSavePaneUI.macNewFolderName") : Strings.Get("NovelSavePaneUI.newFolderName");
    JTextField textField = new LocalizedTextField(name);
    JPanel content = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(3,3,3,3);
    content.add(new LocalizedLabel("NovelSavePaneUI.newFolderPrompt"), constraints);
    constraints.gridy++;
    content.add(textField, constraints);

    // Transparent fixed-size filler for the footer's left side.
    JPanel fluff = new JPanel();
    fluff.setPreferredSize(new Dimension(50,5));
    fluff.setOpaque(false);
    DialogFooter footer = new DialogFooter(new JComponent[] {fluff}, new JComponent [] {create, cancel}, true, create);
    QDialog dialog = new QDialog(frame, Strings.Get("NovelSavePaneUI.newFolderDialogTitle"), null, content, footer, true);
    dialog.pack();
    dialog.setModal(true);
    Window parentWindow = SwingUtilities.getWindowAncestor(locationPane);
    if(parentWindow!=null)
      dialog.setLocationRelativeTo(parentWindow);

    // The dialog is modal, so this call blocks until it closes and the text is read afterwards.
    dialog.setVisible(true);

    name = textField.getText();
    // Only the create button yields a name; the cancel button or closing the dialog returns null.
    if(dialog.getSelectedButton()==create)
      {
      IOLocation directory = locationPane.getLocationHistory().getLocation();
      // -1 means nothing by that name exists yet. If "New Folder" is already there, a warning is
      // shown instead.
      if(directory.contains(name)==-1)
        return name;
      else
        {
        //a file or folder already exists with this name
        String msg = strings.get("NovelLocationUI.ExistingDirectoryMessage", name);
        String title = strings.get("NovelLocationUI.ExistingDirectoryTitle");
        int choice;

        if(parentWindow instanceof Frame)
          choice = MessageDialog.showQuestionDialog((Frame)parentWindow, msg, MessageDialog.CANCEL_OK_OPTIONS, title);
        else
          choice = MessageDialog.showQuestionDialog((Dialog)parentWindow, msg, MessageDialog.CANCEL_OK_OPTIONS, title);

        // Choice 0 aborts by exception. Any other choice calls this method again, which opens a
        // fresh prompt with the default name, one nested call per retry.
        if(choice==0)
          throw new UserCancelledException(); //aborts the new folder request
        return getNewFolderName(locationPane); //prompt again
        }
      }
    return null;
    }

  public void installUI(JComponent component)
    {
    // Runs after the parent installs its components, because the lines below configure them.
    super.installUI(component);
    sidebar.syncSidebarToSelectedDirectory();
    // Paired with the removal in uninstallUI.
    locationPane.getGraphicCache().addExceptionHandler(exceptionListener);

    // Fixes the width at 180 while keeping the natural height; with the minimum set equal, the box
    // will not shrink.
    comboBox.setPreferredSize(new Dimension(180, comboBox.getPreferredSize().height));
    comboBox.setMinimumSize(comboBox.getPreferredSize());
    comboBox.setToolTipText(strings.get("NovelSavePaneUI.ComboBoxTip"));
    expandButton.setToolTipText(strings.get("NovelSavePaneUI.ExpandButtonTip"));
    newFolderButton.setToolTipText(strings.get("NovelSavePaneUI.NewFolderTip"));
    saveField.setToolTipText(strings.get("NovelSavePaneUI.SaveFieldTip"));
    upButton.setToolTipText(strings.get("NovelSavePaneUI.UpButtonTip"));

    saveLabel.setText(strings.get("NovelSavePaneUI.SaveAsLabel"));
    newFolderButton.setText(strings.get("NovelSavePaneUI.NewFolder"));
    commitButton.setText(strings.get("NovelSavePaneUI.SaveButton"));
    cancelButton.setText(strings.get("NovelSavePaneUI.CancelButton"));

    // Clears any fixed sizes so the two buttons are normalized from their natural sizes.
    commitButton.setPreferredSize(null);
    cancelButton.setPreferredSize(null);
    DialogFooter.normalizeButtons(new JButton[] {commitButton, cancelButton});

    Inspector.standardize(comboBox);
    // Wraps the existing renderers rather than replacing them.
    comboBox.setRenderer(new LocalizedRenderer(comboBox.getRenderer()));
    LocationBrowserUI browserUI = browser.getUI();
    // Only the tile browser exposes a JList whose renderer can be wrapped.
    if(browserUI instanceof TileLocationBrowserUI)
      {
      JList list = ((TileLocationBrowserUI)browserUI).getList();
      list.setCellRenderer(new LocalizedRenderer(list.getCellRenderer()));
      }
    }

  public void uninstallUI(JComponent c)
    {
    super.uninstallUI(c);
    locationPane.getGraphicCache().removeExceptionHandler(exceptionListener);
    }

  protected void updateUpButton()
    {
    // The preference controls visibility, with true as the default.
    upButton.setVisible(PreferenceManager.roaming.getBoolean("filechooser.open.displayUpButton", true));
    super.updateUpButton();
    // After the parent's rule, the button can only be disabled further, never enabled: it is
    // turned off when the parent location is restricted.
    if(upButton.isEnabled())
      {
      IOLocation loc = locationPane.getLocationHistory().getLocation();

      boolean isRestricted = false;
      isRestricted = NovelOpenPaneUI.isRestricted(loc.getParent());
      upButton.setEnabled(!isRestricted);
      }
    }

  /**Loads the path of the current location into the combo box on a background thread.*/
  protected void updateComboBox()
    {
    comboBox.setVisible(PreferenceManager.roaming.getBoolean("filechooser.open.displayComboBox", true));

    // Raised around every programmatic change to the box and lowered in finally, so the count
    // stays balanced even when an exception is thrown.
    adjustingComboBox++;
    try
      {
      comboBox.removeAllItems();
      comboBox.setEnabled(false);
      final IOLocation current = locationPane.getLocationHistory().getLocation();
      // LoadPathThread fills this vector in the background; each change schedules a full rebuild
      // of the box on the event thread.
      final WatchableVector comboBoxItems = new WatchableVector();
      comboBoxItems.addListDataListener(new ListDataListener()
        {
        public void contentsChanged(ListDataEvent e)
          {
          SwingUtilities.invokeLater(new Runnable()
            {
            public void run()
              {
              if(locationPane.getLocationHistory().getLocation() != current) return; //current has changed

              adjustingComboBox++;
              try
                {
                comboBox.removeAllItems();
                for(int i = 0; i<comboBoxItems.size(); i++)
                  {
                  IOLocation item = (IOLocation)comboBoxItems.get(i);
                  comboBox.addItem(item);
                  }
                // The box is enabled only once at least one path item has arrived.
                comboBox.setEnabled(comboBox.getItemCount()>0);
                }
              finally
                {
                adjustingComboBox--;
                }
              }
            });
          }

        // Additions and removals trigger the same full rebuild.
        public void intervalAdded(ListDataEvent e)
          {
          contentsChanged(e);
          }

        public void intervalRemoved(ListDataEvent e)
          {
          contentsChanged(e);
          }
        });
      // Started only after the listener is attached, so no update from the thread is missed.
      Thread thread = new LoadPathThread(current, comboBoxItems);
      thread.start();
      }
    finally
      {
      adjustingComboBox--;
      }
    }

  public NovelSidebar getSidebar()
    {
    return sidebar;
    }

  protected void populateLowerPanel(JPanel lower)
    {    
    // Builds the layout: up button and combo box in a row across the top, the sidebar on the left
    // stretching vertically, and the card panel filling the rest.
    contentLayout = new CardLayout();
    contentPanel = new JPanel(contentLayout);

    sidebar = new NovelSidebar(locationPane);
    
    // upButton and comboBox share the same row
    JPanel upperControlRow = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;  constraints.gridy = 0;
      constraints.weightx = 0;
      constraints.weighty = 1;
    upperControlRow.add(upButton, constraints);
      constraints.gridx++;
    upperControlRow.add(comboBox, constraints);

    lower.setLayout(new GridBagLayout());
    constraints = new GridBagConstraints();
      constraints.gridx = 0;  constraints.gridy = 0;
      constraints.weighty = 0;
      constraints.weightx = 1;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.insets = new Insets(5,5,5,5);
    lower.add(upperControlRow, constraints);
      // The sidebar row takes all the extra height, and only the content panel takes extra width.
      constraints.weightx = 0;
      constraints.weighty = 1;
      constraints.gridy++;
      constraints.gridwidth = 1;
      constraints.fill = GridBagConstraints.VERTICAL;
    lower.add(sidebar, constraints);
      constraints.weightx = 1;
      constraints.gridx++;
      constraints.fill = GridBagConstraints.BOTH;
    lower.add(contentPanel, constraints);

    browser.setPreferredSize(new Dimension(320,240));
    browser.setMinimumSize(new Dimension(300, 200));
    // Registered under "browser", the key showPanel(null) uses to switch back.
    contentPanel.add(browser, "browser");
    }

  protected void populateUpperPanel(JPanel upper)
    {
    upper.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.insets = new Insets(3,3,3,3);
    upper.add(saveLabel, constraints);

    constraints.gridx++;
    constraints.anchor = GridBagConstraints.WEST;
    upper.add(saveField, constraints);

    // The constraints are unchanged from the line above, so the label shares saveField's cell;
    // only one of the two is visible at a time.
    upper.add(currentDirectoryLabel, constraints);

    constraints.gridx++;
    constraints.fill = GridBagConstraints.NONE;
    upper.add(expandButton, constraints);

    // Pinned to its preferred size so the field does not collapse when space is tight.
    saveField.setMinimumSize(saveField.getPreferredSize());
    }

  /**@return true*/
  protected boolean isNewFolderOpened()
    {
    return true;
    }

  /**
   * Tries in order: the last folder saved to, the publish preference, the documents folder, and
   * then the first sidebar entry of type "file" that exists.
   */
  public IOLocation getDefaultDirectory()
    {
    File file = lastDirectoryShown;
    if(file==null || !file.exists())
      file = PreferenceManager.roaming.getFile("filechooser.publish.directory", null);
    if(file!=null && file.exists())
      return new FileLocation(file);

    file = new File(SystemConfiguration.mydocuments);
    if(file.exists())
      return new FileLocation(file);

    SidebarLocation[] locs = sidebar.getSidebarLocations();
    for(int i = 0; i<locs.length; i++)
      if("file".equals(locs[i].getType()))
        {
        try
          {
          FileLocation loc = (FileLocation) locs[i].createIOLocation(null);
          // Sidebar entries that do not exist, or that throw while being created, are skipped.
          if(!loc.exists()) continue;
          return loc;
          }
        catch(IOException e)
          {
          }
        }

    System.err.println("no default directory was identified");
    // The last fallback returns the documents folder even when it does not exist.
    return new FileLocation(new File(SystemConfiguration.mydocuments));
    }
  }
