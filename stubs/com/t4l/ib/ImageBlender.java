/*
 * Plain stand-in for the ImageBlender program's main class. ImageBlender is another program of
 * the same family and is not part of this code base; the slide-show parts shared with it read
 * only its two panel colours.
 */
package com.t4l.ib;

import java.awt.Color;

public class ImageBlender {
	public static final Color LIGHT_ORANGE = new Color(0xfff0d8);
	public static final Color LIGHT_BLUE = new Color(0xe0ecf8);
}
