/*
 * Builds a small rotate toolbar with counterclockwise and clockwise buttons and an angle dial, and
 * turns clicks, keys and held presses on them into rotation calls. A quick click or Enter/Space
 * gives one rotateClockwise or rotateCounterClockwise step. With incrementalRotate on, holding a
 * button starts a background thread that posts repeated small rotate calls to the Swing event
 * thread. The dial goes both ways: its action events rotate in degrees, and updateComponents
 * writes the current rotation back under the adjusting counter so that write does not rotate
 * again.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;
import com.t4l.util.Strings;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class BasicRotatableEditor extends RotatableEditor {
    /**
     * Default icons, used only by the constructor that takes no icons.
     */
    ImageIcon cwIcon = ImageUtilities.getIcon(BasicRotatableEditor.class.getResource("resources/rotate_cw.png"));
    ImageIcon ccwIcon = ImageUtilities.getIcon(BasicRotatableEditor.class.getResource("resources/rotate_ccw.png"));
    protected volatile boolean rotateRun = false;
    /**
     * Step passed to rotate on each repeat, set by the press and reset to 0 on release or exit.
     */
    protected volatile float rotateRunAngle = 0;
    volatile Thread rotateThread; // thread of the latest press; older ones stop repeating
    int rotateSpeed = 100; // milliseconds between repeater events
    int rotatePause = 500; // milliseconds before starting repeater events

    /**
     * Runs on its own thread per press. The first sleep lets a click shorter than rotatePause end
     * before any repeat; after that it rotates every rotateSpeed ms until rotateRun goes false or a
     * later press starts its own thread.
     */
    Runnable rotateRunnable = new Runnable() {
        public void run() {
            try {
                // An interrupt here only ends the wait early; the loop below still runs as long as
                // rotateRun holds.
                Thread.sleep(rotatePause);
            } catch (InterruptedException ex) {
                Thread.yield();
            }
            // A new press replaces rotateThread, so an older thread still running exits here
            // instead of rotating twice per tick.
            while (rotateRun && rotateThread == Thread.currentThread()) {
                // Copied to a final local so the queued task rotates by the step set when it was
                // posted, even if release resets the field to 0 first.
                final float angle = rotateRunAngle;
                // rotate touches Swing state, so it runs on the event thread, not this worker.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        rotate(angle);
                    }
                });

                try {
                    Thread.sleep(rotateSpeed);
                } catch (InterruptedException ex) {
                    Thread.yield();
                }
            }
        }
    };

    /**** Components *****/
    LocalizedButton clockwise;
    LocalizedButton counterClockwise;

    /**** End Components ****/

    /**** Listeners *****/
    int adjusting = 0; //Flag to determine if we are currently adjusting.
    ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ignores events fired while updateComponents sets the dial, so the dial does not
            // rotate the object back to where it already is.
            if (adjusting > 0) {
                return;
            }

            Object src = e.getSource();

            if (src == clockwise) {
                rotateClockwise();
            } else if (src == counterClockwise) {
                rotateCounterClockwise();
            } else if (src == anglePanel) {
                // The dial reports radians; rotate is given degrees here.
                rotate((float) Math.toDegrees(anglePanel.getAngle()), true, eventKey);
            }
        }
    };

    KeyListener keyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
                if (e.getSource() == counterClockwise) {
                    rotateCounterClockwise();
                    // doClick gives the button its pressed look after the rotation has been done
                    // directly.
                    counterClockwise.doClick();
                } else if (e.getSource() == clockwise) {
                    rotateClockwise();
                    clockwise.doClick();
                }
            }
        }
    };

    MouseListener mouseListener = new MouseListener() {
        long mousePressed;

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Without incrementalRotate, nothing is done on press; the single step happens on
            // release.
            if (!incrementalRotate) {
                return;
            }
            Object src = e.getSource();
            mousePressed = e.getWhen();
            rotateRun = true;

            if (src == clockwise) {
                // The per-tick step is .25 * PI / 4 = PI / 16, about 0.196; counterclockwise is
                // the same value negated.
                rotateRunAngle = (float) (.25 * Math.PI / 4);
            } else if (src == counterClockwise) {
                rotateRunAngle = (float) -(.25 * Math.PI / 4);
            }

            // A fresh thread per press; the runnable waits rotatePause before its first repeat.
            Thread t = new Thread(rotateRunnable, "rotater");
            rotateThread = t;
            t.start();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            rotateRun = false;

            // A single step is done when repeating is off or the press was short. With
            // incrementalRotate on, a press at 1000 and release at 1300 gives 300 < 500, so one
            // step and no repeat. Releasing at 1700 gives 700, so only the repeats count.
            if (!incrementalRotate || e.getWhen() - mousePressed < rotatePause) {
                Object src = e.getSource();

                if (src == clockwise) {
                    rotateClockwise();
                } else if (src == counterClockwise) {
                    rotateCounterClockwise();
                }
            }

            // Reset so that a release after mouseExited measures from 0, which is never under
            // rotatePause for real event times, and gives no extra step.
            mousePressed = 0;
            rotateRunAngle = 0;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Leaving the button stops repetition, and the reset press time stops the later
            // release from adding a single step.
            rotateRun = false;
            mousePressed = 0;
            rotateRunAngle = 0;
        }
    };

    /**** End Listners ****/

  /**** Components *****/
  LocalizedLabel rotateLabel = new LocalizedLabel(Strings.getDefaultStrings(), "RotateLabel");
  AnglePanel anglePanel = new AnglePanel();
    JToolBar weeToolbar = new JToolBar();
  /**** End Components ****/

  /**** Flags/Properties *****/
  boolean showAnglePanel = false;
  boolean incrementalRotate = false;

  public BasicRotatableEditor(ApplicationFrame frame, ImageIcon newCwIcon, ImageIcon newCcwIcon) {
    // This constructor fixes the menu masks to 1 and 0 and turns off both the dial and repeat
    // rotation, using the given icons.
    super(frame, 1, 0);
      showAnglePanel = false;
      incrementalRotate = false;
      setUpGUI(newCwIcon, newCcwIcon);
  }

  public BasicRotatableEditor(ApplicationFrame frame) {
    // Defaults: dial hidden, no repeat rotation, menu masks 1 and 0.
    this(frame, false, false, 1, 0);
  }

  public BasicRotatableEditor(ApplicationFrame frame, boolean showAnglePanel, boolean incrementalRotate,
          int objectMenuMask, int contextualMenuMask) {
    super(frame, objectMenuMask, contextualMenuMask);
    this.showAnglePanel = showAnglePanel;
    this.incrementalRotate = incrementalRotate;
      // Fields are set before setUpGUI because it reads showAnglePanel to set the dial's
      // visibility.
      setUpGUI(cwIcon, ccwIcon);
  }

    private void setUpGUI(ImageIcon theCwIcon, ImageIcon theCcwIcon){
        clockwise = new LocalizedButton(theCwIcon);
        counterClockwise = new LocalizedButton(theCcwIcon);
        clockwise.setOpaque(false);
        counterClockwise.setOpaque(false);

        clockwise.setToolTipText(new LocalizedString.Basic("RotatableEditor.rotateClockwiseTip"));
        counterClockwise.setToolTipText(new LocalizedString.Basic("RotatableEditor.rotateCounterClockwiseTip"));
        anglePanel.setToolTipText(new LocalizedString.Basic("RotatableEditor.angleDialTip"));

        weeToolbar.setFloatable(false);

        weeToolbar.add(counterClockwise);
        weeToolbar.add(clockwise);
        weeToolbar.add(anglePanel);

        // Sizes the dial to match the buttons so all three line up in the toolbar.
        Dimension buttonSize = clockwise.getPreferredSize();
        anglePanel.setPreferredSize(buttonSize);
        anglePanel.setMaximumSize(buttonSize);

        anglePanel.addActionListener(actionListener);
        clockwise.addKeyListener(keyListener);
        counterClockwise.addKeyListener(keyListener);
        clockwise.addMouseListener(mouseListener);
        counterClockwise.addMouseListener(mouseListener);
        clockwise.setBorderPainted(false);
        counterClockwise.setBorderPainted(false);

        installEventKeyListeners(anglePanel);
        anglePanel.setVisible(showAnglePanel);
    }

    public JToolBar getWeeToolbar(){
        return weeToolbar;
    }
    public AnglePanel getAnglePanel(){
        return anglePanel;
    }
  public JComponent[][] getComponents() {
    // One row: the label, then the toolbar holding all three controls.
    return new JComponent[][]{ {rotateLabel, weeToolbar} };
  }

  @Override
  public boolean shouldShow() {
      //In marquee mode, show only when the marquee has a selection.
      VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    
      if(vcp != null) {
          int mode = vcp.getMode();
          if( mode == VisualCanvasPanel.MARQUEE_MODE){
              // Looks up the marquee listener from the document editor by its class name and casts
              // the result.
              MarqueeListener marqueeListener = (MarqueeListener)appFrame.getDocumentEditor().get("com.t4l.visual.controls.MarqueeListener", null);
              if (marqueeListener.hasSelection()){
                  return true;
              } else {
                  return false;
              }
          }
      }
      // Outside marquee mode, or with no canvas panel, the base class decides.
      return super.shouldShow();
  }

  @Override
  public void updateComponents() {
      adjusting++;
      // getRotation is in degrees and the dial takes radians; the counter around the call keeps
      // the listener from treating it as user input.
      anglePanel.setAngle((float)Math.toRadians(getRotation()));
      adjusting--;
  }

  public void setAnglePanelVisible(boolean b) {
      // Only the dial is affected; the buttons stay shown.
      anglePanel.setVisible(b);
  }

}
