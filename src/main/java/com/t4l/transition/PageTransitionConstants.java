package com.t4l.transition;

/**
 * The forms PageTransition.get can give a page transition in.
 */
public interface PageTransitionConstants {
	public static final int PAGE_XTION_TYPE_T4L_APP = 1;
	public static final int PAGE_XTION_TYPE_HTML_IE = 2;
	public static final int PAGE_XTION_TYPE_HTML_JS_CANVAS = 3;
	public static final int PAGE_XTION_TYPE_FLASH = 4;
	public static final int PAGE_XTION_TYPE_PDF = 5;
}
