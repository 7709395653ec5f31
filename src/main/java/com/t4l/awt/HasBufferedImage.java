package com.t4l.awt;

/** Marks objects that keep their contents as a BufferedImage. */
public interface HasBufferedImage {
}
