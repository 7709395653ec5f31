package com.t4l.doc.writer;

public class StringResourceWriter {
}
