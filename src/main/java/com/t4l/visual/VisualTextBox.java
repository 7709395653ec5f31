package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.awt.TextBox;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.job.JobManager;
import com.t4l.text.BasicElement;
import com.t4l.text.HasAttributedString;
import com.t4l.text.HasText;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLSaxSerializable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.xml.sax.SAXException;

/**
 * A rectangular text box with its own transform.
 */
public class VisualTextBox extends VisualMember implements Fillable,
												  BackgroundFillable,
												  HasAttributedString,
												  HasText,
												  HasMultipleFills,
												  Serializable,
												  HasSelectionState,
												  CanTransform {
	public void checkSpelling() {
		textBox.checkSpelling(true);
	}
	/**
	 * Returns the links in this text box.
	 */
	public com.t4l.html.Hyperlink[] getLinks() {
		return textBox.getLinks();
	}
	/**
	 * Indicates whether or not this text box will delete its text automatically
	 * when editing begins.
	 * 
	 * @return <code>true</code> if this text box will delete its text
	 *         automatically when editing begins, <code>false</code> otherwise.
	 */
	public boolean isDeleteTextWhenEditingBegins() {
		return textBox.isDeleteTextWhenEditingBegins();
	}
	/**
	 * Sets whether or not this text box will delete its text automatically when
	 * editing begins.
	 * 
	 * @param newValue
	 *            <code>true</code> if this text box will delete its text
	 *            automatically when editing begins, <code>false</code>
	 *            otherwise.
	 */
	public void setDeleteTextWhenEditingBegins(boolean newValue) {
		textBox.setDeleteTextWhenEditingBegins(newValue);
	}

	public boolean canAcceptChild(DocumentNode n) {
		return false;
	}
	public boolean getAllowsChildren() {
		return false;
	}
	public boolean scalesProportionally() {
		return false;
	}
	public Object getSelectionState() {
		return getSelection();
	}
	public void setSelectionState(Object obj) {
		// obj must be an int array of at least two entries, as returned by getSelection.
		int[] range = (int[]) obj;
		setSelection(range[0], range[1]);
	}
	/**
	 * Returns the shape of the text caret, measured with the bounds of this member.
	 */
	public Shape getCaretShape() {
		// The member's bounds are set on textBox only for the caret query, then the old bounds are
		// put back.
		Rectangle2D oldBounds = textBox.getBounds();
		textBox.setBounds(getBounds());
		Shape s = textBox.getCaretShape();
		textBox.setBounds(oldBounds);
		return s;
	}
	
	public Hyperlink getLink(Point2D p) {
		try {
			// p arrives in parent coordinates and is mapped into member coordinates before the hit
			// test. A singular transform becomes a RuntimeException.
			p = getTransform().createInverse().transform(p, null);
			Rectangle2D r = getBounds(false, true);
			if (!r.contains(p)) return null;
			
			Hyperlink link = textBox.getLink(p);
			if (link == null) return null;
			if (link != null && !(link.getObject() instanceof Number)) return link;
			// clone so master is never changed
			Hyperlink newLink = (Hyperlink) link.clone();
			newLink.setObject(getDocument().getObjectID( ((Number) link.getObject()).longValue()));
			return newLink;
		}
		catch(NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	public boolean setMouse(Point2D p, int id, boolean useRectangularBounds) {
		try {
			VisualCanvasGroup vcg = null;
			if (getCanvas() != null) vcg = getCanvas().getCanvasGroup();
			Object o = Boolean.TRUE;
			// The canvas group's HYPERLINK_COLOR_STATES value decides whether links are colored by
			// mouse state. It defaults to true when there is no canvas, no group, or no value, and
			// it must be a Boolean.
			if (vcg != null && vcg.getValue(Links.HYPERLINK_COLOR_STATES) != null) {
				o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
			}
			boolean colorLinks = ((Boolean) o).booleanValue();
			// A null point is passed on untransformed.
			if (p != null) p = getTransform().createInverse().transform(p, null);
			return textBox.setMouse(p, id, colorLinks);
		}
		catch(NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
		 * Gets the type of the link at a point.
		 * 
		 * @param p 	 a point in the coordinates of this member's parent.
		 * 
		 * @return the type of the link at <code>p</code>.
		 */
		public int getLinkType(Point2D p) {
			Hyperlink link = getLink(p);
			if (link == null) return 0;
			return link.getType();
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			javax.swing.text.DefaultStyledDocument document = textBox.createDocument(false);
			// Non-opaque or non-Color paints, typed hyperlinks, bullets and sub/superscript are
			// pulled out of the document copy into TextRun objects. The stream then holds the
			// stripped box followed by the runs vector, and readObject reinstalls the runs onto
			// the read box. The write order (box, runs, then member data) must match readObject
			// exactly.
			Vector v = stripPaintRuns(document);
			
			StyledTextBox box2 = new StyledTextBox(textBox);
			try {
				// Run collapsing and spell checking are switched off while the stripped document
				// is set on the copy. The finally block turns both back on even if setDocument
				// throws.
				box2.shouldCollapseRuns(false);
				box2.shouldRunSpellcheck(false);
				box2.setDocument(document);
			}
			finally {
				box2.shouldCollapseRuns(true);
				box2.shouldRunSpellcheck(true);
			}
			
			out.writeObject(box2);
			out.writeObject(v);
			super.writeObjectData(out);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			// fields that are not written to the stream
			drawCursor = true;
			fill = Color.black;
			
			// fields read from the stream
			textBox = (StyledTextBox) in.readObject();
			Vector v = (Vector) in.readObject();
			// Runs are applied in stored order. A later run covering the same range overwrites
			// what an earlier one set.
			for (int index = 0; index < v.size(); index++) {
				TextRun run = (TextRun) v.get(index);
				run.install(textBox);
			}
			
			super.readObjectData(in);
		}
	public static final long serialVersionUID = 4677602179754315132L;

	public static final int CHARACTER_LIMIT = 20000;
	

	public boolean isBackgroundFillActive() {
		Boolean b = (Boolean) getValue(BACKGROUND_ACTIVE_KEY);
		if (b == null) return false;
		return b.booleanValue();
	}

	public void setBackgroundFillActive(boolean b) {
		if (isLocked()) return;
		setValue(BACKGROUND_ACTIVE_KEY, new Boolean(b));
	}
	public boolean drawCursor = true;
	
	protected StyledTextBox textBox = new StyledTextBox();
	private static java.util.Vector explainedRunsYetList = new java.util.Vector();
	
	static final public int DEFAULT_DIMENSION = 200;
	
	public static final String SAVED_TEXT_LENGTH_KEY = "saved_text_length_key";
	
	private static final int getVerticalAlignmentValue() {
		// Finds the first int at or above 0 that is not TOP, BOTTOM or CENTER. With CENTER = 0,
		// TOP = 1 and BOTTOM = 3 it steps 0, 1, 2 and returns 2.
		int alignment = 0;
		
		while (
			alignment == SwingConstants.TOP ||
			alignment == SwingConstants.BOTTOM ||
			alignment == SwingConstants.CENTER)
			alignment++;
		
		//alignment is neither TOP, BOTTOM, nor CENTER
		return alignment;
	}
	public static boolean ALLOWS_ALL_TRANSFORMS = true;

	/**
	 * JUSTIFIED vertical alignment.  This is not in
	 * javax.swing.SwingConstants, so the first value not used by TOP,
	 * BOTTOM or CENTER is taken.
	 */
	public static final int ALIGN_VERTICAL_JUSTIFIED = getVerticalAlignmentValue();
	public static final String VERTICAL_ALIGNMENT_KEY = "vertical alignment";
	public static final String INSETS_KEY = "insets";
	public static final String RECTANGLE_KEY = "rectangle";
	public static final String BACKGROUND_KEY = "background";
	/**
	 * Key for whether the background fill is active.
	 */
	public static final String BACKGROUND_ACTIVE_KEY = "background_active";

	
	
	/**
	 * 
	 * Creates a <code>javax.swing.text.DefaultStyledDocument</code> that represents the contents 
	 * of this text box and that is independent of this text box.
	 * 
	 * @return a document represeting the text
	 */
	public DefaultStyledDocument createDocument(boolean removeFloats) {
		return textBox.createDocument(removeFloats);
	}
	
	
/**
 * Sets the AttributedString of this text box.
 * 
 * @param s  an AttributedString to set.
 */
    public void setAttributedString(AttributedString s) {
    	textBox.setAttributedString(s);
		
		if (isShrinkToText()) {
			shrinkToText();
		}
    }

/**
 * Return the text displayed within this text box.
 * 
 * @return the text displayed within this text box.
 */
    public String getText() {
    	return textBox.getText();
    }
  
/**
 * Sets the text of this text box to a specified string.
 * @param text  a <code>String</code> for the new text.
 */
    public void setText(String text) {
		textBox.setText(text);
		
		if (isShrinkToText()) {
			shrinkToText();
		}
    }

/**
 * Returns the word at a point as a substring of this text box's <code>AttributedString</code>.
 * 
 * @see <code>java.text.AttributedString</code>
 * 
 * @param p a <code>Point2D</code>
 * @param location  if not null, receives the starting and ending index of the word.
 */
    public AttributedString getTextAtPoint(Point2D p, int[] location) {
    	AttributedString attributedString = getAttributedString();
		
    	TextHitInfo t = null;
    	// A null point, or a point with no hit, gives null.
    	if (p != null) t = getTextHitInfo(p);
    	if (t == null) return null;
    	
    	int index = t.getCharIndex();
		
		getText();
    	int startingIndex = getStartingIndex(index);
		int endingIndex = getEndingIndex(index);
		// A non-letter index gives start above end. For example, in "hi there" index 2 (the space)
		// gives start 3 and end 1, so null is returned.
		if (startingIndex > endingIndex) return null;
		
		AttributedString wordAtPoint = new AttributedString(attributedString.getIterator(), startingIndex, endingIndex + 1);
		if (location != null) {
			location[0] = startingIndex;
			location[1] = endingIndex;
		}
		return wordAtPoint;
    }
	/**
	 * The index of the word containing the character <code>index</code>.
	 * @param index  A character position in the text.
	 * @return the index of the first letter of the word.
	 */
	public int getStartingIndex(int index) {
		String s = getText();
    	int i = index;
		
		for (; i >= 0; i--) {
			char letterAtIndex = s.charAt(i);
			if (!Character.isLetter(letterAtIndex)) break;
		}
		// The scan stops at the first non-letter going left, or at -1. For example, "ab cd" with
		// index 4 stops at 2 and returns 3. index must be below the text length.
		int startingIndex = i + 1;
		return startingIndex;
	}
	/**
	 * The last index of the word containing the character <code>index</code>.
	 * @param index  A character position in the text.
	 * @return the index of the last letter of the word.
	 */
	public int getEndingIndex(int index) {
		String s = getText();
    	int j = index;
		for (; j < s.length(); j++) {
			char letterAtIndex = s.charAt(j);
			if (!Character.isLetter(letterAtIndex)) break;
		}
		// The result is inclusive. For example, "ab cd" with index 3 scans to 5 and returns 4.
		int endingIndex = j - 1;
		return endingIndex;

	}
	/**
		 * Sets the bounds to the viewport's location and width, with a height
		 * that fits the text but is at least the viewport's height.
		 * 
		 * @param viewportBounds  the bounds of the viewport
		 */
		public void resizeToScrollingPane(Rectangle2D viewportBounds) {
			double x = viewportBounds.getX();
			double y = viewportBounds.getY();
	
			double width = viewportBounds.getWidth();
			double height = viewportBounds.getHeight();
	
			float extra = 0;
	
			Rectangle2D r;
			try {
				// The width passed for layout is at least 2.
				double preferredHeight =
					textBox.getHeight(textBox.getFontRenderContext(), Math.max(2.0f, (float) width));
	
				String s = getText();
	
				// a trailing line break adds room for one more line
				if (s.length() > 0) {
					char c = s.charAt(s.length() - 1);
					if (c == '\n' || c == '\r' || c == '\r') {
						extra += getFont().getSize2D();
					} // end if
				} // end if
	
				r = new Rectangle2D.Double(x, y, width, preferredHeight + extra);
	
				// Height never drops below the viewport's. For example, a 300 tall viewport and
				// 120 of text give 300.
				if (r.getHeight() < height) r.setRect(r.getX(), r.getY(), r.getWidth(), height);
	
				setBounds(r);
			}
			catch(java.lang.RuntimeException e) {
				System.err.println("width = " + width + " height = " + height + " extra = " + extra);
				throw e;
			}
		}

	/**
	 * Creates a text box from an input stream.
	 * 
	 * @param docReader  a <code>StaxDocumentReader</code> for the input stream.
	 * @param resources  a <code>Hashtable</code> of resources.
	 */
	public VisualTextBox(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		this();
		// Cancellation is checked before loading and again at the end, and is reported as
		// UserCancelledException.
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();

		loadKeys(docReader, resources);

		boolean wasLocked = isLocked();
		// The box is unlocked during loading so setters that return early on a locked box take
		// effect. The old state is restored near the end.
		setLocked(false);

		// spell checking is turned off while loading
		boolean wasSpellCheckEnabled = textBox.isSpellCheckEnabled();
		textBox.setSpellCheckEnabled(false);

		// The loaded document is moved into textBox and the "text" property is then cleared.
		textBox.setDocument((Document) getValue("text"));
		textBox.setInsets(getInsets());
		setValue("text", null);
		textBox.setBounds((Rectangle2D) getValue(RECTANGLE_KEY));

		try {
			// Events are peeked first so that the first element not named "run" stays unread for
			// the caller. The loop also stops at end of document.
			while (docReader.hasNextEvent()) {
				// handle XML
				XMLEvent e = docReader.peek();
				if (e.isStartElement() || e.isEndElement()) {
					String name = "";
					if (e.isStartElement()) name = e.asStartElement().getName().getLocalPart();
					else name = e.asEndElement().getName().getLocalPart();
					if (!name.equals("run")) break;
				}
				else if (e.isEndDocument()) break;
				else {
					; // not interesting, forget about it
				} // end if

				// Only the event that was peeked is consumed here. A start element begins a run,
				// and TextRun reads that run's own keys.
				e = docReader.nextEvent();
				if (e.isStartElement()) {
					TextRun run = new TextRun(docReader, resources);
					run.install(textBox);
				} // end if
			}
		}
		catch(XMLStreamException e) {
			e.printStackTrace();
		}

		String s = (String) getValue("alignment");
		if (s != null) {
			s = s.toLowerCase();
			// "justified" is loaded as left alignment, because only its first letter is tested.
			if (s.startsWith("l") || s.startsWith("j")) textBox.setAlignment(StyleConstants.ALIGN_LEFT);
			else if (s.startsWith("c")) textBox.setAlignment(StyleConstants.ALIGN_CENTER);
			else if (s.startsWith("r")) textBox.setAlignment(StyleConstants.ALIGN_RIGHT);
		}

		// remove an extra trailing character that the loaded text can have
		{
			int stl = getSavedTextLength();
			int gtl = getTextLength();

			// When the loaded text is exactly one character longer than the length saved by
			// outputXML, characters are deleted from the end until the two agree. For example,
			// saved 10 and loaded 11 gives one delete. The transient shadow image path is read
			// before the deletions and put back afterwards.
			if (gtl == stl + 1) {
				String s2 = (String) getTransientValue("shadow image path");

				// remove trailing characters
				while (getSavedTextLength() != getTextLength()) {
					setSelection(getTextLength(), -1);
					delete();
				}

				// restore the shadow image path
				if (s2 != null) setTransientValue("shadow image path", s2);
			}
		}

		setSelection(-1, -1);

		// When the saved flag is true, the text is replaced with the localized default text. The
		// attributes at the current position are reapplied to the whole new text.
		// constructedWithDefaultText lets setEditing restore this text later.
		Boolean b = (Boolean) getValue("automatic_text_deletion");
		if (b != null) {
			textBox.setEditing(false);
			textBox.setDeleteTextWhenEditingBegins(b.booleanValue());
			if (b.booleanValue() == true) {
				s = Strings.Get("newTextBoxText");
				javax.swing.text.AttributeSet attributes = textBox.getAttributes();
				textBox.delete(0, textBox.getTextLength());
				textBox.insert(s);

				constructedWithDefaultText = true;
				textBox.setAttributes(0, textBox.getTextLength(), attributes);
			}
		}

		setSelection(-1, -1);

		// setVerticalAlignment pushes the stored alignment into textBox, but it also rewrites the
		// stored key (an absent key becomes "top"). The old value is therefore put back so the
		// loaded properties stay as they were.
		Object oldV = getValue(VERTICAL_ALIGNMENT_KEY);
		setVerticalAlignment(getVerticalAlignment());
		setValue(VERTICAL_ALIGNMENT_KEY, oldV);

		setLocked(wasLocked);

		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();

		// Spell checking is re-enabled only after all loading edits are done.
		textBox.setSpellCheckEnabled(wasSpellCheckEnabled);
		textBox.shouldRunSpellcheck(false);

		getFill();
	}
	
	/**
	 * Creates a text box from an input stream.
	 * 
	 * @param tag  an <code>XMLTag</code> for the input stream.
	 * @param resources  a <code>Hashtable</code> of resources.
	 */

	public VisualTextBox(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		this();
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		loadKeys(tag, resources);

		boolean wasLocked = isLocked();
		setLocked(false);

		// spell checking is turned off while loading
		boolean wasSpellCheckEnabled = textBox.isSpellCheckEnabled();
		textBox.setSpellCheckEnabled(false);

		textBox.setDocument((Document) getValue("text"));
		textBox.setInsets(getInsets());
		setValue("text", null);
		textBox.setBounds((Rectangle2D) getValue(RECTANGLE_KEY));

		for (int index = 0; index < tag.getTagCount(); index++) {
			// handle XML
			XMLTag child = tag.getTag(index);
			if (child.getName().equalsIgnoreCase("run")) {
				TextRun run = new TextRun(child, resources);
				run.install(textBox);
			}
		}

		String s = (String) getValue("alignment");
		if (s != null) {
			s = s.toLowerCase();
			if (s.startsWith("l") || s.startsWith("j")) textBox.setAlignment(StyleConstants.ALIGN_LEFT);
			else if (s.startsWith("c")) textBox.setAlignment(StyleConstants.ALIGN_CENTER);
			else if (s.startsWith("r")) textBox.setAlignment(StyleConstants.ALIGN_RIGHT);
		}

		// remove an extra trailing character that the loaded text can have
		{
			int stl = getSavedTextLength();
			int gtl = getTextLength();

			if (gtl == stl + 1) {
				String s2 = (String) getTransientValue("shadow image path");

				// remove trailing characters
				while (getSavedTextLength() != getTextLength()) {
					setSelection(getTextLength(), -1);
					delete();
				}

				// restore the shadow image path
				if (s2 != null) setTransientValue("shadow image path", s2);
			}
		}

		setSelection(-1, -1);

		Boolean b = (Boolean) getValue("automatic_text_deletion");
		if (b != null) {
			textBox.setEditing(false);
			textBox.setDeleteTextWhenEditingBegins(b.booleanValue());
			if (b.booleanValue() == true) {
				s = Strings.Get("newTextBoxText");
				javax.swing.text.AttributeSet attributes = textBox.getAttributes();
				textBox.delete(0, textBox.getTextLength());
				textBox.insert(s);

				constructedWithDefaultText = true;
				textBox.setAttributes(0, textBox.getTextLength(), attributes);
			}
		}

		setSelection(-1, -1);
		setEditing(false);

		Object oldV = getValue(VERTICAL_ALIGNMENT_KEY);
		setVerticalAlignment(getVerticalAlignment());
		setValue(VERTICAL_ALIGNMENT_KEY, oldV);

		setLocked(wasLocked);

		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();

		textBox.setSpellCheckEnabled(wasSpellCheckEnabled);
		textBox.shouldRunSpellcheck(false);
		
		getFill(); // be sure that the fill is not null;
	}

	/**
	 * When the key is absent this falls back to the current length, so the trimming step in the
	 * constructors does nothing.
	 */
	protected int getSavedTextLength() {
		Number n = (Number) getValue(SAVED_TEXT_LENGTH_KEY);
		if (n == null) return getTextLength();
		return n.intValue();
	}

	protected void setSavedTextLength(int i) {
		setValue(SAVED_TEXT_LENGTH_KEY, new Integer(i));
	}

    public synchronized String getXMLObjectType() {
        return "text";
    }

	static class TextRun implements XMLSerializable, XMLSaxSerializable, Serializable {
		/**
		 * The write order (offsets, resource manager, paint, link, link color, bullet,
		 * superscript) must match readObject.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(startOffset);
			out.writeInt(endOffset);

			TempFileResourceManager rm = new TempFileResourceManager();
			String s = XMLUtils.getEncodedString(paint, rm);
			out.writeObject(rm);
			out.writeObject(s);

			out.writeObject(encode(link));
			s = XMLUtils.getEncodedString(linkColor, rm);
			out.writeObject(s);

			out.writeObject(bulletType);
			out.writeObject(superscript);
		}

		// document nodes are stored by their IDs
		private Object encode(Object obj) {
			if (obj instanceof DocumentNode) {
				return new Long(((DocumentNode) obj).getID());
			}
			return obj;
		}

		private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
			try {
				startOffset = in.readInt();
				endOffset = in.readInt();

				TempFileResourceManager rm =
					(TempFileResourceManager) in.readObject();
				String s = ((String) in.readObject()).trim();
				paint = (Paint) XMLUtils.decodeNode(s, rm.getTable());

				link = in.readObject();

				s = ((String) in.readObject()).trim();
				linkColor = (Color) XMLUtils.decodeNode(s, rm.getTable());

				bulletType = in.readObject();
				superscript = in.readObject();
			}
			catch(java.lang.RuntimeException e) {
				// Runtime exceptions pass through unchanged. Checked parser exceptions are
				// wrapped.
				throw e;
			}
			catch(ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
			catch(SAXException e) {
				throw new RuntimeException(e);
			}
		}
		
		int startOffset;
		int endOffset;
		Paint paint;
		Object link;
		Color linkColor;
		
		Object bulletType;
		Object superscript;

		public TextRun(int startOffset, int endOffset, Paint paint, String type, Object link, Color linkColor, Object bulletType, Object superscript) {
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.paint = paint;

			this.link = link;
			this.linkColor = linkColor;
			
			this.bulletType = bulletType;
			this.superscript = superscript;
		}
	    public TextRun(XMLTag tag, Hashtable resources) {
			Hashtable properties = new Hashtable();
			DocumentNode.loadKeys(tag, resources, properties);

			// "start" and "end" must be present. A missing one fails on the cast or unboxing.
			startOffset = ((Number) properties.get("start")).intValue();
			endOffset = ((Number) properties.get("end")).intValue();
			paint = (Paint) properties.get("paint");
			link = properties.get("link");
			linkColor = (Color) properties.get("linkColor");
			// Numbers are normalized to Integer so that install's equals tests against the Integer
			// constants TextAttribute.SUPERSCRIPT_SUB and SUPERSCRIPT_SUPER can match. A Long of
			// -1 would not equal Integer -1.
			if (properties.get("bulletType") != null) bulletType = new Integer(((Number) properties.get("bulletType")).intValue());
			if (properties.get("superscript") != null) superscript = new Integer(((Number) properties.get("superscript")).intValue());
	    }

	    public TextRun(StaxDocumentReader docReader, Hashtable resources) {
			Hashtable properties = new Hashtable();
			DocumentNode.loadKeys(docReader, resources, properties);

			startOffset = ((Number) properties.get("start")).intValue();
			endOffset = ((Number) properties.get("end")).intValue();
			paint = (Paint) properties.get("paint");
			link = properties.get("link");
			linkColor = (Color) properties.get("linkColor");
			if (properties.get("bulletType") != null) bulletType = new Integer(((Number) properties.get("bulletType")).intValue());
			if (properties.get("superscript") != null) superscript = new Integer(((Number) properties.get("superscript")).intValue());
	    }

		public void install(StyledTextBox textBox) {
			if (paint != null) textBox.setAttributes(startOffset, endOffset, null, paint, (String) null, -1, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
			if (link != null) {
				Hyperlink newLink;
				// A stored Hyperlink is used as is. The strings "first", "next", "last" and
				// "previous" map to navigation link types. Anything else, for example an object
				// ID, is wrapped in a new Hyperlink.
				if (link instanceof Hyperlink) {
					newLink = (Hyperlink) link;
				}
				else {
					if ("first".equals(link)) newLink = new Hyperlink(Hyperlink.LINK_FIRST);
					else if ("next".equals(link)) newLink = new Hyperlink(Hyperlink.LINK_NEXT);
					else if ("last".equals(link)) newLink = new Hyperlink(Hyperlink.LINK_LAST);
					else if ("previous".equals(link)) newLink = new Hyperlink(Hyperlink.LINK_PREVIOUS);
					else newLink = new Hyperlink(link);

					if (linkColor != null) newLink.setColor(linkColor);

					// The new link takes its underline from the Underline attribute at
					// startOffset, which must be present there.
					Boolean wasUnderlined = (Boolean) textBox.getAttributes(startOffset).getAttribute(com.t4l.text.BasicElement.Underline);
					newLink.setUnderline((wasUnderlined).booleanValue());
				}
				
				textBox.setAttributes(startOffset, endOffset, null, (Paint) null, (String) null, -1, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, newLink, (Object) null);
			}
			
			
			
			if (bulletType != null) {
				MutableAttributeSet newSet = new SimpleAttributeSet();
				newSet.addAttribute(com.t4l.text.BasicElement.BulletType, bulletType);
				textBox.setAttributes(startOffset, endOffset, newSet);
			}
			if (superscript != null) {
				// Superscript values other than the two TextAttribute constants are ignored.
				if (superscript.equals(TextAttribute.SUPERSCRIPT_SUB)) textBox.setAttributes(startOffset, endOffset, null, (Paint) null, (String) null, -1, (Boolean) null, (Boolean) null, Boolean.TRUE, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
				else if (superscript.equals(TextAttribute.SUPERSCRIPT_SUPER)) textBox.setAttributes(startOffset, endOffset, null, (Paint) null, (String) null, -1, (Boolean) null, (Boolean) null, (Boolean) null, Boolean.TRUE, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
			}
		}
		
		public String toString() {
			return "TextRun[startOffset=" + startOffset + " endOffset=" + endOffset + " paint=" + paint + " link=" + link + " linkColor=" + linkColor + ", superscript = " + superscript + ", bulletType = " + bulletType + "]";
		}

		/**
		 * Outputs an XML representation of the object to <code>writer</code>, using <code>rm</code>
		 * to store the resources needed by the object.
		 * <p>
		 * This method creates an enclosing tag and outputs nested keys.
		 * 
		 * @param writer  an <code>XMLStreamWriter</code> for output.
		 * @param rm  a <code>ResourceManager</code> to store references
		 *        to external resources needed by the object
		 * @see XMLSerializable
		 */
		public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
			// A run with an empty link and no paint writes nothing at all.
			if (link != null && link.equals("") && paint == null) return;

			// The explanatory comment goes out once per resource manager. The key list is static,
			// shared by all text boxes, and never cleared.
			String key = rm.getClass().getName() + " " + rm.getID();

			if (!explainedRunsYetList.contains(key)) {
				writer.writeComment( "Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them." );
				explainedRunsYetList.add(key);
			}
			writer.writeStartElement("run");

			Attribute start_attribute = XMLUtils.createAttribute("key", "start");
			XMLUtils.encode(writer, "property", new Attribute[] {
				start_attribute
			}, new Integer(startOffset), null);

			Attribute end_attribute = XMLUtils.createAttribute("key", "end");
			XMLUtils.encode(writer, "property", new Attribute[] {
				end_attribute
			}, new Integer(endOffset), null);

			if (paint != null) {
				Attribute paint_attribute = XMLUtils.createAttribute("key", "paint");
				XMLUtils.encode(writer, "property", new Attribute[] {
					paint_attribute
				}, paint, null);
			}
			
			if (link != null && !link.equals("")) {
				Attribute link_attribute = XMLUtils.createAttribute("key", "link");
				XMLUtils.encode(writer, "property", new Attribute[] {
					link_attribute
				}, encode(link), null);
				
				if (linkColor != null) {
					Attribute linkc_attribute = XMLUtils.createAttribute("key", "linkColor");
					XMLUtils.encode(writer, "property", new Attribute[] {
						linkc_attribute
					}, linkColor, null);
				}
			}
			
			// BULLET_TYPE_NONE is not written by this writer, but the PrintStream writer below
			// writes any bullet type.
			if (bulletType != null && !bulletType.equals(BasicElement.BULLET_TYPE_NONE)) {
				Attribute bulletAttribute = XMLUtils.createAttribute("key", "bulletType");
				XMLUtils.encode(writer, "property", new Attribute[] {
					bulletAttribute
				}, bulletType, null);
				
			}
			
			if (superscript != null) {
				Attribute superscriptAttribute = XMLUtils.createAttribute("key", "superscript");
				XMLUtils.encode(writer, "property", new Attribute[] {
					superscriptAttribute
				}, superscript, null);
				
			}
			writer.writeEndElement();
		}
		
		/**
		 * Outputs an XML representation of the object to <code>out</code>, using <code>rm</code>
		 * to store the resources needed by the object.
		 * <p>
		 * This method creates an enclosing tag and outputs nested keys.
		 * 
		 * @param out  a <code>PrintStream</code> for output.
		 * @param offset  a <code>String</code> to indent the tag
		 * @param rm  a <code>ResourceManager</code> to store references
		 *        to external resources needed by the object
		 * @see XMLSerializable
		 */
		public void outputXML(PrintStream out, String offset, ResourceManager rm) {
			if (link != null && link.equals("") && paint == null) return;

			String key = rm.getClass().getName() + " " + rm.getID();

			if (!explainedRunsYetList.contains(key)) {
				out.println(offset + "<!-- Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them. -->");
				explainedRunsYetList.add(key);
			}
			
			out.println(offset + "<run>");
			out.println(offset + "\t<key>start</key>");
			out.println(offset + "\t<number>" + startOffset + "</number>");
			out.println(offset + "\t<key>end</key>");
			out.println(offset + "\t<number>" + endOffset + "</number>");
			if (paint != null) {
				out.println(offset + "\t<key>paint</key>");
				out.println(offset + "\t" + XMLUtils.encode(paint, rm));
			}
			if (link != null && !link.equals("")) {
				out.println(offset + "\t<key>link</key>");
				out.println(offset + "\t" + XMLUtils.encode(encode(link), rm));

				if (linkColor != null) {
					out.println(offset + "\t<key>linkColor</key>");
					out.println(offset + "\t" + XMLUtils.encode(linkColor, rm));
				}
			}
			if (bulletType != null) {
				out.println(offset + "\t<key>bulletType</key>");
				out.println(offset + "\t<number>" + bulletType + "</number>");
			}
			if (superscript != null) {
				out.println(offset + "\t<key>superscript</key>");
				out.println(offset + "\t<number>" + superscript + "</number>");
			}
			out.println(offset + "</run>");
		}
		
		/**
		 * Runs are not stored as resources.
		 * 
		 * @param rm  a <code>ResourceManager</code>
		 * @return always <code>null</code>
		 * 
		 * @see XMLSerializable
		 */
		public String outputXMLasResource(ResourceManager rm) throws XMLStreamException {
			return null; 
		}
		
	    public String getXMLObjectType() {
	    	return "run";
	    }
	 
	}
	
/**
 * Returns the text within this text box.
 * 
 * @return the text of this text box
 */
	public String toString() {
		return getText();
	}
	

	/**
	 * Walks every leaf element of every paragraph of doc, and edits doc in place.
	 */
	private synchronized Vector stripPaintRuns(DefaultStyledDocument doc) {
		Vector v = new Vector();
		
		Element root = doc.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element paragraph = root.getElement(i);

			for (int j = 0; j < paragraph.getElementCount(); j++) {
				Element e = paragraph.getElement(j);

				AttributeSet s1 = e.getAttributes();
				AttributeSet s2 = s1;

				if (s1.isDefined(StyleConstants.Foreground)) {
					Object obj = s1.getAttribute(StyleConstants.Foreground);
					// Only non-Color paints and translucent Colors become runs, while opaque
					// Colors stay in the document. A non-Color paint is also removed from the
					// element's attributes. A translucent Color is kept there and recorded as a
					// run as well.
					if (obj instanceof Color == false || ((Color) obj).getAlpha() < 255) {
						if (obj instanceof Color == false) {
							MutableAttributeSet m;
							m = new SimpleAttributeSet();
							m.addAttributes(s1);
							m.removeAttribute(StyleConstants.Foreground);
							s1 = m;
						}
						v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), (Paint) obj, StyleConstants.Foreground.toString(), null, null, null, null));
					}
				}
				if (s1.isDefined(StyleConstants.Background)) {
					Object obj = s1.getAttribute(StyleConstants.Background);
					if (obj instanceof Color == false || ((Color) obj).getAlpha() < 255) {
						if (obj instanceof Color == false) {
							MutableAttributeSet m;
							m = new SimpleAttributeSet();
							m.addAttributes(s1);
							m.removeAttribute(StyleConstants.Background);
							s1 = m;
						}
						v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), (Paint) obj, StyleConstants.Background.toString(), null, null, null, null));
					}
				}
				if (s1.isDefined(com.t4l.text.BasicElement.Hyperlink)) {
					Hyperlink link = (Hyperlink) s1.getAttribute(com.t4l.text.BasicElement.Hyperlink);
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(s1);
					m.removeAttribute(com.t4l.text.BasicElement.Hyperlink);
					s1 = m;

					// TYPE_NONE links are removed from the attributes but produce no run.
					if (link.getType() != Hyperlink.TYPE_NONE) {
						v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), null, com.t4l.text.BasicElement.Hyperlink.toString(), link, link.getColor(), null, null));
					}
				}
				if (s1.isDefined(com.t4l.text.BasicElement.BulletType)) {
					Integer bulletType = (Integer) s1.getAttribute(com.t4l.text.BasicElement.BulletType);
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(s1);
					m.removeAttribute(com.t4l.text.BasicElement.BulletType);
					s1 = m;

					if (!bulletType.equals(com.t4l.text.BasicElement.BULLET_TYPE_NONE)) {
						v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), null, null, null, null, bulletType, null));
					}
				}
				
				if (s1.isDefined(com.t4l.text.BasicElement.Subscript) && s1.getAttribute(com.t4l.text.BasicElement.Subscript).equals(Boolean.TRUE)) {
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(s1);
					m.removeAttribute(com.t4l.text.BasicElement.Subscript);
					s1 = m;
					v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), null, null, null, null, null, TextAttribute.SUPERSCRIPT_SUB));
				}
				if (s1.isDefined(com.t4l.text.BasicElement.Superscript) && s1.getAttribute(com.t4l.text.BasicElement.Superscript).equals(Boolean.TRUE)) {
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(s1);
					m.removeAttribute(com.t4l.text.BasicElement.Superscript);
					s1 = m;
					v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), null, null, null, null, null, TextAttribute.SUPERSCRIPT_SUPER));
				}
				
				// This is an identity test: s1 is a new set only if some attribute was removed.
				// Only then is the element rewritten, with replace set to true.
				if (s1 != s2) {
					doc.setCharacterAttributes(e.getStartOffset(), e.getEndOffset() - e.getStartOffset(), s1, true);
				}
			}
		}

		return v; 
	}
	

