/*
 * Checks that the about pictures of both programs are fully opaque and contrast with the colour of
 * their text.
 */
package com.t4l.about;

import static org.junit.Assert.assertTrue;

import com.t4l.Tech4Learning;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

public class AboutPictureTest {

	/** Every pixel of the picture is opaque and far in brightness from the text drawn on it. */
	static void readable(String resource, Color text) throws Exception {
		BufferedImage bi = ImageIO.read(Tech4Learning.class.getResource(resource));
		// Brightness in HSB runs from 0 to 1. Black text gives 0, so every pixel must be brighter
		// than 0.5. White text gives 1, so every pixel must be darker than 0.5.
		float ink = Color.RGBtoHSB(text.getRed(), text.getGreen(), text.getBlue(), null)[2];
		for (int x = 0; x < bi.getWidth(); x++) {
			for (int y = 0; y < bi.getHeight(); y++) {
				Color c = new Color(bi.getRGB(x, y), true);
				// The resource name is the failure message, so a failure names the picture.
				assertTrue(resource, c.getAlpha() == 255);
				assertTrue(resource, Math.abs(Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[2] - ink) > 0.5f);
			}
		}
	}

	@Test
	public void theAboutTextOfBothProgramsCanBeReadOnItsPicture() throws Exception {
		readable("frames/resources/fr_about.png", Color.black);
		readable("wb/resources/wbabout.png", Color.white);
	}
}
