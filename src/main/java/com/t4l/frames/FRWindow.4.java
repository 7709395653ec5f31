package com.t4l.frames;
import com.t4l.OSTricks;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.exit.ExitManager;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.ResourceMenuItem;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.print.PrintPageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.ReorderAction;
import com.t4l.window.WindowMenu;
import java.awt.GridLayout;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

/**
 * The main application window.
 */
public class FRWindow extends ApplicationFrame
  implements PreferenceHandler
{
   JMenuBar mb = new JMenuBar();

   FRActions actions = new FRActions(true, actionListener);
   FRSelectionModel selectionModel;
   FRDocumentEditor docEditor;

   FRPreview vcp;
   FRFrameTree frameTree;
   FRInspector inspector;
   FRStoryboard storyboard;

   FRLibraryPanel library;

   LocalizedMenu optionsMenu = new LocalizedMenu(Strings.getDefaultStrings(), "OptionsMenuName");
   
   LocalizedMenuItem
      newItem,
      openItem,
      closeItem,
      revertItem,
      saveItem,
      saveAsItem,
      printItem,
      printStoryboardItem,
      makeItem,
      batchItem,
      chromaItem,
      
      collapseItem,
      expandItem;

   LocalizedMenu recentDocMenu;

   public LocalizedCheckBoxMenuItem
      showRulersItem,
      showGuidesItem;

   LocalizedCheckBoxMenuItem
      snapGuidesItem,
      lockGuidesItem;

   LocalizedMenuItem
      clearGuidesItem,
      cropToGuidesItem; 

   LocalizedMenuItem
      undoItem,
      redoItem;

   public LocalizedMenuItem
      cutItem,
      copyItem,
      pasteItem,
      selectAllItem,
      selectSimilarItem,
      deleteItem,
      duplicateItem;

   LocalizedMenuItem unselectItem;

   public LocalizedCheckBoxMenuItem fillHandlesItem, nodeHandlesItem;


   LocalizedMenu editMenu;

   LocalizedMenu frameMenu;

   LocalizedMenu zoomMenu = new LocalizedMenu("ApplicationFrame.ZoomMenu");

   LocalizedMenuItem
      zoomItem_25 = new LocalizedMenuItem("25%"),
      zoomItem_50 = new LocalizedMenuItem("50%"),
      zoomItem_100 = new LocalizedMenuItem("100%"),
      zoomItem_200 = new LocalizedMenuItem("200%"),
      zoomItem_500 = new LocalizedMenuItem("500%"),
      zoomItem_1000 = new LocalizedMenuItem("1000%"),
      zoomItem_TOFIT = new LocalizedMenuItem("ApplicationFrame.ZoomToFitMenu");

   LocalizedMenu fileMenu = new LocalizedMenu("FileMenuName");
   LocalizedMenu viewMenu = new LocalizedMenu("ViewMenuName");
   LocalizedMenu helpMenu = new LocalizedMenu("HelpMenuName");

   ViewMenuListener viewMenuListener = new ViewMenuListener();

   /**
    * Needs the inspector to exist already. A 1x1 GridLayout stretches the editor's single panel to
    * fill the bordered panel. The panel is tinted the same darkened color as the border so both
    * look alike.
    */
   private JPanel buildDurationEditorPanel()
   {
      FRCanvasDurationEditor durationEditor = inspector.getCanvasDurationEditor();
      JPanel durationPanel = new JPanel();
      durationPanel.setLayout(new GridLayout(1, 1));
      durationPanel.setBorder(new RoundedBorder(MiscAWT.getDarkenedBackgroundColor(), 1));
      durationPanel.add(durationEditor.getStaticPanel());
      MiscAWT.tintPanel(durationEditor.getStaticPanel(), MiscAWT.getDarkenedBackgroundColor());
      durationEditor.getStaticPanel().setBackground(MiscAWT.getDarkenedBackgroundColor());
      return durationPanel;
   }

   /**
    * Prints only the current canvas. Any failure is printed to the console and the dialog is not
    * shown.
    */
   private void doPrint()
   {
      try
      {
         Paintable r[] = { getCanvas() };
         Print.resetPrefs();
         PrintPageDialog ppd = new PrintPageDialog(this, r, PrintPageDialog.Mode.PAGE_SCALE);
         ppd.setVisible(true);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }
   
   static Class class$com$t4l$visual$VisualCanvas;

   
   /**
    * Collects every storyboard node that has a VisualCanvas somewhere below it and prints those
    * nodes in one dialog. The list is walked twice: once to count, so the array has exactly the
    * right size, and once to fill it. Both passes must use the same test, or the fill pass can
    * overrun the array or leave null slots. An empty storyboard gives a zero-length array.
    */
   private void doPrintStoryboard()
   {
      try
      {
         // first count the storyboard nodes that contain a canvas, then collect them
         DocumentNode dn[] = storyboard.getDocumentNodeList();
         int ctr = 0;
         for(int i = 0; i < dn.length; i++)
         {
            DocumentNode node = dn[i];
            // The Class object is looked up once, cached in the static field and reused on later
            // calls.
            DocumentNode aCanvas = DocumentNodeUtils.findDescendantOfClass
               (node, class$com$t4l$visual$VisualCanvas == null ? (class$com$t4l$visual$VisualCanvas = class$("com.t4l.visual.VisualCanvas")) : class$com$t4l$visual$VisualCanvas, false);
            if (aCanvas != null)
               ctr++;
         }
         Paintable r[] = new Paintable[ctr];
         ctr = 0;
         for(int i = 0; i < dn.length; i++)
         {
            DocumentNode node = dn[i];
            DocumentNode aCanvas = DocumentNodeUtils.findDescendantOfClass
               (node, class$com$t4l$visual$VisualCanvas == null ? (class$com$t4l$visual$VisualCanvas = class$("com.t4l.visual.VisualCanvas")) : class$com$t4l$visual$VisualCanvas, false);
            if (aCanvas != null)
               r[ctr++] = (Paintable)node;
         }
         Print.resetPrefs();
         // Both page-format keys are written after the reset call and get the same value. Moving
         // them above the reset could let it replace them.
         PreferenceManager.roaming.setInt("print.pageformat.mode", 7);
         PreferenceManager.roaming.setInt("print.pageformat.mode.dialog", 7);
         PrintPageDialog ppd = new PrintPageDialog(this, r, PrintPageDialog.Mode.NONE);
         ppd.setVisible(true);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }
   
   /**
    * Builds every menu and installs the bar. It uses the preview, library and actions, so these
    * must be set up before it runs.
    */
   protected void initializeMenuBar()
   {
      JMenuItem i;

      editMenu =  new LocalizedMenu("EditMenuName");
      frameMenu = new LocalizedMenu("FrameMenuName");
      
      frameMenu.add(actions.makeMenuItem(actions.addFrameBlank, false));
      frameMenu.add(actions.makeMenuItem(actions.addFrameFile, true));
      frameMenu.add(actions.makeMenuItem(actions.addFrameFolder, true));
      frameMenu.addSeparator();
      frameMenu.add(actions.makeMenuItem(actions.addImage, true));
      frameMenu.add(actions.makeMenuItem(actions.addAudioFile, true));
      frameMenu.add(actions.makeMenuItem(actions.addText, false));
      frameMenu.addSeparator();
      frameMenu.add(actions.makeMenuItem(actions.stepNext, false));
      frameMenu.add(actions.makeMenuItem(actions.stepPrev, false));
      
      newItem = actions.makeMenuItem(actions.newAnimation, false);
      openItem = actions.makeMenuItem(actions.openAnimation, true);
      revertItem = actions.makeMenuItem(actions.revertAnimation, true);
      saveItem = actions.makeMenuItem(actions.saveAnimation, false);
      closeItem = actions.makeMenuItem(actions.closeAnimation, false);
      saveAsItem = actions.makeMenuItem(actions.saveAnimationAs, true);
      makeItem = actions.makeMenuItem(actions.makeAnimation, true);
      batchItem = actions.makeMenuItem(actions.openBatchConverter, true);
      chromaItem = actions.makeMenuItem(actions.doChromakeying, true);
      cropToGuidesItem = actions.makeMenuItem(actions.cropToGuides, false);
      
      recentDocMenu = new RecentDocumentMenu(this, this, 10);
      // This borrows closeItem's icon, so closeItem has to be created first. cropToGuidesItem,
      // expandItem and collapseItem borrow icons in the same way.
      recentDocMenu.setIcon(closeItem.getIcon());
      
      printItem = actions.makeMenuItem(actions.printMenu, true);
      printStoryboardItem = actions.makeMenuItem(actions.printStoryboardMenu, true);
      collapseItem = actions.makeMenuItem(actions.collapse, false);
      expandItem = actions.makeMenuItem(actions.expand, false);
      showRulersItem = new LocalizedCheckBoxMenuItem("Frames.showRulers");
      showGuidesItem = new LocalizedCheckBoxMenuItem("Frames.showGuides");
      snapGuidesItem = new LocalizedCheckBoxMenuItem("Frames.snapGuides");
      lockGuidesItem = new LocalizedCheckBoxMenuItem("Frames.lockGuides");
      clearGuidesItem= new LocalizedMenuItem("Frames.clearGuides");
      
      nodeHandlesItem = new LocalizedCheckBoxMenuItem("Frames.nodeHandles");
      fillHandlesItem = new LocalizedCheckBoxMenuItem("Frames.fillHandles");

      cropToGuidesItem.setIcon(clearGuidesItem.getIcon());

      zoomMenu.add(zoomItem_25);
      zoomMenu.add(zoomItem_50);
      zoomMenu.add(zoomItem_100);
      zoomMenu.add(zoomItem_200);
      zoomMenu.add(zoomItem_500);
      zoomMenu.add(zoomItem_1000);
      zoomMenu.addSeparator();
      zoomMenu.add(zoomItem_TOFIT);

      zoomItem_25.addActionListener(viewMenuListener);
      zoomItem_50.addActionListener(viewMenuListener);
      zoomItem_100.addActionListener(viewMenuListener);
      zoomItem_200.addActionListener(viewMenuListener);
      zoomItem_500.addActionListener(viewMenuListener);
      zoomItem_1000.addActionListener(viewMenuListener);
      zoomItem_TOFIT.addActionListener(viewMenuListener);
      
      showRulersItem.addItemListener(viewMenuListener);
      showGuidesItem.addItemListener(viewMenuListener);
      snapGuidesItem.addItemListener(viewMenuListener);
      lockGuidesItem.addItemListener(viewMenuListener);
      // Clear Guides goes to the general action listener, while the other guide and handle items
      // report to viewMenuListener.
      clearGuidesItem.addActionListener(actionListener);
      nodeHandlesItem.addItemListener(viewMenuListener);
      fillHandlesItem.addItemListener(viewMenuListener);
      
      // Handle display is switched off while the menus are built. The stored preferences are
      // applied at the end of this method.
      vcp.setShowNodeHandles(false);
      vcp.setShowPaintHandles(false);
      
      fileMenu.add(newItem);
      fileMenu.add(openItem);
      fileMenu.add(recentDocMenu);
      fileMenu.add(revertItem);
      fileMenu.add(closeItem);

      fileMenu.addSeparator();
      fileMenu.add(saveItem);
      fileMenu.add(saveAsItem);

      fileMenu.addSeparator();
      fileMenu.add(printItem);
      fileMenu.add(printStoryboardItem);

      fileMenu.addSeparator();
      fileMenu.add(makeItem);
      fileMenu.add(batchItem);

      // The Exit item and its separator are added only when an exit action is returned.
      Action exitAction = ExitManager.addExitHandler();
      if(exitAction != null)
      {
         fileMenu.addSeparator();
         LocalizedMenuItem exitItem = new LocalizedMenuItem(exitAction, Strings.getDefaultStrings(), "exit");
         exitItem.setIcon(closeItem.getIcon());
         fileMenu.add(exitItem);
      }

      viewMenu.add(zoomMenu);
      viewMenu.addSeparator();
      viewMenu.add(showRulersItem);
      viewMenu.addSeparator();
      viewMenu.add(showGuidesItem);
      viewMenu.add(snapGuidesItem);
      viewMenu.add(lockGuidesItem);
      viewMenu.add(clearGuidesItem);
      viewMenu.addSeparator();
      viewMenu.add(cropToGuidesItem);
      
      viewMenu.addSeparator();
      viewMenu.add(nodeHandlesItem);
      viewMenu.add(fillHandlesItem);
      
      viewMenu.addSeparator();
      viewMenu.add(collapseItem);
      viewMenu.add(expandItem);
      expandItem.setIcon(fillHandlesItem.getIcon());
      collapseItem.setIcon(fillHandlesItem.getIcon());
      
      library.addViewControls(viewMenu, true);
      
      undoItem = actions.makeMenuItem(actions.undo, false);
      redoItem = actions.makeMenuItem(actions.redo, false);
      copyItem= actions.makeMenuItem(actions.copy, false);
      cutItem = actions.makeMenuItem(actions.cut, false);
      pasteItem = actions.makeMenuItem(actions.paste, false);
      deleteItem = actions.makeMenuItem(actions.delete, false);
      duplicateItem = actions.makeMenuItem(actions.duplicate, false);
      selectAllItem = actions.makeMenuItem(actions.selectAll, false);
      selectSimilarItem = actions.makeMenuItem(actions.selectSimilar, false);
      unselectItem = actions.makeMenuItem(actions.unselect, false);

      editMenu.add(undoItem);
      editMenu.add(redoItem);

      editMenu.addSeparator();
      editMenu.add(cutItem);
      editMenu.add(copyItem);
      editMenu.add(pasteItem);
      editMenu.addSeparator();
      editMenu.add(deleteItem);
      editMenu.add(duplicateItem);
      editMenu.add(selectAllItem);
      editMenu.add(selectSimilarItem);
      editMenu.add(unselectItem);
      editMenu.addSeparator();
      editMenu.add(chromaItem);

      // The Preferences item is added only when the preference manager returns an action.
      Action prefAction = PreferenceManager.addPreferenceHandler(this);
      if(prefAction != null)
      {
         editMenu.addSeparator();
         i = actions.makeMenuItem(prefAction, true);
         editMenu.add(i);
      }

      ResourceMenuItem r = null;
      // The help item uses a different resource path key on Windows.
      if (OSTricks.usingWindows)
         r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHelpItem", "FRWindow.menuHelpPathWindows");
      else
         r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHelpItem", "FRWindow.menuHelpPath");
      helpMenu.add(r);
      r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHomePage", "FRWindow.menuHomePageURL");
      helpMenu.add(r);
      
      r = createCheckForUpdatesMenuItem
      	("FR", (int)Frames.getApplicationMajorVersion(), Frames.getApplicationVersion());
      helpMenu.add(r);

      helpMenu.addSeparator();

      FRRegistrar.global.getCode();
      LocalizedString aboutText = new LocalizedString.Complex()
      	.append(new LocalizedString.Basic(Strings.getDefaultStrings(), "AboutLine1",
      		new String[] { Float.toString(Frames.getApplicationVersion()), BuildInfo.buildNumber }))
      	.append("\n").append(Strings.getDefaultStrings(), "AboutLine2");
      LocalizedMenuItem aboutItem
      	= AboutDialogManager.createAboutMenuItem(this, (class$com$t4l$Tech4Learning == null ? (class$com$t4l$Tech4Learning = class$("com.t4l.Tech4Learning")) : class$com$t4l$Tech4Learning).getResource("frames/resources/fr_about.png"), FRRegistrar.global, Strings.getDefaultStrings(),
      		"AboutFRMenuItem", "AboutFRDialogTitle", aboutText);
      // The About item and the separator below it are added only if the manager returns one.
      if (aboutItem != null)
      {
      	helpMenu.add(aboutItem);
      	helpMenu.addSeparator();
      }
      r = new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success", "Recipes4SuccessURL", false);
      helpMenu.add(r);

      // Clears the icons on all Frame menu items. Separators show up as null entries, so they are
      // skipped.
      for (int a = 0; a < frameMenu.getItemCount(); a++)
      {
         if (frameMenu.getItem(a) != null)
         {
            i = frameMenu.getItem(a);
            i.setIcon(null);
         }
      }
      
      mb.add(fileMenu);
      // On Windows a 6-pixel strut is added between top-level menus. No strut follows the Help
      // menu.
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(editMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(viewMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(frameMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(optionsMenu);
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(WindowMenu.createJMenu(this));
      if (OSTricks.usingWindows)
         mb.add(Box.createHorizontalStrut(6));
      
      mb.add(helpMenu);

      setJMenuBar(mb);

      // Both handle options default to on when no preference is stored. The preview is then synced
      // to the checkbox state.
      nodeHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("node.handles", true));
      fillHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("fill.handles", true));
      vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
      vcp.setShowPaintHandles(fillHandlesItem.isSelected());
      
      new DebugMenu(mb);
   }

   /**
    * Builds a debug string from a tree path. For a two-level path it looks like "[pkg.Root
    * rootName, pkg.Child childName]". Every component must be a DocumentNode, or the cast throws.
    */
   public static String toString(TreePath p)
   {
      Vector v = new Vector();
      for(int a = 0; a < p.getPathCount(); a++)
      {
         Object obj = p.getPathComponent(a);
         v.add(obj.getClass().getName() + " " + ((DocumentNode)obj).getName());
      }
      return v.toString();
   }

   /**
    * Always returns false.
    */
   public boolean isResolvingFiles()
   {
      return false;
   }

   /**
    * Takes apart the selected VisualCanvasGroup: its children are moved to the group's tree
    * position, then the group is removed. If several groups are selected, only the last one in the
    * selection is used.
    */
   public void ungroup()
   {
      Object obj[] = selectionModel.getSelection();
      VisualCanvasGroup vcg = null;
      for(int a = 0; a < obj.length; a++)
         if (obj[a] instanceof VisualCanvasGroup)
            vcg = (VisualCanvasGroup)obj[a];

      // This is thrown outside the try block, so a selection with no group reaches the caller
      // instead of only being printed.
      if (vcg == null)
         throw new NullPointerException(Strings.Get("UngroupError1"));

      TreePosition tp = TreePosition.forNode(vcg);

      DocumentNode n[] = (DocumentNode[])vcg.getChildArray();

      try
      {
         // An empty group skips the reorder and is only removed.
         if (n.length > 0)
            docEditor.getActionManager().perform
            (new ReorderAction(docEditor,
                               n, tp, frameTree));

         RemoveAction a = new RemoveAction(docEditor, new DocumentNode[] { vcg });
         // The removal is marked transparent only when a reorder was performed just before it.
         a.setTransparent(n.length > 0);
         docEditor.getActionManager().perform(a);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   static Class class$com$t4l$Tech4Learning;

}
