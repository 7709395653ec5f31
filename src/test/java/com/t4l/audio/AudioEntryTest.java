package com.t4l.audio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class AudioEntryTest {

	/** An MP3 of 1 s (made by ffmpeg at 8 kb/s), whose header tells 0.2 s, is as long as it decodes. */
	@Test
	public void anMp3IsAsLongAsItDecodes() throws Exception {
		File f = File.createTempFile("one-second", ".mp3");
		InputStream in = getClass().getResourceAsStream("one-second.mp3");
		FileOutputStream out = new FileOutputStream(f);
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		out.close();
		in.close();
		// decoded, with the encoder's padding: 1.224 s
		assertEquals(1.224, new AudioEntry(f).getDuration(), 0.01);
	}
}
