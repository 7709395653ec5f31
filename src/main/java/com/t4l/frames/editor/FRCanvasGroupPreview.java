/*
 * Editor for a selection of exactly one VisualCanvasGroup outside capture mode, showing the
 * group's canvas count and a looping animated thumbnail. A runnable handed to
 * ActionManager.scheduleTimedRunnable when PreviewPanel is built measures wall-clock time since
 * the last updatePanel, wraps it by the group's length, and picks the current canvas and how far
 * through it playback is; then it repaints the thumbnail scaled to fit. updateComponents refreshes
 * both panels. On its first call it also registers a document listener that refreshes again after
 * any SetDurationAction, so the loop length follows duration edits.
 */
package com.t4l.frames.editor;

import com.t4l.action.ActionManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class FRCanvasGroupPreview extends Editor {

    /**
     * Returns null for an empty selection, for more than one selected item, or when the single
     * item is not a VisualCanvasGroup.
     */
    public VisualCanvasGroup getVisualCanvasGroup()
    {
        Object [] obj = sm.getSelection();
        if (obj.length != 1 || !(obj[0] instanceof VisualCanvasGroup)) {
            return null;
        }
        return (VisualCanvasGroup)obj[0];
    }
    
    class PreviewPanel extends JPanel {
        /**
         * Reset by every updatePanel, so each refresh restarts the loop from time zero.
         */
        long startTime;
        long groupDuration;
        VisualCanvasGroup vcg;
        VisualCanvas vc;
        /**
         * Fraction of the current canvas already elapsed; it is scaled to 0–100 when passed to
         * paint.
         */
        float vcPercent = 0;
        Runnable repainter = new Runnable() {
            public void run()
            {
                // No animation while the panel is hidden, when no group is selected, or while the
                // window's controller is playing.
                if (!isVisible() || vcg == null || frw.controller.isPlaying())
                {
                    return;
                }
                long t = System.currentTimeMillis()-startTime;
                // A zero-length group never advances, so the last painted canvas stays. Example:
                // groupDuration 3000 ms and 7250 ms elapsed gives t = 1250, which is looked up as
                // 1.25 s.
                if (groupDuration != 0)
                {
                    t %= groupDuration;

                    VisualCanvas newVC = vcg.getCanvasAtTime(t/1000.0);
                    // When no canvas covers that time, the last canvas is shown instead.
                    if (newVC == null) {
                        newVC = vcg.getLastCanvas();
                    }
                    if (newVC!=null) {
                        // Example: a canvas starting at 1.0 s with duration 0.5 s, at t = 1.25 s,
                        // gives (1.25 − 1.0) / 0.5 = 0.5.
                        double newVCPercent = (t/1000.0 - vcg.getStartTimeOfCanvas(newVC))/newVC.getDuration();
                        vc = newVC;
                        vcPercent = (float)newVCPercent;
                        repaint();
                    }
                }
            }
        };

        public PreviewPanel()
        {
            ActionManager.scheduleTimedRunnable(repainter, 50);
        }
        
        public Dimension getPreferredSize()
        {
            return new Dimension(100, 100);
        }

        public void updatePanel()
        {
            startTime = System.currentTimeMillis();
            vcg = getVisualCanvasGroup();
            if (vcg == null) return;
            // Seconds are converted to whole milliseconds by truncation, e.g. 2.5 s gives 2500.
            groupDuration = (long)(vcg.getDuration()*1000);
        }

        protected void paintComponent(Graphics g)
        {
            paintComponent(0, g);
        }

        protected void paintComponent(int time, Graphics g)
        {
            super.paintComponent(g);
            if (vc == null) return;
            Graphics2D g2 = (Graphics2D)g;
            // Keeps a 2-pixel margin on each side and uses the smaller ratio to keep the aspect
            // ratio. Example: a 104×84 panel and a 200×100 canvas give ratios 0.5 and 0.8, so the
            // canvas is drawn at 100×50.
            float wRatio = (getWidth()-4f)/vc.getWidth();
            float hRatio = (getHeight()-4f)/vc.getHeight();
            float ratio = Math.min(wRatio, hRatio);
            AffineTransform oldTransform = g2.getTransform();
            g2.translate(2, 2);
            g2.scale(ratio, ratio);
            vc.paint(vcPercent*100, g, true);
            // The transform is restored before drawing the groove, so the frame is drawn in
            // unscaled panel coordinates around the scaled image plus its margin.
            g2.setTransform(oldTransform);
            
            int w2 = (int)(vc.getWidth()*ratio);
            int h2 = (int)(vc.getHeight()*ratio);
            
            BasicGraphicsUtils.drawGroove(g,
                0, 0,
                w2+4, h2+4,
                Color.gray, Color.lightGray);
        }
    };

    class SimplePanel extends JPanel {

        PreviewPanel preview = new PreviewPanel();
        LocalizedLabel previewLabel = new LocalizedLabel("PREVIEW_LABEL");
        LocalizedLabel frameCountLabel = new LocalizedLabel("FRAME_COUNT_LABEL");
        JLabel frameCount = new JLabel();


        public SimplePanel()
        {
            super(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.weighty = 0;
            c.insets = normalInsets;

            add(frameCountLabel, c);
            c.gridy++;
            add(previewLabel, c);

            c.gridx++;
            c.weightx = 1;

            c.gridy = 0;
            c.fill = GridBagConstraints.BOTH;
            add(frameCount, c);
            c.gridy++;
            add (preview, c);

            preview.setToolTipText(Strings.Get("PREVIEW_TIP"));
        }

        VisualCanvasGroup vcg;

        public void updatePanel()
        {
            preview.updatePanel();

            vcg = getVisualCanvasGroup();
            // Chooses the zero-count key when nothing is selected, a singular key for one canvas,
            // and otherwise a key formatted with the count.
            if (vcg == null) {
                frameCount.setText(Strings.Get("FRAME_COUNT_0"));
            } else if (vcg.getCanvasCount() == 1){
                frameCount.setText(Strings.Get("FRAME_COUNT_1"));
            } else {
                frameCount.setText(Strings.Get("FRAME_COUNT", vcg.getCanvasCount()));
            }
        }
    };

    SimplePanel simplePanel = new SimplePanel();
    FRWindow frw;
    SelectionModel sm;

    public FRCanvasGroupPreview(FRWindow w)
    {
        super(w);
        this.frw = w;
        this.sm = w.getSelectionModel();
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        return obj instanceof VisualCanvasGroup;
    }

    public JComponent [][] getComponents()
    {
        return new JComponent [][] {
            new JComponent [] { simplePanel }
    };
    }

    public boolean acceptsSelection()
    {
        // don't show preview panel in capture mode
        if (frw.isCaptureMode()) {
            return false;
        }

        // Only a single selected item qualifies.
        Object [] obj = sm.getSelection();
        if (obj.length !=1) {
            return false;
        }

        return (obj[0] instanceof VisualCanvasGroup);
    }

    public void updateComponents()
    {
        simplePanel.updatePanel();
        // The flag limits registration to one listener; the listener itself calls
        // updateComponents, and the flag keeps that call from adding another listener.
        if (!addedListener) {
            addedListener = true;
            frw.getDocumentManager().addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            Object source = e.getSource();
                            if (source instanceof SetDurationAction) {
                                updateComponents();
                            }

                        }
            });
        }
    }

    boolean addedListener;

    /**
     * The tooltip is a string resolved once, so it is set again for the new locale, and the
     * refresh rebuilds the frame-count text in that locale.
     */
    public void updateEditorLocale(Locale l)
    {
        super.updateEditorLocale(l);

        if (simplePanel != null) {
            if (simplePanel.preview != null) {
                simplePanel.preview.setToolTipText(Strings.Get("PREVIEW_TIP"));
            }
            simplePanel.updatePanel();
        }
    }
}
