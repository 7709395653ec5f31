/*
 * Builds a transition animation between two images, writes its frames and audio into a temporary
 * QuickTime movie, and exports that movie to a destination file. It then builds a second movie
 * that copies the first movie's video track and lays an effect, chosen by the user in a dialog,
 * over that copy. main runs the whole sequence inside one QTSession, and addVideo compresses each
 * animation frame into a new video track of the movie it is given. QuickTime objects are collected
 * in a shared Vector and disposed together near the end, so they stay alive while the export and
 * the track copy still need them.
 */
package com.t4l.qt;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.transition.BasicTransitionAnimation;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.EffectsList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.ParameterDialog;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class Test {
  
  static {
    // Runs when the class loads, before main reads PreferenceManager.roaming.
    PreferenceManager.initialize("Pixie 2 Prefs.pref", "sysclock.cfg");
  }
  
  public static void main(String[] args) throws Exception {
    try {
      BufferedImage image1 = ImageUtilities.createBufferedImage("c:\\Users\\someone\\Documents\\a.jpg");
      BufferedImage image2 = ImageUtilities.createBufferedImage("c:\\Users\\someone\\Documents\\b.jpg");
      Debugger.showImage(image1);
      Debugger.showImage(image2);
      BasicTransitionAnimation animation = new BasicTransitionAnimation(
          image1,
          image2,
          "bricTransitions.collapse",
          "optionLeft",
          1,
          1
      );
      // The instance is discarded, so only what its constructor does has any effect.
      new QTUtils();
      File dest = new File("c:\\workspace\\temp\\test.mov");
      String settings = "user.choice";
      FeedbackMonitor feedbackMonitor = null;
      boolean proceedToPrompt = false;
      PreferenceManager roaming = PreferenceManager.roaming;
      String format = "MOV";
      Vector disposables = new Vector();
      // Every QuickTime call below needs an open session; it is closed only after the collected
      // objects are disposed.
      QTSession.open();
      // Removes an earlier output so the export below creates the file fresh.
      if (dest.exists()) dest.delete();
      MovieExporter exporter = MiscQT.getMovieExporter(format, settings, false, disposables, roaming);
      File externalTempFile = FileManager.createTempFile(-1, null, "movie", null, true);
      System.out.println(externalTempFile);
      QTFile externalTempQTFile = MiscQT.getQTFile(externalTempFile, true);
      // creator 'TVOD', flags 0x90000000
      Movie externalMovie = Movie.createMovieFile(externalTempQTFile, StdQTConstants.kMoviePlayer, -1879048192);
      // The video track is added first, then one track per audio track of the animation; with zero
      // audio tracks the movie has video only.
      addVideo(animation, feedbackMonitor, disposables, externalMovie);
      for (int i = 0; i < animation.getAudioTrackCount(); i++) {
        QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(i), externalMovie, true, null);
      }
      
      QTFile outMovieFile = MiscQT.getQTFile(dest, false);
      // The movie is active only for the export and is deactivated right after it.
      externalMovie.setActive(true);
      outMovieFile.createMovieFile(StdQTConstants.kMoviePlayer, -1879048192);
      // Exports the whole movie, from time 0 to its full duration.
      exporter.toFile(outMovieFile, externalMovie, null, 0, externalMovie.getDuration());
      externalMovie.setActive(false);
      // Disposal is deferred because externalMovie is still read below for its video track and
      // poster picture.
      disposables.add(externalMovie);
      disposables.add(exporter);
      QTFile externalTempQTFile2 = MiscQT.getQTFile(new File("c:\\workspace\\temp\\second.mov"), false);      
      Movie externalMovie2 = Movie.createMovieFile(externalTempQTFile2, StdQTConstants.kMoviePlayer, -1879048192);
      // copy the first video track ('vide') into the second movie
      Track incomingTrack = externalMovie.getIndTrackType(1, 1986618469, 1);
      // The new track has the same width and height as the source track.
      Track nonVolatileSource = externalMovie2.newTrack(incomingTrack.getSize().getWidthF(), incomingTrack.getSize().getHeightF(), 1.0f);
      // Uses the source media's time scale so the segment's times carry over unchanged, with the
      // media data held through a handle data reference.
      new VideoMedia(nonVolatileSource, incomingTrack.getMedia().getTimeScale(), new DataRef(new QTHandle()));
      // Copies the source track's full duration from time 0 into the new track at time 0.
      incomingTrack.insertSegment(nonVolatileSource, 0, incomingTrack.getDuration(), 0);
      nonVolatileSource.setLayer(-1);
      Track effectTrack = externalMovie2.addTrack(animation.getWidth(), animation.getHeight(), 0);
      effectTrack.setLayer(-1);
      VideoMedia effectMedia = new VideoMedia(effectTrack, 600);
      AtomContainer inputMap = new AtomContainer();
      // reference the copied track as the effect's source ('ssrc')
      int nonVolatileId = effectTrack.addReference(nonVolatileSource, 1936945763);
      Atom newatom = inputMap.insertChild(null, 26990, nonVolatileId, 0);
      // Atom data is stored big-endian, so the native int is flipped before it is inserted.
      inputMap.insertChild(newatom, 29817, 0, 0, EndianOrder.flipNativeToBigEndian32(1986618469));
      
      Pict[] previewPicts = new Pict[1];
      // The first movie's poster picture serves as the preview in the effect dialog.
      previewPicts[0] = externalMovie.getPosterPict();
      EffectsList effectsList = new EffectsList(1, 1, 0);
      // The returned container holds the chosen effect and its settings, and later becomes the
      // effect track's single sample.
      AtomContainer effectNotation = ParameterDialog.showParameterDialog(effectsList, 0, null, "Pick", previewPicts);
      // the 'what' atom holds the chosen effect type
      Atom whatAtom = effectNotation.findChildByIndex_Atom(null, 2003329396, 1);
      // Reads the int at offset 0 of the atom data; it is stored big-endian and is flipped to
      // native order on the next line.
      int effectType = effectNotation.getAtomData(whatAtom).getInt(0);
      effectType = EndianOrder.flipBigEndianToNative32(effectType);
      // The description names the chosen effect and is sized to the animation's frames.
      ImageDescription imageDescription = ImageDescription.forEffect(effectType);
      imageDescription.setWidth(animation.getWidth());
      imageDescription.setHeight(animation.getHeight());
      effectNotation.insertChild(null, 1936876320, 1, 0, EndianOrder.flipNativeToBigEndian32(quicktime.util.QTUtils.toOSType("srcA"))); // add source type (srcA)
      effectMedia.beginEdits();
      // One sample spans the copied track's whole duration, so the effect covers the entire
      // source.
      effectMedia.addSample(effectNotation, 0, effectNotation.getSize(), nonVolatileSource.getDuration(), imageDescription, 1, 0);
      effectMedia.setInputMap(inputMap);
      effectMedia.endEdits();
      // Inserts the effect media at time 0 for the copied track's duration at rate 1.
      effectTrack.insertMedia(0, 0, nonVolatileSource.getDuration(), 1.0f);
      OpenMovieFile omf = OpenMovieFile.asWrite(externalTempQTFile2);
      // Writes the movie resource into the second file, so the built tracks are saved there.
      externalMovie2.addResource(omf, -1, externalTempQTFile2.getName());
      
      // A failure to dispose one object is reported and the loop goes on, so later objects are
      // still disposed.
      for (int i = 0; i < disposables.size(); i++) {
        try {
          ((QTObject)disposables.get(i)).disposeQTObject();
        }
        catch (QTException e) {
          System.err.println(new StringBuffer().append("The following exception occurred while trying to dispose a \"").append(disposables.get(i).getClass().getName()).append("\" object:").toString());
          ErrorManager.println(e);
        } 
      }
      QTSession.close();
    }
    catch (Exception e) {
      // Any failure, including a user cancel from addVideo, ends up here and is only printed.
      e.printStackTrace();
    } finally {
      System.out.println("done");
      // Always ends the JVM, whether or not an exception occurred.
      System.exit(0);
    }
  }
  
  /**
   * Adds a video track to externalMovie at the animation's size, compresses each frame into one
   * shared handle, and appends it as a sample whose length comes from the animation; the whole
   * media is then inserted into the track. feedbackMonitor may be null, and a null disposables
   * makes this method dispose its QuickTime helpers itself instead of deferring them.
   */
  private static void addVideo(BasicTransitionAnimation animation, FeedbackMonitor feedbackMonitor, Vector disposables, Movie externalMovie) throws QTException, StdQTException, QDException, Exception {
    int kNoVolume = 0;
    int kNoSelection = 0;
    // Frame lengths below are asked for in this time scale.
    int kVidTimeScale = animation.getPreferredTimeScale();
    int kTrackStart = 0;
    int kMediaRate = 1;
    Track vidTrack = externalMovie.addTrack(animation.getWidth(), animation.getHeight(), kNoVolume);
    VideoMedia vidMedia = new VideoMedia(vidTrack, kVidTimeScale);
    vidMedia.beginEdits();
    
    QDRect rect = new QDRect(animation.getWidth(), animation.getHeight());
    QDGraphics gw = new QDGraphics(rect);
    // Takes a worst-case compressed size, so any frame fits in the handle allocated next.
    int size = QTImage.getMaxCompressionSize(gw, rect, gw.getPixMap().getPixelSize(),
                                             1023, 1919706400, CodecComponent.anyCodec);
    QTHandle imageHandle = new QTHandle(size, true);
    // Wraps the same memory as imageHandle, so compressFrame writes the bytes that addSample then
    // reads.
    RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle);
    CSequence seq = new CSequence(gw, rect, gw.getPixMap().getPixelSize(),
                           1919706400, CodecComponent.bestFidelityCodec, 1023, 1023,
                           animation.getFrameCount(), null, 0);
    ImageDescription desc = seq.getDescription();
    for (int i = 0; i < animation.getFrameCount(); i++) {
      if (feedbackMonitor != null) {
        if (feedbackMonitor.isDone()) {
          // Cancelling through the monitor aborts the whole build with an exception.
          throw new Exception("User cancelled.");
        }
        // Percent done counts the current frame: with 10 frames, index 4 gives 5 * 100 / 10 = 50.
        feedbackMonitor.setProgress((i + 1) * 100 / animation.getFrameCount());
        feedbackMonitor.setNote(new StringBuffer().append(Strings.Get("QTVideoData.StepMessage")).append(" ").append(i + 1).toString());
      }
      // Painting may return another GWorld, so gw is reassigned and the latest one is what gets
      // disposed.
      gw = QTVideoData.paintAnimationInGWorld(animation, gw, i);
      CompressedFrameInfo cf = seq.compressFrame(gw, rect, 4, compressedImage);
      // A similarity of 0 is treated as a key frame; key frames get sample flag 0 and all other
      // frames 1.
      boolean isKeyFrame = cf.getSimilarity() == 0;
      int duration = animation.getFrameLength(i, kVidTimeScale);
      // give a zero-length last frame a default length of 1/24 second
      if (duration == 0 && animation.getFrameCount() - 1 == i) {
        // With a time scale of 600 the last frame lasts 600 / 24 = 25 units; a scale below 24
        // gives 0 and fails the check below.
        duration = kVidTimeScale / 24;
      }
      // A zero or negative length on any frame other than the last stops the build.
      if (duration > 0) {
        try {
          // Only the first getDataSize() bytes of the handle form the sample.
          vidMedia.addSample(imageHandle, 0, cf.getDataSize(), duration, desc, 1, isKeyFrame ? 0 : 1);
        }
        catch (Exception e) {
          // Logs the failing frame's context and rethrows the original exception.
          System.err.println(new StringBuffer().append("frame: ").append(i).append("/").append(animation.getFrameCount()).toString());
          System.err.println(new StringBuffer().append("info.getDataSize(): ").append(cf.getDataSize()).toString());
          System.err.println(new StringBuffer().append("duration: ").append(duration).toString());
          System.err.println(new StringBuffer().append("kVidTimeScale: ").append(kVidTimeScale).toString());
          System.err.println(new StringBuffer().append("isKeyFrame: ").append(isKeyFrame).toString());
          throw e;
        }
      } else {
        System.err.println(new StringBuffer().append("duration = ").append(duration).toString());
        throw new RuntimeException("At least 1 frame had a zero or negative duration.");
      }
    }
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
    // Edits must end before insertMedia, so the media duration used there covers every added
    // sample.
    vidMedia.endEdits();
    System.out.println(vidMedia.getDuration());
    vidTrack.insertMedia(kTrackStart, kNoSelection, vidMedia.getDuration(), kMediaRate);
  }
}
