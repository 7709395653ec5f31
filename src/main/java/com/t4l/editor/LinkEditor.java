/*
 * Reads and edits the hyperlink settings of the visual objects selected in the current document
 * editor. The getters gather the links of the selected leaf objects through getLinks. They reduce
 * these to arrays of distinct delays, colors, types or targets. Each setter wraps the new value in
 * a SetLinkAction or SetValueAction and runs it through the editor's action manager. The action
 * covers the selection and all its descendants. Some setters first store the value as a default on
 * the document editor or canvas group. Some also stop early while a text box is being edited with
 * no text selected.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetLinkAction;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Action;

public abstract class LinkEditor extends Editor
{
  public LinkEditor(ApplicationFrame appFrame)
  {
    super(appFrame);
    // Listens to every action the document manager reports, but refreshes the components only for
    // a SetLinkAction, so link changes made from anywhere update the displayed values.
    getDocumentManager().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        Action action=(Action)e.getSource();
        if(action instanceof SetLinkAction)
        {
          updateComponents();
        }
      }
    });
    
  }
  
  /**
   * Returns the paint stored under "hyperlink.color" on the canvas group, which setLinkColor
   * writes; falls back to blue when the value is absent, is not a Paint, or the lookup throws.
   */
  protected java.awt.Paint getDefaultPaint()
  {
  	java.awt.Paint defaultColor=Color.blue;
    try
    {
    	Object dColor = appFrame.getCanvas().getCanvasGroup().getValue("hyperlink.color");
      if(dColor instanceof Paint)
        defaultColor=(java.awt.Paint)dColor;
    }
    catch(Exception ignored)
    {
    }
    return defaultColor;
  }
  /**
   * Same lookup as getDefaultPaint for "hyperlink.underline", defaulting to TRUE when the stored
   * value is missing or not a Boolean.
   */
  protected Boolean getDefaultUnderline()
  {
  	Boolean underline=Boolean.TRUE;
    try
    {
      Object value = appFrame.getCanvas().getCanvasGroup().getValue("hyperlink.underline");
      if(value instanceof Boolean)
        underline=(Boolean)value;
    }
    catch(Exception ignored)
    {
    }
    return underline;
  }
  /**
   * Collects the distinct links of the selected leaf objects in selection order, dropping
   * duplicates by equals. Returns an empty array when there is no editor or nothing is selected,
   * and selected objects that are not VisualMember are ignored.
   */
  public Hyperlink[] getLinks()
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return new Hyperlink[0];
    }

    Object[] sel = docEditor.getSelectionModel().getLeafObjects();
    if (sel==null || sel.length==0)
      return new Hyperlink[0];
    
    Vector list = new Vector();
    for(int i=0; i<sel.length; i++)
    {
      if (sel[i] instanceof VisualMember)
      {
        VisualMember member = (VisualMember)sel[i];
        
        // A member inside a button group is replaced by that group, so the button's links are read
        // as a whole instead of those of its part.
        VisualGroup group = member.getParentGroup(member);
        if (group!=null && group.isButton())
          member = group;
        
        // A scroll pane whose first child is a text box is replaced by that text box, so its text
        // links are found.
        if (member instanceof VisualScrollPane
          && ((VisualScrollPane)member).getChildAt(0) instanceof VisualTextBox)
          member = (VisualMember)((VisualScrollPane)member).getChildAt(0);
        
        // Only a text box that is not being edited uses VisualTextBox.getLinks; an editing text
        // box falls to the general VisualMember.getLinks below.
        if (member instanceof VisualTextBox
          && !((VisualTextBox)member).isEditing())
        {
          Hyperlink[] links = ((VisualTextBox)member).getLinks();
          for (int j=0; j<links.length; j++)
            if (! list.contains(links[j]))
              list.add(links[j]);
        }
        else
        {
          Hyperlink[] links = member.getLinks();
          for(int j=0; j<links.length; j++)
            if (list!=null && !list.contains(links[j]))
              list.add(links[j]);
        }
      }
    }

    return (Hyperlink[])list.toArray(new Hyperlink[list.size()]);
  }
  
  /**
   * Returns each distinct delay once, in first-seen order, compared as Float values. For example,
   * delays 2.0 active, 2.0 inactive and 0.5 inactive give [2.0] when activeDelaysOnly is true and
   * [2.0, 0.5] when it is false.
   */
  public float[] getLinkDelays(Hyperlink[] links, boolean activeDelaysOnly)
  {
    Vector list = new Vector();
    for (int i=0; i<links.length; i++)
    {
      Float delay = new Float(links[i].getDelay());
      if ((links[i].isDelayActive() || !activeDelaysOnly)
        && ! list.contains(delay))
      {
        list.add(delay);
      }
    }
    
    float[] array = new float[list.size()];
    for (int i=0; i<list.size(); i++)
      array[i] = ((Number)list.get(i)).floatValue();
    
    return array;
  }
  
  /**
   * Stores the delay as the editor's "linkDelay" value before the editing-mode check, so the value
   * is kept even when it is not applied to any object. Otherwise it is applied to the selection
   * and its descendants.
   */
  public void setLinkDelay(float newDelay, Object eventKey)
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return;
    }
    docEditor.set("linkDelay", new Float(newDelay));
    if (isInTextBoxEditingModeWithoutSelection())
    {
      return;
    }
    try
    {
      SetLinkAction action = new SetLinkAction(docEditor, getObjects(), "delay"
  , new Float(newDelay)
      , eventKey);
      // Asks the action to leave the current selection in place once it has run.
      action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e)
    {
      // A LockedException cancels the change; it is only printed and the method returns normally.
      e.printStackTrace();
    }
  }
  
  /**
   * Same flow as setLinkDelay for the "delay-active" property, storing the editor value under
   * "linkDelayActive".
   */
  public void setLinkDelayActive(boolean active)
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return;
    }
    docEditor.set("linkDelayActive", new Boolean(active));
    if (isInTextBoxEditingModeWithoutSelection())
    {
      return;
    }
    try
    {
      SetLinkAction action = new SetLinkAction(docEditor, getObjects(), "delay-active"
      , new Boolean(active)
      , eventKey);
      action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
    }
  }

  
  public Color[] getLinkColors()
  {
    return getLinkColors(getLinks());
  }
  
  /**
   * Links of TYPE_NONE and links without a color are skipped; the rest are deduplicated with equals.
   */
  public Color[] getLinkColors(Hyperlink[] links)
  {
    Vector list = new Vector();
    for (int i=0; i<links.length; i++)
    {
      if (links[i].getType()!=Hyperlink.TYPE_NONE)
      {
        Color color = links[i].getColor();
        if (color!=null && !list.contains(color))
          list.add(color);
      }
    }
    return (Color[])list.toArray(new Color[list.size()]);
  }

  /**
   * Unlike the delay and color setters, this stores no default and skips the text-box editing
   * check; the target is applied to the selection and descendants with no event key.
   */
  public void setLinkTarget(String linkTarget)
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return;
    }
      
    try
    {
      SetLinkAction action = new SetLinkAction(docEditor, getObjects(), "target", linkTarget, null);
      action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Uses SetValueAction under Links.LINK_PAGE_TRANSITION_IDX instead of a link property, passing
   * the index as its decimal string, for example 3 becomes "3".
   */
  public void setLinkPageTransitionIdx(int idx) {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return;
    }
      
    try
    {
      SetValueAction action = new SetValueAction(docEditor, getObjects(), Links.LINK_PAGE_TRANSITION_IDX, new String(idx+""), null);
      action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
    }
  }
  
  
  public int[] getLinkTypes()
  {
    return getLinkTypes(getLinks());
  }
  
  /**
   * Distinct link types in first-seen order; unlike getLinkColors, TYPE_NONE is included.
   */
  public int[] getLinkTypes(Hyperlink[] links)
  {
    Vector list = new Vector();
    for(int i=0; i<links.length; i++)
    {
      Integer type = new Integer(links[i].getType());
      if (type!=null
        && ! list.contains(type))
      {
        list.add(type);
      }
    }
    int[] array = new int[list.size()];
    for(int i=0; i<array.length; i++)
      array[i] = ((Integer)list.get(i)).intValue();
    return array;
  }
  
  /**
   * Distinct non-null targets of the links in the current selection, in first-seen order.
   */
  public String[] getLinkTargets()
  {
    Vector list = new Vector();
    Hyperlink[] links = getLinks();
    for (int i=0; i<links.length; i++)
    {
      String target = links[i].getTarget();
      if (target!=null && ! list.contains(target))
        list.add(target);
    }
    return (String[])list.toArray(new String[list.size()]);
  }
  
  /**
   * Writes the color to the canvas group before the editing-mode check, so getDefaultPaint returns
   * it afterwards even when false is returned. Returns true whenever the action was attempted,
   * including when it threw LockedException.
   */
  public boolean setLinkColor(Color foreground, Object eventKey)
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return false;
    }
    appFrame.getCanvas().getCanvasGroup().setValue("hyperlink.color", foreground);
    if (isInTextBoxEditingModeWithoutSelection())
    {
      return false;
    }
    try
    {
      SetLinkAction action = new SetLinkAction(docEditor, getObjects(), "color", foreground, eventKey);
      action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
    }
    return true;
  }
  
  /**
   * Expands the selection into the objects a link action applies to: the selection's leaf objects
   * followed, depth-first, by all their descendants, each listed once. Every node reached must be
   * a VisualComponent for the final array copy to succeed.
   */
  protected VisualComponent[] getObjects()
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return new VisualComponent[0];
    }
    DocumentNode[] nodes = docEditor.getSelectionModel().getSelection();

    nodes = DocumentNodeUtils.filterLeafObjects(nodes);
    
    Vector list = new Vector();

    for (int i=0; i<nodes.length; i++)
      addToList(list, nodes[i]);
    return (VisualComponent[])list.toArray(new VisualComponent[list.size()]);
  }

  /**
   * Pre-order walk: a node already in the list is not added again, but its children are still
   * visited.
   */
  private void addToList(Vector list, DocumentNode node)
  {
    if (! list.contains(node))
      list.add(node);
    for(int i=0; i<node.getChildCount(); i++)
      addToList(list, node.getChildAt(i));
  }

  /**
   * Unlike setLinkDelay and setLinkColor, no default is stored; returns false when there is no
   * editor or a text box is being edited without a text selection.
   */
  public boolean setLinkUnderline(boolean underline)
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return false;
    }

    if (isInTextBoxEditingModeWithoutSelection())
      return false;
    try
    {
      SetLinkAction action = new SetLinkAction(docEditor, getObjects(), "underline", new Boolean(underline), eventKey);
      action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
    }
    return true;
  }

  /**
   *
   * @param object Object | Hyperlink
   * @return false if there is no document editor or a text box is being edited without a text selection, otherwise true
   */
  public boolean setLink(Object object)
  {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null)
    {
      return false;
    }

    // A null link is stored and applied as the empty string.
    if (object==null)
      object = "";

    // store the link in the document editor
    if (object instanceof Hyperlink)
      docEditor.set("link", ((Hyperlink)object).getObject());
    else
      docEditor.set("link", object);

    if (isInTextBoxEditingModeWithoutSelection())
      return false;

    try
    {
      SetLinkAction action;
      // A Hyperlink sets all its values at once through getValues; any other object replaces only
      // the "object" property.
      if (object instanceof Hyperlink)
      {
        Hyperlink link = (Hyperlink)object;
        action = new SetLinkAction(docEditor, getObjects(), link.getValues(), null);
      }
      else
      {
      	action = new SetLinkAction(docEditor, getObjects(), "object", object, null);
      }
      action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Searches the whole canvas tree, not only the selection; with no canvas the answer is false.
   */
  private boolean isInTextBoxEditingModeWithoutSelection()
  {
    VisualCanvas canvas = appFrame.getCanvas();
    if (canvas == null)
      return false;
    for (int i = 0; i < canvas.getChildCount(); i++)
    {
      DocumentNode node = canvas.getChildAt(i);
      if (isInTextBoxEditingModeWithoutSelection(node))
        return true;
    }
    return false;
  }

  /**
   *
   * @param node  node to be checked for editing mode
   * @return  true, if node is or has a sub-node that is a text box being edited without a text selection
   */
  private boolean isInTextBoxEditingModeWithoutSelection(DocumentNode node)
  {
    if (node instanceof VisualTextBox)
    {
      VisualTextBox textBox = (VisualTextBox)node;
      // An editing text box settles the result for its own subtree; its children are not examined.
      if (textBox.isEditing())
      {
        int[] selection = textBox.getSelection();
        // The second entry of the selection is -1 or equal to the first when no text range is
        // selected. For example {4, 4} and {4, -1} count as no selection, while {2, 7} is a
        // selection.
        if (selection[1] != -1 && selection[1] != selection[0])
          return false;
        return true;
      }
    }

    for (int i = 0; i < node.getChildCount(); i++)
    {
      DocumentNode child = node.getChildAt(i);
      if (isInTextBoxEditingModeWithoutSelection(child))
        return true;
    }

    return false;
  }

  
  /**
   * Accepts text boxes, shapes and other VisualComponent objects, but not the canvas or a
   * VisualBox. A leading scroll pane is judged by its first child.
   */
  public boolean acceptsSelection()
  {
    Object obj = getLeadingSelection();
    if (obj instanceof VisualScrollPane)
      obj = ((VisualScrollPane)obj).getChildAt(0);
    // don't handle canvas as leading selection
    if (obj instanceof VisualCanvas)
      return false;
    if (obj instanceof VisualBox)
      return false;
    
    if (obj instanceof VisualTextBox)
      return true;

    if (obj instanceof VisualShape)
      return true;
    
    if (obj instanceof VisualComponent)
      return true;

    return false;
  }
}
