/*
 * Inserts an array of document nodes under a TreePosition's parent, just after its sibling, or at
 * index 0 when the sibling is null. It is a Runnable so that TreePosition.insertNode can run it on
 * the Swing event thread and then read finalPosition. The constructor checks the inputs. run()
 * returns the given position unchanged when the children already sit in place. Otherwise it
 * rejects cycles, checks that the parent accepts the children, and with adjustToFit tries
 * ancestors instead. Finally it detaches the children from their old parents and inserts them
 * through the model, or directly when no model is given. finalPosition stays null when no place is
 * found.
 */
package com.t4l.tree;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

class NodeInserter implements Runnable
{
	DefaultTreeModel model;
	DocumentNode[] child;
	TreePosition position;
	boolean adjustToFit;
	TreePosition finalPosition=null;
		
	public NodeInserter(DefaultTreeModel model, DocumentNode[] child, TreePosition position, boolean adjustToFit)
	{
		this.model=model;
		this.child=child;
		this.position=position;
		this.adjustToFit=adjustToFit;
		
		// A null array or a null element is only logged here, not rejected.
		if (child==null)
		{
			System.err.println("TreePosition: Attempt to insert null child...");
			Thread.dumpStack();
		}
		else
		{
			boolean printedStackTrace = false;
			
			for (int i=0; i<child.length; i++)
			{
				if (child[i]==null)
				{
					System.err.println("TreePosition: Attempt to insert a null child ("+i+")");
					if (!printedStackTrace)
					{
						printedStackTrace = true;
						Thread.dumpStack();
					}
				}
				else
				{
					// A child that is the target parent itself would become its own child, so this
					// throws at once.
					if (child[i]==position.parent)
					{
						System.err.println("TreePosition: Child/Parent: "+child[i]);
						TreePosition.println(child[i]);
						
						throw new RuntimeException("Attempt to insert a node into itself.");
					}
				}
			}
		}
		
		if (position.parent==null) throw new RuntimeException("The parent of a TreePosition should not be null.  It may be the root of a TreeModel, or any of its children.");
	}
	