/**
 * Outputs an XML representation of the object to <code>writer</code>, using <code>rm</code>
 * to store the resources needed by the object.
 * 
 * @param writer  an <code>XMLStreamWriter</code> for output.
 * @param rm  a <code>ResourceManager</code> to store references
 *        to external resources needed by the object
 * @see XMLSerializable
 */
	public synchronized void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		getLinks();

		boolean wasLocked = isLocked();
		// The box is unlocked while the save-time properties are stored, and the old lock state is
		// restored before the member is written.
		setLocked(false);
		setValue("automatic_text_deletion", new Boolean(isDeleteTextWhenEditingBegins()));
		javax.swing.text.DefaultStyledDocument doc = textBox.createDocument(false);
		Vector runs = stripPaintRuns(doc);
		
		setBounds(textBox.getBounds());

		// outputXML records the text length so the loading constructors can strip an extra
		// trailing character.
		setSavedTextLength(getTextLength());

		javax.swing.text.AttributeSet set = doc.getParagraphElement(0).getAttributes();
		Object alignment = set.getAttribute(javax.swing.text.StyleConstants.Alignment);
		// Alignment defaults to center when the first paragraph has no Integer alignment. Any
		// value other than the four known ones throws.
		int alignmentType = StyleConstants.ALIGN_CENTER;
		if (alignment instanceof Integer) alignmentType = ((Integer) alignment).intValue();

		String s;

		if (alignmentType == javax.swing.text.StyleConstants.ALIGN_RIGHT) s = "right";
		else if (alignmentType == javax.swing.text.StyleConstants.ALIGN_LEFT) s = "left";
		else if (alignmentType == javax.swing.text.StyleConstants.ALIGN_JUSTIFIED) s = "justified";
		else if (alignmentType == StyleConstants.ALIGN_CENTER) s = "center";
		else {
			throw new RuntimeException("Unrecognized alignment type: " + alignmentType);
		}

		setValue("alignment", s);
		// The document is stored under "text" only while super.outputXML writes the member, and is
		// cleared afterwards. The runs are written after the member so the loaders find them
		// following its keys.
		setValue("text", doc);
		setLocked(wasLocked);

		super.outputXML(writer, rm);

		for (int index = 0; index < runs.size(); index++) {
			TextRun run = (TextRun) runs.get(index);
			run.outputXML(writer, rm);
		}

		setValue("text", null);
	}
	

	
	/**
	 * Outputs an XML representation of the object to <code>out</code>, using <code>rm</code>
	 * to store the resources needed by the object.
	 * 
	 * @param out  a <code>PrintStream</code> for output.
	 * @param offset  a <code>String</code> to indent the tag
	 * @param rm  a <code>ResourceManager</code> to store references
	 *        to external resources needed by the object
	 * @see XMLSerializable
	 */
	public synchronized void outputXML(PrintStream out, String offset, ResourceManager rm) {
		getLinks();

		boolean wasLocked = isLocked();
		setLocked(false);
		setValue("automatic_text_deletion", new Boolean(isDeleteTextWhenEditingBegins()));
		javax.swing.text.DefaultStyledDocument doc = textBox.createDocument(false);
		Vector runs = stripPaintRuns(doc);
		
		setUntransformedBounds(textBox.getBounds());

		setSavedTextLength(getTextLength());

		javax.swing.text.AttributeSet set = doc.getParagraphElement(0).getAttributes();
		Object alignment = set.getAttribute(javax.swing.text.StyleConstants.Alignment);
		int alignmentType = StyleConstants.ALIGN_CENTER;
		if (alignment instanceof Integer) alignmentType = ((Integer) alignment).intValue();

		String s;

		if (alignmentType == javax.swing.text.StyleConstants.ALIGN_RIGHT) s = "right";
		else if (alignmentType == javax.swing.text.StyleConstants.ALIGN_LEFT) s = "left";
		else if (alignmentType == javax.swing.text.StyleConstants.ALIGN_JUSTIFIED) s = "justified";
		else if (alignmentType == StyleConstants.ALIGN_CENTER) s = "center";
		else {
			throw new RuntimeException("Unrecognized alignment type: " + alignmentType);
		}

		setValue("alignment", s);
		setValue("text", doc);
		setLocked(wasLocked);

		super.outputXML(out, offset, rm);

		for (int index = 0; index < runs.size(); index++) {
			TextRun run = (TextRun) runs.get(index);
			run.outputXML(out, offset, rm);
		}

		setValue("text", null);
	}
	public synchronized void assign(Object other) {
		if (!(other instanceof VisualTextBox))
			throw new IllegalArgumentException("Was expecting a VisualTextBox, instead received a " + other.getClass().getName());

		super.assignMember((VisualMember) other, true);
		VisualTextBox t = (VisualTextBox) other;
		fill = t.fill;
		// The clone keeps the two members from sharing one StyledTextBox.
		textBox = (StyledTextBox) t.textBox.clone();

		setUntransformedBounds(t.getUntransformedBounds());
		setAlignment(t.getAlignment());
	}


	/**
	 * Returns the selection for this text box.
	 * @return an integer array of length 2.
	 *         The value of the first entry represents
	 *         the beginning index of the selected text,
	 *         and the value of the second entry represents
	 *         the ending index.
	 */
	public synchronized int[] getSelection() {
		return textBox.getSelection();
	}

	public synchronized Rectangle2D getTextLocation(TextHitInfo hit) {
		return textBox.getTextLocation(hit);
	}

	/**
	 * Processes special key events that can alter the text in this text box.
	 * @param keyCode  The key code for this event.
	 * @param isShiftDown  true if the shift key was depressed (whether it has since been released or not).
	 * @return <code>true</code> if the event was consumed, <code>false</code> otherwise.
	 */
	public synchronized boolean processSpecialKey(int keyCode, boolean isShiftDown) {
		if (isLocked()) return false;
		return textBox.processSpecialKey(keyCode, isShiftDown);
	}
	/**
	 * Returns the editing state of this text box.
	
	@return the editing state of this text box
	 */
	public synchronized boolean isEditing() {
		return textBox.isEditing();
	}

