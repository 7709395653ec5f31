package com.t4l.doc;

public interface DocumentOpener {
}
