package com.t4l.frames;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class FRRegistrarTest {

	/** The program's preferences, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	@Test
	public void noCodeRegistersTheAnimationProgram() {
		assertNotNull(FRRegistrar.global.register("ABCDEF-GHIJKL-MNOPQR", "Someone", true));
		assertFalse(FRRegistrar.global.isRegistered());
	}
}
