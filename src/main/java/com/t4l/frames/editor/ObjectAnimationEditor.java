/*
 * Lets the user switch an object animation on or off for the selected visual members and pick its
 * effect and option, with a small live preview. Every action works on the targets from
 * getTargetMembers or getLeadingTargetMember, which swap any text or text bubble for
 * getParentBubbleOrSelf. SimplePanel shows a checkbox and an edit button, and the button opens
 * DetailedPanel, which has on/off radio buttons, an effect list, an options combo box and the
 * preview. Both panels change members only through setAnimationActive and setEffect. These wrap
 * the change in a ChangeObjectsAction performed by the action manager. A document-manager listener
 * reloads both panels, and each panel's adjusting counter mutes its own listeners while it fills
 * its controls.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.animation.Animation;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.AnimationPanel;
import com.t4l.text.effects.ObjectAnimationEffectAnimation;
import com.t4l.text.effects.ObjectAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.effects.ManagedObjectAnimation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ObjectAnimationEditor  extends Editor
{
    /**
     * Field initializers run right after super returns, so simplePanel is built and detailedPanel
     * is set to null before this body replaces it with a real panel. The listener then refreshes
     * both panels whenever the document manager fires an action event.
     */
    public ObjectAnimationEditor(FRWindow appFrame) {
        super(appFrame);
        detailedPanel = new DetailedPanel();
        appFrame.getDocumentManager().addActionListener(new java.awt.event.ActionListener(){
            public void actionPerformed(java.awt.event.ActionEvent e) {
                updateComponents();
            }
        });
    }
    public boolean acceptsObject(DocumentNode o) { return o instanceof VisualMember; }
    public JComponent[][] getComponents() { return new JComponent[][] {{simplePanel}}; }
    /**
     * Delegates to acceptsAllInSelection with true; the rule it applies lives in Editor.
     */
    public boolean acceptsSelection() { return acceptsAllInSelection(true); }
    /**
     * Runs SimplePanel first, then DetailedPanel; both read the current selection again rather
     * than sharing state.
     */
    public void updateComponents() {
        simplePanel.load();
        detailedPanel.load();
    }
    /**
     * Returns null when there is no leading selection or when it is not a VisualMember after the
     * text-to-bubble swap, since instanceof is false for null.
     */
    public VisualMember getLeadingTargetMember() {
        DocumentNode o = getSelectionModel().getLeadingSelection();
        if(TextBubbleEditor.isTextOrTextBubble(o)) { o = TextBubbleEditor.getParentBubbleOrSelf(o); }
        if(o instanceof VisualMember) { return (VisualMember)o; }
        return null;
    }
    /**
     * Looked up by name through loadClass on the first call to getTargetMembers and reused
     * afterwards.
     */
    static Class cachedVisualMemberClass;
    /**
     * Returns an empty array, never null, when the selection is null. The filtered result is cast
     * to VisualMember[], and text or bubble entries are then replaced in place in that same array.
     */
    public VisualMember[] getTargetMembers() {
        DocumentNode[] o = getSelection();
        if(o==null) { return new VisualMember[0]; }
        VisualMember[] members = (VisualMember[])DocumentNodeUtils.isolateInstancesOf(o, cachedVisualMemberClass==null ? (cachedVisualMemberClass = loadClass("com.t4l.visual.VisualMember")) : cachedVisualMemberClass);
        for(int i = 0; i < members.length; i++)        { if(TextBubbleEditor.isTextOrTextBubble(members[i])) { members[i] = (VisualMember)TextBubbleEditor.getParentBubbleOrSelf(members[i]); } }
        return members;
    }
    /**
     * The action is built before any member is changed and performed after the loop, so it spans
     * the whole batch. A member with no animation first gets a default: fly in from the west, or
     * fade in for text and bubbles. A LockedException is printed through ErrorManager and the
     * action is not performed.
     */
    public void setAnimationActive(boolean active)
    {
        VisualMember[] selection = getTargetMembers();
        if(selection.length==0) { return; }
        try {
            com.t4l.visual.action.ChangeObjectsAction action = new com.t4l.visual.action.ChangeObjectsAction(getDocumentEditor(), selection);
            for(int i = 0; i < selection.length; i++) {
                VisualMember m = selection[i];
                if(!m.hasObjectAnimation()) {
                    ManagedObjectAnimation defaultAnimation = new ManagedObjectAnimation(m,"effects.flyIn","effects.fromWest");
                    if(TextBubbleEditor.isTextOrTextBubble(m)) { defaultAnimation = new ManagedObjectAnimation(m,"effects.fade","effects.in"); }
                    m.setObjectAnimation(defaultAnimation);
                }
                m.setObjectAnimationActive(active);
            }
            appFrame.getActionManager().perform(action);
        } catch(LockedException e) { com.t4l.error.ErrorManager.println(e); }
    }
    /**
     * Each target gets a fresh ManagedObjectAnimation, which replaces any option or state held by
     * its old one. Effect and option may be null, for example when the off button is selected, and
     * they are passed on as given.
     */
    public void setEffect(String effect, String option)
    {
        VisualMember[] selection = getTargetMembers();
        if(selection.length==0) { return; }
        System.out.println("setting effect : " + effect + " " + option);
        try {
            com.t4l.visual.action.ChangeObjectsAction action = new com.t4l.visual.action.ChangeObjectsAction(getDocumentEditor(), selection);
            for(int i = 0; i < selection.length; i++) { VisualMember m = selection[i]; m.setObjectAnimation(new ManagedObjectAnimation(m,effect,option)); }
            appFrame.getActionManager().perform(action);
        } catch(LockedException e) { com.t4l.error.ErrorManager.println(e); }
    }
    /**
     * Lays out one row: the animate checkbox on the left, a stretching filler, and the edit button
     * on the right.
     */
    protected class SimplePanel extends JPanel
    {
        public SimplePanel() {
            super(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridx = 0; constraints.gridy = 0;
            constraints.weightx = 0.0d; constraints.weighty = 1.0d;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = normalInsets;
            add(animateCheckBox, constraints);
            constraints.gridx++;
            constraints.weightx = 1.0d;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            // The empty panel is the only cell with weightx 1, so it takes all extra width and
            // pushes the edit button to the east edge.
            add(new JPanel(), constraints);
            constraints.gridx++;
            constraints.weightx = 0.0d;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            add(editButton, constraints);
            animateCheckBox.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e) {
                    // A positive counter means load is setting the checkbox itself, so the change
                    // must not be written back to the members as a new action.
                    if(adjusting>0) { return; }
                    setAnimationActive(animateCheckBox.isSelected());
                }
            });
            editButton.addActionListener(new java.awt.event.ActionListener(){
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Opens the detailed panel with the "Animate" key as its title key.
                    showSubpanel(detailedPanel, "ObjectAnimationEditor.Animate");
                }
            });
        }
        /**
         * Incremented and decremented around programmatic updates, so nested loads keep the
         * listener muted until the outermost one finishes.
         */
        int adjusting = 0;
        private LocalizedCheckBox animateCheckBox = new LocalizedCheckBox("ObjectAnimationEditor.Animate");
        private LocalizedButton editButton = new LocalizedButton("ObjectAnimationEditor.Edit");
        /**
         * With no leading member the checkbox keeps its old state and text. Otherwise the text
         * becomes the "Animate" label plus ": " and the animation name, wrapped in Abbreviated
         * with a limit of 23.
         */
        protected void load() {
            VisualMember leading = getLeadingTargetMember();
            adjusting++;
            if(leading != null) {
                animateCheckBox.setSelected(leading.isObjectAnimationActive());
                LocalizedString text = new LocalizedString.Basic(Strings.DEFAULT, "ObjectAnimationEditor.Animate");
                if(leading.hasObjectAnimation()) {
                    text = new LocalizedString.Complex().append(text).append(": ").append(Strings.DEFAULT, leading.getObjectAnimation().getName());
                    text = new LocalizedString.Abbreviated(text, 23);
                }
                animateCheckBox.setText(text);
            }
            adjusting--;
        }
    }
    /**
     * Holds the on/off choice, the effect list, the options combo and the preview. currentEffects
     * and currentOptions map list indices back to effect and option keys.
     */
    protected class DetailedPanel extends JPanel
    {
        /**
         * Order matters here: loadPreview reads getEffect and getOption, which depend on the list
         * and combo that loadEffects has just filled.
         */
        public void load() {
            VisualMember leading = getLeadingTargetMember();
            if(leading==null) { return; }
            loadActive();
            loadEffects();
            loadPreview();
        }
        public void showPanel() { load(); }
        /**
         * Nothing is released on hide; the preview keeps the last animation it was given.
         */
        public void hidePanel() {
        }
        LocalizedLabel onOffLabel = new LocalizedLabel("ObjectAnimationEditor.AnimateLabel");
        LocalizedRadioButton onButton = new LocalizedRadioButton("ObjectAnimationEditor.On");
        LocalizedRadioButton offButton = new LocalizedRadioButton("ObjectAnimationEditor.Off");
        JList effects = new JList();
        LocalizedComboBox options = new LocalizedComboBox();
        LocalizedLabel effectsLabel = new LocalizedLabel("TextEffectLabel");
        LocalizedLabel optionsLabel = new LocalizedLabel("TextEffectOptionsLabel");
        LocalizedLabel previewLabel = new LocalizedLabel("TextEffectPreviewLabel");
        JPanel previewPanel = new JPanel();
        AnimationPanel preview = new AnimationPanel(null, true, false);
        public DetailedPanel() {
            setLayout(new GridBagLayout());
            // Runs before the effect list is filled, because updateEffectsData asks
            // ObjectAnimationManager for names.
            ObjectAnimationManager.initialize();
            GridBagConstraints constraints = new GridBagConstraints();
            // Labels get 4 extra pixels at the top so they sit lower, next to the first row of the
            // list and combo beside them.
            Insets leftInsets = new Insets(normalInsets.top + 4, normalInsets.left, normalInsets.bottom, normalInsets.right);
            constraints.gridx = 0; constraints.gridy = 0;
            constraints.weightx = 0.0d; constraints.gridwidth = 1; constraints.weighty = 0.0d;
            constraints.insets = normalInsets;
            constraints.weightx = 0.0d;
            add(onOffLabel, constraints);
            constraints.gridx++;
            JPanel onOffPanel = new JPanel();
            onOffPanel.add(onButton);
            onOffPanel.add(offButton);
            constraints.anchor = GridBagConstraints.WEST;
            add(onOffPanel, constraints);
            // Grouping makes On and Off exclusive, so exactly one reflects the state once
            // loadActive has run.
            ButtonGroup bg = new ButtonGroup();
            bg.add(onButton);
            bg.add(offButton);
            onButton.setToolTipText("ObjectAnimationEditor.OnTip");
            offButton.setToolTipText("ObjectAnimationEditor.OffTip");
            constraints.gridx = 0;
            constraints.gridy++;
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            JScrollPane scrollPane = new JScrollPane(effects);
            effects.setVisibleRowCount(5);
            effects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            constraints.insets = leftInsets;
            add(effectsLabel, constraints);
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = normalInsets;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0d;
            add(scrollPane, constraints);
            constraints.gridy++;
            constraints.gridx = 0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = leftInsets;
            constraints.fill = GridBagConstraints.NONE; constraints.weightx = 0.0d;
            add(optionsLabel, constraints);
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.HORIZONTAL; constraints.weightx = 0.0d;
            constraints.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, normalInsets.right);
            add(options, constraints);
            constraints.gridy++;
            constraints.gridx = 0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = leftInsets;
            add(previewLabel, constraints);
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = normalInsets;
            constraints.anchor = GridBagConstraints.CENTER; constraints.fill = GridBagConstraints.NONE;
            add(previewPanel, constraints);
            constraints.gridx++;
            // Transparent empty component in a third column beside the preview cell.
            JComponent fluff = new JComponent(){};
            fluff.setOpaque(false);
            constraints.weightx = 0.0d;
            add(fluff, constraints);
            previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
            previewPanel.setLayout(new GridBagLayout());
            constraints.insets = new Insets(0, 0, 0, 0);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1; constraints.weighty = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            previewPanel.add(preview, constraints);
            onButton.addActionListener(onOffListener);
            offButton.addActionListener(onOffListener);
            effects.addListSelectionListener(effectsListener);
            options.addActionListener(optionsListener);
            // Setting both preferred and maximum width to 20 keeps long effect names from widening
            // the layout. The list then gets its width from the weightx 1 and BOTH fill set above.
            Dimension size = scrollPane.getPreferredSize();
            size.width = 20;
            scrollPane.setMaximumSize(size); scrollPane.setPreferredSize(size);
        }
        /**
         * Calls setAnimationActive only when the button differs from the leading member's state,
         * so clicking the already-selected button records no action.
         */
        ActionListener onOffListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                VisualMember leading = getLeadingTargetMember();
                if(leading==null) { return; }
                if(e.getSource()==onButton) {
                    if(!leading.isObjectAnimationActive()) { setAnimationActive(true); }
                } else if(e.getSource()==offButton) {
                    if(leading.isObjectAnimationActive()) { setAnimationActive(false); }
                }
            }
        };
        ListSelectionListener effectsListener = new ListSelectionListener() {
            // An empty selection (-1) is undone by reselecting lastSelectedIndex, which fires this
            // listener again with that valid index. The effect change is then applied on that
            // second call.
            int lastSelectedIndex=0; public void valueChanged(ListSelectionEvent e) {
                // Reads DetailedPanel's own adjusting counter, which loadEffects and
                // updateOptionsData raise while they rebuild the list and combo.
                if(adjusting>0) { return; }
                int i = effects.getSelectedIndex();
                if(i<0) { effects.setSelectedIndex(lastSelectedIndex); return; }
                lastSelectedIndex = i;
                VisualMember[] targets = getTargetMembers();
                // The options are rebuilt for the new effect before setEffect reads getOption, so
                // the option sent always belongs to the newly chosen effect.
                if(targets.length>0) { updateOptionsData(targets); }
                setEffect(getEffect(), getOption());
            }
        };
        ActionListener optionsListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(adjusting>0) { return; }
                setEffect(getEffect(), getOption());
            }
        };
        /**
         * The list and combo hold localized or display values, so these arrays are the only way to
         * turn a selected index back into the key that ManagedObjectAnimation expects.
         */
        String[] currentEffects, currentOptions;
        private void loadActive() {
            VisualMember target = getLeadingTargetMember();
            if(target==null) { return; }
            adjusting++;
            boolean active = target.isObjectAnimationActive();
            com.t4l.awt.MiscAWT.setEnabled(this, active, new java.awt.Component[]{onButton, offButton, onOffLabel});
            // setSelected does not fire action events, so onOffListener does not run while this
            // loads.
            if(active) { onButton.setSelected(true); } else { offButton.setSelected(true); }
            adjusting--;
        }
        /**
         * Effects are rebuilt before options because updateOptionsData takes the chosen effect key
         * from the list selection set in updateEffectsData.
         */
        private void loadEffects() {
            VisualMember[] targets = getTargetMembers();
            if(targets.length==0) { return; }
            adjusting++;
            updateEffectsData(targets);
            updateOptionsData(targets);
            adjusting--;
        }
        /**
         * The first target's animation name is matched against the list by its localized value.
         * For a stored name "effects.fade", the row showing Strings.Get("effects.fade") is
         * selected and scrolled into view. With no animation, the first row is chosen.
         */
        private void updateEffectsData(VisualMember[] targets) {
            Vector vector = new Vector();
            currentEffects = ObjectAnimationManager.getNames(targets);
            for(int i = 0; i< currentEffects.length; i++) { vector.add(Strings.Get(currentEffects[i])); }
            effects.setListData(vector);
            ManagedObjectAnimation animation = targets[0].getObjectAnimation();
            if(animation!=null) { effects.setSelectedValue(Strings.Get(animation.getName()), true); }
            else { effects.setSelectedIndex(0); }
        }
        /**
         * Returns the animation to use when previewing
         */
        protected Animation getAnimation(Dimension size) {
            VisualMember[] animatedMembers = getTargetMembers();
            if(animatedMembers.length==0) { return null; }
            VisualMember animatedMember = animatedMembers[0];
            VisualCanvas sourceCanvas = animatedMember.getCanvas();
            if(getEffect()==null) { return new com.t4l.animation.ScaledAnimation(new com.t4l.animation.TrivialAnimation(sourceCanvas), false, size.width, size.height, true); }
            float xScale, yScale;
            FRWindow window = (FRWindow)appFrame;
            Dimension canvasSize = new Dimension(window.visualRoot.getWidth(), window.visualRoot.getHeight());
            xScale = size.width/(float)canvasSize.width;
            yScale = size.height/(float)canvasSize.height;
            AffineTransform transform = new AffineTransform(new double[] { xScale, 0.0d, 0.0d, yScale, 0.0d, 0.0d });
            ObjectAnimationEffectAnimation animation = new ObjectAnimationEffectAnimation(sourceCanvas, sourceCanvas.getDuration());
            animation.setTransform(transform);
            return animation;
        }
        private String lastKey = "";
        /**
         * Loads the preview of the currently selected object effect
         */
        private void loadPreview() {
            VisualMember leading = getLeadingTargetMember();
            if(leading==null) { return; }
            VisualCanvas sourceCanvas = leading.getCanvas();
            String key = getEffect() + " " + getOption() + " " + sourceCanvas.getDuration() + " " + isShowing();
            key += sourceCanvas.getID();
            int maxWidth = Math.min(preview.getWidth(), 100);
            int maxHeight = Math.min(preview.getHeight(), 75);
            if((maxWidth<=5) || (maxHeight<=5)) { maxWidth = 100; maxHeight = 75; }
            FRWindow window = (FRWindow)appFrame;
            float widthRatio = ((float)window.visualRoot.getHeight()/window.visualRoot.getWidth());
            Dimension size = new Dimension();
            if(widthRatio*maxWidth < maxHeight) {
                size.width = maxWidth;
                size.height = (int)(maxWidth*widthRatio+0.5);
            } else {
                size.height = maxHeight;
                size.width = (int)(maxHeight/widthRatio+0.5);
            }
            Animation animation = getAnimation(size);
            if(animation==null) { return; }
            preview.setAnimation(animation);
            preview.start();
        }
        /**
         * Returns null when nothing is selected, when Off is chosen, or when the index falls
         * outside currentOptions. The "TextEffectNoOptions" placeholder therefore maps to null,
         * because currentOptions is null or empty whenever it is shown.
         */
        private String getOption() {
            if((options==null) || (options.getSelectedIndex()==-1) || offButton.isSelected()) { return null; }
            int index = options.getSelectedIndex();
            return (currentOptions==null) || (currentOptions.length<=index) ? null : currentOptions[index];
        }
        /**
         * Same rules as getOption, applied to the effect list and currentEffects.
         */
        private String getEffect() {
            if((effects==null) || offButton.isSelected()) { return null; }
            int index = effects.getSelectedIndex();
            return (index==-1) || (currentEffects==null) || (currentEffects.length<=index) ? null : currentEffects[index];
        }
        /**
         * Shared by effectsListener and optionsListener; both return early while it is positive.
         */
        int adjusting = 0;
        /**
         * Raises adjusting so the action events fired by removeAllItems and addItem do not call
         * setEffect. Without options, the combo is disabled and shows a single placeholder.
         * Otherwise it is enabled only when the first target's animation is active, and it selects
         * the entry equal to that animation's stored option. The preferred and maximum width are
         * then trimmed to 20, as for the list.
         */
        private void updateOptionsData(VisualMember[] targets) {
            adjusting++;
            options.removeAllItems();
            String transition = getEffect();
            if(transition==null) { currentOptions = null; } else { currentOptions = ObjectAnimationManager.getOptions(transition); }
            if((currentOptions==null) || (currentOptions.length==0)) { options.setEnabled(false); options.addItem("TextEffectNoOptions"); }
            else {
                ManagedObjectAnimation animation = targets[0].getObjectAnimation();
                String option = null;
                if(animation!=null) {
                    option = animation.getOption();
                }
                options.setEnabled(targets[0].isObjectAnimationActive());
                for(int i = 0; i < currentOptions.length; i++) { options.addItem(currentOptions[i]);
                    if(currentOptions[i].equals(option)) { options.setSelectedIndex(i); }
                }
            }
            Dimension size = options.getPreferredSize();
            size.width = 20;
            options.setMaximumSize(size); options.setPreferredSize(size);
            adjusting--;
        }
    }
    /**
     * Built during field initialization, before the constructor body runs. Its edit-button
     * listener reads detailedPanel only when clicked, after the constructor has set it.
     */
    SimplePanel simplePanel = new SimplePanel();
    DetailedPanel detailedPanel = null;
    /**
     * A missing class becomes a NoClassDefFoundError with the original ClassNotFoundException as
     * its cause, so callers need no checked-exception handling.
     */
    static Class loadClass(final String className)
    {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
