/*
 * Tree view that merges sequences of text lines into shared prefix paths and counts how many
 * sequences pass through each node. add walks each sequence from the root, reusing a child with
 * equal text or inserting a new Occurrence, and after each step re-sorts that parent's children by
 * falling count. The renderer shows each node's text with its count on the right. The custom UI
 * widens rows to the viewport and makes the Right and Left keys expand and collapse rows.
 */
package com.t4l.debug.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class OccurrenceTree extends JTree {

    private static final long serialVersionUID = 1L;

    /**
     * Orders by falling amount, so counts 3 and 5 sort as 5 then 3; Arrays.sort on objects is
     * stable, so equal counts keep their current order.
     */
    static final Comparator hitComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            Occurrence h1 = (Occurrence)o1;
            Occurrence h2 = (Occurrence)o2;
            return h2.amount - h1.amount;
        }
    };
    
    static class Occurrence extends DefaultMutableTreeNode {
        private static final long serialVersionUID = 1L;
        /**
         * Number of added sequences that reached this node, starting at 1 for the sequence that
         * created it.
         */
        int amount = 1;
        
        public Occurrence(String text) {
            super(text);
        }
        
        /**
         * Used by dump, printing the text and then the count, such as "at A.b 4".
         */
        public String toString() {
            return getUserObject() + " " + amount;
        }
    }
    
    class OccurrenceTreeRenderer implements TreeCellRenderer {
        /**
         * One panel and two labels are reused for every cell, so each call must set both texts and
         * colours afresh.
         */
        JPanel panel = new JPanel(new GridBagLayout());
        JLabel text = new JLabel();
        JLabel amount = new JLabel();
        
        OccurrenceTreeRenderer() {
            amount.setForeground(Color.gray);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1.0;
            c.weighty = 0.0;
            panel.add(text, c);
            c.gridx++;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(0,0,0,4);
            panel.add(amount, c);
            panel.setBackground(Color.white);
            text.setOpaque(true);
        }
        
        public Component getTreeCellRendererComponent(JTree tree, Object value, 
                boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            DefaultMutableTreeNode t = (DefaultMutableTreeNode)value;
            
            text.setText((t.getUserObject()).toString());
            if(value instanceof Occurrence) {
                Occurrence c = (Occurrence)value;
                amount.setText(Integer.toString(c.amount));
            } else {
                int amt = 0;
                for(int i=0;i<t.getChildCount();i++) {
                    Occurrence c = (Occurrence)t.getChildAt(i);
                    amt+=c.amount;
                }
                amount.setText(Integer.toString(amt));
            }
            
            // Selection recolours only the text label; the panel keeps its white background.
            if(!selected) {
                text.setForeground(SystemColor.textText);
                text.setBackground(SystemColor.text);
                amount.setForeground(Color.gray);
            } else {
                text.setForeground(SystemColor.textHighlightText);
                text.setBackground(SystemColor.textHighlight);
                amount.setForeground(Color.black);
            }
            
            return panel;
        }
    }
    
    class OccurrenceTreeUI extends BasicTreeUI {
        OccurrenceTreeUI() {
            // Right expands and Left collapses the first selected row, through a listener the UI
            // adds to the tree.
            OccurrenceTree.this.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if(e.getKeyCode() == KeyEvent.VK_RIGHT) {
                        int [] rows = OccurrenceTree.this.getSelectionRows();
                        if(rows != null && rows.length > 0) {
                            OccurrenceTree.this.expandRow(rows[0]);
                        }
                    } else if(e.getKeyCode() == KeyEvent.VK_LEFT) {
                        int [] rows = OccurrenceTree.this.getSelectionRows();
                        if(rows != null && rows.length > 0) {
                            OccurrenceTree.this.collapseRow(rows[0]);
                        }
                    }
                }
            });
        }
        
        protected void paintRow(Graphics g, Rectangle clip, Insets insets, Rectangle bounds,
                TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded,
                boolean isLeaf) {
            // Stretches the row bounds to the viewport's right edge, so the renderer panel, with
            // its east-anchored count label, spans the visible width.
            int farRightSide = bounds.x + bounds.width;
            if(OccurrenceTree.this.getParent() instanceof JViewport) {
                JViewport jv = (JViewport)OccurrenceTree.this.getParent();
                farRightSide = jv.getWidth();
            }
            bounds.width = farRightSide - bounds.x;
            
            super.paintRow(g, clip, insets, bounds, path, row, isExpanded, hasBeenExpanded,
                    isLeaf);

        }
    }
    
    public OccurrenceTree() {
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        // A fixed node labelled "root" holds the first line of each sequence as its children.
        model.setRoot(new DefaultMutableTreeNode("root"));
        
        setCellRenderer(new OccurrenceTreeRenderer());
        setUI(new OccurrenceTreeUI());
    }
    
    /**
     * Each element's toString becomes a node text one level deeper. For example, adding [a, b] and
     * then [a, c] gives root, then "a" with count 2, then children "b" and "c" with count 1 each.
     */
    public void add(Object [] lines) {
        MutableTreeNode parent = (MutableTreeNode)getModel().getRoot();
        for(int i=0;i<lines.length;i++) {
            parent = addOccurrence(parent, lines[i].toString());
        }
    }
    
    public void dump() {
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
        dump(root, "");
    }

    /**
     * Prints one node per line, indented two spaces per level of depth.
     */
    private static void dump(TreeNode t, String prepend) {
        System.out.println(prepend + t.toString());
        for(int i=0;i<t.getChildCount();i++) {
            dump(t.getChildAt(i), prepend+"  ");
        }
    }
    
    private Occurrence addOccurrence(MutableTreeNode parent, String text) {
        try {
            for(int i=0;i<parent.getChildCount();i++) {
                Occurrence h = (Occurrence)parent.getChildAt(i);
                // Matches on exact string equality of the stored text.
                if(h.getUserObject().equals(text)) {
                    h.amount++;
                    return h;
                }
            }
            DefaultTreeModel model = (DefaultTreeModel)getModel();
            Occurrence h = new Occurrence(text);
            model.insertNodeInto(h, parent, parent.getChildCount());
            return h;
        } finally {
            // The finally block re-sorts the parent on both paths, so a node whose count was just
            // raised moves ahead of siblings with fewer.
            sort(parent);
        }
    }

    /**
     * Gathers the children, sorts them with hitComparator and reinserts them in that order through
     * the node itself rather than the model; nodeChanged afterwards tells model listeners about
     * the parent.
     */
    private void sort(MutableTreeNode parent) {
        MutableTreeNode [] hits = new MutableTreeNode[parent.getChildCount()];
        for(int i=0;i<parent.getChildCount();i++) {
            hits[i] = (MutableTreeNode)parent.getChildAt(i);
        }
        Arrays.sort(hits, hitComparator);
        for(int i=0;i<parent.getChildCount();i++) {
            parent.remove(0);
        }
        // inserting a node that is still a child moves it to the new index
        for(int i=0;i<hits.length;i++) {
            parent.insert(hits[i], i);
        }
        
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        model.nodeChanged(parent);
    }
}
