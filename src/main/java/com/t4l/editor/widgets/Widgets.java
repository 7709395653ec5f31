package com.t4l.editor.widgets;

/**
 * Marks the composite controls of this package, each of which places itself on a panel.
 */
public interface Widgets {
}
