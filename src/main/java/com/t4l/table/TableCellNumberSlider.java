/*
 * Lets a JTable column of java.lang.Number values be shown and edited with sliders: separate
 * sliders serve as editor and as renderer, both on the integer range 0..100. setSliderValue maps a
 * number linearly from the construction range into a slider position, and getCellEditorValue maps
 * back, building a number of the same class as minimum and maximum. A change listener on the
 * editor slider writes each new value into the table cell recorded by getTableCellEditorComponent,
 * with adjustingValue suppressing that write during programmatic updates. A column-model listener
 * keeps the renderer slider as wide as its column.
 */
package com.t4l.table;

import com.t4l.swing.BetterSlider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;

import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 *
 * A TableCellNumberSlider can be used with a JTable to make it possible to edit
 * numeric values (instances of java.lang.Number) with a slider component.  To use
 * these cell components, one does:<code>
 * <br/>   JTable myTable = ...;
 * <br/>   TableCellNumberSlider slider = new TableCellNumberSlider(myTable, new Integer(100), new Integer(300));
 * <br/>   myTable.getColumn("someColumn").setCellRenderer(slider);
 * <br/>   myTable.getColumn("someColumn").setCellEditor(slider);
 * <br/>   slider.setEditingValue(new Integer(150)); //Must be of the same class as the minimum and maximum.
 * </code>
 */

public class TableCellNumberSlider extends TableCellComponent {
    public final JSlider slider;
    /**
     * Separate slider used only for painting cells, so rendering other rows never moves the slider
     * being edited.
     */
    JSlider renderSlider;
    public final Number minimum;
    public final Number maximum;
    /**
     * Class shared by minimum and maximum; every value given to setSliderValue must be exactly
     * this class, and getCellEditorValue returns this class.
     */
    public final Class numberClass;

    JTable table;

    /**
     * True while the code itself sets a slider value; the change listener then skips writing to
     * the table.
     */
    boolean adjustingValue = false;
    /**
     * Cell being edited, -1 until getTableCellEditorComponent records a row and column.
     */
    int currentEditingColumn = -1;
    int currentEditingRow = -1;
    boolean enabled = true;

    /**
     * Allows you to set the value that the slider will start out editing with.
     */
    public void setEditingValue(Number n) {
        adjustingValue = true;
        setSliderValue(n, slider);
        adjustingValue = false;
    }

