package com.t4l.raster.paint;

import java.net.URL;

/**
 * A brush whose shape is a snippet of drawn members.
 */
public class VisualBrush extends AbstractBrush {
    /** The ways the edge of a soft brush fades. */
    public static final int SOFTNESS_RADIAL = 0;
    public static final int SOFTNESS_DIAMOND = 1;
    public static final int SOFTNESS_MAX_RADIAL = 2;

    URL snippet;
    String name;
    boolean softness;
    boolean threeD;
    int softnessType = SOFTNESS_RADIAL;
    /** The spacing of the dabs, or 0 or less for the default. */
    double spacing = -1;
    /** The spacing added for each unit of softness, or 0 or less for none. */
    double softnessSpacing = -1;

    public VisualBrush(URL snippet, String name, boolean softness, boolean threeD, int softnessType,
            double spacing, double softnessSpacing) {
        this.snippet = snippet;
        this.name = name;
        this.softness = softness;
        this.threeD = threeD;
        this.softnessType = softnessType;
        this.spacing = spacing;
        this.softnessSpacing = softnessSpacing;
    }

    public VisualBrush(URL snippet, String name, boolean softness, boolean threeD, double spacing) {
        this(snippet, name, softness, threeD, SOFTNESS_RADIAL, spacing, -1);
    }

    public VisualBrush(URL snippet, String name, boolean softness, boolean threeD, int softnessType) {
        this(snippet, name, softness, threeD, softnessType, -1, -1);
    }

    public String getName() {
        return name;
    }

    public double calculateSpacing() {
        return spacing > 0 ? spacing : super.calculateSpacing();
    }
}
