/*
 * Puts 50 string arrays into a DiskHashMap and checks that the first and last come back intact. It
 * also checks that put returns the value it replaces and that a key never stored gives null.
 */
package com.t4l.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DiskHashMapTest {
	@Test
	public void valuesComeBackFromTheFileWhenTheCacheIsFull() throws Exception {
		DiskHashMap map = new DiskHashMap(1024, 200);
		for (int i = 0; i < 50; i++)
			map.put("k" + i, new String[] { "word" + i, "other" + i });
		assertArrayEquals(new String[] { "word0", "other0" }, (String[])map.get("k0"));
		assertArrayEquals(new String[] { "word49", "other49" }, (String[])map.get("k49"));
		String[] old = (String[])map.put("k0", new String[] { "new" });
		assertEquals("word0", old[0]);
		assertArrayEquals(new String[] { "new" }, (String[])map.get("k0"));
		assertNull(map.get("missing"));
	}
}
