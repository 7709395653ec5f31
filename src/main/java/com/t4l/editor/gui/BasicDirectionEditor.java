package com.t4l.editor.gui;

import com.obberex.inspector.InspectorGridBagLayout;
import com.obberex.inspector.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.AnglePanel;
import com.t4l.tree.DocumentNode;
import com.welvovo.image.transition.app.DarkenedIcon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Shows the rotate buttons of a BasicRotatableEditor and the flip buttons of a BasicFlipEditor in
 * one row, delegating acceptance, menus and updates to both.
 */
public class BasicDirectionEditor extends Editor {

    /** The BasicFlipEditor whose buttons this editor shows.
     */
    protected BasicFlipEditor basicFlipEditor;

    /** The BasicRotatableEditor whose buttons this editor shows.
     */
    protected BasicRotatableEditor basicRotatableEditor;

    /** A reference to the AnglePanel component of the
     * BasicRotatableEditor.
     */
    private AnglePanel anglePanel;

    /** The private JPanel instance to which the transparent buttons
     * will be added.
     */
    private JPanel directionPanel = new JPanel(new GridBagLayout());
    /** The label shown beside the direction buttons.
     */
    private LocalizedLabel directionLabel;

 	/** The private InspectorGridBagLayout instance used for directionPanel.
     */
    private InspectorGridBagLayout layout;

    /** Creates a new instance of BasicDirectionEditor */
    public BasicDirectionEditor(ApplicationFrame appFrame) {
        super(appFrame);

        // Verify the creation of the instances
        verifyInstanceObj(directionPanel , "a JPanel");

		layout = new InspectorGridBagLayout(directionPanel, false);
		verifyInstanceObj(layout, "an InspectorGridBagLayout");

        directionLabel = new LocalizedLabel("directionLabel");
        verifyInstanceObj(directionLabel, "a LocalizedLabel");

        // The sub-editors are created with the same frame. Their buttons are added to
        // directionPanel below, and a Swing component has only one parent, so this panel becomes
        // the buttons' container.
        basicFlipEditor = new BasicFlipEditor(appFrame);
        verifyInstanceObj(basicFlipEditor, "the BasicFlipEditor");

        basicRotatableEditor = new BasicRotatableEditor(appFrame);
        verifyInstanceObj(basicRotatableEditor, "the BasicRotatableEditor");

        // Obtain the anglePanel
        anglePanel = basicRotatableEditor.getAnglePanel();
        // A null angle panel from the rotatable editor aborts construction with a
        // NullPointerException naming it.
        verifyInstanceVar(anglePanel, "the anglePanel", "the basicRotatableEditor");

        // Lay out the rotate and flip buttons
        createTransparentButtonPanel();
    }

    /** Creates the appearance of transparent buttons for our
     * JPanel instance's content.
     */
    private void createTransparentButtonPanel() {

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;

        // Columns 0 to 3 hold counter-clockwise, clockwise, horizontal flip and vertical flip, in
        // that order.
        directionPanel.add(basicRotatableEditor.counterClockwise, c);
        // Increase the gridx postion in order to place a new component
        // in its own box for layout purposes!
        c.gridx++;
        directionPanel.add(basicRotatableEditor.clockwise, c);
        c.gridx++;
        directionPanel.add(basicFlipEditor.horizontalButton, c);
        c.gridx++;
        directionPanel.add(basicFlipEditor.verticalButton, c);

        // Give each button a borderless look with darkened rollover and pressed icons.
        for(int i = 0; i < directionPanel.getComponentCount(); i++){
            if(directionPanel.getComponent(i) instanceof AbstractButton){
                AbstractButton button = (AbstractButton)directionPanel.getComponent(i);
                button.setFocusPainted(true);
                button.setBorderPainted(true);

                // Rollover and pressed icons are built from the icon present now; if a button's
                // icon is replaced later, these keep the old image. The pressed icon uses the
                // larger darkening factor.
                button.setRolloverIcon(new DarkenedIcon(button.getIcon(), 0.2f));

                button.setPressedIcon(new DarkenedIcon(button.getIcon(), 0.4f));

                button.setBorder(new EmptyBorder(1,1,1,1));
                button.setOpaque(false);
                // Replaces the look-and-feel UI; a later updateUI call, such as one triggered by a
                // look-and-feel change, would undo this styling.
                button.setUI(new BasicButtonUI());
                button.putClientProperty("standardize", Boolean.FALSE);
            }
        }
    }

    /** A convenience method for verifying object instantiation
     */
    protected void verifyInstanceObj(Object obj, String className){
        if(null == obj){
            throw new NullPointerException("In the BasicDirectionEditor class constructor, failed to create an instance of " + className);
        }
    }

    /** A convenience method for verifying instance variable retrieval
     */
    protected void verifyInstanceVar(Object obj, String varName, String className){
        if(null == obj){
            throw new NullPointerException("In the BasicDirectionEditor class constructor, failed to obtain " + varName + " from " + className);
        }
    }

    /** Uses the basic Flip/Rotatable editor components to update
     * the basic flip/rotate menu.
     * @param menu javax.swing.JMenu
     */
    public void updateObjectMenu(JMenu menu){
        // Both sub-editors add to the same menu, rotation items first.
        basicRotatableEditor.updateObjectMenu(menu);
        basicFlipEditor.updateObjectMenu(menu);
    }

    /** Determines whether or not this objects can be edited. Our
     * class returns true if either the Flip or Rotation basic
     * editors accept the object
     */
    public boolean acceptsObject(DocumentNode obj){
        // Accepts an object if either sub-editor does, so a node only one of them handles still
        // shows the whole row.
        return basicFlipEditor.acceptsObject(obj) || basicRotatableEditor.acceptsObject(obj);
    }

    /** Returns a two-dimensional array to define the interface for a Editor object
     */
    public JComponent[][] getComponents(){
        return new JComponent[][] { {directionLabel, directionPanel} };
    }

    /** Adds the direction label and panel as a row of the supplied layout.
     * @param layout The layout to which the components should be added.
     * @return always true
     */
    public boolean addToInspector(InspectorLayout layout) {
        layout.addRow(directionLabel, directionPanel, false);
        return true;
    }

    /** Returns true if the BasicFlipEditor or the BasicRotatableEditor
     * accept the current selection.
     */
    public boolean acceptsSelection(){
        return basicFlipEditor.acceptsSelection() ||
        basicRotatableEditor.acceptsSelection();
    }

    /** Updates each of the underlying editors to the current selection.
     */
    public void updateComponents(){
        // Both sub-editors are updated even if only one of them accepts the current selection.
        basicFlipEditor.updateComponents();
        basicRotatableEditor.updateComponents();
    }
}