/**
 * Returns the current alignment of this text box.
 * 
 * @return the alignment
 * 
 * @see StyleConstants#ALIGN_LEFT
 * @see StyleConstants#ALIGN_CENTER
 * @see StyleConstants#ALIGN_RIGHT
 */
	public synchronized int getAlignment() {
		return textBox.getAlignment();
	}

/**
 * Returns the AttributedString of this text box.
 * 
 * @return an <code>AttributedString</code> for this text box.
 * 
 * @see java.text.AttributedString
 */
    public synchronized AttributedString getAttributedString() {
    	return textBox.getAttributedString();
    }
	public synchronized TextHitInfo getTextHitInfo(Point2D p) {
		return textBox.getTextHitInfo(p);
	}

	/**
	 * Sets the current alignment of this text box.
	 * 
	 * @param alignment  The current alignment of this text box.
	 * 
	 * @see StyleConstants#ALIGN_LEFT
	 * @see StyleConstants#ALIGN_CENTER
	 * @see StyleConstants#ALIGN_RIGHT
	 */
    public synchronized void setAlignment(int alignment) {
    	if (isLocked()) return;
		if (textBox.setAlignment(alignment)) setDirty(true);
    }
	
/**
 * Sets the editing state of this text box.
 * 
 * @param b  <code>true</code> indicates that the text box can be edited.
 * 
 * @return  <code>true</code> if this call makes a difference, <code>false</code> otherwise
 */
	public synchronized boolean setEditing(boolean b) {
		// The length is read before the editing state changes, so the empty test refers to the
		// text the user left behind.
		int length = getTextLength();
		boolean changed = textBox.setEditing(b);
		if (!b && changed) {
			// Default text comes back only if editing ends on an empty box that was built with
			// default text and never marked used. Any other end of editing sets "text.box.used"
			// for good, so from then on the default text is never restored.
			if (length == 0 && constructedWithDefaultText && getValue("text.box.used") == null) {
				    // restore the default text
				    textBox.setDeleteTextWhenEditingBegins(true);
	    			javax.swing.text.AttributeSet attributes = textBox.getAttributes();
	    			textBox.delete(0, textBox.getTextLength());
	    			textBox.insert(Strings.Get("newTextBoxText"));
	    			textBox.setAttributes(0, textBox.getTextLength(), attributes);
				    textBox.setSelection(-1, -1);
			}
			else{  // textBox actually used
				setValue("text.box.used", Boolean.TRUE);
				}
			}
		if (changed) {
			setDirty(true);
			
			// Background jobs are turned off while editing and back on when editing ends.
			JobManager.background.setEnabled(!b);
		}
		return changed;
	}
