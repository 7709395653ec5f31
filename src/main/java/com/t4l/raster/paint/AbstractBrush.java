package com.t4l.raster.paint;

/**
 * A brush that paints dabs of its shape. Brushes are kept by name.
 */
public abstract class AbstractBrush {
    /**
     * The distance between two dabs of a stroke, as a share of the brush's size, when the brush
     * names none of its own.
     */
    public static final double DEFAULT_SPACING = 0.25;

    public abstract String getName();

    public double calculateSpacing() {
        return DEFAULT_SPACING;
    }
}
