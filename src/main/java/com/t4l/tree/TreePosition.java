package com.t4l.tree;

import com.t4l.error.ErrorManager;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;

/**
 * An insertion point: new nodes go under parent, directly after sibling. A null sibling means
 * before the first child.
 */
public class TreePosition
{
		public static boolean reportedArrayIndexException=false;
	public DocumentNode sibling;
	public DocumentNode parent;
	public static Object insertionLock = new Object();
	
	/**
	 * Points past the last child. For an empty parent the sibling stays null, which is index 0.
	 */
	public static TreePosition forNewChild(DocumentNode node)
	{
		TreePosition p = new TreePosition();

		p.parent = node;

		if (getChildCount(p.parent)>0)
			p.sibling = p.parent.getChildAt(getChildCount(p.parent)-1);

		return p;
	}	

	private static int getChildCount(DocumentNode t) {
		if (t instanceof DocumentNode)
		return t.getChildCount();
		else
		return t.getChildCount();
	}	

	/**
	 * index is an insertion index from 0 to the child count. For example, index 3 gives child 2 as
	 * the sibling.
	 */
	public static TreePosition forChildIndex(DocumentNode parent, int index)
	{
		TreePosition p = new TreePosition();
	
		p.parent = parent;
	
		if (index == 0)
			p.sibling = null;
		else
			p.sibling = parent.getChildAt(index-1);
	
		return p;
	}
	
	/**
	 * Folds the pairwise search left to right. nodes must hold at least one element.
	 */
	public static DocumentNode findCommonParent(DocumentNode[] nodes)
	{
		DocumentNode d = nodes[0];
		for (int i=1; i<nodes.length; i++)
		{
			d = findCommonParent(d, nodes[i]);
		}
		return d;
	}
	
	/**
	 * Compares the two root-first paths by identity from the deepest shared depth upward. For
	 * [R,A,B] and [R,A,C,D], min is 3: B differs from C, then A matches, so A is returned. If one
	 * node is an ancestor of the other, the ancestor is returned.
	 */
	public static DocumentNode findCommonParent(DocumentNode a, DocumentNode b)
	{
		TreePath p1 = getPath(a);
		TreePath p2 = getPath(b);
		 
		int min = Math.min(p1.getPathCount(), p2.getPathCount());
		
		// hopefully it will be the same node, but in case it isn't, we run all the way back
		// to a valid common node.
		for (int i=min-1; i>=0; i--)
		{
			if (p1.getPathComponent(i) == p2.getPathComponent(i))
			{
				return (DocumentNode)p1.getPathComponent(i);
			}
		}
		
		throw new IllegalArgumentException("The nodes provided did not appear to come from the same tree.");
	}
		
	/**
	 * Position just before node. node must have a parent.
	 */
	public static TreePosition forPreviousSibling(DocumentNode node)
	{
		TreePosition p = new TreePosition();

		p.parent = node.getParent();

		int i = p.parent.getIndex(node);	
		if (i == 0)
			p.sibling = null;
		else
			p.sibling = p.parent.getChildAt(i-1);

		return p;
	}
	
	/**
	 * Like forPreviousSibling, but a node with no parent yields a position whose parent and
	 * sibling are both null.
	 */
	public static TreePosition forNode(DocumentNode node)
	{
		TreePosition p = new TreePosition();
		
		p.parent = node.getParent();
		if (p.parent != null) {
		for (int i=0; i<getChildCount(p.parent); i++)
			if (p.parent.getChildAt(i)==node && i>0)
				p.sibling=p.parent.getChildAt(i-1);
			else if (p.parent.getChildAt(i)==node && i==0)
				p.sibling=null;
		
		}

		return p;
	}
	
	/**
	 * Position just after node, in node's parent.
	 */
	public static TreePosition forSibling(DocumentNode node)
	{
		TreePosition p = new TreePosition();

		p.parent = node.getParent();

		p.sibling=node;

		return p;
	}
	
	/**
	 * The copy refers to the same parent and sibling nodes.
	 */
	public final Object clone()	
	{
		return new TreePosition(this);	
	}

	public TreePosition(TreePosition p)
	{
		setPosition(p.sibling, p.parent);
	}
	
	public TreePosition()
	{
	}