/**
 * Sets the current selection as a range of characters.
 * 
 * @param selection1  A number representing the index of the first character of the range.
 * @param selection2  A number representing the index of the last character of the range, plus one.
 */
	public synchronized void setSelection(int selection1, int selection2) {
		textBox.setSelection(selection1, selection2);
	}
	
	public synchronized boolean handleMouseEvent(MouseEvent e, Point2D p) {
		if (textBox.handleMouseEvent(e, p)) {
			// A consumed event starts editing.
			setEditing(true); // changes textBox
			return true;
		}
		return false;
	}
/**
 * Sets the font name for the currently selected region.
 * <br>
 * If there is no current selection, the whole text is changed.
 * @param name a <code>java.lang.String</code> for the name of the font
 * for the selected region.
 */
	public synchronized void setFontName(String name) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		// A selection of -1 and -1 means no selection, and the whole text is changed. If only one
		// end is -1, nothing is changed.
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		textBox.setAttributes(s1, s2, null, (Paint) null, name, -1, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		setDirty(true);
	}
	/**
	 * Converts the text object to an outline encoded as a <code>VisualShape</code> object
	 * with the fill, transform and looks of this text box.
	 * 
	 * @return the outline as a <code>VisualShape</code>
	 * @see VisualShape
	 */
	public synchronized VisualShape toShape() {
		int[] selection = getSelection();
		// The selection is saved and restored around building the outline.
		setSelection(0, -1);
		
		Paint p = getFill();
		textBox.setBounds(getBounds(false, true));
		VisualShape s = new VisualShape(textBox.getShape());
		s.setFill(p);
		s.setFillActive(true);
		s.setStrokeActive(false);
		s.transform(getTransform());
		// Every path is closed so the fill covers each glyph.
		for (int i = 0; i < s.getPathCount(); i++) {
			// close every path
			s.setPathClosed(i, true);
		}
		
		// copy the looks
		s.setLook(MOUSE_NULL, getLook(MOUSE_NULL));
		s.setLook(MOUSE_ROLLOVER, getLook(MOUSE_ROLLOVER));
		s.setLook(MOUSE_PRESSED, getLook(MOUSE_PRESSED));

		setSelection(selection[0], selection[1]);
		return s;
	}