	public void run()
	{
		// check for all null children. 
		boolean exists = false;
		for (int i=0; i<child.length; i++)
			if (child[i] != null) exists = true;
		
		if(!exists) return;
		
		
		
		// otherwise, check to see if we already are in the right spot
		boolean failed=false;
		// The placement check is only worth doing when every child already has the target parent.
		for (int i=0; i< child.length && !failed; i++)
			if (child[i].getParent()!=position.parent) failed=true;

		
		if (!failed)
		{
			// Target index is one past the sibling. Each child already in the parent before that
			// index lowers it by one. The children count as already placed only when they sit
			// at consecutive indexes starting there.
			int index=0;
			if (position.sibling!=null)
				index=position.parent.getIndex(position.sibling)+1;

			for (int i=0; i<child.length; i++)
			{
				int childIndex = position.parent.getIndex(child[i]);
				
				if (childIndex != -1 && childIndex < index)
					index--;
			}

			failed=false;
			for (int i=0; i< child.length; i++)
				if (position.parent.getIndex(child[i])!=i+index)
					failed=true;

	
			if (!failed)
			{
				finalPosition = position;
				return;
			}
		}

		// Throws when the target parent lies inside any child's subtree, which would otherwise
		// make a cycle.
		for (int i=0; i<child.length; i++)
		{
			if (TreePosition.parentContains(child[i], position.parent))
			{
				throw new RuntimeException("Illegal attempt to insert a node into a subtree of itself.");
			}
		}
		
		if (!TreePosition.canAcceptChild(position.parent, child, true))
		{
			if (adjustToFit)
			{
				// Climbs the ancestors and tries each accepting one as a sibling position, via a
				// nested insertNode with adjustToFit off. A failure there is logged and the climb
				// goes on until a parent that is not a DocumentNode ends it.
				DocumentNode tempParent=position.parent;

				while(tempParent!=null)
				{
					try
					{
						if (TreePosition.canAcceptChild(tempParent, child, true))
						{
							TreePosition candidate=TreePosition.forSibling(tempParent);
							candidate=candidate.insertNode(child, model, false);
							if (candidate!=null)
							{
								finalPosition = candidate;
								return;
							}
						}
					}
					catch(Exception e)
					{
						System.err.println("TreePosition: Attempt to insert \""+child+"\" into \""+tempParent+"\" failed.");
					}

					if (tempParent.getParent() instanceof DocumentNode)
						tempParent=tempParent.getParent();
					else
						tempParent=null;
				}
				
				System.err.println("We're still in the insertNode() method, but no match was found.");
				finalPosition = null;
				return;
			}
			else
			{
				System.err.println("We're still in the insertNode() method, and adjustToFit wasn't on.");
				finalPosition = null;
				return;
			}
		}


		int index=0;
		try
		{
		// suspend list events on the current parents while the children are moved
		Vector suspendedNodes = new Vector();
		// Each distinct old parent is suspended once; a child the model reports as a child of its
		// parent's view is removed through the model so that removal events fire.
		for (int j=0; j<child.length; j++) 
			{
				DocumentNode childParent=child[j].getParent();
				if (childParent != null)
				{
					boolean hit=suspendedNodes.contains(childParent);
					if (!hit && childParent instanceof DocumentNode)
					{
						suspendedNodes.add(childParent);
						childParent.suspendListDataEvents();
					}

					if (model != null && model.getIndexOfChild(childParent.getTreeNodeView(), child[j].getTreeNodeView()) != -1) {
						TreePosition.removeNodeFromParent(model,new DocumentNode[]{child[j]});

					}
				}
			}
		
		try
		{
			// The index is recomputed after the removals above, since removing children may shift
			// the sibling.
			if (position.sibling!=null)
				index=position.sibling.getParent().getIndex(position.sibling)+1;

			if (model!=null)
			{
				// Inserting in reverse at one fixed index keeps array order: for [X,Y] at index 2,
				// Y goes to 2, then X goes to 2 and pushes Y to 3.
				for (int i=child.length-1; i>=0; i--)
					model.insertNodeInto(child[i].getTreeNodeView(), position.parent.getTreeNodeView(), index);
			}
			else
			{
				position.parent.addAll(index, Arrays.asList(child));
			}

		}
		finally
		{
			// Runs even when insertion throws, so suspended parents always get their events back.
			for (int i=0; i<suspendedNodes.size(); i++)
				if (suspendedNodes.get(i) instanceof DocumentNode)
					((DocumentNode)suspendedNodes.get(i)).resumeListDataEvents();

			if (position.parent instanceof DocumentNode) position.parent.resumeListDataEvents();
		}

	
		
		if (model != null)
		{
			if (position.parent instanceof DocumentNode)
				position.parent.getChildCount();

			int i=position.parent.getChildCount();

			// A root that had no sibling and now holds exactly one child gets a full
			// structure-changed event.
			if (position.parent.getParent()==null && position.sibling==null && i==1)
				model.nodeStructureChanged(position.parent.getTreeNodeView());
		}

		// only if ending well ...
		finalPosition = position;	return;

		}
		catch(RuntimeException e)
		{
			// Logs context and rethrows; finalPosition stays null.
			boolean describeError = false;

			boolean printErrors = true;
			if (printErrors)
			{
				describeError = true;
			}

			if (describeError)
			{
				if (child!=null && position.sibling!=null && position.parent!=null)
					System.err.println("An error occurred while trying to insert "+child+" ("+child.getClass().getName()+") into "+position.parent+" ("+position.parent.getClass().getName()+") at index "+index+".  TreePosition = "+this+" sibling.getParent()="+position.sibling.getParent());

				System.err.println("new trace:\n");

				TreePosition.println(position.parent);

			}

			throw e;
		}
	}
}
