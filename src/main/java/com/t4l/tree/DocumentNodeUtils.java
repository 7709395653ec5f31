package com.t4l.tree;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.apache.commons.collections.Predicate;

/**
 * Static helpers for arrays and collections of DocumentNodes, and for their IDs.
 */
public class DocumentNodeUtils {

	/**
	 * Accepts the DocumentNodes whose parent is the given node.
	 */
	public static class IsChildOfPredicate implements Predicate {
		DocumentNode parent;

		public IsChildOfPredicate(DocumentNode parent) {
			this.parent = parent;
		}

		public boolean evaluate(Object obj) {
			return obj instanceof DocumentNode && ((DocumentNode)obj).getParent() == parent;
		}
	}

	private static long lastID = 0;

	/**
	 * Returns an ID that no node of the document holds and that is not among the used IDs.
	 * @param doc the document; may be null
	 * @param usedIDs Long values to avoid as well; may be null
	 */
	public static synchronized long generateUniqueID(DomDocument doc, Collection usedIDs) {
		long id = lastID + 1;
		while ((null != doc && null != doc.getObjectID(id, false)) || (null != usedIDs && usedIDs.contains(new Long(id)))) {
			id++;
		}
		lastID = id;
		return id;
	}

	/**
	 * Gives the node, and each of its descendants, a new ID where another node of the document
	 * already holds its ID. A new ID is one that neither the document nor the given nodes hold.
	 */
	public static void guaranteeUniqueID(DocumentNode node, DomDocument doc) {
		guaranteeUniqueIDs(Arrays.asList(new DocumentNode[] { node }), doc, null);
	}

	private static void guaranteeUniqueID(DocumentNode node, DomDocument doc, Set allowedIDs, Collection nodes) {
		if (null == node || null == doc) {
			return;
		}
		long id = node.getID();
		Object holder = doc.getObjectID(id, false);
		if (null != holder && holder != node && (null == allowedIDs || !allowedIDs.contains(new Long(id)))) {
			node.setID(generateUniqueID(doc, getAllIDs(nodes)));
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			guaranteeUniqueID(node.getChildAt(i), doc, allowedIDs, nodes);
		}
	}

	public static void guaranteeUniqueIDs(Collection nodes, DomDocument doc) {
		guaranteeUniqueIDs(nodes, doc, null);
	}

