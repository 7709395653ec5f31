package com.t4l.qt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QTSoundInfoTest {

	static int osType(String s) {
		return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
	}

	@Test
	public void namesKnownFormatsAndSpellsOutOthers() {
		assertEquals("IMA 4:1", QTSoundInfo.describe(osType("ima4")));
		assertEquals("xyz1", QTSoundInfo.describe(osType("xyz1")));
	}
}
