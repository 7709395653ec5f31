/*
 * Supplies the duration controls for the selected canvas in the frame window: a docked panel with
 * a slider and a numeric field, and an Object-menu item that opens a dialog. Both read the value
 * through getDuration and write it through setDuration, inherited from CanvasDurationEditor. The
 * slider and field share one change listener, guarded by an adjusting counter, so that refreshing
 * the controls from the model does not write the value back. updateComponents drives that refresh.
 * The menu item is built once and reused, and only its text key changes depending on whether the
 * leading selection is a TransitionCanvas.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.job.JobManager;
import com.t4l.swing.LocalizedFloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCanvasDurationEditor extends CanvasDurationEditor
{
    FRWindow f;
    StaticPanel staticPanel;
    LocalizedMenuItem durationItem;

    public FRCanvasDurationEditor(FRWindow f)
    {
        super(f);
        this.f = f;
        staticPanel = new StaticPanel();
    }


    /**
     * Returns one empty row, so this editor adds no row components; its controls appear only
     * through getStaticPanel.
     */
    public JComponent [][] getComponents()
    {
        return new JComponent [][] {
            new JComponent [] {}
        };
    }

    public JPanel getStaticPanel()
    {
        return staticPanel;
    }


    public void updateComponents()
    {
        staticPanel.updatePanel();
    }

    /**
     * Adds nothing when shouldShow() is false. A separator goes in only when earlier items exist,
     * so the menu never starts with one.
     */
    public void updateObjectMenu(JMenu objectMenu)
    {
        if (!shouldShow()) {
            return;
        }

        if (objectMenu.getItemCount() >0) {
            objectMenu.addSeparator();
        }
        // The item and its listener are built only once, so rebuilding the menu repeatedly does
        // not stack listeners; the single MenuPanel held by the listener is reused for every
        // dialog.
        if (durationItem == null) {
            durationItem = new LocalizedMenuItem("durationMenuItem");
            durationItem.addActionListener(new ActionListener()
            {
                MenuPanel mp = new MenuPanel();

                public void actionPerformed(ActionEvent e)
                {
                    // Reloading first copies the current model duration into the field, so the
                    // dialog shows the stored value rather than whatever was typed last time.
                    mp.load();

                    String dialogTitle = "";

                    DocumentNode selectedItem = f.getSelectionModel().getLeadingSelection();
                    if (selectedItem instanceof TransitionCanvas) {
                        dialogTitle = Strings.Get("durationDialogNameForTransitions");
                    } else {
                        dialogTitle = Strings.Get("durationDialogName");
                    }
                    
                    mp.showDialog(f, dialogTitle);
                }

            });
        }

        // The key is reset on every call because the same item is reused across different
        // selections.
        DocumentNode selectedItem = f.getSelectionModel().getLeadingSelection();
        if (selectedItem instanceof TransitionCanvas) {
            durationItem.setKey("durationMenuItemForTransitions");
        } else {
            durationItem.setKey("durationMenuItem");
        }
        
        objectMenu.add(durationItem);
    }

    /**
     * Dialog content with label, field and seconds label in one row; saving writes through
     * setDuration with a null event key.
     */
    class MenuPanel extends SaveablePanel
    {
        LocalizedFloatPanel durationField = new LocalizedFloatPanel("DURATION_FIELD_TIP", 6, 0.1f, 999, 5f, 0.1f, false);
        LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");
        LocalizedLabel secondLabel = new LocalizedLabel("DURATION_SECONDS_LABEL");

        public MenuPanel()
        {
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(3, 20, 3, 3);
            add(durationLabel, c);

            c.gridx++;
            add(durationField, c);

            c.gridx++;
            c.insets = new Insets(3, 3, 3, 20);
            add(secondLabel, c);
        }

        protected String getRevertText()
        {
            return null;
        }

        public void load()
        {
            durationField.setLocale(Strings.GetLocale());
            durationLabel.setLocale(Strings.GetLocale());
            secondLabel.setLocale(Strings.GetLocale());

            durationField.setFloat(getDuration());
        }

        public boolean isDirty()
        {
            // Exact float comparison, so any difference at all marks the dialog dirty.
            return durationField.getFloat() != getDuration();
        }

        public boolean save()
        {
            // A LockedException is not shown to the user: its stack trace is printed later on the
            // event thread, and save still returns true.
            try {
                setDuration(durationField.getFloat(), null);
            } catch(final LockedException e) {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        e.printStackTrace();
                    }
                });
            }
            return true;
        }
    };
    
    /**
     * Docked panel laid out in one row: label in column 0, slider in column 1, field in column 2,
     * seconds label in column 3.
     */
    class StaticPanel extends JPanel
    {
        LocalizedFloatSlider slider = new LocalizedFloatSlider(SwingConstants.HORIZONTAL, 0, 10, 0, 100, "DURATION_SLIDER_TIP");
        LocalizedLabel secondsLabel = new LocalizedLabel("DURATION_SECONDS_LABEL");
        LocalizedFloatPanel durationField = new LocalizedFloatPanel("DURATION_FIELD_TIP", 3, 0.04f, 999, false);
        LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");

        public StaticPanel()
        {
            super(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.insets = Editor.normalInsets;
            c.anchor = GridBagConstraints.WEST;
            add(durationLabel, c);

            // Column 1 is left free here for the slider, which is added after the seconds label.
            c.gridx = 2;
            c.gridy = 0;
            c.fill = GridBagConstraints.NONE;
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.WEST;
            add(durationField, c);

            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.gridx ++;
            c.insets = new Insets(Editor.normalInsets.top, Editor.normalInsets.left,
                    Editor.normalInsets.bottom, Editor.normalInsets.right);
            secondsLabel.setHorizontalAlignment(SwingConstants.LEFT);
            add(secondsLabel, c);


            // The slider is the only component with weightx 1 and fill BOTH, so it takes all spare
            // horizontal width.
            c.gridx = 1;
            c.gridy = 0;
            c.insets = Editor.normalInsets;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(slider, c);
            slider.addChangeListener(changeListener);
            durationField.addChangeListener(changeListener);
            installEventKeyListeners(slider);
            installEventKeyListeners(durationField);
            // Background jobs are disabled while the mouse button is held on the slider and
            // enabled again on release.
            slider.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent e)
                    {
                        JobManager.background.setEnabled(false);
                    }
                    public void mouseReleased(MouseEvent e)
                    {
                        JobManager.background.setEnabled(true);
                    }
                });

            // US symbols keep the decimal separator a period, and at most two fraction digits are
            // shown, so 1.256 displays as 1.26.
            durationField.setNumberFormat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)));
        }

        /**
         * Nonzero while the listener or updatePanel is running; change events fired by setting the
         * controls then return at once instead of calling setDuration again.
         */
        int adjusting = 0;
        ChangeListener changeListener = new ChangeListener() {

                public void stateChanged(ChangeEvent e)
                {
                    if (adjusting>0) return;
                    adjusting++;
                    Object src = e.getSource();
                    try {
                        if (src == slider) {
                            float f = slider.getFloatValue();
                            // Example: 2.34 gives 23.4 + 0.5 = 23.9, truncated to 23, so 2.3; 2.36
                            // gives 24.1, so 2.4. A slider at 0.04 rounds to 0.0 and is then
                            // raised to 0.1.
                            f = ((int)(f*10+.5f))/10.0f; // round to nearest tenth
                            if (f < 0.1f) f = 0.1f;
                            setDuration(f, eventKey);
                        } else if (src == durationField) {
                            float f = durationField.getFloat();
                            // The field allows finer values than the slider but never below one
                            // thirtieth of a second; typing 0.02 stores 1/30.
                            if (f < 1/30f) f = 1/30f;
                            setDuration(f, eventKey);
                        }
                    } catch (Exception e2) {
                        // Failures from setDuration are only logged; the refresh below still runs,
                        // so the controls fall back to the stored value.
                        ErrorManager.println(e2);
                    }
                    // Resyncs both controls, so after moving the slider the field shows the
                    // rounded value that was stored.
                    updatePanel();
                    adjusting--;
                }
        };


        ChangeListener preListener;

        public void updatePanel()
        {
            adjusting++;
            // A negative duration disables the panel through MiscAWT.setEnabled; zero or more
            // enables it.
            float v = getDuration();
            MiscAWT.setEnabled(this, v >= 0);
            slider.setFloatValueSafely(v);
            durationField.setFloat(v);

            // Created and registered with the selection model only on the first refresh, so the
            // model holds a single instance.
            if (preListener == null) {
                preListener = new ChangeListener() {

                    public void stateChanged(ChangeEvent e)
                    {
                        // commit a pending edit in the field before the selection changes
                        if (FRCanvasDurationEditor.hasFocus(durationField)) {
                            durationField.commit();
                        }
                    }
                };
                f.getSelectionModel().addPreChangeListener(preListener);
            }
            adjusting--;
        }
    };


}
