/*
 * Extends an HTML editor pane so an outside controller can draw and edit it while placing it on
 * screen with an affine transform. When a controller is set, the screen-facing methods map
 * coordinates through the controller's transform from screen or through its inverse. Painting goes
 * through HTMLFriendlyGraphics2D. A change of selection runs checkSpelling on the event thread,
 * which clears earlier highlights and suggestions and feeds short documents to the shared spell
 * checker. SpellCheckAdapter callbacks then add wavy highlights and record the suggestions that
 * getMisspelling looks up by position.
 */
package com.t4l.swing.html;

import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.swabunga.spell.event.Word;
import com.t4l.spell.Misspelling;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.visual.VisualComponent;
import com.welvovo.geom.TransformUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLDocument;

/**
 * A "JEditorPane" for HTML documents that works with transformed Graphics2D objects.
 * 
 */
public class ScaledHTMLPane extends JEditorPane
{
	private static final long serialVersionUID = 1L;
	/**
	 * When null, every overridden method falls back to plain JEditorPane behaviour.
	 */
	HTMLPaneController controller;
    public void setController(HTMLPaneController c) {
        controller = c;
        repaint();
    }
    
    public HTMLPaneController getController() { return controller; }
    public int[] getSelection() {
        return new int[] { 
                getSelectionStart(),
                getSelectionEnd()
        };
    }
    /**
     * Always reports true, so callers that test isShowing treat the pane as on screen whatever its
     * parent hierarchy.
     */
    public boolean isShowing() {
        return true;
    }
    /**
     * Maps the pane's origin to screen space through the inverse of the controller's transform,
     * adding 0.5 before truncating, so 12.6 becomes 13. It returns (-1,-1) without a controller
     * and (0,0) when the transform cannot be inverted.
     */
    public Point getLocationOnScreen() {
        if (controller!=null) {
            try {
                AffineTransform transformToScreen = controller.getTransformFromScreen().createInverse();
                Point2D p1 = new Point2D.Double(0,0);
                Point2D p2 = new Point2D.Double();
                transformToScreen.transform(p1,p2);
                return new Point(
                        (int)(p2.getX()+0.5),
                        (int)(p2.getY()+0.5)
                );
                
            } catch (NoninvertibleTransformException e) {
                return new Point(0,0);
            }
        } else {
            return new Point(-1,-1);
        }
    }
    
    public void setSelectionStart(int i) {
    	// The comparison must run before the super call, because afterwards the value would always
    	// match. Spell checking reruns only on a real change, since its result depends on the
    	// cursor position.
    	boolean changed = getSelectionStart()!=i;
    	super.setSelectionStart(i);
    	if (changed) checkSpelling();
    }
    public void setSelectionEnd(int i) { 
        boolean changed = getSelectionEnd()!=i;
        super.setSelectionEnd(i);
        if (changed) checkSpelling();
    }
    
    /**
     * Maps the dirty rectangle's two corners into screen space and asks the controller to repaint
     * their integer bounds. For example, if screen-to-pane halves coordinates, pane rect
     * (10,10,5,5) becomes screen rect (20,20,10,10). If the transform cannot be inverted, the
     * request is dropped.
     */
    public void repaint(long tm,int x,int y,int width,int height) {
        if (controller==null) {
            super.repaint(tm,x,y,width,height);
        } else {
            try {
                AffineTransform transformToScreen = controller.getTransformFromScreen().createInverse();
                Point2D p1 = new Point2D.Double(x,y);
                Point2D p2 = new Point2D.Double(x+width,y+height);
                Point2D p3 = new Point2D.Double();
                Point2D p4 = new Point2D.Double();
                transformToScreen.transform(p1,p3);
                transformToScreen.transform(p2,p4);
                Rectangle2D r = new Rectangle2D.Double(
                        p3.getX(),
                        p3.getY(),
                        p4.getX()-p3.getX(),
                        p4.getY()-p3.getY()
                );
                Rectangle screenRect = r.getBounds();
                controller.repaintScreenRect(screenRect);
                
            } catch (NoninvertibleTransformException e) {
            }
        }
    }
    public boolean hasFocus() {
        if (controller!=null) {
            return controller.hasFocus();
        } else {
            return super.hasFocus();
        }
    }
    
