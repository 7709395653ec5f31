/*
 * Keeps a rich-text box on a visual canvas whose saved state is an HTML string in the member's
 * value table, and mirrors that string into a Swing HTML editor pane owned by the inner Renderer.
 * Changes to the "html" value reach the pane through property listeners, while edits typed in the
 * pane flow back later on the Swing event queue through a document listener that calls setHTML.
 * Formatting setters build attribute sets and apply them to the pane's current selection, so
 * callers must select a range before calling them. List editing places unique marker strings at
 * the selection, splits the HTML into typed Line records with parseLines, rewrites those records,
 * and rebuilds the HTML with writeLines before storing it again. Serialization writes only the
 * HTML string, and XML output briefly stores the pane's live document under "text" so the
 * superclass can write it.
 */
package com.t4l.visual;

import com.obberex.swing.TextSearch;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.html.ScaledHTMLPane;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The values stored through setValue (HTML, bounds, background, prompt flag) are the saved state;
 * the renderer's pane is a live view that is rebuilt from them in init.
 */
public class VisualHTMLTextBox extends VisualMember
    implements Serializable, HasText, HasMultipleFills, BackgroundFillable
{
    /**
     * Read by getUntransformedOutline and written by setUntransformedBounds; the renderer also
     * listens for this key and resizes its pane when it changes.
     */
    public static final String BOUNDS_KEY = "bounds";
    /**
     * Held as a transient value, so it is kept apart from the saved values; setEditing and
     * isEditing use it.
     */
    public static final String IS_EDITING_KEY = "text.box.editing";

    /** Key for the color of the background - ex. yellow color 
    @see #setBackgroundFillActive( boolean )
    */
    public static final String BACKGROUND_COLOR_KEY = "background.color";

    /** Key for true if the background paint is active - ex. you can see the yellow color 
    @see #setBackgroundFill( Color )
    */
    public static final String BACKGROUND_ACTIVE_KEY = "background.active";

    /**
     * A change to this key triggers two listeners: updateHTML in this class and updateRendererHTML
     * in the renderer.
     */
    public static final String HTML_KEY = "html";

    /**
     * Returned by getHTML whenever no HTML value has been stored yet.
     */
    public static final String DEFAULT_HTML = "<html><body><font size=\"48\"><br>Text Sample</br></body></html>";

    /**
     * Line types for Line, parseLines and writeLines: NORMAL is text outside lists, BULLET and
     * NUMBER open a new li item, and the INSIDE types are further lines in the same list, after a
     * br, a p or a closing li.
     */
    public static final int LINE_TYPE_NORMAL = 0;
    public static final int LINE_TYPE_BULLET = 1;
    public static final int LINE_TYPE_NUMBER = 2;
    public static final int LINE_TYPE_INSIDE_BULLET = 3;
    public static final int LINE_TYPE_INSIDE_NUMBER = 4;

    /**
     * Created in init; each constructor and readObject reaches init, so the pane exists before any
     * HTML is pushed into it.
     */
    Renderer renderer;
    /**
     * Registered in init; it re-runs updateHTML whenever the HTML_KEY value changes.
     */
    private PropertyChangeListener propertyListener;

    /**
     * init has already installed the prompt text, and the flag is then set to true outright,
     * because installDefaultPrompt records it only when setHTML sees an actual change.
     */
    public VisualHTMLTextBox()
    {
        init();
        setDeleteTextWhenEditingBegins( true );
    }

    public boolean scalesProportionally()
    {
        return false;
    }

    /**
     * A missing "default.prompt.text" value counts as false; setEditing reads the same key through
     * getBoolean, which also accepts the string "true".
     */
    public boolean isDeleteTextWhenEditingBegins()
    {
        Boolean b = (Boolean)getValue( "default.prompt.text" );
        if( b == null )
        {
            return false;
        }
        else
        {
            return b.booleanValue();
        }
    }

    /**
     * Stored under the same key that setEditing checks to decide whether to wipe the prompt or put
     * it back.
     */
    public void setDeleteTextWhenEditingBegins( boolean newValue )
    {
        setValue( "default.prompt.text", new Boolean( newValue ) );
    }

    /**
     * Offsets are character positions in the pane's document, the same positions used by
     * getSelection and getAttributes(int).
     */
    public void setSelection( int start, int end )
    {
        renderer.setSelection( start, end );
    }

    /**
     * Reads the style at start before removing anything, so the inserted text takes the formatting
     * of the first replaced character. The old selection is then restored with its offsets as they
     * were before the edit, with no change for the new text length. A BadLocationException is
     * rethrown unchecked, with the original exception as its cause.
     */
    public void replaceText( int start, int end, String text )
    {
        try
        {
            int[] oldSelection = renderer.getSelection();

            AttributeSet attr = getAttributes( start );
            // end must not be less than start, because the length passed to remove is end minus
            // start.
            renderer.getHTMLPane().getDocument().remove( start, end - start );
            renderer.getHTMLPane().getDocument().insertString( start, text, attr );

            renderer.setSelection( oldSelection[ 0 ], oldSelection[ 1 ] );
        }
        catch( BadLocationException e )
        {
            RuntimeException wrapper = new RuntimeException();
            wrapper.initCause( e );
            throw wrapper;
        }
    }

    /**
     * Installs the prompt HTML flagged as prompt text, selects the whole document, and applies the
     * default font family, size and alignment from roaming preferences. The selection is then
     * collapsed to offset 0. The select-all must come before the setters because every setter acts
     * only on the current selection.
     */
    protected void installDefaultPrompt()
    {
        Font font = FontUtilities.findFont( "Comic Sans" );
        // Boolean.TRUE marks this content as prompt text, but setHTML records the flag only when
        // the stored HTML value actually changes.
        setHTML( "<html><body> <font face=\"" + font.getName() + "\" size=\"24px\">" + Strings.Get( "newTextBoxText" ) + "</font></body></html>", Boolean.TRUE );
        renderer.getHTMLPane().setSelectionStart( 0 );
        renderer.getHTMLPane().setSelectionEnd( renderer.getHTMLPane().getDocument().getLength() );

        // Each preference falls back to the default font's size or family, or to left alignment,
        // when nothing is stored.
        float size = PreferenceManager.roaming.getFloat( "textbox.fontsize.default", FontUtilities.defaultFont().getSize2D() );
        String name = PreferenceManager.roaming.getString( "textbox.font.default", FontUtilities.defaultFont().getFamily() );
        int alignment = PreferenceManager.roaming.getInt( "textbox.alignment.default", StyleConstants.ALIGN_LEFT );

        name = FontUtilities.translateFontName( name );
        setFontName( name );
        setFontSize( size );
        setAlignment( alignment );

        // With the selection start already at 0, this leaves a plain caret at the beginning of the
        // text.
        renderer.getHTMLPane().setSelectionEnd( 0 );
    }

    /**
     * Order matters: the renderer must exist before installDefaultPrompt touches its pane. The
     * HTML listener is added after the prompt, so the prompt's setHTML does not run updateHTML,
     * and the explicit call at the end catches up.
     */
    private void init()
    {
        renderer = new VisualHTMLTextBox.Renderer();
        // Stops the pane from filling its own background when it is painted onto the canvas.
        renderer.getHTMLPane().setOpaque( false );

        installDefaultPrompt();

        propertyListener = new PropertyChangeListener()
        {
            public void propertyChange( PropertyChangeEvent evt )
            {
                String name = evt.getPropertyName();
                // Only the HTML key is handled here; bounds changes are left to the renderer's own
                // listener.
                if( name.equals( HTML_KEY ) )
                {
                    updateHTML();
                }
            }
        };

        addPropertyChangeListener( propertyListener );

        updateHTML();
    }

    /**
     * Puts the pane's live HTMLDocument under "text" so super.outputXML writes it, then clears the
     * value again. The lock is lifted only around each setValue and returned to its earlier state
     * each time.
     */
    public void outputXML( XMLStreamWriter writer, ResourceManager rm ) throws XMLStreamException
    {
        boolean wasLocked = isLocked();
        setLocked( false );
        setValue( "text", renderer.getHTMLPane().getDocument() );
        setLocked( wasLocked );

        super.outputXML( writer, rm );

        setLocked( false );
        setValue( "text", null );
        setLocked( wasLocked );
    }

    /**
     * Same stash, write and clear sequence as the stream-writer version, for the PrintStream
     * output path; the method is synchronized.
     */
    public synchronized void outputXML( PrintStream out, String offset, ResourceManager rm )
    {
        boolean wasLocked = isLocked();
        setLocked( false );
        setValue( "text", renderer.getHTMLPane().getDocument() );
        setLocked( wasLocked );
        super.outputXML( out, offset, rm );
        setLocked( false );
        setValue( "text", null );
        setLocked( wasLocked );
    }

    /**
     * Loads the stored HTML into the pane with setInnerHTML on the root element. It then walks
     * every "content" leaf whose FONT attribute text holds a size ending in "px", and re-applies
     * that size with setFontSize over the leaf's range. Sizes without "px", such as size="48", are
     * left alone. Parse or location failures are printed, and the loop moves on to the next
     * element.
     */
    private void updateHTML()
    {
        HTMLDocument doc = (HTMLDocument)renderer.getHTMLPane().getDocument();
        Element root = doc.getRootElements()[ 0 ];
        String html = getHTML();
        try
        {
            doc.setInnerHTML(root, html);
        }
        catch( BadLocationException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        // Taken after setInnerHTML, so this is the selection left by the reload, and it is put
        // back once the per-element selections are done.
        int[] oldSelection = renderer.getSelection();

        Vector contentElements = new Vector();
        getElements( root, "content", contentElements );
        for( int index = 0; index < contentElements.size(); index++ )
        {
            Element e = (Element)contentElements.elementAt( index );
            AttributeSet set = e.getAttributes();
            Object font = set.getAttribute( HTML.Tag.FONT );
            if( font != null )
            {
                String value = font.toString();
                if( value.indexOf( "size=" ) != -1 )
                {
                    // Example: a font value of "size=24px face=Arial" gives "24px face=Arial", is
                    // cut at the space to "24px", loses "px", and parses to 24.0.
                    String s = value.substring( value.indexOf( "size=" ) + "size=".length() );
                    if( s.indexOf( ' ' ) != -1 )
                    {
                        s = s.substring( 0, s.indexOf( ' ' ) );
                    }

                    if( s.endsWith( "px" ) )
                    {
                        s = s.substring( 0, s.length() - 2 );
                        try
                        {
                            float size = Float.parseFloat( s );
                            // setFontSize acts on the selection, so each element's range is
                            // selected before the size is applied to it.
                            renderer.setSelection( e.getStartOffset(), e.getEndOffset() );
                            VisualHTMLTextBox.this.setFontSize( size );
                        }
                        catch( Throwable t )
                        {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }

        renderer.setSelection( oldSelection[ 0 ], oldSelection[ 1 ] );
        // Runs after the final selection is restored, so spell checking sees the finished
        // document.
        checkSpelling();
    }

    /**
     * Depth-first search in document order. An element whose name matches is collected and its
     * children are not searched.
     */
    private static void getElements( Element parent, String name, Vector dest )
    {
        if( parent.getName().equals( name ) )
        {
            dest.add( parent );
        }
        else
        {
            for( int index = 0; index < parent.getElementCount(); index++ )
            {
                Element child = parent.getElement( index );
                getElements( child, name, dest );
            }
        }
    }

    /**
     * init first builds a default prompted box, then assign overwrites its member values and HTML
     * with those of t.
     */
    public VisualHTMLTextBox( VisualHTMLTextBox t )
    {
        init();
        assign( t );
    }

    /**
     * loadKeys must leave an HTMLDocument under "text". That document is written out as an HTML
     * string through the editor kit, stored with setHTML, and then removed from the values. Write
     * failures are rethrown unchecked with the original exception as cause.
     */
    public VisualHTMLTextBox( StaxDocumentReader docReader, Hashtable resources, FeedbackMonitor pm )
    {
        this();
        loadKeys( docReader, resources );
        HTMLDocument doc = (HTMLDocument)getValue( "text" );
        StringWriter writer = new StringWriter();
        try
        {
            MiscAWT.getHTMLEditorKit().write( writer, doc, 0, doc.getLength() );
        }
        catch( IOException e )
        {
            RuntimeException wrapper = new RuntimeException();
            wrapper.initCause( e );
            throw wrapper;
        }
        catch( BadLocationException e )
        {
            RuntimeException wrapper = new RuntimeException();
            wrapper.initCause( e );
            throw wrapper;
        }

        // A null flag leaves the "default.prompt.text" value as loadKeys or the constructor left
        // it.
        setHTML( writer.toString(), null );
        // Clears the temporary document, matching the clearing done after outputXML.
        setValue( "text", null );

        // Pushes the final HTML and the loaded bounds into the pane in one pass.
        renderer.updateEverything();
    }

    /**
     * Same conversion as the StAX constructor, for keys read from an XMLTag: the loaded "text"
     * document becomes the HTML string, and "text" is then cleared.
     */
    public VisualHTMLTextBox( XMLTag tag, Hashtable resources, FeedbackMonitor pm )
    {
        this();
        loadKeys( tag, resources );
        HTMLDocument doc = (HTMLDocument)getValue( "text" );
        StringWriter writer = new StringWriter();
        try
        {
            MiscAWT.getHTMLEditorKit().write( writer, doc, 0, doc.getLength() );
        }
        catch( IOException e )
        {
            RuntimeException wrapper = new RuntimeException();
            wrapper.initCause( e );
            throw wrapper;
        }
        catch( BadLocationException e )
        {
            RuntimeException wrapper = new RuntimeException();
            wrapper.initCause( e );
            throw wrapper;
        }

        setHTML( writer.toString(), null );
        setValue( "text", null );

        renderer.updateEverything();
    }

    public String getHTML()
    {
        // Falls back to DEFAULT_HTML when no HTML has been stored.
        String s = (String)getValue( HTML_KEY );
        if( s == null )
        {
            return DEFAULT_HTML;
        }

        return s;
    }

    /**
     * Returns the body's characters with all tags removed; entities and whitespace are kept as
     * written. The HTML must contain a literal "<body>" and a later "</body"; the text taken is
     * the part between the first of each. Example: "<body><b>Hi</b> there</body>" gives "Hi
     * there".
     */
    public String getText()
    {
        String html = getHTML();

        int bodyStart = html.indexOf( "<body>" );
        int bodyEnd = html.lastIndexOf( "</body" );

        html = html.substring( bodyStart + "<body>".length(), bodyEnd );

        StringBuffer sb = new StringBuffer();

        for( int i = 0; i < html.length(); i++ )
        {
            char c = html.charAt( i );
            if( c == '<' )
            {
                // skip until we find a ">" that isn't in a string in quotes
                i++;
                for( ; i < html.length(); i++ )
                {
                    c = html.charAt( i );
                    if( c == '>' )
                    {
                        break;
                    }

                    // A quoted attribute value is skipped whole, so a '>' inside quotes does not
                    // end the tag.
                    if( c == '"' )
                    {
                        i++;
                        // Stops on the closing quote; the enclosing loop's increment then moves
                        // past it.
                        for( ; html.charAt( i ) != '"'; i++ )
                        {
                        }
                    }
                }
            }
            else
            {
                sb.append( c );
            }
        }

        return sb.toString();
    }

    /** Returns the href of the link at the current selection,
      * or null if there is no link.
      */
    public Object getLink( VisualCanvas relativeTo )
    {
        // Uses the attributes at the current selection; see getAttributes().
        return getLink( relativeTo, getAttributes() );
    }

    /**
     * Expects the A attribute to be a SimpleAttributeSet with an "href", which is how setLink
     * stores it, and returns that href as a string. A set without href is printed and then reaches
     * the exception below, as does any other value type.
     */
    public Object getLink( VisualCanvas relativeTo, AttributeSet attributes )
    {
        Object value = attributes.getAttribute( HTML.Tag.A );
        if( value == null )
        {
            return null;
        }
        else if( value instanceof SimpleAttributeSet )
        {
            SimpleAttributeSet set = (SimpleAttributeSet)value;
            if( set.isDefined( "href" ) )
            {
                return set.getAttribute( "href" ).toString();
            }
            else
            {
                System.err.println( "set: " + toString( set ) );
            }
        }

        throw new RuntimeException( "Unexpected link attribute: " + value + " (" + value.getClass().getName() + ")" );
    }

    /**
     * Rounds the point to the nearest pixel by adding 0.5 and truncating, then maps it to a
     * document offset with viewToModel. Coordinates are in the pane's own space.
     */
    public AttributeSet getAttributes( Point2D p )
    {
        int position = renderer.getHTMLPane().viewToModel( new Point( (int)( p.getX() + 0.5 ), (int)( p.getY() + 0.5 ) ) );

        return getAttributes( position );
    }

    /**
     * The alphabet getMarker draws from; its length of 5 sets the modulus in getMarker.
     */
    private static final char[] keyChars = new char[] { '|', '$', '#', '=', '*' };
    /**
     * Builds a sentinel of at least six characters from keyChars, growing it until it no longer
     * appears in the stored HTML, so indexOf can find it later. Example: key 0 picks indexes
     * (n*1+0)%5 to give "|$#=*|", and key 1 picks (n*2+1)%5 to give "$=|#*$". The two sequences
     * differ, so the in, out and caret markers used together can be told apart.
     */
    private String getMarker( int key )
    {
        if( key < 0 || key > 4 )
        {
            throw new IllegalArgumentException( "key must be bettern 0 and 4" );
        }

        String html = getHTML();

        StringBuffer sb = new StringBuffer();
        while( sb.length() < 6 || html.indexOf( sb.toString() ) != -1 )
        {
            int i = ( sb.length() * ( key + 1 ) + key ) % keyChars.length;
            sb.append( keyChars[ i ] );
        }

        return sb.toString();
    }

    /**
     * Reuses one transient scratch pane stored under "html.copy" and reloads it from the live pane
     * on each call, copying text first and then the selection. Callers can insert markers into it
     * without changing the real document or waking its listeners.
     */
    protected ScaledHTMLPane getHTMLCopy()
    {
        ScaledHTMLPane copy = (ScaledHTMLPane)getTransientValue( "html.copy" );
        if( copy == null )
        {
            copy = new ScaledHTMLPane();
            setTransientValue( "html.copy", copy );
        }

        ScaledHTMLPane original = getHTMLPane();

        copy.setText( original.getText() );
        copy.setSelectionStart( original.getSelectionStart() );
        copy.setSelectionEnd( original.getSelectionEnd() );

        return copy;
    }

    /**
     * Inserts a marker at the selection start in the scratch copy, parses the copy into lines, and
     * returns the type of the line that holds the marker. Returns LINE_TYPE_NORMAL if the marker
     * is in no kept line, for example when parseLines dropped it as blank.
     */
    public int getBulletType()
    {
        String in_mark = getMarker( 0 );
        ScaledHTMLPane current_editor = getHTMLCopy();
        String html = current_editor.getText();
        int selection_start = current_editor.getSelectionStart();
        int selection_end = current_editor.getSelectionEnd();
        current_editor.select( selection_start, selection_start );
        current_editor.replaceSelection( in_mark );
        Vector lines = parseLines( current_editor.getText() );
        for( int index = 0; index < lines.size(); index++ )
        {
            Line l = (Line)lines.get( index );
            if( l.getText().indexOf( in_mark ) != -1 )
            {
                return l.getType();
            }
        }
        return LINE_TYPE_NORMAL;
    }


    /**
     * Wraps the selection in the live pane with an in marker and an out marker, and gives every
     * line from the marker's first line to its last the requested type. The rewritten HTML is
     * stored with a null prompt flag. Afterwards the original selection, or the caret when nothing
     * was selected, is restored with the pre-edit offsets, because the markers are stripped before
     * storing.
     */
    public void setBulletType( int bulletType )
    {
        String in_mark = getMarker( 0 );
        String out_mark = getMarker( 1 );
        ScaledHTMLPane current_editor = getHTMLPane();
        boolean normal_insert = true;
        int current_position = current_editor.getCaretPosition();
        String selected = current_editor.getSelectedText();
        // With no selection, both markers go at the caret, the in marker first and the out marker
        // right after it.
        if( selected == null )
        {
            current_editor.select( current_position, current_position );
            selected = "";
        }
        int selection_start = current_editor.getSelectionStart();
        int selection_end = current_editor.getSelectionEnd();
        current_editor.select( selection_start, selection_start );
        current_editor.replaceSelection( in_mark );
        // Inserting the in marker moves later text right, so the end offset grows by the marker
        // length. Example: with selection 5..9 and a 6-character marker, the out marker goes in at
        // 15.
        current_editor.select( selection_end + in_mark.length(), selection_end + in_mark.length() );
        if( selected.length() <= 0 )
        {
            current_editor.replaceSelection( out_mark );
            normal_insert = false;
            selection_end++;
        }
        else
        {
            current_editor.replaceSelection( out_mark );
        }
        String html = current_editor.getText();
        html = setBulletTypes( html, bulletType, in_mark, out_mark );
        // The renderer's HTML listener loads this string back into the pane, replacing the
        // marked-up text.
        setHTML ( html, null );
        if( selected.length() > 0 && normal_insert )
        {
            current_editor.select( selection_start, selection_end );
        }
        else
        {
            current_editor.setCaretPosition( current_position );
        }
    }

    /**
     * Splits the current line at the selection, dropping any selected text, and makes a new line
     * whose type follows the current one. Bullet or numbered lines continue as new items when
     * addAsListBullet is true, and otherwise as continuation lines inside the item. A third marker
     * is placed where the caret should land; after the HTML is stored, TextSearch.find locates it
     * and replaceSelection("") removes it. That last step relies on the find call leaving the
     * marker selected.
     */
    public void insertNewLine( boolean addAsListBullet )
    {
        String in_mark = getMarker( 0 );
        String out_mark = getMarker( 1 );
        String new_line_mark = getMarker( 2 );
        ScaledHTMLPane current_editor = getHTMLPane();
        int current_position = current_editor.getCaretPosition();
        String selected = current_editor.getSelectedText();
        if( selected == null )
        {
            current_editor.select( current_position, current_position );
            selected = "";
        }
        int selection_start = current_editor.getSelectionStart();
        int selection_end = current_editor.getSelectionEnd();
        current_editor.select( selection_start, selection_start );
        current_editor.replaceSelection( in_mark );
        // The end offset is moved by the in marker's length, for the same reason as in
        // setBulletType.
        current_editor.select( selection_end + in_mark.length(), selection_end + in_mark.length() );
        if( selected.length() <= 0 )
        {
            current_editor.replaceSelection( out_mark );
            selection_end++;
        }
        else
        {
            current_editor.replaceSelection( out_mark );
        }
        String html = current_editor.getText();
        html = insertNewLine( html, addAsListBullet, in_mark, out_mark, new_line_mark );
        // FALSE records that the content is now the user's text rather than the prompt, when the
        // stored HTML changed.
        setHTML ( html, Boolean.FALSE );
        TextSearch.find( current_editor, new_line_mark, true, true );
        current_editor.replaceSelection( "" );
    }

    /**
     * Handles one case itself: an empty selection at the start of an inside-list continuation line
     * with only whitespace before the caret. That line is merged into the one above. In any other
     * case, including any non-empty selection, the pane's original text and selection are
     * restored, and a Backspace key press is sent so the editor's own deletion runs.
     */
    public void deleteSelection()
    {
        String in_mark = getMarker( 0 );
        String out_mark = getMarker( 1 );
        ScaledHTMLPane current_editor = getHTMLPane();
        String originalHTML = current_editor.getText();
        int selection_start = current_editor.getSelectionStart();
        int selection_end = current_editor.getSelectionEnd();
        current_editor.select( selection_start, selection_start );
        // The markers go into the live pane, which is why the other branch must restore
        // originalHTML before sending the key event.
        current_editor.replaceSelection( in_mark );
        current_editor.select( selection_end + in_mark.length(), selection_end + in_mark.length() );
        current_editor.replaceSelection( out_mark );
        String html = current_editor.getText();
        String caret_mark = getMarker( 3 );
        String newHTML = delete( html, in_mark, out_mark, caret_mark );
        if( newHTML != null )
        {
            setHTML ( newHTML, Boolean.FALSE );
            // Puts the caret where the merge happened, then removes the caret marker, using the
            // same find and replace step as insertNewLine.
            TextSearch.find( current_editor, caret_mark, true, true );
            current_editor.replaceSelection( "" );
        }
        else
        {
            current_editor.setText( originalHTML );
            current_editor.setSelectionStart( selection_start );
            current_editor.setSelectionEnd( selection_end );

            // Builds a KEY_PRESSED event for VK_BACK_SPACE with no modifiers and dispatches it
            // straight to the pane.
            current_editor.dispatchEvent( new KeyEvent( current_editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_BACK_SPACE, '\b' ) );
        }
    }

    /**
     * Turns "inside" on at the line holding in_mark and off after the line holding out_mark, so
     * both end lines are included. Lines in that range whose type differs are replaced by new Line
     * objects with the new type, keeping their text and attributes. Both markers are removed from
     * the text.
     */
    private String setBulletTypes( String html, int type, String in_mark, String out_mark )
    {
        Vector lines = parseLines( html );
        boolean inside = false;
        for( int index = 0; index < lines.size(); index++ )
        {
            Line line = (Line)lines.get( index );
            if( line.getText().indexOf( in_mark ) != -1 )
            {
                inside = true;
                line.remove( in_mark );
            }
            if( ( inside ) && ( type != line.getType() ) )
            {
                line = new Line( type, line.getText(), line.getAttributes() );
            }
            if( line.getText().indexOf( out_mark ) != -1 )
            {
                inside = false;
                line.remove( out_mark );
            }
            lines.setElementAt( line, index );
        }
        html = writeLines( lines );
        return html;
    }

    /**
     * Rewrites the lines so the text is split at the markers. The case where both markers sit at
     * the same index (no selection) is handled directly on that line. Otherwise lines are walked
     * until out_mark is found: the start line is cut at the in marker, whole lines in between are
     * removed, and the end line is trimmed. Throws if in_mark is never found in any line.
     */
    private String insertNewLine( String html, boolean addAsListBullet, String in_mark, String out_mark, String newLineMark )
    {
        Vector lines = parseLines( html );
        boolean inside = false;
        int startIndex;
        for( int lineIndex = 0; lineIndex < lines.size(); lineIndex++ )
        {
            Line line = (Line)lines.get( lineIndex );
            startIndex = 0;
            boolean startedOnThisLine = false;
            int markIndex = line.getText().indexOf( in_mark );
            if( markIndex != -1 )
            {
                startIndex = markIndex;
                startedOnThisLine = true;
                line.remove( in_mark );
                int outMarkIndex = line.getText().indexOf( out_mark );
                // The markers share an index only when nothing was selected, so this branch is a
                // plain split at the caret.
                if( outMarkIndex == markIndex )
                {
                    line.remove( out_mark );
                    // Caret at the end of the line: nothing moves, and a new line holding only the
                    // new-line marker is added below. Example: at the end of a BULLET line with
                    // addAsListBullet false, the new line is INSIDE_BULLET with text marker plus
                    // "<br>", and writeLines emits it inside the same li item.
                    if( markIndex == line.getText().length() )
                    {
                        int type;
                        if( ( line.getType() == LINE_TYPE_BULLET ) || ( line.getType() == LINE_TYPE_INSIDE_BULLET ) )
                        {
                            if( addAsListBullet )
                            {
                                type = LINE_TYPE_BULLET;
                            }
                            else
                            {
                                type = LINE_TYPE_INSIDE_BULLET;
                            }
                        }
                        else if( ( line.getType() == LINE_TYPE_NUMBER ) || ( line.getType() == LINE_TYPE_INSIDE_NUMBER ) )
                        {
                            if( addAsListBullet )
                            {
                                type = LINE_TYPE_NUMBER;
                            }
                            else
                            {
                                type = LINE_TYPE_INSIDE_NUMBER;
                            }
                        }
                        else
                        {
                            type = LINE_TYPE_NORMAL;
                        }
                        if( ( type == LINE_TYPE_INSIDE_NUMBER ) || ( type == LINE_TYPE_INSIDE_BULLET ) )
                        {
                            // Inside-list continuation lines get a trailing "<br>" after the
                            // marker, unlike new items and normal lines.
                            lines.insertElementAt( new Line( type, newLineMark + "<br>", line.attributes ), lineIndex + 1 );
                        }
                        else
                        {
                            lines.insertElementAt( new Line( type, newLineMark, line.attributes ), lineIndex + 1 );
                        }

                        html = writeLines( lines );
                        return html;
                    }
                    // The text from the caret onward moves to the new line. removeLast on a suffix
                    // cuts exactly that suffix, because its last occurrence is the one at the end
                    // of the text.
                    String remainingText = line.getText().substring( markIndex );
                    line.removeLast( remainingText );
                    int type;
                    if( ( line.getType() == LINE_TYPE_BULLET ) || ( line.getType() == LINE_TYPE_INSIDE_BULLET ) )
                    {
                        if( addAsListBullet )
                        {
                            type = LINE_TYPE_BULLET;
                        }
                        else
                        {
                            type = LINE_TYPE_INSIDE_BULLET;
                        }
                    }
                    else if( ( line.getType() == LINE_TYPE_NUMBER ) || ( line.getType() == LINE_TYPE_INSIDE_NUMBER ) )
                    {
                        if( addAsListBullet )
                        {
                            type = LINE_TYPE_NUMBER;
                        }
                        else
                        {
                            type = LINE_TYPE_INSIDE_NUMBER;
                        }
                    }
                    else
                    {
                        type = LINE_TYPE_NORMAL;
                    }
                    // A blank remainder on an inside-list line is replaced by "<br>" instead of
                    // being carried over.
                    if( ( remainingText.trim().length() == 0 ) && ( ( type == LINE_TYPE_INSIDE_NUMBER ) || ( type == LINE_TYPE_INSIDE_BULLET ) ) )
                    {
                        lines.insertElementAt( new Line( type, newLineMark + "<br>", line.attributes ), lineIndex + 1 );
                    }
                    else
                    {
                        lines.insertElementAt( new Line( type, newLineMark + remainingText, line.attributes ), lineIndex + 1 );
                    }
                    html = writeLines( lines );
                    return html;
                }
                else
                {
                    inside = true;
                }
            }
            if( inside )
            {
                // markIndex here is where the out marker sat; once it is removed, everything
                // before that index on this line is selected text.
                markIndex = line.getText().indexOf( out_mark );
                if( markIndex != -1 )
                {
                    line.remove( out_mark );
                    inside = false;
                    if( !( startedOnThisLine ) )
                    {
                        // The selection began on an earlier line, so the selected head of this
                        // line is dropped and the rest of the line takes the new type.
                        line.remove( 0, markIndex );
                        int type;
                        if( ( line.getType() == LINE_TYPE_BULLET ) || ( line.getType() == LINE_TYPE_INSIDE_BULLET ) )
                        {
                            if( addAsListBullet )
                            {
                                type = LINE_TYPE_BULLET;
                            }
                            else
                            {
                                type = LINE_TYPE_INSIDE_BULLET;
                            }
                        }
                        else if( ( line.getType() == LINE_TYPE_NUMBER ) || ( line.getType() == LINE_TYPE_INSIDE_NUMBER ) )
                        {
                            if( addAsListBullet )
                            {
                                type = LINE_TYPE_NUMBER;
                            }
                            else
                            {
                                type = LINE_TYPE_INSIDE_NUMBER;
                            }
                        }
                        else
                        {
                            type = LINE_TYPE_NORMAL;
                        }
                        line.setType( type );
                    }
                    else
                    {
                        // Start and end are on the same line: the selected span is cut, and the
                        // text after it moves to a new line that starts with the new-line marker.
                        line.remove( startIndex, markIndex );
                        int type;
                        if( ( line.getType() == LINE_TYPE_BULLET ) || ( line.getType() == LINE_TYPE_INSIDE_BULLET ) )
                        {
                            if( addAsListBullet )
                            {
                                type = LINE_TYPE_BULLET;
                            }
                            else
                            {
                                type = LINE_TYPE_INSIDE_BULLET;
                            }
                        }
                        else if( ( line.getType() == LINE_TYPE_NUMBER ) || ( line.getType() == LINE_TYPE_INSIDE_NUMBER ) )
                        {
                            if( addAsListBullet )
                            {
                                type = LINE_TYPE_NUMBER;
                            }
                            else
                            {
                                type = LINE_TYPE_INSIDE_NUMBER;
                            }
                        }
                        else
                        {
                            type = LINE_TYPE_NORMAL;
                        }
                        String remainingText = line.getText().substring( startIndex );
                        line.removeLast( remainingText );
                        lines.insertElementAt( new Line( type, newLineMark + remainingText, line.getAttributes() ), lineIndex + 1 );
                        lineIndex++;
                    }
                    html = writeLines( lines );
                    return html;
                }
                else
                {
                    // A whole line inside a multi-line selection is dropped; the index steps back
                    // so the loop does not skip the next line.
                    if( !( startedOnThisLine ) )
                    {
                        lines.remove( lineIndex );
                        lineIndex--;// shift index back
                    }
                    else
                    {
                        // On the start line of a multi-line selection, everything from the in
                        // marker to the end of the line is deleted.
                        line.remove( startIndex, line.getText().length() );
                    }
                }
            }
        }
        throw new RuntimeException( "unexpected condition" );
    }

    /**
     * Looks for the line where both markers sit at the same index, with only whitespace before
     * them, on an INSIDE_BULLET or INSIDE_NUMBER line. That line's text is appended to the
     * previous line behind caret_mark, and the line is removed. Returns null for every other case
     * so the caller can fall back to a normal backspace. Example: the lines "Apple" and an inside
     * line "pie" with the caret at its start merge into "Apple", caret marker, "pie".
     */
    private String delete( String html, String in_mark, String out_mark, String caret_mark )
    {
        Vector lines = parseLines( html );
        for( int index = 0; index < lines.size(); index++ )
        {
            Line line = ( Line)lines.get( index );
            int markIndex = line.getText().indexOf( in_mark );
            if( markIndex != -1 )
            {
                line.remove( in_mark );
                int outMarkIndex = line.getText().indexOf( out_mark );
                if( outMarkIndex == markIndex )
                {
                    line.remove( out_mark );
                    if( ( line.getText().substring( 0, markIndex ).trim().length() == 0 ) && ( ( line.getType() == LINE_TYPE_INSIDE_BULLET ) || ( line.getType() == LINE_TYPE_INSIDE_NUMBER ) ) )
                    {
                        // merge this line into the previous one
                        Line previousLine = (Line)lines.get( index - 1 );
                        previousLine.add( caret_mark + line.getText() );
                        lines.remove( index );
                        html = writeLines( lines );
                        return html;
                    }
                }
            }
        }
        return null;
    }

    /**
     * One logical line of body HTML. Its text may still hold inline tags such as b or font. The
     * type tells writeLines how to wrap it, and the attribute string is spliced into the opening
     * tag. parseLines always sets attributes to "", so only lines built elsewhere carry
     * attributes.
     */
    static class Line
    {
        int type;
        String text;
        String attributes;

        public Line( int type, String text, String attr )
        {
            this.type = type;
            this.text = text;
            this.attributes = attr;
        }

        public int getType()
        {
            return type;
        }

        public String getAttributes()
        {
            return attributes;
        }

        public String getText()
        {
            return text;
        }

        public String toString()
        {
            return "Line[ type = " + type + ", attributes = \"" + attributes + "\" text = \"" + text + "\"]";
        }

        /**
         * Removes the first occurrence; the substring must be present, because a missing one gives
         * index -1 and substring throws.
         */
        public void remove( String substring )
        {
            int i = text.indexOf( substring );
            String newText = text.substring( 0, i ) + text.substring( ( i + substring.length() ) );
            text = newText;
        }

        /**
         * Like remove(String) but cuts the last occurrence instead of the first.
         */
        public void removeLast( String substring )
        {
            int i = text.lastIndexOf( substring );
            String newText = text.substring( 0, i ) + text.substring( ( i + substring.length() ) );
            text = newText;
        }

        public void setType( int type )
        {
            this.type = type;
        }

        /**
         * Cuts characters from index1 up to, but not including, index2.
         */
        public void remove( int index1, int index2 )
        {
            String newText =
                    text.substring( 0, index1 ) +
                    text.substring( index2 );

            text = newText;
        }

        public void add( String s )
        {
            text = text + s;
        }
    }

    /**
     * Rebuilds a full HTML document from the lines. It keeps at most one list open, and opening
     * one kind closes the other. justEndedSection is true right after a list item or a list close;
     * the next continuation or normal line is then written bare, and later ones as "<br
     * attrs>text</br>". Example: BULLET "A", INSIDE_BULLET "b", INSIDE_BULLET "c", NORMAL "d"
     * becomes <ul type="disc"><li>A</li>b<br >c</br></ul>d.
     */
    private String writeLines( Vector lines )
    {
        boolean justEndedSection;
        boolean insideOL = false;
        boolean insideUL = false;
        justEndedSection = true;
        Line line;
        StringBuffer html = new StringBuffer();
        for( int index = 0; index < lines.size(); index++ )
        {
            line = (Line)lines.get( index );
            if( line.getType() == LINE_TYPE_NUMBER )
            {
                if( insideOL )
                {
                    html.append( "<li " + line.getAttributes() + ">" + line.getText() + "</li>" );
                }
                else
                {
                    if( insideUL )
                    {
                        html.append( "</ul>" );
                        insideUL = false;
                    }
                    // The first item of a new list is written without the line's attributes; later
                    // items in the same list use "<li " plus the attributes.
                    html.append( "<ol type=\"" + "1" + "\"><li>" + line.getText() + "</li>" );
                    insideOL = true;
                }
                justEndedSection = true;
            }
            else if( line.getType() == LINE_TYPE_INSIDE_NUMBER )
            {
                if( insideOL )
                {
                    if( justEndedSection )
                    {
                        if( line.getAttributes().trim().length() > 0 )
                        {
                            html.append( "<" + line.getAttributes() + ">" + line.getText() );
                        }
                        else
                        {
                            html.append( line.getText() );
                        }
                    }
                    else
                    {
                        html.append( "<br " + line.getAttributes() + ">" + line.getText() + "</br>" );
                    }
                    justEndedSection = false;
                }
                else
                {
                    if( insideUL )
                    {
                        html.append( "</ul>" );
                        insideUL = false;
                    }
                    // An inside-number line with no list open starts a new ordered list and
                    // becomes its first item.
                    html.append( "<ol type=\"" + "1" + "\"><li>" + line.getText() + "</li>" );
                    insideOL = true;
                    justEndedSection = true;
                }
            }
            else if( line.getType() == LINE_TYPE_BULLET )
            {
                if( insideUL )
                {
                    html.append( "<li " + line.getAttributes() + ">" + line.getText() + "</li>" );
                }
                else
                {
                    if( insideOL )
                    {
                        html.append( "</ol>" );
                        insideOL = false;
                    }
                    html.append( "<ul type=\"disc\"><li>" + line.getText() + "</li>" );
                    insideUL = true;
                }
                justEndedSection = true;
            }
            else if( line.getType() == LINE_TYPE_INSIDE_BULLET )
            {
                if( insideUL )
                {
                    if( justEndedSection )
                    {
                        if( line.getAttributes().trim().length() > 0 )
                        {
                            html.append( "<" + line.getAttributes() + ">" + line.getText() );
                        }
                        else
                        {
                            html.append( line.getText() );
                        }
                    }
                    else
                    {
                        html.append( "<br " + line.getAttributes() + ">" + line.getText() + "</br>" );
                    }
                    justEndedSection = false;
                }
                else
                {
                    if( insideOL )
                    {
                        html.append( "</ol>" );
                        insideOL = false;
                    }
                    // Likewise, an inside-bullet line with no list open starts a new bulleted
                    // list.
                    html.append( "<ul type=\"disc\"><li>" + line.getText() + "</li>" );
                    insideUL = true;
                    justEndedSection = true;
                }
            }
            else if( line.getType() == LINE_TYPE_NORMAL )
            {
                if( insideUL )
                {
                    html.append( "</ul>" );
                    insideUL = false;
                    justEndedSection = true;
                }
                else if( insideOL )
                {
                    html.append( "</ol>" );
                    insideOL = false;
                    justEndedSection = true;
                }
                // Normal lines follow the same bare-or-br rule; a non-empty attribute string
                // becomes a tag of its own in front of the text.
                if( justEndedSection )
                {
                    if( line.getAttributes().length() > 0 )
                    {
                        html.append( "<" + line.getAttributes() + ">" + line.getText() );
                    }
                    else
                    {
                        html.append( line.getText() );
                    }
                }
                else
                {
                    html.append( "<br " + line.getAttributes() + ">" + line.getText() + "</br>" );
                }
                justEndedSection = false;
            }
            else
            {
                // Only the five LINE_TYPE constants are accepted.
                throw new RuntimeException( "unexpected line type: " + line.getType() );
            }
        }
        return "<html><html><head></head><body>" + html + "</body></html></html>";
    }

    public synchronized boolean isEditing()
    {
        // Reads the transient editing flag; false when it has never been set.
        return getTransientBoolean( IS_EDITING_KEY, false );
    }

    /**
     * Accepts a Boolean, or a String that equals exactly "true". Anything else, including null,
     * yields defaultValue.
     */
    protected boolean getBoolean( String key, boolean defaultValue )
    {
        Object value = getValue( key );
        if( value instanceof Boolean )
        {
            return ( (Boolean)value ).booleanValue();
        }
        else if( value instanceof String )
        {
            return ( (String)value ).equals( "true" );
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Same rule as getBoolean, applied to transient values.
     */
    protected boolean getTransientBoolean( String key, boolean defaultValue )
    {
        Object value = getTransientValue( key );
        if( value instanceof Boolean )
        {
            return ( (Boolean)value ).booleanValue();
        }
        else if( value instanceof String )
        {
            return ( (String)value ).equals( "true" );
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Does nothing unless the transient flag really changes. On entering editing with the prompt
     * flag set, the trimmed visible prompt text is removed from the pane's HTML source, leaving
     * tags and styles in place so typing keeps the prompt's font. On leaving editing with the flag
     * still set, the prompt is installed again. Any change marks the member dirty.
     */
    public synchronized boolean setEditing( boolean b )
    {
        Object value = ( b ? Boolean.TRUE : Boolean.FALSE );
        boolean changed = super.setTransientValue( IS_EDITING_KEY, value );
        if( changed )
        {
            if( b )
            {
                // In this class the flag is written by setDeleteTextWhenEditingBegins and by
                // setHTML calls with a non-null flag; edits that come back through the renderer's
                // document listener pass null and leave it as is.
                if( getBoolean( "default.prompt.text", false ) )
                {
                    ScaledHTMLPane editor = getHTMLPane();
                    editor.setSelectionStart( 0 );
                    editor.setSelectionEnd( editor.getDocument().getLength() );
                    String s = editor.getSelectedText().trim();
                    if( s.length() > 0 )
                    {
                        String text = editor.getText();
                        // Finds the first occurrence of the plain text in the HTML source and cuts
                        // it out there.
                        int i = text.indexOf( s );
                        if( i != -1 )
                        {
                            text = text.substring( 0, i ) + text.substring( i + s.length() );
                            editor.setText( text );
                            editor.setSelectionStart( 0 );
                            editor.setSelectionEnd( 0 );
                        }
                    }
                }
            }
            else
            {
                if( getBoolean( "default.prompt.text", false ) )
                {
                    installDefaultPrompt();
                }
            }
        }

        if( changed )
        {
            setDirty( true );
        }
        return changed;
    }

    /**
     * Splits the body between the first "<body>" and the first "</body" after it into Lines at p,
     * br, li, ol, ul and the closing ul, ol and li tags. Those tags are consumed; every other tag,
     * including a closing p, is copied into the line text with quoted values intact. Example:
     * <ul><li>A</li><li>B</li></ul>C gives BULLET "A", BULLET "B", NORMAL "C". Lines that are only
     * whitespace are dropped.
     */
    private Vector parseLines( String html )
    {
        Vector lines;
        lines = new Vector();

        int bodyStart = html.indexOf( "<body>" );
        int bodyEnd = html.lastIndexOf( "</body" );
        html = html.substring( bodyStart + "<body>".length(), bodyEnd );

        boolean insideOL = false;
        boolean insideUL = false;
        int currentLineType = LINE_TYPE_NORMAL;

        StringBuffer currentLine = new StringBuffer();
        for( int i = 0; i < html.length(); i++ )
        {
            char c = html.charAt( i );
            if( c == '<' )
            {
                // see if it's a new line
                char c2 = html.charAt( i + 1 );
                // Tag names are matched on lower-cased characters peeked after the '<', so the
                // HTML needs at least three characters after any '<'.
                c2 = Character.toLowerCase( c2 );
                char c3 = html.charAt( i + 2 );
                c3 = Character.toLowerCase( c3 );

                boolean endCurrentLine = false;
                boolean consumeThisTag = false;
                int newLineType = LINE_TYPE_NORMAL;

                // A p followed by a space or '>' starts a new line of the kind that fits the list
                // currently open.
                if( c2 == 'p' && ( c3 == ' ' || c3 == '>' ) )
                {
                    endCurrentLine = true;
                    consumeThisTag = true;

                    if( insideUL )
                    {
                        newLineType = LINE_TYPE_INSIDE_BULLET;
                    }
                    else if( insideOL )
                    {
                        newLineType = LINE_TYPE_INSIDE_NUMBER;
                    }
                    else
                    {
                        newLineType = LINE_TYPE_NORMAL;
                    }
                }
                else if( c3 != ' ' && c3 != '>' )
                {
                    char c4 = html.charAt( i + 3 );
                    c4 = Character.toLowerCase( c4 );

                    // A fourth character that is not a space or '>' means a longer tag, and only
                    // the closing ul, ol and li tags are recognized among those. Forms such as
                    // "<br/>" land here and are copied as ordinary tags.
                    if( c4 != ' ' && c4 != '>' )
                    {
                        if( c2 == '/' && c3 == 'u' && c4 == 'l' )
                        {
                            insideUL = false;

                            endCurrentLine = true;
                            newLineType = LINE_TYPE_NORMAL;
                            consumeThisTag = true;
                        }
                        else if( c2 == '/' && c3 == 'o' && c4 == 'l' )
                        {
                            insideOL = false;

                            endCurrentLine = true;
                            newLineType = LINE_TYPE_NORMAL;
                            consumeThisTag = true;
                        }
                        else if( c2 == '/' && c3 == 'l' && c4 == 'i' )
                        {
                            endCurrentLine = true;
                            // Text after a closing li continues the same item, so it becomes an
                            // INSIDE line of the current list kind.
                            newLineType = ( insideOL ? LINE_TYPE_INSIDE_NUMBER : LINE_TYPE_INSIDE_BULLET );
                            consumeThisTag = true;
                        }
                    }
                    else if( c2 == 'o' && c3 == 'l' )
                    {
                        // Lists are flattened: opening an ordered list while a bulleted one is
                        // open just switches kinds, and throws only while the Debugger is active.
                        if( insideUL )
                        {
                            insideUL = false;
                            if( Debugger.isDebugging() )
                            {
                                throw new RuntimeException();
                            }
                        }

                        insideOL = true;
                        consumeThisTag = true;
                        endCurrentLine = true;
                    }
                    else if( c2 == 'u' && c3 == 'l' )
                    {
                        if( insideOL )
                        {
                            insideOL = false;
                            if( Debugger.isDebugging() )
                            {
                                throw new RuntimeException();
                            }
                        }

                        insideUL = true;
                        consumeThisTag = true;
                        endCurrentLine = true;
                    }
                    else if( c2 == 'l' && c3 == 'i' )
                    {
                        if( insideUL )
                        {
                            newLineType = LINE_TYPE_BULLET;
                        }
                        else if( insideOL )
                        {
                            newLineType = LINE_TYPE_NUMBER;
                        }
                        else
                        {
                            // default to UL
                            newLineType = LINE_TYPE_BULLET;
                            if( Debugger.isDebugging() )
                            {
                                throw new RuntimeException();
                            }
                        }
                        endCurrentLine = true;
                        consumeThisTag = true;
                    }
                    else if( c2 == 'b' && c3 == 'r' )
                    {
                        if( insideUL )
                        {
                            newLineType = LINE_TYPE_INSIDE_BULLET;
                        }
                        else if( insideOL )
                        {
                            newLineType = LINE_TYPE_INSIDE_NUMBER;
                        }
                        else
                        {
                            newLineType = LINE_TYPE_NORMAL;
                        }
                        endCurrentLine = true;
                        consumeThisTag = true;
                    }
                }

                // The type chosen at a boundary applies to the text that follows it, and the
                // finished line keeps the type set at its own start.
                if( endCurrentLine )
                {
                    if( currentLine.toString().trim().length() > 0 )
                    {
                        lines.add( new Line( currentLineType, currentLine.toString(), "" ) );
                    }
                    currentLine.delete( 0, currentLine.length() );

                    currentLineType = newLineType;
                }

                if( consumeThisTag )
                {
                    // skip until we find a ">" that isn't in a string in quotes
                    i++;
                    // Consumed tags are skipped up to a '>' that is not inside double quotes.
                    while( html.charAt( i ) != '>' )
                    {
                        c = html.charAt( i );
                        if( c == '"' )
                        {
                            i++;
                            while( html.charAt( i ) != '"' )
                            {
                                i++;
                            }
                        }
                        i++;
                    }
                }
                else
                {
                    // Tags that are not boundaries are copied character by character, with quoted
                    // values kept whole so a '>' inside them is not taken as the end.
                    currentLine.append( '<' );
                    i++;
                    while( html.charAt( i ) != '>' )
                    {
                        c = html.charAt( i );
                        currentLine.append( c );

                        if( c == '"' )
                        {
                            i++;
                            while( ( c = html.charAt( i ) ) != '"' )
                            {
                                currentLine.append( c );
                                i++;
                            }

                            currentLine.append( c );
                        }

                        i++;
                    }
                    currentLine.append( '>' );
                }
            }
            else
            {
                currentLine.append( c );
            }
        }

        if( currentLine.toString().trim().length() > 0 )
        {
            lines.add( new Line( currentLineType, currentLine.toString(), "" ) );
        }
        return lines;
    }

    /**
     * Moves the caret to the position, reads the attributes there with getAttributes(), and puts
     * the old selection back. Only the selection changes; the document is left as it was.
     */
    public AttributeSet getAttributes( int cursorPosition )
    {
        int[] selection = renderer.getSelection();
        renderer.setSelection( cursorPosition, cursorPosition );
        AttributeSet returnValue = getAttributes();
        renderer.setSelection( selection[ 0 ], selection[ 1 ] );

        return returnValue;
    }

    /**
     * Stores the link as an A attribute holding a SimpleAttributeSet whose "href" is
     * obj.toString(), which is the form getLink reads back. It is applied to the current selection
     * through setAttributes.
     */
    public void setLink( Object obj )
    {
        if( obj == null )
        {
            removeAttribute( HTML.Tag.A );
        }
        else
        {
            MutableAttributeSet set = new SimpleAttributeSet();

            SimpleAttributeSet value = new SimpleAttributeSet();
            value.addAttribute( "href", obj.toString() );

            set.addAttribute( HTML.Tag.A, value );
            setAttributes( set );
        }
    }

    public void removeAttribute( Object attr )
    {
    }

    /**
     * Debug dump of an element tree: name, attributes and offsets for each node, with each level
     * indented two more spaces.
     */
    private static String toString( Element e, String indent )
    {
        StringBuffer sb = new StringBuffer();
        sb.append( indent + e.getName() + " -> " + toString( e.getAttributes() ) + " " + e.getStartOffset() + " " + e.getEndOffset() );

        for( int index = 0; index < e.getElementCount(); index++ )
        {
            Element child = e.getElement( index );
            sb.append( "\n" + toString( child, indent + "  " ) );
        }

        return sb.toString();
    }

    public void checkSpelling()
    {
        renderer.getHTMLPane().checkSpelling();
    }

    /**
     * Public callers always store user text: the prompt flag becomes false whenever the HTML
     * changes.
     */
    public void setHTML( String html )
    {
        setHTML( html, Boolean.FALSE );
    }

    /**
     * Normalizes each tag by splitting it into terms on spaces, keeping quoted values whole. Any
     * term starting with "com.t4l.text.basicelement" (ignoring case) is dropped, the rest are
     * joined with single spaces, and a tag left with no terms disappears. Example: <span
     * com.t4l.text.basicelement=1 class=a> becomes <span class=a>. Text outside tags is copied
     * unchanged.
     */
    private void setHTML(String html, Boolean isDefaultPromptText)
    {
        StringBuffer sb = new StringBuffer( html.length() );
        for( int i = 0; i < html.length(); i++ )
        {
            char c = html.charAt( i );
            if( c == '<' )
            {
                Vector terms = new Vector();
                StringBuffer sb2 = new StringBuffer();

                i++;
                while( html.charAt( i ) != '>' )
                {
                    c = html.charAt( i );
                    if( c == ' ' )
                    {
                        terms.add( sb2.toString() );
                        sb2.delete( 0, sb2.length() );
                    }
                    else if( c == '"' )
                    {
                        sb2.append( c );
                        i++;
                        while( html.charAt( i ) != '"' )
                        {
                            sb2.append( html.charAt( i ) );
                            i++;
                        }
                        sb2.append( html.charAt( i ) );
                    }
                    else
                    {
                        sb2.append( html.charAt( i ) );
                    }
                    i++;
                }

                if( sb2.length() > 0 )
                {
                    terms.add( sb2.toString() );
                }

                sb2.delete( 0, sb2.length() );

                for( int ctr = 0; ctr < terms.size(); )
                {
                    String term = (String)terms.get( ctr );
                    // remove any terms that we're supposed to ignore
                    if( term.toLowerCase().startsWith( "com.t4l.text.basicelement" ) )
                    {
                        terms.remove( ctr );
                    }
                    else
                    {
                        if( sb2.length() > 0 )
                        {
                            sb2.append( ' ' );
                        }
                        sb2.append( term );
                        ctr++;
                    }
                }

                if( sb2.length() > 0 )
                {
                    sb.append( "<" + sb2 + ">" );
                }
            }
            else
            {
               sb.append( c );
            }
        }
        // The prompt flag is written only when setValue reports that the HTML really changed, and
        // never when the flag argument is null.
        if( setValue( HTML_KEY, sb.toString() ) )
        {
            if( isDefaultPromptText != null )
            {
                setValue( "default.prompt.text", isDefaultPromptText );
            }
        }
    }

    /**
     * obj must be a VisualHTMLTextBox or the cast throws. Member values are copied first, then the
     * HTML together with the source's prompt flag.
     */
    public void assign(Object obj)
    {
        VisualHTMLTextBox t = (VisualHTMLTextBox)obj;

        super.assignMember( (VisualMember)obj, true );
        setHTML( t.getHTML(), (Boolean)t.getValue( "default.prompt.text" ) );
    }

    public ScaledHTMLPane getHTMLPane()
    {
        return renderer.getHTMLPane();
    }

    public int[] getSelection()
    {
        return renderer.getSelection();
    }

    public Shape getUntransformedOutline( boolean includeStroke )
    {
        return getUntransformedOutline( includeStroke, new GeneralPath() );
    }

    /**
     * Starts from the BOUNDS_KEY value, a Rectangle2D or the bounds of any other Shape, and falls
     * back to a 200 by 200 square at the origin. The member's transform is applied when it exists
     * and is not the identity. The result is appended to dest, which is created when null, so
     * segments already in dest are kept.
     */
    public GeneralPath getUntransformedOutline( boolean includeStroke, GeneralPath dest )
    {
        Rectangle2D bounds = null;
        Object b = getValue( BOUNDS_KEY );
        if( b instanceof Rectangle2D )
        {
            bounds = (Rectangle2D)b;
        }
        else if( b instanceof Shape )
        {
            bounds = ( (Shape)b ).getBounds2D();
        }

        if( bounds == null )
        {
            bounds = new Rectangle2D.Float( 0.0f, 0.0f, 200.0f, 200.0f );
        }

        Shape outline = bounds;
        AffineTransform myTransform = getTransform();
        if( myTransform != null
            && !myTransform.isIdentity()
        )
        {
            outline = myTransform.createTransformedShape( bounds );
        }

        if( dest == null )
        {
            dest = new GeneralPath();
        }

        dest.append( outline, false );
        return dest;
    }

    public void resizeToScrollingPane( Rectangle2D viewportBounds )
    {
        // The member is sized to the viewport's bounds.
        setBounds( viewportBounds );
    }

    public void paintMember( float tick, Graphics2D g )
    {
        // Drawing is handed to the renderer, which paints the pane at the cached bounds.
        renderer.paint( g );
    }

    public void translateMember( double dx, double dy )
    {
        // Moves the stored bounds by dx, dy without changing their size; writing them through
        // setUntransformedBounds also makes the renderer reposition its pane.
        Rectangle2D r = getUntransformedBounds();
        r.setFrame( r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight() );
        setUntransformedBounds( r );
    }

    public DocumentNode cloneNode()
    {
        // Clones through the copy constructor, which rebuilds a fresh pane and copies member
        // values and HTML.
        return new VisualHTMLTextBox( this );
    }

    public String getXMLObjectType()
    {
        return "text/html";
    }

    /**
        @see #readObject
    */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Only the member data and the HTML string are written; the renderer and its pane are
        // rebuilt on reading.
        super.writeObjectData( out );

        String s = getHTML();
        out.writeObject( s );
    }

    /**
        @see #writeObject
    */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The prompt flag is saved before init, because installDefaultPrompt inside init can
        // overwrite it. init then rebuilds the renderer and listeners, the HTML is restored with a
        // null flag, and the saved flag is put back.
        super.readObjectData( in );
        String s = (String)in.readObject();
        boolean prompt = isDeleteTextWhenEditingBegins();
        init();
        setHTML( s, null );
        setDeleteTextWhenEditingBegins( prompt );
    }

    protected HTMLDocument getHTMLDocument()
    {
        return (HTMLDocument)renderer.getHTMLPane().getDocument();
    }

    /**
     * Reads the character element at the lower of the two selection offsets, which for a caret is
     * the character just after it.
     */
    public AttributeSet getAttributes()
    {
        HTMLDocument doc = getHTMLDocument();

        int selectionEnd = Math.min( renderer.getHTMLPane().getSelectionEnd(), renderer.getHTMLPane().getSelectionStart() );

        return doc.getCharacterElement( selectionEnd ).getAttributes();
    }

    public int getAlignment()
    {
        HTMLDocument doc = getHTMLDocument();

        int selectionEnd = renderer.getHTMLPane().getSelectionEnd();
        // The alignment comes from the paragraph holding the selection end.
        AttributeSet set = doc.getParagraphElement( selectionEnd ).getAttributes();
        return StyleConstants.getAlignment( set );
    }

    /**
     * Accepts only left, center or right alignment; any other value is printed and rejected. The
     * alignment is merged into the paragraphs covering the selection, and for a caret that is the
     * paragraph holding the caret.
     */
    public void setAlignment( int i )
    {
        if( i != StyleConstants.ALIGN_CENTER && i != StyleConstants.ALIGN_LEFT && i != StyleConstants.ALIGN_RIGHT )
        {
            System.err.println( "i = " + i );
            throw new IllegalArgumentException();
        }

        int[] selection = renderer.getSelection();
        int offset = Math.min( selection[ 0 ], selection[ 1 ] );
        int length = Math.max( selection[ 0 ], selection[ 1 ] ) - offset;

        HTMLDocument doc = getHTMLDocument();

        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.Alignment, new Integer( i ) );
        doc.setParagraphAttributes( offset, length, set, false );
    }

    /**
     * Debug form of an attribute set: the class name, then name=value pairs, then the same form
     * for each resolve parent in turn.
     */
    private static String toString( AttributeSet set )
    {
        Enumeration e = set.getAttributeNames();
        StringBuffer sb = new StringBuffer();
        while( e.hasMoreElements() )
        {
            Object name = e.nextElement();
            Object attr = set.getAttribute( name );
            if( sb.length() != 0 )
            {
                sb.append( ", " );
            }

            sb.append( name + "=" + attr );
        }

        if( set.getResolveParent() != null )
        {
            return set.getClass().getName() + "[ " + sb + "] -> " + toString( set.getResolveParent() );
        }
        else
        {
            return set.getClass().getName() + "[ " + sb + "]";
        }
    }

    /**
     * Builds the font from the selection's family, bold and italic flags, and getFontSize. The
     * placeholder size of 14 is replaced by deriveFont(size).
     */
    public Font getFont()
    {
        AttributeSet attr = getAttributes();

        float size = getFontSize( attr );

        boolean isBold = StyleConstants.isBold( attr );
        boolean isItalic = StyleConstants.isItalic( attr );
        int style =
                ( isBold ? Font.BOLD : 0 )
                +
                ( isItalic ? Font.ITALIC : 0 );

        return new Font( StyleConstants.getFontFamily( attr ), style, 14 ).deriveFont( size );
    }

    /**
     * Tries the CSS font-size first, dropping a "px" suffix, then a numeric
     * StyleConstants.FontSize, and finally falls back to 24. Example: "18px" gives 18.0; a value
     * such as "large" fails to parse, is printed, and the lookup falls through to the next source.
     */
    protected static float getFontSize( AttributeSet set )
    {
        Object attr = set.getAttribute( CSS.Attribute.FONT_SIZE );
        if( attr != null )
        {
            String s = attr.toString().toLowerCase();
            if( s.endsWith( "px" ) )
            {
                s = s.substring( 0, s.length() - 2 );
            }

            s = s.trim();

            try
            {
                return Float.parseFloat( s );
            }
            catch( Throwable t )
            {
                System.err.println( "attr = \"" + attr + "\" (" + attr.getClass().getName() + ")" );
            }
        }

        attr = set.getAttribute( StyleConstants.FontSize );
        if( attr instanceof Number )
        {
            return ( (Number)attr ).floatValue();
        }
        else
        {
            return 24.0f;
        }
    }

    public boolean isFontUnderline()
    {
        return StyleConstants.isUnderline( getAttributes() );
    }

    public boolean isFontStrikeThrough()
    {
        return StyleConstants.isStrikeThrough( getAttributes() );
    }

    public boolean isFontSubscript()
    {
        return StyleConstants.isSubscript( getAttributes() );
    }

    public boolean isFontSuperscript()
    {
        return StyleConstants.isSuperscript( getAttributes() );
    }


    /**
     * Merges the set into the characters between the lower and higher selection offsets; the last
     * argument false keeps attributes already there. Every font and fill setter below goes through
     * here.
     */
    public void setAttributes( AttributeSet set )
    {
        int[] selection = renderer.getSelection();
        int offset = Math.min( selection[ 0 ], selection[ 1 ] );
        int length = Math.max( selection[ 0 ], selection[ 1 ] ) - offset;

        HTMLDocument doc = getHTMLDocument();
        doc.setCharacterAttributes( offset, length, set, false );
    }

    /**
     * Only the family of the given font is applied; its size and style are ignored.
     */
    public void setFont( Font font )
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.FontFamily, font.getFamily() );
        setAttributes( set );
    }

    public void setFontBold( boolean b )
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.Bold, new Boolean( b ) );
        setAttributes( set );
    }

    public void setFontItalic( boolean b )
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.Italic, new Boolean( b ) );
        setAttributes( set );
    }

    public void setFontSubscript( boolean b )
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.Subscript, new Boolean( b ) );
        setAttributes( set );
    }

    public void setFontSuperscript( boolean b )
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.Superscript, new Boolean( b ) );
        setAttributes( set );
    }

    public void setFontName( String name )
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.FontFamily, name );
        setAttributes( set );
    }

    public void setFontStrikeThrough( boolean b )
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.StrikeThrough, new Boolean( b ) );
        setAttributes( set );
    }

	public void setFontSize( float size )
    {
        MutableAttributeSet set = new SimpleAttributeSet();
        // The size is rounded half up and stored as a "px" string rather than a number. Example:
        // 17.6 becomes (int)18.1, giving "18px".
        set.addAttribute( StyleConstants.FontSize, (int)( size + 0.5 ) + "px" );
        setAttributes( set );
    }

    public void setFontUnderline( boolean b )
    {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.Underline, new Boolean( b ) );
        setAttributes( set );
    }

    /**
     * Returns the foreground at the selection, or black when none is set.
     */
    public Paint getFill()
    {
        AttributeSet attr = getAttributes();
        Paint p = (Paint)attr.getAttribute( StyleConstants.Foreground );
        if( p == null )
        {
            return Color.black;
        }
        return p;
    }

    public void setFill(Paint paint)
    {
        // Only a Color is accepted, since it is stored as the text foreground.
        if( !( paint instanceof Color ) )
        {
            throw new IllegalArgumentException();
        }

        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute( StyleConstants.Foreground, paint );
        setAttributes( set );
    }

    public void setUntransformedBounds( Rectangle2D bounds )
    {
        // Writing this key makes the renderer's listener resize the pane.
        setValue( BOUNDS_KEY, bounds );
    }

    public Color getBackgroundFill()
    {
        // White is the default when no background color has been stored.
        Color color = (Color)getValue( BACKGROUND_COLOR_KEY );
        if( color == null )
        {
            color = Color.white;
        }

        return color;
    }

    public boolean isBackgroundFillActive()
    {
        // An unset value counts as inactive.
        Boolean b = (Boolean)getValue( BACKGROUND_ACTIVE_KEY );
        if( b == null )
        {
            b = Boolean.FALSE;
        }

        return b.booleanValue();
    }

    public void setBackgroundFill( Color paint )
    {
        setValue( BACKGROUND_COLOR_KEY, paint );
    }

    public void setBackgroundFillActive(boolean active)
    {
        setValue( BACKGROUND_ACTIVE_KEY, new Boolean( active ) );
    }

    /**
     * Owns the editor pane. It copies the HTML value into the pane, sizes the pane from the
     * member's bounds, and sends pane edits back into the HTML value.
     */
    class Renderer
    {
        ScaledHTMLPane htmlPane;
        Rectangle2D bounds;

        /**
         * Routes bounds changes to resizing and HTML changes to reloading the pane's text.
         */
        PropertyChangeListener rendererPropertyListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if( evt.getPropertyName().equals( BOUNDS_KEY ) )
                {
                    updateRendererBounds();
                }
                else if( evt.getPropertyName().equals( HTML_KEY ) )
                {
                    updateRendererHTML();
                }
            }
        };


        /**
         * Coalesces bursts of document events into a single invokeLater pass guarded by
         * waitingToUpdate. The pass copies the pane text back into the HTML value with a null
         * prompt flag and keeps the selection. The flag is cleared only at the end, so document
         * events caused by the pass itself, such as updateHTML re-applying font sizes, do not
         * schedule another pass.
         */
        DocumentListener docListener;
        {
            docListener = new DocumentListener()
            {
                boolean waitingToUpdate = false;
                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        String htmlText = htmlPane.getText();

                        int[] oldSelection = Renderer.this.getSelection();
                        VisualHTMLTextBox.this.setHTML( htmlText, null );

                        Renderer.this.setSelection( oldSelection[ 0 ], oldSelection[ 1 ] );

                        synchronized( docListener )
                        {
                            waitingToUpdate = false;
                        }
                    }
                };

                public void changedUpdate(DocumentEvent e)
                {
                    synchronized( docListener )
                    {
                        if( waitingToUpdate )
                        {
                            return;
                        }
                        waitingToUpdate = true;

                        SwingUtilities.invokeLater( runnable );
                    }
                }
                public void insertUpdate(DocumentEvent e)
                {
                    changedUpdate( e );
                }
                public void removeUpdate(DocumentEvent e)
                {
                    changedUpdate( e );
                }
            };
        }

        public ScaledHTMLPane getHTMLPane()
        {
            return htmlPane;
        }

        public Renderer()
        {
            this( new ScaledHTMLPane() );
        }

        /**
         * Registers with the outer member and the pane's document before the first sync, so later
         * changes are never missed.
         */
        public Renderer( ScaledHTMLPane pane )
        {
            this.htmlPane = pane;

            VisualHTMLTextBox.this.addPropertyChangeListener( rendererPropertyListener );
            getHTMLPane().getDocument().addDocumentListener( docListener );

            updateEverything();
        }

        protected void updateEverything()
        {
            updateRendererHTML();
            updateRendererBounds();
        }

        /**
         * Skips setText when the pane already shows the stored HTML, which avoids reloading the
         * document and firing its listeners again.
         */
        protected void updateRendererHTML()
        {
            String s = htmlPane.getText();
            String html = getHTML();

            if( s.equals( html ) )
            {
                return;
            }
            htmlPane.setText( html );
        }

        /**
         * Caches the bounds for paint and sizes the pane by rounding width and height up. Example:
         * 100.2 by 50.0 gives 101 by 50.
         */
        protected void updateRendererBounds()
        {
            bounds = getBounds();
            int w = (int)Math.ceil( bounds.getWidth() );
            int h = (int)Math.ceil( bounds.getHeight() );
            htmlPane.setSize( new Dimension( w, h ) );

            htmlPane.setSize( new Dimension( w, h ) );
        }

        public void paint( Graphics2D g )
        {
            // Works on a copy of the graphics so the translations do not leak to the caller. The
            // pane's own location is cancelled and the member's bounds origin used instead.
            g = (Graphics2D)g.create();
            g.translate( -htmlPane.getX(), -htmlPane.getY() );
            g.translate( bounds.getX(), bounds.getY() );
            htmlPane.paint( g );
            g.dispose();
        }

        /**
         * Swing reports the lower of caret and mark as the start, so the returned pair is always
         * ordered.
         */
        public int[] getSelection()
        {
            int start = htmlPane.getSelectionStart();
            int end = htmlPane.getSelectionEnd();

            return new int[] { start, end };
        }

        /**
         * Sets the start, then the end, through the pane's selection setters.
         */
        public void setSelection( int selectionStart, int selectionEnd )
        {
            htmlPane.setSelectionStart( selectionStart );
            htmlPane.setSelectionEnd( selectionEnd );
        }
    }
}
