/*
 * Shows a modal dialog that records audio with a JavaAudioRecorder and returns the captured file
 * through getFile. The record button toggles between startRecording and stopRecording according to
 * recordingMode. While recording, a background thread counts seconds and posts the elapsed time to
 * the text area on the Swing event thread. After a stop, the dialog shows an AudioController for
 * playback and reveals the save button. Cancel, closing the window, and save all hide the dialog,
 * and cancel also clears the file, so a caller blocked in setVisible(true) then reads the outcome
 * from getFile.
 */
package com.t4l.audio;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.audio.swing.AudioController;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SimpleJavaAudioCaptureDialog extends JDialog {

  /**
   * A new thread is created on each startRecording; stopRecording interrupts it and waits for it
   * to end.
   */
  Thread timerThread = null;

  /**
   * This is the timer thread's loop condition. It is set true just before the thread starts and
   * false first thing in stopRecording.
   */
  boolean recordingInProgress = false;

  AudioRecorder recorder;

  JButton recordButton, saveButton, cancelButton;

  /**
   * Hidden together with the save button until the first recording stops, so the gap only appears
   * when the button does.
   */
  Component saveButtonStrut;

  ActionListener actionListener;

  JTextArea text;

  /**
   * When false, the record button starts a recording; when true, it stops the recording and shows
   * playback.
   */
  boolean recordingMode = false;

  JPanel buttonPanel;

  JPanel centerPanel;
  
  JIdler spinner = new JIdler();

  File file;
  
  JLabel recordingLabel = new JLabel(Strings.Get("QTAudioToolkit.RecordingInProgressLabel"));

  GridBagConstraints saveConstraints;

  public SimpleJavaAudioCaptureDialog(final JFrame host)
      throws UnsupportedOperationException, Exception {
    super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true/* isModal */);

    addWindowListener(new WindowAdapter() {
      
      public void windowClosing(WindowEvent e) {
        // Closing the window takes the same path as cancel, so the dialog is hidden with no file.
        cancelButton.doClick();
      }
      
      public void windowClosed(WindowEvent e) {
        cancelButton.doClick();
      }});

    setResizable(false);

    text = new JTextArea(3, 3);
    text.setEditable(false);
    text.setOpaque(false);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    text.setFont(new Font("Default", Font.PLAIN, 14));
    JPanel panel = new JPanel(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    //Set up the text area.
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1f;
    c.weighty = 1f;
    c.insets = new Insets(10, 10, 10, 10);
    panel.add(text, c);

    //Add a panel in the center.
    c.gridy++;
    buttonPanel = new JPanel(new FlowLayout());
    centerPanel = new JPanel(new FlowLayout());
    panel.add(centerPanel, c);

    //Add the controls.
    c.gridy++;
    recordButton = new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
    cancelButton = new JButton(Strings.Get("QTAudioToolkit.CancelButton"));
    saveButton = new JButton(Strings.Get("QTAudioToolkit.OKButton"));
    buttonPanel.add(recordButton);
    buttonPanel.add(Box.createHorizontalStrut(12));
    buttonPanel.add(cancelButton);
    saveButtonStrut = Box.createHorizontalStrut(12);
    buttonPanel.add(saveButtonStrut);
    buttonPanel.add(saveButton);
    panel.add(buttonPanel, c);

    //Hide the controls right now
    saveButtonStrut.setVisible(false);
    saveButton.setVisible(false);

    actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          if (e.getSource() == recordButton) {
            if (!recordingMode) {
              startRecording();
            } else {
              // stopRecording sets file from the recorder, and showMovie reads it, so this order
              // matters.
              stopRecording();
              showMovie();
            }
          } else if (e.getSource() == cancelButton) {
            // Errors from stopping are ignored here, so cancel always clears the file and hides
            // the dialog.
            try {
              stopRecording();
            } catch (Exception e2) {

            }
            file = null;
            setVisible(false);
          } else if (e.getSource() == saveButton) {
            stopRecording();
            setVisible(false);
          }
        } catch (Exception ex) {
          // A JButton's action command defaults to its text, so the error message names the
          // button's action in lowercase.
          System.err.println("The following error occurred while trying to "
              + e.getActionCommand().toLowerCase() + ".");
          ErrorManager.println(ex);
          text.setText(Strings.Get("QTAudioToolkit.ActionError") + " "
              + e.getActionCommand().toLowerCase() + ".");
        }
      }
    };
    recordButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);
    saveButton.addActionListener(actionListener);

    setContentPane(panel);
    //Show the instructions.
    text.setText(Strings.Get("QTAudioToolkit.InstructionalMessage"));
    text.setFocusable(false);

    pack();

    // Centers the dialog on screen. For example, with a screen 1280 wide and a dialog 400 wide, x
    // is 640 - 200 = 440.
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation(d.width / 2 - this.getWidth() / 2, d.height / 2
        - this.getHeight() / 2);
    if (SystemConfiguration.getJavaVersion() > 1.4) {

      Dimension maxSize = new Dimension(getPreferredSize());
      setMaximumSize(maxSize);
    }

    //Without a recorder, show a message and disable recording.
    try {
      // If no recorder can be made, recorder stays null, both record and save are disabled, and
      // the text explains why. stopRecording checks for the null recorder.
      recorder = new JavaAudioRecorder();
    } catch (Exception e) {
      ErrorManager.println(e);
      text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));
      saveButton.setEnabled(false);
      recordButton.setEnabled(false);

    }

  }

  public File getFile() {
    return (file);
  }

  protected void stopRecording() throws Exception {

    // Clearing the flag ends the timer loop, the interrupt cuts its one-second sleep short, and
    // join waits until it has exited so that it posts no further time updates.
    recordingInProgress = false;
    timerThread.interrupt();
    timerThread.join();
    recordButton.setText(Strings.Get("QTAudioToolkit.RecordButton"));
    recordingMode = false;
    saveButton.setEnabled(true);
    centerPanel.removeAll();
    spinner.stop();
    saveButtonStrut.setVisible(true);
    saveButton.setVisible(true);
    saveButton.grabFocus();
    pack();
    if (recorder != null) {
      //Stop capturing, and if successful, grab an entry and keep its file.
      recorder.stopRecording();
      // file is cleared before asking for the entry, so a failed or null entry leaves no file and
      // showMovie adds nothing.
      file = null;
      AudioEntry ae = null;
      try {
        ae = recorder.getAudioEntry();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (ae != null) {
        file = ae.getFile();
      }
    }
  }

  /**
   * Formats a count of seconds as mm:ss. For example, 125 gives minutes 2 and seconds 5, which
   * becomes "02:05".
   */
  private String getSecondsString(int seconds) {
    int minutes = seconds / 60;
    seconds %= 60;
    return ("" + (minutes < 10 ? "0" : "") + minutes + ":"
        + (seconds < 10 ? "0" : "") + seconds);
  }

  protected void startRecording() throws Exception {
    file = null;
    recordingMode = true;
    // The recorder is started before the buttons and labels change, so if it throws, the listener
    // reports the error.
    recorder.startRecording();
    recordButton.setText(Strings.Get("QTAudioToolkit.StopButton"));
    saveButton.setEnabled(false);
    centerPanel.removeAll();
    centerPanel.add(spinner);
    centerPanel.add(Box.createHorizontalStrut(2));
    centerPanel.add(recordingLabel);
    spinner.start();
    text.setText(Strings.Get("QTAudioToolkit.MessageStop"));
    pack();

    //Dispatch the timer thread
    Runnable timerRunnable = new Runnable() {
      public void run() {
        // Counts passes of the loop, each of which includes a sleep of about one second, so it
        // shows elapsed recording time.
        int seconds = 0;
        while (recordingInProgress) {
          // The value is copied to a final local because the Runnable below reads it later on the
          // event thread.
          final int finalSeconds = seconds;
          Runnable updateTimerText = new Runnable() {
            public void run() {
              String s = getSecondsString(finalSeconds);
              text.setText(Strings.Get("QTAudioToolkit.MessageStop") + "\n\n"
                  + s);
              SimpleJavaAudioCaptureDialog.this.pack();
            }
          };
          // Swing components are only changed from the event thread, so the update is posted there
          // instead of being run on this timer thread.
          SwingUtilities.invokeLater(updateTimerText);
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {

          }
          seconds++;
        }
      }
    };
    timerThread = new Thread(timerRunnable, "Audio recording timer");
    // Set before start so that the loop's first check cannot see the value still false.
    recordingInProgress = true;
    timerThread.start();

  }

  /**
   * Creates an AudioController and adds it if a file was recorded.
   */
  void showMovie() throws Exception {

    // Nothing is added when the recording produced no file.
    if (file != null) {
      AudioController ac = new AudioController(file);
      Dimension d = ac.getPreferredSize();
      
      // The width is fixed at 200 and the preferred height is kept. Setting the minimum, maximum
      // and preferred sizes together stops the layout from stretching the control.
      Dimension fixedSize = new Dimension(200, d.height);
      ac.setMaximumSize(fixedSize);
      ac.setMinimumSize(fixedSize);
      ac.setPreferredSize(fixedSize);
      centerPanel.removeAll();
      centerPanel.add(ac);
      centerPanel.addContainerListener(new ContainerAdapter() {
        public void componentRemoved(ContainerEvent e) {
        }
      });
      text.setText(Strings.Get("QTAudioToolkit.MessagePlayback"));
      pack();
    }
  }

  public static void main(String[] args) {
    new Application.StubApplication("SimpleJavaAudioCapture");

    try {
      SimpleJavaAudioCaptureDialog d = new SimpleJavaAudioCaptureDialog(
          new JFrame());
      // Because the dialog is modal, this call blocks until save or cancel hides the dialog, and
      // only then is the file read.
      d.setVisible(true);
      System.err.println("Returned File: " + d.getFile());
    } catch (HeadlessException e) {
      e.printStackTrace();
    } catch (UnsupportedOperationException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The exit is explicit because the frame and dialog would otherwise keep the AWT event thread
    // and the JVM running.
    System.exit(0);
  }

}
