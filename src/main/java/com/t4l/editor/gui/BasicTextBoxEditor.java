/*
 * Lets the user switch selected text boxes between a plain box, a scrolling pane and several
 * speech-bubble shapes, and set their background fill and stroke. Toolbar, checkbox and
 * colour-well events go through one shared listener into the do* methods. Each do* method builds
 * document actions and hands them to the document editor's action manager. A second listener on
 * the application's action manager calls updateComponents after bubble-type, replace, scroll-pane
 * and background-fill actions, so the controls follow the document. The adjusting counter stops
 * the controls' own change events from being turned back into new actions.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.ScrollPaneEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.reflect.Reflection;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeScrollPaneAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public abstract class BasicTextBoxEditor extends Editor
{
	static ImageIcon boxIcon     = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextBox.png"     ));
	static ImageIcon scrollIcon  = new ImageIcon(Tech4Learning.class.getResource("resources/panelTextScroll.png"  ));

	/**
	 * Re-entrancy counter: while it is above zero, the shared listener ignores events.
	 * updateComponents raises it so that its programmatic setSelected and setColor calls do not
	 * create actions.
	 */
	int               adjusting  = 0;
	LocalizedToggleButton boxButton       = new LocalizedToggleButton(boxIcon);
	LocalizedToggleButton scrollButton    = new LocalizedToggleButton(scrollIcon);
	LocalizedToggleButton circleBubbleButton   = new LocalizedToggleButton(BasicTextBubbleEditor.circleIcon);
	LocalizedToggleButton cloudBubbleButton    = new LocalizedToggleButton(BasicTextBubbleEditor.cloudIcon);
	LocalizedToggleButton squareBubbleButton   = new LocalizedToggleButton(BasicTextBubbleEditor.squareIcon);
	LocalizedToggleButton flowBubbleButton       = new LocalizedToggleButton(BasicTextBubbleEditor.flowIcon);
	LocalizedLabel             label        = new LocalizedLabel(new LocalizedString.Basic(Strings.getDefaultStrings(),"TextBubbleEditor.border"));
	ColorWell         backgroundColor   = new ColorWell(Color.white);
	ColorWell         strokeColor   = new ColorWell(Color.black);
	LocalizedCheckBox  backgroundCheckbox  = new LocalizedCheckBox("TextBoxEditor.BackgroundCheckBox");
	JToolBar           toolbar      = new JToolBar();

	/**
	 * Maps each control to one operation; the square and flow buttons share BODY_RECTANGLE and
	 * differ only in their tail.
	 */
	ActionListener    actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
			// Dropping nested events stops a document change from triggering itself again through
			// the controls it refreshes.
			if (adjusting>0) return;
			adjusting++;
			try {
    			Object src = e.getSource();
        		if (src==boxButton)
        			doScrollPaneOnly(false);
        		else if (src==scrollButton)
        			doScrollPaneOnly(true);
        		else if (src==circleBubbleButton)
        			doBubbleType(VisualBubble.BODY_ELLIPSE,VisualBubble.TAIL_CURVED);
        		else if (src==squareBubbleButton)
        			doBubbleType(VisualBubble.BODY_RECTANGLE,VisualBubble.TAIL_STRAIGHT);
        		else if (src==cloudBubbleButton)
        			doBubbleType(VisualBubble.BODY_BUBBLE,VisualBubble.TAIL_BUBBLED);
        		else if (src==flowBubbleButton)
					doBubbleType(VisualBubble.BODY_RECTANGLE,VisualBubble.TAIL_ARROW);
        		else if (src==backgroundColor)
					doBackgroundFill(backgroundColor.getColor(),eventKey);
        		else if (src==strokeColor)
					doStrokeFill(strokeColor.getColor(),eventKey);
        		else if (src==backgroundCheckbox)
					doBackgroundActive(backgroundCheckbox.isSelected());
			} catch (LockedException lockedException) {
				// On a locked document or any other failure the controls are re-read from the
				// document, so a toggle the user just clicked does not stay showing a state that
				// was never applied.
				lockedException.printStackTrace();
				updateComponents();
			} catch (Exception exception) {
				exception.printStackTrace();
				updateComponents();
			} finally {
				adjusting--;
			}
		}
	};

	public BasicTextBoxEditor(ApplicationFrame appFrame)
	{
		super(appFrame);
		toolbar.setFloatable(false);
        toolbar.add(boxButton);
        toolbar.add(scrollButton);
        toolbar.add(squareBubbleButton);
        toolbar.add(cloudBubbleButton);
        toolbar.add(circleBubbleButton);
        toolbar.add(flowBubbleButton);

        boxButton     .setToolTipText(new LocalizedString.Basic("TextBoxEditor.box.buttonTip"   ));
        scrollButton  .setToolTipText(new LocalizedString.Basic("TextBoxEditor.scroll.buttonTip"));
        flowBubbleButton   .setToolTipText(new LocalizedString.Basic("TextBoxEditor.flow.buttonTip"));
        circleBubbleButton .setToolTipText(new LocalizedString.Basic("TextBoxEditor.circle.buttonTip" ));
        cloudBubbleButton  .setToolTipText(new LocalizedString.Basic("TextBoxEditor.cloud.buttonTip"));
        squareBubbleButton .setToolTipText(new LocalizedString.Basic("TextBoxEditor.square.buttonTip"));
        backgroundColor.setToolTipText(new LocalizedString.Basic("TextBoxEditor.backgroundWellTip")); 
        backgroundColor.addActionListener(actionListener);
        
        backgroundCheckbox.addActionListener(actionListener);
        boxButton     .addActionListener(actionListener);
        scrollButton  .addActionListener(actionListener);
        squareBubbleButton .addActionListener(actionListener);
        cloudBubbleButton  .addActionListener(actionListener);
        circleBubbleButton .addActionListener(actionListener);
        flowBubbleButton   .addActionListener(actionListener);

		
		// Refreshes the controls for every performed action of the listed kinds, including ones
		// that did not come from this editor.
		appFrame.getActionManager().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				Action action = (Action) e.getSource();
				process(action);
			}
			private void process(Action action)
			{
				// Combined actions are unpacked recursively, so a single refresh trigger nested at
				// any depth is still found.
				if ( action instanceof CombinedAction )
				{
					CombinedAction c = (CombinedAction) action;
					Action actions[] = c.getActions();
					for (int a=0; a<actions.length; a++)
						process(actions[a]);
				}
				else if (action instanceof SetBubbleTypeAction || action instanceof ReplaceAction || action instanceof ChangeScrollPaneAction ||
						 action instanceof SetBackgroundFillAction)
				{
					updateComponents();
				}
			}
		});
	}
	// the high byte holds the bubble type, the low byte the anchor type
	protected void doBubbleType(int type) throws LockedException  { doBubbleType((type>>8)&0x00FF,(type&0x00FF));   }
	// walks up to the top-most visual member containing m
	private DocumentNode getParentGroup(DocumentNode m)
	{
	    while (m.getParent() instanceof VisualMember) m = m.getParent();
	    return m;
	}
	/**
	 * Wraps each selected scroll pane that is not yet in a bubble into a new bubble of the given
	 * shape, or retypes an existing bubble. All changes run as one combined action, after which
	 * the affected top-level members are selected.
	 */
	protected void doBubbleType(int bubbleType, int anchorType) throws LockedException
	{
		Vector actions = new java.util.Vector();
		DocumentEditor	docEditor   = getDocumentEditor();
		Vector			scrollPanes = getScrollPanes();
		Vector			bubbles     = new Vector();
		Set		postSelection      = new HashSet();		
		for (int a=0; a<scrollPanes.size(); a++)
		{
			VisualScrollPane scrollPane = (VisualScrollPane) scrollPanes.get(a);
			// The "changed" flag is set by doBackgroundFill and doBackgroundActive; a missing
			// value counts as false.
			Boolean    b = (Boolean) scrollPane.getValue("changed");
			if (b==null) b=false;
			boolean changed = b;
			if (scrollPane.getParent() instanceof VisualBubble)
			{
				VisualBubble bubble = (VisualBubble) scrollPane.getParent();
				// Skips bubbles that already have this body and tail, so pressing the current
				// shape again adds no action.
				if (bubble.getBubbleType()!=bubbleType || bubble.getAnchorType()!=anchorType)
					actions.add(new SetBubbleTypeAction(docEditor, bubble, bubbleType,anchorType));
				bubbles.add(bubble);
				// A HashSet is used so that several panes in the same group select that group only
				// once.
				postSelection.add(getParentGroup(bubble));
			} else {
				// The original pane is replaced, not changed, so a clone is wrapped. Its scroll
				// bar and own fill are switched off, and the bubble draws the background instead.
				VisualScrollPane newScrollPane = (VisualScrollPane) scrollPane.cloneNode();
				newScrollPane.setVerticalScrollBarVisible(false);
				newScrollPane.setBackgroundFillActive(false);
				
				VisualBubble      bubble = VisualBubble.createBubble(newScrollPane);
				// keep user-chosen styling; otherwise use the default bubble look
				if (changed)
				{
				    bubble.setBackgroundFill(scrollPane.getBackgroundFill());
				    bubble.setStroke(newScrollPane.getStroke());
				    bubble.setStrokeActive(newScrollPane.isStrokeActive());
				    bubble.setStrokePaint(newScrollPane.getStrokePaint());
				} else {
				    bubble.setBackgroundFill(Color.white);
				    bubble.setStroke(new BasicStroke(2f));
				    bubble.setStrokeActive(true);
				    bubble.setStrokePaint(Color.black);
				}

				// Only the bubble outline is drawn; otherwise the pane's frame would appear inside
				// the bubble.
				newScrollPane.setStrokeActive(false);
				bubble.setBubble(bubbleType,anchorType);		
				ReplaceAction replaceAction = new ReplaceAction(docEditor, scrollPane,bubble);
				replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
				actions .add(replaceAction);
				bubbles.add(bubble);
				// When the pane has no VisualMember parent, the new bubble itself is selected;
				// otherwise the outermost group containing the pane is selected.
				if (getParentGroup(scrollPane)==scrollPane)
				    postSelection.add(bubble);
				else
				    postSelection.add(getParentGroup(scrollPane));
			}
		}
		DocumentNode[] postSelectionArray = (DocumentNode[]) postSelection.toArray(new DocumentNode[postSelection.size()]);
	 	execute(actions,postSelectionArray);
	}
	/**
	 * Bundles the collected actions into one CombinedAction and sets the selection that follows
	 * it.
	 */
	protected void execute(Vector actions, DocumentNode[] postSelection) throws LockedException
	{
	    // With nothing to change, no empty combined action is performed and the selection is left
	    // alone.
	    if (actions.size()==0) return;
		Action[]		array  = (Action[]) actions.toArray(new Action[actions.size()]);
		DocumentEditor	docEditor   = getDocumentEditor();
		CombinedAction action = new CombinedAction(array);
        action.setSelectionAfterAction(postSelection);
		docEditor.getActionManager().perform(action);		
	}
	/**
	 * Applies a new stroke width to each outline found by getHasStrokes, which is the enclosing
	 * bubble or else the scroll pane.
	 */
	public void doStrokeWidth(float newWidth, Object eventKey) throws LockedException
	{
		VisualMember[] nodes  = getHasStrokes();
		DocumentEditor docEditor = getDocumentEditor();
		SetStrokeAction action = new SetStrokeAction(docEditor,nodes,newWidth,SetStrokeAction.TYPE_CHANGE_WIDTH,eventKey);
		action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
		docEditor.getActionManager().perform(action);
	}
	/**
	 * Sets the fill on every selected scroll pane and on the bubble around it, if there is one.
	 */
	public void doBackgroundFill(Color paint, Object eventKey) throws LockedException
	{
		VisualMember[] nodes  = getAllBackgroundFillables();
		DocumentEditor docEditor = getDocumentEditor();
		SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor,nodes,paint, eventKey);
		docEditor.getActionManager().perform(action);
		// Marks each pane as user-styled after the action, so later shape changes carry this fill
		// over instead of using the defaults.
		Vector scrollPanes   = getScrollPanes();
		for (int a=0;a<scrollPanes.size();a++)
		    ((VisualScrollPane) scrollPanes.get(a)).setValue("changed",Boolean.TRUE);
	}
	/**
	 * Turns the background fill on or off for the same nodes as doBackgroundFill, and marks the
	 * panes as user-styled in the same way.
	 */
	public void doBackgroundActive(boolean active) throws LockedException
	{
		VisualMember[] nodes  = getAllBackgroundFillables();
		DocumentEditor docEditor = getDocumentEditor();
		SetBackgroundFillAction action = new SetBackgroundFillAction(docEditor,nodes,active);
		docEditor.getActionManager().perform(action);
		Vector scrollPanes   = getScrollPanes();
		for (int a=0;a<scrollPanes.size();a++)
		    ((VisualScrollPane) scrollPanes.get(a)).setValue("changed",Boolean.TRUE);
	}
	/**
	 * Stroke colour is applied only to bubbles; panes outside a bubble are not included.
	 */
	public void doStrokeFill(Color paint, Object eventKey) throws LockedException
	{
		VisualBubble[] nodes  = getAllBubbles();
		DocumentEditor docEditor = getDocumentEditor();
		SetStrokeAction action = new SetStrokeAction(docEditor,nodes,paint, eventKey);
		action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
		docEditor.getActionManager().perform(action);
	}
	public Vector getScrollPanes() { return getScrollPanes(getSelection()); }
	/**
	 * Resolves the selection to its text boxes and then to the scroll pane directly around each
	 * one; text boxes that are not in a scroll pane are dropped.
	 */
	public static Vector getScrollPanes(DocumentNode[] selection)
	{
		Vector v = new Vector();
		getTextBoxes(selection,v);
		for (int a=0; a<v.size(); a++)
		{
			VisualTextBox b = (VisualTextBox) v.get(a);
			if ( b.getParent() instanceof VisualScrollPane)
				v.set(a,b.getParent());				
			else
			{
				// After removing an element, the index is stepped back so that the element shifted
				// into this slot is not skipped.
				v.remove(a);
				a--;
			}
		}		
		return v;
	}
	/**
	 * Turns selected panes into plain boxes (showScrollBar false) or scrolling boxes (true).
	 * Bubbles are replaced by a clone of their pane, and existing panes get only the property
	 * changes they need.
	 */
	protected void doScrollPaneOnly(boolean showScrollBar) throws LockedException
	{
		Vector actions = new java.util.Vector();
		DocumentEditor	docEditor   = getDocumentEditor();
		Vector          scrollPanes = getScrollPanes();
		Vector          selection   = new Vector();
		for (int a=0; a<scrollPanes.size(); a++)
		{
			VisualScrollPane scrollPane = (VisualScrollPane) scrollPanes.get(a);			
			Boolean    b = (Boolean) scrollPane.getValue("changed");
			if (b==null) b=false;
			boolean changed = b;
			if (scrollPane.getParent() instanceof VisualBubble)
			{
				VisualBubble bubble = (VisualBubble) scrollPane.getParent();			
				VisualScrollPane newScrollPane = (VisualScrollPane) scrollPane.cloneNode();
				newScrollPane.setVerticalScrollBarVisible(showScrollBar);
				// A user-styled pane takes its look from the bubble being removed, so a custom
				// fill and outline survive leaving the bubble.
				if (changed)
				{
					newScrollPane.setBackgroundFill(bubble.getBackgroundFill());
					newScrollPane.setStroke(bubble.getStroke());
					newScrollPane.setStrokeActive(bubble.isStrokeActive());
					newScrollPane.setStrokePaint(bubble.getStrokePaint());
					newScrollPane.setBackgroundFillActive(bubble.isBackgroundFillActive());
				} else {
					// The default look ties the frame and fill to the mode: a scrolling box gets a
					// white fill and a 1-pixel gray frame, while a plain box shows neither.
					newScrollPane.setBackgroundFill(Color.white);
					newScrollPane.setStroke(new BasicStroke(1f));
					newScrollPane.setStrokeActive(showScrollBar);
					newScrollPane.setStrokePaint(Color.gray);
					newScrollPane.setBackgroundFillActive(showScrollBar);
				}
				ReplaceAction replaceAction = new ReplaceAction(docEditor,bubble,newScrollPane);				
				replaceAction.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
				actions.add(replaceAction);
				selection.add(newScrollPane);
			} else {
				// For a pane outside a bubble, each property gets an action only if it differs, so
				// an unchanged pane adds nothing and execute may return early.
				if (scrollPane.isVerticalScrollBarVisible()!=showScrollBar)					
					actions.add(new ChangeScrollPaneAction(docEditor,new VisualMember[]{scrollPane},ChangeScrollPaneAction.VERTICAL,showScrollBar));
				if (scrollPane.isBackgroundFillActive()!=showScrollBar)
					actions.add(new SetBackgroundFillAction(docEditor,new VisualMember[]{scrollPane},showScrollBar));					
				// The frame is toggled only on panes without the "changed" flag, so a stroke the
				// user set is kept.
				if (!changed)
					if (scrollPane.isStrokeActive()!=showScrollBar)
					{
						SetStrokeAction action = new SetStrokeAction(docEditor,new VisualMember[]{scrollPane},showScrollBar);
						action.addActionHook(SetBubbleTypeAction.CLEAR_GROUPS_HOOK);
						actions.add(action);
					}
				selection.add(scrollPane);
			}
		}
		execute(actions,(VisualMember[]) selection.toArray(new VisualMember[selection.size()]));
	}
	/**
	 * A group is accepted only if every child is accepted, checked recursively, so an empty group
	 * is accepted. Other nodes must be a text box, HTML text box, scroll pane or bubble.
	 */
	public boolean acceptsObject(DocumentNode obj)
	{
		if (obj instanceof VisualGroup)
		{
			for (int a=0; a<obj.getChildCount(); a++)
				if (!acceptsObject(obj.getChildAt(a))) return false;
			return true;
		}
		if (!(obj instanceof VisualTextBox) && !(obj instanceof VisualHTMLTextBox) && !(obj instanceof VisualScrollPane) && !(obj instanceof VisualBubble))
			return false;
		return true;
	}
	/**
	 * Two rows of controls: the border label with the shape toolbar, then the background checkbox
	 * with its colour well.
	 */
	public JComponent[][] getComponents()
	{
		return new JComponent[][]{ {label,toolbar}, {backgroundCheckbox,backgroundColor} };
	}
	public boolean acceptsSelection()
	{
		return acceptsAllInSelection(true);
	}
	/**
	 * Reads from the first selected bubble if there is one, otherwise from the first scroll pane,
	 * otherwise returns false.
	 */
	public boolean isBackgroundActive()
	{
	    VisualBubble b = getBubble();
	    if (b!=null) return b.isBackgroundFillActive();
	    VisualScrollPane scrollPane = getScrollPane(getSelectionModel());
		if (scrollPane!=null)
		{
			return scrollPane.isBackgroundFillActive();
		}
		return false;
	}
	/**
	 * Same lookup order as isBackgroundActive, with white when nothing suitable is selected.
	 */
	public Color getBackgroundColor()
	{
	    VisualBubble b = getBubble();
	    if (b!=null) return b.getBackgroundFill();
		VisualScrollPane scrollPane = getScrollPane(getSelectionModel());
		if (scrollPane!=null)
		{
			return scrollPane.getBackgroundFill();
		}
		return Color.white;
	}
	public boolean isStrokeActive()
	{
	    VisualBubble b = getBubble();
	    // A bubble always counts as having a stroke, whatever its own stroke flag says.
	    if (b!=null) return true;
		VisualScrollPane scrollPane = getScrollPane(getSelectionModel());
		if (scrollPane!=null)
		{
			return scrollPane.isStrokeActive();
		}
		return false;
	}
	/**
	 * Returns the first scroll pane reached from the selection's text boxes, or null.
	 */
	public static VisualScrollPane getScrollPane(SelectionModel selectionModel)
	{
		DocumentNode[] nodes = selectionModel.getSelection();
		Vector         v     = new Vector();
		getTextBoxes(nodes,v);
		for (int a=0; a<v.size(); a++)
		{
			DocumentNode d = (DocumentNode) v.get(a);
			if (d instanceof VisualTextBox) d = d.getParent();
			if ( d instanceof VisualBubble)
				d = nodes[a].getChildAt(1);				
			if ( d instanceof VisualScrollPane)
				   return (VisualScrollPane) d;
		}	
		return null;
	}
	/**
	 * Walks from each text box up through its scroll pane and returns the first bubble found, or
	 * null.
	 */
	protected VisualBubble getBubble()
	{
		DocumentNode[] nodes = getSelectionModel().getSelection();
		Vector         v     = new Vector();
		getTextBoxes(nodes,v);
		for (int a=0; a<v.size(); a++)
		{
			DocumentNode m = (VisualMember) v.get(a);
			if (m instanceof VisualTextBox) m = (VisualMember) m.getParent();
			if (m instanceof VisualScrollPane) m = m.getParent();
			if (m instanceof VisualBubble) return (VisualBubble) m;
		}
		return null;
	}
	/**
	 * Collects each text box's scroll pane and that pane's enclosing bubble, so fill changes reach
	 * both layers.
	 */
	protected VisualMember[] getAllBackgroundFillables()
	{
		Vector         ret   = new Vector();
		Vector         v     = new Vector();
		DocumentNode[] nodes = getSelectionModel().getSelection();
		getTextBoxes(nodes,v);
		for (int a=0; a<v.size(); a++)
		{
			VisualMember m = (VisualMember) v.get(a);
			if (m instanceof VisualTextBox) m = (VisualMember) m.getParent();
			if (m instanceof VisualScrollPane)
			{
				ret.add(m);
				if (m.getParent() instanceof VisualBubble)
					ret.add(m.getParent());
			} else if (m instanceof VisualBubble)
				ret.add(m);
		}
		return (VisualMember[]) ret.toArray(new VisualMember[ret.size()]);
	}
	/**
	 * Unlike getTextBoxes, this does not descend into groups; it only climbs from each selected
	 * node through a text box and scroll pane to a bubble. It writes the climbed node back into
	 * the selection array.
	 */
	protected VisualBubble[] getAllBubbles()
	{
		Vector         ret   = new Vector();
		DocumentNode[] nodes = getSelectionModel().getSelection();
		for (int a=0; a<nodes.length; a++)
		{
			if (nodes[a] instanceof VisualTextBox || nodes[a] instanceof VisualHTMLTextBox) nodes[a] = nodes[a].getParent();
			if (nodes[a] instanceof VisualScrollPane) nodes[a] = nodes[a].getParent();
			if (nodes[a] instanceof VisualBubble)
				ret.add((VisualBubble) nodes[a]);
		}
		return (VisualBubble[]) ret.toArray(new VisualBubble[ret.size()]);
	}
	public boolean isVerticalScrollBarVisible()
	{
		DocumentEditor docEditor = getDocumentEditor();
		return ScrollPaneEditor.isVerticalScrollBarVisible(docEditor);
	}
	/**
	 * Returns -1 when no bubble is selected.
	 */
	public int getBubbleType()
	{
		VisualBubble b = getBubble();
		if (b==null) return -1;
		return b.getBubbleType();
	}
	public VisualTextBox[] getTextBoxes()
	{
		Vector v = new Vector();
		getTextBoxes(getSelection(),v);
		return (VisualTextBox[]) v.toArray(new VisualTextBox[v.size()]);
	}
	// collects the text boxes in the selection, descending into plain groups, bubbles and scroll panes
	public static void getTextBoxes(DocumentNode[] nodes,Vector v)
	{
		// Entries of nodes are overwritten in place as each one is followed down to its text box.
		for (int a=0; a<nodes.length; a++)
		{
			if (nodes[a] instanceof VisualGroup)
			{
				VisualGroup g = (VisualGroup) nodes[a];
				// Button and clip-art groups are not searched, so text inside them is never
				// collected.
				if (!g.isButton() && !g.isClipArt())
					getTextBoxes(nodes[a].getChildArray(),v);
			}
			// The three checks run in sequence on the same entry, so bubble, then its second
			// child, then that child's first child resolves a bubble to its text box in one pass.
			if (nodes[a] instanceof VisualBubble)
				nodes[a] = nodes[a].getChildAt(1);
			if (nodes[a] instanceof VisualScrollPane)
				nodes[a] = nodes[a].getChildAt(0);
			// The contains test keeps a text box reached twice, for example directly and through
			// its group, from being listed twice.
			if (nodes[a] instanceof VisualTextBox && !v.contains(nodes[a]))
				v.add(nodes[a]);
		}		
	}
	/**
	 * Picks the node that draws each text box's outline: the bubble when the pane sits in one,
	 * otherwise the scroll pane.
	 */
	public VisualMember[] getHasStrokes()
	{
		VisualTextBox[] boxes = getTextBoxes();
		Vector            v   = new Vector();
		for (int a=0; a<boxes.length; a++)
		{
			DocumentNode t = boxes[a].getParent();
		    if ( t.getParent() instanceof VisualBubble)
				v.add(t.getParent());				
		    else if ( t instanceof VisualScrollPane)
				 v.add(t);
		}
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}
	/**
	 * Returns the distinct type codes of the selected text boxes in first-seen order. For example,
	 * two square bubbles and one plain box give {BODY_RECTANGLE, TYPE_PLAIN}.
	 */
	public int[] getTextBoxTypes()
	{
		VisualTextBox[] text = getTextBoxes();
		Vector           types = new Vector();
		for (int a=0; a<text.length; a++)
		{			
			Integer type = new Integer(getTextBoxType(text[a]));
			if (!types.contains(type))
				types.add(type);
		}
		int[] array = new int[types.size()];
		for (int a=0; a<array.length; a++) array[a] = ((Integer) types.get(a)).intValue();
		return array;
	}
	/**
	 * Three consecutive codes from one base, for a scrolling box, a plain box and a flow bubble.
	 */
	private static final int TYPE_SCROLL_PANE = Reflection.getUniqueInt(VisualBubble.class);
	private static final int TYPE_PLAIN       = TYPE_SCROLL_PANE+1;
	private static final int TYPE_FLOW          = TYPE_SCROLL_PANE+2;
	
	/**
	 * Looks at the text's scroll pane, or at the text itself if there is none, and checks whether
	 * its parent is a bubble. A pane whose scroll bar is hidden counts as plain, just like bare
	 * text.
	 */
	public int getTextBoxType(VisualTextBox text)
	{
	    VisualScrollPane scroll = (text.getParent() instanceof VisualScrollPane) ? (VisualScrollPane) text.getParent() : null;
	    DocumentNode t = scroll==null ? (DocumentNode) text : (DocumentNode) scroll;
		VisualBubble  bubble = (t.getParent() instanceof VisualBubble) ? (VisualBubble) t.getParent() : null;					
		if (bubble!=null)
		{
			// Flow shares BODY_RECTANGLE with the square button and differs only by the TAIL_ARROW anchor, so
			// it must be recognised here or it would be reported as square.
			if (bubble.getBubbleType()==VisualBubble.BODY_RECTANGLE && bubble.getAnchorType()==VisualBubble.TAIL_ARROW)
			    return TYPE_FLOW;
			return bubble.getBubbleType();
		} else if (scroll!=null && scroll.isVerticalScrollBarVisible())
			return TYPE_SCROLL_PANE;
		else
			return TYPE_PLAIN;
	}
	public int getAnchorType()
	{
		VisualBubble b = getBubble();
		if (b==null) return -1;
		return b.getAnchorType();
	}
	/**
	 * Clears every shape toggle and re-reads the fill controls. It then selects a shape button
	 * only when all selected text boxes share one type.
	 */
	public void updateComponents()
	{
		// Incremented before the early return below, so the finally block always balances it.
		adjusting++;
		try {
    		DocumentEditor docEditor = getDocumentEditor();
    		if (docEditor==null)
    		    return;
			boxButton      .setSelected(false);        
			circleBubbleButton  .setSelected(false);
			cloudBubbleButton   .setSelected(false);
			scrollButton   .setSelected(false); 
			squareBubbleButton  .setSelected(false);
			flowBubbleButton    .setSelected(false);
			backgroundCheckbox.setSelected(isBackgroundActive());
			backgroundColor.setColor(getBackgroundColor());
			int[]   types  = getTextBoxTypes();
			// An empty selection leaves every button off. A mixed selection, such as {TYPE_PLAIN,
			// BODY_ELLIPSE}, fails the loop below and also leaves every button off.
			boolean typesAreTheSame = types.length>0;
			for (int a=1; a<types.length; a++)
			{
				if (types[a]!=types[0])
					typesAreTheSame = false;
			}
			if (typesAreTheSame)
			{
				if (types[0]==TYPE_PLAIN)
				{
					boxButton      .setSelected(true);
				} else if (types[0]==TYPE_SCROLL_PANE)
				{
					scrollButton   .setSelected(true);
				} else if (types[0]==TYPE_FLOW)
				{
					flowBubbleButton    .setSelected(true);
				} else if (types[0]==VisualBubble.BODY_ELLIPSE)
				{
					circleBubbleButton  .setSelected(true);
				} else if (types[0]==VisualBubble.BODY_RECTANGLE)
				{
					squareBubbleButton  .setSelected(true);
				} else if (types[0]==VisualBubble.BODY_BUBBLE)
				{
					cloudBubbleButton   .setSelected(true);
				}
			}
		} finally {
			adjusting--;
		}
	}

}
