/*
 * Edits one selected audio entry through a side panel (SimplePanel) and, off Linux, through Object
 * menu items. The panel shows the file name, the duration field, the volume slider and the
 * loop/stretch choice, plus a timeline with play, trim and restore buttons. Edits go to the
 * inherited setters setDuration, setVolume, setLooping and cut. Local playback and stopping run as
 * jobs on a shared static JobManager. Progress events move the panel's timeline cursor, and the
 * adjusting counters stop updates made by the code from being read back as user edits.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.editor.Editor;
import com.t4l.event.ProgressEvent;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.AbbreviatedLabel;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.RoundIconButton;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.timeline.SimpleTimelineTrack;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRAudioEntryEditor extends AudioEntryEditor {
  /**
   * Static, so every editor instance queues its play and stop jobs on this one manager, each with
   * priority 50.
   */
  static JobManager audioController = new JobManager("Audio Controller");
  SimplePanel panel = new SimplePanel();
  JMenuItem durationItem;
  JMenu loopingMenu;
  JMenuItem restoreItem;
  JRadioButtonMenuItem loopingItem;
  JRadioButtonMenuItem stretchItem;
  /**
   * Resets the button icon at once, but the audio itself stops either directly or through a queued
   * job. When called on the event dispatch thread, the stop call is handed to audioController so
   * the UI thread does not make it itself.
   */
  public void stopPlaying() {
    panel.playButton.setIcon(panel.playIcon);
    if (panel.playingEntry != null) {
      if (SwingUtilities.isEventDispatchThread()) {
        // The entry is copied because playingEntry is set to null below, before the queued job is
        // likely to run.
        final AudioEntry playingEntryCopy = panel.playingEntry;
        Job job = new Job() {
          public int getPriority() {return 50;}
          public void run() {AudioUtilities.stop(playingEntryCopy);}
        };
        audioController.addJob(job);
      } else {
        AudioUtilities.stop(panel.playingEntry);
      }
    }
    panel.playingEntry = null;
  }

  /**
   * Puts the entry back to its original file, original volume and natural duration as up to three
   * actions, each started only after the one before it reaches STATE_FINISHED. Buttons stay
   * disabled until the trim action's hook re-enables them, or until an exception does so. The
   * waits poll every 10 ms and block the calling thread.
   */
  public void restore() {
    stopPlaying();
    DocumentEditor docEditor = appFrame.getDocumentEditor();
    AudioEntry e = getAudioEntry();
    try {
      panel.setButtonEnabled(false);
      boolean fileChanged = false;
      // Files are compared by reference, not with equals, so the file action runs only when the
      // entry holds a different file object.
      if (e.getFile() != e.getOriginalFile()) {
        ChangeFileAudioEntryAction fileAction = new ChangeFileAudioEntryAction(docEditor, e);
        docEditor.getActionManager().perform(fileAction);
        fileChanged = true;
        // wait until the action has been applied
        while (fileAction.getState() != Action.STATE_FINISHED) {try {Thread.sleep(10);} catch (Exception ex) {Thread.yield();}}
      }
      ChangeAudioEntryAction volumeAction = new ChangeAudioEntryAction(docEditor, e, e.getOriginalVolume());
        // fileChanged is reused here: the volume action is marked transparent only when a file
        // action was already performed before it.
        if (!fileChanged) fileChanged = true;
        else volumeAction.setTransparent(true);
        docEditor.getActionManager().perform(volumeAction);
      // Trims the entry back to its natural duration, keeping its current start time and parent
      // track.
      ChangeAudioEntryAction trimAction = new ChangeAudioEntryAction(docEditor, e, e.getStartTime(), e.getNaturalDuration(), (AudioTrack)e.getParent());
        trimAction.setTransparent(true);
        // The trim action is performed only after the volume action has finished.
        while (volumeAction.getState() != Action.STATE_FINISHED) {try {Thread.sleep(10);} catch (Exception ex) {Thread.yield();}}
        trimAction.addActionHook(new Runnable() {public void run() {panel.setButtonEnabled(true);}});
        docEditor.getActionManager().perform(trimAction);
    } catch (Exception ex) {
      panel.setButtonEnabled(true);
      ex.printStackTrace();
    }
  }
  public FRAudioEntryEditor(FRWindow frame) {
    super(frame);
  }
  public boolean acceptsSelection() {
    // Accepts only when exactly one audio entry is selected, since the panel shows a single entry.
    return super.acceptsSelection() && getAudioEntries().length == 1;
  }
  public JComponent[][] getComponents() {return new JComponent[][] {{panel}};}
  public void updateComponents() {
    panel.updatePanel();
    updateMenuItems();
  }
  public void updateObjectMenu(JMenu objectMenu) {
    // On Linux no audio items are added to the Object menu.
    if (OSTricks.usingLinux) return;
    if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
    // Menu items and their listeners are built on the first call only, so the action manager gets
    // exactly one listener from this editor.
    if (durationItem == null) {
      durationItem = new JMenuItem(Strings.Get("AUDIO_DURATION_MENU_ITEM"));
      loopingMenu = new JMenu(Strings.Get("AUDIO_LOOPING_MENU"));
      restoreItem = new JMenuItem(Strings.Get("AUDIO_RESTORE_MENU_ITEM"));
      loopingItem = new JRadioButtonMenuItem(Strings.Get("AUDIO_LOOPING_MENU_ITEM"));
      stretchItem = new JRadioButtonMenuItem(Strings.Get("AUDIO_STRETCH_MENU_ITEM"));
      loopingMenu.add(loopingItem);
      loopingMenu.add(stretchItem);
      durationItem.addActionListener(new ActionListener() {
        // One MenuPanel per listener, reused for every dialog; load() refills it from the current
        // entry before each showing.
        MenuPanel mp = new MenuPanel();
        public void actionPerformed(ActionEvent e) {mp.load(); mp.showDialog(appFrame, Strings.Get("durationDialogName"));}
      });
      stretchItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setLooping(false);
        }
      });
      loopingItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setLooping(true);
        }
      });
      restoreItem.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {restore();}});
      appFrame.getActionManager().addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Any ChangeAudioEntryAction, including ones run by undo or restore, refreshes the radio
        // items and the restore item.
        if (src instanceof ChangeAudioEntryAction) updateMenuItems();
      }});

    }
    updateMenuItems();
    objectMenu.add(durationItem);
    objectMenu.add(loopingMenu);
    objectMenu.add(restoreItem);
  }
  private void updateMenuItems() {
    // Does nothing until updateObjectMenu has built the items.
    if (loopingItem == null) return;
    loopingItem.setSelected(isLooping());
    stretchItem.setSelected(!isLooping());
    AudioEntry e = getAudioEntry();
    if (e != null) {
      // Restore is enabled when the file object differs from the original or the duration differs
      // from the natural duration, the same test the panel's reset button uses.
      restoreItem.setEnabled(e.getFile() != e.getOriginalFile() || e.getDuration() != e.getNaturalDuration());
    }
  }
  /**
   * Dialog content with the entry's natural duration (read-only, one decimal) and an editable
   * playback duration. save() always returns true; setDuration failures are printed later on the
   * event thread, not reported to the dialog.
   */
  class MenuPanel extends SaveablePanel {
    FloatPanel playbackField = new FloatPanel(6, 0.01f, 9999f, 5f, 0.1f);
    JLabel duration = new JLabel(); JLabel durationLabel = new JLabel(Strings.Get("AUDIO_DURATION"));
    JLabel playbackLabel = new JLabel(Strings.Get("AUDIO_PLAYBACK"));
    JLabel secondLabel1 = new JLabel(Strings.Get("DURATION_SECONDS_LABEL"));
    JLabel secondLabel2 = new JLabel(Strings.Get("DURATION_SECONDS_LABEL"));
    public MenuPanel() {
      super();
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0;
      c.weightx = 0.0; c.weighty = 0.0;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(3,3,3,3);
      JPanel p1 = new JPanel(new GridBagLayout());
      p1.add(duration, c); c.gridx++;
      p1.add(secondLabel1, c);
      JPanel p2 = new JPanel(new GridBagLayout());
      c.gridx = 0;
      p2.add(playbackField, c);
      c.gridx++; p2.add(secondLabel2, c);
      c.gridx = 0;
      c.anchor = GridBagConstraints.WEST;
      add(durationLabel, c); c.gridx++;
      add(p1, c);
      c.gridx = 0; c.gridy++;
      add(playbackLabel, c); c.gridx++;
      add(p2, c);
    }
    protected String getRevertText() {return null;}

    public void load() {duration.setText(Editor.round(getNaturalDuration(),1)); playbackField.setFloat(getDuration());}
    /**
     * Dirty only when the typed value differs from the entry's current duration.
     */
    public boolean isDirty() {return playbackField.getFloat() != getDuration();}
    public boolean save() {
      try {
        setDuration(playbackField.getFloat());
      } catch (final Exception e) {Runnable r = new Runnable() {public void run() {e.printStackTrace();}}; SwingUtilities.invokeLater(r);}
      return true;
    }
  }
  /**
   * Main editing panel. It keeps the local playback state (playingEntry, function) and the guard
   * counters that stop feedback between updatePanel and the listeners.
   */
  class SimplePanel extends JPanel {
    WatchableVector timelineTracks = new WatchableVector();
    JTimeline timeline;
    AbbreviatedLabel fileLabel = new AbbreviatedLabel(17);
    JLabel origDurationLabel = new JLabel();
    FloatPanel duration = new FloatPanel(6, 0.1f, 10000.0f);
    ImageIcon playIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundPlay.png"));
    ImageIcon stopIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundStop.png"));
    ImageIcon trimIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundTrim.png"));
    ImageIcon restoreIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundRestore.png"));
    LocalizedButton playButton = new RoundIconButton(playIcon);
    LocalizedButton cutButton = new RoundIconButton(trimIcon);
    LocalizedButton resetButton = new RoundIconButton(restoreIcon);
    LocalizedLabel volumeLabel = new LocalizedLabel("AUDIO_VOLUME");
    LocalizedFloatSlider volumeSlider = new LocalizedFloatSlider(0.0f, 1.0f, "AUDIO_VOLUME_TIP");
    SimpleTimelineTrack track = new SimpleTimelineTrack();
    LocalizedRadioButton loopButton = new LocalizedRadioButton("AUDIO_LOOP", true);
    LocalizedRadioButton stretchButton = new LocalizedRadioButton("AUDIO_SHRINK_STRETCH", false);
    AudioEntry playingEntry = null;
    LinearFunction function;
    public SimplePanel() {
      super(new GridBagLayout());

      timelineTracks.add(track);
      timeline = new JTimeline(timelineTracks, 0, 24, null, null);
      // A preferred width of 1 leaves the width to the layout while keeping the natural height.
      timeline.setPreferredSize(new Dimension(1, timeline.getPreferredSize().height));
      timeline.setTimeSelectionEnabled(true);
      timeline.addKeyListener(new KeyListener() {
        public void keyPressed(KeyEvent e) {
          // delete or backspace trims the selection
          if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) trim();
        }
        public void keyReleased(KeyEvent e) {
        }
        public void keyTyped(KeyEvent e) {
        }
      });
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0;
      c.insets = Editor.normalInsets;
      c.weightx = 1.0; c.weighty = 0.0;
      c.anchor = GridBagConstraints.CENTER;
      c.gridwidth = GridBagConstraints.REMAINDER;
      LocalizedLabel header = new LocalizedLabel("AUDIO_OPTIONS");
      header.setFont(header.getFont().deriveFont(15f));
      add(header, c);
      c.gridy++;
      c.fill = GridBagConstraints.HORIZONTAL;
      add(new JSeparator(), c);
      c.gridy++;
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 0.0; c.weighty = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      JPanel filenamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      filenamePanel.add(fileLabel); filenamePanel.add(origDurationLabel);
      add(filenamePanel, c);
      c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;
      JPanel buttons = null;
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 0.0;
        c.gridx = 0;
        c.insets = Editor.indentInsets;
        add(new LocalizedLabel("AUDIO_DURATION"), c);
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.insets = Editor.normalInsets;
        add(duration, c);
      // The loop/stretch row exists only when QTMiddleMan.isQTJavaWorking(); otherwise buttons
      // stays null, so every later use of it checks the same condition.
      if (QTMiddleMan.isQTJavaWorking()) {
        c.gridy++;
        c.insets = new Insets(0,0,0,0);
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 10));
        add(buttons, c);
      }
      JPanel volumePanel = new JPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 0; c2.gridy = 0;
        volumePanel.add(volumeLabel, c2); c2.gridx++;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        volumePanel.add(volumeSlider, c2);
      c.gridx = 0; c.gridy++;
      c.insets = Editor.indentInsets;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      add(volumePanel, c);
      c.gridx = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.gridy++;
      c.insets = Editor.normalInsets;
      add(new JSeparator(), c);
      c.gridy++;
      add(timeline, c);
      c.gridy++;
      c.insets = new Insets(0,0,0,0);
      JPanel buttons2 = new JPanel(new GridBagLayout());
      add(buttons2, c);
      c.gridy++;
      if (QTMiddleMan.isQTJavaWorking()) {
                // The constraints object c is reused for the buttons panel's own grid, so its
                // position is reset to 0,0 before the radio buttons are placed.
                c.gridx = 0; c.gridy = 0;
                c.weightx = 1.0; c.weighty = 1.0;
                c.anchor = GridBagConstraints.WEST;
                c.fill = GridBagConstraints.NONE;
                c.insets = new Insets(0,0,0,3);
                c.gridwidth = 1;
        buttons.add(loopButton, c);
                c.gridx++;
                c.insets = new Insets(0,0,0,0);
        buttons.add(stretchButton, c);
        ButtonGroup bg = new ButtonGroup();
        bg.add(loopButton); bg.add(stretchButton);
      }
      JToolBar weeToolbar = new JToolBar();
      weeToolbar.setFloatable(false);
      weeToolbar.add(playButton);
      // Trim and restore buttons exist only when QTMiddleMan.isQTJavaWorking(); play is always
      // shown.
      if (QTMiddleMan.isQTJavaWorking()) {
        weeToolbar.add(cutButton);
        weeToolbar.add(resetButton);
      }
      c.gridx = 0; c.gridy = 0;
      c.weightx = 1.0; c.weighty = 1.0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      c.insets = new Insets(0,0,0,5);
      buttons2.add(weeToolbar, c);

      cutButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          trim();
        }
      });
      resetButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          restore();
        }
      });
      playButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          AudioEntry entry = getAudioEntry();
          // A second click while playing acts as stop.
          if (playingEntry != null) stopPlaying();
          else {
            FRWindow w = (FRWindow)appFrame;
            // Stops the main window's playback first and pauses 20 ms so both don't play at once.
            if (w.controller.isPlaying()) {
              w.controller.stop();
              try {Thread.sleep(20);} catch (Exception ex) {Thread.yield();}
            }
            playButton.setIcon(stopIcon);
            playingEntry = entry;
            float rate;
            // Looping plays at normal speed. Stretching plays at natural/duration; for example,
            // natural 10 s shown over 5 s gives a rate of 2.0.
            if (entry.isLooping()) rate = 1.0f;
            else rate = (float)(entry.getNaturalDuration() / entry.getDuration());
            double startTime;
            double intervalStart;
            double intervalEnd;
            // No real selection (narrower than 0.1 s). A cursor within 0.1 s of the end restarts
            // from 0; for example, natural 8 s with the cursor at 7.95 plays 0 to 8. Otherwise
            // playback runs from the cursor to the end.
            if (Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) < 0.1) {
              if (Math.abs(entry.getNaturalDuration() - timeline.getSelectedTime()) < 0.1) {
                intervalStart = 0.0; startTime = 0.0;
              } else {
                intervalStart = timeline.getSelectedTime(); startTime = timeline.getSelectedTime();
              }

              intervalEnd = entry.getNaturalDuration();
            } else {
              double t1 = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
              double t2 = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
              // Cursor at or after the selection's end (within 0.001 s): play the whole selection
              // from its start. Otherwise playback starts at the cursor.
              if (timeline.getSelectedTime() > t2 - 0.001) {
                intervalStart = t1; intervalEnd = t2;
                startTime = t1;
              } else {
                // Selection 2 to 5 with the cursor at 3 plays 3 to 5 from 3. With the cursor at 1,
                // the interval is 2 to 5 but startTime is 1.
                intervalStart = Math.max(timeline.getSelectedTime(), t1);
                intervalEnd = Math.max(timeline.getSelectedTime(), t2);
                startTime = timeline.getSelectedTime();
              }
            }
            float realStart = (float)Math.min(intervalStart, intervalEnd);
            float realEnd = (float)Math.max(intervalStart, intervalEnd);
            // Built from the points (0, realStart) and (1, realEnd); playListener evaluates it at
            // each progress value to place the cursor inside the played interval.
            function = new LinearFunction(0.0, realStart, 1.0, realEnd);
            final double startTimeFinal = startTime;
            final double realStartFinal = realStart;
            final float realEndFinal = realEnd;
            final float rateFinal = rate;
            Job job = new Job() {
              public int getPriority() {return 50;}
              public void run() {
                // The entry is fetched again when the job runs, not taken from the entry captured
                // at the click.
                AudioUtilities.playClip(getAudioEntry(),
                                        startTimeFinal,
                                        realStartFinal,
                                        realEndFinal,
                                        rateFinal,
                                        false,
                                        playListener);
              }
            };
            audioController.addJob(job);
          }
        }
      });
      loopButton.addActionListener(loopListener); stretchButton.addActionListener(loopListener);
      duration.addChangeListener(durationListener);
      volumeSlider.addChangeListener(volumeListener);
      timeline.addPropertyChangeListener(timelineListener);
      timeline.setToolTipText(Strings.Get("AUDIO_TIMELINE_TIP"));
      duration.setToolTipText(Strings.Get("AUDIO_DURATION_TIP"));
      playButton.setToolTipText(Strings.Get("AUDIO_PLAY_TIP"));
      cutButton.setToolTipText(Strings.Get("AUDIO_TRIM_TIP"));
      resetButton.setToolTipText(Strings.Get("AUDIO_RESTORE_TIP"));
      loopButton.setToolTipText(Strings.Get("AUDIO_LOOP_TIP"));
      stretchButton.setToolTipText(Strings.Get("AUDIO_SHRINK_STRETCH_TIP"));
    }
    /**
     * When the main window's controller reports the "play" command, local playback is stopped.
     * updatePanel registers this listener on every call.
     */
    ActionListener playbackListener = new ActionListener() {public void actionPerformed(ActionEvent e) {
      String t = e.getActionCommand();
      if (t.equals("play")) stopPlaying();
    }};
    public void trim() {
      double time1 = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
      double time2 = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
      // Selections narrower than 0.001 s are ignored. After the cut, the selection collapses to
      // its former start.
      if (Math.abs(time1 - time2) < 0.001) return;
      stopPlaying();
      cut(time1, time2);
      timeline.setSelectedTime(time1);
      timeline.setSelectionStartTime(time1);
      timeline.setSelectionEndTime(time1);
    }
    ChangeListener durationListener = new ChangeListener() {
      // Skipped while updatePanel is writing the field, so showing an entry never writes its
      // duration back.
      public void stateChanged(ChangeEvent e) {if (adjusting > 0) return; setDuration(duration.getFloat());}
    };
    ChangeListener volumeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {if (adjusting > 0) return; float v = volumeSlider.getFloatValue(); setVolume(v);}
    };
    /**
     * Non-zero only while a progress event moves the cursor, so timelineListener can tell playback
     * moves from user moves.
     */
    int adjustingTimeline = 0;
    ChangeListener playListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (((ProgressEvent)e).isFinished()) {
          // At the end, playback stops and the cursor is parked at the timeline's end.
          // playingEntry is already null by then, so timelineListener does not stop playback
          // again.
          stopPlaying();
          timeline.setSelectedTime(timeline.getDuration());
        }
        else {
          float progress = (float)((ProgressEvent)e).getProgress();
          adjustingTimeline++;
          timeline.setSelectedTime(function.evaluate(progress));
          adjustingTimeline--;
        }
      }
    };
    PropertyChangeListener timelineListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        // Only a cursor move by the user during local playback stops both the main controller and
        // the local clip. Every property change still refreshes the trim button.
        if (e.getPropertyName().equals("selected time") && adjustingTimeline == 0 && playingEntry != null) {
            FRWindow w = (FRWindow)appFrame;
            if (w.controller.isPlaying()) {
              w.controller.stop();
              try {Thread.sleep(20);} catch (Exception ex) {Thread.yield();}
            }
            stopPlaying();
        }
        updateButtons();
      }
    };
    private void updateButtons() {
      double time1 = timeline.getSelectionStartTime();
      double time2 = timeline.getSelectionEndTime();
      // Trim is enabled only for selections wider than 0.01 s, a stricter limit than the 0.001 s
      // that trim() itself checks.
      boolean b = (Math.abs(time1 - time2) > 0.01);
      cutButton.setEnabled(b);
    }
    /**
     * Used by restore to lock play, trim and reset while its actions run.
     */
    private void setButtonEnabled(boolean b) {
      playButton.setEnabled(b);
      cutButton.setEnabled(b);
      resetButton.setEnabled(b);
    }
    ActionListener loopListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (adjusting > 0) return;
        Object src = e.getSource();
        stopPlaying();
        // Only the button that has just been selected changes the mode; deselect events do
        // nothing.
        if (src == loopButton && loopButton.isSelected()) setLooping(true);
        else if (src == stretchButton && stretchButton.isSelected()) setLooping(false);
      }
    };
    private int adjusting = 0;
    AudioEntry lastShownEntry;
    public void updatePanel() {
      FRWindow w = (FRWindow)appFrame;
      if (w.controller != null) w.controller.addPlaybackActionListener(playbackListener);
      AudioEntry e = getAudioEntry();
      // When the selection moves to another entry during playback, the click goes through the play
      // listener, which stops the old entry.
      if (e != playingEntry && playingEntry != null) playButton.doClick();
      if (e == null) {lastShownEntry = null; return;}

      // Everything up to the matching decrement writes widgets from the entry, and the listeners
      // that check adjusting ignore these writes.
      adjusting++;
      // Rounds to tenths, for example 12.34 becomes 123.4, then 123, then 12.3.
      double roundDuration = Math.round(e.getNaturalDuration() * 10.0) / 10.0;
      fileLabel.setText(e.getName());
      origDurationLabel.setText("(" + roundDuration + " seconds)");
      origDurationLabel.setFont(fileLabel.getFont().deriveFont(fileLabel.getFont().getSize() - 2f));
      BufferedImage b = ImageUtilities.getFileIconImage(e.getOriginalFile());
      // File icons larger than 24 pixels on either side are scaled to 24 by 24.
      if (b != null && (b.getHeight() > 24 || b.getWidth() > 24)) b = ImageUtilities.createScaledImage(b, 24, 24, true, true);
      if (b != null) fileLabel.setIcon(new ImageIcon(b));
      else fileLabel.setIcon(null);
      duration.setFloat(duration.getMinimum());
      duration.setFloat((float)e.getDuration());
      volumeSlider.setFloatValueSafely(getVolume());
      track.setDuration(e.getNaturalDuration());
      timeline.setZoom(1.0f);
      timeline.setZoom(0.0f);
      // The cursor is mapped from the main timeline only when a different entry is shown, so
      // updates to the same entry keep the user's position. For example, main cursor 12, entry
      // start 10, duration 4 and natural 8 give 2, then 2 / 4 * 8 = 4 when stretching.
      if (e != lastShownEntry) {
        FRWindow frw = (FRWindow)appFrame;
        double startTime = frw.timeline.getSelectedTime();
        startTime -= e.getStartTime();
        if (!e.isLooping()) startTime = startTime / e.getDuration() * e.getNaturalDuration();

        // A mapped time before the clip, or past the panel timeline's duration, falls back to 0.
        if (startTime < 0) startTime = 0;
        if (startTime > timeline.getDuration()) startTime = 0;
        timeline.setSelectedTime(startTime);
        timeline.setSelectionStartTime(startTime);
        timeline.setSelectionEndTime(startTime);
        lastShownEntry = e;
      }
      loopButton.setSelected(e.isLooping());
      stretchButton.setSelected(!e.isLooping());
      adjusting--;
      // Reset is enabled on the same condition as the restore menu item.
      resetButton.setEnabled(e.getOriginalFile() != e.getFile() || e.getDuration() != e.getNaturalDuration());
      updateButtons();
    }
  }
}