	/**
	 * Accepts only DocumentNode.TreeNodeView wrappers or null, and unwraps them to their
	 * DocumentNodes.
	 */
	public void setTreeNodePosition(TreeNode sibling, TreeNode parent)
	{
		DocumentNode siblingDocumentNode = null;
		DocumentNode parentDocumentNode = null;

		if (sibling == null)
		{
			siblingDocumentNode = null;
		}
		else if (sibling instanceof DocumentNode.TreeNodeView)
		{
			siblingDocumentNode = ((DocumentNode.TreeNodeView) sibling).getDocumentNode();
		}
		else
		{
			throw new IllegalArgumentException("Cannot call TreePosition.setPosition() on generic TreeNode arguments.");
		}

		if (parent == null)
		{
			parentDocumentNode = null;
		}
		else if (parent instanceof DocumentNode.TreeNodeView)
		{
			parentDocumentNode = ((DocumentNode.TreeNodeView) parent).getDocumentNode();
		}
		else
		{
			throw new IllegalArgumentException("Cannot call TreePosition.setPosition() on generic TreeNode arguments.");
		}

		setPosition(siblingDocumentNode, parentDocumentNode);
		
	}

	public void setPosition(DocumentNode sibling, DocumentNode parent)
	{
		this.sibling=sibling;
		this.parent=parent;
	}

	public String toString()
	{
		return "[parent=\""+parent+"\", sibling=\""+sibling+"\"]";
	}
	
	public TreePosition insertNode(DocumentNode child, DefaultTreeModel model, boolean adjustToFit)
	{
		DocumentNode[] n = {child};
		return insertNode(n, model, adjustToFit);
	}

	
	/**
	 * Always runs the insertion on the event dispatch thread, blocking other callers in
	 * invokeAndWait. If invokeAndWait throws, including when the insertion itself threw, the error
	 * is logged.
	 */
	public TreePosition insertNode(DocumentNode[] child, DefaultTreeModel model, boolean adjustToFit)
	{
		NodeInserter r = new NodeInserter(model, child, this, adjustToFit);
		if(SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return r.finalPosition;
		}
		else
		{
			try{SwingUtilities.invokeAndWait(r);} catch (Exception e) {ErrorManager.println(e);}
		}
		return r.finalPosition;
	}

	/**
	 * Same threading rule as insertNode.
	 */
	public static void removeNodeFromParent(DefaultTreeModel model, DocumentNode[] node)
	{
		Runnable r = new NodeRemover(model, node);
		if(SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return;
		}
		else
		{
			try{SwingUtilities.invokeAndWait(r);} catch (Exception e) {ErrorManager.println(e);}
		}
	}
	
	/**
	 * Every child must be accepted. An empty array is accepted.
	 */
	public static boolean canAcceptChild(DocumentNode parent, DocumentNode[] children, boolean giveBenefitOfDoubt)
	{
		for (int i=0; i<children.length; i++)
			if (canAcceptChild(parent, children[i], giveBenefitOfDoubt) == false) return false;

		return true;
	}

	/**
	 * The decision rests only on parent.canAcceptChild.
	 */
	public static boolean canAcceptChild(DocumentNode parent, DocumentNode child, boolean giveBenefitOfDoubt)
	{
		return parent.canAcceptChild(child);
	}
		
	
	/**
	 * Recursive dump with one line per node, each level indented one more tab past offset.
	 */
	public static String describeTreeNode(DocumentNode node, String offset)
	{
		String s = "";

		if (node == null)
			return "< null node >";

		s = s + offset+"\t"+node;
		if (node instanceof DocumentNode)
			s=s+" id = "+node.getID();

		s=s+" ("+node.getClass().getName()+")";


		if (node instanceof DocumentNode)
		{
			s=s+" uniqueID = "+node.getUniqueID();

			if (node.isSelected())
				s = s+" [selected]";
		}
		
		s = s+"\n";

		for (int i=0; i<getChildCount(node); i++)
			s=s+describeTreeNode(node.getChildAt(i),offset+"\t");

		return s;
	}

	/**
	 * One-level listing numbered from 1. Leaves are marked "+-" and other children ">-".
	 */
	public static String describeTreeNode(DocumentNode node)
	{
		String s = "";

		s = s + "\t"+node + "\n";

		for (int i=0; i<getChildCount(node); i++)
		{
			DocumentNode child = node.getChildAt(i);
			String id = "";
			if (child instanceof DocumentNode) id = " id = "+child.getID();
			if (child.isLeaf())
				s=s+(i+1)+"\t +- "+child+id+"\n";
			else
				s=s+(i+1)+"\t >- "+child+id+"\n";
		}

		return s;
	}

	public static void println(Object node)
	{
		println(node, System.out);
	}

