/*
 * Edits the fill of the text boxes attached to selected text or text-bubble nodes, through a panel
 * with a color well and a texture-file button and through a Fill submenu in the object menu.
 * Selected nodes are mapped to their text boxes with TextBubbleEditor.getTextBox, and the
 * inherited fill operations act on those boxes. The submenu is built once and is re-populated
 * whenever the object menu is rebuilt or the document manager reports a SetFillAction. A shared
 * adjusting counter stops programmatic refreshes of the well from being applied back as edits.
 */
package com.t4l.frames.editor;

import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedPaintWell;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class FramesTextFillEditor extends FillableEditor
{
	FRWindow frame;
	
	public FramesTextFillEditor(FRWindow frame)
	{
		super(frame, false);
		this.frame = frame;
		// Re-populates the submenu after each SetFillAction the document manager reports, because
		// such an action can switch fill on or off and the on/off items must follow.
		frame.getDocumentManager().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Action action = (Action)e.getSource();
				if (action instanceof SetFillAction)
				{
					updateFillMenu();
				}
			}
		});
	}

	/**
	 * Non-VisualMember nodes give null, and for a VisualMember the result is whatever getTextBox
	 * returns, which callers here also check for null.
	 */
	protected VisualTextBox getVisualTextBox(DocumentNode obj)
	{
		if (obj instanceof VisualMember)
		{
			return TextBubbleEditor.getTextBox((VisualMember)obj);
		}
		return null;
	
	}
	
	/**
	 * Reads only the leading selection's text box, so with several boxes selected the well shows
	 * that one box's fill, and it gets null when the lead has no text box.
	 */
	public Paint getPaint()
	{
		DocumentNode lead = getLeadingSelection();
		
		VisualTextBox text = getVisualTextBox(lead);
		
		if (text != null)
		{
			return text.getFill();
		}
		return null;
	}
	
	/**
	 * Swaps each selected node for its text box and drops nodes that have none, without any
	 * duplicate check; an empty selection yields an empty array.
	 */
	public DocumentNode[] getFillableSelection()
	{
		DocumentNode[] selected = getSelection();
		ArrayList textBoxes = new ArrayList();
		for (int i=0;i<selected.length;i++) 
		{
			VisualTextBox textBox = getVisualTextBox(selected[i]);
			if (textBox != null) 
			{
				textBoxes.add(textBox);
			}
		}
		return DocumentNodeUtils.toDocumentNodeArray(textBoxes);
	}
	
    public boolean shouldShow()
    {
        if (frame.isCaptureMode()) return false;
        return super.shouldShow();
    }	
	
	public boolean acceptsObject(DocumentNode obj)
	{		
		if (TextBubbleEditor.isTextOrTextBubble(obj)) return true;
		return false;
	}
	
	public JComponent[][] getComponents()
	{
		return new JComponent[][] {{simplePanel}};
	}

	public void updateComponents()
	{	
		simplePanel.updatePanel();
	}


	SimplePanel simplePanel = new SimplePanel();
	
	class SimplePanel extends JPanel
	{		
		/**
		 * Counts nested programmatic updates; while it is above zero, the well's listener ignores
		 * events and updatePanel returns early, so neither can trigger the other.
		 */
		int adjusting = 0;
				
		LocalizedLabel label = new LocalizedLabel("textColorLabel");
		LocalizedPaintWell well1 = new LocalizedPaintWell(Color.white, true);
		LocalizedButton chooseFile = new LocalizedButton("FILL_CHOOSE_FILE_BUTTON");
		JPanel labelPanel = new JPanel(new GridBagLayout());
		public SimplePanel()
		{
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.insets = new Insets(0, 0, 0, 0);
			add(labelPanel, c);
			c.gridx++;
			c.weightx = 1.0;
			add(new JPanel(), c);
			  
			c.insets = Editor.normalInsets;
			c.gridx ++;
			c.weightx = 0.0;
			c.anchor = c.EAST;
			add(chooseFile, c);

			
			// The same constraints object is reset and reused for the inner row, where fill NONE
			// and a WEST anchor keep the label and well at the left and a weighted spacer takes
			// the remaining width.
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = c.NONE;
			c.anchor = c.WEST;

			labelPanel.add(label, c);
			c.gridx++;
			labelPanel.add(well1, c);
			c.gridx++;
			c.weightx = 1.0;
			labelPanel.add(new JPanel(), c);


			well1.setToolTipKey("FILL_COLORWELL1_TOOLTIP");			
			well1.setSupportsPaints(false);
			well1.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (adjusting > 0)
					return;
					adjusting ++;
					setFill(well1.getPaint(), eventKey);
					adjusting --;
				}
			});
			
			chooseFile.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					chooseTexturePaintFile(true);
				}
			});
			
			installEventKeyListeners(well1);
						
			chooseFile.setToolTipText("FILL_CHOOSE_FILE_BUTTON_TIP");
		}
		
		 /**
		  * Copies the leading selection's fill into the well; a null from getPaint is passed
		  * straight to setPaint.
		  */
		 public void updatePanel()
		 {
		 	if (adjusting > 0)
		 		return;
	     	adjusting ++;

			Paint p = getPaint();
			well1.setPaint(p);

	     	adjusting --;
		 }

	}

		LocalizedMenuItem colorItem;
		LocalizedMenuItem offItem, onItem;
		LocalizedMenuItem fileItem;
		LocalizedMenu fillMenu;
		
	/**
	 * Appends the Fill submenu after a separator when the menu already has items, and adds nothing
	 * while shouldShow is false, which includes capture mode.
	 */
	public void updateObjectMenu(JMenu objectMenu)
	{
		if (!shouldShow()) return;
		if (objectMenu.getItemCount() > 0)
		{
			objectMenu.addSeparator();
		}
		// The items and their single dispatching listener are created only on the first call, so
		// later rebuilds reuse them without registering listeners twice.
		if (fillMenu == null)
		{
			colorItem = new LocalizedMenuItem("FILL_SELECT_COLOR");
			offItem = new LocalizedMenuItem("FILL_TURN_OFF");
			onItem = new LocalizedMenuItem("FILL_TURN_ON");
	
			fileItem = new LocalizedMenuItem("FILL_SELECT_FILE");
			fillMenu = new LocalizedMenu("FILL_SUBMENU_NAME");
			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object src = e.getSource();
					if (src == colorItem)
					{
						chooseColor(Strings.Get("COLOR_DIALOG_TITLE"));
					}
					else if (src == fileItem)
					{
						chooseTexturePaintFile();
					}
					else if (src == offItem)
					{
						setFillActive(false);
					}
					else if (src == onItem)
					{
						setFillActive(true);
					}
				}
			};
			colorItem.addActionListener(actionListener);
			fileItem.addActionListener(actionListener);
			offItem.addActionListener(actionListener);
			onItem.addActionListener(actionListener);
		}
		objectMenu.add(fillMenu);
		
		updateFillMenu();
	}
	
	/**
	 * Does nothing before updateObjectMenu has created the menu. When fill is required it cannot
	 * be turned off, so only the color and file items appear; when fill is optional and active, an
	 * off item and a separator come first; when it is optional and inactive, only the on item is
	 * shown.
	 */
	private void updateFillMenu()
	{
		if (fillMenu == null) return;
		fillMenu.removeAll();
		if (isFillRequired())
		{
			fillMenu.add(colorItem);
			fillMenu.add(fileItem);
		}
		else
		{
			if (isFillActive())
			{
				fillMenu.add(offItem);
				fillMenu.addSeparator();
				fillMenu.add(colorItem);
				fillMenu.add(fileItem);
			}
			else
			{
				fillMenu.add(onItem);
			}
		}
	}

	

}