    public TableCellNumberSlider(JTable table, Number minimum, Number maximum) {
        // An exact class match is required, so an Integer bound paired with a Long bound is
        // rejected even though both are numbers.
        if (!minimum.getClass().equals(maximum.getClass())) {
            throw new IllegalArgumentException("The minimum and maximum values for a TableCellNumberSlider must be of the same class.  minimum.getClass()=\"" + minimum.getClass().getName() + "\", maximum.getClass()=\"" + maximum.getClass() + "\".");
        }

        this.table = table;
        // Slider positions run 0..100, so the editor distinguishes at most 101 values whatever the
        // numeric range.
        slider = new BetterSlider(0, 100);
        renderSlider = new BetterSlider(0, 100);

        Dimension d = slider.getPreferredSize();

        // Moves the slider straight to the dragged x position through the basic slider UI; it
        // removes itself on the first mouse release, so this adapter handles no later drags.
        MouseInputAdapter mouseListener = new MouseInputAdapter() {
            public void mouseDragged(MouseEvent e) {
                int value = ((BasicSliderUI)slider.getUI()).valueForXPosition(
                    e.getPoint().x
                );
                slider.setValue(value);
            }
            public void mouseReleased(MouseEvent e) {
                slider.removeMouseMotionListener(this);
                slider.removeMouseListener(this);
            }
        };
        slider.addMouseMotionListener(mouseListener);
        slider.addMouseListener(mouseListener);
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (adjustingValue) {
                    return;
                } else {
                    Object obj = getCellEditorValue();
                    JTable table = TableCellNumberSlider.this.table;
                    // Comparing first avoids calling setValueAt when the converted value already
                    // equals the cell, for example when several slider positions truncate to the
                    // same Integer.
                    if (!obj.equals(table.getValueAt(currentEditingRow, currentEditingColumn))) {
                        table.setValueAt(obj, currentEditingRow, currentEditingColumn);
                    }
                }
            }
        });
        slider.setOpaque(true);
        renderSlider.setOpaque(true);
        numberClass = minimum.getClass();
        this.minimum = minimum;
        this.maximum = maximum;

        // Rows are only grown, never shrunk, so that the editor slider's preferred height fits.
        int i = table.getRowHeight();
        if (i < d.height) {
            table.setRowHeight(d.height);
        }
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {
                fixSliderSizes();
            };
            public void columnMarginChanged(ChangeEvent e) {
                fixSliderSizes();
            };
            public void columnMoved(TableColumnModelEvent e) {
                fixSliderSizes();
            };
            public void columnRemoved(TableColumnModelEvent e) {
                fixSliderSizes();
            };
            public void columnSelectionChanged(ListSelectionEvent e) {
                fixSliderSizes();
            };
        });
    }
    public void setSliderValue(Number number, JSlider slider) {
        if (!number.getClass().equals(numberClass)) {
            throw new IllegalArgumentException("Was expecting an object of type \"" + numberClass.getName() + "\", but I was given an object of type \"" + number.getClass().getName() + "\".");
        }
        // Fraction of the way from minimum to maximum; with bounds 100 and 300, the value 150
        // gives (150-100)/(300-100) = 0.25, which on a 0..100 slider becomes position 25, the int
        // cast truncating toward zero.
        double percent = (
            (number.doubleValue() - minimum.doubleValue()
        ) / (
            maximum.doubleValue() - minimum.doubleValue()
        ));

        slider.setValueIsAdjusting(true);
        slider.setValue((int)(
            slider.getMinimum()
            + (slider.getMaximum() - slider.getMinimum()) * percent
        ));
        slider.setValueIsAdjusting(false);
    }
    public Object getCellEditorValue() {
        // Inverse of setSliderValue: position 25 on 0..100 gives 0.25, and with Integer bounds 100
        // and 300 the result is (int)(0.25*200+100) = 150. Each primitive branch truncates through
        // its cast.
        double percent = (
             ((double)(slider.getValue() - slider.getMinimum()))
        ) / (
            (slider.getMaximum() - slider.getMinimum())
        );

        // The class constants are loaded on first comparison and cached in the static fields
        // below; each ternary assigns its field only while it is still null.
        if        (numberClass.equals(shortClass == null ? shortClass = loadClass("java.lang.Short"):shortClass)) {
            return new Short((short)(percent * (maximum.shortValue() - minimum.shortValue()) + minimum.shortValue()));
        } else if (numberClass.equals(byteClass == null ? byteClass = loadClass("java.lang.Byte"):byteClass)) {
            return new Byte((byte)(percent * (maximum.byteValue() - minimum.byteValue()) + minimum.byteValue()));
        } else if (numberClass.equals(integerClass == null ? integerClass = loadClass("java.lang.Integer"):integerClass)) {
            return new Integer((int)(percent * (maximum.intValue() - minimum.intValue()) + minimum.intValue()));
        } else if (numberClass.equals(longClass == null ? longClass = loadClass("java.lang.Long"):longClass)) {
            return new Long((long)(percent * (maximum.longValue() - minimum.longValue()) + minimum.longValue()));
        } else if (numberClass.equals(floatClass == null ? floatClass = loadClass("java.lang.Float"):floatClass)) {
            return new Float((float)(percent * (maximum.floatValue() - minimum.floatValue()) + minimum.floatValue()));
        } else if (numberClass.equals(doubleClass == null ? doubleClass = loadClass("java.lang.Double"):doubleClass)) {
            return new Double((double)(percent * (maximum.doubleValue() - minimum.doubleValue()) + minimum.doubleValue()));
        } else if (numberClass.equals(bigIntegerClass == null ? bigIntegerClass = loadClass("java.math.BigInteger"):bigIntegerClass)) {
            // BigInteger bounds go through BigDecimal so the range is not limited to long;
            // toBigInteger drops the fractional part of the result.
            BigDecimal max  = new BigDecimal((BigInteger)maximum);
            BigDecimal min  = new BigDecimal((BigInteger)minimum);
            BigDecimal diff = max.subtract(min);
            BigDecimal mult = diff.multiply(new BigDecimal(percent));
            BigDecimal sum  = min.add(mult);
            BigInteger big  = sum.toBigInteger();
            return big;
        } else if (numberClass.equals(bigDecimalClass == null ? bigDecimalClass = loadClass("java.math.BigDecimal"):bigDecimalClass)) {
            // BigDecimal results are returned unrounded, carrying the exact decimal expansion of
            // the double fraction.
            BigDecimal diff = ((BigDecimal)maximum).subtract((BigDecimal)minimum);
            BigDecimal mult = diff.multiply(new BigDecimal(percent));
            BigDecimal sum  = ((BigDecimal)minimum).add(mult);
            return sum;
        } else {
            throw new RuntimeException("The TableCellNumberSlider class needs to work with Floats, Bytes, Integer, Longs, Doubles, Shorts, BigIntegers, or BigDecimals.  Unrecognized number type: \"" + numberClass.getName() + "\".");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        slider.setEnabled(enabled);
        renderSlider.setEnabled(enabled);
    }
    /**
     * Re-applies the enabled flag to both sliders on every edit request, then focuses the editor
     * slider when editing is allowed.
     */
    public boolean isCellEditable(EventObject obj) {
        slider.setEnabled(isEnabled());
        renderSlider.setEnabled(isEnabled());
        if (!isEnabled()) {
            return false;
        } else {
            slider.grabFocus();
            return true;
        }
    }
    public boolean shouldSelectCell(EventObject obj) {
        slider.grabFocus();
        return true;
    }
    /**
     * Both ways of ending an edit go through the superclass helper, passing true for cancel and
     * false for stop; stopCellEditing always reports success.
     */
    public void cancelCellEditing() {
        fireCellEditorListeners(true, table);
    }
    public boolean stopCellEditing() {
        fireCellEditorListeners(false, table);
        return true;
    }
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        adjustingValue = true;
        // The flag is raised so that loading the cell's value into the editor slider does not
        // write it back to the table.
        setSliderValue((Number)value, slider);
        slider.setEnabled(isEnabled() && table.isEnabled());
        adjustingValue = false;

        // Recorded after the value is set; the change listener uses these to choose the target
        // cell.
        currentEditingRow    = row;
        currentEditingColumn = column;

        return slider;
    }
    public void fixSliderSizes() {
        //We have separate renderer and editor sliders.  The single renderer slider is
        //resized to match the width of each column that uses this object as its renderer.

        TableColumnModel model = table.getColumnModel();
        for (int column = 0; column < model.getColumnCount(); column++) {
            TableColumn c = model.getColumn(column);
            // Only columns whose renderer is this object are considered; with several such columns
            // the single renderer slider ends up sized to the last one's width.
            if (c.getCellRenderer() == this) {
                int width = table.getColumnModel().getColumn(column).getWidth();
                Dimension d = new Dimension(width, table.getRowHeight());
                // Skips resizing and repainting when the size is unchanged, since this runs on
                // every column-model event, including selection changes.
                if (!d.equals(renderSlider.getSize())) {
                    renderSlider.setBounds(0, 0, d.width, d.height);
                    //toggling the track painting twice makes the slider refresh its layout
                    renderSlider.setPaintTrack(!renderSlider.getPaintTrack());
                    renderSlider.setPaintTrack(!renderSlider.getPaintTrack());
                    table.repaint();
                }
            }
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        adjustingValue = true;
        setSliderValue((Number)value, renderSlider);
        renderSlider.setEnabled(isEnabled() && table.isEnabled());
        adjustingValue = false;

        return renderSlider;
    }

	/**
	 * Wraps a missing class as NoClassDefFoundError, with the original exception as its cause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)(new java.lang.NoClassDefFoundError().initCause(e));
		}
	}
	/**
	 * Cache of number classes, filled lazily inside the comparisons in getCellEditorValue.
	 */
	static Class integerClass;
	static Class shortClass;
	static Class bigDecimalClass;
	static Class longClass;
	static Class floatClass;
	static Class byteClass;
	static Class doubleClass;
	static Class bigIntegerClass;
}