	/**
	 * @param allowedIDs IDs that may be kept even though a node of the document holds them
	 */
	public static void guaranteeUniqueIDs(Collection nodes, DomDocument doc, Set allowedIDs) {
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			guaranteeUniqueID((DocumentNode)iter.next(), doc, allowedIDs, nodes);
		}
	}

	/**
	 * Returns the IDs (as Longs) of the nodes and all their descendants.
	 */
	public static Set getAllIDs(Collection nodes) {
		Set ids = new HashSet();
		Iterator iter = nodes.iterator();
		while (iter.hasNext()) {
			addIDs((DocumentNode)iter.next(), ids);
		}
		return ids;
	}

	private static void addIDs(DocumentNode node, Set ids) {
		if (null == node) return;
		ids.add(new Long(node.getID()));
		for (int i = 0; i < node.getChildCount(); i++) {
			addIDs(node.getChildAt(i), ids);
		}
	}

	/**
	 * Keeps the instances of c, in order. If c is a kind of DocumentNode the array returned is
	 * an array of c.
	 */
	public static DocumentNode[] isolateInstancesOf(DocumentNode[] nodes, Class c) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			if (c.isInstance(nodes[i])) {
				v.add(nodes[i]);
			}
		}
		return toDocumentNodeArray(v, DocumentNode.class.isAssignableFrom(c) ? c : DocumentNode.class);
	}

	public static DocumentNode[] toDocumentNodeArray(Collection c) {
		return (DocumentNode[])c.toArray(new DocumentNode[c.size()]);
	}

	/**
	 * Returns an array of the given class, which must be a kind of DocumentNode.
	 */
	public static DocumentNode[] toDocumentNodeArray(Collection c, Class componentType) {
		return (DocumentNode[])c.toArray((Object[])Array.newInstance(componentType, c.size()));
	}

	public static Object[] convertArrayTo(Object[] array, Class componentType) {
		Object[] copy = (Object[])Array.newInstance(componentType, array.length);
		System.arraycopy(array, 0, copy, 0, array.length);
		return copy;
	}

	private static boolean isAncestor(DocumentNode ancestor, DocumentNode node) {
		DocumentNode p = node.getParent();
		while (null != p) {
			if (p == ancestor) {
				return true;
			}
			p = p.getParent();
		}
		return false;
	}

	/**
	 * Drops every node that has an ancestor in the array. The array returned has the same
	 * component type as the one given.
	 */
	public static DocumentNode[] filterRootObjects(DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			boolean root = true;
			for (int j = 0; root && j < nodes.length; j++) {
				if (j != i && isAncestor(nodes[j], nodes[i])) {
					root = false;
				}
			}
			if (root) {
				v.add(nodes[i]);
			}
		}
		return toDocumentNodeArray(v, nodes.getClass().getComponentType());
	}

	/**
	 * Drops every node that has a descendant in the array.
	 */
	public static DocumentNode[] filterLeafObjects(DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			boolean leaf = true;
			for (int j = 0; leaf && j < nodes.length; j++) {
				if (j != i && isAncestor(nodes[i], nodes[j])) {
					leaf = false;
				}
			}
			if (leaf) {
				v.add(nodes[i]);
			}
		}
		return toDocumentNodeArray(v, nodes.getClass().getComponentType());
	}

	/**
	 * Returns the first node of class c found in a depth-first walk of the node's subtree.
	 * @param excludeSelf whether the node itself is left out of the search
	 */
	public static DocumentNode findDescendantOfClass(DocumentNode node, Class c, boolean excludeSelf) {
		if (!excludeSelf && c.isInstance(node)) {
			return node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			DocumentNode found = findDescendantOfClass(node.getChildAt(i), c, false);
			if (null != found) {
				return found;
			}
		}
		return null;
	}

	public static TreeNode[] getTreeNodeArrayForDocumentNodeArray(DocumentNode[] nodes) {
		TreeNode[] treeNodes = new TreeNode[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			treeNodes[i] = nodes[i].getTreeNodeView();
		}
		return treeNodes;
	}

	public static DocumentNode[] getDocumentNodeArrayForTreeNodeArray(TreeNode[] treeNodes) {
		DocumentNode[] nodes = new DocumentNode[treeNodes.length];
		for (int i = 0; i < treeNodes.length; i++) {
			nodes[i] = ((DocumentNodeInterface.TreeNodeView)treeNodes[i]).getDocumentNode();
		}
		return nodes;
	}

	private static int[] getIndexPath(DocumentNode node) {
		Vector v = new Vector();
		while (null != node.getParent()) {
			v.add(0, new Integer(node.getParent().getIndex(node)));
			node = node.getParent();
		}
		int[] path = new int[v.size()];
		for (int i = 0; i < path.length; i++) {
			path[i] = ((Integer)v.get(i)).intValue();
		}
		return path;
	}

	/**
	 * Returns a copy of the array in document order: a parent before its children, and
	 * siblings in child order.
	 */
	public static DocumentNode[] sort(DocumentNode[] nodes) {
		DocumentNode[] sorted = nodes.clone();
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				int[] p1 = getIndexPath((DocumentNode)o1);
				int[] p2 = getIndexPath((DocumentNode)o2);
				for (int i = 0; i < p1.length && i < p2.length; i++) {
					if (p1[i] != p2[i]) {
						return p1[i] - p2[i];
					}
				}
				return p1.length - p2.length;
			}
		});
		return sorted;
	}
}
