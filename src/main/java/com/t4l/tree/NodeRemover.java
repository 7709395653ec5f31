/*
 * Detaches nodes from their parents, and is run by TreePosition.removeNodeFromParent on the event
 * thread. The constructor rejects a null or empty array and any null element. With a model, each
 * node's tree-node view goes through DefaultTreeModel.removeNodeFromParent so the model fires
 * events. Without one, the parents' child lists are edited directly: one removeAll when all nodes
 * share the first node's parent, else one per parent group.
 */
package com.t4l.tree;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

class NodeRemover implements Runnable
{
	DefaultTreeModel model;
	DocumentNode[] node;
	
	public NodeRemover(DefaultTreeModel model, DocumentNode[] node)
	{
		if (node==null || node.length==0)
			throw new NullPointerException("No nodes provided.");

		for (int i=0; i<node.length; i++)
		{
			if (node[i]==null)
				throw new NullPointerException();

			if (node[i] instanceof DocumentNode == false)
			{
				System.err.println("node["+i+"].getClass().getName()="+node[i].getClass().getName());
				throw new ClassCastException("Cannot remove a node from its parent, because the node is not a DocumentNode.");
			}
		}

		this.model=model;
		this.node = node;
	}

	public void run()
	{
		if (model==null)
		{
			DocumentNode parent = node[0].getParent();
			// Only the first node's parent is checked; a missing parent there throws
			// NullPointerException.
			if (parent==null)
				throw new NullPointerException("No parent provided.");

			if (parent instanceof DocumentNode == false)
			{
				System.err.println("parent.getClass().getName()="+parent.getClass().getName());
				throw new ClassCastException("Cannot remove a node from its parent, because the parent is not a DocumentNode.");
			}

			boolean simpleCase=true;
			for (int i=0; i<node.length; i++)
			{
				if (node[i].getParent()!=parent)
					simpleCase=false;
			}
			
			if (simpleCase)
			{
				DocumentNode parentNode = parent;
				
				if (parentNode instanceof DocumentNode)
				{
					parentNode.removeAll(Arrays.asList(node));

					for (int i=0; i<node.length; i++)
						node[i].removeFromParent();
				}
				else
				{
					for (int i=0; i<node.length; i++)
					{
						parentNode.remove(node[i]);
						node[i].removeFromParent();
					}
				}
			}
			else
			{
				// Groups nodes by parent, e.g. A,B under P and C under Q give {P:[A,B], Q:[C]}. A
				// node without a parent makes Hashtable.put throw NullPointerException.
				Hashtable parents = new Hashtable();

				for (int i=0; i<node.length; i++)
				{
					DocumentNode nodeParent=node[i].getParent();

					Object existing=parents.get(nodeParent);
					if (existing==null)
					{
						Vector group = new Vector();
						group.add(node[i]);
						parents.put(nodeParent, group);
					}
					else
						((Vector)existing).add(node[i]);
				}

				Enumeration keys=parents.keys();
				while(keys.hasMoreElements())
				{
					parent=(DocumentNode)keys.nextElement();

					Vector children = (Vector)parents.get(parent);

					parent.removeAll(children);
					for (int i=0; i<children.size(); i++)
						((DocumentNode)children.get(i)).removeFromParent();
				}
			}
		}
		else
		{
			for (int i=0; i<node.length; i++)
			{
				model.removeNodeFromParent(node[i].getTreeNodeView());
			}
		}
	}
}
