package com.t4l.doc.swing;

public class RecordingLayout {
}