	public static void println(Object node, PrintStream out)
	{
		// A Document is described through its root node.
		if (node instanceof Document)
			node = ((Document)node).getRoot();

		if (node instanceof DocumentNode)
			out.println(describeTreeNode((DocumentNode)node, ""));
		else if (node==null)
			out.println("A null pointer was provided, so this method cannot describe it.");
		else
			out.println("The object of type \""+node.getClass().getName()+"\" is not a DocumentNode, so this method cannot describe it.");
	}

	/** Tests if a node is contained in the subtree rooted at parent. Warning: O(n), where n is the number of nodes under parent. */
	public static boolean parentContains(DocumentNode parent, DocumentNode child)
	{
		// parent itself is never reported as containing itself. That identity case is checked in
		// NodeInserter's constructor.
		for (int i=0; i<getChildCount(parent); i++)
		{
			DocumentNode t = parent.getChildAt(i);

			if (t == child) return true;
			if (t == parent)
			{
				System.err.println("TreePosition: parent.getChildAt("+i+")==parent.");
				println(parent);
				Thread.dumpStack();
				
				return false;	// prevents a stack overflow in borked trees.
			}
			if (parentContains(t, child)) return true;
		}
		return false;
	}

	// navigation
	public void increment()
	{
		if (sibling==null)
			sibling=parent.getChildAt(0);
		else
			sibling=parent.getChildAt(parent.getIndex(sibling)+1);
	}

	/**
	 * Descends into the child that follows sibling and points before that child's first child.
	 */
	public void incrementInto()
	{
		if (sibling==null)
			parent=parent.getChildAt(0);
		else 
			parent=parent.getChildAt(parent.getIndex(sibling)+1);
		sibling=null;
	}

	/**
	 * Moves the insertion point one slot earlier. From the start of a parent (null sibling) it
	 * climbs to the grandparent and lands just before the old parent. For example, sibling B in
	 * [A,B] goes to A, then null, then up.
	 */
	public void moveUp()
	{
		if (sibling!=null)
		{
			int i=parent.getIndex(sibling);
			if (i>0)
			{
				i--;
				sibling=parent.getChildAt(i);
			}
			else
			{
				sibling=null;
			}
		}
		else
		{
			DocumentNode child = parent;

			parent = child.getParent();

			int i = parent.getIndex(child);
			
			if (i>0)
			{
				i--;
				sibling=parent.getChildAt(i);
			}
			else
			{
				sibling=null;
			}
		}
	}
	
	/**
	 * Returns a path defined by a node and its successive ancestors.
	 * @param	node	A node.
	 * @param	root	A node.
	 * @return	The path, or null if the node is not under the provided root.
	 */
	public static TreePath getPath(DocumentNode node, DocumentNode root)
	{
		if (node==null)
			return null;

		if (node == root)
		{
			return new TreePath(new DocumentNode[] {root});
		}
		else
		{
			// Two passes. The first counts depth up to root, the second fills the array from the
			// end. For C under B under root A: sum is 3 and chain is [A,B,C].
			int sum = 1;
			
			DocumentNode current = node;
			
			while (current.getParent() != null && current != root)
			{
				sum++;
				current = current.getParent();
			}
			
			// The walk reached a top-level node that is not root.
			if (root != null && current.getParent() == null && current != root)  // node not under provided root
				return null;

			DocumentNode[] chain = new DocumentNode[sum];
			current = node;
			for (int i=chain.length-1; i>=0; i--)
			{
				chain[i] = current;
				current = current.getParent();
			}
		
			return new TreePath(chain);
		}
	}

	/**
	 * Returns a path defined by a node and its successive ancestors.
	 * @param	node	A node.
	 * @param	root	A node.
	 * @return	The path, or null if the node is not under the provided root.
	 */
	public static TreePath getTreeNodePath(DocumentNode node, DocumentNode root)
	{
		TreeNode tNode = node.getTreeNodeView();
		TreeNode tRoot = (root == null ? null : root.getTreeNodeView());

		return getTreeNodePath(tNode, tRoot);
	}

