package com.t4l.qt;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

/**
 * Writes the frames of an animation into a QuickTime video track, one sample per frame, each
 * lasting the frame's length.
 */
public class QTVideoData {
	/** 'raw ', the uncompressed codec the full quality movie is written with. */
	static final int RAW_CODEC = 1919706400;

	/**
	 * Adds a video track of the whole animation to the movie. The QuickTime objects made here go
	 * in disposables; with no list they are disposed before returning.
	 */
	public static void addVideoTrack(Movie movie, Animation animation,
			FeedbackMonitor monitor, Vector disposables) throws Exception {
		int timeScale = animation.getPreferredTimeScale();
		int frameCount = animation.getFrameCount();
		Track track = movie.addTrack(animation.getWidth(), animation.getHeight(), 0);
		VideoMedia media = new VideoMedia(track, timeScale);
		media.beginEdits();

		QDRect rect = new QDRect(animation.getWidth(), animation.getHeight());
		QDGraphics gw = new QDGraphics(rect);
		int size = QTImage.getMaxCompressionSize(gw, rect, gw.getPixMap()
				.getPixelSize(), 1023, RAW_CODEC, CodecComponent.anyCodec);
		QTHandle imageHandle = new QTHandle(size, true);
		RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle);
		CSequence seq = new CSequence(gw, rect, gw.getPixMap().getPixelSize(),
				RAW_CODEC, CodecComponent.bestFidelityCodec, 1023, 1023,
				frameCount, null, 0);
		ImageDescription desc = seq.getDescription();
		if (monitor != null)
			monitor.setMaximum(frameCount);
		try {
			try {
				for (int i = 0; i < frameCount; i++) {
					if (monitor != null) {
						if (monitor.isCancelled())
							throw new UserCancelledException();
						monitor.setProgress(i);
						monitor.setNote(Strings.Get("QTVideoData.StepMessage") + " " + (i + 1)); //$NON-NLS-1$ //$NON-NLS-2$
					}
					gw = paintAnimationInGWorld(animation, gw, i);
					CompressedFrameInfo cf = seq.compressFrame(gw, rect, 4, compressedImage);
					int duration = animation.getFrameLength(i, timeScale);
					// a last frame of no length still shows for 1/24 second
					if (duration == 0 && i == frameCount - 1)
						duration = Math.max(1, timeScale / 24);
					if (duration <= 0)
						throw new RuntimeException("Frame " + i + " has a zero or negative duration."); //$NON-NLS-1$ //$NON-NLS-2$
					// a similarity of 0 marks a key frame
					media.addSample(imageHandle, 0, cf.getDataSize(), duration, desc, 1,
							cf.getSimilarity() == 0 ? 0 : 1);
				}
			} finally {
				media.endEdits();
			}
			track.insertMedia(0, 0, media.getDuration(), 1);
		} finally {
			if (disposables == null) {
				gw.disposeQTObject();
				imageHandle.disposeQTObject();
				compressedImage.disposeQTObject();
				seq.disposeQTObject();
				desc.disposeQTObject();
			} else {
				disposables.add(gw);
				disposables.add(imageHandle);
				disposables.add(compressedImage);
				disposables.add(seq);
				disposables.add(desc);
			}
		}
	}

	/**
	 * Paints frame index of the animation into gw and returns the QDGraphics it is now in.
	 */
	public static QDGraphics paintAnimationInGWorld(Animation animation,
			QDGraphics gw, int index) throws Exception {
		BufferedImage image = new BufferedImage(animation.getWidth(),
				animation.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		animation.paint(g, index);
		g.dispose();
		return com.t4l.qt.QTImage.paintImageInGWorld(image, gw);
	}
}
