/*
 * Renders every frame of an animation into one ARGB buffer and writes the frames as an animated
 * GIF. exportMovie first settles the palette from preferences under the settings prefix. The
 * palette is one of three: reduced from colours sampled across frames, an even gray ramp, or a
 * fixed 6x6x6 colour cube plus 40 grays. It then paints and adds each frame, sets the loop count
 * and per-frame delays, and encodes to the output file, reporting progress and honouring
 * cancellation through the monitor. getMovieTypeDescription summarises the default settings for
 * display.
 */
package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.awt.ColorReducer;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFrame;

public class GifAnimationExporter implements AnimationExporter {
	public static final int MAX_UNCOMPRESSED_MEMORY = 120 * 1000 * 1000;
	/**
	 * Shows the settings dialog and reports true only when it returns 1.
	 */
	public boolean editMovieType(String movieType, JFrame host, Animation anim, PreferenceManager prefManager) {
		GifAnimationPanel gap = new GifAnimationPanel(prefManager);
		int i = gap.showDialog(host, Strings.Get("SettingsDialogName"), true, false);
		return (i == 1);
	}
	
	public static boolean canExport(Animation anim, int width, int height) 
	{
		// Counts pixels over all frames as a double so large sizes cannot overflow int. For
		// example, 100 frames at 640x480 is 30,720,000 and passes, while 400 frames is 122,880,000
		// and is refused.
		if (((double)anim.getFrameCount()*width)*height > MAX_UNCOMPRESSED_MEMORY)
			return false;
		return true;
	}

	public File exportMovie(Animation anim, String settings, FeedbackMonitor monitor, File output, PreferenceManager prefManager) {
		File f = output;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);

			int frameNum = 0;
		
