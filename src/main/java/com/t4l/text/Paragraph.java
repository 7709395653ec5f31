package com.t4l.text;

import com.t4l.awt.MiscAWT;
import com.t4l.html.Hyperlink;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * A sequence of text characters with variable attributes.
 * 
 * <p>A paragraph keeps its text as a <code>String</code> and its attribute runs in a <code>ParagraphElement</code>
 * whose children are <code>BasicElement</code>s.</p>
 * 
 * @see ParentElement
 * @see BasicElement
 */
public class Paragraph implements Serializable {

	/**
	 * Changing this value makes paragraphs serialized under the old value unreadable.
	 */
	public static final long serialVersionUID = 5814578588915641959L;

	/** Holds the top of the attribute tree structure. */
	protected ParagraphElement element;

	/** The text of this paragraph. */
	protected String string = "";

	/**
	 * Both kits are created on first save. writeObject writes only the text and the element, so
	 * neither kit is ever serialized.
	 */
	RTFEditorKit RTFKit;

	HTMLEditorKit HTMLKit;

	/**
	 * Returns a basic string <code>String</code> extracted from this paragraph.
	 *
	 *@return a <code>String</code> object
	 */
	public String getText() {
		return string;
	}

	/**
	 * With no attribute tree nothing is defined, so the answer is false.
	 */
	public synchronized boolean isAttributeDefined(int s, int e, Object attribute, boolean consistently) {
		if (element == null) {
			return false;
		}
		return element.isAttributeDefined(s, e, attribute, consistently);
	}

	/**
	 * Returns null when there is no attribute tree, so callers must check for null.
	 */
	public synchronized int[] getAttributeRange(int offset, Object attribute, Object value) {
		if (element == null) {
			return null;
		}
		return element.getAttributeRange(offset, attribute, value);
	}


	/**
	 * Replaces the targets of the <code>Hyperlink</code>s in this paragraph.
	 *
	 *@param replacements Maps old link target Objects to the new link target Objects.
	 */
	public void replaceLinks(Hashtable replacements) {
		if (element == null) {
			return;
		}
		Hyperlink link;
		// Each run's Hyperlink is retargeted in place, so the new target is seen wherever that
		// Hyperlink object is shared. Keys are matched with equals and hashCode.
		for (int a = 0; a < element.getChildCount(); a++) {
			BasicElement e = (BasicElement) element.getChildAt(a);
			link = (Hyperlink) e.getAttribute(BasicElement.Hyperlink);
			if (link != null && replacements.containsKey(link.getObject())) {
				link.setObject(replacements.get(link.getObject()));
			}
		}
	}

	/**
	 * Scales the fonts in the paragraph, given a ratio.
	 *
	 * @param ratio The ratio comparing a new font size to an old font size.
	 * @param min The minimum font size to allow.
	 * @param max The maximum font size to allow.
	 */
	public void scaleFonts(float ratio, float min, float max) {
		if (element == null) {
			return;
		}

		// Explicit sizes and fonts are both scaled, then clamped to max and then to min, so min
		// wins if min > max. For example, 12 * 1.5 = 18 becomes 16 when max is 16.
		float val;
		boolean changed = false;
		for (int a = 0; a < element.getChildCount(); a++) {
			BasicElement e = (BasicElement) element.getChildAt(a);
			Number s = (Number) e.getAttribute(BasicElement.FontSize);
			if (s != null) {
				val = s.floatValue() * ratio;
				if (val > max) {
					val = max;
				}
				if (val < min) {
					val = min;
				}
				s = new Float(val);
				e.addAttribute(BasicElement.FontSize, s);
				changed = true;
			}

			Font f = (Font) e.getAttribute(TextAttribute.FONT);
			if (f != null) {
				val = f.getSize2D() * ratio;
				if (val > max) {
					val = max;
				}
				if (val < min) {
					val = min;
				}
				f = f.deriveFont(val);
				e.addAttribute(TextAttribute.FONT, f);
				changed = true;
			}
		}
		// No run carried a size or font, so the font at index 0 is scaled and applied over the
		// first run only. This needs at least one run.
		if (!changed) {

			BasicElement e = (BasicElement) element.getChildAt(0);
			AttributeSet as = getAttributes(0);
			Font f = BasicElement.getFont(as);
			val = f.getSize2D() * ratio;
			if (val > max) {
				val = max;
			}
			if (val < min) {
				val = min;
			}
			f = f.deriveFont(val);
			setAttributes(e.getStartOffset(), e.getEndOffset(), null, null, f.getFamily(), f.getSize2D(), new Boolean(f.isBold()), new Boolean(f.isItalic()), null, null, null, null, null, null,
					null);

		}

	}


