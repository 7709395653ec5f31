package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.sound.Envelope;
import com.flagstone.transform.sound.SoundInfo;
import com.flagstone.transform.sound.StartSound;
import com.t4l.audio.AudioEntry;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class FlashAudioTest {

	/** A 3 s clip at volume 0.4, shortened to 1.5 s, plays in the movie at 0.4 and falls silent at 1.5 s. */
	@Test
	public void theMovieSoundHasTheClipsVolumeAndLength() throws Exception {
		// marks in 44.1 kHz samples, levels of 32768: 0.4 from the start, silent after 1.5 s
		assertEquals("1 loops 0:13107/13107 66150:13107/13107 66151:0/0 ", levels(3));
	}

	/** A 1 s clip set to 1.5 s plays twice in the movie and falls silent at 1.5 s. */
	@Test
	public void aLoopedClipStopsAtItsLength() throws Exception {
		// marks from the sound's start, across its plays
		assertEquals("2 loops 0:13107/13107 66150:13107/13107 66151:0/0 ", levels(1));
	}

	/** The loop count and envelope of the sound in the movie of a clip of the given seconds, set to 1.5 s at 0.4. */
	static String levels(int seconds) throws Exception {
		File wav = File.createTempFile("tone", ".wav");
		byte[] pcm = new byte[seconds * 22050 * 2];
		for (int i = 0; i < pcm.length; i += 2) pcm[i + 1] = (byte) (i % 200 < 100 ? 100 : -100);
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, wav);

		VisualTreeAnimation animation = new VisualTreeAnimation(1);
		animation.getVisualRoot().add(new VisualCanvas(Color.red, 40, 30));
		AudioEntry clip = new AudioEntry(wav);
		clip.setVolume(0.4f);
		clip.setDuration(1.5);
		animation.getAudioTrack(0).addAudioEntry(clip);
		File swf = File.createTempFile("movie", ".swf");
		new NewSWFAnimationExporter().exportMovie(animation.new ExportableAnimation(), null, null, swf,
				new PreferenceManager("test", new Properties()));

		Movie movie = new Movie();
		movie.decodeFromFile(swf);
		String levels = "";
		for (Iterator it = movie.getObjects().iterator(); it.hasNext();) {
			MovieTag tag = (MovieTag) it.next();
			if (tag instanceof StartSound) {
				SoundInfo sound = ((StartSound) tag).getSound();
				levels += sound.getLoopCount() + " loops ";
				List l = sound.getEnvelope().getLevels();
				for (int i = 0; i < l.size(); i++) {
					Envelope.Level level = (Envelope.Level) l.get(i);
					levels += level.getMark() + ":" + level.getLeft() + "/" + level.getRight() + " ";
				}
			}
		}
		return levels;
	}
}
