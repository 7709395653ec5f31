package com.t4l.export;

/**
 * Something the exporters can write out: a page (VisualCanvas) or one of its members.
 */
public interface Exportable {

    public String getName();
}
