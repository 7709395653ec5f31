/*
 * Shows a label and a color well for the selected cells' background. A color picked in the well
 * goes to setColor with the inherited event key, and updateComponents copies the current color
 * back into the well.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CellBackgroundEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * A {@link CellBackgroundEditor} with a label and a color well
 * for the background color of the selected cell(s).
 *
 *
 */
public class BasicCellBackgroundEditor extends CellBackgroundEditor {

    /**
     * This field hides the inherited eventKey; the well listener reads the superclass field
     * explicitly.
     */
    Long eventKey;
    LocalizedLabel label = new LocalizedLabel("cellBackgroundColorLabel");
    ColorWell colorWell = new ColorWell(Color.blue);

    public BasicCellBackgroundEditor(ApplicationFrame frame) {
        super(frame);
        colorWell.setToolTipText(new LocalizedString.Basic("cellBackgroundColorToolTip"));
        colorWell.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (adjusting > 0) {
                    return;
                }
                setColor(colorWell.getColor(), BasicCellBackgroundEditor.super.eventKey);
            }
        });
        installEventKeyListeners(colorWell);
    }

    public JComponent[][] getComponents() {
        return new JComponent[][] { {label, colorWell}};
    }

    /**
     * Stays above zero while updateComponents sets the well's color, so any event the well fires
     * then is ignored rather than sent back through setColor.
     */
    int adjusting = 0;

    public void updateComponents() {
        adjusting++;
        colorWell.setColor(getColor());
        adjusting--;
    }
}
