/*
 * Applies font and alignment changes to text objects. Each setter records the chosen value in the
 * document editor under keys such as "fontSize" or "bold". Then, when the subclass's postEvent
 * allows it, the setter performs a SetFontAction through the action manager. Targets are
 * deduplicated in order before use. getHasTexts builds targets from the selection, unwrapping
 * scroll panes and taking the text children of button groups. Each instance adds itself to a
 * shared Vector under FONT_EDITOR_KEY, copies the leading selected text's font back into the
 * document editor when the selection changes, and refreshes its components after any
 * SetFontAction. The menu items open a font attribute dialog and apply its result through
 * setAttributes.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.FontList;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.WebSafeFont;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;

public abstract class FontEditor extends Editor {

	/**
	 * The constructor adds each instance to a Vector stored under this key through
	 * getDocumentManager(); the static update reads it from the DocumentEditor it is given.
	 */
	public static final String FONT_EDITOR_KEY = "font editor ptr";

	public void setFont( HasText[] array, Font font, Object eventKey ) {
		DocumentEditor docEditor = getDocumentEditor();
		// The four values are stored before postEvent is consulted, so they change even when no
		// action is performed.
		docEditor.set( "fontSize", new Float( font.getSize2D() ));
		docEditor.set( "bold", new Boolean( font.isBold() ));
		docEditor.set( "italic", new Boolean( font.isItalic() ));
		docEditor.set( "fontFamily", font.getFamily() );

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					font,
					eventKey );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	public void setAttributes( HasText[] array, AttributeSet set, Object eventKey ) {
		DocumentEditor docEditor = getDocumentEditor();
		// Each attribute is stored under its own attribute key, not under the string keys the
		// other setters use.
		Enumeration attributeNames = set.getAttributeNames();
		while( attributeNames.hasMoreElements() ) {
			Object key = attributeNames.nextElement();
			Object value = set.getAttribute( key );
			docEditor.set( key, value );
		}

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					set,
					eventKey );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	/**
	 * Builds the targets from the selection. Scroll panes are replaced by their first child, text
	 * objects are added directly, and button groups contribute their text children, last first.
	 * Because a HashSet collects them, the returned order follows hash iteration, not selection
	 * order.
	 */
	public HasText[] getHasTexts() {
		DocumentEditor docEditor = getDocumentEditor();
		if( docEditor == null )
			return new HasText[0];

		Object [] obj = docEditor.getSelectionModel().getSelection();
		HashSet v = new HashSet();
		for( int i = 0; i < obj.length; i++ ) {
			if( obj[i] instanceof VisualScrollPane )
				obj[i] = ((VisualScrollPane) obj[i]).getChildAt(0);
			if( obj[i] instanceof HasText &&
				!v.contains( obj[i] ) ) {
				v.add( obj[i] );
			} else
			if( obj[i] instanceof VisualGroup ) {
				VisualGroup g = (VisualGroup) obj[i];
				if( g.isButton() ) {
					for( int j = g.getChildCount() - 1; j >= 0; j-- ) {
						if( (g.getChildAt(j) instanceof HasText) &&
							!v.contains( g.getChildAt(j) ))
							v.add( g.getChildAt( j ));
					}
				}
			}
		}

		return (HasText[]) v.toArray( new HasText[v.size()] );
	}

	private HasText[] removeDuplicates( HasText[] array ) {
		// A LinkedHashSet keeps the first occurrence of each equal element, so [a, b, a] becomes
		// [a, b].
		Set foundNodes = new LinkedHashSet();
		foundNodes.addAll( Arrays.asList( array ));
		array = (HasText[]) foundNodes.toArray( new HasText[foundNodes.size()] );
		return array;
	}

	public void setFontSize( HasText[] array, float size, Object eventKey ) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set( "fontSize", new Float( size ));

		// The caller's array is rewritten in place: scroll panes and text bubbles become their
		// text boxes, and each text box gets the new default cursor size. A scroll pane selected
		// together with its own text box therefore collapses to one entry at the dedupe below.
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualScrollPane)
				if (((VisualScrollPane)array[i]).getChildAt(0) instanceof HasText)
					array[i] = (HasText)((VisualScrollPane)array[i]).getChildAt(0);

			// A text bubble is replaced by the text box TextBubbleEditor returns for it.
			if (TextBubbleEditor.isTextBubble(array[i]))
				array[i] = TextBubbleEditor.getTextBox( (VisualMember) array[i] );

			if (array[i] instanceof VisualTextBox)
				((VisualTextBox)array[i]).setDefaultCursorSize(size);
		}

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					size,
					eventKey );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	/**
	 * Returning false leaves the document editor values already set but performs no action.
	 */
	abstract protected boolean postEvent( HasText[] array );

	/**
	 * Follows the same flow as setFont; TYPE_BOLD picks the style flag to set, and there is no
	 * event key.
	 */
	public void setFontBold( HasText[] array, boolean b ){
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set( "bold", new Boolean( b ));

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					b,
					SetFontAction.TYPE_BOLD,
					null );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	/**
	 * Same flow as setFontBold, with the strike-through flag.
	 */
	public void setFontStrikeThrough( HasText[] array, boolean b ){
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set( "strikethrough", new Boolean( b ));

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					b,
					SetFontAction.TYPE_STRIKE_THROUGH,
					null );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	/**
	 * Same flow as setFontBold, with the italic flag.
	 */
	public void setFontItalic( HasText[] array, boolean b ) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set( "italic", new Boolean( b ));

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					b,
					SetFontAction.TYPE_ITALIC,
					null );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	/**
	 * Same flow as setFontBold, with the subscript flag.
	 */
	public void setFontSubscript( HasText[] array, boolean b ) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set( "subscript", new Boolean( b ));

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					b,
					SetFontAction.TYPE_SUBSCRIPT,
					null );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	/**
	 * Same flow as setFontBold, with the superscript flag.
	 */
	public void setFontSuperscript( HasText[] array, boolean b ) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set( "superscript", new Boolean( b ));

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					b,
					SetFontAction.TYPE_SUPERSCRIPT,
					null );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	public void setFontUnderline( HasText[] array, boolean b ) {
		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set( "underline", new Boolean( b ));

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				// When the leading selection is a linked text box, the canvas group's
				// "hyperlink.underline" value is also set. Any exception from that is ignored, so
				// the underline action still runs.
				Object sel = selectionModel.getLeadingSelection();
				if( sel instanceof VisualScrollPane )
					sel = ((VisualScrollPane) sel).getChildAt(0);
				if( sel instanceof VisualTextBox &&
					((VisualTextBox) sel).getLink() != null ) {
					try {
						appFrame.getCanvas().getCanvasGroup().
							setValue( "hyperlink.underline", new Boolean( b ));
					} catch( Exception ex ) {
					}
				}
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					b,
					SetFontAction.TYPE_UNDERLINE,
					null );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	/**
	 * Each element is cast, so an element that is not a DocumentNode throws ClassCastException.
	 */
	private static DocumentNode[] convert( HasText[] array ) {
		DocumentNode[] nodes = new DocumentNode[array.length];
		for( int i = 0; i < array.length; i++ )
			nodes[i] = (DocumentNode) array[i];
		return nodes;
	}

	public void setFontFamily( HasText[] array, String fontFamily, Object eventKey, boolean webSafeMode ) {
		// In web-safe mode, a family known to WebSafeFont is replaced by its web-safe family;
		// unknown families pass through unchanged.
		if( webSafeMode ) {
			WebSafeFont wsf = WebSafeFont.getWebSafeFont( fontFamily );
			if( wsf != null )
				fontFamily = wsf.getFontFamily();
		}
		try {
			// A null family is not added to the recent list, but it is still stored and passed to
			// the action. Any Throwable from the list is printed and otherwise ignored.
			if( fontFamily != null )
				FontList.recentFontList.add( fontFamily );
		} catch( Throwable t ) {
			t.printStackTrace();
		}

		DocumentEditor docEditor = getDocumentEditor();
		docEditor.set( "fontFamily", fontFamily );

		array = removeDuplicates( array );

		if( postEvent( array )) {
			try {
				SetFontAction action = new SetFontAction(
					docEditor,
					convert( array ),
					fontFamily,
					eventKey );
				docEditor.getActionManager().perform( action );
			} catch( LockedException ex ) {
			}
		}
	}

	/**
	 * The loop returns on its first pass, so this gives the attributes of the first element of
	 * getHasTexts, or null when there are none.
	 */
	public AttributeSet getSelectedAttributeSet() {
		HasText[] texts = getHasTexts();
		for( int i = 0; i < texts.length; i++ ) {
			return texts[i].getAttributes();
		}
		return null;
	}

	public Font getSelectedFont() {
		HasText[] texts = getHasTexts();
		for( int i = 0; i < texts.length; i++ ) {
			return texts[i].getFont();
		}
		return null;
	}

	/**
	 * These three methods map 0, 1 and 2 to left, center and right.
	 */
	public void setLeftAlignment() {
		setAlignment( 0 );
	}

	public void setRightAlignment() {
		setAlignment( 2 );
	}

	public void setCenterAlignment() {
		setAlignment( 1 );
	}

	public int getAlignment(){
		HasText[] array = getHasTexts();
		// With no text selected this returns 0, the same value setLeftAlignment uses.
		if (array.length == 0)
			return 0;
		
		HasText tb = array[0]; 
		return tb.getAlignment();
	}
	
	public void setAlignment( int alignment ){

		// Works on the current selection, not on a passed array, and any exception while
		// performing is swallowed.
		HasText[] tb = getHasTexts();
		if (tb.length == 0) return;
		
		try {
			DocumentEditor docEditor = getDocumentEditor();
			SetAlignmentAction action = new SetAlignmentAction( docEditor, tb, alignment );
			// The current selection is handed to the action as the selection to hold after it
			// runs.
			action.setSelectionAfterAction( docEditor.getSelectionModel().getSelection() );
			docEditor.getActionManager().perform( action );
		} catch( Exception ex ) {
		}
	}

	public	static void update( DocumentEditor docEditor ) {
		// Does nothing when no editor has registered under this key.
		Vector editors = (Vector) docEditor.get( FONT_EDITOR_KEY, null );
		if( editors == null )
			return;

		for( int i = 0; i < editors.size(); i++ ) {
			Editor editor = (Editor) editors.get(i);
			editor.updateComponents();
		}
	}

	public	FontEditor( ApplicationFrame f ) {
		super( f );

		// Creates the shared Vector on first construction; later instances append to the same
		// Vector.
		Vector editors = (Vector) getDocumentManager().get( FONT_EDITOR_KEY, null );
		if( editors == null )
			getDocumentManager().set( FONT_EDITOR_KEY, editors = new Vector() );
		editors.add( this );

		// Every selection change copies the leading text's font into the document editor through
		// updateSettings.
		selectionModel.addChangeListener( new ChangeListener() {
				public void stateChanged( ChangeEvent e ) {
					updateSettings();
				}
			});

		getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// Only SetFontAction sources trigger a refresh; other actions are ignored.
				if (src instanceof SetFontAction) {
					updateComponents();
				}
			}
		});
	}

	LocalizedMenuItem item;
	public void updateObjectMenu( JMenu menu ) {
		// Built once and reused; a separator is added only when the menu already has items.
		if( item == null ) {
			item = new LocalizedMenuItem( Strings.getDefaultStrings(), "FontEditor.FontMenu" );
			item.addActionListener( new ActionListener() {
					public void actionPerformed( ActionEvent e ) {
						AttributeSet originalSet = getSelectedAttributeSet();

						AttributeSet set = FontAttributeSetChooser.getAttributeSet(
							FontEditor.this.appFrame,
							originalSet,
							Strings.Get("FontEditor.FontDialogTitle" ));
						// A null result from the dialog leaves the text unchanged.
						if( set != null )
							setAttributes( getHasTexts(), set, null );
					}
				});
		}
		if( menu.getComponentCount() > 0 )
			menu.addSeparator();
		menu.add( item );
	}

	DocumentNode[] contextualArray = new DocumentNode[0];
	LocalizedMenuItem contextualItem;
	public void updateContextualMenu( JPopupMenu menu, DocumentNode clickedObject, Point2D location ) {
		// Objects this editor does not accept get no item.
		if( !acceptsObject( clickedObject )) return;

		contextualArray = new DocumentNode[] {clickedObject};
		if( contextualItem == null ) {
			contextualItem = new LocalizedMenuItem( Strings.getDefaultStrings(), "FontEditor.FontMenu" );

			ActionListener actionListener =	new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					Object src = e.getSource();
					// The clicked objects are selected before the dialog so that getHasTexts and
					// getSelectedAttributeSet read them.
					FontEditor.this.select( contextualArray, false );
					if( src == contextualItem ) {
						AttributeSet originalSet = getSelectedAttributeSet();
						AttributeSet set = FontAttributeSetChooser.getAttributeSet(
							FontEditor.this.appFrame,
							originalSet,
							Strings.Get("FontEditor.FontDialogTitle" ));
						if( set != null )
							setAttributes( getHasTexts(), set, null );
					}
				}
			};

			contextualItem.addActionListener( actionListener );
		}

		SelectionModel s = getSelectionModel();
		// A click outside the current selection replaces the selection with the clicked object.
		if( !s.contains( contextualArray ))
			s.setSelection( contextualArray );

		contextualItem.setEnabled( true );
		// The item is disabled only when the clicked object itself is a locked VisualComponent.
		if( clickedObject instanceof VisualComponent &&
			((VisualComponent) clickedObject).isLocked() )
			contextualItem.setEnabled( false );

		if( menu.getComponentCount() > 0 )
			menu.addSeparator();

		menu.add( contextualItem );
	}

	public void updateEditorLocale( Locale locale ) {
		if( item != null )
			item.updateLocale( locale );
		if( contextualItem != null )
			contextualItem.updateLocale( locale );
	}

	/** Searches a button group, last child first, for its text box. Returns obj itself if none is found. */
	private Object findTextInButton( Object obj ) {
		// Children are scanned last to first, and nested groups are searched recursively. A nested
		// result is used only when it differs from that group, meaning a text box was found inside
		// it. Scroll panes are unwrapped to their first child. For children [textBox, image], the
		// image is checked first and the text box is returned.
		if( obj instanceof VisualGroup ) {
			VisualGroup g = (VisualGroup) obj;
			for( int i = g.getChildCount()-1; i >= 0; i-- ) {
				VisualMember m = (VisualMember) g.getChildAt(i);
				if( m instanceof VisualGroup ) {
					Object t = findTextInButton( m );
					if( t != m )
						return t;
				} else
				if( m instanceof VisualScrollPane )
					m = (VisualMember) m.getChildAt(0);

				if( m instanceof VisualTextBox )
					return m;
			}
		}
		return obj;
	}

	public void updateSettings() {
		Object leading = selectionModel.getLeadingSelection();
		if( leading instanceof VisualGroup &&
			((VisualGroup) leading).isButton() ) {
			leading = findTextInButton( leading );
		}
		if( leading instanceof VisualScrollPane )
			leading = ((VisualScrollPane) leading).getChildAt(0);

		boolean stop = false;

		// The family is stored as the font name of the plain variant, whereas setFont stores
		// getFamily(). A leading object that is neither text nor null leaves all values as they
		// were.
		if( leading instanceof HasText ) {
			Font f = ((HasText) leading).getFont();
			DocumentEditor docEditor = getDocumentEditor();

			if( docEditor != null && !stop ) {
				docEditor.set( "fontFamily", f.deriveFont(Font.PLAIN).getFontName() );
				docEditor.set( "fontSize", new Float( f.getSize2D() ));
				docEditor.set( "bold", new Boolean( f.isBold() ));
				docEditor.set( "italic", new Boolean( f.isItalic() ));
				docEditor.set( "underline", new Boolean( ((HasText) leading).isFontUnderline() ));
			}
		} else
		if( leading == null ) {
			DocumentEditor docEditor = getDocumentEditor();

			if( docEditor != null && !stop ) {
				docEditor.set( "fontFamily", null );
				docEditor.set( "fontSize", null );
				docEditor.set( "bold", null );
				docEditor.set( "italic", null );
				docEditor.set( "underline", null );
			}
		}
	}

	public boolean acceptsSelection() {
		// Acceptance is delegated to the superclass's leaf-node check on the selection.
		return acceptsLeafNodesInSelection( false );
	}

	public boolean acceptsObject( DocumentNode obj ) {
		// Netcasts are rejected before unwrapping; a scroll pane is judged by its first child.
		if( obj instanceof VisualNetcast )
			return false;

		if( obj instanceof VisualScrollPane )
			obj = obj.getChildAt(0);
		return obj instanceof HasText;
	}
}