			BufferedImage img = new BufferedImage(anim.getWidth(), anim.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			float colorWeight = 1.0f;
			int colorWeightBase = 0;
			// A null settings name falls back to the "default" preference prefix.
			if (settings == null)
				settings = "default";
			IndexColorModel colorMap;
			if (prefManager.getBoolean(settings + ".gifAnimationExport.optimized", true)) {
			    // collect the colors of the frames and reduce them to the configured count
			    ColorReducer reducer = null;
				int increment = 1;
    			reducer = new ColorReducer();
			    // Samples every increment-th frame; an increment of 3 collects frames 0, 3, 6 and
			    // so on.
			    increment = prefManager.getInt(settings + ".gifAnimationExport.colorFromFrames", 1);
				// Colour collection fills the first half of the progress bar and writing fills the
				// second. With weight 0.5, 10 frames and frameNum 4, progress is 0.5*5*100/10+0.5
				// = 25.5, shown as 25; base 50 later shifts writing to 50..100.
				colorWeight = 0.5f;
				colorWeightBase = 0;
			    for (frameNum = 0; frameNum < anim.getFrameCount(); frameNum+=increment) {
			        // Clearing with AlphaComposite.Clear leaves fully transparent pixels, so
			        // nothing from the previous frame shows through; SrcOver is restored before
			        // painting.
			        g.setTransform(new AffineTransform());
			        g.setComposite(AlphaComposite.Clear);
			        g.fillRect(0,0, anim.getWidth(), anim.getHeight());
			        g.setComposite(AlphaComposite.SrcOver);
			        anim.paint(g, frameNum);
			        reducer.addImage(img);
					if (monitor != null) {
						if (monitor.isDone()) {
							throw new UserCancelledException();
						}
						monitor.setProgress((int)(colorWeightBase+colorWeight*(frameNum+1)*100.0f / anim.getFrameCount()+0.5f));
						monitor.setNote(Strings.Get("CollectingColors"));
					}
    			}
			    reducer.reduceTo(prefManager.getInt(settings + ".gifAnimationExport.colors", 256));
			    colorMap = reducer.getIndexColorModel(true);
				colorWeightBase = 50;
			}
			else if (prefManager.getBoolean(settings + ".gifAnimationExport.grays", false)) {
			    // evenly spaced gray values, as many as configured
			    byte[] grays = new byte[prefManager.getInt(settings + ".gifAnimationExport.colors", 256)];
			    for (int i = 0; i < grays.length; i++)
			    {
			        // Spreads the grays evenly from 0 to 255; with 4 entries they are 0, 85, 170
			        // and 255.
			        grays[i] = (byte)(i*255/(grays.length-1));
			    }
			    colorMap = new IndexColorModel(8, grays.length, grays, grays, grays);
			}
			else
			{
			    // fixed palette: color cube plus gray ramp
			    int[] rgbs = new int[256];
			    int i;
			    // color cube (6x6x6)
		    	for (i = 0; i < 216; i++) {
		    		// Index i splits into red i/36, green (i/6)%6 and blue i%6, each multiplied by
		    		// 51 to reach 0..255; i = 215 gives white.
		    		rgbs[i] = (((i / 36) * 51) << 16) | ((((i / 6) % 6) * 51) << 8) | ((i % 6) * 51);
		    	}
			    // gray ramp (40)
		    	for (i = 216; i < 256; i++) {
			        // Grays run from 0 at index 216 up to 249 at index 255, since 39*256/40
			        // truncates to 249.
			        int gray = ((i - 216) * 256) / 40;
			        rgbs[i] = (gray << 16) | (gray << 8) | gray;
		    	}
				// Builds an 8-bit map of 256 entries without alpha, with no transparent index (-1)
				// and transfer type 0, which is DataBuffer.TYPE_BYTE.
				colorMap = new IndexColorModel(8, rgbs.length, rgbs, 0, false, -1, 0);
			}
			Gif gifenc = new Gif(colorMap, anim.getFrameCount());
			
			gifenc.setLogicalDisplay(new java.awt.Dimension(anim.getWidth(), anim.getHeight()), -1);
			// The diffusion preference turns on dithering when each frame is mapped onto the
			// palette.
			boolean dither = prefManager.getBoolean(settings + ".gifAnimationExport.diffusion", false);
			for (frameNum = 0; frameNum < anim.getFrameCount(); frameNum++) {
		
				// make sure it's totally empty in each and every frame
				g.setTransform(new AffineTransform());
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0,0, anim.getWidth(), anim.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
				g.setRenderingHints(ImageUtilities.qualityHints);
				anim.paint(g, frameNum);
				gifenc.addFrame(img, dither);
				if (monitor != null) {
					if (monitor.isDone()) {
						throw new UserCancelledException();
					}
					monitor.setProgress((int)(colorWeightBase+colorWeight*(frameNum+1)*100.0f / anim.getFrameCount()+0.5f));
					monitor.setNote(Strings.Get("WritingImages"));
				}
			}
			// A stored 65535 means loop forever and is written as 0, which the GIF looping
			// extension reads as endless; other counts pass through unchanged.
			int k = prefManager.getInt(settings + ".gifAnimationExport.loop", 65535);
			if (k == 65535)
				k = 0;
			gifenc.setLoopCount(k);
			for (int i = 0; i < anim.getFrameCount(); i++)
			{
			    // Delays are set only after every frame has been added, one per frame index.
			    gifenc.getFrameAt(i).setDelay(anim.getFrameLength(i, 100));
			}
			gifenc.encode(fos);
			return f;
		}
		catch (UserCancelledException finished) {
			// Cancellation is rethrown rather than logged so that callers see it; the finally
			// block still runs.
			throw finished;
		}
		catch (Exception ex) {
			ErrorManager.println(ex);
			ex.printStackTrace();
		}
		finally 
		{ 
			// Runs on success, cancellation and error alike, so the stream is closed in every
			// case.
			try {
			    fos.close();
			} catch (Exception e) {
			    e.printStackTrace();
			};
		}
		// Reached only after a logged exception: nothing was written.
		return null;
	}

	public Object[] getMovieTypeDescription(String movieType, PreferenceManager prefManager) {
		// Only the first two slots are filled; the third stays null.
		Object[] description = new Object[3];
		// Always describes the "default" settings, whatever movie type is asked for.
		String settings = "default";
		String what = "";
		// The gray flag takes priority over the basic-palette flag, which in turn takes priority
		// over the plain colour count.
		if (prefManager.getBoolean(settings + ".gifAnimationExport.grays", false)) {
			what = Strings.Get("Grays", prefManager.getInt(settings +".gifAnimationExport.colors", 256)) + Strings.Get("ListSeparator");
		} else if (prefManager.getBoolean(settings + ".gifAnimationExport.basic", false)) {
			what = Strings.Get("BasicPalete") + Strings.Get("ListSeparator");
		} else {
			what = Strings.Get("Colors", prefManager.getInt(settings +".gifAnimationExport.colors", 256)) + Strings.Get("ListSeparator");
		}
		// Uses the same loop convention as export: 65535 reads as forever and 1 as once.
		int loop = prefManager.getInt(settings + ".gifAnimationExport.loop", 65535);
		if (loop == 65535)
			what += Strings.Get("LoopForever");
		else if (loop == 1)
			what += Strings.Get("LoopOnce");
		else
			what += Strings.Get("LoopXTimes", loop);
		description[0] = what;
		description[1] = Strings.Get("UnsupportedAudio");
		return description;
	}

	public String[] getMovieTypes() {
		return new String[] {"gif"};
	}

	public boolean isMovieTypeEditable(String movieType) {
		return true;
	}
	

}
