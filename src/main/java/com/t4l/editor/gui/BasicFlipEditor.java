/*
 * Supplies a flip control for shape editing: a small toolbar holding a horizontal and a vertical
 * flip button, whose shared listener calls flipHorizontal or flipVertical. acceptsObject decides
 * which document nodes the editor applies to, and updateContextualMenu holds back the inherited
 * menu entries while text is being edited. Field initializers run before either constructor body,
 * so the icons and actionListener already exist when setUpGUI wires the buttons.
 */
package com.t4l.editor.gui;

import com.t4l.awt.Flippable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FlippableEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class BasicFlipEditor
    extends FlippableEditor
{
	/**
	 * Icons are loaded from the resources folder next to this class and serve as the defaults for
	 * the one-argument constructor.
	 */
	ImageIcon flipHIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_horizontal.png")); //$NON-NLS-1$
	ImageIcon flipVIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_vertical.png")); //$NON-NLS-1$
	
	LocalizedLabel flipLabel = new LocalizedLabel("FLIP_LABEL"); //$NON-NLS-1$
	/**
	 * Created in setUpGUI rather than at declaration, so each constructor can supply its own
	 * icons.
	 */
	LocalizedButton horizontalButton;
	LocalizedButton verticalButton;
	/**
	 * Holds both flip buttons; getComponents places it beside the label, and getWeeToolbar exposes
	 * it to other callers.
	 */
	JToolBar weeToolbar = new JToolBar();
	
	public BasicFlipEditor( ApplicationFrame f )
	{
		super(f, true);
		setUpGUI(flipHIcon, flipVIcon); 
	}
	
	/**
	 * Uses the given icons for the horizontal and vertical flip buttons.
	 */
	public BasicFlipEditor( ApplicationFrame f, ImageIcon newFlipHIcon, ImageIcon newFlipVIcon )
	{
		super(f, true);
		setUpGUI(newFlipHIcon, newFlipVIcon);
	}

	private void setUpGUI(ImageIcon theFlipHIcon, ImageIcon theFlipVIcon) {
		horizontalButton = new LocalizedButton(theFlipHIcon);
		verticalButton = new LocalizedButton(theFlipVIcon);
		horizontalButton.setOpaque(false);
		verticalButton.setOpaque(false);
		// Not floatable, so the user cannot drag the buttons out of the panel.
		weeToolbar.setFloatable(false);
		weeToolbar.add(horizontalButton);
		weeToolbar.add(verticalButton);
		horizontalButton.setToolTipText(new LocalizedString.Basic("FLIP_HORIZONTAL_TIP")); //$NON-NLS-1$
		verticalButton.setToolTipText(new LocalizedString.Basic("FLIP_VERTICAL_TIP")); //$NON-NLS-1$
		
		horizontalButton.addActionListener(actionListener);
		verticalButton.addActionListener(actionListener);
		horizontalButton.setBorderPainted(false);
		verticalButton.setBorderPainted(false);
	}
	
	public JToolBar getWeeToolbar() {
		return weeToolbar;
	}
	
	/**
	 * Compares the event source by identity; any other source is ignored.
	 */
	ActionListener actionListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
            if ( src == horizontalButton ) {
                flipHorizontal();
            }
            else if ( src == verticalButton ) {
                flipVertical();
            }
		}
	};

	@Override
    public boolean acceptsObject( DocumentNode obj )
	{
		// Anything that is not a visual member is rejected before the more specific checks.
		if ( !(obj instanceof VisualMember) )
			return false;
		
		if ( obj instanceof VisualScrollPane ) {
			// A scroll pane is judged by its first child, so a scroll pane wrapping a table is
			// rejected at the next check.
			obj = ( (VisualScrollPane)obj ).getChildAt( 0 );
		}
		
		if ( obj instanceof VisualTable ) {
			return false;
		}
		
		if ( obj instanceof VisualNetcast || 
				obj instanceof VisualNetcastChannel || 
				obj instanceof VisualNetcastEpisode ) {
			return false;
		}
		
		if ( obj instanceof VisualAnimationMember ) {
			return false;
		}
		
		if ( TextBubbleEditor.isTextOrTextBubble(obj) ) {
			return false;
		}
		
		// Every type not rejected above is accepted only if it implements Flippable.
		if ( !(obj instanceof Flippable) )
			return false;
			
		return true;
	}

	@Override
    public JComponent[][] getComponents()
	{
		return new JComponent[][]{
				{flipLabel, weeToolbar}
		};
	}
	
	@Override
    public boolean isIncludingContextualMenuSeparator()
	{
		return false;
	}

	@Override
    public void updateContextualMenu( JPopupMenu menu, DocumentNode clickedObject, Point2D p )
    {
        // While a text box is being edited, no flip items are added to the menu.
        if ( appFrame.isTextBoxInEditingMode() ) return;

        // If any selected object, after unwrapping a scroll pane to its first child, is a text
        // box, the method returns without adding the inherited menu entries.
        Object[] obj = getSelectionModel().getSelection();
        for ( int i = 0; i < obj.length; i++ ) {
            if ( obj[i] instanceof VisualScrollPane ) {
                obj[i] = ( (VisualScrollPane)obj[i] ).getChildAt( 0 );
            }
            if ( obj[i] instanceof VisualTextBox ) {
                return;
            }
        }
        super.updateContextualMenu( menu, clickedObject, p );
    }

}
