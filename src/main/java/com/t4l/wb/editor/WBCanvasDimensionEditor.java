/*
 * Edits the size of the current visual canvas through an orientation toolbar, a list of preset
 * page sizes, width and height spinners and a units list, all of which updateComponents rebuilds
 * from the canvas. The integer adjusting guard is raised while code changes these widgets, so the
 * listeners ignore the events that programmatic updates fire and react only to the user. Button
 * and combo-box actions apply a new size at once through setDimensions, while spinner changes go
 * to a pending size that a Swing timer applies once edits pause. Presets come from roaming
 * preferences followed by built-in defaults, and every unit conversion here passes the dpi field.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.WebBlender;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBCanvasDimensionEditor extends CanvasDimensionsEditor {
    protected final static Icon portraitIcon = new ImageIcon(ImageUtilities.createBufferedImage(WebBlender.class.getResource("resources/orientationPortrait.png")));
    protected final static Icon landscapeIcon = new ImageIcon(ImageUtilities.createBufferedImage(WebBlender.class.getResource("resources/orientationLandscape.png")));
    /**
     * Read once when the editor is built; when true, the spinners and units list stay hidden
     * unless the custom entry of the size list is selected.
     */
    protected boolean hidePageDimensions = PreferenceManager.roaming.getBoolean("hidePageDimensions", true);
    
    LocalizedLabel dimensionLabel = new LocalizedLabel("canvas.editor.dimensions");
    LocalizedLabel orientationLabel = new LocalizedLabel("canvas.editor.orientation");
    LocalizedComboBox unitsComboBox = new LocalizedComboBox();
    LocalizedLabel unitsLabel = new LocalizedLabel("canvas.editor.units");
    LocalizedComboBox dimensionsComboBox = new LocalizedComboBox();
    /**
     * Placeholder models; updateComponents replaces both with models bounded by the editor's
     * minimum and maximum sizes in the canvas units.
     */
    LocalizedSpinner width = new LocalizedSpinner(new SpinnerNumberModel(0, 0, 1000, 1), "canvas.editor.widthTip");
    LocalizedSpinner height = new LocalizedSpinner(new SpinnerNumberModel(0, 0, 1000, 1), "canvas.editor.heightTip");
    LocalizedToggleButton landscape = new LocalizedToggleButton(new LocalizedString.Basic("canvas.editor.landscape"), landscapeIcon);
    LocalizedToggleButton portrait = new LocalizedToggleButton(new LocalizedString.Basic("canvas.editor.portrait"), portraitIcon);
    JToolBar orientationToolbar = new JToolBar();
    
    /**
     * Re-entrancy counter: above zero while this code itself changes widgets, so both listeners
     * return early. Being a counter, it lets nested sections, such as updateOrientationComponents
     * called from updateComponents, each undo only their own increment in their finally blocks.
     */
    private int adjusting = 0;
    /**
     * Units of the values last placed in the width and height spinners.
     */
    private int spinnerUnits = 0;
    /**
     * Holds the width and height spinners side by side; its visibility also decides whether the
     * units label and units combo box are shown.
     */
    private JPanel row = new JPanel(new GridBagLayout());
    
    /**
     * Shared by both toggles and both combo boxes, and tells them apart by event source. It runs
     * under the adjusting guard so the widget changes that setDimensions or setUnits may cause do
     * not loop back here.
     */
    ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (adjusting > 0) {
                return;
            }
            adjusting++;
            try {
                MeasuredDimension2D size = getDimensions();
                // A landscape click on a taller-than-wide canvas swaps width and height, e.g. 600
                // x 800 becomes 800 x 600.
                if (e.getSource() == landscape && size.getHeight() > size.getWidth()) {
                    double w = size.getWidth();
                    double h = size.getHeight();
                    size.setWidth(h);
                    size.setHeight(w);
                    setDimensions(size, true, 4, dpi, null);
                } else if (e.getSource() == portrait && size.getHeight() < size.getWidth()) {
                    double w = size.getWidth();
                    double h = size.getHeight();
                    size.setWidth(h);
                    size.setHeight(w);
                    setDimensions(size, true, 4, dpi, null);
                } else if (e.getSource() == portrait || e.getSource() == landscape) {
                    updateOrientationComponents();
                } else if (e.getSource() == dimensionsComboBox) {
                    int index = dimensionsComboBox.getSelectedIndex();
                    // The custom entry sits right after the presets, so its index equals
                    // pageSizes.length; choosing it only reveals the manual controls and changes
                    // no size.
                    if (index == pageSizes.length) {
                        // custom size
                        row.setVisible(true);
                        unitsLabel.setVisible(true);
                        unitsComboBox.setVisible(true);
                    } else if (index != -1) {
                        // The copy keeps the stored preset unchanged while it is converted and
                        // reoriented below.
                        MeasuredDimension2D newSize = (MeasuredDimension2D)pageSizes[index].size.clone();
                        newSize.setUnits(size.getUnits(), dpi);
                        // The current orientation is kept, and a square canvas counts as portrait.
                        // E.g. on a 600 x 800 canvas, picking the 1024 x 768 preset gives 768 x
                        // 1024.
                        boolean isLandscape = size.getWidth() > size.getHeight();
                        double max = Math.max(newSize.getWidth(), newSize.getHeight());
                        double min = Math.min(newSize.getWidth(), newSize.getHeight());
                        if (isLandscape) {
                            newSize.setWidth(max);
                            newSize.setHeight(min);
                        } else {
                            newSize.setHeight(max);
                            newSize.setWidth(min);
                        }
                        setDimensions(newSize, true, 4, dpi, null);
                    }
                } else if (e.getSource() == unitsComboBox) {
                    int index = unitsComboBox.getSelectedIndex();
                    if (index != -1) {
                        // units maps a combo index to a unit code, so its order must match the
                        // items added in updateComponents.
                        setUnits(units[index], dpi, true);
                        row.setVisible(true);
                        unitsLabel.setVisible(true);
                        unitsComboBox.setVisible(true);
                    }
                }
            } finally {
                adjusting--;
            }
        }
    };
    
    /**
     * Debounces spinner edits: each change replaces the pending size and stamps its time, and only
     * the latest size is applied.
     */
    ChangeListener changeListener = new ChangeListener() {
        MeasuredDimension2D pendingSize = null;
        long pendingSizeStamp = -1;
        
        // Ticks every delay and applies the pending size only once more than 250 ms have passed
        // since the last change, then stops; an earlier tick leaves the timer running. E.g. after
        // a single change at 0 ms with 100 ms ticks, the ticks at 100 and 200 ms do nothing and
        // the one at 300 ms applies the size.
        Timer delayedTrigger = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                long t = System.currentTimeMillis();
                if (t - pendingSizeStamp > 250) {
                    if (pendingSize != null) {
                        setDimensions(pendingSize, true, 4, dpi, null);
                        pendingSize = null;
                    }
                    delayedTrigger.stop();
                }
            }
        });

        
        // Records the size and the time of the change. While either spinner's text field has
        // focus, the tick delay grows to 1500 ms so a value being typed is not applied midway.
        private void setPendingSize(MeasuredDimension2D d) {
            pendingSize = d;
            pendingSizeStamp = System.currentTimeMillis();
            JTextField f1 = ((JSpinner.NumberEditor)width.getEditor()).getTextField();
            JTextField f2 = ((JSpinner.NumberEditor)height.getEditor()).getTextField();
            boolean editing = f1.hasFocus() || f2.hasFocus();
            delayedTrigger.setDelay(editing ? 1500 : 100);
            delayedTrigger.start();
        }
        
        @Override
        public void stateChanged(ChangeEvent e) {
            if (adjusting > 0) {
                return;
            }
            adjusting++;
            try {
                int unitsIndex = unitsComboBox.getSelectedIndex();
                // With no unit selected in the combo box, the units last written to the spinners
                // are used, so the values are read in the unit they were shown in.
                MeasuredDimension2D size = new MeasuredDimension2D(((Number)width.getValue()).doubleValue(), ((Number)height.getValue()).doubleValue(), unitsIndex == -1 ? spinnerUnits : units[unitsIndex]);
                setPendingSize(size);
            } finally {
                adjusting--;
            }
        }
    };
    
    /**
     * Resolution passed to every unit conversion here, for presets, spinner limits and unit
     * changes alike.
     */
    int dpi = 72;
    
    public WBCanvasDimensionEditor(ApplicationFrame appFrame) {
        super(appFrame);
        // Both spinners share one GridBag row, each taking an equal share of extra width and
        // filling it horizontally.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        row.add(width, c);
        c.gridx++;
        row.add(height, c);
        dimensionsComboBox.setToolTipText(new LocalizedString.Basic("canvas.editor.dimensionsTip"));
        unitsComboBox.setToolTipText(new LocalizedString.Basic("canvas.editor.unitsTip"));
        
        orientationToolbar.setFloatable(false);
        orientationToolbar.add(landscape);
        orientationToolbar.add(portrait);
        
        // All four action sources share one listener, and both spinners share one change listener.
        landscape.addActionListener(actionListener);
        portrait.addActionListener(actionListener);
        dimensionsComboBox.addActionListener(actionListener);
        unitsComboBox.addActionListener(actionListener);
        
        width.addChangeListener(changeListener);
        height.addChangeListener(changeListener);
        
        installEventKeyListeners(width);
        installEventKeyListeners(height);
    }

    @Override
    protected String getDialogTitleKey() {
        return "WebBlender.resize.dialog.title";
    }

    protected String getResizeOnlyKey() {
        return "WebBlender.resize.resizeOnly";
    }

    /**
     * Rows of label and control in display order; the null label leaves the spinner row without a
     * caption.
     */
    public JComponent[][] getComponents() {
        return new JComponent[][] {
                { orientationLabel, orientationToolbar }, 
                { dimensionLabel, dimensionsComboBox }, 
                { null, row }, 
                { unitsLabel, unitsComboBox, null }
            };
    }

    @Override
    public boolean addToInspector(InspectorLayout layout) {
        // Adds the same four rows as getComponents, in the same order, and reports that rows were
        // added.
        layout.addRow(orientationLabel, orientationToolbar, false);
        layout.addRow(dimensionLabel, dimensionsComboBox, true);
        layout.addRow(null, row, false);
        layout.addRow(unitsLabel, unitsComboBox, false);
        return true;
    }

    /**
     * Reads customPageSize0, customPageSize1 and so on from roaming preferences until the first
     * index with no name, so a gap ends the list. Entries whose width or height is missing (read
     * as -1) or not positive are reported on standard error and skipped without ending the loop.
     * Built-in sizes follow unless includeDefaultPageSizes is false; every size is created in unit
     * 0.
     */
    protected PageSize[] loadPageSizes() {
        Vector<PageSize> pageSizeList = new Vector<PageSize>();
        String name;
        for (int ctr = 0; (name = PreferenceManager.roaming.getString("customPageSize" + ctr + ".name", null)) != null; ctr++) {
            double width = PreferenceManager.roaming.getDouble("customPageSize" + ctr + ".width", -1);
            double height = PreferenceManager.roaming.getDouble("customPageSize" + ctr + ".height", -1);
            if (width > 0 && height > 0) {
                pageSizeList.add(new PageSize(width, height, name));
            } else {
                System.err.println("ignore page size \"" + name + "\" because the width and height were not correctly defined.  (width=\"" + PreferenceManager.roaming.getString("customPageSize" + ctr + ".width", null) + "\" height=\"" + PreferenceManager.roaming.getString("customPageSize" + ctr + ".height", null) + "\")");
            }
        }
        if (PreferenceManager.roaming.getBoolean("includeDefaultPageSizes", true)) {
            pageSizeList.add(new PageSize(1024, 768, "canvas.editor.format.standard"));
            pageSizeList.add(new PageSize(1280, 800, "canvas.editor.format.widescreen"));
            pageSizeList.add(new PageSize(1024, 600, "canvas.editor.format.netbook"));
            pageSizeList.add(new PageSize(480, 320, "canvas.editor.format.mobile"));
            pageSizeList.add(new PageSize(792, 612, "canvas.editor.format.usletter"));
            pageSizeList.add(new PageSize(841.68, 595.4399999999999, "canvas.editor.format.a4"));
        }
        PageSize[] out = new PageSize[pageSizeList.size()];
        return pageSizeList.toArray(out);
    }

    @Override
    public void updateComponents() {
        // Rebuilds every control from the canvas under the adjusting guard, so removing items,
        // selecting entries and replacing spinner models do not reach the listeners. Without a
        // canvas nothing is changed.
        VisualCanvas canvas = getVisualCanvas();
        if (canvas == null) {
            return;
        }
        
        adjusting++;
        try {
            MeasuredDimension2D d = canvas.getDimension2D();
            // Works in the canvas's own units, so presets, labels and spinner bounds below are all
            // converted to them.
            d.setUnits(canvas.getUnits(), dpi);
            boolean isLandscape = d.getWidth() > d.getHeight();
            
            unitsComboBox.removeAllItems();
            boolean found = false;
            for (int i = 0; i < units.length; i++) {
                unitsComboBox.addItem(UnitConversion.global.getAbbreviatedUnitsName(units[i]));
                if (units[i] == d.getUnits()) {
                    unitsComboBox.setSelectedIndex(i);
                    found = true;
                }
            }
            if (!found) {
                unitsComboBox.setSelectedIndex(-1);
                // A canvas unit outside the offered list leaves no selection. Canvases in
                // percent are switched to pixels.
                if (d.getUnits() == UnitConversion.PERCENT) {
                    VisualCanvas[] canvases = getVisualCanvases();
                    for (int i = 0; i < canvases.length; i++) {
                        if (canvases[i].getUnits() == UnitConversion.PERCENT) {
                            canvases[i].setUnits(UnitConversion.PIXELS);
                        }
                    }
                }
            }
            
            found = false;
            dimensionsComboBox.removeAllItems();
            // Presets match regardless of orientation: smaller and larger sides are compared with
            // a 0.0001 tolerance to absorb conversion rounding. If several presets match, the last
            // one stays selected.
            double myMin = Math.min(d.getWidth(), d.getHeight());
            double myMax = Math.max(d.getWidth(), d.getHeight());
            for (int i = 0; i < pageSizes.length; i++) {
                MeasuredDimension2D newCopy = (MeasuredDimension2D)pageSizes[i].size.clone();
                newCopy.setUnits(d.getUnits(), dpi);
                double optionMin = Math.min(newCopy.getWidth(), newCopy.getHeight());
                double optionMax = Math.max(newCopy.getWidth(), newCopy.getHeight());
                String size;
                // Labels follow the canvas orientation with the larger side first when landscape,
                // so a 1024 x 768 preset shows as 768 x 1024 on a portrait canvas. decimalFormat
                // keeps at most one decimal, so 595.44 shows as 595.4.
                if (isLandscape) {
                    size = decimalFormat.format(optionMax) + " x " + decimalFormat.format(optionMin);
                } else {
                    size = decimalFormat.format(optionMin) + " x " + decimalFormat.format(optionMax);
                }
                String text = pageSizes[i].name.getLocalizedText() + " (" + size + ")";
                dimensionsComboBox.addItem(text);
                if (Math.abs(optionMax - myMax) < 0.0001 && Math.abs(optionMin - myMin) < 0.0001) {
                    dimensionsComboBox.setSelectedIndex(i);
                    found = true;
                }
            }
            // With no preset matching, a custom entry showing the actual size is appended and
            // selected; with a match, a bare custom entry is added only when hiding is on, giving
            // the user a way to reveal the spinners. Either way custom comes last, at index
            // pageSizes.length, which the action listener relies on.
            if (!found) {
                String size = decimalFormat.format(d.getWidth()) + " x " + decimalFormat.format(d.getHeight());
                String text = customKey.getLocalizedText() + " (" + size + ")";
                dimensionsComboBox.addItem(text);
                dimensionsComboBox.setSelectedIndex(dimensionsComboBox.getItemCount() - 1);
            } else if (hidePageDimensions) {
                dimensionsComboBox.addItem(customKey.getLocalizedText());
            }
            // A fixed small preferred width keeps long preset labels from setting the combo box's
            // preferred width.
            Dimension d2 = dimensionsComboBox.getPreferredSize();
            d2.width = 10;
            dimensionsComboBox.setPreferredSize(d2);
            
            if (hidePageDimensions) {
                // When hiding is on, the spinners show only if the last entry, the custom one, is
                // selected.
                row.setVisible(dimensionsComboBox.getSelectedIndex() == (dimensionsComboBox.getItemCount() - 1));
            } else {
                row.setVisible(true);
            }
            unitsLabel.setVisible(row.isVisible());
            unitsComboBox.setVisible(row.isVisible());
            
            // Records the units the spinner values are in, for stateChanged to fall back on.
            spinnerUnits = d.getUnits();
            // Limits are given in unit 0 and converted to the canvas units, and values outside
            // them are clamped; e.g. with a converted maximum of 2000, a width of 2400 shows as
            // 2000.
            double min = UnitConversion.convert(getMinSize(), 0, d.getUnits(), dpi);
            double max = UnitConversion.convert(getMaxSize(), 0, d.getUnits(), dpi);
            double widthValue = Math.min(Math.max(d.getWidth(), min), max);
            double heightValue = Math.min(Math.max(d.getHeight(), min), max);
            width.setModel(new SpinnerNumberModel(widthValue, min, max, 1));
            height.setModel(new SpinnerNumberModel(heightValue, min, max, 1));
            
            // Runs inside this guard; nesting raises adjusting to two, and each finally block
            // takes back one.
            updateOrientationComponents();
        } finally {
            adjusting--;
        }
    }

    /**
     * Selects the toggle for the canvas orientation under the adjusting guard; a square canvas
     * leaves neither selected.
     */
    private void updateOrientationComponents() {
        VisualCanvas canvas = getVisualCanvas();
        if (canvas == null) {
            return;
        }

        adjusting++;
        try {
            MeasuredDimension2D d = canvas.getDimension2D();
            d.setUnits(canvas.getUnits(), dpi);
            boolean isLandscape = d.getWidth() > d.getHeight();
            boolean isPortrait = d.getWidth() < d.getHeight();
            landscape.setSelected(isLandscape);
            portrait.setSelected(isPortrait);
        } finally {
            adjusting--;
        }
    }

    @Override
    public void updateEditorLocale(Locale l) {
        super.updateEditorLocale(l);
        UnitConversion.global = new UnitConversion(l);
        updateComponents();
    }

    @Override
    public boolean isPreservingSelection() {
        return true;
    }

    /**
     * A named preset: its size in unit 0 and a localized name built from a key; presets from
     * preferences use their stored name as that key.
     */
    static class PageSize {
        public PageSize(double width, double height, String keyName) {
            size = new MeasuredDimension2D(width, height, 0);
            name = new LocalizedString.Basic(keyName);
        }

        MeasuredDimension2D size;
        LocalizedString.Basic name;
    }

    /**
     * Field initializers run in declaration order before the constructor body, so this list exists
     * once the listeners are registered.
     */
    PageSize[] pageSizes = loadPageSizes();
    LocalizedString.Basic customKey = new LocalizedString.Basic("canvas.editor.format.custom");
    /**
     * Unit codes in the order of the units combo box entries.
     */
    private int[] units = { 1, 2, 0 };
    /**
     * At most one decimal, with no grouping and no forced fraction digits, so 612.0 prints as 612.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("######.#");
}
