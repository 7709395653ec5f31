package com.t4l.frames;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.job.CropJob;
import com.t4l.window.WindowManager;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import javax.swing.SwingUtilities;

/** The document window used for editing frames and animations.
  */
public class FRWindow extends ApplicationFrame implements PreferenceHandler
  {
   FRDocumentEditor docEditor;
   FRPreview vcp;
   VisualTreeAnimation animation;
   public VisualCanvasGroup visualRoot;

  protected VisualCanvas createCanvas(File f, boolean cache, String newName,
   FeedbackPanel pm)
    { String fileName = null;

      if (newName != null) fileName = newName;
      else
        fileName = MiscIO.getHumanReadableFileName(f);

      // See if it's an image file
      if (ImageUtilities.getFilenameFilter().accept(f.getParentFile(),
       f.getName()))
        {
         // Create a VisualImage...
         BufferedImage iMap = ImageUtilities.createBufferedImage(f);

         if (iMap == null) throw new NullPointerException();
         // und resizen
         BufferedImage before = iMap;
         iMap = resizeImage(iMap, true);
         // resizeImage hands back the same instance when no resize happened, so an identity check
         // is enough. Only an unresized image keeps a link to its original file.
         boolean resized = (before != iMap);

         if (pm != null && pm.isCancelled()) throw new UserCancelledException();

         String fType = MiscIO.getFileType(f, true);
         boolean isJPEG = (fType.equals("jpeg") || fType.equals("jpg"));

         VisualImage vi = new VisualImage(iMap, isJPEG);
           vi.setTransientValue("source", f, true);
           if (!resized) vi.setOriginalFile(f);

         if (newName != null) vi.setName(newName);
         else
           vi.setName(Strings.Get("Image", fileName));

         VisualCanvas vc = new VisualCanvas(
          PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",
           FramePreference.BACKGROUND_COLOR_DEFAULT), iMap.getWidth(),
          iMap.getHeight());
           vc.setName(fileName);

           // The document's global image filter is copied onto the canvas only while it is built
           // and cached. It is cleared again before the canvas is returned.
           Object pf = visualRoot.getDocument().getValue(
            ImageFilter.IMAGEFILTER_GLOBAL_KEY);
           vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);

           resizeCanvas(vc);
           vc.add(vi, true);

         if (pm != null && pm.isCancelled()) throw new UserCancelledException();
           if (cache)
             {ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE,
               null, null, false));
              vc.cache(); ImageUtilities.checkinImage(iMap);
             }

           vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
         if (pm != null && pm.isCancelled()) throw new UserCancelledException();

         return vc;
        }

      // Hmm. See if there's something valid in it...
      try
       {DocumentNode v = parse(f, null, false);
          v.setTransientValue("source", f, true);
        if (pm != null && pm.isCancelled()) throw new UserCancelledException();
        filterParsedNode(v);

        VisualMember m;
        if (v instanceof VisualCanvas)
          m = ((VisualCanvas)v).convertToVisualMember(true);
        else if (v instanceof VisualMember)
          m = (VisualMember)v;
        else throw new IllegalArgumentException(
         "The file \"" + f.getName() + "\" contained an unexpected data " +
         "type.  (" + v.getClass().getName() + ")");

        // Set up the member...
        if (m instanceof VisualGroup) ((VisualGroup)m).setClipArt(true);
        m.setTransientValue("source", f, true);
        VisualCanvas vc = getNewCanvasForMember(m, fileName, cache);

        if (pm != null && pm.isCancelled()) throw new UserCancelledException();
        return vc;
       }
      catch (Exception e)
       {// rethrow ...
        // A UserFriendlyException passes through unchanged. Any other failure except cancellation
        // is logged and replaced with a generic read error. A cancellation is swallowed and falls
        // through to return null.
        if (e instanceof UserFriendlyException)
          throw (UserFriendlyException)e;
        if (!(e instanceof UserCancelledException))
          {ErrorManager.println(e);
           throw new IllegalArgumentException(
            Strings.Get("ReadError1", f.getName()));
          }
       }

  // Reached only after a cancelled parse. addFrame turns a null canvas into a blank frame.
  return null; }

  private VisualCanvas getNewCanvasForMember(VisualMember m, String newName,
   boolean cache)
    { VisualCanvas vc = new VisualCanvas(
       PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",
       FramePreference.BACKGROUND_COLOR_DEFAULT), m.getWidth(), m.getHeight());

        // Audio is moved, not shared: the canvas takes the member's audio and the member's own
        // value is cleared.
        if (m.getValue(AudioUtilities.KEY_AUDIO) != null)
          {vc.setValue(AudioUtilities.KEY_AUDIO, m.getValue(
            AudioUtilities.KEY_AUDIO));
           m.setValue(AudioUtilities.KEY_AUDIO, null);
          }

        Object pf = visualRoot.getDocument().getValue(
         ImageFilter.IMAGEFILTER_GLOBAL_KEY);
        vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
        m.setLocked(false);

      fitMemberOnCanvas(vc, m, 0);
      vc.setName(newName); m.setName(newName);
      vc.add(m, true);

      resizeCanvas(vc);
      if (cache)
        {ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE, null,
          null, false)); vc.cache();
        }

        vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
   return vc; }

  /**
   * Runs on a new thread when called on the event dispatch thread, otherwise inline on the
   * caller's thread.
   */
  private void addFRFile(final File file)
    {Runnable runnable = new Runnable()
      {@Override
       public void run()
        {FeedbackPanel pm = showFeedbackMonitor(Strings.Get("AddingFRFile"),
          Strings.Get("ReadingFileDialogTitle"));

         // Check it's filetype
         if (isVB2Doc(file))
           {FileInputStream fileIn = null;
            // A VB2 document is converted first. If the conversion throws, the regular parser
            // below is tried on the same file.
            boolean converted = false;
            try
             {fileIn = new FileInputStream(file);
                VBAnimation vba = new VBAnimation(fileIn, pm);
              pm.setIndeterminate(true);
              pm.setNote(Strings.Get("Converting20File"));

              VisualTreeAnimation a = vba.convertToVisualAnimation();
              // Only a VisualCanvasGroup in the first slot is renamed after the file.
              if (a.getChildAt(0) instanceof VisualCanvasGroup)
                a.getChildAt(0).setName(MiscIO.getHumanReadableFileName(file));
              addFRFile(a);
              converted = true;
             }
            catch (Exception e)
             {e.printStackTrace();}
            finally
             {try
               {fileIn.close();
               }catch (Exception e) {}
              pm.finish();}
            // If the conversion failed, fall back to the regular parser below
            if (converted) return;
           }

         try
          {DocumentNode n = parse(file, pm, false);
           VisualTreeAnimation a = (VisualTreeAnimation)n;
           if (a.getChildAt(0) instanceof VisualCanvasGroup)
             a.getChildAt(0).setName(MiscIO.getHumanReadableFileName(file));
           addFRFile(a);
          }
         catch (Exception e)
          {ErrorManager.println(e);
           // Errors surface only when the user did not cancel. A cancelled read ends silently.
           if (!pm.isCancelled())
             throw new RuntimeException(Strings.Get("ReadError2",
              file.getName()));
          }
         finally
          {pm.finish();}
        }
      };
    if (SwingUtilities.isEventDispatchThread())
      {Thread t = new Thread(runnable); t.start();}
    else
      runnable.run();
  }

  /**
   * Counts visible FRWindows. If others remain, only this window closes. The last one instead asks
   * on a background thread to close the document and, if allowed, resets the editor while keeping
   * the window.
   */
  public void close()
    {Frame[] f = WindowManager.getVisibleFrames(); int ctr = 0;
      for (int a = 0; a < f.length; a++) if (f[a] instanceof FRWindow) ctr++;

     if (ctr > 1)
       WindowManager.tryToClose(this, true);

      else

       {// Last visible FRWindow: ask to close the document and reset the editor
        Runnable runnable = new Runnable()
         {@Override
          public void run()
           {if (WindowManager.askToClose(docEditor, true, FRWindow.this))
             docEditor.reset();
           }
         };

     Thread t = new Thread(runnable); t.start();
       }
  }

  protected void addFRFile(VisualTreeAnimation a)
    {
     a.setStrictRules(false);
     // The first child must be a VisualCanvasGroup, or this cast throws.
     VisualCanvasGroup g = (VisualCanvasGroup)a.getChildAt(0);
     addFrameOrGroup(g);

     long startTime = System.currentTimeMillis();
     // addFrameOrGroup may attach the group later, so poll every 50 ms until the group's document
     // root is this animation. The audio start time below depends on it. After 1500 ms the wait
     // gives up and audio is added anyway.
     while ((g.getDocument().getRoot() != this.animation) &&
      ((System.currentTimeMillis() - startTime) < 1500))
       try
         {Thread.sleep(50);
         }catch (Exception e) {Thread.yield();}

     // Add audio to track...
     double t = visualRoot.getStartTimeOfGroup(g);
     // Children are scanned from last to first, and only AudioTrack children are added. Each
     // resulting action is marked transparent.
     for (int i = (a.getChildCount() - 1); i >= 0; i--)
       {DocumentNode dn = a.getChildAt(i);
        if (dn instanceof AudioTrack)
          {com.t4l.action.Action action =
            addAudioTrack(t, (AudioTrack)dn, false);
           if (action != null) action.setTransparent(true);
          }
       }
  }

  private com.t4l.action.Action addFrame(File f, boolean cache,
   FeedbackPanel monitor)
    {if (addAnimation(f, null, monitor)) return null;
     VisualCanvas c = createCanvas(f, cache, null, monitor);
   return addFrame(c); }

  public boolean addAnimation(File f, String startName, FeedbackPanel monitor)
    {if (MiscIO.getSuffix(f).equalsIgnoreCase("gif") &&
      !(Gif.isAnimatedGif(f))) return false;
     FrameImporter i = MovieUtilities.getFrameImporter(f);
     if (i == null) return false;

     Thread importerThread = new ImporterThread(this, i, startName, monitor);
       // Started as a thread on the event dispatch thread. Elsewhere run() blocks the caller until
       // the import is done.
       if (SwingUtilities.isEventDispatchThread()) importerThread.start();
       else
          importerThread.run();
   return true;
  }

  public boolean addAnimation(final ExtendedURL url, String chosenName)
    {final String filename = url.getFileName();
     // Returns true as soon as the download thread starts, before the file exists. Download and
     // import errors are only printed.
     if (MovieUtilities.getFilenameFilter().accept(null, filename))
       {// start new Thread...
        Thread t = new Thread("Downloading: " + filename)
          {@Override
           public void run()
            {FeedbackPanel pm = showFeedbackMonitor(filename,
              Strings.Get("LibraryDownloadingFileDialogTitle"));
             try
              {File dest = FileManager.createTempFile(-1, null,
                MiscIO.getFileNameWithoutSuffix(filename),
                MiscIO.getSuffix(filename), true);
               dest = MiscIO.downloadURL(url.getAuthenticatingURL(),
                dest, pm);
               addAnimation(dest, MiscIO.getFileNameWithoutSuffix(filename), pm);
              } catch (Exception e) {e.printStackTrace();}
        finally {pm.finish();}
       }};

        t.start(); return true;
       }
   return false;
  }

  public void addAnimation(final Animation animation, final String dialogText,
   final String dialogTitle)
    {Runnable runnable = new Runnable()
      {@Override
       public void run()
        {FeedbackMonitor monitor = showFeedbackMonitor(dialogTitle, dialogText);
         try
          {Dimension d = new Dimension(visualRoot.getWidth(),
             visualRoot.getHeight());
           VisualCanvasGroup vcg = new VisualCanvasGroup(animation, monitor,
            d, null, null, true);
           addFramesOrGroups(new DocumentNode[] {vcg});
          }
         finally
          {monitor.finish();}
        }
      };

     if (SwingUtilities.isEventDispatchThread())
       {Thread t = new Thread(runnable); t.start();}
     else
       runnable.run();
  }

  /**
   * Depth-first cleanup of a parsed tree. Images are cropped, and an image cropped to 1x1 whose
   * single data element is 0 is removed.
   */
  protected void filterParsedNode(DocumentNode n)
    {if (n instanceof VisualImage)
      {BufferedImage bi = ((VisualImage)n).getBufferedImage();
       CropJob j = new CropJob((VisualImage)n);
       j.run();
        bi = ((VisualImage)n).getBufferedImage();

       if ((bi.getWidth() == 1) && (bi.getHeight() == 1))
         {int[] i = new int[1];
          bi.getRaster().getDataElements(0, 0, 1, 1, i);
          if (i[0] == 0) n.removeFromParent();
         }
      }

     for (int a = 0; a < n.getChildCount(); a++)
       filterParsedNode(n.getChildAt(a));

     if (n instanceof VisualTextBox)
       {VisualShape s = ((VisualTextBox)n).toShape(); s.setStrokeActive(false);
          s.setName(n.getName());
        DocumentNode parent = n.getParent();
        // A text box inside a scroll pane replaces the whole pane, at the pane's index.
        if (parent instanceof VisualScrollPane)
          {n = parent; parent = n.getParent();}
        // The shape is inserted at the removed node's index, so sibling order is kept.
        int idx = parent.getIndex(n);
          n.removeFromParent(); parent.insert(s, idx);
       }

     // Parsed canvases always get an active white background fill.
     if (n instanceof VisualCanvas)
       {VisualCanvas vc = (VisualCanvas)n;
          vc.setBackgroundFill(Color.white);
          vc.setBackgroundFillActive(true);
       }
  }

  public void addFrame(BufferedImage bi, String chosenName,
   boolean convertToJPEG, boolean fromCamera)
    {VisualImage vi = new VisualImage(bi, convertToJPEG);
       Dimension d = PreferenceManager.roaming.getDimension(
        "Frames.frameDimension", new Dimension(800, 600));
       int w = visualRoot.getWidth(); int h = visualRoot.getHeight();
       // A root with no size yet falls back to the preferred frame size, e.g. 800x600 when no
       // preference is set.
       if (w <= 0) w = d.width; if (h <= 0) h = d.height;

     VisualCanvas vc = new VisualCanvas(PreferenceManager.roaming.getColor(
      "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
       w, h);
        // Camera images are stretched to the full canvas bounds.
        if (fromCamera) vi.setBounds(vc.getBounds());
        Object pf = visualRoot.getDocument().getValue(
         ImageFilter.IMAGEFILTER_GLOBAL_KEY);
         vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);

       vc.add(vi, true);
     ImageUtilities.checkinImage(vc.getThumbnail(0, null, null, false));
     vc.cache();
     if (chosenName != null) vc.setName(chosenName);
     vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);

     if (fromCamera) addFrame(vc, 4);
     else
       addFrame(vc);
  }

  public com.t4l.action.Action addFrame(VisualCanvas c)
   {return addFrame(c, 0); }
  public com.t4l.action.Action addFrame(VisualCanvas c, int addType)
   {if (c == null) c = createBlankFrame(); return addFrameOrGroup(c, addType); }

  private VisualCanvas createBlankFrame()
    {// Dimension...
     Dimension d = PreferenceManager.roaming.getDimension(
       "Frames.frameDimension", new Dimension(800, 600));
       int w = visualRoot.getWidth(); int h = visualRoot.getHeight();
       if (w <= 0) w = d.width; if (h <= 0) h = d.height;

     VisualCanvas c = new VisualCanvas(PreferenceManager.roaming.getColor(
      "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
      w, h);

     // The counter lives on the animation and is never decremented. The first blank frame gets the
     // "first" title and counter 1, and the third gets the numbered title with "3".
     Number t = (Number)animation.getValue("blank_frame_counter");
     if (t == null)
       {c.setName(Strings.Get("UNTITLED_FIRST_FRAME"));
        t = new Integer(1);
       }
     else
       {t = new Integer(t.intValue() + 1);
        c.setName(Strings.Get("UNTITLED_NTH_FRAME", t.toString()));
       }

     animation.setValue("blank_frame_counter", t);
     setDefaultDuration(new DocumentNode[] {c});
   return c; }

  /**
   * A null group means create a new empty group, named with the same counter scheme as blank
   * frames.
   */
  public void addGroup(VisualCanvasGroup vcg)
    {if (vcg == null)
      {vcg = new VisualCanvasGroup(true);
       Number t = (Number)animation.getValue("new_group_counter");
       if (t == null)
         {vcg.setName(Strings.Get("UNTITLED_FIRST_GROUP"));
          t = new Integer(1);
         }
       else
         {t = new Integer(t.intValue() + 1);
          vcg.setName(Strings.Get("UNTITLED_NTH_GROUP", t.toString()));
         }

       animation.setValue("new_group_counter", t);
      }

     addFrameOrGroup(vcg);
  }

  protected com.t4l.action.Action addFrameOrGroup(DocumentNode c)
    {return addFrameOrGroup(c, 0); }
  protected com.t4l.action.Action addFrameOrGroup(DocumentNode c, int addType)
    {return addFramesOrGroups (new DocumentNode[] {c}, addType); }
  protected com.t4l.action.Action addFramesOrGroups(DocumentNode[] c)
    {return addFramesOrGroups(c, 0); }
  }
