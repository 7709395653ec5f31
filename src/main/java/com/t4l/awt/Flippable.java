package com.t4l.awt;

/** Marks objects that can be flipped horizontally and vertically. */
public interface Flippable {
}
