package com.t4l.tree;

import com.t4l.doc.Selectable;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.io.FileResolver;
import com.t4l.io.ResourceManager;
import com.t4l.util.WatchableVector;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLSaxSerializable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * Implements all the necessary methods for a class to be part of a document
 * tree.
 */
public abstract class DocumentNode implements Localizable, Selectable, XMLSerializable, XMLSaxSerializable, DocumentNodeInterface {

    /**
     * The attributes object is used to store a collection of name/value pairs.
     * These pairs are used to store meta data or properties associated with this
     * node.
     */
    DocumentAttributes attributes = new DocumentAttributes();

    /**
     * Inner class.  All methods pass along an equivalent call to its enclosing
     * class.
     */
    public class ListModelView implements DocumentNodeInterface.ListModelView {

        public DocumentNode getDocumentNode() {
            return DocumentNode.this;
        }

        /**
         * Adds a listener to the list that's notified each time a change to the
         * data model occurs.
         *
         * @param l the <code>ListDataListener</code> to be added
         */
        public synchronized void addListDataListener(ListDataListener l) {
            DocumentNode.this.addListDataListener(l);
        }

        /**
         * Returns the value at the specified index.
         *
         * @param index the requested index
         * @return the value at <code>index</code>
         */
        public Object getElementAt(int index) {
            return DocumentNode.this.getChildAt(index);
        }

        /**
         * Returns the length of the list.
         *
         * @return the length of the list
         */
        public int getSize() {
            return DocumentNode.this.getChildCount();
        }

        /**
         * Removes a listener from the list that's notified each time a change
         * to the data model occurs.
         *
         * @param l the <code>ListDataListener</code> to be removed
         */
        public void removeListDataListener(ListDataListener l) {
            DocumentNode.this.removeListDataListener(l);
        }
    }

    /**
     * Inner class.  All methods pass along an equivalent call to its enclosing
     * class.
     */
    public class TreeNodeView implements DocumentNodeInterface.TreeNodeView, Serializable {

        /**
         * Returns the enclosing parent document node class.
         *
         * @return The non-null document node that contains this view.
         */
        public DocumentNode getDocumentNode() {
            return DocumentNode.this;
        }

        /**
         * Returns the name of the document node.
         *
         * @return
         */
        public String getName() {
            return getDocumentNode().getName();
        }

        /**
         * Determines if the document node's name can be altered.
         *
         * @return True if the name can be changed.
         */
        public boolean isRenameable() {
            return getDocumentNode().isRenameable();
        }

        /**
         * Sets the name of the document node.
         */
        public boolean setName(String s) {
            return getDocumentNode().setName(s);
        }

        /**
         * Returns the name of the tree node.  It is best not to call this method
         * directly unless your ready to get the raw results.  It is more likely
         * that you'll want to call getName instead.
         *
         * @return The name of the tree node.
         */
        public String toString() {
            return getDocumentNode().toString();
        }

        /**
         * Adds child to the receiver at index. child will be messaged with
         * setParent.
         *
         * @param child
         * @param index
         */
        public void insert(MutableTreeNode child, int index) {
            if (!(child instanceof DocumentNode.TreeNodeView)) {
                throw new IllegalArgumentException("Cannot add node to DocumentNode.TreeView");
            }
            getDocumentNode().insert(((DocumentNode.TreeNodeView) child).getDocumentNode(), index);
        }

        /**
         * Removes the child at index from the receiver.
         *
         * @param index
         */
        public void remove(int index) {
            getDocumentNode().remove(index);
        }

        /**
         * Removes node from the receiver. setParent will be messaged on node.
         *
         * @param node
         */
        public void remove(MutableTreeNode node) {
            if (node instanceof DocumentNode.TreeNodeView) {
                getDocumentNode().remove(((DocumentNode.TreeNodeView) node).getDocumentNode());
            }
        }

        /**
         * Removes the receiver from its parent.
         */
        public void removeFromParent() {
            getDocumentNode().removeFromParent();
        }

        /**
         * Sets the parent of the receiver.  A null parent detaches the
         * receiver from its current parent.
         */
        public void setParent(MutableTreeNode parent) {
            // A non-null parent always appends this node at the end of its child list. Any parent
            // that is not a TreeNodeView is rejected.
            if (parent instanceof DocumentNode.TreeNodeView) {
                ((DocumentNode.TreeNodeView) parent).getDocumentNode().add(getDocumentNode());
            } else if (parent == null) {
                getDocumentNode().removeFromParent();
            } else {
                throw new IllegalArgumentException("Cannot set parent of DocumentNode.TreeView");
            }
        }

        /**
         * Message this to set the user object of the receiver to object.
         *
         * @param userObject
         */
        public void setUserObject(Object userObject) {
            getDocumentNode().setUserObject(userObject);
        }

        public boolean canAcceptChild(TreeNode node) {
            if (node instanceof DocumentNode.TreeNodeView) {
                return getDocumentNode().canAcceptChild(((DocumentNode.TreeNodeView) node).getDocumentNode());
            }
            return false;
        }

        /**
         * Returns the children of the receiver as an Enumeration.
         *
         * @return
         */
        public Enumeration children() {
            DocumentNode[] children = DocumentNode.this.getChildArray();
            TreeNode[] nodes = DocumentNodeUtils.getTreeNodeArrayForDocumentNodeArray(children);
            return IteratorUtils.asEnumeration(Arrays.asList(nodes).iterator());
        }

        /**
         * Returns true if the receiver allows children.
         *
         * @return
         */
        public boolean getAllowsChildren() {
            return getDocumentNode().getAllowsChildren();
        }

        /**
         * Returns the child TreeNode at index childIndex.
         *
         * @param childIndex
         * @return
         */
        public TreeNode getChildAt(int childIndex) {
            // getChildAt returns null for a bad index, so an out-of-range index throws
            // NullPointerException here.
            DocumentNode node = getDocumentNode().getChildAt(childIndex);
            return node.getTreeNodeView();
        }

        /**
         * Returns the number of children TreeNodes the receiver contains.
         *
         * @return
         */
        public int getChildCount() {
            // While children are hidden, the JTree sees a leaf, although the node still has its
            // children.
            if (isHidingChildrenInTreeNodeView()) {
                return 0;
            }
            return getDocumentNode().getChildCount();
        }

        /**
         * Returns the index of node in the receivers children. If the receiver
         * does not contain node, -1 will be returned.
         *
         * @param node
         * @return
         */
        public int getIndex(TreeNode node) {
            if (node instanceof DocumentNode.TreeNodeView) {
                return getDocumentNode().getIndex(((DocumentNode.TreeNodeView) node).getDocumentNode());
            }
            return -1;
        }

        /**
         * Returns the parent TreeNode of the receiver.
         *
         * @return
         */
        public TreeNode getParent() {
            DocumentNode node = getDocumentNode().getParent();
            if (node == null) {
                return null;
            }
            return node.getTreeNodeView();
        }

        /**
         * Returns true if the receiver is a leaf.
         *
         * @return
         */
        public boolean isLeaf() {
            if (isHidingChildrenInTreeNodeView()) {
                return true;
            }
            return getDocumentNode().isLeaf();
        }
    }

    /**
     * Inner class.  All methods pass along an equivalent call to its enclosing
     * class.
     */
    public class WatchableVectorView extends DocumentNodeInterface.WatchableVectorView {

        public DocumentNode getDocumentNode() {
            return DocumentNode.this;
        }

        /**
         * Inserts the given element at the index specified.
         */
        public void add(int index, Object element) {
            DocumentNode.this.insert((DocumentNode) element, index);
        }

        /**
         * Always succeeds and returns true.
         */
        public boolean add(Object arg0) {
            DocumentNode.this.add((DocumentNode) arg0);
            return true;
        }

        /**
         * Adds the collection of DocumentNodes at the end of the list and
         * returns true if the list is changed as a result of the call.
         */
        public boolean addAll(Collection arg0) {
            DocumentNode.this.addAll(DocumentNode.this.getChildCount(), arg0);
            // This reports true for any non-empty argument, without checking whether the list
            // actually changed.
            return arg0.size() != 0;
        }

        /**
         * Adds the collection of DocumentNodes into the list at the requested
         * index position (origin 0) and returns true if the list is changed as
         * a result of the call.
         */
        public boolean addAll(int index, Collection arg1) {
            DocumentNode.this.addAll(index, arg1);
            return arg1.size() != 0;
        }

        /**
         * Adds the object to the end of the list.
         */
        public void addElement(Object obj) {
            DocumentNode.this.add((DocumentNode) obj);
        }

        /**
         * Adds a listener to the list that's notified each time a change to the
         * data model occurs.
         */
        public void addListDataListener(ListDataListener l) {
            DocumentNode.this.addListDataListener(l);
        }

        /**
         * Adds a listener to the table that's notified each time a change to
         * the data model occurs.
         */
        public void addTableModelListener(TableModelListener l) {
            DocumentNode.this.children.addTableModelListener(l);
        }

        /**
         * Returns the capacity of the underlying child list.
         */
        public int capacity() {
            return DocumentNode.this.children.capacity();
        }

        /**
         * Removes all elements from the list. Returns nothing.
         */
        public void clear() {
            DocumentNode.this.removeAll();
        }

        /**
         * Returns the view of a clone of the enclosing node.
         */
        public Object clone() {
            // This returns the view of a cloned node, not a copy of this list.
            return DocumentNode.this.cloneNode().getWatchableVectorView();
        }

        /**
         * Returns true if "obj" is in the list.
         */
        public boolean contains(Object obj) {
            return DocumentNode.this.getIndex((DocumentNode) obj) != -1;
        }

        /**
         * Utility method that returns true if all the objects in the supplied
         * collection are in the list.
         */
        public boolean containsAll(Collection arg0) {
            return DocumentNode.this.children.containsAll(arg0);
        }

        /**
         * Copies the tags from the list into the supplied array (starting at
         * index 0 of the list.)
         */
        public void copyInto(Object[] arg0) {
            DocumentNode.this.children.copyInto(arg0);
        }

        /**
         * Returns the tag at a particular location in the list (using origin 0
         * indexing.) An exception is thrown of the index is out of bounds. This
         * is the same as the get() method.
         */
        public Object elementAt(int index) {
            return DocumentNode.this.children.elementAt(index);
        }

        /**
         * Returns an Enumeration which can be used to run through the list of
         * tags.
         */
        public Enumeration elements() {
            return DocumentNode.this.children.elements();
        }

        /**
         * Increases the capacity of the underlying child list to the supplied
         * value (if necessary.)
         */
        public void ensureCapacity(int arg0) {
            DocumentNode.this.children.ensureCapacity(arg0);
        }

        /**
         * Overrides equals. This implementation is based only on the document
         * node's object reference.
         */
        public boolean equals(Object arg0) {
            return DocumentNode.this.equals(((DocumentNode.WatchableVectorView) arg0).getDocumentNode());
        }

        /**
         * Pass through for DocumentNode.fireListDataEvent
         */
        public void fireListeners(int arg0, int arg1, int arg2) {
            DocumentNode.this.fireListDataEvent(arg0, arg1, arg2);
        }

        /**
         * Gets the first element in the list. An exception is thrown if the
         * list is empty.
         */
        public Object firstElement() {
            return DocumentNode.this.children.firstElement();
        }

        /**
         * Returns the tag at a particular location in the list (using an origin
         * 0 indexing.) An exception is thrown of the index is out of bounds.
         * This is the same as the elementAt() method.
         */
        public Object get(int arg0) {
            return DocumentNode.this.children.get(arg0);
        }

        /**
         * Pass through for WatchableVector.getElementAt
         */
        public Object getElementAt(int arg0) {
            return DocumentNode.this.children.getElementAt(arg0);
        }

        /**
         * Returns the number of elements in the list.
         */
        public int getSize() {
            return DocumentNode.this.getChildCount();
        }

        /**
         * Used for comparisons (and sorting.)
         */
        public int hashCode() {
            return DocumentNode.this.hashCode();
        }