    /**
     * Super's result is in pane coordinates and is carried into screen space by the inverse
     * transform. An uninvertible transform falls back to the untransformed rectangle.
     */
    public Rectangle modelToView(int pos) throws BadLocationException {
        if (controller!=null) {
            try {
                Rectangle r1 = super.modelToView(pos);
                AffineTransform transform = controller.getTransformFromScreen().createInverse();
                Rectangle2D r2 = TransformUtils.transform(transform,r1);
                return r2.getBounds();
            } catch (NoninvertibleTransformException e) { }
        }
        return super.modelToView(pos);
    }
    /**
     * The incoming point is in screen space, so it is mapped into pane space and rounded before
     * the model lookup.
     */
    public int viewToModel(Point pt) {
        if (controller!=null) {
            Point2D p2 = new Point2D.Double();
            AffineTransform transform =  controller.getTransformFromScreen();
            transform.transform(pt,p2);
            return super.viewToModel(new Point(
                    (int)(p2.getX()+0.5),
                    (int)(p2.getY()+0.5)));
        }
        return super.viewToModel(pt);
    }
    public InputContext getInputContext() {
        if (controller!=null) return controller.getInputContext();
        return super.getInputContext();
    }
    /**
     * The HTML content type matters because checkSpelling and getMisspelling cast the document to
     * HTMLDocument. setSelectionVisible keeps the selection drawn even without focus.
     */
    public ScaledHTMLPane() { 
        super();
        setContentType("text/html");
        setPreferredSize(new Dimension(500,500));
        setBackground(Color.white);
        getCaret().setSelectionVisible(true);
    }
    
