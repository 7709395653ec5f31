package com.t4l.plaf;

import static org.junit.Assert.assertTrue;

import java.awt.Dimension;

import javax.swing.JToolTip;

import org.junit.Test;

public class PrefToolTipUITest {

	@Test
	public void longTipsWrapAtThePreferredWidth() {
		PrefToolTipUI.initialize();
		JToolTip shortTip = new JToolTip();
		shortTip.setTipText("Save");
		assertTrue(shortTip.getUI() instanceof PrefToolTipUI);
		Dimension one = shortTip.getPreferredSize();

		JToolTip longTip = new JToolTip();
		StringBuffer sb = new StringBuffer();
		for(int a = 0; a < 40; a++)
			sb.append("word ");
		longTip.setTipText(sb.toString());
		Dimension d = longTip.getPreferredSize();
		assertTrue(d.width <= PrefToolTipUI.PREFERRED_WIDTH + 20);
		assertTrue(d.height >= 2 * one.height);
	}
}