        /**
         * Gets the index of an object. The last argument is used as the
         * starting point for looking for the object (but note that this is an
         * O(n) linear search operation, so it is pretty inefficient.)
         */
        public int indexOf(Object arg0, int arg1) {
            return DocumentNode.this.children.indexOf(arg0, arg1);
        }

        /**
         * Gets the index of an object (using an origin 0 indexing with a linear
         * search and is thus pretty inefficient.)
         */
        public int indexOf(Object arg0) {
            return DocumentNode.this.children.indexOf(arg0);
        }

        /**
         * Adds an object AT a particular location in the list. NOTE: The old
         * object is pushed toward the end of the list (it is not replaced.)
         */
        public void insertElementAt(Object obj, int index) {
            DocumentNode.this.insert((DocumentNode) obj, index);
        }

        /**
         * Returns TRUE if the list is empty.
         */
        public boolean isEmpty() {
            return DocumentNode.this.children.isEmpty();
        }

        /**
         * Gets an iterator for this class.
         */
        public Iterator iterator() {
            return DocumentNode.this.children.iterator();
        }

        /**
         * Gets the last object in the list. An exception will be thrown if the
         * list is empty.
         */
        public Object lastElement() {
            return DocumentNode.this.children.lastElement();
        }

        /**
         * Gets the last index of an object starting the search with the index
         * supplied.
         */
        public int lastIndexOf(Object arg0, int arg1) {
            return DocumentNode.this.children.lastIndexOf(arg0, arg1);
        }

        /**
         * Gets the last index of an object.
         */
        public int lastIndexOf(Object arg0) {
            return DocumentNode.this.children.lastIndexOf(arg0);
        }

        /**
         * Returns a list iterator over the children.
         */
        public ListIterator listIterator() {
            return DocumentNode.this.children.listIterator();
        }

        /**
         * Returns a list iterator over the children, starting at the given
         * index.
         */
        public ListIterator listIterator(int arg0) {
            return DocumentNode.this.children.listIterator(arg0);
        }

        /**
         * Move one or more objects DOWN in the list.
         */
        public boolean moveDown(Object arg0) {
            return DocumentNode.this.moveDown((DocumentNode) arg0, null);
        }

        /**
         * Move one or more objects DOWN in the list.
         */
        public boolean moveDown(Object[] arg0) {
            return DocumentNode.this.moveDown((DocumentNode[]) arg0, null);
        }

        /**
         * Move one or more objects UP in the list.
         */
        public boolean moveUp(Object arg0) {
            return DocumentNode.this.moveUp((DocumentNode) arg0, null);
        }

        /**
         * Move one or more objects UP in the list.
         */
        public boolean moveUp(Object[] arg0) {
            return DocumentNode.this.moveUp((DocumentNode[]) arg0, null);
        }

        /**
         * Removes an object from a specific index in the list.
         */
        public Object remove(int arg0) {
            DocumentNode removedNode = DocumentNode.this.getChildAt(arg0);
            DocumentNode.this.remove(arg0);
            return removedNode;
        }

        /**
         * Finds the object and removes it. Always returns true.
         */
        public boolean remove(Object arg0) {
            DocumentNode.this.remove((DocumentNode) arg0);
            return true;
        }

        /**
         * Removes all the objects in the supplied collection from the list.
         */
        public boolean removeAll(Collection arg0) {
            DocumentNode.this.removeAll(arg0);
            return true;
        }

        /**
         * Empties the vector.
         */
        public void removeAllElements() {
            DocumentNode.this.removeAll();
        }

        /**
         * Removes an element from the vector. Always returns true. This is
         * exactly the same as remove(Object obj).
         */
        public boolean removeElement(Object arg0) {
            DocumentNode.this.remove((DocumentNode) arg0);
            return true;
        }

        /**
         * Removes the object at a particular index. This is exactly the same as
         * remove(int index).
         */
        public void removeElementAt(int arg0) {
            DocumentNode.this.remove(arg0);
        }

        /**
         * Removes a listener from the list that's notified each time a change
         * to the data model occurs.
         */
        public void removeListDataListener(ListDataListener l) {
            DocumentNode.this.removeListDataListener(l);
        }

        /**
         * Removes a listener from the table that's notified each time a change
         * to the data model occurs.
         */
        public void removeTableModelListener(TableModelListener l) {
            DocumentNode.this.children.removeTableModelListener(l);
        }

        /**
         * Replaces all the children with the nodes in the supplied collection.
         */
        @SuppressWarnings("unchecked")
        public void replaceAll(Collection arg0) {
            DocumentNode[] newValues = DocumentNodeUtils.toDocumentNodeArray(arg0);
            DocumentNode.this.replaceAll(newValues, arg0.size());
        }

        /**
         * Replaces all the children with the given range of the supplied array
         * and returns true.
         */
        public boolean replaceAll(Object[] arg0, int arg1, int arg2) {
            // The range starts at arg1 and holds arg2 elements. Example: (a, 2, 3) takes a[2..4].
            // ArrayUtils.subarray clips an end past the array.
            Object[] subset = ArrayUtils.subarray(arg0, arg1, arg1 + arg2);

            replaceAll(Arrays.asList(subset));
            return true;
        }

        /**
         * Not supported.
         */
        public boolean retainAll(Collection arg0) {
            throw new UnsupportedOperationException("WatchableVectorView.retainAll not supported in WatchableVectorView");
        }

        public int search(Object arg0) {
            return DocumentNode.this.getIndex((DocumentNode) arg0);
        }

        /**
         * Not supported.
         */
        public Object set(int arg0, Object arg1) {
            throw new UnsupportedOperationException("WatchableVectorView.set not supported in WatchableVectorView");
        }

        /**
         * Not supported.
         */
        public void setElementAt(Object arg0, int arg1) {
            throw new UnsupportedOperationException("WatchableVectorView.setElementAt not supported in WatchableVectorView");
        }

        /**
         * Not supported.
         */
        public void setSize(int arg0) {
            throw new UnsupportedOperationException("WatchableVectorView.setSize not supported in WatchableVectorView");
        }

        /**
         * Pass through for WatchableVector.setTableModel
         */
        public void setTableModel(TableModel arg0) {
            DocumentNode.this.children.setTableModel(arg0);
        }

        /**
         * Returns the size of the list. This is the same as getSize().
         */
        public int size() {
            return DocumentNode.this.getChildCount();
        }

        public List subList(int arg0, int arg1) {
            throw new UnsupportedOperationException("WatchableVectorView.subList not supported in WatchableVectorView");
        }

        public Object[] toArray() {
            throw new UnsupportedOperationException("WatchableVectorView.toArray not supported in WatchableVectorView");
        }

        public Object[] toArray(Object[] arg0) {
            throw new UnsupportedOperationException("WatchableVectorView.toArray(Object[]) not supported in WatchableVectorView");
        }

        /**
         * Not supported.
         */
        public boolean toBack(Object[] obj) {
            throw new UnsupportedOperationException("WatchableVectorView.toBack not supported in WatchableVectorView");
        }

        /**
         * Not supported.
         */
        public boolean toFront(Object[] obj) {
            throw new UnsupportedOperationException("WatchableVectorView.toFront not supported in WatchableVectorView");
        }

        /**
         * Not supported.
         */
        public boolean toIndex(Object[] obj, int index) {
            throw new UnsupportedOperationException("WatchableVectorView.toIndex not supported in WatchableVectorView");
        }

        /**
         * Returns a simplified version of this class in the form of a String.
         */
        public String toString() {
            return "WatchableVectorView:" + DocumentNode.this.toString();
        }

        /**
         * Not supported.
         */
        public void trimToSize() {
            throw new UnsupportedOperationException("WatchableVectorView.trimToSize not supported in WatchableVectorView");
        }
    }
    private DocumentNode.WatchableVectorView watchableVectorView = null;

    /**
     * Returns a view of this DocumentNode as a java.util.List.
     *
     * @return A non-null WatchableVector object based on this object.
     */
    public synchronized DocumentNodeInterface.WatchableVectorView getWatchableVectorView() {
        // Views are created lazily and the getter is synchronized, so each node hands out a single
        // view instance.
        if (watchableVectorView == null) {
            watchableVectorView = new WatchableVectorView();
        }
        return watchableVectorView;
    }
    private DocumentNode.TreeNodeView treeNodeView = null;

    /**
     * Returns a view of this DocumentNode as a TreeNode.
     *
     * @return A non-null TreeNodeView object based on this object.
     */
    public synchronized DocumentNode.TreeNodeView getTreeNodeView() {
        if (treeNodeView == null) {
            treeNodeView = new TreeNodeView();
        }
        return treeNodeView;
    }
    private DocumentNode.ListModelView listModelView = null;

    /**
     * Property name fired when the hiding children state changes.
     */
    public static final String HIDING_CHILDREN_PROPERTY = "hiding children property";

    /**
     * Transient key on the root node holding the highest ID handed out.
     */
    public static final String MAX_ID_KEY = "max_id";

    /**
     * Returns a view of this DocumentNode as a ListModel.
     *
     * @return A non-null ListModelView object based on this object.
     */
    public synchronized DocumentNode.ListModelView getListModelView() {
        if (listModelView == null) {
            listModelView = new ListModelView();
        }
        return listModelView;
    }

    /**
     * An object used to store and restore the state of the tree.  This includes
     * the selected and expanded state of nodes.
     */
    public class TreeState implements DocumentNodeInterface.TreeState {

        IDNode root;

        /**
         * Inner class.  Represents one node in the state object.
         */
        class IDNode extends DefaultMutableTreeNode {

            public static final long serialVersionUID = -123511113L;

            long id;
            boolean selected = false;
            boolean expanded = false;

            /**
             * Constructor for the IDNode object
             *
             * @param n
             * @param t
             * @param root the root node for the tree associated with the
             * JTree this object will be restored into
             */
            public IDNode(DocumentNode n, JTree t, DocumentNode root) {
                // This records the ID, creating one if the node had none, then recurses into
                // children. Paths are taken relative to the JTree's root node, not to the snapshot
                // root.
                this.id = n.getID();

                for (int i = 0; i < n.getChildCount(); i++) {
                    DocumentNode c = n.getChildAt(i);
                    IDNode child = new IDNode(c, t, root);
                    add(child);
                }

                if (t != null) {
                    TreePath p = TreePosition.getPath(n, root);
                    selected = t.isPathSelected(p);
                    expanded = t.isExpanded(p);
                }
            }

            /**
             * Prints this node and its descendants for debugging.
             *
             * @param offset the indentation prefix
             * @param out the stream to print to
             */
            public void debug(String offset, PrintStream out) {
                out.println(offset + " id=" + id + " s=" + selected + " e=" + expanded);
                offset = offset + "\t";
                for (int i = 0; i < getChildCount(); i++) {
                    IDNode n = (IDNode) getChildAt(i);
                    n.debug(offset, out);
                }
            }

            @Override
            public String toString() {
                return "IDNode[id=" + id + " selected=" + selected + " expanded=" + expanded + "]";
            }
        } // End of the IDNode class

        /**
         * Constructor for the TreeState object.  If you don't provide a tree
         * the state of the selected and expanded nodes will be lost.
         *
         * @param root
         * @param t
         */
        public TreeState(DocumentNode root, JTree t) {
            DocumentNode treeRoot = root;
            if (t != null) {
                // With a tree given, the model must be a DefaultTreeModel whose root is a
                // TreeNodeView, or these casts throw ClassCastException.
                TreeNodeView treeRootTreeNode = (TreeNodeView) ((DefaultTreeModel) t.getModel()).getRoot();
                treeRoot = treeRootTreeNode.getDocumentNode();
            }
            this.root = new IDNode(root, t, treeRoot);
        }

