package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * Plays, edits, records and converts audio entries. When QuickTime works its AudioToolkit does
 * the work; otherwise Java Sound does it here (with the JLayer and MIDI players for playback of
 * what Java Sound can't decode).
 */
public class AudioUtilities
{
	/** The key under which a canvas keeps the audio entry that plays with it. */
	public static final String KEY_AUDIO = "audio";

	/** Recording and resampling qualities: 44100, 22050 and 11025 Hz. */
	public static final String VALUE_QUALITY_HIGH = "high";
	public static final String VALUE_QUALITY_MED = "medium";
	public static final String VALUE_QUALITY_LOW = "low";
	/** The export settings name of QuickTime's default M4A export. */
	public static final String VALUE_M4A_DEFAULT = "m4a default";

	static final String[] JAVA_READABLE_TYPES = { "wav", "wave", "au", "aif", "aiff", "aifc", "mp3", "mid", "midi" };

	/** The QuickTime toolkit, or null when Java Sound does the work. */
	static AudioToolkit toolkit;
	static boolean initialized = false;
	static SuffixFileFilter filter;

	/** Keys are entries, values the Long system time at which stop was last called. */
	static Hashtable stopTimes = new Hashtable();

	/** Keys are entries, values the Java Sound playback threads playing them. */
	static Hashtable playing = new Hashtable();

	/** The last copied clip, as 16-bit PCM, and its format. */
	static byte[] clipboard;
	static AudioFormat clipboardFormat;

	public static synchronized void initialize()
	{
		if (initialized)
			return;
		initialized = true;
		if (QTMiddleMan.isQTJavaWorking())
		{
			try
			{
				toolkit = (AudioToolkit) Class.forName("com.t4l.audio.QTAudioToolkit").newInstance();
			}
			catch (Throwable t)
			{
				ErrorManager.println(t);
				toolkit = null;
			}
		}
	}

	static AudioToolkit getToolkit()
	{
		initialize();
		return toolkit;
	}

	public static void shutdown()
	{
		AudioToolkit tk = toolkit;
		if (tk != null)
			tk.shutdown();
		Object[] entries = playing.keySet().toArray();
		for (int i = 0; i < entries.length; i++)
			stop((AudioEntry) entries[i]);
	}

	/**
	 * Accepts the audio files that can be read.
	 */
	public static synchronized SuffixFileFilter getFilenameFilter()
	{
		if (filter == null)
		{
			AudioToolkit tk = getToolkit();
			filter = new SuffixFileFilter(tk == null ? JAVA_READABLE_TYPES : tk.getReadableFileTypes());
		}
		return filter;
	}

	public static boolean supportsReadingFileType(String type)
	{
		return type != null && getFilenameFilter().acceptsExtension(type);
	}

	static boolean isMIDI(File file)
	{
		String suffix = MiscIO.getSuffix(file);
		return suffix.equalsIgnoreCase("mid") || suffix.equalsIgnoreCase("midi");
	}

	public static String getDataType(AudioEntry audio)
	{
		AudioToolkit tk = getToolkit();
		if (tk != null)
			return tk.getDataType(audio);
		File file = audio.getFile();
		if (file == null || !file.exists())
			return null;
		if (isMIDI(file))
			return "music";
		try
		{
			AudioSystem.getAudioFileFormat(file);
			return "sound";
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The length of the entry's file in seconds, or -1 when it can't be read as audio.
	 */
	public static double getNaturalDuration(AudioEntry audio)
	{
		AudioToolkit tk = getToolkit();
		try
		{
			if (tk != null)
				return tk.getNaturalDuration(audio);
			return getNaturalDuration(audio.getFile());
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return -1;
		}
	}

	static double getNaturalDuration(File file) throws Exception
	{
		if (isMIDI(file))
			return javax.sound.midi.MidiSystem.getSequence(file).getMicrosecondLength() / 1000000.0;
		AudioFileFormat aff = AudioSystem.getAudioFileFormat(file);
		AudioFormat format = aff.getFormat();
		if (aff.getFrameLength() > 0 && format.getFrameRate() > 0 && isPCM(format))
			return aff.getFrameLength() / (double) format.getFrameRate();
		// decode the whole file to count its frames
		PCMData data = readPCM(file);
		return data.getDuration();
	}

	static boolean isPCM(AudioFormat format)
	{
		return format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)
				|| format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)
				|| format.getEncoding().equals(AudioFormat.Encoding.ULAW)
				|| format.getEncoding().equals(AudioFormat.Encoding.ALAW);
	}

	/**
	 * Decoded sound: 16-bit signed little-endian PCM with its format.
	 */
	static class PCMData
	{
		AudioFormat format;
		byte[] bytes;

		PCMData(AudioFormat format, byte[] bytes)
		{
			this.format = format;
			this.bytes = bytes;
		}

		double getDuration()
		{
			return bytes.length / (double) format.getFrameSize() / format.getFrameRate();
		}

		/** The byte offset of a time, on a frame boundary and within the data. */
		int getOffset(double seconds)
		{
			long frame = (long) (seconds * format.getFrameRate() + .5);
			long offset = frame * format.getFrameSize();
			return (int) Math.max(0, Math.min(bytes.length, offset));
		}
	}

	static AudioInputStream getPCMStream(File file) throws Exception
	{
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		AudioFormat base = in.getFormat();
		AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
				base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
		if (base.matches(pcm))
			return in;
		return AudioSystem.getAudioInputStream(pcm, in);
	}

	static PCMData readPCM(File file) throws Exception
	{
		AudioInputStream in = getPCMStream(file);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int k;
			while ((k = in.read(buffer)) != -1)
				out.write(buffer, 0, k);
			return new PCMData(in.getFormat(), out.toByteArray());
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes PCM bytes to a new temporary WAV file.
	 */
	static File writeWAV(byte[] bytes, AudioFormat format) throws Exception
	{
		File f = FileManager.createTempFile(-1, null, "audio", "wav", true);
		AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(bytes), format,
				bytes.length / format.getFrameSize());
		AudioSystem.write(ais, AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/**
	 * The outline of the samples: x runs over the sample frames, y is minus the first channel's
	 * level, with at most about 1000 points. Null when the file can't be read.
	 */
	public static Shape getWaveform(AudioEntry audio)
	{
		AudioToolkit tk = getToolkit();
		if (tk != null)
			return tk.getWaveform(audio);
		try
		{
			if (isMIDI(audio.getFile()))
				return null;
			PCMData data = readPCM(audio.getFile());
			int frameSize = data.format.getFrameSize();
			int frames = data.bytes.length / frameSize;
			GeneralPath shape = new GeneralPath();
			shape.moveTo(0, 0);
			int incr = Math.max(1, frames / 1000);
			for (int i = 0; i < frames; i += incr)
			{
				int k = i * frameSize;
				int sample = (data.bytes[k] & 0xff) | (data.bytes[k + 1] << 8);
				shape.lineTo(i, -sample);
			}
			shape.lineTo(frames, 0);
			shape.closePath();
			return shape;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Removes startTime to startTime + duration (seconds) from the entry; the entry then points
	 * at a new file.
	 */
	public static boolean deleteClip(AudioEntry audio, double startTime, double duration)
	{
		AudioToolkit tk = getToolkit();
		try
		{
			if (tk != null)
				return tk.deleteClip(audio, startTime, duration);
			PCMData data = readPCM(audio.getFile());
			int a = data.getOffset(startTime);
			int b = data.getOffset(startTime + duration);
			byte[] bytes = new byte[data.bytes.length - (b - a)];
			System.arraycopy(data.bytes, 0, bytes, 0, a);
			System.arraycopy(data.bytes, b, bytes, a, data.bytes.length - b);
			audio.setFile(writeWAV(bytes, data.format));
			return true;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Keeps startTime to startTime + duration (seconds) of the entry for pasteClip.
	 */
	public static boolean copyClip(AudioEntry audio, double startTime, double duration)
	{
		AudioToolkit tk = getToolkit();
		if (tk != null)
			return tk.copyClip(audio, startTime, duration);
		try
		{
			PCMData data = readPCM(audio.getFile());
			int a = data.getOffset(startTime);
			int b = data.getOffset(startTime + duration);
			byte[] bytes = new byte[b - a];
			System.arraycopy(data.bytes, a, bytes, 0, bytes.length);
			clipboard = bytes;
			clipboardFormat = data.format;
			return true;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Inserts the last copied clip at insertionPoint (seconds). False when nothing was copied or
	 * the formats differ.
	 */
	public static boolean pasteClip(AudioEntry audio, double insertionPoint)
	{
		AudioToolkit tk = getToolkit();
		if (tk != null)
			return tk.pasteClip(audio, insertionPoint);
		if (clipboard == null)
			return false;
		try
		{
			PCMData data = readPCM(audio.getFile());
			if (!data.format.matches(clipboardFormat))
				return false;
			int a = data.getOffset(insertionPoint);
			byte[] bytes = new byte[data.bytes.length + clipboard.length];
			System.arraycopy(data.bytes, 0, bytes, 0, a);
			System.arraycopy(clipboard, 0, bytes, a, clipboard.length);
			System.arraycopy(data.bytes, a, bytes, a + clipboard.length, data.bytes.length - a);
			audio.setFile(writeWAV(bytes, data.format));
			return true;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Converts the entry's file to a mono 16-bit WAV at the quality's sample rate; the entry then
	 * points at it.
	 */
	public static void resampleAudioEntry(AudioEntry entry, String quality) throws Exception
	{
		AudioFormat target = MiscJavaAudio.getFormat(quality);
		AudioInputStream in = getPCMStream(entry.getFile());
		try
		{
			AudioFormat source = in.getFormat();
			if (source.getChannels() != target.getChannels())
			{
				AudioFormat mixed = new AudioFormat(source.getSampleRate(), 16, target.getChannels(), true, false);
				in = AudioSystem.getAudioInputStream(mixed, in);
			}
			if (in.getFormat().getSampleRate() != target.getSampleRate())
				in = AudioSystem.getAudioInputStream(target, in);
			File f = FileManager.createTempFile(-1, null, "audio", "wav", true);
			AudioSystem.write(in, AudioFileFormat.Type.WAVE, f);
			entry.setFile(f);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Puts up a dialog for recording audio; null when the recording failed.
	 * @throws UserCancelledException when the user cancels
	 */
	public static AudioEntry record(JFrame host)
	{
		AudioToolkit tk = getToolkit();
		try
		{
			if (tk != null)
				return tk.record(host);
			SimpleJavaAudioCaptureDialog dialog = new SimpleJavaAudioCaptureDialog(host);
			dialog.setVisible(true);
			File file = dialog.getFile();
			if (file == null)
				throw new UserCancelledException();
			return new AudioEntry(0, file, Strings.Get("RecordedAudio"));
		}
		catch (UserCancelledException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * The system time at which stop was last called for the entry, or 0.
	 */
	public static long stopLastCalledAt(AudioEntry audio)
	{
		Long l = (Long) stopTimes.get(audio);
		return l == null ? 0 : l.longValue();
	}

	public static boolean stop(AudioEntry entry)
	{
		if (entry == null)
			return false;
		stopTimes.put(entry, new Long(System.currentTimeMillis()));
		AudioToolkit tk = getToolkit();
		if (tk != null)
			return tk.stop(entry);
		PlaybackThread t = (PlaybackThread) playing.remove(entry);
		if (t != null)
			t.interrupt();
		return true;
	}

	/**
	 * Plays the entry once its start time (seconds after startTime, a system time) is reached,
	 * for duration seconds. Runs in a new thread unless blocking is true.
	 */
	public static void play(final AudioEntry audio, boolean blocking, final long startTime, final double duration)
	{
		AudioToolkit tk = getToolkit();
		try
		{
			if (tk != null)
			{
				tk.play(audio, blocking, startTime, duration);
				return;
			}
			final long shouldStartTime = (long) (audio.getStartTime() * 1000 + startTime);
			final long calledAt = System.currentTimeMillis();
			Runnable r = new Runnable()
			{
				public void run()
				{
					while (System.currentTimeMillis() < shouldStartTime)
					{
						try
						{
							Thread.sleep(shouldStartTime - System.currentTimeMillis());
						}
						catch (Exception e)
						{
							Thread.yield();
						}
					}
					if (calledAt < stopLastCalledAt(audio))
						return;
					float rate = audio.getRate();
					double offset = (System.currentTimeMillis() - shouldStartTime) / 1000.0;
					playClip(audio, shouldStartTime, offset * rate, 0, duration * rate, rate, true, null);
				}
			};
			if (blocking)
				r.run();
			else
				new Thread(r, "Playing " + audio.getName()).start();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
	}

	public static void playClip(AudioEntry audio, double startTime, double intervalStart, double intervalStop,
			float rate, boolean doLooping, ChangeListener listener)
	{
		playClip(audio, System.currentTimeMillis(), startTime, intervalStart, intervalStop, rate, doLooping, listener);
	}

	static void playClip(AudioEntry audio, long systemStartingTime, double startTime, double intervalStart,
			double intervalStop, float rate, boolean doLooping, ChangeListener listener)
	{
		AudioToolkit tk = getToolkit();
		try
		{
			if (tk != null)
			{
				tk.playClip(audio, systemStartingTime, startTime, intervalStart, intervalStop, rate, doLooping, listener);
				return;
			}
			AudioPlaybackPlan plan = makeAudioPlaybackPlan(audio, systemStartingTime, startTime, intervalStart,
					intervalStop, rate, doLooping);
			PlaybackThread t = new JavaSoundPlaybackThread(plan, audio.getFile(), listener);
			PlaybackThread old = (PlaybackThread) playing.put(audio, t);
			if (old != null)
				old.interrupt();
			t.start();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
	}

	public static void queueClip(AudioEntry audio)
	{
		AudioToolkit tk = getToolkit();
		if (tk != null)
			tk.queueClip(audio);
	}

	public static void clearQueues()
	{
		AudioToolkit tk = getToolkit();
		if (tk != null)
			tk.clearQueue();
	}

	/**
	 * What to play of an entry: from startTime to intervalStop, in seconds of the file, at rate.
	 * When looping, an interval longer than the file wraps around to its start.
	 */
	public static class AudioPlaybackPlan
	{
		public AudioEntry entry;
		public long systemStartingTime;
		public double startTime;
		public double intervalStart;
		public double intervalStop;
		public float rate;
		public boolean doLooping;
		public double naturalDuration;
	}

	public static AudioPlaybackPlan makeAudioPlaybackPlan(AudioEntry audio, long systemStartingTime, double startTime,
			double intervalStart, double intervalStop, float rate, boolean doLooping)
	{
		AudioPlaybackPlan plan = new AudioPlaybackPlan();
		plan.entry = audio;
		plan.systemStartingTime = systemStartingTime;
		plan.intervalStart = Math.min(intervalStart, intervalStop);
		plan.intervalStop = Math.max(intervalStart, intervalStop);
		plan.startTime = Math.max(plan.intervalStart, Math.min(startTime, plan.intervalStop));
		plan.rate = rate > 0 ? rate : 1;
		plan.naturalDuration = audio.getNaturalDuration();
		plan.doLooping = doLooping && audio.isLooping() && plan.naturalDuration > 0;
		return plan;
	}

	/**
	 * Plays a plan piece by piece and reports ProgressEvents (the part of the plan played) to the
	 * listener, the last one finished. Subclasses play one piece of the file; the thread stops
	 * early when stop is called for the entry, or when interrupted.
	 */
	public static abstract class PlaybackThread extends Thread
	{
		protected AudioPlaybackPlan plan;
		protected File file;
		protected ChangeListener listener;

		public PlaybackThread(AudioPlaybackPlan plan, File file, ChangeListener listener)
		{
			super("Playing " + file.getName());
			this.plan = plan;
			this.file = file;
			this.listener = listener;
		}

		/** Starts playing the file from intervalStartTime to intervalEndTime seconds, returning at once. */
		public abstract void startPlayback(double intervalStartTime, double intervalEndTime) throws Exception;

		/** The part of the current piece played, from 0 to 1. */
		public abstract double getProgress() throws Exception;

		public abstract void stopPlayback() throws Exception;

		/** The source of the events the listener gets. */
		public abstract Object getProgressSource();

		protected void handleException(Exception e) throws Exception
		{
			throw e;
		}

		boolean isStopped(long started)
		{
			return isInterrupted() || started < stopLastCalledAt(plan.entry);
		}

		public void run()
		{
			long started = System.currentTimeMillis();
			double total = plan.intervalStop - plan.startTime;
			double played = 0;
			double position = plan.startTime;
			boolean stopped = false;
			try
			{
				while (total - played > .001 && !stopped)
				{
					double end = plan.intervalStop;
					if (plan.doLooping)
					{
						position = position % plan.naturalDuration;
						end = Math.min(plan.naturalDuration, position + (total - played));
					}
					else if (plan.naturalDuration > 0)
					{
						end = Math.min(end, plan.naturalDuration);
					}
					if (end - position <= .001)
						break;
					startPlayback(position, end);
					double progress = 0;
					while (progress < 1)
					{
						if (isStopped(started))
						{
							stopped = true;
							break;
						}
						try
						{
							Thread.sleep(40);
						}
						catch (InterruptedException e)
						{
							stopped = true;
							break;
						}
						progress = Math.max(0, Math.min(1, getProgress()));
						if (listener != null && total > 0)
							listener.stateChanged(new ProgressEvent(getProgressSource(),
									Math.min(.999, (played + progress * (end - position)) / total)));
					}
					stopPlayback();
					played += end - position;
					position = end;
					if (!plan.doLooping)
						break;
				}
				if (!stopped && listener != null)
					listener.stateChanged(new ProgressEvent(getProgressSource()));
			}
			catch (Exception e)
			{
				try
				{
					handleException(e);
				}
				catch (Exception e2)
				{
					ErrorManager.println(e2);
				}
			}
			finally
			{
				if (playing.get(plan.entry) == this)
					playing.remove(plan.entry);
			}
		}
	}

	/**
	 * Plays through a Java Sound line; what Java Sound can't decode (MIDI) goes through a
	 * SimpleAudioPlayer, from the start of the file.
	 */
	static class JavaSoundPlaybackThread extends PlaybackThread
	{
		SourceDataLine line;
		SimpleAudioPlayer player;
		Thread feeder;
		double length;
		long playerStarted;

		JavaSoundPlaybackThread(AudioPlaybackPlan plan, File file, ChangeListener listener)
		{
			super(plan, file, listener);
		}

		public void startPlayback(double intervalStartTime, double intervalEndTime) throws Exception
		{
			length = intervalEndTime - intervalStartTime;
			if (isMIDI(file))
			{
				try
				{
					player = SimpleAudioPlayer.getAudioPlayer(file);
				}
				catch (Throwable t)
				{
					throw new Exception(t);
				}
				player.setVolume(plan.entry.getVolume());
				playerStarted = System.currentTimeMillis();
				player.start();
				return;
			}
			final AudioInputStream in = getPCMStream(file);
			AudioFormat f = in.getFormat();
			long skip = (long) (intervalStartTime * f.getFrameRate()) * f.getFrameSize();
			while (skip > 0)
			{
				long k = in.skip(skip);
				if (k <= 0)
					break;
				skip -= k;
			}
			final long count = (long) (length * f.getFrameRate()) * f.getFrameSize();
			// a rate other than 1 plays the samples faster or slower
			AudioFormat lineFormat = new AudioFormat(f.getSampleRate() * plan.rate, 16, f.getChannels(), true, false);
			try
			{
				line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, lineFormat));
				line.open(lineFormat);
			}
			catch (Exception e)
			{
				in.close();
				throw e;
			}
			if (line.isControlSupported(FloatControl.Type.MASTER_GAIN))
			{
				FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
				float volume = Math.max(.0001f, Math.min(1, plan.entry.getVolume()));
				gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), (float) (20 * Math.log10(volume)))));
			}
			line.start();
			final SourceDataLine l = line;
			feeder = new Thread("Feeding " + file.getName())
			{
				public void run()
				{
					try
					{
						write(in, l, count);
						l.drain();
					}
					catch (Exception e)
					{
						ErrorManager.println(e);
					}
				}
			};
			feeder.start();
		}

		static void write(InputStream in, SourceDataLine l, long count) throws Exception
		{
			byte[] buffer = new byte[8192];
			try
			{
				while (count > 0 && l.isOpen())
				{
					int k = in.read(buffer, 0, (int) Math.min(buffer.length, count));
					if (k == -1)
						break;
					l.write(buffer, 0, k);
					count -= k;
				}
			}
			finally
			{
				in.close();
			}
		}

		public double getProgress() throws Exception
		{
			if (player != null)
			{
				if (!player.isPlaying() && System.currentTimeMillis() - playerStarted > 500)
					return 1;
				return Math.min(.999, (System.currentTimeMillis() - playerStarted) / 1000.0 / length);
			}
			if (feeder != null && !feeder.isAlive())
				return 1;
			return line.getMicrosecondPosition() / 1000000.0 * plan.rate / length;
		}

		public void stopPlayback() throws Exception
		{
			if (player != null)
			{
				player.stop();
				player.dispose();
				player = null;
			}
			if (line != null)
			{
				line.stop();
				line.close();
				line = null;
			}
		}

		public Object getProgressSource()
		{
			return plan.entry;
		}
	}
}
