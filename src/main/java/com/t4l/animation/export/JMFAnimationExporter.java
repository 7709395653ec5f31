package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.image.ImageIOToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.media.Buffer;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.Time;
import javax.media.control.MonitorControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.protocol.PushDataSource;
import javax.swing.JFrame;

/**
 * Exporter built on the Java Media Framework. It offers only the "avi" type, and that type has no
 * editable settings.
 */
public class JMFAnimationExporter implements AnimationExporter
{
	public JMFAnimationExporter()
	{

	}


	public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs)
	{
		return false;
	}

	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs)
	{
		return new Object[] { "Cinepak", "Unknown", null };
	}

	public String[] getMovieTypes()
	{
		return new String[] {"avi"};
	}

	public boolean isMovieTypeEditable(String type)
	{
		return false;
	}

	/**
	 * stateLock is notified on every controller event. stateFailed is set when the processor
	 * closes, and it lets waitForState stop waiting.
	 */
	Object stateLock = new Object();
	boolean stateFailed = false;

	class StateListener implements ControllerListener
	{

		/**
		 * This is the implementation of the only method in
		 * the {@link ControllerListener} interface.  The
		 * method checks for specific Controller events and
		 * performs notifications on the stateLock object
		 * in order to get the main thread unstuck and
		 * running again.
		 */
		public void controllerUpdate(ControllerEvent ce)
		{
			// A closed processor never reaches the requested state. Marking failure ends the wait
			// loop instead of blocking forever.
			if (ce instanceof ControllerClosedEvent)
			{
				stateFailed = true;
			}
			// all controller events, send a notification
			// to the waiting thread in waitForState method.
			if (ce instanceof ControllerEvent)
			{
				synchronized (stateLock)
				{
					stateLock.notifyAll();
				}
			}
		}
	}

	/**
		 * This method provides a guarantee to wait for the state requested.
		 * @param p processor to wait for
		 * @param state to wait for
		 * @return true if state was achieved.
		 */
		private synchronized boolean waitForState(Processor p, int state)
		{
			// Each call registers another listener. Listeners from earlier calls stay on the
			// processor and also notify.
			p.addControllerListener(new StateListener());
			// Cleared before the transition starts, so a failure from an earlier wait does not
			// count here.
			stateFailed = false;
			if (state == Processor.Configured)
			{
				p.configure();
			}
			else if (state == Processor.Realized)
			{
				p.realize();
			}

			// After every notification the loop rechecks the real state, so wakeups from unrelated
			// events just loop again.
			synchronized (stateLock)
			{
				while (p.getState() < state && !stateFailed)
				{
					try
					{
						stateLock.wait();
					}
					catch (InterruptedException ie)
					{
						// An interrupt reports failure. The thread's interrupt flag stays cleared.
						return false;
					}
				}
			}
			return !stateFailed;
		}


	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest, PreferenceManager prefs)
	{
		Processor processor = null;
		DataSink dataSink = null;
		try
		{
			// The source movie comes from a file dialog the user picks, not from the animation
			// argument.
			JFrame dialogParent = new JFrame();
			File f = MiscFileDialog.openFileDialog(null, dialogParent, new SuffixFileFilter("mov"), "movie files");
			dialogParent.dispose();
			URL url = f.toURL();
			MediaLocator mediaSource = new MediaLocator(url);
			DataSource dataSource = Manager.createDataSource(mediaSource);
			System.err.println("DATA SOURCE: " + dataSource.getClass().getName());
			System.err.println(dataSource instanceof PullBufferDataSource);
			System.err.println(dataSource instanceof PullDataSource);
			System.err.println(dataSource instanceof PushBufferDataSource);
			System.err.println(dataSource instanceof PushDataSource);
			String strContentType = dataSource.getContentType();
			processor = Manager.createProcessor(dataSource);
			boolean boolResult = waitForState(processor, Processor.Configured);
			if (!boolResult)
			{
				throw new RuntimeException();
			}

			// The processor writes the AVI type that this exporter offers. The file data sink takes
			// the multiplexed stream that this gives; it takes no raw buffer stream.
			strContentType = FileTypeDescriptor.MSVIDEO;
			// A null return means the descriptor was rejected. This is logged, and processing
			// stops.
			if (processor.setContentDescriptor(new FileTypeDescriptor(strContentType)) == null)
			{
				System.err.println("Error setting content descriptor on processor");
				throw new RuntimeException("Error setting content descriptor on processor");
			}
			ContentDescriptor[] supportedCDs = processor.getSupportedContentDescriptors();
			for(int indexX = 0; indexX < supportedCDs.length; indexX++)
			{
				System.err.println(indexX + ": " + supportedCDs[indexX]);
			}

			TrackControl[] arrTrackControls = processor.getTrackControls();
			int nVideoTrackCount = 0;
			int nAudioTrackCount = 0;
			for(int indexX = 0; indexX < arrTrackControls.length; indexX++)
			{
				Format format = arrTrackControls[indexX].getFormat();
				System.err.println(indexX + ": " + format);
				if (format instanceof VideoFormat)
				{
					VideoFormat v = (VideoFormat)format;
					System.err.println(v.getDataType() + ", " + v.getEncoding() + " " + v.getFrameRate());
					nVideoTrackCount++;
				}
				if (format instanceof AudioFormat)
				{
					nAudioTrackCount++;
				}
			}
			// The processor must be realized before getDataOutput() returns its output.
			boolResult = waitForState(processor, Processor.Realized);
			if (!boolResult)
			{
				processor.close();
				throw new RuntimeException();
			}
			dataSource = processor.getDataOutput();

			processor.start();

			System.err.println("second src: " + dataSource.getClass().getName());
			if(dataSource instanceof PushBufferDataSource)
			{
				PushBufferDataSource pbds = (PushBufferDataSource)dataSource;
				pbds.connect();
				PushBufferStream[] streams = pbds.getStreams();
				Buffer buffer = new Buffer();
				// Only the first stream, index 0, is read.
				for(int indexX = 0; indexX < 1; indexX++)
				{
					Format format = streams[indexX].getFormat();
					System.err.println("Format " + indexX + ": " + format);
					streams[indexX].read(buffer);
					// Buffers are read until the end-of-media marker. Each byte[] payload is
					// decoded as a JPEG and written out as a PNG.
					while(true && !buffer.isEOM())
					{
						System.err.println("\t\t" + buffer.getDuration() + " " + buffer.getFormat());
						Object obj = buffer.getData();
						if(obj instanceof byte[])
						{
							Image i = ImageIOToolkit.instance.createImage((byte[])obj, "jpg", null);
							BufferedImage bi = ImageUtilities.createBufferedImage(i);
							PngImageToolkit.exportPNG(bi);
						}
						streams[indexX].read(buffer);
					}
				}
				pbds.disconnect();
			}

			MediaLocator mediaDest = new MediaLocator(dest.toURL());
			dataSink = Manager.createDataSink(dataSource, mediaDest);
			MonitorControl monitorControl = (MonitorControl)processor.getControl("javax.media.control.MonitorControl");
			Time duration = processor.getDuration();
			// Any fractional seconds are dropped, for example 12.9 s becomes 12.
			int nMediaDuration = (int)duration.getSeconds();
			dataSink.open();
			dataSink.start();
			// The processor leaves its Started target at the end of the media. Only then is it
			// closed, below, so that the data sink has been handed the whole stream.
			synchronized (stateLock)
			{
				while (processor.getTargetState() == Processor.Started && !stateFailed)
				{
					stateLock.wait();
				}
			}
		}
		catch (Throwable t)
		{
			// RuntimeExceptions pass through unchanged. Everything else, including checked
			// exceptions and Errors, is wrapped with its cause.
			if (t instanceof RuntimeException) throw (RuntimeException)t;
			RuntimeException e = new RuntimeException();
			e.initCause(t);
			throw e;
		}
		finally
		{
			// Once a processor exists, the call always sleeps 10 seconds before closing it.
			// Exceptions thrown while closing are ignored.
			if (processor != null)
			{
				try
				{
					try {
					Thread.sleep(10000);
					}catch (Exception e)
						{
							e.printStackTrace();
						}
					processor.close();
				}catch (Exception e1)
					{
					}
			}
			if (dataSink != null)
			{
				try
				{
					dataSink.stop();
				}catch (Exception e2)
					{
					}
				dataSink.close();
			}
		}
        return dest;
	}

		// Turns each byte into an opaque pixel value.
		private static int[] convert(byte[] bytes)
	{
		int[] pixels = new int[bytes.length];
		for(int indexX = 0; indexX < bytes.length; indexX++)
		{
			// The mask undoes sign extension: byte -128 gives 128, so the pixel is 0xFF000080,
			// with the value in the lowest channel and alpha at 0xFF. Without the mask, byte -1
			// would add 0xFFFFFFFF and give 0xFEFFFFFF.
			pixels[indexX] = 0xFF000000 + (255 & (int)bytes[indexX]);
		}

		return pixels;
	}

}
