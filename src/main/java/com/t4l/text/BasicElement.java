/*
 * Represents one run of styled text as a childless Swing Element and tree node: an offset range
 * plus a SimpleAttributeSet. Attributes added through addAttribute, addAttributes, setAttributes
 * or the Element-copy constructor pass through filter(), which rewrites java.awt.font
 * TextAttribute keys into the Swing StyleConstants keys or the Transform key, so the element keeps
 * one vocabulary; getFont() then turns those keys back into a Font. The Foreground and Background
 * paints can be translated, transformed, or swapped for SVG-ready versions and later restored.
 * Custom serialization writes a copy of the attributes with the nested-Attribute keys and
 * Hyperlink removed, sends those values separately, and readObject reattaches them under this
 * class's static keys.
 */
package com.t4l.text;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.html.Hyperlink;
import com.t4l.image.svg.SVGUtils;
import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class BasicElement
		implements Element, MutableTreeNode, Serializable {
	/**
	 * A generated serialVersionUID for object Serialization.
	 */
	public final static long serialVersionUID = -1044057096589020790L;

	/**
	 * Read from the roaming preferences, falling back to 0.58 when the key is absent.
	 */
	public static final float SUBSCRIPT_SIZE_MULTIPLIER =
			PreferenceManager.roaming.getFloat("text.subscript.multiplier",
					0.58f);
	/**
	 * The fallback is the subscript multiplier's resolved value, so setting only the subscript
	 * preference changes both; this relies on SUBSCRIPT_SIZE_MULTIPLIER being declared, and so
	 * initialized, first.
	 */
	public static final float SUPERSCRIPT_SIZE_MULTIPLIER =
			PreferenceManager.roaming.getFloat("text.superscript.multiplier",
					SUBSCRIPT_SIZE_MULTIPLIER);
	/**
	 * Preference-backed vertical offsets; the defaults are positive for subscript and negative for
	 * superscript.
	 */
	public static final float SUBSCRIPT_DY_FRACTION =
			PreferenceManager.roaming.getFloat("text.subscript.offset", 0.33f);
	public static final float SUPERSCRIPT_DY_FRACTION =
			PreferenceManager.roaming.getFloat("text.superscript.offset",
					-0.85f);

	/**
	 * When false, transform() changes paints only if TRANSLATE_FILLS is true and the transform is
	 * a pure translation; in every other case it returns false without touching anything.
	 * translate() ignores both flags.
	 */
	public static boolean TRANSFORM_FILLS = true;
	public static boolean TRANSLATE_FILLS = true;

	/**
	 * Key type for the custom attributes below; keys of this type are kept out of the serialized
	 * attribute set and restored by value, see writeObject.
	 */
	static class Attribute extends AttributedCharacterIterator.Attribute {
		public Attribute(String name) {
			super(name);
		}
		protected Object readResolve()
		{
			return null;
		}
	}

	public static String DEFAULT_FONT_FAMILY = "Arial";
	public static float DEFAULT_FONT_SIZE = 18.0f;

	/**
	 * A String key, distinct from TextAttribute.TRANSFORM; filter() renames that key to this one,
	 * getFont() applies its AffineTransform, and getNonFontAttributes() removes it.
	 */
	public final static Object Transform = "AffineTransform attribute";

	public final static AttributedCharacterIterator.Attribute Misspelling =
			new Attribute("misspelling-attribute");
	public final static AttributedCharacterIterator.Attribute MisspellingStart =
			new Attribute("misspelling-start-attribute");
	public final static AttributedCharacterIterator.Attribute MisspellingEnd =
			new Attribute("misspelling-end-attribute");

	public final static Object NO_MISSPELLINGS = new Integer(0);

	public final static AttributedCharacterIterator.Attribute BulletType =
			new Attribute("bullet-type-attribute");
	/**
	 * The no-arg constructor installs BULLET_TYPE_NONE.
	 */
	public static final Object BULLET_TYPE_PLAIN = new Integer(0);
	public static final Object BULLET_TYPE_NUMBER = new Integer(1);
	public static final Object BULLET_TYPE_NONE = new Integer(-1);
	/**
	 * Aliases of the StyleConstants keys, so a filtered set can be read with Swing's
	 * StyleConstants helpers.
	 */
	public final static Object Foreground = StyleConstants.Foreground;
	public final static Object Background = StyleConstants.Background;
	public final static Object FontSize = StyleConstants.FontSize;
	public final static Object FontFamily = StyleConstants.FontFamily;
	public final static Object StrikeThrough = StyleConstants.StrikeThrough;
	public final static Object Subscript = StyleConstants.Subscript;
	public final static Object Superscript = StyleConstants.Superscript;
	public final static Object Bold = StyleConstants.Bold;
	public final static Object Italic = StyleConstants.Italic;
	public final static Object Underline = StyleConstants.Underline;
	/**
	 * A plain String key. Inside this class the simple name Hyperlink used as a value means this
	 * field, while in a cast it means the com.t4l.html.Hyperlink type.
	 */
	public final static Object Hyperlink = "Hyperlink";

	public static boolean containsLinkForeground(AttributeSet a) {
		// True only when a Hyperlink value is present and its color is non-null.
		Hyperlink h = (Hyperlink) a.getAttribute(Hyperlink);
		if (h == null)
			return false;

		return h.getColor() != null;
	}

	/**
	 * @return true if this <code>AttributeSet</code> defines a hyperlink.
	 */
	public static boolean containsLinkUnderline(AttributeSet a) {
		// True whenever any Hyperlink value is present, regardless of its underline flag; the
		// no-arg constructor installs one, so default elements report true.
		Hyperlink h = (Hyperlink) a.getAttribute(Hyperlink);
		if (h == null)
			return false;

		return true;
	}
	
	/**
	 * @return Null if none.
	 */
	public static Color getLinkForeground(AttributeSet a) {
		// Null both when no link is present and when the link has no color.
		Hyperlink h = (Hyperlink) a.getAttribute(Hyperlink);
		if (h == null)
			return null;

		return h.getColor();
	}

	/**
	 * Opposite default to containsLinkUnderline: with no Hyperlink value this answers true;
	 * otherwise it returns the link's own underline flag.
	 */
	public static boolean getLinkUnderline(AttributeSet a) {
		final Hyperlink h = (Hyperlink) a.getAttribute(Hyperlink);
		if (h == null)
			return true;

		return h.isUnderline();
	}

	/**
	 * Lists the keys this element stores or converts; every TextAttribute entry except
	 * STRIKETHROUGH is a key that filter() rewrites. A null argument throws NullPointerException
	 * from the first equals call.
	 */
	public static boolean supportsAttribute(Object a) {
		if (a.equals(StrikeThrough))
			return true;
		if (a.equals(BulletType))
			return true;
		if (a.equals(Subscript))
			return true;
		if (a.equals(Superscript))
			return true;
		if (a.equals(Transform))
			return true;
		if (a.equals(Misspelling))
			return true;
		if (a.equals(MisspellingStart))
			return true;
		if (a.equals(MisspellingEnd))
			return true;
		if (a.equals(FontSize))
			return true;
		if (a.equals(FontFamily))
			return true;
		if (a.equals(Bold))
			return true;
		if (a.equals(Italic))
			return true;
		if (a.equals(Underline))
			return true;
		if (a.equals(Background))
			return true;
		if (a.equals(Foreground))
			return true;
		if (a.equals(StrikeThrough))
			return true;
		if (a.equals(Hyperlink))
			return true;

		if (a.equals(TextAttribute.FAMILY))
			return true;
		if (a.equals(TextAttribute.SUPERSCRIPT))
			return true;
		if (a.equals(TextAttribute.TRANSFORM))
			return true;
		if (a.equals(TextAttribute.FONT))
			return true;
		if (a.equals(TextAttribute.SIZE))
			return true;
		if (a.equals(TextAttribute.UNDERLINE))
			return true;
		if (a.equals(TextAttribute.FOREGROUND))
			return true;
		if (a.equals(TextAttribute.BACKGROUND))
			return true;
		if (a.equals(TextAttribute.POSTURE))
			return true;
		if (a.equals(TextAttribute.WEIGHT))
			return true;
		if (a.equals(TextAttribute.STRIKETHROUGH))
			return true;

		return false;
	}

	/**
	 * addAttribute, addAttributes and setAttributes replace this field with a new set, so a
	 * reference to the old instance goes stale; getAttributes() hands out copies instead.
	 */
	protected SimpleAttributeSet attributes;
	/**
	 * startOffset is kept non-negative by setStartOffset; endOffset is stored as given.
	 */
	private int startOffset, endOffset;

	/**
	 * Keys under which prepForSVG() keeps the original paints.
	 */
	private final static Object OriginalBackground = "Original Background";
	private final static Object OriginalForeground = "Original Foreground";

	/**
	 * Neither document nor parent is written by writeObject, so both are null after
	 * deserialization; userObject is written and read back.
	 */
	protected Document document;
	protected MutableTreeNode parent;
	protected Object userObject;

	/**
	 * @return True if translation occurred.
	 */
	public boolean translate(double dx, double dy) {
		// For each fill that is defined, asks MiscAWT.translate for a shifted paint and stores the
		// result back; returns true if either call produced a different object. A non-Paint value
		// under either key throws ClassCastException.
		boolean changed = false;

		if (attributes.isDefined(Background)) {
			Paint p = (Paint) attributes.getAttribute(Background);
			Paint oldPaint = p;
			p = MiscAWT.translate(p, dx, dy);
			attributes.removeAttribute(Background);
			attributes.addAttribute(Background, p);
			if (p != oldPaint) // IMPORTANT!  No equals() here, because we need
								// to ensure the Paint object was cloned.
				changed = true;
		}

		if (attributes.isDefined(Foreground)) {
			Paint p = (Paint) attributes.getAttribute(Foreground);
			Paint oldPaint = p;
			p = MiscAWT.translate(p, dx, dy);
			attributes.removeAttribute(Foreground);
			attributes.addAttribute(Foreground, p);
			if (p != oldPaint) // IMPORTANT!  No equals() here, because we need
                                // to ensure the Paint object was cloned.
				changed = true;
		}

		return changed;
	}

	/**
	 * @return True if transformation occurred.
	 * @see #translate
	 */
	public boolean transform(AffineTransform t) {
		// Same steps as translate(), but with a full AffineTransform and gated by TRANSFORM_FILLS
		// and TRANSLATE_FILLS.
		boolean changed = false;

		boolean isTranslation = false;
		// Example: with TRANSFORM_FILLS false and TRANSLATE_FILLS true, a translate(5, 0)
		// transform goes on to the paints, while scale(2, 2) returns false at once.
		if (!TRANSFORM_FILLS) {
			isTranslation = AffineTransformUtils.isTranslation(t);
			if (!TRANSLATE_FILLS || !isTranslation)
				return false;
		}

		if (attributes.isDefined(Background)) {
			Paint p = (Paint) attributes.getAttribute(Background);
			Paint oldPaint = p;
			p = MiscAWT.transform(p, t);
			attributes.removeAttribute(Background);
			attributes.addAttribute(Background, p);
			if (p != oldPaint) // IMPORTANT!  No equals() here, because we need
								// to ensure the Paint object was cloned.
				changed = true;
		}

		if (attributes.isDefined(Foreground)) {
			Paint p = (Paint) attributes.getAttribute(Foreground);
			Paint oldPaint = p;
			p = MiscAWT.transform(p, t);
			attributes.removeAttribute(Foreground);
			attributes.addAttribute(Foreground, p);
			if (p != oldPaint) // IMPORTANT!  No equals() here, because we need
								// to ensure the Paint object was cloned.
				changed = true;
		}

		return changed;
	}

	/**
	 * Replaces the Background and Foreground paints with versions prepared by
	 * <code>SVGUtils.prepForSVG()</code> for the given bounds, and keeps the
	 * original paints as attributes (in <code>OriginalForeground</code> and
	 * <code>OriginalBackground</code>).
	 * Call the <CODE>restoreFromSVG()</CODE> method when you are done writing out the
	 * SVG code. */
	public void prepForSVG(Rectangle2D r) {
		// Only defined paints are swapped. A second call before restoreFromSVG would store the
		// already-prepared paints as the originals, so each call needs its own restoreFromSVG.
		// These keys are added directly, bypassing filter().
		Paint oldP, p;
		if (attributes.isDefined(Background)) {
			oldP = (Paint) attributes.getAttribute(Background);
			p = SVGUtils.prepForSVG(oldP, r);
			attributes.removeAttribute(Background);
			attributes.addAttribute(OriginalBackground, oldP);
			attributes.addAttribute(Background, p);
		}

		if (attributes.isDefined(Foreground)) {
			oldP = (Paint) attributes.getAttribute(Foreground);
			p = SVGUtils.prepForSVG(oldP, r);
			attributes.removeAttribute(Foreground);
			attributes.addAttribute(OriginalForeground, oldP);
			attributes.addAttribute(Foreground, p);
		}
	}

	/**
	 * Restores Background and Foreground color to their original values, nullifying
	 * a call to <code>prepForSVG()</code>.
	 * @see #prepForSVG
	 */
	public void restoreFromSVG() {
		Paint p;

		// Both keys must be present; if Background was removed in between, the saved original
		// stays under OriginalBackground.
		if (attributes.isDefined(Background)
			&& attributes.isDefined(OriginalBackground)) {
			p = (Paint) attributes.getAttribute(OriginalBackground);
			attributes.removeAttribute(OriginalBackground);
			attributes.addAttribute(Background, p);
		}

		if (attributes.isDefined(Foreground)
			&& attributes.isDefined(OriginalForeground)) {
			p = (Paint) attributes.getAttribute(OriginalForeground);
			attributes.removeAttribute(OriginalForeground);
			attributes.addAttribute(Foreground, p);
		}
	}

	private void writeObject(ObjectOutputStream out)
			throws IOException {
		// Works on a copy so the element's live set keeps its misspelling, link and bullet keys.
		SimpleAttributeSet attrs = new SimpleAttributeSet(attributes);
		Object misspelling = attrs.getAttribute(Misspelling);
		Object misspellingStart = attrs.getAttribute(MisspellingStart);
		Object misspellingEnd = attrs.getAttribute(MisspellingEnd);
		Object hyperlink = attrs.getAttribute(Hyperlink);
		Object bullets = attrs.getAttribute(BulletType);
		attrs.removeAttribute(Misspelling);
		attrs.removeAttribute(MisspellingStart);
		attrs.removeAttribute(MisspellingEnd);
		attrs.removeAttribute(Hyperlink);
		attrs.removeAttribute(BulletType);
		// The write order must match readObject exactly: the stripped set, bullets, misspelling,
		// start, end, hyperlink, both offsets, then userObject. Absent values are written as null.
		out.writeObject(attrs);
		out.writeObject(bullets);
		out.writeObject(misspelling);
		out.writeObject(misspellingStart);
		out.writeObject(misspellingEnd);
		out.writeObject(hyperlink);

		out.writeInt(startOffset);
		out.writeInt(endOffset);

		out.writeObject(userObject);
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Reads in the same order as writeObject. Null values are not reinserted, so a key that
		// was absent when written stays absent.
		attributes = (SimpleAttributeSet) in.readObject();
		Object bullets = in.readObject();
		if (bullets != null)
			attributes.addAttribute(BulletType, bullets);
		Object misspelling = in.readObject();
		if (misspelling != null)
			attributes.addAttribute(Misspelling, misspelling);
		Object misspellingStart = in.readObject();
		if (misspellingStart != null)
			attributes.addAttribute(MisspellingStart, misspellingStart);
		Object misspellingEnd = in.readObject();
		if (misspellingEnd != null)
			attributes.addAttribute(MisspellingEnd, misspellingEnd);
		Object hyperlink = in.readObject();
		if (hyperlink != null)
			attributes.addAttribute(Hyperlink, hyperlink);

		startOffset = in.readInt();
		endOffset = in.readInt();

		userObject = in.readObject();
	}

	/**
	 * Each default goes through addAttribute, so the whole set is refiltered after every one of
	 * these calls. Result: a Hyperlink object, all style flags false, black foreground, and no
	 * bullets.
	 */
	public BasicElement() {
		attributes = new SimpleAttributeSet();
		
		addAttribute(Hyperlink, new Hyperlink());
		addAttribute(Subscript, false);
		addAttribute(Superscript, false);
		addAttribute(StrikeThrough, false);
		addAttribute(Bold, false);
		addAttribute(Italic, false);
		addAttribute(Underline, false);
		addAttribute(Foreground, Color.black);
		addAttribute(BulletType, BULLET_TYPE_NONE);
	}
	/**
	 * Offsets are copied, and the source's filtered attributes are laid over the defaults, so keys
	 * the source lacks keep their default values. Parent, document and userObject are not copied.
	 */
	public BasicElement(Element element) {
		this();
		startOffset = element.getStartOffset();
		endOffset = element.getEndOffset();
		attributes.addAttributes(filter(element.getAttributes()));
	}
	protected void installDefaults(
		AttributeSet attr) // Copies only attributes not already defined here
	{
		// Values are copied unfiltered; TextAttribute keys added here stay as they are until the
		// next addAttribute or addAttributes refilters the whole set.
		Enumeration names = attr.getAttributeNames();
		while (names.hasMoreElements()) {
			Object key = names.nextElement();
			if (!attributes.isDefined(key))
				attributes.addAttribute(key, attr.getAttribute(key));
		}
	}

	/**
	 * Makes a copy of this <code>BasicElement</code>'s offsets and
	 * attributes.
	 */
	public Object clone() {
		// Builds the copy through the Element constructor rather than Object.clone, so the copy
		// has no parent, document or userObject.
		return new BasicElement((Element) this);
	}

	/**
	 * Equality uses attributes, child count and offsets only; parent, document and userObject are
	 * ignored, matching hashCode.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof BasicElement))
			return false;
		if(obj==this) { return true; }
	        BasicElement p = (BasicElement) obj;
		if (!p.attributes.equals(attributes))
			return false;
		if (getElementCount() != p.getElementCount())
			return false;
		if (getStartOffset() != p.getStartOffset())
			return false;
		if (getEndOffset() != p.getEndOffset())
			return false;
		return true;
	}

	public int hashCode() {
		// Example: with start 2 and end 5 the offset part is 31*2+5 = 67, which is XORed with the
		// attribute hash.
		return attributes.hashCode() ^ (31 * getStartOffset() + getEndOffset());
	}

	public void addAttribute(Object name, Object value) {
		// Wrapping the pair in a set lets filter() rename a TextAttribute key, so
		// addAttribute(TextAttribute.SIZE, 12f) stores FontSize 12. The second filter over the
		// merged set converts keys that arrived unfiltered, and the field is replaced with a fresh
		// set.
		SimpleAttributeSet set = new SimpleAttributeSet();
		set.addAttribute(name, value);
		attributes.addAttributes(filter(set));
		attributes = new SimpleAttributeSet(filter(attributes));
	}

	/**
	 * @see javax.swing.text.MutableAttributeSet#addAttributes(javax.swing.text.AttributeSet)
	 */
	public void addAttributes(AttributeSet attributes) {
		// As in addAttribute(), the new set is filtered before it is merged, and the combined set
		// is filtered again.
		this.attributes.addAttributes(filter(attributes));
		this.attributes = new SimpleAttributeSet(filter(this.attributes));
	}

	/**
	 * @see javax.swing.text.MutableAttributeSet#setAttributes(javax.swing.text.AttributeSet)
	 */
	public void setAttributes(AttributeSet attributes) {
		// Discards everything, constructor defaults included, so keys missing from the argument,
		// such as Foreground, are no longer defined. The argument is filtered once.
		this.attributes = new SimpleAttributeSet();
		this.attributes.addAttributes(filter(attributes));
	}

	/**
	 * @see javax.swing.text.MutableAttributeSet#getAttribute(Object name)
	 */
	public Object getAttribute(Object name) {
		// After filtering, lookups must use the Swing keys, for example FontSize rather than
		// TextAttribute.SIZE.
		return attributes.getAttribute(name);
	}

	/**
	 * @see javax.swing.text.MutableAttributeSet#removeAttribute(Object name)
	 */
	public void removeAttribute(Object name) {
		// Removes directly, with no refiltering.
		attributes.removeAttribute(name);
	}

	/**
	 * 
	 * @see javax.swing.text.Element#getStartOffset()
	 */
	public void setStartOffset(int i) {
		// Negative starts throw IllegalArgumentException; there is no check against endOffset.
		if (i < 0)
			throw new IllegalArgumentException("i = " + i);
		startOffset = i;
	}

	/**
	 * 
	 * @see javax.swing.text.Element#getEndOffset()
	 */
	public void setEndOffset(int i) {
		endOffset = i;
	}

	/**
	 * Creates a <code>BasicElement</code> with the given parent.
	 */
	public BasicElement(MutableTreeNode parent) {
		this();
		setParent(parent);
	}
	/**
	 * @see javax.swing.text.Element#getAttributes()
	 */
	public AttributeSet getAttributes() {
		// A copy: changes to the returned set do not reach this element.
		return new SimpleAttributeSet(attributes);
	}

	// ----- MutableTreeNode Implementation

	/**
	 * 
	 * @see javax.swing.tree.MutableTreeNode#insert(MutableTreeNode, int)
	 */
	public void insert(MutableTreeNode node, int i) {
		// Every child-mutating call throws, so the node is always a leaf.
		throw new java.lang.UnsupportedOperationException(
			"The BasicElement cannot accept children.  Illegal attempt to insert a node: "
				+ node
				+ ".");
	}

	/**
	 * @see javax.swing.tree.MutableTreeNode#remove(int)
	 */
	public void remove(int i) {
		throw new java.lang.UnsupportedOperationException(
			"The BasicElement cannot remove or accept children.  Illegal attempt to remove a node: "
				+ i
				+ ".");
	}

	/**
	 * @see javax.swing.tree.MutableTreeNode#remove(MutableTreeNode)
	 */
	public void remove(MutableTreeNode node) {
		throw new java.lang.UnsupportedOperationException(
			"The BasicElement cannot remove or accept children.  Illegal attempt to insert a node: "
				+ node
				+ ".");
	}

	/**
	 * @see javax.swing.tree.MutableTreeNode#setUserObject(Object)
	 */
	public void setUserObject(Object obj) {
		this.userObject = obj;
	}
	public Object getUserObject() {
		return userObject;
	}
	// ----- TreeNode Implementation

	/**
	 * Shared empty enumeration returned by <code>children()</code>.
	 */
	private static Enumeration emptyEnumeration = new Enumeration() {
		public boolean hasMoreElements() {
			return false;
		}
		public Object nextElement() {
			return null;
		}
	};

	public Enumeration children() {
		return emptyEnumeration;
	}

	/**
	 * Returns true if the receiver allows children.
	 */
	public boolean getAllowsChildren() {
		return false;
	}

	/**
	 * Always throws, because a <code>BasicElement</code> has no children.
	 */
	public TreeNode getChildAt(int childIndex) {
		throw new java.lang.UnsupportedOperationException(
			"The BasicElement does not allow children.  Illegal attempt to retrieve a child node: "
				+ childIndex
				+ ".");
	}

	/**
	 * Returns the number of children <code>TreeNode</code>s the receiver
	 * contains. Always 0 for a <code>BasicElement</code>, because it does not
	 * support children.
	 */
	public int getChildCount() {
		return 0;
	}

	/**
	 * Returns the index of <code>node</code> in the receivers children. Returns
	 * -1 if this does not contain <code>node</code>.
	 */
	public int getIndex(TreeNode node) {
		return -1;
	}

	/**
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public TreeNode getParent() {
		return parent;
	}

	/**
	 * Returns true if the receiver is a leaf.
	 */
	public boolean isLeaf() {
		return true;
	}

	/**
	 * Removes the receiver from its parent.
	 */
	public void removeFromParent() {
		// Delegates to the parent's remove(this); a BasicElement parent would throw
		// UnsupportedOperationException there. With no parent, this throws NullPointerException.
		MutableTreeNode object = (MutableTreeNode) getParent();
		if (object != null)
			object.remove(this);
		else {
			throw new NullPointerException(
				"Illegal call to removeFromParent(): this node has no parent.");
		}
	}

	/**
	 * @see javax.swing.tree.MutableTreeNode#setParent(MutableTreeNode)
	 */
	public void setParent(MutableTreeNode newParent) {
		parent = newParent;
	}

	// ----- Element Implementation

	/**
	 * @see javax.swing.text.Element#getDocument()
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Always throws, because a <code>BasicElement</code> has no children.
	 */
	public Element getElement(int childIndex) {
		throw new java.lang.UnsupportedOperationException(
			"The BasicElement does not allow children.  Illegal attempt to retrieve a child node: "
				+ childIndex
				+ ".");
	}

	/**
	 * @see javax.swing.text.Element#getElementCount()
	 */
	public int getElementCount() {
		return 0;
	}

	/**
	 * @see javax.swing.text.Element#getElementIndex(int)
	 */
	public int getElementIndex(int pos) {
		throw new java.lang.UnsupportedOperationException(
			"The BasicElement does not allow children.  Illegal attempt to retrieve a child node containing the index: "
				+ pos
				+ ".");
	}

	/**
	 * @see javax.swing.text.Element#getEndOffset()
	 */
	public int getEndOffset() {
		return endOffset;
	}

	/**
	 * @see javax.swing.text.Element#getStartOffset()
	 */
	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * @return Returns this <code>Element</code>'s parent.
	 */
	public Element getParentElement() {
		// Returns null when there is no parent and throws ClassCastException when the parent is
		// not also an Element.
		return (Element) getParent(); // We always have an Element parent.
	}

	/**
	 * @return This <code>Element</code>'s name.  Simply returns the range of
	 * text which this element represents.
	 */
	public String getName() {
		// Example: start 3 and end 8 give "(Run from 3 to 8)".
		return "(Run from " + startOffset + " to " + endOffset + ")";
	}
	/**
	 * @return A <code>Font</code> built from the family, size, bold, italic
	 * and transform given in <code>attributes</code>, with defaults for
	 * family and size.
	 */
	public static Font getFont(AttributeSet attributes) {
		// Missing family and size fall back to DEFAULT_FONT_FAMILY and DEFAULT_FONT_SIZE.
		String name = DEFAULT_FONT_FAMILY;

		// Get the font name.
		if (attributes.isDefined(FontFamily))
			name = attributes.getAttribute(FontFamily).toString();

		float fontSize = DEFAULT_FONT_SIZE;

		// Get the font size.
		if (attributes.isDefined(FontSize)) {
			Object v = attributes.getAttribute(FontSize);
			// A non-Number size only prints a message to standard error, and the default size is
			// kept.
			if (v instanceof Number)
				fontSize = ((Number) v).floatValue();
			else
				System.err.println(
					"A \""
						+ v.getClass().getName()
						+ "\" was mapped to my font size.  I don't know how to interpret this.");
		}

		int style = Font.PLAIN;

		// Get the font style.
		if (attributes.isDefined(Bold))
			if (attributes.getAttribute(Bold).equals(Boolean.TRUE))
				style += Font.BOLD;
		if (attributes.isDefined(Italic))
			if (attributes.getAttribute(Italic).equals(Boolean.TRUE))
				style += Font.ITALIC;

		// The int constructor truncates the size, so deriveFont restores the fraction: 10.5
		// becomes 10, then 10.5 again.
		java.awt.Font font = new java.awt.Font(name, style, (int) fontSize);
		font = font.deriveFont(fontSize);
		
		// Transform the font?
		if (attributes.isDefined(Transform))
			font = font.deriveFont(
				(AffineTransform) attributes.getAttribute(Transform));

		return font;
	}
	
	public String toString() {
		return "BasicElement["+startOffset+", "+endOffset+", attributes: "+attributes+"]";
	}
	
	public Font getFont() {
		return getFont(attributes);
	}
	/**
	 * @return The same <code>AttributeSet</code> as the parameter, except that
	 * all font-related attributes are removed.
	 */
	public static SimpleAttributeSet getNonFontAttributes(AttributeSet a) {
		// Removes only family, size, bold, italic and transform; colors, underline, strikethrough,
		// sub/superscript, links and bullets stay.
		SimpleAttributeSet set = new SimpleAttributeSet(a);
		set.removeAttribute(Bold);
		set.removeAttribute(Italic);
		set.removeAttribute(FontSize);
		set.removeAttribute(FontFamily);
		set.removeAttribute(Transform);
		return set;
	}
	
	/**
	 * Returns a new set and leaves the argument unchanged. Each converted TextAttribute is renamed
	 * to its Swing key, and where a Swing key is already present it wins over the TextAttribute.
	 */
	public static AttributeSet filter(AttributeSet original_a) {
		if (original_a instanceof MutableAttributeSet) {
			Object v;
			MutableAttributeSet m = new SimpleAttributeSet(original_a);
			// Font family?
			if (m.isDefined(TextAttribute.FAMILY)) {
				v = m.getAttribute(TextAttribute.FAMILY);
				m.removeAttribute(TextAttribute.FAMILY);
				m.addAttribute(FontFamily, v);
			}
			
			// Transform?
			if (m.isDefined(TextAttribute.TRANSFORM)) {
				v = m.getAttribute(TextAttribute.TRANSFORM);
				m.removeAttribute(TextAttribute.TRANSFORM);
				m.addAttribute(Transform, v);
			}
			
			// Sub/superscript?
			if (m.isDefined(Superscript) || m.isDefined(Subscript))
				m.removeAttribute(TextAttribute.SUPERSCRIPT);
			if (m.isDefined(TextAttribute.SUPERSCRIPT)) {
				v = m.getAttribute(TextAttribute.SUPERSCRIPT);
				// Only SUPERSCRIPT_SUPER and SUPERSCRIPT_SUB set the pair; any other value is just
				// removed.
				if (v.equals(TextAttribute.SUPERSCRIPT_SUPER)) {
					m.addAttribute(Superscript, Boolean.TRUE);
					m.addAttribute(Subscript, Boolean.FALSE);
				} else if (v.equals(TextAttribute.SUPERSCRIPT_SUB)) {
					m.addAttribute(Subscript, Boolean.TRUE);
					m.addAttribute(Superscript, Boolean.FALSE);
				}
				m.removeAttribute(TextAttribute.SUPERSCRIPT);
			}
			
			// Font size?
			if (m.isDefined(TextAttribute.SIZE)) {
				v = m.getAttribute(TextAttribute.SIZE);
				m.removeAttribute(TextAttribute.SIZE);
				m.addAttribute(FontSize, v);
			}
			// Italic?
			if (m.isDefined(Italic))
				m.removeAttribute(TextAttribute.POSTURE);
			if (m.isDefined(TextAttribute.POSTURE)) {
				v = m.getAttribute(TextAttribute.POSTURE);
				// Only POSTURE_OBLIQUE yields Italic true; any other posture value yields false.
				if (v.equals(TextAttribute.POSTURE_OBLIQUE))
					m.addAttribute(Italic, Boolean.TRUE);
				else
					m.addAttribute(Italic, Boolean.FALSE);
			}
			
			// Bold?
			if (m.isDefined(Bold))
				m.removeAttribute(TextAttribute.WEIGHT);
			if (m.isDefined(TextAttribute.WEIGHT)) {
				v = m.getAttribute(TextAttribute.WEIGHT);
				m.removeAttribute(TextAttribute.WEIGHT);
				// WEIGHT_REGULAR yields Bold false; any other weight value, WEIGHT_BOLD included,
				// yields true.
				if (v.equals(TextAttribute.WEIGHT_REGULAR)) // BOLD?
					m.addAttribute(Bold, Boolean.FALSE);
				else
					m.addAttribute(Bold, Boolean.TRUE);
			}
			if (m.isDefined(Underline))
				m.removeAttribute(TextAttribute.UNDERLINE);
			if (m.isDefined(TextAttribute.UNDERLINE)) {
				v = m.getAttribute(TextAttribute.UNDERLINE);
				m.removeAttribute(TextAttribute.UNDERLINE);
				// Only Boolean.FALSE yields Underline false; any other value, such as
				// TextAttribute.UNDERLINE_ON, yields true.
				if (v.equals(Boolean.FALSE))
					m.addAttribute(Underline, Boolean.FALSE);
				else
					m.addAttribute(Underline, Boolean.TRUE);
			}
			
			// Foreground?
			if (m.isDefined(TextAttribute.FOREGROUND)) {
				v = m.getAttribute(TextAttribute.FOREGROUND);
				m.removeAttribute(TextAttribute.FOREGROUND);
				m.addAttribute(Foreground, v);
			}
			
			// Background?
			if (m.isDefined(TextAttribute.BACKGROUND)) {
				v = m.getAttribute(TextAttribute.BACKGROUND);
				m.removeAttribute(TextAttribute.BACKGROUND);
				m.addAttribute(Background, v);
			}
			
			// Font?
			if (m.isDefined(TextAttribute.FONT)) {
				// Handled last, so keys converted above win over the font's own values. Example:
				// FONT of bold 12pt Arial plus SIZE 20 gives FontSize 20, Bold true, Italic false,
				// FontFamily Arial.
				Font f = (Font) m.getAttribute(TextAttribute.FONT);
				m = new SimpleAttributeSet(m);
				m.removeAttribute(TextAttribute.FONT);
				if (!m.isDefined(FontSize))
					m.addAttribute(FontSize, new Float(f.getSize2D()));
				
				if (!m.isDefined(Bold))
					m.addAttribute(Bold, new Boolean(f.isBold()));
				else if (f.isBold()) // then remove Bold from the font?
					f = f.deriveFont(f.getStyle() - Font.BOLD);
				
				if (!m.isDefined(Italic))
					m.addAttribute(Italic, new Boolean(f.isItalic()));
				else if (f.isItalic())
					f = f.deriveFont(f.getStyle() - Font.ITALIC);
				
				if (!m.isDefined(FontFamily))
					m.addAttribute(FontFamily, f.getFamily());
			}
			
			return m;
		} else {
			// A non-mutable set is copied into a SimpleAttributeSet, so this recursion runs only
			// once.
			return filter(new SimpleAttributeSet(original_a));
		}
	}
	
	public SimpleAttributeSet getExtraAttributes() {
		// Returns a fresh copy without font keys, built from the element's current attributes.
		return getNonFontAttributes(attributes);
	}
}
