package com.t4l.editor.gui;

import com.t4l.action.ActionManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.BackgroundFillableEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * A basic {@link BackgroundFillableEditor} with a checkbox, a label and
 * color wells for the background fill.
 *
 *
 */
public abstract class BasicBackgroundFillableEditor extends BackgroundFillableEditor {

    /**
     * While above zero, the listener ignores events, so updateComponents can set the wells and
     * checkbox without writing them back to the document.
     */
    int adjusting = 0;

    LocalizedLabel label = new LocalizedLabel("backgroundLabel");
    LocalizedCheckBox checkBox = new LocalizedCheckBox("backgroundLabel");
    ColorWell well1 = new ColorWell(Color.black);
    ColorWell well2 = new ColorWell(Color.black);

    ActionListener actionListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            if (adjusting > 0) {
                return;
            }
            Object src = e.getSource();
            if (src == checkBox) {
                setBackgroundFillActive(checkBox.isSelected());
            } else if (src == well1 || src == well2) {
                // Both wells edit the same fill; only one is visible at a time, depending on which
                // row is shown.
                setBackgroundFill(((ColorWell) src).getColor(), eventKey);
            }
        }
    };

    /**
     * Returns whether the background fill is optional, in which case the
     * checkbox row is shown instead of the label row.
     */
    public abstract boolean isBackgroundFillOptional();

    public BasicBackgroundFillableEditor(ApplicationFrame frame) {
        super(frame);
        well1.setToolTipText(new LocalizedString.Basic("backgroundToolTip"));
        well2.setToolTipText(new LocalizedString.Basic("backgroundToolTip"));
        checkBox.setToolTipText(new LocalizedString.Basic("backgroundCheckboxTip"));

        well1.addActionListener(actionListener);
        well2.addActionListener(actionListener);
        checkBox.addActionListener(actionListener);
        installEventKeyListeners(well1);
        installEventKeyListeners(well2);
    }

    protected String getLabelText() {
        return Strings.Get("backgroundLabel");
    }

    /** The row holding the checkbox. */
    private static final int CHECKBOX_ROW=0;

    /** The row holding the label. */
    private static final int LABEL_ROW=1;

    long lastFillSet = 0;

    /** Requests focus for the canvas's content panel each time it runs,
     * and stops itself once more than 750 ms have elapsed since the
     * background fill was last set.
     */
    Runnable stealFocusRunnable = new Runnable() {

        public void run() {
            VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
            if (vcp != null) {
                vcp.getContentPanel().requestFocus();
            }
            // Each new fill resets lastFillSet, so focus keeps being pulled back until 750 ms
            // after the latest change.
            if ((System.currentTimeMillis() - lastFillSet) > 750) {
                ActionManager.stopRunnable(stealFocusRunnable);
            }
        }

    };
    
    @Override
    public void setBackgroundFill(Color newPaint, Object eventKey) {
        super.setBackgroundFill(newPaint, eventKey);
        // Only while a text box is being edited is focus returned to the canvas content panel
        // after a fill change.
        if (this.isEditingTextBox()) {
            lastFillSet = System.currentTimeMillis();
            ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
        }
    }

    public JComponent[][] getComponents() {
        // Row order must match CHECKBOX_ROW (0) and LABEL_ROW (1); reordering this array means
        // changing those constants.
        return new JComponent[][] { {checkBox, well1}, {label, well2}};
    }

    public void updateComponents() {
        // try/finally keeps the counter balanced even if reading the fill throws.
        adjusting++;
        try {
            // Exactly one of the two rows is visible at a time.
            this.setRowVisible(CHECKBOX_ROW, isBackgroundFillOptional());
            this.setRowVisible(LABEL_ROW, !isBackgroundFillOptional());

            well1.setColor(getBackgroundFill());
            well2.setColor(getBackgroundFill());
            checkBox.setSelected(isBackgroundFillActive());
        } finally {
            adjusting--;
        }
    }
}