/**
 * Sets the font size for the currently selected region.
 * <br>
 * If there is no current selection, the whole text is changed.
 * @param size a <code>float</code> for the size of the font
 * for the selected region.
 */
	public synchronized void setFontSize(float size) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		textBox.setAttributes(s1, s2, null, (Paint) null, (String) null, size, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		setDirty(true);
	}
	
/**
 * Sets the font weight for the currently selected region, making it either
 * bold or plain.
 * <br>
 * If there is no current selection, the whole text is changed.
 * @param b a <code>boolean</code> for whether the font weight of the selection becomes bold.
 */
	public synchronized void setFontBold(boolean b) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		textBox.setAttributes(s1, s2, null, (Paint) null, (String) null, -1, new Boolean(b), (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		setDirty(true);
	}
	/**
	 * Sets the strikethrough state of the current selection to either on
	 * or off.
	 * 
	 * @param b  <code>true</code> indicates the selection will have strikethrough on.
	 */
	public synchronized void setFontStrikeThrough(boolean b) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		textBox.setAttributes(s1, s2, null, (Paint) null, (String) null, -1, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, new Boolean(b), (Object) null, (Object) null, (Object) null, (Object) null);
		setDirty(true);
	}
	/**
	 * Sets the subscript state of the current selection to either on
	 * or off.
	 * 
	 * @param b  <code>true</code> indicates the selection will have subscript on.
	 */
	public synchronized void setFontSubscript(boolean b) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		// FALSE is passed for superscript only when subscript is turned on, so this call never
		// leaves both on.
		textBox.setAttributes(s1, s2, null, (Paint) null, (String) null, -1, (Boolean) null, (Boolean) null, new Boolean(b), b?Boolean.FALSE:null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		setDirty(true);
	}
	/**
	 * Sets the superscript state of the current selection to either on
	 * or off.
	 * 
	 * @param b  <code>true</code> indicates the selection will have superscript on.
	 */
	public synchronized void setFontSuperscript(boolean b) {
		if (isLocked()) return;
		
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		// FALSE is passed for subscript only when superscript is turned on, so this call never
		// leaves both on.
		textBox.setAttributes(s1, s2, null, (Paint) null, (String) null, -1, (Boolean) null, (Boolean) null, b?Boolean.FALSE:null, new Boolean(b), (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		setDirty(true);
	}
/**
 * Sets the font posture for the currently selected region, making it either
 * italic or plain.
 * <br>
 * If there is no current selection, the whole text is changed.
 * @param b a <code>boolean</code> for whether the selection becomes italic.
 */
	public synchronized void setFontItalic(boolean b) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		textBox.setAttributes(s1, s2, null, (Paint) null, (String) null, -1, (Boolean) null, new Boolean(b), (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		setDirty(true);
	}
/**
 * Sets the font underline for the currently selected region, making it either
 * <code>true</code> or <code>false</code>.
 * <br>
 * If there is no current selection, the whole text is changed.
 * @param b a <code>boolean</code> for whether the selection becomes underlined.
 */
	public synchronized void setFontUnderline(boolean b) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		textBox.setAttributes(s1, s2, null, (Paint) null, (String) null, -1, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, new Boolean(b), (Object) null, (Object) null, (Object) null);
		setDirty(true);
	}
	/**
	 * Sets the hyperlink for the currently selected region, or for the
	 * whole text if this text box is not editing or has no selection.
	 * 
	 * @param link the new link.
	 */
	public void setLink(Hyperlink link) {
		try {
			if (isLocked()) return;
			int s1 = textBox.getSelectionStart();
			int s2 = textBox.getSelectionEnd();
			// When the box is not editing, the link covers the whole text whatever the selection.
			// setDirty in the finally block runs even on the locked early return.
			if (!isEditing() || (s1 == -1 && s2 == -1)) {
				s1 = 0;
				s2 = getTextLength();
			}
			else if (s1 == -1 || s2 == -1) return;
			
			textBox.setAttributes(s1, s2, null, (Paint) null, (String) null, -1, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, link, (Object) null);
		}
		finally {
			setDirty(true);
		}
	}

	public boolean isFontUnderline() {
		Hyperlink link = (Hyperlink) getAttributes().getAttribute(com.t4l.text.BasicElement.Hyperlink);
		// A link other than TYPE_NONE decides underlining. Otherwise the Underline attribute does.
		if (link != null && link.getType() != Hyperlink.TYPE_NONE) return link.isUnderline();
		else {
			Object underline = getAttributes().getAttribute(com.t4l.text.BasicElement.Underline);
			
			if (underline != null && ((Boolean) underline).booleanValue()) return true;
		}
		return false;
	}
/**
 * Returns the hyperlink of the current attributes.
 * 
 * @return the link for the text or null.
 */

	public Hyperlink getLink() {
		return (Hyperlink) getAttributes().getAttribute(com.t4l.text.BasicElement.Hyperlink);
	}

	public boolean isFontStrikeThrough() {
		Object strikeThrough = getAttributes().getAttribute(com.t4l.text.BasicElement.StrikeThrough);
		
		if (strikeThrough != null && ((Boolean) strikeThrough).booleanValue()) return true;
		return false;
	}
	
	public boolean isFontSubscript() {
		Object subscript = getAttributes().getAttribute(com.t4l.text.BasicElement.Subscript);
		
		if (subscript != null && ((Boolean) subscript).booleanValue()) return true;
		return false;
	}

	public boolean isFontSuperscript() {
		Object superscript = getAttributes().getAttribute(com.t4l.text.BasicElement.Superscript);
		
		if (superscript != null && ((Boolean) superscript).booleanValue()) return true;
		return false;
	}
	/**
	 * Sets the selection to the values defined by a <code>Font</code> object.
	 * 
	 * @param font  a <code>Font</code> to change to
	 */
	public synchronized void setFont(Font font) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		textBox.setAttributes(s1, s2, null, (Paint) null, font.getFamily(), font.getSize2D(), new Boolean(font.isBold()), new Boolean(font.isItalic()), (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		setDirty(true);
		
		if (isShrinkToText()) shrinkToText();
		
	} 
	/**
	 * Lock or unlock this text box.  Locking also ends editing.
	 * 
	 * @param b whether or not the text box is locked
	 * @see VisualMember
	 */
	public synchronized void setLocked(boolean b) {
		// Editing is ended before the lock takes effect.
		if (b == true) setEditing(false);
		// textBox may still be null if this runs before the field is assigned.
		if (textBox != null) textBox.locked = b;

		super.setLocked(b);
	}
	/**
		 * Returns the color of the link in the current attributes.
		 * 
		 * @return a <code>Paint</code> for the link color, or null if there is no link
		 */
		public Paint getLinkColor() {
			Hyperlink link = (Hyperlink) getAttributes().getAttribute(com.t4l.text.BasicElement.Hyperlink);
			if (link == null) return null;
	
			return link.getColor();
		}

	/**
	 * Returns the font with the characteristics of the current attributes.
	 * @return the font
	 */
	public synchronized Font getFont() {
		javax.swing.text.AttributeSet set = textBox.getAttributes();
		return com.t4l.text.BasicElement.getFont(set);
	}
	/**
	 * Compares this <code>VisualTextBox</code> to the specified object.  Returns
	 * <code>true</code> if the objects are the same.  Two <code>VisualTextBox</code>
	 * objects are equal if their text boxes are equal and the member properties are equal.
	 * 
	 * @param obj  to compare to this
	 * @return <code>true</code> if the objects are the same
	 */
	public synchronized boolean equals(Object obj) {
		if (!(obj instanceof VisualTextBox)) return false;
		if (obj == this) return true;

		VisualTextBox t = (VisualTextBox) obj;
		if (!t.textBox.equals(this.textBox)) return false;
		if (!super.equals(obj)) return false;

		return true;
	}
	Paint fill = Color.black;
	
	public synchronized Paint getFill() {
		// Empty text returns the last cached fill. Otherwise a Foreground at the current
		// attributes replaces the cache.
		if (getTextLength() == 0) return fill;
		AttributeSet s =  getAttributes();
		Paint p = (Paint) s.getAttribute(com.t4l.text.BasicElement.Foreground);
		if (p != null)  fill = p;
		return fill;
	}
	public synchronized void setFill(Paint paint) {
		if (isLocked()) return;
		// The fill is cached even when one selection end is -1 and no text is changed.
		fill = paint;
	    int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			textBox.setAttributes(0, textBox.getTextLength(), null, paint, (String) null, -1, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		}
		else if (s1 != -1 && s2 != -1) {
			textBox.setAttributes(s1, s2, null, paint, (String) null, -1, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
		}

	}

	public synchronized void setBackgroundFill(Color paint) {
		if (isLocked()) return;
		setValue(BACKGROUND_KEY, paint);
	}
	public synchronized Color getBackgroundFill() {
		Color c = (Color) getValue(BACKGROUND_KEY);
		if (c == null) return Color.white;
		return c;
	}
	

	public void trimProperties() {
		super.trimProperties();

		// These values equal what the getters return when the key is absent, so they are dropped.
		if (getBackgroundFill().equals(Color.white)) setValue(BACKGROUND_KEY, null, true);
		if (!isBackgroundFillActive()) setValue(BACKGROUND_ACTIVE_KEY, null, true);
	}


	/**
	 * Returns the attributes of the TextBox.  The returned object should not be
	 * changed by the caller, use the set methods of this object instead.
	 *
	 * @return an <code>AttributeSet</code> object
	
	 * @see MutableAttributeSet
	
	 */
	public synchronized AttributeSet getAttributes() {
		return textBox.getAttributes();
	}
	/**
	 * Returns the attributes of the TextBox at an index.  The returned object should not be
	 * changed by the caller, use the set methods of this object instead.
	 *
	 * @param index an <code>int</code>.
	 * @return an <code>AttributeSet</code> object
	
	 * @see MutableAttributeSet
	
	 */
	public synchronized AttributeSet getAttributes(int index) {
		return textBox.getAttributes(index);
	}
/**
	 * Is the text attribute defined somewhere in this text block?
	 */
	public synchronized boolean isAttributeDefined(int start, int end, Object attribute,
		boolean consistently) {
		return textBox.isAttributeDefined(start, end, attribute, consistently);
	}
	/**
	 * Nominal height of text is returned.
	 */
	public synchronized int getHeight() {
		// Rounds half up. For example, 12.5 gives 13 and 12.4 gives 12.
		return (int) (textBox.getBounds().getHeight() + 0.5);
	}
	/**
	 * Nominal width of text is returned.
	 */
	public synchronized int getWidth() {
	    return (int) (textBox.getBounds().getWidth() + 0.5);
	}
	public VisualTextBox(VisualTextBox t) {
		this();
		assign(t);
		
		if (isShrinkToText()) shrinkToText();
	}

/**
 * Returns the number of characters in this text box.
 * @return number of characters
 */
    public synchronized int getTextLength() {
    	return textBox.getTextLength();
    }

    public VisualTextBox() {
    	initDefaults();
    	setBounds(new Rectangle2D.Float(0, 0, DEFAULT_DIMENSION, DEFAULT_DIMENSION));
    	setFontBold(false);
		setInsets(DEFAULT_INSETS);
    }
    public void setInsets(Insets insets) {
    	textBox.setInsets(insets);
    	setValue(INSETS_KEY, insets);
    }
    public Insets getInsets() {
    	return (Insets) getValue(INSETS_KEY);
    }

    /**
     * Read once when the class loads. It falls back to 5 when there are no roaming preferences.
     */
    private static final int DEFAULT_INSET = com.t4l.prefs.PreferenceManager.roaming == null ?
		5 :
		com.t4l.prefs.PreferenceManager.roaming.getInt("text.inset", 5);
    public static final Insets DEFAULT_INSETS = new Insets(DEFAULT_INSET, DEFAULT_INSET, DEFAULT_INSET, DEFAULT_INSET);
    private void initDefaults() {
    	if (com.t4l.prefs.PreferenceManager.roaming != null) {
    		String name = com.t4l.prefs.PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFamily());
    		name = FontUtilities.translateFontName(name);
    		float size = com.t4l.prefs.PreferenceManager.roaming.getFloat("textbox.fontsize.default", FontUtilities.defaultFont().getSize2D());
    		textBox.setAttributes(0, textBox.getTextLength(), null, (Paint) null, name, size, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
    
    		setAlignment(com.t4l.prefs.PreferenceManager.roaming.getInt("textbox.alignment.default", 0));
    	}
    }

	boolean constructedWithDefaultText = false;
/**
 * Creates a text box with the given text, cut to <code>CHARACTER_LIMIT</code>
 * characters.  If <code>deleteTextWhenEditingBegins</code> is true, the default
 * new-text-box text is used instead and is deleted when editing begins.
 * 
 * @exception NullPointerException Thrown if the parameter s is null.
 * 
 * @param s  the <code>String</code> to use as content.
 * @param deleteTextWhenEditingBegins  whether to use the default text and delete it when editing begins
 */
    public VisualTextBox(String s, boolean deleteTextWhenEditingBegins) {
    	this();

    	// Text longer than CHARACTER_LIMIT is cut to the first 20000 characters. For example,
    	// 25000 characters keep 20000.
    	if (s.length() > CHARACTER_LIMIT) {
    		s = s.substring(0, CHARACTER_LIMIT);
    	}
    	if (deleteTextWhenEditingBegins) {
    		s = Strings.Get("newTextBoxText");
    		constructedWithDefaultText = true;
    	}
    	
    	textBox.setText(s);
    	if (deleteTextWhenEditingBegins) textBox.setDeleteTextWhenEditingBegins(true);
    	
    	// s.length() is read after s may have been replaced, so the range covers the default text
    	// too. The initDefaults call below then overrides font and size again from preferences.
    	textBox.setAttributes(0, s.length(), null, Color.black, FontUtilities.defaultFont().getFamily(), 24.0f, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Boolean) null, (Object) null, (Object) null, (Object) null, (Object) null);
    	setFontBold(false);
    	
    	
		initDefaults();
		
		if (isShrinkToText()) shrinkToText();
    }

    public VisualTextBox(StyledTextBox stb) {
    	this();
    	// This replaces the box created by this(), and the member adopts stb's bounds.
    	textBox = stb;
		
		setBounds(textBox.getBounds());
		
		if (isShrinkToText()) shrinkToText();
    }
	public VisualTextBox(Document doc) {
		this();
		
		textBox.setDocument(doc);
		
    	Boolean f = new Boolean(false);
    	textBox.setAttributes(0, textBox.getTextLength(), 
						null, 
						(Paint) null, 
						(String) null, 
						-1,
						(Boolean) null, 
						(Boolean) null, 
						f,
						f,
						f,
						f,
						(Object) null, 
						(Object) null, 
						(Object) null); 
		
		if (isShrinkToText()) shrinkToText();
	}
/**
 * Inserts a string of characters at the current position of the cursor.
 * 
 * @param s  A string of characters to be inserted in the text box.
 */
    public synchronized void insert(String s) {
    	if (isLocked()) return;
		try {
			// Run collapsing and automatic spell checking are suspended during the edit, and
			// spelling is then checked explicitly. The finally block restores both even if the
			// insert throws.
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(s);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		}
		finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
    }
    public synchronized void insert(AttributedString s) {
		if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(s);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		}
		finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}
	/**
	 * Any value other than "center", "bottom" or "justified" reads as TOP.
	 */
	public int getVerticalAlignment() {
		String s = (String) getValue(VERTICAL_ALIGNMENT_KEY);
		if (s != null && s.equals("center")) return SwingConstants.CENTER;
		else if (s != null && s.equals("bottom")) return SwingConstants.BOTTOM;
		else if (s != null && s.equals("justified")) return ALIGN_VERTICAL_JUSTIFIED;

		// default alignment value is "top"
		// s == null or s == "top"
		return SwingConstants.TOP;
	}
	public void setVerticalAlignment(int alignment) {
		if (alignment == SwingConstants.TOP) {
			setValue(VERTICAL_ALIGNMENT_KEY, "top");
			textBox.setVerticalAlignment(0.0f);
	        textBox.setVerticalJustification(0.0f);
			
		}
		else if (alignment == SwingConstants.BOTTOM) {
			setValue(VERTICAL_ALIGNMENT_KEY, "bottom");
			textBox.setVerticalAlignment(1.0f);
	        textBox.setVerticalJustification(0.0f);
		}
		else if (alignment == SwingConstants.CENTER) {
			setValue(VERTICAL_ALIGNMENT_KEY, "center");
			textBox.setVerticalAlignment(0.5f);
	        textBox.setVerticalJustification(0.0f);
		}
		else if (alignment == ALIGN_VERTICAL_JUSTIFIED) {
			setValue(VERTICAL_ALIGNMENT_KEY, "justified");
			textBox.setVerticalAlignment(0.0f);
	        textBox.setVerticalJustification(1.0f);
		}
		else {
			throw new IllegalArgumentException("The argument i should be "+
											   "SwingConstants.TOP, SwingConstants.BOTTOM, "+
											   "SwingConstants.CENTER, or "+
											   "VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
		}
		
		// The dirty flag is set only when inside a button.
		if (isInsideButton()) setDirty(true);
	}
	public synchronized void insert(
			Paragraph p) {
		if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(p);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		}
		finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}
	/**
	 * Inserts a character at the current position of the cursor.
	 * 
	 * @param c  the character to be inserted in the text box
	 */
    public synchronized void insert(char c) {
    	if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(c);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		}
		finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
    }
    /**
     * Appends a string of characters to the end of text box.
     * 
     * @param s  A string of characters to be inserted in the text box.
     */
    public synchronized void append(String s) {
    	if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.append(s);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		}
		finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
		
		if (isShrinkToText()) shrinkToText();
    }
	/**
	 * Appends the contents of another VisualTextBox to this VisualTextBox.
	 */
	public synchronized void appendContents(VisualTextBox toAppend) {
		if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.appendContents(toAppend.textBox);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		}
		finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
		
		if (isShrinkToText()) shrinkToText();
	}

    /**
     * Deletes at the current selection.
     * 
     * @return <code>true</code> if the text changed
     */
    public synchronized boolean delete() {
    	if (isLocked()) return false;
		
    	boolean b = textBox.delete();
    	if (b) {
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
    	}
    	return b;
    }
    /**
     * Deletes the text at the range defined by index1 and index2.
     * @param index1  A number representing the index of the first character of the range.
     * @param index2  A number representing the index of the last character of the range, plus one.
     */
    public synchronized void delete(int index1, int index2) {
    	if (isLocked()) return;
    	// An end index of 0 is rejected with a logged message.
    	if (index2 == 0) { 
    		System.err.println("index1=" + index1);
    		System.err.println("index2=" + index2);
    		throw new RuntimeException("Illegal attempt to delete the zero-th character.");
    	}

    	textBox.delete(index1, index2);
		textBox.setEditing(true);
		setDirty(true);
		textBox.checkSpelling(true);
    }
	/**
	 * Translates the member in the <i>member</i> coordinates.
	 * 
	 * @param dx is the amount to translate in the x-dimension.
	 * @param dy is the amount to translate in the y-dimension.
	 * @see VisualProperties
	 */
	public synchronized void translateMember(double dx, double dy) {
		if (isLocked()) return;
		// The locked check above makes this a no-op on a locked box.
		Rectangle2D r = getUntransformedBounds();
		r.setFrame(r.getX()  + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setUntransformedBounds(r);
	}

	public void prepForSVG() {
		textBox.prepForSVG(getBounds());
	}
	public void restoreFromSVG() {
		textBox.restoreFromSVG();
	}
	// the fill is not translated
	public void translateFill(double dx, double dy) {
	}

	/**
	 * Returns a copy of this object.
	 * 
	 * @return a <code>DocumentNode</code> for the copy
	 */
	public synchronized DocumentNode cloneNode() {
		return new VisualTextBox(this);
	}

	

	/**
	 * Replaces all links with a number as the object.  The number
	 * should match the ID in the object hash table.
	 * 
	 * @param t a hashtable containing the object IDs.
	 */
	public synchronized void replaceLinks(Hashtable t) {
		textBox.replaceLinks(t);
	}

	/**
	 * When ALLOWS_ALL_TRANSFORMS is false, the result maps three corners of the current box onto
	 * the corners of the axis-aligned box around their images under t, so it has no rotation or
	 * shear. For example, a 100x50 box at the origin with an identity current transform and t a 90
	 * degree rotation gives images (0,0), (0,100) and (-50,0). The target box is x -50..0, y
	 * 0..100, so the text ends up 50 wide and 100 tall, still unrotated.
	 */
	private AffineTransform proofTransform(AffineTransform t) {
		if (ALLOWS_ALL_TRANSFORMS) return t;

		// create 3 points to test with
		Point2D oldP1 = new Point2D.Double();
		Point2D oldP2 = new Point2D.Double();
		Point2D oldP3 = new Point2D.Double();
		Point2D newP1 = new Point2D.Double();
		Point2D newP2 = new Point2D.Double();
		Point2D newP3 = new Point2D.Double();

		Rectangle2D r = getBounds(false, true);

		oldP1.setLocation(r.getX(), r.getY());
		oldP2.setLocation(r.getX() + r.getWidth(), r.getY());
		oldP3.setLocation(r.getX(), r.getY() + r.getHeight());

		// find the current transform and transform these points
		AffineTransform t2 = getTransform();
		t2.transform(oldP1, oldP1);
		t2.transform(oldP2, oldP2);
		t2.transform(oldP3, oldP3);

		t.transform(oldP1, newP1);
		t.transform(oldP2, newP2);
		t.transform(oldP3, newP3);

		// create a new bounds for this transform
		r.setFrame(newP1.getX(), newP1.getY(), 0, 0);
		r.add(newP2);
		r.add(newP3);

		// transform the points
		newP1.setLocation(r.getX(), r.getY());
		newP2.setLocation(r.getX() + r.getWidth(), r.getY());
		newP3.setLocation(r.getX(), r.getY() + r.getHeight());

		t2 = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3,
												newP1, newP2, newP3);

		return t2;
	}
	protected void transformFill(AffineTransform t) {
		Paint paint = getFill(), newp = MiscAWT.transform(paint, t);
		setFill(newp);
	}
