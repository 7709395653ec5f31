/*
 * Adds a compact netcast settings row to the inspector, with a label and an edit button. The
 * button refreshes a detailed subpanel and shows it. That subpanel stacks a background fill
 * editor, a font editor, a text color editor and a checkbox for subscription links. The fill
 * editors map each selected node to its enclosing VisualNetcast before acting, and the font editor
 * accepts anything nested in a netcast, channel or episode. The adjustingControls counter is
 * shared between updatePanel and the checkbox listener, so values pushed into the controls are not
 * written back as user changes.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorGridBagLayout;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.FontList;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.NetcastEditor;
import com.t4l.editor.gui.BasicBackgroundFillableEditor;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FontComboBox;
import com.t4l.swing.SaveablePanel;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class WBNetcastEditor extends NetcastEditor
{
  public WBNetcastEditor(ApplicationFrame frame)
  {
    super(frame);

    // The edit button gets a localized tooltip and keyboard focus, and is registered with the
    // inherited event key listeners.
    edit.setToolTipText(new LocalizedString.Basic("netcastEditorSettingsEditTooltip"));
    edit.setFocusable(true);
    super.installEventKeyListeners(edit);
    edit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The detailed panel is refreshed before it is shown, so it reflects the current
        // selection.
        detailedPanel.updatePanel();
        showSubpanel(detailedPanel, "netcastEditor");
      }
    });
    
    // Built after the button listener is attached; the listener reads detailedPanel only when the
    // button is clicked. Building it also creates and assigns the three sub-editor fields below.
    detailedPanel = new DetailedPanel(false);
  }
  
  DetailedPanel detailedPanel;
  NetcastFontEditor fontEditor;
  NetcastBasicBackgroundFillableEditor basicBackgroundFillableEditor;
  NetcastBasicColorFillableEditor basicColorFillableEditor;
  /**
   * Greater than zero while updatePanel sets the controls, so the links checkbox listener ignores
   * those changes.
   */
  int adjustingControls = 0;
  
  LocalizedLabel label = new LocalizedLabel("netcastEditorSettings");
  LocalizedButton edit = new LocalizedButton("netcastEditorSettingsEdit");

  public JComponent[][] getComponents()
  {
    return new JComponent[][] {
      {label, null, edit},
    };
  }
  
  /**
   * Left empty; the detailed panel is refreshed when it is opened instead.
   */
  public void updateComponents()
  {
  }
  class DetailedPanel extends SaveablePanel implements Localizable
  {
    boolean liveInteraction;
    JCheckBox checkbox = new JCheckBox(Strings.Get("netcastEditorLinks")); 
    
    public DetailedPanel(boolean liveInteraction)
    {
      this.liveInteraction = liveInteraction;
      fontEditor = new NetcastFontEditor(appFrame);
      basicBackgroundFillableEditor = new NetcastBasicBackgroundFillableEditor(appFrame);
      basicColorFillableEditor = new NetcastBasicColorFillableEditor(appFrame);
      // Rows are stacked in order, with separators between them: background fill, font, text
      // color, then the links checkbox.
      InspectorGridBagLayout layout = new InspectorGridBagLayout(this, false);
      this.setBorder(new EmptyBorder(0, 10, 0, 10));
      basicBackgroundFillableEditor.addToInspector(layout);
      layout.addSeparator();
      fontEditor.addToInspector(layout);
      layout.addSeparator();
      basicColorFillableEditor.addToInspector(layout);
      layout.addSeparator();
      layout.addRow(checkbox, 2, false);
      
      Inspector.standardize(this);
      checkbox.setToolTipText(Strings.Get("netcastEditorLinksTooltip"));
    
      // itemListener is set by a field initializer, which Java runs before this constructor body,
      // so it is already non-null here.
      checkbox.addItemListener(itemListener);
    }
    ItemListener itemListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if(adjustingControls>0) return;
        setSubscriptionLinksVisible(checkbox.isSelected());
      }
    };
    
    public void updatePanel()
    {
      adjustingControls++;
      // The checkbox is only updated when the leading selection is a netcast; otherwise it keeps
      // its previous state.
      Object obj = selectionModel.getLeadingSelection();
      if(obj instanceof VisualNetcast) {
        checkbox.setSelected(((VisualNetcast)obj).isSubscriptionLinksVisible());
      }
      fontEditor.updateComponents();
      basicColorFillableEditor.updateComponents();
      basicBackgroundFillableEditor.updateComponents();
      adjustingControls--;
    }
    public void load() throws Exception
    {
      // Each load stamps eventKey with the current time in milliseconds before refreshing.
      eventKey = new Long(System.currentTimeMillis());
      updatePanel();
    }
    
    /**
     * Sets the shared default strings locale first, so the relabeling and the sub-editors read the
     * new language.
     */
    public void updateLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      checkbox.setText(Strings.Get("netcastEditorLinks"));
      checkbox.setToolTipText(Strings.Get("netcastEditorLinksTooltip"));
      fontEditor.updateLocale(l);
      basicColorFillableEditor.updateLocale(l);
      basicBackgroundFillableEditor.updateLocale(l);
    }
    
    /**
     * The panel keeps no unsaved edits: isDirty is always false and save always returns false.
     */
    public boolean isDirty()
    {
      return false;
    }
    public boolean save() throws Exception
    {
      return false;
    }
  }


  class NetcastFontEditor extends BasicFontEditor
  {
    public NetcastFontEditor(ApplicationFrame frame)
    {
      super(frame, true, true);
      // The size slider and the font combo box keep their preferred height but get a preferred
      // width of 30.
      Dimension d = slider.getPreferredSize();
      d.width = 30;
      slider.setPreferredSize(d);
      d = comboBox.getPreferredSize();
      d.width = 30;
      comboBox.setPreferredSize(d);
    }
    protected FontComboBox createFontComboBox()
    {
      FontList a = FontList.basicFontList;
      FontList b = FontList.websafeFontList;
      FontList c = FontList.recentFontList;
      // The font lists are offered in this order: recent, websafe, basic.
      return new FontComboBox("fontEditor.SelectFontTip", new FontList[]{c,b,a});
    }
    /**
     * Uses the leading netcast's font if there is one, else the font of the first HasText in the
     * selection, else null.
     */
    public Font getSelectedFont()
    {
      Object node = this.getSelectionModel().getLeadingSelection();
      if(node instanceof VisualNetcast) return ((VisualNetcast)node).getFont();
      else {
        Object[] array = getSelectionModel().getSelection();
        for(int a=0;a<array.length;a++) if(array[a] instanceof HasText) return ((HasText)array[a]).getFont();
        return null;
      }
    }
    /**
     * Returns true without using the array.
     */
    protected boolean postEvent(HasText[] array){return true;}
    public boolean acceptsObject(DocumentNode obj)
    {
      // Walks up through the parents, so any node nested in a netcast, channel or episode is
      // accepted; for example, a text item inside an episode.
      while(obj!=null) {
        if(obj instanceof VisualNetcast || obj instanceof VisualNetcastChannel || obj instanceof VisualNetcastEpisode) return true;
        obj = obj.getParent();
      }
      return false;
    }
    public boolean acceptsSelection()
    {
      return acceptsAllInSelection(true);
    }
  }

  class NetcastBasicColorFillableEditor extends BasicFillableEditor implements Localizable
  {
    ApplicationFrame f;
    
    public NetcastBasicColorFillableEditor(ApplicationFrame f)
    {
      super(f, false);
      this.f = f;
    }
    public void updateEditorLocale(Locale l)
    {
      // The default strings are switched before the inherited update, so the labels and the
      // tooltips reapplied by updateComponents use the new locale.
      Strings.getDefaultStrings().setLocale(l);
      super.updateEditorLocale(l);
      updateComponents();
    }
    public DocumentNode[] getFillableSelection()
    {
      // For example, a leaf inside a netcast's episode is replaced by that netcast, while a leaf
      // outside any netcast stays as it is; the result then keeps only Fillable nodes.
      DocumentNode[] nodes = this.selectionModel.getLeafObjects();
      // replace each selected node by its enclosing netcast, if any
      for(int a=0;a<nodes.length;a++) {
        DocumentNode node = nodes[a];
        while(node!=null && !(node instanceof VisualNetcast)) node=node.getParent();
        if(node instanceof VisualNetcast) nodes[a]=node;
      }
      return DocumentNodeUtils.isolateInstancesOf(nodes, Fillable.class);
    }
    public boolean showFileFills()
    {
      return false;
    }
    public String getFillLabelText()
    {
      return Strings.Get("textColorLabel");
    }
    public void updateComponents()
    {
      ColorWell[] array = getColorWell();
      // With no color wells, the inherited update is skipped as well.
      if(array==null) return;
      for(int a=0;a<array.length;a++) array[a].setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
      super.updateComponents(); 
    }
  }
  
  class NetcastBasicBackgroundFillableEditor extends BasicBackgroundFillableEditor implements Localizable
  {
    ApplicationFrame f;
    
    public NetcastBasicBackgroundFillableEditor(ApplicationFrame f)
    {
      super(f);
      this.f = f;
    }
    public void updateEditorLocale(Locale l)
    {
      Strings.getDefaultStrings().setLocale(l);
      super.updateEditorLocale(l);
      updateComponents();
    }
    public boolean showFileFills()
    {
      return false;
    }
    public boolean isBackgroundFillOptional()
    {
      return true;
    }
    public boolean isMenuItemVisible()
    {
      return true;
    }
    /**
     * Accepts every node; the mapping to netcasts happens in getBackgroundFillables.
     */
    public boolean acceptsObject(DocumentNode obj)
    {
      return true;
    }
    public boolean setBackgroundFillActive(boolean active)
    {
      try {
        // Returns false when there is no selected document editor, when the document is locked, or
        // when a RuntimeException is thrown. Otherwise the fill change is performed as one action
        // on the netcast-mapped selection, and the selection is left unchanged.
        DocumentEditor docEditor = f.getDocumentManager().getSelectedDocumentEditor();
        if (docEditor == null) {
          return false;
        }
        DocumentNode[] selection = getBackgroundFillables();
        try {
          SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor, selection, active);
          action.setSelectionAfterAction(action.getSelectionBeforeAction());
          docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
          return false;
        }
        return true;
      } catch(RuntimeException e) {
        return false;
      }
    }
    public DocumentNode[] getBackgroundFillables()
    {
      DocumentNode[] nodes = this.selectionModel.getLeafObjects();
      // replace each selected node by its enclosing netcast, if any
      for(int a=0;a<nodes.length;a++) {
        DocumentNode node = nodes[a];
        while(node!=null && !(node instanceof VisualNetcast)) node=node.getParent();
        if(node instanceof VisualNetcast) nodes[a]=node;
      }
      // Uses the same mapping as getFillableSelection, but keeps only BackgroundFillable nodes.
      return DocumentNodeUtils.isolateInstancesOf(nodes, BackgroundFillable.class);
    }
  }
}