        /**
         * A node that is both expanded and selected is looked up in the document only once.
         */
        private void identify(DocumentNode root, IDNode i, Vector selectedList, Vector expandedList) {
            DocumentNode n = null;
            if (i.expanded) {
                n = root.getDocument().getObjectID(i.id);
                expandedList.add(n);
            }
            if (i.selected) {
                if (n == null) {
                    n = root.getDocument().getObjectID(i.id);
                }
                selectedList.add(n);
            }
            for (int ctr = 0; ctr < i.getChildCount(); ctr++) {
                IDNode c = (IDNode) i.getChildAt(ctr);
                identify(root, c, selectedList, expandedList);
            }
        }

        private void loadTable(DocumentNode n, Hashtable t) {
            t.put(new Long(n.getID()), n);

            for (int ctr = 0; ctr < n.getChildCount(); ctr++) {
                DocumentNode c = n.getChildAt(ctr);
                loadTable(c, t);
            }
        }

        /**
         * This rebuilds n's children in the recorded order. Every recorded child ID must still be
         * in the table, or both trees are printed and an exception is thrown. Children added after
         * the snapshot are not listed, so replaceAll detaches them.
         */
        private void match(DocumentNode n, IDNode i, Hashtable t,
                Vector selectedList, Vector expandedList,
                DefaultTreeModel treeModel) {
            if (i == null) {
                throw new NullPointerException();
            }
            if (n == null) {
                throw new NullPointerException();
            }
            if (i.id != n.getID()) {
                throw new IllegalArgumentException("The id's don't match.  n.getID()=" + n.getID() + " i.id=" + i.id);
            }
            if (i.expanded) {
                expandedList.add(n);
            }
            if (i.selected) {
                selectedList.add(n);
            }

            DocumentNode d;
            Vector nodes = new Vector();
            for (int index = 0; index < i.getChildCount(); index++) {
                IDNode c = (IDNode) i.getChildAt(index);
                d = (DocumentNode) t.get(new Long(c.id));
                if (d == null) {
                    TreePosition.println(DocumentNode.this.getDocument(), System.err);
                    TreePosition.println(treeModel.getRoot(), System.err);
                    throw new NullPointerException("The id " + c.id + " was not found.");
                }
                nodes.add(d);
            }
            DocumentNode[] newArray = (DocumentNode[]) nodes.toArray(new DocumentNode[nodes.size()]);
            n.replaceAll(newArray, newArray.length, treeModel);

            for (int ctr = 0; ctr < i.getChildCount(); ctr++) {
                IDNode idChild = (IDNode) i.getChildAt(ctr);
                DocumentNode docChild = n.getChildAt(ctr);
                // This tries to give the child back its recorded ID. If another node holds that
                // ID, the child keeps its current one.
                docChild.requestID(idChild.id);
                if (docChild == null) {
                    TreePosition.println(n, System.err);
                    throw new NullPointerException("No match found for child " + ctr + " (n.id=" + n.getID() + ")");
                }

                match(docChild, idChild, t, selectedList, expandedList, treeModel);
            }
        }

        /**
         * Recursively restores the order for the document.
         *
         * @param root
         */
        public void restore(DocumentNode root) {
            restore(root, null, true, false, false);
        }

        /**
         * Recursively restores the order for the document.
         *
         * @param root
         * @param t If you want to restore the selected and expanded state of
         * the tree you'll need to provide a tree to restore into.
         */
        public void restore(DocumentNode root, JTree t) {
            restore(root, t, true, true, true);
        }

        /**
         * Recursively restores the order for the document.
         *
         * @param root
         * @param t If you want to restore the selected and expanded state of
         * the tree you'll need to provide a tree to restore into.
         */
        public void restore(DocumentNode root, JTree t,
                boolean order, boolean selectedState, boolean expandedState) {
            Vector selectedList = new Vector();
            Vector expandedList = new Vector();
            if (order) {
                Hashtable hashtable = new Hashtable();
                // The table covers the whole document from its root, not just this subtree, so
                // recorded nodes that moved under other parents are still found.
                loadTable(root.getDocument().getRoot(), hashtable);

                // Now restore the order and identify the objects
                DocumentNode n = root;
                IDNode i = this.root;
                DefaultTreeModel treeModel = null;
                if (t != null) {
                    treeModel = (DefaultTreeModel) t.getModel();
                }
                try {
                    match(n, i, hashtable, selectedList, expandedList, treeModel);
                } catch (RuntimeException e) {
                    i.debug("", System.err);
                    throw e;
                }
            } else {
                IDNode i = this.root;
                identify(root, i, selectedList, expandedList);
            }

            // Remember to propagate this information to the tree.
            if (t != null) {
                DocumentNode treeRootNode = root;
                TreeNodeView treeRootTreeNode = (TreeNodeView) (t.getModel().getRoot());
                treeRootNode = treeRootTreeNode.getDocumentNode();
                if (order) {
                    ((DefaultTreeModel) t.getModel()).nodeStructureChanged(root.getTreeNodeView());
                }

                if (expandedState) {
                    // Expanded paths that were not recorded are collapsed first, then every
                    // recorded path is expanded. getExpandedDescendants may return null, which is
                    // checked.
                    Enumeration en = t.getExpandedDescendants(TreePosition.getPath(treeRootNode, treeRootNode));
                    while (en != null && en.hasMoreElements()) {
                        TreePath path = (TreePath) en.nextElement();
                        if (!expandedList.contains(path.getLastPathComponent())) {
                            t.collapsePath(path);
                        }
                    }

                    for (int index = 0; index < expandedList.size(); index++) {
                        TreePath path = TreePosition.getPath((DocumentNode) expandedList.get(index), treeRootNode);
                        t.expandPath(path);
                    }
                }

                if (selectedState) {
                    // The selection is replaced outright by the recorded nodes, and an empty list
                    // clears it.
                    TreePath[] list = new TreePath[selectedList.size()];
                    for (int index = 0; index < selectedList.size(); index++) {
                        list[index] = TreePosition.getPath((DocumentNode) selectedList.get(index), treeRootNode);
                    }
                    t.getSelectionModel().setSelectionPaths(list);
                }
            }
        }
    }

    /**
     * Calls visit on this DocumentNode and every child DocumentNode.
     *
     * @param visitor A visitor to use.
     * @return True if every visitation returned true.
     */
    public boolean accept(Visitor visitor) {
        // This visits in pre-order. Once any visit returns false, no further nodes are visited and
        // false is returned.
        boolean continueVisiting = visitor.visit(this);
        Iterator iter = children.iterator();
        while (continueVisiting && iter.hasNext()) {
            DocumentNode child = (DocumentNode) iter.next();

            continueVisiting = continueVisiting && child.accept(visitor);
        }
        return continueVisiting;
    }

    /**
     * A utility method for objects that extend this object.  Copies the
     * attribute values of the source node into this node.  The ID of the
     * source is only copied when the source belongs to a different document.
     *
     * @param s object to read values from
     * @param proofIDs not used by this implementation
     * @param cloneRecognizedValues true if values with known meaning are
     * cloned rather than shared
     */
    public void assignValues(DocumentNode s, boolean proofIDs, boolean cloneRecognizedValues) {
        if (s == this) {
            return;
        }

        attributes.assignValues(s.attributes, cloneRecognizedValues);

        // The ID is copied only across documents, because copying it within one document would
        // make two nodes claim the same ID.
        if (s.getDocument() != this.getDocument() && s.id != -1) {
            setID(s.id);
        }
        if (s instanceof DocumentNode) {
            setHidingChildrenInTreeNodeView(s.hideChildrenInTreeNodeView);
        }
    }

    /**
     * Fires a property change through the attributes object.
     */
    protected void firePropertyChanged(String property, Object oldValue, Object newValue) {
        attributes.firePropertyChanged(property, oldValue, newValue);
    }
    /**
     * This holds the threads whose list events are muted. It is shared by all nodes, so a
     * reservation mutes child-vector events for every node touched on that thread, not just this
     * one. Vector allows duplicates, so each add must be matched by exactly one remove.
     */
    private static Vector reservedThreads = new Vector();

    /**
     * Attribute key for the user object.
     */
    public final static String USER_OBJECT = "USER OBJECT";
    private final static float version = 1.0f;

    /**
     * Attribute key for the name of a node.
     */
    public final static String NAME_KEY = "name";

    /**
     * Reads a series of keys from the reader into the destination map.
     *
     * @param reader
     * @param resources
     * @param destination
     */
    public static void loadKeys(StaxDocumentReader reader, Map resources, Map destination) {
        DocumentAttributes.loadKeys(reader, resources, destination);
    }

    /**
     * Write the contents of a Vector to the standard output.
     *
     * @param v
     */
    protected static void println(Vector v) {
        System.out.println("** Vector Elements:");
        for (int ctr = 0; ctr < v.size(); ctr++) {
            if (v.get(ctr) != null) {
                // Entries are numbered from 1.
                System.out.println("\t+ " + (ctr + 1) + ": " + v.get(ctr).getClass().getName());
            } else {
                System.out.println("\t+ " + (ctr + 1) + ": null");
            }
        }
    }

    private static void println(DocumentNode n, String offset) {
        String extra = "";
        if (n.hideChildrenInTreeNodeView) {
            extra = " (hiding children)";
        }

        System.err.println(offset + ": " + n.getID() + " (" + n.getClass().getName() + ") " + n.toString() + extra);
        for (int ctr = 0; ctr < n.getChildCount(); ctr++) {
            DocumentNode child = n.getChildAt(ctr);
            println(child, offset + "\t");
        }
    }

    /**
     * Stores the children in this node.
     */
    private WatchableVector children = new WatchableVector();

    /**
     * Stores with the node a hint of whether or not it's children should be
     * hidden in a JTree view.
     */
    private boolean hideChildrenInTreeNodeView = false;
    /**
     * Records the parent of this object.
     */
    private DocumentNode parent = null;

    /**
     * Constructor should only be used internally by DocumentNode and subclasses.
     */
    protected DocumentNode() {
        this.id = -1;
        attachListDataListener();
    }

    /**
     * Adds a child node to the end of the list of children
     *
     * @param node
     */
    public final void add(DocumentNode node) {
        insert(node, getChildCount());
    }

    /**
     * Adds the collection of objects into the location provided. This method
     * also calls setParent(this) to ensure that the parent relationship is up
     * to date. Also note that the objects provided MUST be instances of
     * DocumentNode or an exception will be thrown.
     *
     * @param index the location to put the objects in, or -1 to append them.
     * @param c
     */
    @SuppressWarnings("unchecked")
    public void addAll(int index, Collection c) {
        DocumentNodeUtils.guaranteeUniqueIDs(c, getDocument());
        Iterator iter = c.iterator();

        while (iter.hasNext()) {
            DocumentNode child = (DocumentNode) iter.next();
            child.setParent(this);
        }

        // An index of -1 appends. Parents are set before the vector changes so the change event's
        // checkParents() passes.
        if (index == -1) {
            children.addAll(c);
        } else {
            children.addAll(index, c);
        }

        // This renumbers any duplicate or missing IDs across the whole document after the new
        // nodes join.
        proofID(getDocument());
    }