	// ...........................................................................................


	/** This method handles the writing of out an <code>Paragraph</code> object to an <code>ObjectOutputStream</code>. */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Write order must match readObject: the text first, then the element.
		oos.writeObject(string);
		oos.writeObject(element);
	}

	/**
	 * Returns a <code>BasicElement</code> which contains an attribute run containing the index, <code>n</code>.
	 *
	 *	@return <code>BasicElement</code> which contains the same attributes found at index <code>n</code> of this paragraph
	 *	@param n The index to locate inside the <code>Paragraph</code>'s <code>BasicElement</code> array.
	 */
	public BasicElement getBasicElementAt(int n) {
		if (element == null) {
			return null;
		}
		return element.getBasicElementAt(n);
	}



	/**
	 * Replaces tab characters with spaces.
	 *
	 *	@param s The input string which may or may not have tabs in it.
	 */
	private String filterIllegalCharacters(String s) {
		// Each tab becomes exactly one space, so the length and every attribute offset stay the
		// same.
		return s.replaceAll("\t", " ");
	}

	/** This method handles the reading of in an <code>Paragraph</code> object from an <code>ObjectInputStream</code>. */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		string = (String) ois.readObject();
		element = (ParagraphElement) ois.readObject();
		// Tabs are filtered on read as well, so streams holding tabs load the same way setText
		// would store them.
		string = filterIllegalCharacters(string);
	}

	/** Builds a readable <code>String</code> which describes the <code>Paragraph</code> Object.  Most likely used for debugging.
		@return A <code>String</code> which represents the <code>Paragraph</code> as a series of data members.
	 */
	public String toString() {
		return "Paragraph[ string: \""+string+"\" attributes="+element+"]";
	}

	// ...........................................................................................
	/**
		* Constructs a paragraph from the text and attributes of a document, collapsing attribute runs.
		@param aDocument The document to read.
	 */
	public Paragraph(Document aDocument) { this(aDocument, true); }

	// ...........................................................................................
	/**
		* Constructs a paragraph from the text and attributes of a document.
		@param aDocument The document to read.
		@param shouldCollapse Whether attribute runs of this paragraph should be collapsed.
	*/
	public Paragraph(Document aDocument, boolean shouldCollapse) {
		// A null document is rejected here rather than failing later inside setDocument.
		if (aDocument == null)
			throw new NullPointerException("No document was provided.");
		this.shouldCollapse = shouldCollapse;
		setDocument(aDocument);
	}

	// ...........................................................................................
	/**
		* Sets the text and attributes of this paragraph from an existing document.
		@param aDocument The document that contains the information to build the paragraph.
		@see #Paragraph(Document,boolean)
	*/
	public void setDocument(Document aDocument) {
		// An existing tree is kept and the document's runs are added to it, not put in its place.
		if (element == null)
			element = new ParagraphElement();
		element.shouldCollapseRuns(shouldCollapse);

		try {
			setText(aDocument.getText(0, aDocument.getLength()));
		}
		catch (BadLocationException ble) {
			// The range 0..getLength() is always valid, so this only wraps the checked exception.
			throw new IllegalArgumentException("Somehow a BadLocationException was thrown when I tried to fetch the text from (0,doc.getLength()).");
		}

		javax.swing.text.Element root = aDocument.getDefaultRootElement();
		for (int a = 0; a < root.getElementCount(); a++) {  // For all paragraph/sections contained in the document.
			javax.swing.text.Element p = root.getElement(a);
			// Each Swing paragraph's attributes go to the root, and each of its leaves becomes one
			// run.
			element.addAttributes(p.getAttributes());
			for (int b = 0; b < p.getElementCount(); b++) {  // For all elements contained in the paragraph/section.
				javax.swing.text.Element youngun = p.getElement(b);
				BasicElement myElement = new BasicElement(youngun);
				element.add(myElement);
			}
		}
	}

	/** Converts a set of attributes to a human readable <code>String</code>.
	@return A human readable <code>String</code>
	@param s A set of attributes
	*/
	public static String toString(AttributeSet s) {
		String t = "{";
		Enumeration e = s.getAttributeNames();

		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			String name = obj.toString();
			t += "\""+name+"\"="+s.getAttribute(obj)+", ";
		}
		// Drops the trailing separator. An empty set gives "{}".
		if (t.endsWith(", "))
			t = t.substring(0, t.length()-2);
		t += "}";
		return t;
	}

	/**
	 * Constructs an empty String Paragraph.
	 */
	public Paragraph() {
		this("");
	}

	/**
	 * Constructs a <code>Paragraph</code> from an <code>AttributedString</code>.
	 *
	 * @param s The attributed string whose text and attribute runs are copied.
	 */
	public Paragraph(AttributedString s) {

		// The text is set before any element exists, so setText skips run adjustment.
		// setAttributes creates the element on first use.
		String s2 = MiscAWT.getString(s);
		this.setText(s2);

		AttributedCharacterIterator iterator = s.getIterator();
		int end = iterator.getEndIndex();

		// Each pass copies one run, where all attributes are constant, then jumps to its limit.
		// For "abcde" with bold on 0..2, this gives [0,2) and [2,5). An empty string runs no pass,
		// and the element stays null.
		while (iterator.getIndex() < end) { // While there are attribute runs left to be iterated over.

			int endOfRun = iterator.getRunLimit();
			Map m = iterator.getAttributes();
			this.setAttributes(m, iterator.getIndex(), endOfRun);

			iterator.setIndex(endOfRun);
		}
	}

	/**
	 * Constructs a plain <code>String</code> Paragraph.
	 *
	 * @param aString The string to use to build this Paragraph with.
	 */
	public Paragraph(String aString) {
		// setText runs before the element exists, so no offsets are adjusted. The tree starts with
		// no runs.
		this.setText(aString);
		element = new ParagraphElement();
	}

	/**
	 * Adds the attributes to the text between the specified indices.
	 *
	 * @param aMap The map containing  the set of attributes to add to the <code>Paragraph</code>.
	 * @param startOffset The index at which to begin the addition of attributes to this <code>Paragraph</code>.
	 * @param endOffset The index at which to end the addition of attributes to this <code>Paragraph</code>.
	 *
	 * @see #setAttributes(int,int,AttributeSet)
	 * @see #addAttribute(Object,Object,int,int)
	 */
	public void setAttributes(Map aMap, int startOffset, int endOffset) {
		if (element == null)
			element = new ParagraphElement();
		element.setAttributes(aMap, startOffset, endOffset);
	}

	/**
		* Applies an <code>AffineTransform</code> to this paragraph.  Pure translations are passed to <code>translate(double,double)</code>.
	*/
	public boolean transform(AffineTransform t) {
		// Only a pure translation takes the shortcut. The identity and any mixed transform go to
		// the element.
		if (t.getType() == AffineTransform.TYPE_TRANSLATION)
			return translate(t.getTranslateX(), t.getTranslateY());
		if (element == null)
			element = new ParagraphElement();
		return element.transform(t);
	}

	// .......................................................................................
	/** Translates the paragraph element attributes by delta nX and delta nY. */
	public boolean translate(double nX, double nY) {
		if (element == null)
			element = new ParagraphElement();
		return element.translate(nX, nY);
	}

	// .......................................................................................
	/**
		* Prepares the paragraph for SVG output within the given frame.
	*/
	public void prepForSVG(Rectangle2D frame) {
		if (element == null)
			element = new ParagraphElement();
		element.prepForSVG(frame);
	}

	// .......................................................................................
	/**
		* Restores the paragraph to its state before prepForSVG was run.
	*/
	public void restoreFromSVG() {
		if (element == null)
			element = new ParagraphElement();
		element.restoreFromSVG();
	}

	/**
		* Creates a <code>Document</code> with the text and attributes contained in this paragraph.
		*
		*@param removeFloats Passed on to the root element when it applies its attributes to the document.
		*@return A new <code>DefaultStyledDocument</code> with the text and attributes of this paragraph.
	*/
	public DefaultStyledDocument createDocument(boolean removeFloats) {
		if (element == null)
			element = new ParagraphElement();
		DefaultStyledDocument myDocument = new DefaultStyledDocument();
		try {
			// The plain text must be in the document before the element applies its attributes
			// over those ranges. A failed insert is printed, and the document is still returned.
			myDocument.insertString(0, string, new SimpleAttributeSet());  // Insert the plain text.
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		element.createDocument(myDocument, removeFloats);
		return myDocument;
	}

	// .........................................................................
	/** Applies an alignment attribute to the paragraph. */
	public synchronized void setAlignment(int alignment) {
		if (element == null)
			element = new ParagraphElement();
		element.addAttribute(StyleConstants.Alignment, new Integer(alignment));
	}

	// .........................................................................
	/** Returns center alignment if no alignment is applied. */
	public synchronized int getAlignment() {
		// An unset alignment reads as centered, so unset and an explicit center compare equal in
		// equals.
		if (element == null)
			element = new ParagraphElement();
		Object a = element.getAttribute(StyleConstants.Alignment);
		if (a == null)
			return StyleConstants.ALIGN_CENTER;
		else
			return ((Integer) a).intValue();
	}

	// ......................................................................................
	/**
	 * Returns all the attributes contained in this paragraph at index n.
	 *
	 * @param n The index from which attributes will be returned.
	 * @return The attributes (not necessarily a copy) from the root of this paragraph at index n.
	 */
	public synchronized AttributeSet getAttributes(int n) {
		if (element == null)
			element = new ParagraphElement();
		return element.getAttributes(n);
	}

	/** Returns the number of attribute runs in this paragraph's root. */
	public int getAttributeCount() {
		if (element == null)
			element = new ParagraphElement();
		return element.getElementCount();
	}

	/** Returns the root element of this paragraph. */
	public Element getElement() {
		if (element == null)
			element = new ParagraphElement();
		return element;
	}

	/**
	 * Sets the text of this paragraph to <code>s</code>.
	 *
	 * @param s The text to associate with this paragraph.
	 */
	public synchronized void setText(String s) {
		s = filterIllegalCharacters(s);
		string = s;
		// Only the last two runs are adjusted, and their offsets only grow. For a new length of
		// 12, with both offsets at 8, the second-to-last run ends at 12 and the last run starts at
		// 12. Shorter text leaves the offsets as they were.
		if (element == null || element.getChildCount() < 2)
			return;  // The algorithms below will surely fail for a null/empty element.
		BasicElement c2 = (BasicElement) element.getChildAt(element.getChildCount()-1);  // The last child.
		BasicElement c1 = (BasicElement) element.getChildAt(element.getChildCount()-2);  // The second to last child.
		c1.setEndOffset(Math.max(c1.getEndOffset(), s.length()));
		c2.setStartOffset(Math.max(c2.getStartOffset(), s.length()));
	}

	/**
	 * Returns <code>true</code> if <code>o</code> is a paragraph and the guts of the paragraph are equal in string data and attributes.
	 *
	 *	@return <code>true</code> if paragraph string data and attributes are equivalent.  <code>false</code> otherwise.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Paragraph))
			return false;
		if (o == this)
			return true;
		Paragraph s = (Paragraph) o;
		// Both paragraphs may get an empty tree created here, including the argument.
		if (element == null)
			element = new ParagraphElement();
		if (s.element == null)
			s.element = new ParagraphElement();

		if (!s.string.equals(string))
			return false;
		if (!s.element.equals(this.element))
			return false;
		if (this.getAlignment()!=s.getAlignment())
			return false;
		return true;
	}

	/** Copy Constructor. **/
	public Paragraph(Paragraph s) {
		// The alignment is copied explicitly afterwards, so a source with no alignment gives a
		// copy set to center.
		this.string = s.string;
		if (s.element == null) s.element = new ParagraphElement();
		element = new ParagraphElement(s.element);
		this.setAlignment(s.getAlignment());
	}

	/**
	 * Creates a new paragraph by appending the contents of p2 to p1.
	 *
	 */
	public Paragraph(Paragraph p1, Paragraph p2) {
		this(p1);
		this.append(p2);
	}

	/**
	 * Inserts paragraph p with its attributes intact.
	 *
	 * @param p The paragraph (text and attributes) to be inserted into this paragraph at index <code>index</code>.
	 * @param index The index into the paragraph where <code>p</code> will be inserted.  Must be between zero and the length of the text.
	 *
	 */
	public void insert(Paragraph p, int index) {
		// index == length is allowed and appends at the end.
		if (index<0) throw new IllegalArgumentException("The index should not be less than zero.  ("+index+"<0)");
		if (index>string.length())  throw new IllegalArgumentException("The index should not be greater than the length of the text.  ("+index+">"+string.length()+")");

		string = string.substring(0, index)+p.string+string.substring(index);

		if (element == null)
			element = new ParagraphElement();
		if (p.element == null)
			p.element = new ParagraphElement();
		element.insert(p.element, index, p.string.length());
	}

	/**
	 * Appends the paragraph, <code>p</code>, to this paragraph.
	 *
	 * @param p The paragraph to be appended onto this one (string and attributes).
	 */
	public void append(Paragraph p) {
		if (element == null)
			element = new ParagraphElement();
		if (p.element == null)
			p.element = new ParagraphElement();
		// The element must be told the old text length, so this has to run before the string is
		// extended.
		element.insert(p.element, string.length(), p.string.length());
		string = string+p.string;
	}

	/**
	 * Creates a new paragraph that contains paragraph p from index s to index e-1.  Range of the new paragraph is [s to e).
	 */
	public Paragraph(Paragraph p, int s, int e) {
		// Range is [s, e). For s=2 and e=5 the new paragraph holds 3 characters. Bad bounds throw
		// from substring.
		string = p.string.substring(s, e);
		if (p.element == null)
			p.element = new ParagraphElement();
		element = new ParagraphElement(p.element, s, e);
		this.setAlignment(p.getAlignment());
	}

	/** Clones the object. */
	public Object clone() {
		// Built with the copy constructor, not Object.clone.
		Paragraph newParagraph = new Paragraph(this);
		return newParagraph;
	}

	/**
	 * Returns the length of the string representing this paragraph.
	 *
	 *@return The length of this paragraph.
	 */
	public synchronized int getLength() {
		return string.length();
	}

	/** Sets the given attributes over a range of text. */
	public synchronized void setAttributes(int start, int end, Paint colorBackground, Paint colorForeground, String aSimpleFontFamily, float sizeFont, Boolean bold, Boolean italic, Boolean
			subscript, Boolean superscript, Boolean strikeThrough, Boolean underline, AffineTransform transform, Hyperlink hyperlink, Object misspelling) {
		if (element == null)
			element = new ParagraphElement();
		element.setAttributes(start, end, colorBackground, colorForeground, aSimpleFontFamily, sizeFont, bold, italic, subscript, superscript, strikeThrough, underline, transform,
				hyperlink, misspelling);
	}

	/** Adds a complete attribute set to the range indicated. */
	public synchronized void setAttributes(int start, int end, AttributeSet attrs) {
		if (element == null)
			element = new ParagraphElement();
		element.setAttributes(attrs, start, end);
	}

	/** Adds an attribute key to the indicated attribute range without doing a complete reset. */
	public synchronized boolean addAttribute(Object name, Object value, int start, int end) {
		if (element == null)
			element = new ParagraphElement();
		return element.addAttribute(name, value, start, end);
	}

	/** Inserts a string into this paragraph beginning at index. */
	public synchronized void insert(int index, String aText) {
		if (element == null)
			element = new ParagraphElement();
		// Filtering happens before the length is taken, though a tab-to-space swap keeps the
		// length the same.
		aText = filterIllegalCharacters(aText);
		string = string.substring(0, index)+aText+string.substring(index, string.length());
		element.expand(index, aText.length());
	}

	/** Inserts a character into this paragraph at index. */
	public synchronized void insert(int index, char character) {
		if (element == null)
			element = new ParagraphElement();
		string = string.substring(0, index)+character+string.substring(index, string.length());
		// The whole text is filtered after insertion, so an inserted tab is stored as a space.
		string = filterIllegalCharacters(string);
		element.expand(index, 1);
		element.installDefaults();
	}

	/**
	 * Writes RTF to a fixed file at the filesystem root, replacing any existing content. Failures
	 * are printed, not thrown.
	 */
	public void save(boolean saveAsRTF) {
		if (RTFKit == null) RTFKit = MiscAWT.getRTFEditorKit();
		if (HTMLKit == null) HTMLKit = MiscAWT.getHTMLEditorKit();

		try {
			File f;
			RTFEditorKit k;
			f = new File("/untitled.rtf");
			f.createNewFile();
			k = RTFKit;
			FileOutputStream out = new FileOutputStream(f);
			try {
				k.write(out, createDocument(false), 0, string.length());
			}
			finally {
				out.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/** Deletes a range of text from this paragraph. */
	public synchronized void delete(int start, int end) {
		if (element == null)
			element = new ParagraphElement();
		// Only end is clamped to the text length. start > end throws from substring.
		if (end>string.length()) end = string.length();
		string = string.substring(0, start)+string.substring(end, string.length());
		element.delete(start, end);
	}

	/**
	 * Creates an <code>AttributedString</code> from this text string, preserving the attributes.
	 *
	 * @return an <code>AttributedString</code> which also contains the attributes from this Paragraph.
	 */
	public synchronized AttributedString createAttributedString() {
		if (element == null)
			element = new ParagraphElement();
		// Passes -1 for the selection bounds and mouse index, and no link color.
		return element.createAttributedString(string, -1, -1, -1, null);
	}

	public synchronized AttributedString createAttributedString(int selectionStart, int selectionEnd, int mouseIndex, Color linkColorAtMouse) {
		if (element == null)
			element = new ParagraphElement();
		return element.createAttributedString(string, selectionStart, selectionEnd, mouseIndex, linkColorAtMouse);
	}

	/** Caches the attribute data of this paragraph. */
	public void cache() {
		if (element == null)
			element = new ParagraphElement();
		element.cache();
	}

	/** Releases the cached attribute data of this paragraph. */
	public void uncache() {
		if (element == null)
			element = new ParagraphElement();
		element.uncache();
	}

	/**
		* Returns <code>true</code> if the paragraph has a unique background or paint attribute, else <code>false</code> if the background is just a solid color.
		*
		*@return <code>true</code> if the paragraph has a paint or <code>false</code>
	*/
	public boolean hasFancyFills() {
		if (element == null)
			element = new ParagraphElement();
		return element.hasFancyFills();
	}

	/** Makes all color and paint attributes HTML (/Web/SVG) safe. */
	public void makeWebSafe() {
		if (element == null)
			element = new ParagraphElement();
		element.makeWebSafe();
	}

	/** Returns <code>true</code> if all colors (foreground, background) are HTML (/Web/SVG) safe. */
	public boolean isWebSafe() {
		if (element == null)
			element = new ParagraphElement();
		return element.isWebSafe();
	}

	/**
	 * Collapses the paragraph attribute data structure, concatenating runs of characters with the same attributes.
	 * Does nothing if run collapsing is turned off.
	 */
	public void collapseDataStructure() {
		// Checks this paragraph's flag, not the element's.
		if (!shouldCollapse) return;

		if (element == null)
			element = new ParagraphElement();
		element.collapseDataStructure();
	}

	/**
	 * Returns all the hyperlinks found in this paragraph.
	 *
	 * @return a one-dimensional array of <code>Hyperlink</code> Objects found in this paragraph
	 */
	public Hyperlink[] getLinks() {
		if (element == null)
			element = new ParagraphElement();
		// The text length is passed so the element can bound the link ranges it reports.
		return element.getLinks(getLength());
	}

	/**
	 * Being transient, this is not restored by deserialization and the initializer does not run,
	 * so a read paragraph has false until shouldCollapseRuns is called.
	 */
	transient boolean shouldCollapse = true;

	public void shouldCollapseRuns(boolean aFlag) {
		shouldCollapse = aFlag;
		if (element == null)
			element = new ParagraphElement();
		element.shouldCollapseRuns(aFlag);
	}

	public void removeAttribute(int startOffset, int endOffset, AttributedCharacterIterator.Attribute attribute) {
		if (element == null)
			element = new ParagraphElement();
		element.removeAttribute(startOffset, endOffset, attribute);
	}

}
