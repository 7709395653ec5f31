package com.t4l.io;

import static org.junit.Assert.assertEquals;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class SeededTempFileTest {

	/**
	 * The program's classes loaded afresh, as a second program on the same machine has them, with
	 * the given test class among them.
	 */
	public static Class program(String name, Class test) throws Exception {
		URL[] urls = { FileManager.class.getProtectionDomain().getCodeSource().getLocation(),
				test.getProtectionDomain().getCodeSource().getLocation() };
		ClassLoader loader = new URLClassLoader(urls, SeededTempFileTest.class.getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class c = findLoadedClass(name);
					if (c == null && name.startsWith("com.t4l.")) c = findClass(name);
					return c != null ? c : super.loadClass(name, resolve);
				}
			}
		};
		loader.loadClass(FileManager.class.getName()).getMethod("initialize", String.class).invoke(null, name);
		Class.forName("com.t4l.frames.Frames", true, loader);
		return loader.loadClass(test.getName());
	}

	/** A page holding a square of one colour with a shadow, painted: its rendering is kept in a seeded file. */
	public static Object page(int rgb) {
		VisualCanvas page = new VisualCanvas(Color.white, 100, 50);
		VisualShape square = new VisualShape(new Rectangle2D.Double(30, 5, 40, 40));
		square.setFill(new Color(rgb));
		square.setFillActive(true);
		page.add(square, false);
		square.getLook(VisualMember.MOUSE_NULL).setProperty("effect-active", Boolean.TRUE);
		paintedCentre(page);
		return page;
	}

	public static int paintedCentre(Object page) {
		BufferedImage bi = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		((VisualCanvas) page).paint(bi);
		return bi.getRGB(50, 25) & 0xffffff;
	}

	@Test
	public void twoProgramsWhoseMembersHaveTheSameIDsEachPaintTheirOwnPicture() throws Exception {
		Class first = program("Frames", SeededTempFileTest.class), second = program("Share", SeededTempFileTest.class);
		Object page = first.getMethod("page", int.class).invoke(null, 0xff0000);
		second.getMethod("page", int.class).invoke(null, 0x0000ff);
		assertEquals(0xff0000, first.getMethod("paintedCentre", Object.class).invoke(null, page));
	}
}
