/*
 * Builds two Swing toolbars of toggle buttons, one for text styles (bold, italic, underline,
 * strike-through, subscript, superscript) and one for paragraph alignment, and keeps them in step
 * with the current text objects through methods inherited from FontEditor. User clicks go through
 * itemListener or alignmentListener into the inherited setters, which act on the array from
 * getHasTexts(). updateComponents reads that state back and sets each button to match. The
 * isAdjusting counter is shared by all three: while updateComponents sets buttons itself, the
 * counter is above zero and both listeners ignore the events this raises. postEvent decides
 * whether a given selection should be handled by this editor.
 */
package com.t4l.editor.gui;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.HasText;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class BasicTextStyleEditor extends FontEditor {

	/**
	 * Static, so each icon is loaded once per class from the resources folder next to this class
	 * and shared by every editor instance.
	 */
	private static ImageIcon leftIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/leftalign.png"));
	private static ImageIcon centerIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/centeralign.png"));
	private static ImageIcon rightIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/rightalign.png"));
	private static ImageIcon justifyIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/justifyalign.png"));
	private static ImageIcon boldIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/text_bold.png"));
	private static ImageIcon italicIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/text_italic.png"));
	private static ImageIcon underlineIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/text_underline.png"));
	private static ImageIcon strikeThroughIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/text_strikethrough.png"));
	private static ImageIcon subscriptIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/text_subscript.png"));
	private static ImageIcon superscriptIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/text_superscript.png"));
	
	/**
	 * Only one of these four should be selected at a time; alignmentListener and updateComponents
	 * keep this by setting each button by hand, since no ButtonGroup is used.
	 */
	LocalizedToggleButton leftButton;
	LocalizedToggleButton rightButton;
	LocalizedToggleButton centerButton;
	LocalizedToggleButton justifyButton;
	JToolBar alignmentToolbar = new JToolBar();
	
	JToolBar styleToolbar = new JToolBar();
	LocalizedToggleButton boldButton;
	LocalizedToggleButton strikeThroughButton;
	LocalizedToggleButton italicButton;
	LocalizedToggleButton underlineButton;
	LocalizedToggleButton subscriptButton;
	LocalizedToggleButton superscriptButton;
	
	LocalizedLabel styleLabel = new LocalizedLabel("fontEditorStyleLabel");
	LocalizedLabel alignmentLabel = new LocalizedLabel("TextBoxEditorAlignmentLabel");
	
	/**
	 * Greater than zero while updateComponents is setting button states; both listeners then
	 * return at once, so setting a button in code never writes a style or alignment back into the
	 * text.
	 */
	int isAdjusting = 0;
	
	/**
	 * Queued with invokeLater after an alignment click, so the buttons are read back from the text
	 * once the current event has finished.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			updateComponents();
		}
	};
	
	ItemListener itemListener = new ItemListener() {
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			// An ItemListener also fires when setSelected is called in code, so without this guard
			// updateComponents would reapply every style it reads.
			if (isAdjusting > 0) {
				return;
			}
			
			
			// Each button's new selected state is applied to every object getHasTexts() returns
			// now, not to the objects seen when the button was last updated.
			if (e.getSource() == boldButton) {
				boolean b = boldButton.isSelected();
				setFontBold(getHasTexts(), b);
			} else if (e.getSource() == italicButton) {
				boolean b = italicButton.isSelected();
				setFontItalic(getHasTexts(), b);
			} else if (e.getSource() == underlineButton) {
				boolean b = underlineButton.isSelected();
				setFontUnderline(getHasTexts(), b);
			} else if (e.getSource() == strikeThroughButton) {
				boolean b = strikeThroughButton.isSelected();
				setFontStrikeThrough(getHasTexts(), b);
			} else if (e.getSource() == subscriptButton) {
				boolean b = subscriptButton.isSelected();
				setFontSubscript(getHasTexts(), b);
			} else if (e.getSource() == superscriptButton) {
				boolean b = superscriptButton.isSelected();
				setFontSuperscript(getHasTexts(), b);
			}
		}
	};
	
	// alignment values: 0 = left, 1 = center, 2 = right, 3 = justified
	ActionListener alignmentListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (isAdjusting > 0) {
				return;
			}
			
			boolean runLater = false;
			
			// Clicking a toggle button flips its state, so clicking an already selected button
			// would clear it; for example, clicking center while centered turns it off, and the
			// setSelected(true) below turns it back on.
			if (leftButton == e.getSource()) {
				setAlignment(0);
				leftButton.setSelected(true);
				centerButton.setSelected(false);
				rightButton.setSelected(false);
				justifyButton.setSelected(false);
				runLater = true;
			} else if (centerButton == e.getSource()) {
				setAlignment(1);
				leftButton.setSelected(false);
				centerButton.setSelected(true);
				rightButton.setSelected(false);
				justifyButton.setSelected(false);
				runLater = true;
			} else if (rightButton == e.getSource()) {
				setAlignment(2);
				leftButton.setSelected(false);
				centerButton.setSelected(false);
				rightButton.setSelected(true);
				justifyButton.setSelected(false);
				runLater = true;
			} else if (justifyButton == e.getSource()) {
				setAlignment(3);
				leftButton.setSelected(false);
				centerButton.setSelected(false);
				rightButton.setSelected(false);
				justifyButton.setSelected(true);
				runLater = true;
			}
			// Only set when the source was one of the four alignment buttons, so unknown sources
			// queue no refresh.
			if (runLater) {
				SwingUtilities.invokeLater(updateRunnable);
			}
		}
	};
	
	SelectionModel selectionModel;
	DocumentManager docManager;
	
	/**
	 * Every button gets its listener and is kept up to date, even the style buttons that the
	 * preferences below leave off the toolbar.
	 */
	public BasicTextStyleEditor(ApplicationFrame f) {
		super(f);
		
		docManager = f.getDocumentManager();
		selectionModel = f.getSelectionModel();
		
		leftButton = new LocalizedToggleButton(leftIcon);
		centerButton = new LocalizedToggleButton(centerIcon);
		rightButton = new LocalizedToggleButton(rightIcon);
		justifyButton = new LocalizedToggleButton(justifyIcon);
		
		boldButton = new LocalizedToggleButton(boldIcon);
		subscriptButton = new LocalizedToggleButton(subscriptIcon);
		superscriptButton = new LocalizedToggleButton(superscriptIcon);
		strikeThroughButton = new LocalizedToggleButton(strikeThroughIcon);
		italicButton = new LocalizedToggleButton(italicIcon);
		underlineButton = new LocalizedToggleButton(underlineIcon);
		
		// Only the six style buttons get EmptyButtonUI and are made non-opaque; the alignment
		// buttons keep the default toolbar look.
		boldButton.setUI(new EmptyButtonUI(true));
		subscriptButton.setUI(new EmptyButtonUI(true));
		superscriptButton.setUI(new EmptyButtonUI(true));
		strikeThroughButton.setUI(new EmptyButtonUI(true));
		italicButton.setUI(new EmptyButtonUI(true));
		underlineButton.setUI(new EmptyButtonUI(true));
		
		boldButton.setOpaque(false);
		subscriptButton.setOpaque(false);
		superscriptButton.setOpaque(false);
		strikeThroughButton.setOpaque(false);
		italicButton.setOpaque(false);
		underlineButton.setOpaque(false);
		
		leftButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorLeftAlignTip"));
		centerButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorCenterAlignTip"));
		rightButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorRightAlignTip"));
		justifyButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorJustifiedAlignTip"));
		boldButton.setToolTipText(new LocalizedString.Basic("fontEditor.BoldTip"));
		subscriptButton.setToolTipText(new LocalizedString.Basic("fontEditor.SubscriptTip"));
		superscriptButton.setToolTipText(new LocalizedString.Basic("fontEditor.SuperscriptTip"));
		strikeThroughButton.setToolTipText(new LocalizedString.Basic("fontEditor.StrikeThroughTip"));
		italicButton.setToolTipText(new LocalizedString.Basic("fontEditor.ItalicTip"));
		underlineButton.setToolTipText(new LocalizedString.Basic("fontEditor.UnderlineTip"));
		
		leftButton.addActionListener(alignmentListener);
		centerButton.addActionListener(alignmentListener);
		rightButton.addActionListener(alignmentListener);
		justifyButton.addActionListener(alignmentListener);
		
		boldButton.addItemListener(itemListener);
		subscriptButton.addItemListener(itemListener);
		superscriptButton.addItemListener(itemListener);
		strikeThroughButton.addItemListener(itemListener);
		italicButton.addItemListener(itemListener);
		underlineButton.addItemListener(itemListener);
		
		// The toolbar is not floatable, and the toolbar component itself does not take focus when
		// clicked.
		alignmentToolbar.setFloatable(false);
		alignmentToolbar.setRequestFocusEnabled(false);
		alignmentToolbar.add(leftButton);
		alignmentToolbar.add(centerButton);
		alignmentToolbar.add(rightButton);
		alignmentToolbar.add(justifyButton);
		
		styleToolbar.setFloatable(false);
		styleToolbar.setRequestFocusEnabled(false);
		styleToolbar.add(boldButton);
		styleToolbar.add(italicButton);
		styleToolbar.add(underlineButton);
		
		// Preferences are read only here: strike-through is hidden unless enabled, while subscript
		// and superscript are shown unless disabled. A later change to them affects only editors
		// built after it.
		if (PreferenceManager.roaming.getBoolean("styleButtons.strikeThrough", false)) {
			styleToolbar.add(strikeThroughButton);
		}
		if (PreferenceManager.roaming.getBoolean("styleButtons.subscript", true)) {
			styleToolbar.add(subscriptButton);
		}
		if (PreferenceManager.roaming.getBoolean("styleButtons.superscript", true)) {
			styleToolbar.add(superscriptButton);
		}
		
	}
	
	public LocalizedLabel getStyleLabel() {
		return styleLabel;
	}
	
	public LocalizedLabel getAlignmentLabel() {
		return alignmentLabel;
	}
	
	public JToolBar getAlignmentToolbar() {
		return alignmentToolbar;
	}
	
	public JToolBar getStyleToolbar() {
		return styleToolbar;
	}
	
	/**
	 * updateSettings runs first, before the counter is raised, so the values read below come after
	 * that update.
	 */
	public void updateComponents() {
		updateSettings();
		
		isAdjusting++;
		
		// A value outside 0 to 3 leaves all four alignment buttons cleared.
		int alignment = getAlignment();
		leftButton.setSelected(alignment == 0);
		centerButton.setSelected(alignment == 1);
		rightButton.setSelected(alignment == 2);
		justifyButton.setSelected(alignment == 3);
		
		// Each flag starts true and turns false at the first object without that style, then stays
		// false; for bold, bold, plain, allBold goes true, true, false, so the bold button ends
		// cleared. An empty array leaves every flag true, so every style button shows selected.
		HasText[] textList = getHasTexts();
		boolean allBold = true, allItalic = true, allUnderline = true,
				allStrikeThrough = true, allSubscript = true, allSuperscript = true;
		for (int i = 0; i < textList.length; i++) {
			HasText font = textList[i];
			if (allBold) {
				allBold = font.getFont().isBold();
			}
			if (allItalic) {
				allItalic = font.getFont().isItalic();
			}
			if (allUnderline) {
				allUnderline = font.isFontUnderline();
			}
			if (allStrikeThrough) {
				allStrikeThrough = font.isFontStrikeThrough();
			}
			if (allSubscript) {
				allSubscript = font.isFontSubscript();
			}
			if (allSuperscript) {
				allSuperscript = font.isFontSuperscript();
			}
		}
		boldButton.setSelected(allBold);
		italicButton.setSelected(allItalic);
		underlineButton.setSelected(allUnderline);
		strikeThroughButton.setSelected(allStrikeThrough);
		subscriptButton.setSelected(allSubscript);
		superscriptButton.setSelected(allSuperscript);
		
		// Brings the counter back to its earlier value, so user clicks are applied again.
		isAdjusting--;
	}
	
	/**
	 * Returns one row per setting, each a label followed by its toolbar, with the style row first.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] {
			{ styleLabel,  styleToolbar },
			{ alignmentLabel, alignmentToolbar }
		};
	}
	
	
	/**
	 * Returns true as soon as one element qualifies, and false for an empty array or when none do.
	 * The array is changed in place: a scroll pane whose first child is a HasText is replaced by
	 * that child, and then an element that TextBubbleEditor.isTextBubble accepts is replaced by
	 * TextBubbleEditor.getTextBox. Elements after the first qualifying one are left as they were.
	 */
	@Override
	protected boolean postEvent(HasText[] array) {
		for ( int index = 0; index < array.length; index ++ )
		{
			if (array[index] instanceof VisualScrollPane && ((VisualScrollPane) array[index]).getChildAt(0) instanceof HasText) {
				array[index] = (HasText) ((VisualScrollPane) array[index]).getChildAt(0);
			}
			if (TextBubbleEditor.isTextBubble(array[index])) {
				array[index] = TextBubbleEditor.getTextBox((VisualMember) array[index]);
			}
			// A group counts at once, before any text box checks.
			if ( array[index] instanceof VisualGroup )
				return true;
			
			if (array[index] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) array[index];
				// A text box counts when it is not being edited, or when it is being edited and
				// the second element of getSelection() is not -1.
				if (!t.isEditing()) {
					return true;
				} else if (t.isEditing() && t.getSelection()[1] != -1) {
					return true;
				}
			} else if (array[index] instanceof VisualHTMLTextBox) {
				// Any HTML text box counts, whether or not it is being edited.
				return true;
			}
		}
		return false;
	}

}
