package com.t4l.tree;

import java.util.Hashtable;

/**
 * The document of a tree of DocumentNodes. It indexes every node by its ID. Its values are kept
 * on the root node, so that they are saved with it.
 */
public class DomDocument implements Document {
	DocumentNode root;
	Hashtable nodes = new Hashtable();

	public DomDocument(DocumentNode root) {
		this.root = root;
		acquireDocumentNode(root);
	}

	public DocumentNode getRoot() {
		return root;
	}

	/**
	 * Registers a node under its ID.
	 * @return false if another node already holds that ID
	 */
	public synchronized boolean acquireDocumentNode(DocumentNode node) {
		Long key = new Long(node.getID());
		Object current = nodes.get(key);
		if (null != current && current != node) {
			return false;
		}
		nodes.put(key, node);
		return true;
	}

	public synchronized void releaseDocumentNode(DocumentNode node) {
		Long key = new Long(node.getID());
		if (nodes.get(key) == node) {
			nodes.remove(key);
		}
	}

	public DocumentNode getObjectID(long id) {
		return getObjectID(id, true);
	}

	/**
	 * @param searchTree if the index does not know the ID, whether to look through the tree
	 */
	public DocumentNode getObjectID(long id, boolean searchTree) {
		DocumentNode node = (DocumentNode)nodes.get(new Long(id));
		if (null == node && searchTree) {
			node = find(root, id);
			if (null != node) {
				nodes.put(new Long(id), node);
			}
		}
		return node;
	}

	private static DocumentNode find(DocumentNode node, long id) {
		if (node.getID() == id) {
			return node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			DocumentNode found = find(node.getChildAt(i), id);
			if (null != found) {
				return found;
			}
		}
		return null;
	}

	public Object getValue(String key) {
		return root.getValue(key);
	}

	public boolean setValue(String key, Object value) {
		return root.setValue(key, value);
	}

	public Object getTransientValue(String key) {
		return root.getTransientValue(key);
	}

	public boolean setTransientValue(String key, Object value) {
		return root.setTransientValue(key, value);
	}
}