/**
 * Returns the bounding rectangle in the <i>member</i> coordinates.
 * 
 * @param applyTransform  whether or not to apply the transform
 * before calculating
 * @param considerClipping  whether or not to compute the bounds
 * to take into account the clip, if present
 * @return the bounds in the <i>member</i> coordinates.
 * @see VisualCoordinates
 */ 
	public synchronized Rectangle2D getBounds(boolean applyTransform, boolean considerClipping) {
		AffineTransform transform = null;
		if (applyTransform) {
			transform = getTransform();
		}

		// get the "untransformed bounds"
		Rectangle2D r = new Rectangle2D.Float();
		r.setRect(textBox.getBounds());
		

		// With the transform applied, the result is the axis-aligned box around the transformed
		// rectangle.
		if (transform != null) r = transform.createTransformedShape(r).getBounds2D();

		return r;
	}
	  

public boolean setValue(String key, Object value) {
	// RECTANGLE_KEY is mirrored into textBox before it is stored, so its value must be a
	// Rectangle2D.
	if (key.equals(RECTANGLE_KEY)) {
		textBox.setBounds((Rectangle2D) value);
	}
	return super.setValue(key, value);
}
	public synchronized StyledTextBox getTextBox() {
		return textBox;
	}
	public synchronized Rectangle2D getUntransformedBounds() {
		Rectangle2D r = new Rectangle2D.Float();
		// A fresh copy is returned, so callers such as translateMember may modify it.
		r.setFrame(textBox.getBounds());
		return r;
	}

	public synchronized Shape getUntransformedOutline(boolean includeStroke) {
		return getUntransformedBounds();
	}

	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) dest = new GeneralPath();
		else {
			dest.reset();
			// A reused path is set to even-odd. With one rectangle either winding rule fills the
			// same area.
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}

		dest.append(textBox.getBounds(), true);

		return dest;
	}

	public synchronized void setSelected(boolean b) {
		// Deselecting ends editing first.
		if (b == false) setEditing(false);

		super.setSelected(b);
	}

	static private BasicStroke thinStroke = new BasicStroke(1);
	
