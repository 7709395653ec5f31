/*
 * Offers lock and unlock commands for selected visual objects, from the object menu and from a
 * context menu. Both paths end in the static setLocked, which performs a SetLockAction through the
 * document editor's action manager. The context-menu path first selects the clicked object. A
 * document-manager listener calls updateComponents after each SetLockAction, and updateComponents
 * enables the menu items from isSelectionLocked and isSelectionUnlocked. The context-menu items
 * are created on the first context menu and reused afterwards.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetLockAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class LockEditor extends Editor
{
  /**
   * Shared by both object-menu items; any source other than lockItem unlocks.
   */
  ActionListener menuActionListener
    = new ActionListener(){
      public void actionPerformed(ActionEvent e)
      {
        if (e.getSource()==lockItem)
          setLocked(true);
        else
          setLocked(false);
      }
    };
    
  LocalizedMenuItem lockItem
    = new LocalizedMenuItem(Strings.getDefaultStrings(), "LockEditor.LockMenu");
  LocalizedMenuItem unlockItem
    = new LocalizedMenuItem(Strings.getDefaultStrings(), "LockEditor.UnlockMenu");
  /**
   * Created in updateContextualMenu and null until then, which updateEditorLocale checks before
   * using them.
   */
  LocalizedMenuItem lockContextualItem, unlockContextualItem;

  public void setLocked(boolean locked)
  {
     setLocked(getDocumentEditor(), locked);
  }

  /**
   * SetLockAction gets only the editor and the flag; if its constructor throws LockedException,
   * the error is printed and nothing is performed.
   */
  public static void setLocked(DocumentEditor docEditor, boolean locked)
  {
    SetLockAction action;
    try
    {
      action = new SetLockAction(docEditor, locked);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
      return;
    }
    docEditor.getActionManager().perform(action);
  }
  
  public LockEditor(ApplicationFrame appFrame)
  {
    super(appFrame);
    lockItem.addActionListener(menuActionListener);
    unlockItem.addActionListener(menuActionListener);
    getDocumentManager().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        if (e.getSource() instanceof SetLockAction)
          updateComponents();
      }
    });
  }


  /**
   * Adds a separator only when the menu already has entries; nothing is added when shouldShow is
   * false.
   */
  public void updateObjectMenu(JMenu menu)
  {
    if (! shouldShow())
      return;
    try
    {
      if (menu.getItemCount()>0)
        menu.addSeparator();
      menu.add(lockItem);
      menu.add(unlockItem);
    }
    catch(Exception e)
    {
      System.err.println("Error setting up lock menu options...");
      ErrorManager.println(e);
    }
  }


  public void updateEditorLocale(Locale l)
  {
    lockItem.updateLocale(l);
    unlockItem.updateLocale(l);
    if (lockContextualItem!=null)
    {
      lockContextualItem.updateLocale(l);
      unlockContextualItem.updateLocale(l);
    }
  }


  public JMenuItem getUnlockMenuItem()
  {
    return unlockItem;
  }
  
  public JMenuItem getLockMenuItem()
  {
    return lockItem;
  }
  
  public boolean acceptsSelection()
  {
    return acceptsLeadingSelection();
  }
  
  public boolean acceptsObject(DocumentNode obj)
  {
    return obj instanceof VisualComponent;
  }
  
  public JComponent[][] getComponents()
  {
    // no separate panel is used, just the menu items
    return new JComponent[][]{ new JComponent[0] };
  }
  
  public void updateComponents()
  {
    while(lockItem==null)
    {
      try{ Thread.sleep(50); } catch(Exception e){ Thread.yield(); }
    }
    // Lock is enabled unless some selected component is locked, and unlock only when one is. A
    // mixed selection of one locked and one unlocked shape disables lock and enables unlock. With
    // no document editor both checks return true, so both items are disabled.
    lockItem.setEnabled(! isSelectionLocked());
    unlockItem.setEnabled(! isSelectionUnlocked());
  }
  
  /**
   * The node last right-clicked, which the contextual listener selects before it changes the lock
   * state.
   */
  DocumentNode[] contextualArray=new DocumentNode[0];
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
  {
    contextualArray = new DocumentNode[]{clickedObject};
    // create menu items
    if (lockContextualItem==null)
    {
      lockContextualItem   = new LocalizedMenuItem(Strings.getDefaultStrings(), "LockEditor.LockMenu");
      unlockContextualItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "LockEditor.UnlockMenu");
      
      // register a simple action-listener
      ActionListener actionListener = new ActionListener(){
        public void actionPerformed(ActionEvent e)
        {
          Object src = e.getSource();
          // select the clicked object before changing its lock state
          select(contextualArray, false);
          if (src==lockContextualItem)
            setLocked(true);
          else
            setLocked(false);
        }
      };
      lockContextualItem.addActionListener(actionListener);
      unlockContextualItem.addActionListener(actionListener);
    }
    // update for selection:
    boolean canLock=false, canUnlock=false;

    SelectionModel selectionModel = getSelectionModel();
    
    // When the clicked node belongs to the selection, the items reflect the whole selection. Lock
    // is enabled if any member is unlocked and unlock if any is locked. Any non-member disables
    // both and ends the loop.
    if (selectionModel.contains(contextualArray))
    {
      DocumentNode[] selection = selectionModel.getSelection();
      for (int i = 0; i < selection.length; i++)
      {
        if (! (selection[i] instanceof VisualMember))
        {
          canUnlock=false;
          canLock=false;
          break; // not all selected objects can be locked
        }
        VisualMember member = (VisualMember)selection[i];
        if (member.isLocked())
          canUnlock=true;
        else
          canLock=true;
      }
    }
    else
    {
      
      // Otherwise only the clicked node is judged. It must be a VisualComponent for the cast, and
      // a non-member component leaves both items disabled.
      VisualComponent component =(VisualComponent)clickedObject;
      if (component instanceof VisualMember)
      {
	      canUnlock=component.isLocked();
	      canLock=!canUnlock;
      }
    }
    
    // A canvas click adds no items unless a subclass overrides showContextualItemsForCanvas to
    // return true.
    if ((!(clickedObject instanceof VisualCanvas))||showContextualItemsForCanvas())
    {
	    lockContextualItem.setEnabled(canLock);
	    unlockContextualItem.setEnabled(canUnlock);
	    if (menu.getComponentCount()>0)
	      menu.addSeparator();
	    menu.add(lockContextualItem);
	    menu.add(unlockContextualItem);
    }
  }    
  public boolean showContextualItemsForCanvas()
  {
    return false;
  }

  /**
   * True when any selected VisualComponent is locked, and also when there is no document editor;
   * an empty selection gives false.
   */
  public static boolean isSelectionLocked(DocumentManager docManager)
  {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null)
    {
      return true;
    }
    
    Object[] obj = docEditor.getSelectionModel().getSelection();
    if (obj.length==0)
      return false;
    boolean locked = false;
    for(int i=0; i<obj.length; i++)
      if (obj[i] instanceof VisualComponent && ((VisualComponent)obj[i]).isLocked())
        locked=true;
    return locked;
  }
  
  public boolean isSelectionLocked()
  {
    return isSelectionLocked(getDocumentManager());
  }

  /**
   * True when no selected VisualComponent is locked, which includes an empty selection and a
   * missing document editor.
   */
  public static boolean isSelectionUnlocked(DocumentManager docManager)
  {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null)
    {
      return true;
    }
    
    Object[] obj = docEditor.getSelectionModel().getSelection();
    boolean unlocked = true;
    for (int i = 0; i < obj.length; i++)
      if (obj[i] instanceof VisualComponent && ((VisualComponent)obj[i]).isLocked())
        unlocked = false;
    return unlocked;
  }
  
  public boolean isSelectionUnlocked()
  {
    return isSelectionUnlocked(getDocumentManager());
  }
  
}
