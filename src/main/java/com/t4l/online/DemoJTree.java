package com.t4l.online;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * A JTree to demonstrate cell renderer abilities of JTree
 */
public class DemoJTree extends JTree
{
    private static final long serialVersionUID = 1L;

    /**
     * Stays null unless the constructor is given Category, java.io.File or Comment.
     */
    private Class objClass = null;

    /**
     * Constructs a default JTree
     * 
     */
    public DemoJTree()
    {
        // Every constructor installs the renderer after super, because the tree must exist before
        // setCellRenderer.
        initializeCellRenderer();
    }

    /**
     * Constructs a JTree initialized with values in an object array
     * 
     */
    public DemoJTree( Object[] values )
    {
        super(values);
        initializeCellRenderer();
    }

    /**
     * Constructs a JTree with values contained in a vector
     * 
     */
    public DemoJTree( Vector values )
    {
        super(values);
        initializeCellRenderer();
    }

    /**
     * Constructs a JTree from a Hashtable
     * 
     */
    public DemoJTree( Hashtable value )
    {
        super(value);
        initializeCellRenderer();
    }

    /**
     * Constructs a JTree with root node
     * 
     */
    public DemoJTree( TreeNode root )
    {
        super(root);
        initializeCellRenderer();
    }

    /**
     * Constructs a JTree with a tree model
     * 
     */
    public DemoJTree( TreeModel newModel )
    {
        super(newModel);
        initializeCellRenderer();
    }

    /**
     * Constructs a JTree with the root node, specifying how leaf nodes are determined.
     * 
     */
    public DemoJTree( TreeNode root, boolean asksAllowsChildren )
    {
        super(root, asksAllowsChildren);
        initializeCellRenderer();
    }

    /**
     * Constructs a JTree with the root node; the object class is kept only if it is Category, File or Comment.
     * 
     */
    public DemoJTree( TreeNode rootNode, Class objClass )
    {
        super(rootNode);
        
        // Identity comparison, so subclasses of these classes are not kept.
        if (objClass == Category.class
                || objClass == java.io.File.class 
                || objClass == Comment.class)
            this.objClass = objClass;
        initializeCellRenderer();
    }

    /**
     * Initiates an instance of our Cell Renderer
     */
    private void initializeCellRenderer()
    {
        setCellRenderer(new MyRenderer());
    }

    /**
     * Renderer used to display the Category name in the tree.
     */
    class MyRenderer extends DefaultTreeCellRenderer
    {
        private static final long serialVersionUID = 1L;

        /**
         * Renders a node holding a Category: leaves show its name and description as tool tip.
         */
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus )
        {
            // super sets the colors, icon and default text from value.toString() before the
            // overrides below.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            // Nodes that are not DefaultMutableTreeNodes holding a Category keep the text set by
            // super and show no tool tip.
            if (!(value instanceof DefaultMutableTreeNode)
                    || !(((DefaultMutableTreeNode) value).getUserObject() instanceof Category))
            {
                setToolTipText(null);
                return this;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

            Category objInstance = (Category) node.getUserObject();
            // Prints once for every cell render.
            System.out.println("In DemoJTree.DefaultTreeCellRenderer.getTreeCellRendererComponent...\n" + "   name = \"" + objInstance.getName() + "\"");

            if (leaf)
            {
                // Leaves show the name; branches keep the text set by super, which comes from
                // Category.toString.
                setText(objInstance.getName());
                setToolTipText(objInstance.getDesc());
            }
            else
            {
                // One renderer component is reused for every row, so the tip is cleared here to
                // keep a leaf's description off branch rows.
                setToolTipText(null); // no tool tips
            }

            // Returns the same shared component for every cell.
            return this;
        }
    }
}
