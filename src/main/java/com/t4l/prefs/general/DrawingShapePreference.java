package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

import java.awt.Color;

/**
 * The colors of the scale, rotate and shear handles drawn on a selected shape. They take effect
 * the next time the program starts.
 */
public class DrawingShapePreference extends KeyedPreference {
	public DrawingShapePreference() {
		super("DrawingShapePreference.Name", PreferenceGroup.ACCESSIBILITY_GROUP);
		addColor("scaleHandleColor", "DrawingShapePreference.ScaleColor", new Color(103, 203, 51));
		addColor("rotateHandleColor", "DrawingShapePreference.RotateColor", new Color(151, 51, 203));
		addColor("shearHandleColor", "DrawingShapePreference.ShearColor", new Color(233, 147, 59));
		finishPanel();
	}
}
