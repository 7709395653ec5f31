/*
 * An abstract tree node that is both a Swing text Element and a MutableTreeNode, holding its
 * children in a Vector created on the first insert. The TreeNode methods getChildAt and
 * getChildCount delegate to getElement and getElementCount, so both views read the same list.
 * Start and end offsets come from the first and last child, so offset queries need at least one
 * child. Serialization keeps only children, name and user object, and reading relinks each child
 * to this node; subclasses supply getAttributes.
 */
package com.t4l.text;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class ParentElement implements Element, MutableTreeNode, Serializable {

	protected Vector children = null;

	protected Document document;

	protected String name;

	protected MutableTreeNode parent;

	protected Object userObject;

	/**
	 * @return Each child's string.
	 */
	public String getChildString() {
		// Each child adds "child, " and the last two characters are then cut: children a and b
		// give "{a, b, ", then "{a, b}". With no children, Math.max keeps the "{", so the result
		// is "{}".
		String s = "{";
		for (int a = 0; a < getElementCount(); a++)
			s += children.get(a)+", ";
		s = s.substring(0, Math.max(1, s.length()-2));
		s += "}";
		return s;
	}

	public ParentElement(String name) {
		this.name = name;
		// The name doubles as the user object until setUserObject replaces it.
		setUserObject(name);
	}

	public abstract AttributeSet getAttributes();

	public void insert(MutableTreeNode child, int index) {
		// Until this first insert, children stays null and getElementCount reports zero.
		if (children == null)
			children = new Vector();
		// index must be in 0..size, or Vector throws. The child's parent is set here.
		children.add(index, child);
		child.setParent(this);
	}

	public void remove(int index) {
		if (children == null)
			throw new IllegalStateException("Illegal attempt to remove element index "+index+" when no elements existed.");
		// The removed child's parent reference is left unchanged.
		children.remove(index);
	}

	public void remove(MutableTreeNode aChild) {
		if (children == null)
			throw new IllegalStateException("Illegal attempt to remove an when no elements existed.  Element = "+aChild);
		// Vector removes the first entry equal to aChild and does nothing if none matches.
		children.remove(aChild);
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public Object getUserObject() {
		return userObject;
	}

	public Enumeration children() {
		if (children == null)
			return new Vector().elements();
		return children.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public TreeNode getChildAt(int index) {
		return (TreeNode) getElement(index);
	}

	public int getChildCount() {
		return getElementCount();
	}

	/**
	 * Nodes are matched by identity (==), not equals, so an equal but distinct node gives -1.
	 */
	public int getIndex(TreeNode node) {
		if (children == null)
			return -1;
		for (int a = 0; a < getElementCount(); a++)
			if (getElement(a)==node)
				return a;
		return -1;
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		// A node counts as a leaf with no children even though getAllowsChildren is always true.
		return children == null || children.size() == 0;
	}
	public void removeFromParent() {
		MutableTreeNode parent = (MutableTreeNode) getParent();
		if (parent == null)
			throw new NullPointerException("Illegal call to removeFromParent(): this node has no parent.");
		parent.remove(this);
	}

	public void setParent(MutableTreeNode newParent) {
		this.parent = newParent;
	}

	/** {@inheritDoc} */
	public Document getDocument() {
		return document;
	}

	/** {@inheritDoc} */
	public Element getElement(int index) {
		// Before any insert this throws; after that, an out-of-range index fails inside Vector.
		if (children == null) throw new IllegalStateException("Illegal attempt to get a child of this paragraph when no children exist.");
		return (Element) children.get(index);
	}

	/** {@inheritDoc} */
	public int getElementCount() {
		if (children == null)
			return 0;
		else
			return children.size();
	}

	/** {@inheritDoc} */
	public int getElementIndex(int offset) {
		// The offset must lie in [start, end) of the whole node; the loop then returns the first
		// child whose own range holds it.
		if (offset < getStartOffset())
			throw new IllegalArgumentException("Index ("+offset+") is less than the start index of this paragraph "+"("+getStartOffset()+".");
		if (offset >= getEndOffset())
			throw new IllegalArgumentException("Index ("+offset+") is greater than or equal to the"+" end index of this paragraph ("+getEndOffset()+".");
		Element e = null;
		for (int a = 0; a < getElementCount(); a++) {
			e = getElement(a);
			if (offset >= e.getStartOffset() && offset < e.getEndOffset())
				return a;
		}
		// When no child holds the offset, for example children [0,5) and [7,10) with offset 6, the
		// last index (1) is returned.
		if (e != null)
			return getElementCount()-1;
		else
			throw new IllegalStateException("Illegal attempt to get the offset "+offset+" within a paragraph: paragraph is undefined.");
	}

	/** {@inheritDoc} */
	public int getEndOffset() {
		if (children == null)
			throw new IllegalStateException("Illegal attempt to get the end index of an undefined paragraph.");
		// The result is correct only while children are kept in offset order.
		Element e = getElement(getElementCount()-1);
		return e.getEndOffset();
	}

	/** {@inheritDoc} */
	public int getStartOffset() {
		if (children == null)
			throw new IllegalStateException("Illegal attempt to get the start index of an undefined paragraph.");
		Element e = getElement(0);
		return e.getStartOffset();
	}

	/** {@inheritDoc} */
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	public Element getParentElement() {
		// This fails with a ClassCastException if the parent is not also an Element.
		return (Element) getParent();
	}

	/** This method handles the writing of an <tt>ParentElement</tt> object to an <code>ObjectOutputStream</code>.
	@param oos The object output stream to which the entire tree structure is written.
	@exception IOException
	*/
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// The document and parent are not written; a parent element sets itself on its children
		// when read.
		oos.writeObject(children);
		// readObject must read these fields back in this same order.
		oos.writeObject(name);
		oos.writeObject(userObject);
	}

	/** This method handles the reading of an <tt>ParentElement</tt> object from an <code>ObjectInputStream</code>.
	@param ois The object input stream from which the entire tree structure is read.
	@exception IOException
	@exception ClassNotFoundException
	*/
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		children = (Vector) ois.readObject();
		name = (String) ois.readObject();
		userObject = ois.readObject();
		// The parent link is not serialized, so it is restored here. Children that are neither
		// ParentElement nor BasicElement keep no parent, and the document field is not restored.
		for (int a = 0; a < getElementCount(); a++) {
			Element e = getElement(a);
			if (e instanceof ParentElement)
				((ParentElement) e).setParent(this);
			else
			if (e instanceof BasicElement)
				((BasicElement) e).setParent(this);
		}
	}

}