    /**
     * This bridges the child vector's events to this node's own listeners. Each event first
     * verifies the whole subtree with checkParents(), then re-fires with this node as source. Any
     * thread listed in reservedThreads gets no check and no event; this is how the move methods
     * batch several steps into one notification.
     */
    private void attachListDataListener() {
        listDataListener = new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                // The Thread object itself is the key, so a reservation only mutes events raised
                // on the thread that made it.
                Object key = Thread.currentThread();
                if (reservedThreads.contains(key)) {
                    return;
                }

                checkParents();

                fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, e.getIndex0(), e.getIndex1());
            }

            public void intervalAdded(ListDataEvent e) {
                Object key = Thread.currentThread();
                if (reservedThreads.contains(key)) {
                    return;
                }

                checkParents();

                fireListDataEvent(ListDataEvent.INTERVAL_ADDED, e.getIndex0(), e.getIndex1());
            }

            public void intervalRemoved(ListDataEvent e) {
                // The current thread object itself is used as the key, since
                // thread names are not guaranteed to be unique.
                Object key = Thread.currentThread();
                if (reservedThreads.contains(key)) {
                    return;
                }

                checkParents();

                fireListDataEvent(ListDataEvent.INTERVAL_REMOVED, e.getIndex0(), e.getIndex1());
            }
        };
        children.addListDataListener(listDataListener);
    }

    /**
     * Adds a listener that's notified each time a change to the data model
     * occurs. This is in addition to the listeners associated directly with the
     * underlying data model.
     * <p>
     * This is a method in the ListModel interface.
     *
     * @param l the <code>ListDataListener</code> to be added
     */
    public void addListDataListener(ListDataListener l) {
        if (listDataListeners == null) {
            listDataListeners = new Vector();
        }
        listDataListeners.add(l);
    }

    /**
     * Forwards the cache call to every child.
     */
    public void cache() {
        for (int index = 0; index < getChildCount(); index++) {
            DocumentNode n = getChildAt(index);

            if (n != null) {
                n.cache();
            }
        }
    }

    /**
     * Determines if this DocumentNode can have children
     */
    public boolean canAcceptChild(DocumentNode child) {
        return getAllowsChildren();
    }

    /**
     * Determines if it's valid or not to move down the requested objects.
     *
     * @param obj the list of objects tested for validity
     * @return true if at least one of the objects in the list can be moved down
     */
    public boolean canMoveDown(DocumentNode[] obj) {
        // The result is true when any selected child is out of the packed position at the start of
        // the list. Example: selected children at 0 and 1 give false, while 0 and 2 give true.
        // This matches moveDown, which lowers indexes.
        DocumentNode[] n = isolateChildren(obj);
        n = sortChildren(n);

        boolean valid = false;
        int countUp = 0;
        for (int index = 0; index < n.length; index++) {
            if (getIndex(n[index]) != countUp) {
                valid = true;
            }
            countUp++;
        }
        return valid;
    }

    /**
     * Determines if it's valid or not to move up the requested objects.
     *
     * @param obj the list of objects tested for validity
     * @return true if at least one of the objects in the list can be moved up
     */
    public boolean canMoveUp(DocumentNode[] obj) {
        // This is the mirror of canMoveDown. The result is true unless the selection is packed at
        // the end. Example: with 5 children, a selection at 3 and 4 gives false, while 2 and 4
        // gives true.
        DocumentNode[] n = isolateChildren(obj);
        n = sortChildren(n);

        boolean valid = false;
        int countDown = getChildCount() - 1;

        for (int index = n.length - 1; index >= 0; index--) {
            if (getIndex(n[index]) != countDown) {
                valid = true;
            }
            countDown--;
        }
        return valid;
    }

    /**
     * Utility method.  Verifies that every descendant has the right parent and
     * document.
     */
    private void checkParents() {
        for (int index = 0; index < getChildCount(); index++) {
            DocumentNode child = getChildAt(index);
            if (child.getParent() != this) {
                // A severe error occurred.  This object is not the parent of the child.
                (new Exception()).printStackTrace();
                throw new RuntimeException("Invalid parents in DocumentNode.checkParents");
            }

            if (child.getDocument() != this.getDocument()) {
                // Another severe problem occurred.  The child is not in the same
                // document as the parent.
                System.out.println("parent:");
                printTree();
                System.out.println("child:");
                child.printTree();
                (new Exception()).printStackTrace();
                throw new RuntimeException("Invalid documents in DocumentNode.checkParents");
            }

            child.checkParents();
        }
    }

    public abstract DocumentNode cloneNode();

    /**
     * Tests the argument to determine if it descends from this node.
     *
     * @param n
     * @return
     */
    public boolean isAncestorOf(DocumentNode n) {
        if (n == null) {
            return false;
        }
        return n.isDescendantOf(this);
    }

    /**
     * Records the state of the tree.  If a tree is supplied, the selected and
     * expanded state is recorded as well.
     *
     * @return The snapshot of the state of the tree as of the time that this
     * method is called.
     */
    public DocumentNode.TreeState createTreeState(JTree tree) {
        return (new TreeState(this, tree));
    }

    /**
     * Passes the resolver to every child.
     */
    public void resolveFiles(FileResolver resolver) {
        for (int index = 0; index < getChildCount(); index++) {
            DocumentNode child = getChildAt(index);

            child.resolveFiles(resolver);
        }
    }

    /**
     * Checks the content of the internal attributes object, the children
     * nodes, the parent and the user object and compares them to the target
     * node.
     */
    public boolean superequals(Object obj) {
        if (!(obj instanceof DocumentNode)) {
            return false;
        }

        if (!attributes.valuesEqual(((DocumentNode) obj).attributes, false)) {
            return false;
        }

        DocumentNode dn = (DocumentNode) obj;

        if (dn.getChildCount() != this.getChildCount()) {
            return false;
        }

        for (int index = 0; index < this.getChildCount(); index++) {
            if (ObjectUtils.equals(this.getChildAt(index), dn.getChildAt(index))) {
                continue;
            } else {
                return false;
            }
        }

        // Compare the parents.
        if (!((this.getParent() == dn.getParent()))) {
            // Parents must be the very same object, while children are compared with equals.
            return false;
        }

        // Compare user objects.
        if (!ObjectUtils.equals(this.getUserObject(), dn.getUserObject())) {
            return false;
        }

        return true;
    }

    /**
     * This is a debug walk that prints the path to every DocumentNode nested in maps and lists
     * under the value.
     */
    private void findNodes(String src, Object value) {
        if (value instanceof DocumentNode) {
            System.out.println(src + " -> " + value.getClass().getName());
        } else if (value instanceof Map) {
            Map m = (Map) value;
            Iterator i = m.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                Object k = entry.getKey();
                Object childValue = entry.getValue();
                findNodes(src + " ... \"" + k + "\"", childValue);
            }
        } else if (value instanceof List) {
            Iterator i = ((List) value).iterator();
            int ctr = 0;
            while (i.hasNext()) {
                Object k = i.next();
                findNodes(src + " (list[" + ctr + "]", k);
                ctr++;
            }
        }

    }

    /**
     * Generate events for the listeners of this class.
     * <p/>
     * @param eventType the type of event
     * <ul>
     * <li>ListDataEvent.CONTENTS_CHANGED
     * <li>ListDataEvent.INTERVAL_ADDED
     * <li>ListDataEvent.INTERVAL_REMOVED
     * </ul>
     *
     * @param index0 the first index
     * @param index1 the second index
     */
    protected void fireListDataEvent(int eventType, int index0, int index1) {
        if (listDataListeners == null) {
            return;
        }
        // Each listener gets its own event with this node as source. Any exception, including the
        // one for an unknown type, is printed per listener and never reaches the caller. With no
        // listeners registered, nothing happens.
        for (int index = 0; index < listDataListeners.size(); index++) {
            try {
                if (eventType == ListDataEvent.CONTENTS_CHANGED) {
                    ((ListDataListener) listDataListeners.get(index)).contentsChanged(new ListDataEvent(this, eventType, index0, index1));
                } else if (eventType == ListDataEvent.INTERVAL_ADDED) {
                    ((ListDataListener) listDataListeners.get(index)).intervalAdded(new ListDataEvent(this, eventType, index0, index1));
                } else if (eventType == ListDataEvent.INTERVAL_REMOVED) {
                    ((ListDataListener) listDataListeners.get(index)).intervalRemoved(new ListDataEvent(this, eventType, index0, index1));
                } else {
                    throw new IllegalArgumentException("Illegal type value.  It should be one of the 3 constant values in ListDataEvent: CONTENTS_CHANGED, INTERVAL_ADDED, or INTERVAL_REMOVED.");
                }
            } catch (Exception e) {
                // Exceptions from one listener must not stop the others.
                e.printStackTrace();
            }
        }
    }

    public abstract boolean getAllowsChildren();

    /**
     * Gets the vector containing all of the children of this object.
     */
    private WatchableVector getChildVector() {
        return children;
    }

    /**
     * Returns an array of the DocumentNodes in this object.
     */
    public DocumentNode[] getChildArray() {
        // A new array is built on each call, so callers may change the children while iterating
        // it.
        return DocumentNodeUtils.toDocumentNodeArray(children);
    }

    /**
     * Returns the child at the given location. If the index is incorrect, a
     * null pointer is returned.
     */
    public DocumentNode getChildAt(int index) {
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return (DocumentNode) children.get(index);
    }

    /**
     * Returns the actual modifiable vector containing all of the children of
     * this object.
     */
    public WatchableVector getModifiableChildVector() {
        // Changes made through this live vector skip the checks in insert, though its change
        // events still reach the listener bridge.
        return children;
    }

    /**
     * Get the DocumentNode creator revision
     * <p/>
     * @return the estimated version of the creator document
     */
    public float getCreator() {
        String s = (String) attributes.getValue("creator");
        if (s == null) {
            return 0.0f;
        }
        try {
            // Only the last space-separated word is used, minus a leading 'v'. For example "Editor
            // v2.5" gives 2.5. An empty word or unparsable text gives 0.0.
            s = s.substring(s.lastIndexOf(" ") + 1).trim();
            if (s.charAt(0) == 'v') {
                s = s.substring(1);
            }
            return Float.parseFloat(s);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * Important: Make certain to call the extending class's
     * super.assignValues(v) method to insure that all of the values in the
     * extending class's hook are also set.
     *
     * @param v
     */
    protected void assignValues(DocumentNode v, boolean cloneRecognizedValues) {
        assignValues(v, true, cloneRecognizedValues);
    }

    /**
     * Remove a bean change listener from this object. Note: DocumentNode
     * fires if the attribute keys are added, altered or removed.
     *
     * @param l
     */
    synchronized public void removePropertyChangeListener(PropertyChangeListener l) {
        if (attributePropertyChangeDelegate != null) {
            attributePropertyChangeDelegate.removePropertyChangeListener(l);
        }
    }

    /**
     * The ID key is used to uniquely reference a member of the document
     * instance of this object.
     */
    protected final static String ID_KEY = "id";
    private long id = -1;

    /**
     * Every node has a unique ID associated with it. This ID is meant to be
     * read only to anyone other than the DOM engine.  When you access the ID
     * for the first time, a unique ID number will be allocated at that time.
     *
     * @return A unique ID number for this object.
     * @see getUniqueID()
     */
    public long getID() {
        // The value -1 means not yet known. The "id" attribute is checked before a new ID is
        // generated, so IDs loaded from a file win over fresh ones.
        if (id == -1) {
            Long storedID = (Long) attributes.getValue("id");
            if (storedID == null) {
                setID(DocumentNodeUtils.generateUniqueID(document, null));
            } else {
                id = storedID.longValue();
            }
        }
        return id;
    }

    /**
     * Sets the ID value for this DocumentNode.  This method should normally
     * only be called internally.
     */
    protected void setID(long newID) {
        // The document indexes nodes by ID. The node must be released under its old ID before the
        // change and acquired again under the new one, or the registry keeps a stale entry.
        if (document != null) {
            document.releaseDocumentNode(this);
        }
        this.id = newID;
        attributes.setValue("id", new Long(this.id));
        if (document != null) {
            document.acquireDocumentNode(this);
        }
    }
    /**
     * Manages the registered listeners for this class.
     */
    PropertyChangeSupport attributePropertyChangeDelegate = null;
    private DomDocument document;
    private ListDataListener listDataListener;

    /**
     * Add a bean change listener to this object. Note: DocumentNode
     * fires if the attribute keys are added, altered or removed.
     *
     * @param l
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        if (attributePropertyChangeDelegate == null) {
            attachPropertyChangeDelegate();
        }
        attributePropertyChangeDelegate.addPropertyChangeListener(l);
    }

    private void attachPropertyChangeDelegate() {
        attributePropertyChangeDelegate = new PropertyChangeSupport(this);
        attributes.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Attribute events are re-issued with this node as source, keeping the propagation
                // ID.
                PropertyChangeEvent copiedEvent = new PropertyChangeEvent(DocumentNode.this, e.getPropertyName(), e.getOldValue(), e.getNewValue());
                copiedEvent.setPropagationId(e.getPropagationId());
                attributePropertyChangeDelegate.firePropertyChange(copiedEvent);
            }
        });
    }

    /**
     * Returns the attribute entries whose keys belong to the family of the
     * given key prefix.
     *
     * @param key
     */
    public Hashtable getFamily(String key) {
        return attributes.getFamily(key);
    }

    /**
     * Returns the name of this node.
     *
     * @return
     */
    public String getName() {
        return attributes.getName();
    }

    /**
     * An indicator property that will be honored in the JTree representation of
     * this node.
     *
     * @return true if the node is indicated
     */
    public boolean isIndicated() {
        return attributes.isIndicated();
    }

    /**
     * Implements a Selectable interface for the this object. This is a
     * convenience method only.
     */
    public boolean isSelected() {
        return attributes.isSelected();
    }

    /**
     * Sets the indicator property of this node.
     */
    public void setIndicated(boolean b) {
        attributes.setIndicated(b);
    }

    /**
     * Implements a Selectable interface for the this object. This is a
     * convenience method only.
     */
    public void setSelected(boolean b) {
        attributes.setSelected(b);
    }

    /**
     * Gets the index of the given child.
     *
     * @param child
     * @return -1 if nothing found
     */
    public int getIndex(DocumentNode child) {
        for (int index = 0; index < getChildCount(); index++) {
            DocumentNode node = getChildAt(index);
            // Children are matched by identity, not equals.
            if (node == child) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Gets a pointer to the parent tag.
     */
    public DocumentNode getParent() {
        return parent;
    }

    /**
     * Gets the child count, a convenience method for the JTree class.
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Retrieves the most logical document associated with this document node.
     * If this node has neither a document nor a parent, a new document with
     * this node as its root is created.
     *
     * @return The document that object is from.
     */
    public DomDocument getDocument() {
        // The document is resolved lazily, inherited from the parent or else created with this
        // node as root. It is then cached, so a later reparent only takes effect through
        // setDocument.
        if (document == null) {
            if (parent != null) {
                document = parent.getDocument();
            } else {
                document = new DomDocument(this);
            }
        }
        return document;
    }

    /**
     * Sets the document associated with this document node. All child document
     * nodes are automatically updated when this is called.
     *
     * @param doc The document to use.
     */
    public void setDocument(final DomDocument doc) {
        DocumentNodeInterface.Visitor documentSetter = new DocumentNodeInterface.Visitor() {

            // Nodes already in doc are skipped, but their children are still visited, since visit
            // always returns true. A duplicate ID throws after ancestors have already been moved
            // to the new document.
            public boolean visit(DocumentNode node) {
                if (node.document == doc) {
                    return true;
                }

                if (node.document != null) {
                    node.document.releaseDocumentNode(node);
                }

                if (doc != null) {
                    if (!doc.acquireDocumentNode(node)) {
                        throw new IllegalArgumentException("Document cannot accept DocumentNode with duplicate ID");
                    }
                }
                node.document = doc;

                return true;
            }
        };

        accept(documentSetter);
    }

    /**
     * Returns the tree indexes for this node starting with the top parent and
     * working down to this particular node. The number of elements in the array
     * should be the same as the indent level for the node.
     *
     * @return The actual node tree position
     */
    public int[] getTreePosition() {
        return getTreePosition(true);
    }

    /**
     * Returns the tree indexes for this node starting with the top parent and
     * working down to this particular node. The number of elements in the array
     * should be the same as the indent level for the node.
     *
     * @param throwExceptionIfParentUnhappy if this is true, an exception is
     * thrown if the parent does not record this object as a child.
     * @return The actual node tree position
     */
    public int[] getTreePosition(boolean throwExceptionIfParentUnhappy) {
        // The first pass counts the depth so the array can be filled from its end in the second
        // pass. Example: the third child of the root's first child gives [0, 2]. The root gives an
        // empty array. With the flag false, a missing link is stored as -1.
        int distance = 0;
        DocumentNode t = this;
        while (t.getParent() != null) {
            distance++;
            t = t.getParent();
        }

        int[] p = new int[distance];
        t = this;
        int ctr = 0;
        while (t.getParent() != null) {
            DocumentNode parent = t.getParent();
            int i = parent.getIndex(t);
            if (i == -1 && throwExceptionIfParentUnhappy) {
                throw new RuntimeException("A node lost track of its parent.");
            }
            p[p.length - 1 - ctr] = i;
            t = parent;
            ctr++;
        }
        return p;
    }

    /**
     * Gets the user object of this node, or null if none is set.
     */
    public Object getUserObject() {
        return attributes.getValue(USER_OBJECT);
    }

    /**
     * Returns a string representing the XML Object Type. This should be a
     * discrete string used to differentiate this XML object from all other
     * objects.
     *
     * @return The XMLObjectType from this object
     */
    public abstract String getXMLObjectType();

    /**
     * This is a pre-order walk that fills the table for proofID and returns the largest ID in the
     * subtree, or -1 if none is found. Each node's ID is fetched with getID(), which may allocate
     * one.
     */
    private long index(Hashtable t, DocumentNode root) {
        long oldID = getID();
        long max = -1;
        Object key;
        if (oldID != -1) {
            max = oldID;
            key = new Long(oldID);
        } else {
            key = "null key";
        }
        Object existing = t.get(key);
        if (existing == null) {
            t.put(key, this);
        } else {
            if (existing instanceof Vector) {
                ((Vector) existing).add(this);
            } else {
                Vector v = new Vector();
                v.add(existing);
                v.add(this);
                t.put(key, v);
            }
        }

        for (int index = 0; index < getChildCount(); index++) {
            DocumentNode n = getChildAt(index);
            long childMax = n.index(t, root);
            if (childMax > max) {
                max = childMax;
            }
        }

        return max;
    }

    /**
     * Given a child, adds a new child to the end of the list of children
     *
     * @param child
     */
    public final void insert(DocumentNode child) {
        insert(child, getChildCount());
    }

    /**
     * Given a child, inserts it into the list of tags
     */
    public void insert(DocumentNode child, int index) {
        DocumentNodeUtils.guaranteeUniqueID(child, getDocument());

        if (child == null) {
            throw new NullPointerException("Cannot add a null child.");
        }
        if (!canAcceptChild(child)) {
            if (!getAllowsChildren()) {
                throw new RuntimeException("This object does not allow children.");
            } else {
                System.err.println("Illegal attempt to add the the following object (a " + child.getClass().getName() + "):\n\t" + child);
                throw new IllegalArgumentException("Illegal attempt to add a child to this node that is not supported.");
            }
        }
        // index == size is allowed and appends.
        if (index > children.size()) {
            throw new ArrayIndexOutOfBoundsException("The list only had " + children.size() + " elements, and a request was made to insert an item at the index of " + index + ".");
        }

        child.setParent(this);
        // Insertion comes only after setParent(this) on the line above. The insert fires
        // intervalAdded, whose listener runs checkParents(), and that throws unless every child
        // already reports this node as its parent.
        children.insertElementAt(child, index);
    }

    /**
     * Gets the desired ancestor (a parent who is an instance of the desired
     * class).
     *
     * @param c A class (probably an interface or non final class) to search the
     * parent tree for.
     * @return Null if no parent is found of the desired type, the nearest parent
     * instance of the desired object otherwise.
     */
    public DocumentNode getAncestor(Class c) {
        for (DocumentNode t = getParent(); t != null; t = t.getParent()) {
            if (c.isInstance(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Determines if this DocumentNode is a descendant of any ancestor of type
     * c.
     */
    public boolean isDescendantOf(Class c) {
        return (getAncestor(c) == null) ? false : true;
    }

    /**
     * Determines if this DocumentNode is a descendant of the given node.
     */
    public boolean isDescendantOf(DocumentNode node) {
        // Nodes in different documents can't be related.
        if (node.getDocument() != this.getDocument()) {
            return false;
        }

        // This test is strict: a node is not its own descendant.
        for (DocumentNode parent = this.getParent(); (parent != null); parent = parent.getParent()) {
            if (parent == node) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the children should be hidden in a TreeNodeView.
     * <p/>
     * @return True if the children should be hidden in a TreeNodeView.  False
     * otherwise.
     */
    protected boolean isHidingChildrenInTreeNodeView() {
        return hideChildrenInTreeNodeView;
    }

    /**
     * Determines if this DocumentNode has no children.
     *
     * @return True if the object has no children.
     */
    public boolean isLeaf() {
        return (getChildCount() == 0);
    }

    /**
     * Takes an array of objects and determines which are children of this object
     * and only return the objects that are children.
     *
     * @param objects the list to isolate
     * @return the isolated children of the objects
     */
    public DocumentNode[] isolateChildren(Object[] objects) {
        // The array is copied into an ArrayList because the list from Arrays.asList cannot remove
        // elements. The caller's array stays unchanged.
        List toFilter = new ArrayList(Arrays.asList(objects));

        CollectionUtils.filter(toFilter, new DocumentNodeUtils.IsChildOfPredicate(this));

        return DocumentNodeUtils.toDocumentNodeArray(toFilter);
    }

    /**
     * Selects only the objects that are children of this node. These will be
     * returned as a sorted array.
     *
     * @param obj the objects to isolate
     * @return The children among the objects provided, sorted by tree position.
     */
    public DocumentNode[] isolateSortedChildren(Object[] obj) {
        return sortChildren(isolateChildren(obj));
    }

    /**
     * Determines if this node is the parent of anything selected.
     *
     * @return True if a descendant of this node is selected.
     */
    public boolean isParentOfSelected() {
        // This searches depth-first and stops at the first selected descendant. This node's own
        // selection is not counted.
        for (int index = 0; index < getChildCount(); index++) {
            Object o = getChildAt(index);
            if (o instanceof DocumentNode) {
                DocumentNode t = (DocumentNode) o;
                if (t.isSelected()) {
                    return true;
                } else if (t.isParentOfSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines if a setName call will work when called (returns true) on this
     * object.
     */
    public boolean isRenameable() {
        return true;
    }

    /**
     * Reads a series of keys from an XML tag into the destination map.
     *
     * @param tag
     * @param resources
     * @param destination
     */
    public static void loadKeys(XMLTag tag, Map resources, Map destination) {
        // Keys and values are sibling tags read in pairs. The loop index advances once more inside
        // the body to reach the value.
        for (int index = 0; index < tag.getTagCount(); index++) {
            XMLTag child = tag.getTag(index);

            if (child.getName().equalsIgnoreCase("key")) {
                String keyName = child.getValue();

                index++;
                if (index >= tag.getTagCount()) {
                    System.err.println("There was a dangling key \"" + keyName + "\" with no value following it.");
                    continue;
                }
                child = tag.getTag(index);

                if (child.getName().equalsIgnoreCase("key")) {
                    System.err.println("There were two keys in a row in the XML data structure.  The first key \"" + keyName + "\" will be ignored.");
                    // The index steps back so the second key is read as a key on the next pass.
                    // Only the first key is dropped.
                    index--;
                    continue;
                } else if (child.getName().equalsIgnoreCase("child")) {
                    // A key followed by a child tag is skipped together with that child.
                    continue;
                }

                try {
                    Object obj = XMLUtils.decode(child, resources);
                    if (obj != null) {
                        if (keyName.equals(NAME_KEY)) {
                            String s = obj.toString();
                            // ".snippet" is stripped before ".button". For example "Intro.snippet"
                            // becomes "Intro", and "Go.button.snippet" becomes "Go".
                            if (s.endsWith(".snippet")) {
                                s = s.substring(0, s.length() - ".snippet".length());
                            }
                            if (s.endsWith(".button")) {
                                s = s.substring(0, s.length() - ".button".length());
                            }
                            obj = s;
                        }
                        destination.put(keyName, obj);
                    } else {
                        // Undecodable preview keys are ignored silently.
                        if (!(keyName.equalsIgnoreCase("large_preview") || keyName.equalsIgnoreCase("preview"))) {
                            System.err.println("Was unable to decode <" + keyName + "> " + child.getValue() + " </" + keyName + ">.  This property was not loaded.");
                        }
                    }
                } catch (Exception e) {
                    System.err.println("An error occurred while parsing the following:");
                    XMLUtils.println(System.err, child, "\t");
                    ErrorManager.println(e);
                }
            }
        }
    }

    /**
     * Loads the keys of this node from the reader and applies the ID found in
     * the "id" attribute or in the loaded keys, if any.
     *
     * @param reader
     * @param resources
     */
    @SuppressWarnings("unchecked")
    public void loadKeys(StaxDocumentReader reader, Hashtable resources) {
        DocumentNode parent = getParent();

        XMLEvent event = reader.currentEvent();
        XMLUtils.getAttribute(event, "type");

        // The "id" attribute on the element takes precedence over an "id" key among the loaded
        // attributes. Long.decode also accepts hex such as "0x1F".
        String id = XMLUtils.getAttribute(event, "id", null);

        attributes.loadKeys(reader, resources);

        Long assignedID = null;
        if (id != null) {
            assignedID = Long.decode(id);
        } else {
            Long aID = (Long) attributes.getValue(ID_KEY);
            if (aID != null) {
                assignedID = aID;
            }
        }
        if (assignedID != null) {
            setID(assignedID.longValue());
        }

        // The ID as loaded is kept under ORIGINAL_ID_KEY, because proofID or insert may renumber
        // the node later.
        attributes.setTransientValue(ORIGINAL_ID_KEY, new Long(getID()));
        // The parent is unchanged here. Calling setParent only rewrites the transient "parent"
        // value that loading the attributes may have replaced.
        setParent(parent);
    }

    /**
     * Loads the keys of this node from the tag and applies the stored ID, if
     * any.
     */
    @SuppressWarnings("unchecked")
    public void loadKeys(XMLTag tag, Hashtable resources) {
        DocumentNode parent = getParent();
        attributes.loadKeys(tag, resources);

        Object assignedID = attributes.getValue(ID_KEY);
        if (assignedID != null) {
            setID(((Long) assignedID).longValue());
        }

        attributes.setTransientValue(ORIGINAL_ID_KEY, new Long(getID()));
        setParent(parent);
    }
    private Vector listDataListeners = null;

    /**
     * WARNING: If you use this method, make a backup of the tree first.  This
     * method can put the entire tree out-of-sync if its exceptions occur.
     *
     * @param obj
     * @param model If you call this method on a DefaultTreeModel variant, pass
     * in the model here. If you are not dealing with a DefaultTreeModel
     * variant, this can be null.
     */
    public boolean moveDown(DocumentNode[] obj, DefaultTreeModel model) {
        // Only the outermost call reserves the thread. Nested moveDown(child) calls see the
        // existing entry and leave reserved false, so they neither release the thread nor fire
        // their own event. One combined event is sent at the end.
        Thread key = Thread.currentThread();
        boolean reserved = false;
        if (!reservedThreads.contains(key)) {
            reserved = true;
            reservedThreads.add(key);
        }

        Object[] n = isolateSortedChildren(obj);
        // With an empty obj array this indexing throws ArrayIndexOutOfBoundsException. Both
        // indexes are read before the moves, so the final event covers the block's original span
        // widened by one slot at the low end. For example, moving children at 2 and 3 reports
        // 1..3.
        int minIndex = getIndex((DocumentNode) n[0]);
        int maxIndex = getIndex((DocumentNode) n[n.length - 1]);

        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }

        boolean ret = true;
        // The children are moved in ascending tree order, and ret ends up holding only the last
        // child's result. Example: children [A,B,C,D] moving {C,D} gives [A,C,B,D] and then
        // [A,C,D,B].
        for (int index = 0; index < n.length; index++) {
            ret = moveDown((DocumentNode) n[index], model);
        }
        if (reserved) {
            reservedThreads.remove(key);
            if (ret) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, Math.max(0, minIndex - 1), maxIndex));
            }
        }
        return ret;
    }

    /**
     * WARNING: If you use this method, make a backup of the tree first. This
     * method can put the entire tree out-of-sync if its exceptions occur.
     *
     * @param child
     * @param model If you call this method on a DefaultTreeModel variant, pass
     * in the model here. If you are not dealing with a DefaultTreeModel
     * variant, this can be null.
     */
    public boolean moveDown(DocumentNode child, DefaultTreeModel model) {
        Thread key = Thread.currentThread();
        boolean reserved = false;
        if (!reservedThreads.contains(key)) {
            reserved = true;
            reservedThreads.add(key);
        }

        // "Down" means a lower index here. The sibling just before the child is taken out and
        // reinserted at the child's old index, so the child's index drops by one. Example: [A,B,C]
        // with C gives [A,C,B]. This returns false, with no change, when the child is already at
        // index 0.
        int index = getIndex(child);
        boolean ret = false;

        if (index != 0) {
            ret = true;

            DocumentNode n = getChildAt(index - 1);
            TreePosition.removeNodeFromParent(model, new DocumentNode[]{n});
            TreePosition p = TreePosition.forChildIndex(this, index);
            p.insertNode(n, model, false);
        }
        if (reserved) {
            reservedThreads.remove(key);
            if (ret) {
                // This event span covers the two swapped slots, for example 1..2 for the [A,B,C]
                // case. It is clamped at 0.
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, Math.max(0, index - 1), index));
            }
        }
        return ret;
    }

    /**
     * WARNING: If you use this method, make a backup of the tree first. This
     * method can put the entire tree out-of-sync if its exceptions occur.
     *
     * @param obj
     * @param model If you call this method on a DefaultTreeModel variant, pass
     * in the model here. If you are not dealing with a DefaultTreeModel
     * variant, this can be null.
     */
    public boolean moveUp(DocumentNode[] obj, DefaultTreeModel model) {
        // This uses the same outermost-only reservation as moveDown(DocumentNode[], ...). The
        // final event spans from the lowest original index to one past the highest, clamped to the
        // last index.
        Thread key = Thread.currentThread();
        boolean reserved = false;
        if (!reservedThreads.contains(key)) {
            reserved = true;
            reservedThreads.add(key);
        }

        Object[] n = isolateSortedChildren(obj);
        int minIndex = getIndex((DocumentNode) n[0]);
        int maxIndex = getIndex((DocumentNode) n[n.length - 1]);

        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }

        boolean ret = true;
        for (int index = n.length - 1; index >= 0; index--) {
            ret = moveUp((DocumentNode) n[index], model);
        }
        if (reserved) {
            reservedThreads.remove(key);
            if (ret) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, minIndex, Math.min(getChildCount() - 1, maxIndex + 1)));
            }
        }
        return ret;
    }

    /**
     * WARNING: If you use this method, make a backup of the tree first. This
     * method can put the entire tree out-of-sync if its exceptions occur.
     *
     * @param child
     * @param model If you call this method on a DefaultTreeModel variant, pass
     * in the model here. If you are not dealing with a DefaultTreeModel
     * variant, this can be null.
     */
    public boolean moveUp(DocumentNode child, DefaultTreeModel model) {
        Thread key = Thread.currentThread();
        boolean reserved = false;
        if (!reservedThreads.contains(key)) {
            reserved = true;
            reservedThreads.add(key);
        }

        // "Up" means a higher index. The child is removed and reinserted at index + 1 of the
        // shortened list, so it lands after its former next sibling. Example: [A,B,C] with A gives
        // [B,A,C]. This returns false, with no change, when the child is already last.
        int index = getIndex(child);
        boolean ret = false;
        if (index != getChildCount() - 1) {
            ret = true;
            TreePosition.removeNodeFromParent(model, new DocumentNode[]{child});
            TreePosition p = TreePosition.forChildIndex(this, index + 1);
            p.insertNode(child, model, false);
        }
        if (reserved) {
            reservedThreads.remove(key);
            if (ret) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, Math.min(getChildCount() - 1, index + 1)));
            }
        }
        return ret;
    }

    /**
     * @param out
     * @param rm
     */
    public void outputXML(XMLStreamWriter out, ResourceManager rm) throws XMLStreamException {
        attributes.outputXML(out, rm, getDocument());

        for (int index = 0; index < getChildCount(); index++) {
            Object c = getChildAt(index);
            if (c instanceof XMLSaxSerializable) {
                XMLSaxSerializable child = (XMLSaxSerializable) c;

                // Each child is written as a "child" element with its type and ID, and either a
                // resource reference or inline content. Children that are not XMLSaxSerializable
                // are omitted.
                out.writeStartElement("child");
                out.writeAttribute("type", child.getXMLObjectType());

                if (child instanceof DocumentNode) {
                    long id = ((DocumentNode) child).getID();
                    out.writeAttribute("id", "" + id);
                }

                String resourceName = child.outputXMLasResource(rm);
                if (resourceName != null) {
                    out.writeAttribute("resource", resourceName);
                } else {
                    child.outputXML(out, rm);
                }

                out.writeEndElement();
            }
        }
    }

    /**
     * @param out
     * @param offset
     * @param rm
     */
    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
        out.println(offset + "<type>" + getXMLObjectType() + "</type>");
        attributes.outputXML(out, offset, rm, getDocument());

        for (int index = 0; index < getChildCount(); index++) {
            Object c = getChildAt(index);
            if (c instanceof XMLSerializable) {
                XMLSerializable child = (XMLSerializable) c;

                out.println(offset + "<child>");
                child.outputXML(out, offset + "\t", rm);
                out.println(offset + "</child>");
            }
        }
    }

    /**
     * Method called by the Resource Manager.
     *
     * @param rm
     * @return null
     */
    public String outputXMLasResource(ResourceManager rm) throws XMLStreamException {
        return null; /* override me! */
    }

    /**
     * Method used for debugging to print the node and children and child
     * children and on below.
     */
    public void printTree() {
        println(this, "");
    }

    /**
     * Starts at the root DocumentNode and makes certain that every DocumentNode
     * has a unique ID and is assigned to this node's document.
     *
     * @param doc
     * @return true if any tests pointed to a problem.
     */
    protected boolean proofID(Document doc) {
        if (doc == null) {
            return false;
        }
        DocumentNode root = doc.getRoot();

        // The hashtable t is used to identify every ID or null pointer in all the
        // nodes.
        Hashtable t = new Hashtable();
        // index() groups every node in this node's subtree by ID into the table and returns the
        // highest ID seen. Nodes sharing an ID are stored together as a Vector under that key.
        long maxID = index(t, root);

        // For performance reasons, we remember the highest ID
        Number maxStoredID = (Number) root.attributes.getTransientValue(MAX_ID_KEY);
        // The highest ID ever handed out is cached on the root. Renumbering then continues above
        // it even when nodes holding higher IDs have since been removed.
        if (maxStoredID != null) {
            maxID = Math.max(maxStoredID.longValue(), maxID);
        }

        // Now loop through the table making certain that every object is in the
        // document associated with that ID.
        Enumeration e = t.keys();
        boolean foundProblem = false;
        // The finally block always saves maxID back to the root, including when an unexpected key
        // or class throws partway through. IDs assigned before the failure are then not reused.
        try {
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = t.get(key);

                if (key.equals("null key")) {
                    if (value instanceof Vector) {
                        Vector nodes = (Vector) value;
                        for (int ctr = 0; ctr < nodes.size(); ctr++) {
                            DocumentNode node = (DocumentNode) nodes.get(ctr);
                            // Nodes stored under the "null key" get fresh IDs in sequence.
                            // Example: with maxID 7, two such nodes get 8 and 9, and maxID becomes
                            // 9.
                            node.setID(maxID + 1);
                            node.setDocument(getDocument());
                            maxID++;
                        }
                    } else {
                        DocumentNode node = (DocumentNode) value;
                        node.setID(maxID + 1);
                        node.setDocument(getDocument());
                        maxID++;
                    }
                } else if (key instanceof Number) {
                    if (value instanceof Vector) {
                        Vector nodes = (Vector) value;
                        // Among nodes sharing one ID, the first whose document root is this node
                        // keeps the ID. Every later one, and every node from another root, is
                        // renumbered above maxID. Example: with maxID 7, a second holder of ID 3
                        // gets 8.
                        boolean hitRealRootYet = false;
                        for (int ctr = 0; ctr < nodes.size(); ctr++) {
                            DocumentNode node = (DocumentNode) nodes.get(ctr);
                            Object obj = node.getDocument().getRoot();

                            // The root lookup may also yield the number -1,
                            // which is treated as no root.
                            if ((obj instanceof DocumentNode) || (obj == null)) {
                                DocumentNode supposedRoot = (DocumentNode) obj;
                                if (supposedRoot == this) {
                                    if (hitRealRootYet) {
                                        foundProblem = true;
                                        node.setID(maxID + 1);
                                        node.setDocument(getDocument());
                                        maxID++;
                                    } else {
                                        hitRealRootYet = true;
                                    }
                                } else {
                                    node.setID(maxID + 1);
                                    node.setDocument(getDocument());
                                    maxID++;
                                }
                            } else if ((obj instanceof Number) && (((Number) obj).intValue() == -1)) {
                                obj = null;
                                DocumentNode supposedRoot = (DocumentNode) obj;
                                if (supposedRoot == this) {
                                    if (hitRealRootYet) {
                                        foundProblem = true;
                                        node.setID(maxID + 1);
                                        node.setDocument(getDocument());
                                        maxID++;
                                    } else {
                                        hitRealRootYet = true;
                                    }
                                } else {
                                    node.setID(maxID + 1);
                                    node.setDocument(getDocument());
                                    maxID++;
                                }
                            } else {
                                throw new ClassCastException("class type: " + obj.getClass().getName());
                            }
                        }
                    } else if (value instanceof DocumentNode) {
                        // A node with an unshared ID keeps it and is only reattached to this
                        // document.
                        DocumentNode node = (DocumentNode) value;
                        node.setDocument(getDocument());
                    } else {
                        throw new RuntimeException("Unexpected key (" + key.getClass().getName() + "): " + key);
                    }
                } else {
                    throw new RuntimeException("Unexpected key (" + key.getClass().getName() + "): " + key);
                }
            }
        } finally {
            // Resave the max id
            root.attributes.setTransientValue(MAX_ID_KEY, new Long(maxID));
        }

        if (foundProblem) {
            System.out.println("ProofID: " + foundProblem);
        }

        return foundProblem;
    }

    /**
     * Reads the version number, the attributes and the children written by
     * writeObjectData.
     *
     * @param objIn the deserialization object stream
     * @exception IOException is thrown if the internal readObject method throws
     * it
     * @exception ClassNotFoundException is thrown if the internal readObject
     * method throws it
     */
    protected void readObjectData(ObjectInputStream objIn)
            throws IOException, ClassNotFoundException {
        // NOTE: The first thing to do is to read in the revision number for the
        // rest of this data.
        float oldVersion = objIn.readFloat();
        // The stream must begin with exactly the version float written by writeObjectData. Any
        // other value aborts deserialization.
        if (oldVersion != version) {
            throw new RuntimeException("Deserializing incorrect version: " + oldVersion);
        }

        attributes.readObjectData(objIn);

        // Resolve the attribute references, like "parent", before the
        // children are attached.
        resolveAttributeReferences();

        // A fresh vector replaces the one made at construction. The listener is attached only
        // after all children are added, so no events fire and no parent checks run while the node
        // is half built.
        children = new WatchableVector();
        int childrenCount = objIn.readInt();
        for (int index = 0; index < childrenCount; index++) {
            DocumentNode child = (DocumentNode) objIn.readObject();
            children.add(child);

            child.setParent(this);
        }
        attachListDataListener();
    }

    /**
     * A "parent" attribute stored as a Long is treated as an ID and resolved through the document.
     * This runs under the attributes lock so the value cannot change between the check and the
     * lookup.
     */
    void resolveAttributeReferences() {
        // The parent may be stored as an ID in the attributes.
        synchronized (attributes) {
            Object parentObj = attributes.getValue("parent");
            if (parentObj instanceof Long) {
                long parentID = ((Long) parentObj).longValue();
                DocumentNode newParent = getDocument().getObjectID(parentID);
                setParent(newParent);
            }
        }
    }

    public final void remove(int child) {
        remove(getChildAt(child), child);
    }

    /**
     * Removes the DocumentNode from this. This method also sets the removed
     * DocumentNode's parent to null.
     *
     * @param child
     */
    public final void remove(DocumentNode child) {
        int i = getIndex(child);
        if (i == -1) {
            return; // throw away if already removed
        }
        remove(child, i);
    }

    protected void remove(DocumentNode node, int index) {
        // The child must leave the list before setParent(null) runs. setParent(null) calls
        // parent.remove(this) again, and that call must see index -1 and return. Reversing these
        // two lines would remove the node twice.
        this.children.remove(index);
        node.setParent(null);
    }

    /**
     * Removes all of the objects from this DocumentNode
     */
    public void removeAll() {
        // The children are copied first because each setParent(null) removes that child from this
        // list. Iterating the live list would then change under the iterator. clear() then empties
        // whatever remains.
        Iterator i = this.children.iterator();
        Vector v = new Vector();

        while (i.hasNext()) {
            v.add(i.next());
        }

        for (int index = 0; index < v.size(); index++) {
            DocumentNode node = (DocumentNode) v.get(index);
            node.setParent(null);
        }
        this.children.clear();
    }

    /**
     * Removes all the children that match any of the instances in the
     * collection.
     *
     * @param objects
     */
    public void removeAll(Collection objects) {
        // Only nodes whose parent is this node are detached. Others in the collection are ignored
        // here and matched again by removeAll below. Null entries are skipped.
        Iterator i = objects.iterator();
        while (i.hasNext()) {
            DocumentNode node = (DocumentNode) i.next();
            if (node != null) {
                if (node.getParent() == this) {
                    node.setParent(null);
                }
            }
        }
        children.removeAll(objects);
    }

    /**
     * Detaches the current node from its parent.
     */
    public void removeFromParent() {
        if (parent == null) {
            return;
        }
        parent.remove(this);
    }

    /**
     * Removes a listener from the list that's notified each time a change to the
     * data model occurs.
     * <p>
     * This is a method in the ListModel interface.
     *
     * @param l the <code>ListDataListener</code> to be removed
     */
    public void removeListDataListener(ListDataListener l) {
        if (listDataListeners == null) {
            return;
        }
        listDataListeners.remove(l);
    }

    /**
     * Replaces all of the children of this DocumentNode with the first
     * objLength entries of the array.
     *
     * @param obj
     */
    public final void replaceAll(DocumentNode[] obj, int objLength) {
        replaceAll(obj, objLength, null);
    }

    /**
     * Replaces all of the objects from this DocumentNode and updates the model
     * appropriately.
     *
     * @param obj
     */
    public void replaceAll(DocumentNode[] obj, int objLength, DefaultTreeModel model) {
        DocumentNodeUtils.guaranteeUniqueIDs(Arrays.asList(obj), getDocument(), DocumentNodeUtils.getAllIDs(children));

        boolean theyreDoneAfterThis = false;

        // Search this array to find which ones must be removed.
        {
            // Old children missing from obj are detached first. The new ones get this node as
            // parent before the list is swapped, so checkParents() in the change event finds every
            // child consistent.
            DocumentNode[] oldChildren = getChildArray();
            for (int ctr = 0; ctr < oldChildren.length; ctr++) {
                if (!ArrayUtils.contains(obj, oldChildren[ctr])) {
                    oldChildren[ctr].setParent(null);
                    theyreDoneAfterThis = true;
                }
            }
        }

        for (int index = 0; index < objLength; index++) {
            obj[index].setParent(this);
        }

        // nodeStructureChanged fires only when something was detached or the list reports a
        // change, and only when a model is given.
        theyreDoneAfterThis = children.replaceAll(obj, 0, objLength) || theyreDoneAfterThis;
        if (theyreDoneAfterThis && model != null) {
            model.nodeStructureChanged(getTreeNodeView());
        }
    }

    /**
     * This methods tries to assign a node a specific ID number. If it can't it
     * returns false.
     *
     * @param id
     * @return
     */
    public boolean requestID(long id) {
        // This succeeds when the ID is free or already belongs to this node.
        Object obj = getDocument().getObjectID(id, false);
        if (obj == this) {
            return true; // We're one and the same.  No action needed.
        } else if (obj == null) {
            setID(id);
            return true;
        }
        return false;
    }

    /**
     * Restores the state of the tree to the same as was previously recorded.
     *
     * @param state
     * @param tree
     */
    public void restoreTreeState(DocumentNode.TreeState state, JTree tree) {
        restoreTreeState(state, tree, true, true, true);
    }

    /**
     * Restores the state of the tree to the same as was previously recorded.
     *
     * @param state
     * @param tree
     * @param order true if the order of the children should be restored
     * @param selectedState true if the selected state should be restored
     * @param expandedState true if the expanded state should be restored
     */
    public void restoreTreeState(DocumentNode.TreeState state, JTree tree, boolean order, boolean selectedState, boolean expandedState) {
        if (!(state instanceof DocumentNode.TreeState)) {
            throw new IllegalArgumentException("The tree state object must come from the createTreeState method.  This object is the wrong class: " + state.getClass().getName());
        }

        DocumentNode.TreeState t = state;
        t.restore(this, tree, order, selectedState, expandedState);
    }

    /**
     * In some advanced situations, additional steps must be taken to defer list
     * data change events until a lower level method returns. This is useful for
     * keeping the user interface in sync with the data model.
     *
     * @see suspendListDataEvents
     */
    protected void resumeListDataEvents() {
        // The thread is unreserved first, so the events fired next are not swallowed by the
        // listener bridge. The range 0..size covers the whole list, whatever changed while
        // suspended.
        reservedThreads.remove(Thread.currentThread());
        children.fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, children.size());
        fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, 0, this.getChildCount());
    }

    /**
     * Sets whether the children of this node are hidden in a TreeNodeView.
     *
     * @return true if the value changed.
     */
    public boolean setHidingChildrenInTreeNodeView(boolean b) {
        // An unchanged value returns false and fires no event.
        if (hideChildrenInTreeNodeView == b) {
            return false;
        }
        hideChildrenInTreeNodeView = b;
        if (b) {
            firePropertyChanged(HIDING_CHILDREN_PROPERTY, Boolean.FALSE, Boolean.TRUE);
        } else {
            firePropertyChanged(HIDING_CHILDREN_PROPERTY, Boolean.TRUE, Boolean.FALSE);
        }
        return true;
    }

    public boolean setName(String s) {
        attributes.setName(s);
        return true;
    }

    /**
     * Ordering matters here. The transient "parent" value is written before the early return, so
     * it is refreshed even when the parent is unchanged; the loadKeys methods rely on that. On a
     * locked node setTransientValue refuses the write, so the transient value can lag behind the
     * parent field.
     */
    private void setParent(DocumentNode node) {
        setTransientValue("parent", node);
        if (parent == node) {
            return;
        }
        if (parent != null) {
            // This detaches from the old parent. The call re-enters setParent(null) while the
            // parent field still holds the old parent. That inner call's parent.remove(this) finds
            // index -1 and returns, because the list removal has already happened. So the
            // recursion stops after one level.
            parent.remove(this);
        }
        parent = node;
        if (parent != null) {
            setDocument(parent.getDocument());
        } else {
            setDocument(null);
        }
    }

    public void setUserObject(Object object) {
        attributes.setValue(USER_OBJECT, object);
    }

    /**
     * Sorts the children in order of increasing tree position.
     *
     * @param children the list of children to sort
     * @return a sorted list of children
     */
    public DocumentNode[] sortChildren(DocumentNode[] children) {
        int ctr = 0;
        for (int index = 0; index < children.length; index++) {
            if (children[index] instanceof DocumentNode) {
                ctr++;
            }
        }

        DocumentNode[] t = new DocumentNode[ctr];
        ctr = 0;
        for (int index = 0; index < children.length; index++) {
            if (children[index] instanceof DocumentNode) {
                t[ctr++] = children[index];
            }
        }

        Arrays.sort(t, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                int[] pos1 = ((DocumentNode) obj1).getTreePosition();
                int[] pos2 = ((DocumentNode) obj2).getTreePosition();
                int len = (pos1.length > pos2.length) ? pos1.length : pos2.length;
                for (int index = 0; index < len; index++) {
                    // Positions compare word by word, and a shorter prefix sorts first, so an
                    // ancestor precedes its descendants. Example: [0,2] comes before [0,2,1], and
                    // [1] comes after [0,5].
                    if (index >= pos1.length) {
                        return -1;
                    } else if (index >= pos2.length) {
                        return 1;
                    }

                    int diff = pos1[index] - pos2[index];
                    if (diff != 0) {
                        return diff;
                    }
                }
                return 0;
            }
        });
        return t;
    }

    /**
     * In some advanced situations, additional time is required to update the
     * tree. This operation freezes up the list data updates. You should always
     * call resumeListDataEvents as part of your finally clause (that is always
     * because you don't want the gui to permanently disconnect from the data
     * model.)
     *
     * @see resumeListDataEvents
     */
    protected void suspendListDataEvents() {
        // Each call adds one more entry for the thread. resumeListDataEvents removes only one
        // entry, so two suspends and one resume leave events muted.
        reservedThreads.add(Thread.currentThread());
    }

    /**
     * Moves one or more objects to the back of the list.
     *
     * @param obj An array of objects to be moved. The objects must all be
     * children of this node. If not an exception will be thrown.
     * @param model If you call this method on a DefaultTreeModel variant, pass
     * in the model here. If you are not dealing with a DefaultTreeModel
     * variant, this can be null.
     * @return This will return a boolean result that returns true if a change
     * occurred and false if no change occurred.
     */
    public boolean toBack(DocumentNode[] obj, DefaultTreeModel model) {
        Thread key = Thread.currentThread();
        boolean outermost = false;
        if (!reservedThreads.contains(key)) {
            reservedThreads.add(key);
            outermost = true;
        }
        Object[] n = isolateSortedChildren(obj);

        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }

        boolean changeOccurred = false;

        // Each selected child is moved by repeated moveDown until it reaches index 0, so every one
        // ends at the front of the list. Going from last to first keeps their relative order.
        // Example: [A,B,C,D] with {B,D} gives [D,A,B,C] and then [B,D,A,C].
        for (int index = n.length - 1; index >= 0; index--) {
            boolean b = true;
            while (b) {
                b = moveDown((DocumentNode) n[index], model);
                if (b) {
                    changeOccurred = true;
                }
            }
        }

        if (outermost) {
            reservedThreads.remove(key);
            if (changeOccurred) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, this.getChildCount()));
            }
        }

        return changeOccurred;
    }
    public static final String LOCKED_KEY = "locked";

    /**
     * Moves one or more objects to the front of the list.
     *
     * @param obj An array of objects to be moved. The objects must all be
     * children of this node. If not an exception will be thrown.
     * @param model If you call this method on a DefaultTreeModel variant, pass
     * in the model here. If you are not dealing with a DefaultTreeModel
     * variant, this can be null.
     * @return true if a change occurred and false if no change occurred.
     */
    public boolean toFront(DocumentNode[] obj, DefaultTreeModel model) {
        Thread key = Thread.currentThread();
        boolean outermost = false;
        if (!reservedThreads.contains(key)) {
            reservedThreads.add(key);
            outermost = true;
        }
        Object[] n = isolateSortedChildren(obj);

        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }

        boolean changeOccurred = false;

        // Each selected child is moved by repeated moveUp until it is last. Going from first to
        // last keeps their relative order. Example: [A,B,C,D] with {A,C} gives [B,C,D,A] and then
        // [B,D,A,C].
        for (int index = 0; index < n.length; index++) {
            boolean b = true;
            while (b) {
                b = moveUp((DocumentNode) n[index], model);
                if (b) {
                    changeOccurred = true;
                }
            }
        }

        if (outermost) {
            reservedThreads.remove(key);
            if (changeOccurred) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, this.getChildCount()));
            }
        }

        return changeOccurred;
    }

    /**
     * Moves one or more objects to a specific index.  Nothing changes if the
     * objects already sit consecutively starting at that index.
     *
     * @param obj An array of objects to be moved. The objects must all be
     * children of this node. If not an exception will be thrown.
     * @param index the destination index
     * @param model If you call this method on a DefaultTreeModel variant, pass
     * in the model here. If you are not dealing with a DefaultTreeModel
     * variant, this can be null.
     * @return true if a change occurred and false if no change occurred.
     */
    public boolean toIndex(DocumentNode[] obj, int index, DefaultTreeModel model) {
        Thread key = Thread.currentThread();
        boolean outermost = false;
        if (!reservedThreads.contains(key)) {
            reservedThreads.add(key);
            outermost = true;
        }
        DocumentNode[] n = isolateSortedChildren(obj);

        if (n.length != obj.length) {
            throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
        }

        boolean changeOccurred = false;
        int i = getIndex(n[0]);
        // No change happens only when the sorted selection already sits consecutively starting at
        // index. Example: children at 3 and 4 with index 3 are left alone. Children at 3 and 5
        // with index 3 are removed and reinserted as a block.
        boolean noChange = i == index;
        for (int ctr = 1; ctr < n.length && noChange; ctr++) {
            if (getIndex(n[ctr]) != i + ctr) {
                noChange = false;
            }
        }

        if (!noChange) {
            changeOccurred = true;
            TreePosition.removeNodeFromParent(model, n);
            TreePosition p = TreePosition.forChildIndex(this, index);
            p.insertNode(n, model, false);
        }

        if (outermost) {
            reservedThreads.remove(key);
            if (changeOccurred) {
                listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, this.getChildCount()));
            }
        }

        return changeOccurred;
    }

    /**
     * Determines if this node can be locked.
     *
     * @return always true
     */
    public boolean isLockable() {
        return true;
    }

    /**
     * Returns the state of the "locked" value of the tag.
     *
     * @return true if the locked value is set to true.
     */
    public boolean isLocked() {
        Boolean b = (Boolean) getValue(LOCKED_KEY);
        if (b == null) {
            return false;
        }
        return b.booleanValue();
    }

    /**
     * This method will set the state of the "locked" value of the tag, if the
     * tag is lockable.
     *
     * @see isLockable
     */
    public void setLocked(boolean locked) {
        if (isLockable()) {
            // On a node that is not lockable, this does nothing.
            setValue(LOCKED_KEY, new Boolean(locked));
        }
    }

    /**
     * Returns the attribute value for the key, or null if there is none.
     *
     * @return value associated with key supplied
     * @see #setValue
     */
    public Object getValue(String key) {
        return getValue(key, null, false);
    }

    protected Map getValues() {
        return attributes.getValues();
    }

    protected final Object getValue(String key, boolean consultDocument) {
        return getValue(key, null, consultDocument);
    }

    protected Object getValue(String key, Object defaultValue, boolean consultDocument) {
        Object val = null;
        // With consultDocument set, a document-wide value wins over the node's own attribute.
        // Example: if both define "x", the document's value is returned.
        if (consultDocument) {
            if (document != null) {
                val = document.getValue(key);
            }
        }
        if (val == null) {
            val = attributes.getValue(key);
        }
        if (val == null) {
            val = defaultValue;
        }
        return val;
    }

    /**
     * Dumps the attribute values for debugging.
     */
    protected void dumpValues() {
        attributes.dumpValues();
    }

    protected float getFloatValue(String key, float defaultValue, boolean consultDocument) {
        Object val = getValue(key, null, consultDocument);
        // A stored non-Number value, such as the string "1.5", yields the default.
        if (val instanceof Number) {
            return ((Number) val).floatValue();
        }
        return defaultValue;
    }

    protected boolean getBooleanValue(String key, boolean defaultValue, boolean consultDocument) {
        Object val = getValue(key, null, consultDocument);
        if (val instanceof Boolean) {
            return ((Boolean) val).booleanValue();
        }
        return defaultValue;
    }
    protected final static String ORIGINAL_ID_KEY = "original id";

    /**
     * Sets the value of the transient attribute.
     *
     * @param key
     * @param value
     * @return true if the value changed.
     */
    public boolean setTransientValue(String key, Object value) {
        return setTransientValue(key, value, false);
    }

    /**
     * Sets the value of the transient attribute.
     *
     * @param key
     * @param value
     * @param ignoreLockedState if this is true, it will ignore the lock state of
     * the tag and set the value.
     * @return true if the value changed.
     */
    public boolean setTransientValue(String key, Object value, boolean ignoreLockedState) {
        if (ignoreLockedState) {
            return attributes.setTransientValue(key, value);
        }

        // While the node is locked, transient writes are refused and return false unless
        // ignoreLockedState is set.
        if (!isLocked()) {
            return attributes.setTransientValue(key, value);
        }
        return false;
    }

    /**
     * Sets every value in the collection supplied. This is provided for speed
     * reasons.
     */
    public void setTransientValues(Map values) {
        attributes.setTransientValues(values);
    }

    /**
     * Sets the attribute value for the key.
     *
     * @param key
     * @param value
     */
    public boolean setValue(String key, Object value) {
        return attributes.setValue(key, value);
    }

    /**
     * Returns the name of this node, or its ID if it has no name.
     */
    public String toString() {
        Object obj = attributes.getValue(NAME_KEY);
        if (obj == null) {
            // This uses the raw field, so a node whose ID was never requested prints -1 and no ID
            // is allocated.
            return String.valueOf(id);
        } else {
            return obj.toString();
        }
    }

    /**
     * Forwards the uncache call to every child.
     */
    public void uncache() {
        for (int index = 0; index < getChildCount(); index++) {
            DocumentNode n = getChildAt(index);
            if (n instanceof DocumentNode) {
                DocumentNode t = n;
                t.uncache();
            }
        }
    }

    /**
     * Updates the locale for this object. This updates the inner objects in this
     * list if any.
     *
     * @param l The new locale.
     */
    public void updateLocale(Locale l) {
        // Pass the new locale on to every child
        for (int index = 0; index < getChildCount(); index++) {
            DocumentNode c = getChildAt(index);
            c.updateLocale(l);
        }
    }

    /**
     * Writes the version number, the attributes and the children.
     *
     * @param objOut
     * @exception IOException
     */
    protected void writeObjectData(ObjectOutputStream objOut)
            throws IOException {
        // The layout must mirror readObjectData: a version float, then the attributes, then an int
        // child count followed by each child object.
        objOut.writeFloat(version);
        attributes.writeObjectData(objOut);

        int childrenCount = getChildCount();
        objOut.writeInt(childrenCount);
        for (int index = 0; index < childrenCount; index++) {
            DocumentNode child = getChildAt(index);
            objOut.writeObject(child);
        }
    }

    public Object getTransientValue(String key) {
        return attributes.getTransientValue(key);
    }

    /**
     * Gets the transient values managed by this object.  The
     * DocumentNode.getTransientValue(String key) method should always be used
     * for obtaining access to stored values.
     *
     * @return A Map of the currently set transient values.
     */
    public Map getTransientValues() {
        return attributes.getTransientValues();
    }

    /**
     * Gets the unique ID for this DocumentNode from its attributes.
     *
     * @return A unique ID for this DocumentNode.
     */
    public long getUniqueID() {
        return attributes.getUniqueID();
    }
}