/**
 *  Draws a gray outline for the text box.  This is the appearance when
 *  the text is editing and clipped.
 *  <p>
 */
	public boolean paintClipping(Graphics2D g, Shape clippedShape) {
		// The gray outline is drawn only while editing with a clip, and it is limited to the
		// member's bounds.
		if (textBox.isEditing() && clippedShape != null) {
			g.setStroke(thinStroke);
			g.setColor(Color.gray);

			Area area = new Area(clippedShape);
			Area bounds = new Area(getBounds(false, false));
			area.intersect(bounds);

			g.draw(area);
			return true;
		}

		return false;
	}
/**
 * Paints the background and the text of this member.
 * 
 * @param frame the keyframe
 * @param g a <code>Graphics2D</code> off-screen graphics object.
 * @see VisualRenderer
 */
	public void paintMember(float frame, Graphics2D g) {
		// Text bounds are synced to the member's clipped bounds before drawing.
		g.clip(getBounds(false, false));
		textBox.setBounds(getBounds(false, true));

		boolean includeControls = false;
		RenderingHints hints = g.getRenderingHints();
		if (hints.get(KEY_INCLUDE_CONTROLS) != null && hints.get(KEY_INCLUDE_CONTROLS).equals(VALUE_INCLUDE_CONTROLS_TRUE)) includeControls = true;
		

		Color background = getBackgroundFill();
		if (background != null && isBackgroundFillActive() == true) {
			Paint p = g.getPaint();

			g.setPaint(background);
			g.fill(textBox.getBounds());

			g.setPaint(p);
		}

		if (includeControls == true) {
			// The background hint is set only for this draw and cleared afterwards, so it does not
			// carry over to later drawing on g.
			if (isBackgroundFillActive()) g.setRenderingHint(TextBox.KEY_TEXT_BACKGROUND, background);
			textBox.draw(g, drawCursor, true);
			g.setRenderingHint(TextBox.KEY_TEXT_BACKGROUND, null);
		}
		else {
			textBox.draw(g, false, false);
		}
	}
	public void setDefaultCursorSize(float f) {
		textBox.setDefaultCursorSize(f);
	}


