package com.t4l.animation;

/**
 * Base of the frame importers that read a movie frame by frame, one buffer ahead.
 */
public abstract class FrameIterator implements FrameImporter {
}