	/**
	 * Returns a path defined by a node and its successive ancestors.
	 * @param	node	A DocumentNode.TreeNodeView instance.
	 * @param	root	A DocumentNode.TreeNodeView instance.
	 * @return	The path, or null if the node is not under the provided root.
	 */
	public static TreePath getTreeNodePath(TreeNode node, TreeNode root)
	{
		if (node instanceof DocumentNode.TreeNodeView && (root == null || root instanceof DocumentNode.TreeNodeView))
		{
			DocumentNode realNode = ((DocumentNode.TreeNodeView) node).getDocumentNode();

			DocumentNode realRoot = null;
			if (root != null)
				realRoot = ((DocumentNode.TreeNodeView)root).getDocumentNode();

			TreePath path = getPath(realNode, realRoot);

			return getTreeNodePathForDocumentNodePath(path);
		}
		else
		{
			throw new IllegalArgumentException("TreePosition.getPath cannot be called for generic TreeNode instances");
		}
	}

	private static TreePath getTreeNodePathForDocumentNodePath(TreePath path)
	{
		if (path != null)
		{
			List pathList = Arrays.asList(path.getPath());

			// The Class is resolved once and cached. Any path element that is not a DocumentNode
			// is rejected.
			int numNonDocumentNodes = CollectionUtils.countMatches(pathList, new NotPredicate(new InstanceofPredicate(documentNodeClass == null ? (documentNodeClass = classForName("com.t4l.tree.DocumentNode")) : documentNodeClass)));

			if (numNonDocumentNodes > 0)
				throw new IllegalArgumentException("TreePosition.getTreeNodePathForDocumentNodePath called with non-DocumentNode path");

			DocumentNode[] realPath = DocumentNodeUtils.toDocumentNodeArray(pathList);

			return new TreePath(DocumentNodeUtils.getTreeNodeArrayForDocumentNodeArray(realPath));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns an array of paths equivalent to calling getPath() on each node in nodes, with respect to root.
	 * @param	nodes
	 * @param	root
	 */
	public static TreePath[] getPaths(DocumentNode[] nodes, DocumentNode root)
	{
		TreePath[] paths = new TreePath[nodes.length];

		for (int i=0; i<paths.length; i++)
			paths[i] = getPath(nodes[i], root);

		return paths;
	}

	/**
	 * Returns an array of tree node paths, one for each node in treeNodes.
	 * @param	treeNodes
	 */
	public static TreePath[] getTreeNodePaths(TreeNode[] treeNodes)
	{
		DocumentNode[] documentNodes = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(treeNodes);

		TreePath[] documentNodePaths = getPaths(documentNodes);
		TreePath[] treeNodePaths = new TreePath[documentNodePaths.length];

		for (int i=0; i<documentNodePaths.length; i++)
		{
			treeNodePaths[i] = getTreeNodePathForDocumentNodePath(documentNodePaths[i]);
		}

		return treeNodePaths;	
	}

	/**
	 * root must be a TreeNodeView. Entries for nodes outside root come back null.
	 */
	public static TreePath[] getTreeNodePaths(TreeNode[] treeNodes, TreeNode root)
	{
		if (!(root instanceof DocumentNode.TreeNodeView))
			throw new IllegalArgumentException("TreePosition cannot accept generic TreeNode instances");

		DocumentNode[] documentNodes = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(treeNodes);

		TreePath[] documentNodePaths = getPaths(documentNodes, ((DocumentNode.TreeNodeView) root).getDocumentNode());
		TreePath[] treeNodePaths = new TreePath[documentNodePaths.length];

		for (int i=0; i<documentNodePaths.length; i++)
		{
			treeNodePaths[i] = getTreeNodePathForDocumentNodePath(documentNodePaths[i]);
		}

		return treeNodePaths;
	}
		
	
	/**
	 * Returns an array of paths equivalent to calling getPath() on each node in nodes.
	 * @param	nodes
	 */
	public static TreePath[] getPaths(DocumentNode[] nodes)
	{
		TreePath[] paths = new TreePath[nodes.length];

		for (int i=0; i<paths.length; i++)
			paths[i] = getPath(nodes[i]);

		return paths;
	}
	
	/**
	 * Returns a path defined by a node and its successive ancestors.
	 * @param	node	A node.
	 * @return	The path, or an empty path if node is null.
	 */
	public static TreePath getPath(DocumentNode node)
	{
		if (node==null)
			return new TreePath() {};

		int sum = 1;
		
		DocumentNode current = node;
		
		while (current.getParent() != null)
		{
			sum++;
			current = current.getParent();
		}
		
		DocumentNode[] chain = new DocumentNode[sum];
		current = node;
		for (int i=chain.length-1; i>=0; i--)
		{
			chain[i] = current;
			current = current.getParent();
		}
	
		return new TreePath(chain);
	}
	
	static Class documentNodeClass;

	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, keeping the original
	 * as the cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
