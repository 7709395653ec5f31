/*
 * Offers a single colour well as the fill control for text boxes, shapes, netcasts and netcast
 * channels, looking through scroll panes to their first child. Choosing a colour stores it in the
 * document editor under a key built from the lead fillable's class name, then applies it through
 * the base class. While a text box is being edited, a repeating timed task pulls focus back to the
 * canvas content panel for a short time after each fill. The adjustingControls counter lets
 * updateComponents push the current paint into the well without it being taken as a new choice.
 */
package com.t4l.wb.editor;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBLimitedFillableEditor extends FillableEditor {
    
    public WBLimitedFillableEditor(ApplicationFrame appFrame) {
        super(appFrame, false);
        // The panel is assigned only after super returns, which is why updateComponents checks
        // simplePanel for null.
        simplePanel = new SimplePanel();
    }

    SimplePanel simplePanel;
    
    class SimplePanel extends JPanel implements Localizable {
        ColorWell colorWell1 = new ColorWell(Color.black);
        JLabel colorWellLabel1;

        ActionListener colorWellActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                
                // Events raised while updateComponents is adjusting the controls are ignored, so
                // showing the current paint does not write it back as a new fill.
                if (adjustingControls > 0)
                    return;
                
                if (e.getSource() == colorWell1) {
                    Color newPaint = colorWell1.getColor();
                    setFill(newPaint, eventKey); 
                } 
            }
        };

        /**
         * Relabels the existing label and tooltip after switching the default Strings locale.
         */
        public void updateLocale(Locale l) {
            Strings.getDefaultStrings().setLocale(l);
            colorWellLabel1.setText(Strings.Get("limitedFillableEditorColorLabel"));
            colorWell1.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));        
        }

        public void updatePanel() {
            Paint p = getPaint(); 
            // The well shows only a solid Color while fill is active. A gradient or other Paint,
            // or inactive fill, leaves the well's previous colour in place.
            if (isFillActive() && (p instanceof Color))
                colorWell1.setColor((Color)p);
        }


        public SimplePanel() {
            super(new GridBagLayout());

            colorWell1.addActionListener(colorWellActionListener);           

            // The label goes in column 0 with no extra width, and the well goes in column 1 with
            // weightx 1 so it takes any spare width. Both are anchored west at their natural size.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;

            c.insets = Editor.normalInsets;
            colorWellLabel1 = new JLabel(Strings.Get("limitedFillableEditorColorLabel"));
            add(colorWellLabel1, c);
            c.gridx++;
            c.weightx = 1;
            c.insets = Editor.normalInsets;
            add(colorWell1, c);
            colorWell1.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));        
            
            installEventKeyListeners(colorWell1);
            
        }
    }

    public JComponent[][] getComponents() {
        return new JComponent[][] {{simplePanel}};
    }
    
    /**
     * This is a depth counter rather than a flag, so nested updateComponents calls keep events
     * suppressed until the outermost one ends.
     */
    int adjustingControls = 0;

    public void updateComponents() {
        adjustingControls++;
        if (simplePanel != null) simplePanel.updatePanel();
        adjustingControls--;
    }

    public boolean shouldShow() {
        // The editor is shown only when acceptsAllInSelection(false) holds for the current
        // selection.
        return acceptsAllInSelection(false);
    }

    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        
        // accepts text boxes
        if (obj instanceof VisualTextBox)
            return true;
        
        // accepts shapes
        if (obj instanceof VisualShape)
            return true;

    // accepts netcasts
    if (obj instanceof VisualNetcast)
        return true;

    if (obj instanceof VisualNetcastChannel)
        return true;

      return false;
    }

    /**
     * Does nothing, including the base setFill, when there is no document editor or no lead
     * fillable.
     */
    public void setFill(Paint p, Object eventKey) {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null) return;
        
	    Object obj = getLeadFillable();
	    if (obj == null) return;
	    
	    // dereference the scroller if necessary
	    if (obj instanceof VisualScrollPane)
		    obj = ((VisualScrollPane)obj).getChildAt(0);
	    
        // The key uses the runtime class of the unwrapped object. A scroll pane around a plain
        // VisualTextBox therefore stores the value under fill.com.t4l.visual.VisualTextBox.
        docEditor.set("fill."+obj.getClass().getName(), p);
        
        // move focus back to the canvas panel if we're editing a textbox 
        if (isEditingTextBox()) {
            // This timestamp is read by stealFocusRunnable to decide when to stop.
            lastFillSet = System.currentTimeMillis();
            // Both branches apply the base fill; this one first starts the focus task.
            ActionManager.scheduleTimedRunnable(stealFocusRunnable, 50);
            super.setFill(p, eventKey);
            return;
        }
        
        super.setFill(p, eventKey);
    }

    long lastFillSet = 0;
    /**
     * The task requests focus on each run and stops itself on the first run more than 750 ms after
     * lastFillSet. Another fill in the meantime resets lastFillSet and so extends that period.
     */
    Runnable stealFocusRunnable = new Runnable() {
        public void run() {
            appFrame.getVisualCanvasPanel().getContentPanel().requestFocus();
            if (System.currentTimeMillis() - lastFillSet > 750)
                ActionManager.stopRunnable(this);
        }
    };

}
