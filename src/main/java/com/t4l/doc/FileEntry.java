package com.t4l.doc;

public class FileEntry {
}
