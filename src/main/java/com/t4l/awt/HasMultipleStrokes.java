package com.t4l.awt;

/** Marks objects whose parts each hold their own stroke. */
public interface HasMultipleStrokes {
}