/**
 * Returns the name of the object.  The name is determined in one of
 * three ways.<br>
 * <br>
 * 1. If <code>getValue("name")</code> does not
 * return <code>null</code>, it is returned.<br>
 * <br>
 * 2. If <code>getText()</code> is non-<code>null</code>,
 * <code>getText()</code> is returned.<br>
 * <br>
 * 3. <code>super.getName()</code> is returned.<br>
 * 
 * @return the name.
 * 
 * @see DocumentNode
 */
	public String getName() {
		String r =  (String) getValue("name");
		if (r == null) {
			String t = getText();
			// An empty text is returned as the name. Only null falls through.
			if (t != null) r = t;
			else {
				r = super.getName();
			}
		}
		return r;
	}
	public void cache() {
		textBox.cache();
		super.cache();
	}
	public void uncache() {
		textBox.uncache();
		super.uncache();
	}
	public boolean hasFancyFills() {
		return textBox.hasFancyFills();
	}
	public boolean isWebSafe() {
		return textBox.isWebSafe();
	}
	public void makeWebSafe() {
		textBox.makeWebSafe();
	}

/**
 * Applies attributes to the current selection, or to the whole text
 * if there is no selection.
 * 
 * @param set  the attributes to apply
 */
	public synchronized void setAttributes(AttributeSet set) {
		if (isLocked()) return;
		int s1 = textBox.getSelectionStart();
		int s2 = textBox.getSelectionEnd();
		if (s1 == -1 && s2 == -1) {
			s1 = 0;
			s2 = textBox.getTextLength();
		}
		else if (s1 == -1 || s2 == -1) return;
		textBox.setAttributes(s1, s2, set);
		setDirty(true);
	}
	public void setDirty(boolean b) {
		super.setDirty(b);
	}
	
	private boolean shrinkToText = true;

	private transient FontRenderContext frc;
	/**
	 * Stores whether or not this text box should size itself
	 * based on the text size.
	 * 
	 * @param shrinkToText  whether or not to shrink
	 */
	public void setShrinkToText(boolean shrinkToText) {
		this.shrinkToText = shrinkToText;
	}
	public boolean isShrinkToText() {
		return false;
	}
	public void shrinkToText() {
	}

/**
 * Sets the encompassing rectangle of this object in the <i>default</i> coordinates.
 * 
 * @param newBounds  the new rectangle
 * @see VisualCoordinates
 */ 
	public void setUntransformedBounds(Rectangle2D newBounds) {
		if (isLocked()) return;
		
		// An equal rectangle changes nothing and leaves the dirty flag alone.
		if (getValue(RECTANGLE_KEY) != null && ((Shape) getValue(RECTANGLE_KEY)).equals(newBounds)) return;
		setValue(RECTANGLE_KEY, newBounds);
		
		setDirty(true);
	}

	public void setTransform(AffineTransform t) {
		setValue("transform", t);
		setDirty(true);
	}

/**
 * Concatenates this object's transform with a transform.
 * 
 * @param t the <code>AffineTransform</code> to concatenate
 * @see VisualCoordinates
 */
	public void transform(AffineTransform t) {
		if (isLocked()) return;
	
		AffineTransform temp = getTransform();
		temp.preConcatenate(t);
		
		// A zero determinant is rejected before anything is stored, so the stored transform always
		// stays invertible. preConcatenate applies t after the current transform. For example,
		// current translate(10,0) followed by t scale(2) maps (0,0) to (20,0).
		if (temp.getDeterminant() == 0) {
			System.err.println(getTransform() + "\n" + t + "\n" + temp);
			throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
		}
		
		setTransform(temp);
	}
}
