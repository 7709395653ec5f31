/*
 * Supplies the trial-period registrar with the icon, dialog image, name and version that identify
 * the Frames application.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.registrar.TrialPeriodRegistrar;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Registrar for "Frames", application version 4, reached through the single shared instance in
 * global.
 */
public class FRRegistrar extends TrialPeriodRegistrar {
	public static final FRRegistrar global = new FRRegistrar();

	public Image getIcon() {
		return Tech4Learning.getImage("frames/resources/appicon.jpg");
	}

	public BufferedImage getImage() {
		return Tech4Learning.getImage("frames/resources/regdialog.png");
	}

	public int getApplicationVersion() {
		return 4;
	}

	public String getApplicationName() {
		return "Frames";
	}

	/**
	 * The text stops at the regcode parameter's equals sign, so a code appended to it becomes that
	 * parameter's value.
	 */
	public String getCompletionURL() {
		return "http://register.example/complete.php?regcode=";
	}
}
