package com.t4l.tree;

import javax.swing.tree.TreeNode;

/**
 * A node of a Swing tree that a tree may look into, e.g. to decide whether it accepts dropped
 * children. The tree views of DocumentNodes are SurveyableNodes.
 */
public interface SurveyableNode extends TreeNode {
}
