/*
 * Replaces the generic object animation property controls with a checkbox that turns animation on,
 * a combo box of path types, and a button that opens a detailed subpanel. User actions on these
 * controls call setAnimationActive or setValues, while updateComponents pushes the model's state
 * back into them. The adjusting counter is raised during that push so the listeners ignore the
 * events it causes. A separate nested editor shows instruction text that follows the path
 * controls' mode.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.ObjAnimationPropertiesEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.controls.VisualPathControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Repurpose the generic object animation editor with a simpler set of controls.
 */
public class WBObjAnimationEditor extends ObjAnimationPropertiesEditor 
{
	//Shows instructions matching the current mode of the path controls.
	private class InstructionalTextEditor extends Editor {
		/**
		 * instructionalTextBox is a field of this class, so its initializer has run before this
		 * constructor body configures it.
		 */
		public InstructionalTextEditor(ApplicationFrame appFrame) {
			super(appFrame);
			instructionalTextBox.setEditable(false);
			instructionalTextBox.setWrapStyleWord(true);
			instructionalTextBox.setLineWrap(true);
			instructionalTextBox.setFocusable(false);
			VisualPathControls vpc = getVisualPathControls();
			vpc.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					VisualPathControls vpc = getVisualPathControls();
					// The custom path option sets MODE_CREATE_CUSTOM_PATH. Modes other than that and
					// MODE_CHOOSE_TRIGGER clear the instructions.
					if(vpc.getMode() == VisualPathControls.MODE_CREATE_CUSTOM_PATH)
					      instructionalTextBox.setText(Strings.Get("objAnimDetail.createPathInstruction"));
					else if (vpc.getMode() == VisualPathControls.MODE_CHOOSE_TRIGGER)
						instructionalTextBox.setText(Strings.Get("objAnimDetail.chooseTriggerInstruction"));
					else
						instructionalTextBox.setText("");
						
				}
			});
		}
		@Override public int getEditingPanelAlignment() {return SwingConstants.BOTTOM;}
		/**
		 * Accepts the same objects and selections as the outer editor, so the instruction text
		 * appears whenever that editor does.
		 */
		@Override public boolean acceptsObject(DocumentNode	obj) {return WBObjAnimationEditor.this.acceptsObject(obj);}

		JTextArea instructionalTextBox = new JTextArea();

		@Override
		public JComponent[][] getComponents() 
		{
			return new JComponent[][]{
					{instructionalTextBox}
			};
		}

		@Override
		public boolean addToInspector(InspectorLayout layout) {
			layout.addRow(instructionalTextBox,0,true);
			return true;
		}
		@Override public boolean acceptsSelection() {return WBObjAnimationEditor.this.acceptsSelection();}
		/**
		 * Left empty because the text changes only through the path controls' change listener.
		 */
		@Override public void updateComponents() {}
	}
		
	private WBObjAnimationDetailedPanel detailedPanel = null;
	/**
	 * Only the tooltip is set on each locale change; a null locale leaves it as it is.
	 */
	private LocalizedCheckBox animationEnabledCheckbox = new LocalizedCheckBox("AnimationEditor.label") 
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void updateLocale(Locale locale) {
			if(null == locale)
				return;
			setToolTipText(Strings.Get("objAnim.animationCheckboxTip"));
		}
	};
	private LocalizedComboBox pathOptions = new LocalizedComboBox();
	/**
	 * Nonzero while updateComponents sets the controls, which makes the checkbox and combo box
	 * listeners return without touching the model.
	 */
	private int adjusting = 0;
	private LocalizedButton editPropertiesButton = new LocalizedButton("objAnim.editButton")
	{

		private static final long serialVersionUID = 3L;

		@Override
		public void updateLocale(Locale locale) {
			if(null == locale)
				return;
			setToolTipText(Strings.Get("objAnim.editButtonTip"));
		}
	};
	
	//========================================================================
	//							Constructor
	//========================================================================
	public WBObjAnimationEditor(ApplicationFrame in_appFrame) {super(in_appFrame);
	 	animationEnabledCheckbox.addItemListener(new ItemListener()
	 	{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(adjusting > 0)
					return;
				setAnimationActive(animationEnabledCheckbox.isSelected());
			}
	 	});
	 	editPropertiesButton.addActionListener(new ActionListener()
	 	{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// detailedPanel is assigned at the end of the constructor; this listener runs only
				// on a later click, when it is already set.
				showSubpanel(detailedPanel, "objAnim.subpanel.title", detailedPanel.getInstructionalTextBox());
			}
	 		
	 	});
	 	
	 	pathOptions.setToolTipText(new LocalizedString.Basic("objAnim.optionsComboboxTip"));
	 	pathOptions.addActionListener(new ActionListener()
	 	{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(adjusting > 0)
					return;
				LocalizedString.Basic item = (LocalizedString.Basic) pathOptions.getSelectedItem();
				if(item == null)
					return;

				//Picking the custom option toggles the path controls between
				//draw mode and the standard mode, so picking it again lets the
				//user redraw the path.
				if(item.getKey().equals("objAnimProps.path.custom")){
					VisualPathControls vpc = getVisualPathControls();
				   if (vpc.getMode() != VisualPathControls.MODE_CREATE_CUSTOM_PATH)
					   vpc.setMode(VisualPathControls.MODE_CREATE_CUSTOM_PATH);
				   else
					   vpc.setMode(VisualPathControls.MODE_DEFAULT);
				}
				// Every pick, custom included, passes the chosen option's key to setValues under
				// "pathType".
				Hashtable values = new Hashtable();
				values.put("pathType", item.getKey());
				setValues(values, true, null);				
			}
	 		
	 	});
	 	detailedPanel = new WBObjAnimationDetailedPanel(this);
	}
	@Override public JComponent[][] getComponents() {
		return new JComponent[][] {{animationEnabledCheckbox, pathOptions, editPropertiesButton}};
	}

	@Override public Editor createInstructionalText(){return new InstructionalTextEditor(appFrame);}

	//override this so we can localize the detailed panel
	@Override public void updateEditorLocale(Locale l) 
	{
		super.updateEditorLocale(l);
		// detailedPanel is not among getComponents, so it is localized here explicitly.
		Localization.update(detailedPanel, l);
	}
	
	@Override public void updateComponents() 
	{
		// The try/finally pairs the increment with a decrement even if a step throws, so the
		// listeners are never left muted.
		++adjusting;
		try {
			detailedPanel.updateContents();
			boolean isActive = isAnimationActive();
			animationEnabledCheckbox.setSelected(isActive);
			editPropertiesButton.setEnabled(isActive);

			ObjectAnimationSequence seq = getObjectAnimationSequence();
			if(seq == null)
			{
				// Without a sequence the combo box stays disabled whatever the checkbox shows.
				pathOptions.setEnabled(false);
			}
			else
			{
				pathOptions.setEnabled(isActive);
				String type = seq.getPathType();
				// Any events fired while the list is rebuilt are ignored because adjusting is
				// raised.
				populateComboBox(true);
				//highlight the current selection.
				for(int i=0; i< pathOptions.getItemCount(); ++i) {
					LocalizedString.Basic item =(LocalizedString.Basic) pathOptions.getItemAt(i);
					if(item.getKey().equals(type))
						pathOptions.setSelectedIndex(i);
				}
			}
		}
		finally {
			--adjusting;
		}
	}
	protected void populateComboBox(boolean includeCustomOption)
	{
		if(includeCustomOption) {
			// The check looks only at the count: 6 items with the custom option, 5 without. For
			// example, a list of 5 items when includeCustomOption is true is cleared and refilled
			// as none, custom, line, arc, oval, rectangle.
			if(pathOptions.getItemCount() == 6) //There is no need to refresh since the list is correct.
				return;
		}
		else {//skip "custom"
			if(pathOptions.getItemCount() == 5)
				return;
		}
		pathOptions.removeAllItems();
		pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.none"));
		if(includeCustomOption)
			pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.custom"));
		pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.line"));
		pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.arc"));
		pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.oval"));
		pathOptions.addItem(new LocalizedString.Basic("objAnimProps.path.rectangle"));
	}
}