    /**
     * Forwards every call to the pane's own requests. Only getLocationOffset converts its point
     * from screen space, when a controller is set.
     */
    InputMethodRequests imr = new InputMethodRequests() {
        public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
            return getRealInputMethodRequests().cancelLatestCommittedText(attributes);
        }
        public AttributedCharacterIterator getCommittedText(
                int beginIndex,
                int endIndex,
                AttributedCharacterIterator.Attribute[] attributes
        ) {
            return getRealInputMethodRequests().getCommittedText(beginIndex,endIndex,attributes);
        }
        public int getCommittedTextLength() {
            return getRealInputMethodRequests().getCommittedTextLength();
        }
        public int getInsertPositionOffset() {
            return getRealInputMethodRequests().getInsertPositionOffset();
        }
        // Rounds by adding 0.5 and truncating, as getLocationOnScreen does.
        public TextHitInfo getLocationOffset(int x, int y) {
            if (controller==null) return getRealInputMethodRequests().getLocationOffset(x,y);
            Point2D p1 = new Point2D.Double(x,y);
            Point2D p2 = new Point2D.Double();
            AffineTransform transform = controller.getTransformFromScreen();
            transform.transform(p1, p2);
            return getRealInputMethodRequests().getLocationOffset((int)(p2.getX()+0.5),(int)(p2.getY()+0.5));
        }
        public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
            return getRealInputMethodRequests().getSelectedText(attributes);
        }
        public Rectangle getTextLocation(TextHitInfo offset) {
            return getRealInputMethodRequests().getTextLocation(offset);
        }
    };
    public InputMethodRequests getInputMethodRequests() { return imr; }
    /**
     * Reaching super directly is needed because getInputMethodRequests returns the wrapper itself,
     * and calling it from the wrapper would recurse without end.
     */
    private InputMethodRequests getRealInputMethodRequests() {
        return super.getInputMethodRequests();
    }
    

    
    public void paint(Graphics g0) {
        Graphics2D g = (Graphics2D)g0;
        // The hint is set on the caller's graphics before wrapping, so the wrapper starts with
        // antialiasing on.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle2D bounds = new Rectangle(0,0,getWidth(),getHeight());

        g = new HTMLFriendlyGraphics2D(g);
        g.clip(bounds);
        // The UIManager key is global, so the old value is saved and restored after painting. In
        // between, an unfocused selection is drawn in the active highlight colour.
        Object ov = UIManager.get("TextComponent.selectionBackgroundInactive");
        UIManager.put("TextComponent.selectionBackgroundInactive",SystemColor.textHighlight);
        // The caret is drawn only when the KEY_INCLUDE_CONTROLS hint is TRUE, and a missing hint
        // counts as false. toggledCaret makes sure the caret is shown again only if this call hid
        // it.
        Boolean v = (Boolean)g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS);
        if (v==null) v = Boolean.FALSE;
        boolean toggledCaret = false;
        if (v.booleanValue()==false) {
        	if (getCaret().isVisible()) {
        		getCaret().setVisible(false);
            	toggledCaret = true;
        	}
        }
        super.paint(g);
        
        if (toggledCaret) {
        	getCaret().setVisible(true);
        }
        UIManager.put("TextComponent.selectionBackgroundInactive",ov);
    }  
    public void checkSpelling() {
    	// Reposts itself to the event thread, so the document and highlighter are only touched
    	// there.
    	if (!SwingUtilities.isEventDispatchThread()) {
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				checkSpelling();
    			}
    		});
    		return;
    	}
    	// Clearing comes before the enabled checks, so turning spell checking off still removes
    	// old highlights and suggestions.
    	clearMisspellings();
    	if (!isSpellCheckActive()) return;
        if (!SpellCheck.isActive() || !isSpellCheckEnabled()) return;
        int docLength = getDocument().getLength();
        HTMLDocument doc = (HTMLDocument)getDocument();
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute(BasicElement.Misspelling,BasicElement.NO_MISSPELLINGS);
        // Resets the misspelling attribute over the whole text before any new errors are reported.
        doc.setCharacterAttributes(0,docLength,set,false);
        
        // Only documents shorter than 2000 characters are checked. Longer ones are left with the
        // cleared state and no highlights.
        if (docLength<2000) {
            // The listener is given the selection start, so it can skip the word being edited. It
            // is added to the shared checker only for this run and removed afterwards.
            SpellCheckListener sl = new SpellCheckAdapter(getSelection()[0]);
            SpellChecker sc = SpellCheck.getSpellChecker();
            
            sc.addSpellCheckListener(sl);
	        try {
	            String text = getDocument().getText(0, docLength);
	            StringWordTokenizer st = new StringWordTokenizer(text);
	           	sc.checkSpelling(st);
	            sc.removeSpellCheckListener(sl);
	        } catch (BadLocationException e) {
	            e.printStackTrace();
	        }
        }
        repaint();
    }
    
    /**
     * Receives one callback per invalid word. It adds a wavy highlight and stores the suggestions,
     * both of which clearMisspellings removes on the next run.
     */
    protected class SpellCheckAdapter implements SpellCheckListener {
        int cursorPosition;
        int lastEnd = -1;
        public SpellCheckAdapter(int cursorPosition) {
            this.cursorPosition = cursorPosition;
        }
        public void spellingError(SpellCheckEvent e) {
            String invalidWord = e.getInvalidWord();
            int start = e.getWordContextPosition();
            int end = start+invalidWord.length();
            
            Highlighter h = getHighlighter();
            // Both ends are inclusive. A four-letter word at 10 has end 14, so a cursor at 10
            // through 14, including just after the last letter, leaves it unmarked.
            if (start<=cursorPosition && cursorPosition<=end) {
                // the word under the cursor is not marked
            } else {
            	String[] suggestions = toSuggestionArray(SpellCheck.matchCapitalization(e.getInvalidWord(),e.getSuggestions()));
                try {
                    Object tag = h.addHighlight(start,end,wavyHighlighter);
                    misspelledTags.add(tag);
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            	addSuggestions(start,end,suggestions);
            }
            lastEnd = end;
        }
        /**
         * Keeps the list's order and length and accepts three suggestion types. Any other element
         * becomes a null entry rather than being dropped.
         */
        protected String[] toSuggestionArray(List l) {
        	String[] suggestions = new String[l.size()];
        	int i=0;
        	for (Iterator iter = l.iterator(); iter.hasNext();) {
				Object o = iter.next();
				if (o instanceof String) suggestions[i] = (String)o;
				else if (o instanceof Word) suggestions[i] = ((Word)o).getText();
				else if (o instanceof com.swabunga.spell.engine.Word) suggestions[i] = ((com.swabunga.spell.engine.Word)o).getWord();
				else suggestions[i] = null;
				i++;
			}
        	return suggestions;
        }
    }
    
    boolean spellEnabled = true;
    transient boolean shouldDoSpellCheck = true;
    /**
     * Turns spell checking on or off; turning it off also clears
     * the misspelling attributes of the whole document.
     * @param shouldDoSpellCheck
     */
    public void shouldRunSpellcheck(boolean shouldDoSpellCheck) {
    	this.shouldDoSpellCheck = shouldDoSpellCheck;
    	if (!shouldDoSpellCheck) {
    		int docLength = getDocument().getLength();
    	    HTMLDocument doc = (HTMLDocument)getDocument();
    	    SimpleAttributeSet set = new SimpleAttributeSet();
    	    set.addAttribute(BasicElement.Misspelling,BasicElement.NO_MISSPELLINGS);
    	    doc.setCharacterAttributes(0,docLength,set,false);
    	}
    }
    /**
     * All three conditions must hold: the shouldRunSpellcheck switch, the global SpellCheck
     * allowance and the enabled flag.
     */
    protected boolean isSpellCheckActive() {
    	return shouldDoSpellCheck && SpellCheck.INLINE_SPELLCHECK_ALLOWED && spellEnabled;
    }
    public boolean isSpellCheckEnabled() {
        return spellEnabled;
    }
    public void setSpellCheckEnabled(boolean b) {
        this.spellEnabled = b;
    }
    
    
    /**
     * Holds each highlight tag added by spellingError. clearMisspellings pops and removes them
     * all, leaving the stack empty.
     */
    protected Stack misspelledTags = new Stack();
    protected void clearMisspellings() {
        Highlighter h = getHighlighter();
        while (misspelledTags.size()>0) {
            Object tag = misspelledTags.pop();
            h.removeHighlight(tag);
        }
        suggestionTable.clear();
    }
    /**
     * Keys are int[] {start, end} arrays. Arrays hash by identity, so lookups must reuse the
     * stored key object, as getMisspelling does, not a new array with equal values.
     */
    protected Hashtable suggestionTable = new Hashtable();
    protected void addSuggestions(int start,int end,String[] suggestions) {
    	suggestionTable.put(new int[] {start,end},suggestions);
    }
    /**
     * Ranges are half-open, so a position equal to a word's end does not match. It returns the
     * first match in enumeration order, or null when no recorded range holds the position. A
     * BadLocationException is rethrown wrapped in an unchecked exception.
     */
    public Misspelling getMisspelling(int position) {
    	try {
    		for (Enumeration e = suggestionTable.keys(); e.hasMoreElements();) {
    			int[] range = (int[])e.nextElement();
    			if (position>=range[0] && position<range[1]) {
    				HTMLDocument doc = (HTMLDocument)getDocument();
    				return new Misspelling(range[0],doc.getText(range[0], range[1]-range[0]),(String[])suggestionTable.get(range));
    			}
    		}
    		return null;
    	} catch (BadLocationException e) {
    		RuntimeException e2 = new RuntimeException();
    		e2.initCause(e);
    		throw e2;
    	}
    }
    /**
     * A single painter instance is shared by all panes.
     */
    private static WavyHighlighter wavyHighlighter = new WavyHighlighter();
}
