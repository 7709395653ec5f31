package com.t4l.audio;

import javax.swing.JFrame;

/**
 * The recording dialog, recording through QuickTime.
 */
public class QTAudioCaptureDialog extends SimpleJavaAudioCaptureDialog {
  public QTAudioCaptureDialog(JFrame host) throws Exception {
    super(host);
    recorder = new QTAudioRecorder();
  }
}
