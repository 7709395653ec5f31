package com.t4l.editor.widgets;

public interface Widgets {
}
