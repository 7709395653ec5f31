/*
 * Binds an editor to a File on disk and, while the editor owns that file, holds a shared lock over
 * the whole file. Locking goes through setFileLocking, which does nothing when locking is turned
 * off in the roaming preferences, when the file is null or when it is not writable. createFileLock
 * and destroyFileLock share the fileLock field. save drops the lock, lets the abstract saveFile
 * write, marks the action manager saved, and then takes the lock again. The class also names
 * untitled documents from a static counter and exposes the document's canvases as numbered pages,
 * unwrapping a VisualTreeAnimation root first.
 */
package com.t4l.doc;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLockException;
import com.t4l.io.FileSaveable;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Vector;

public abstract class FileDocumentEditor extends SimpleDocumentEditor implements FileSaveable, VisualDocumentEditor {

  /**
   * Both flags are read once, at class load, and default to true when there are no roaming
   * preferences, so locking and its console tracing are on unless a preference turns them off.
   */
  protected static final boolean lockingEnabled = (PreferenceManager.roaming == null) ? true : PreferenceManager.roaming.getBoolean("fileLockingEnabled", true);
  protected static final boolean debugLocking = (PreferenceManager.roaming == null) ? true : PreferenceManager.roaming.getBoolean("fileLockingOutput", true);
  private File file;
  VisualCanvasPanel vcp;

  /**
   * The shared lock currently held on the file; its channel keeps the RandomAccessFile open. After
   * a successful destroyFileLock it is null whatever argument was passed.
   */
  private FileLock fileLock;
  private String theName;

  /**
   * Each editor built through the short constructor gets its own empty Properties-backed manager,
   * with the roaming preferences registered as its backup.
   */
  public static PreferenceManager makeEmptyPreferences() {
    PreferenceManager filePrefs = new PreferenceManager("File Preferences", new java.util.Properties());
    filePrefs.addBackup(PreferenceManager.roaming);
    return filePrefs;
  }

  public FileDocumentEditor(DocumentManager documentManager, SelectionModel selectionModel, ActionManager actionManager, Repaintable repaintable, File file, VisualCanvasPanel vcp) {
    this(documentManager, selectionModel, actionManager, makeEmptyPreferences(), repaintable, file, vcp);
  }

  public FileDocumentEditor(
      DocumentManager documentManager,
      SelectionModel selectionModel,
      ActionManager actionManager,
      PreferenceManager preferenceManager,
      Repaintable repaintable,
      File file, VisualCanvasPanel vcp) {
    super(documentManager, selectionModel, actionManager, preferenceManager, repaintable);
    this.file = file;
    // The constructor stores the file but takes no lock; a lock is first taken through
    // setSavedFile or a successful save.
    setVisualCanvasPanel(vcp);
  }
  
  public VisualCanvasPanel getVisualCanvasPanel() {
    return this.vcp;
  }
  
  public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
    this.vcp = vcp;
  }
  
  public VisualCanvas getCanvas() {
    if (vcp != null) {
      return vcp.getCanvas();
    }
    return null;
  }

  public boolean isDirty() {
    // An editor with no action manager always reports itself clean.
    if (actionManager == null) {
      return false;
    }
    return actionManager.isDirty();
  }
  
  public boolean save() {
    // Records whether a lock must be taken again on each way out of this method.
    boolean wasLocked = false;
    if (fileLock != null) {
      wasLocked = true;
      // The lock is released before writing. If it cannot be released, a FileLockException is
      // thrown instead of returning false.
      if (!setFileLocking(file, false)) {
        throw new FileLockException(file);
      }
    }

    Frame f = getRootFrame();
    if (f instanceof ApplicationFrame) {
      // remove outlying members
      ((ApplicationFrame) f).removeOutlyingMembers();
    }

    try {
      System.gc();
      // A false result and an IOException are handled the same way: the earlier lock is restored
      // and false is returned. Other exceptions are not caught here.
      if (!saveFile()) {
        if (wasLocked) {
          setFileLocking(file, true);
        }
        return false;
      }
    }
    catch (java.io.IOException ioex) {
      if (wasLocked) {
        setFileLocking(file, true);
      }
      return false;
    }

    // Reached only after saveFile has returned true.
    actionManager.savePerformed();

    ActionManager.cleanMemory();

    if (f instanceof ApplicationFrame) {
      // update controls
      ((ApplicationFrame) f).updateControls();
    }

    if (wasLocked) {
      // Relocks only when no valid lock is held at this point, so a lock that is already valid is
      // not taken a second time.
      boolean currentlyUnlocked = (fileLock == null || !fileLock.isValid());
      if (currentlyUnlocked) {
        setFileLocking(file, true);
      }
    }

    return true;
  }

  /**
   * Should save this editor's model to the provided file.
   */
  public abstract boolean saveFile() throws IOException;

  public File getSavedFile() {
    return file;
  }

  public void setSavedFile(File file) {
    // Two files count as the same when both are null, are the same object, or are equal by
    // File.equals. In that case nothing is unlocked or relocked.
    boolean equals = ((file == this.file) ||
        ((this.file != null) && (file != null) && (this.file.equals(file))));

    if (equals) {
      // save a little time
      return;
    }

    // The order matters: createFileLock and destroyFileLock act on the field, not on their
    // argument. The old file must therefore be unlocked while the field still points at it, and
    // the new file locked only after the field is assigned.
    if (this.file != null) {
      setFileLocking(this.file, false);
    }

    this.file = file;

    setFileLocking(this.file, true);
  }

  /**
   * @returns true when the provided settings were successfully applied
   */
  protected synchronized boolean setFileLocking(File file, boolean lock) {
    // A true result does not always mean a lock is held. It is returned without touching any lock
    // when locking is disabled, the file is null or the file is not writable.
    if (!lockingEnabled) {
      return true;
    }
    if (file == null) {
      return true;
    }
    if (!file.canWrite()) {
      return true;
    }

    if (debugLocking) {
      System.out.println("setFileLocking( " + file.getAbsolutePath() + ", " + lock + "), and fileLock==null: " + (fileLock == null));
    }

    // Locking first drops any held lock and clears the field, then creates a fresh lock. Unlocking
    // returns whatever destroyFileLock returns.
    if (lock) {
      destroyFileLock(true);
      return createFileLock();
    }
    else {
      return destroyFileLock(false);
    }
  }

  private boolean createFileLock() {
    if (file == null) {
      return true;
    }

    if (debugLocking) {
      System.out.println("createFileLock():");
    }

    RandomAccessFile raf = null;
    try {
      // Files accepted by the template filter are opened read-only. A shared lock needs only a
      // readable channel, so it can still be taken on them.
      boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(file.getParentFile(), file.getName());
      if (isTemplate) {
        raf = new RandomAccessFile(file, "r");
      } else {
        raf = new RandomAccessFile(file, "rw");
      }
      if (debugLocking) {
        System.out.println("\tconstructed raf for \"" + file.getAbsolutePath() + "\"");
      }

      FileChannel fc = raf.getChannel();

      // A shared lock from position 0 to Long.MAX_VALUE covers the whole file, including any later
      // growth. FileChannel.lock blocks until the lock is granted.
      fileLock = fc.lock(0L, Long.MAX_VALUE, true);

      if (debugLocking) {
        System.out.println("\tfileLock constructed");
      }
      return true;
    }
    catch (IOException ioex) {
      ErrorManager.println(ioex);
      // On failure any partial lock is discarded and the RandomAccessFile is closed, so no handle
      // stays open, and false is returned after logging.
      destroyFileLock(true);
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException closeEx) {
          ErrorManager.println(closeEx);
        }
      }
      return false;
    }
  }

  /**
   * Returns true at once when no lock is held. Otherwise it releases the lock and closes its
   * channel. For a non-null file it then opens, locks and releases the file once more. Any
   * exception is logged and makes the result false.
   */
  private boolean destroyFileLock(boolean alwaysNullifyLock) {
    if (fileLock == null) {
      return true;
    }

    if (debugLocking) {
      System.out.println("destroyFileLock(" + alwaysNullifyLock + "):");
    }

    FileChannel channel = ((fileLock == null) ? null : fileLock.channel());

    try {
      fileLock.release();
      if (debugLocking) {
        System.out.println("\tfileLock.release called");
      }
      // The channel is closed here and again in the finally block. Closing an already closed
      // FileChannel has no effect.
      channel.close();
      if (debugLocking) {
        System.out.println("\tchannel.close called");
      }

      if (file != null) {
        // reallocate access:
        RandomAccessFile raf;
        boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(file.getParentFile(), file.getName());
        if (isTemplate) {
          raf = new RandomAccessFile(file, "r");
        } else {
          raf = new RandomAccessFile(file, "rw");
        }
        if (debugLocking) {
          System.out.println("\tcreated raf for \"" + file.getAbsolutePath() + "\"");
        }

        // channel now refers to the newly opened channel, so the finally block closes that one as
        // well.
        channel = raf.getChannel();

        // attempt to reatain access:
        fileLock = channel.lock(0L, Long.MAX_VALUE, true);
        if (debugLocking) {
          System.out.println("\tcreated fileLock");
        }

        // release again
        fileLock.release();
        if (debugLocking) {
          System.out.println("\treleased fileLock");
        }
      }

      // On success the field is cleared whichever argument was given. With true it is also cleared
      // after a failure, in the finally block.
      if (!alwaysNullifyLock) {
        fileLock = null;
      }

      return true;
    }
    catch (Exception ex) {
      ErrorManager.println(ex);
      return false;
    } finally {
      if (channel != null) {
      try {
        channel.close();
        if (debugLocking) {
          System.out.println("\tchannel.close() called");
        }
      } catch (IOException ex) {
        ErrorManager.println(ex);
      }
      }

      if (alwaysNullifyLock) {
        fileLock = null;
      }
    }
  }

  protected FileLock getFileLock() {
    return fileLock;
  }

  public abstract void revertFile() throws IOException;

  /**
   * Returns whether the name changed. Old null and new null gives false; "A" to "A" gives false;
   * null to "A" or "A" to null gives true.
   */
  public boolean setName(String s) {
    if (s == null && theName == null) {
      return false;
    }
    String oldName = theName;
    theName = s;
    if (s != null && oldName != null) {
      return !oldName.equals(s);
    }
    return true;
  }

  /**
   * Shared by every editor in the JVM. The first untitled document gets the bare label and later
   * ones get the label plus the counter, for example label + " 2" for the second.
   */
  static int untitledCtr = 1;
  /**
   * A label is assigned only on the first call made while there is neither a file nor a name. Once
   * a file is set, the human-readable file name is returned and the stored name is ignored.
   */
  public String getName() {
    if (file == null) {
      if (theName == null) {
        if (untitledCtr == 1) {
          setName(Strings.Get("FileDocumentEditor.UntitledDocument"));
        }
        else {
          setName(Strings.Get("FileDocumentEditor.UntitledDocument") + " " + untitledCtr);
        }
        ++untitledCtr;
      }

      return theName;
    }

    return MiscIO.getHumanReadableFileName(file);
  }

  boolean template = false;
  public boolean isTemplate() {
    return template;
  }

  public void setTemplate(boolean value) {
    template = value;
  }

  public void reset() {
    super.reset();

    // Unlocks before clearing the field, because destroyFileLock reopens whatever file the field
    // holds.
    setFileLocking(file, false);
    file = null;
  }

  public void release() {
    // Unlike reset, release keeps the file reference after unlocking it.
    super.release();
    setFileLocking(file, false);
  }

  public File getLastSavedFile() {
    return lastSavedFile;
  }

  File lastSavedFile = null;
  public void setLastSavedFile(File file) {
    this.lastSavedFile = file;
  }

  /**
   * Returns null when there is no document. A VisualTreeAnimation root is replaced by its first
   * child. A single canvas is returned whatever the index; a group returns the canvas at that
   * index; any other root type throws.
   */
  public VisualComponent[] getPage(int index) {
    Document doc = getDocument();
    if (doc == null) {
      return null;
    }
    DocumentNode node = doc.getRoot();
    if (node instanceof VisualTreeAnimation) {
      VisualTreeAnimation tree = (VisualTreeAnimation)node;
      node = tree.getChildAt(0);
    }

    VisualCanvas canvas;
    if (node instanceof VisualCanvas) {
      canvas = (VisualCanvas) node;
    }
    else if (node instanceof VisualCanvasGroup) {
      VisualCanvasGroup vcg = (VisualCanvasGroup) node;
      canvas = vcg.getCanvas(index);
    } else {
      throw new RuntimeException("unrecognize document type (" + node.getClass().getName() + ")");
    }

    return getPage(canvas);
  }

  /**
   * The array has childCount + 1 entries, with the canvas at index 0 followed by its children in
   * order. A canvas with 3 children gives 4 entries.
   */
  protected VisualComponent[] getPage(VisualCanvas canvas) {
    int childCount = canvas.getChildCount();
    VisualComponent[] contents = new VisualComponent[childCount + 1];
    contents[0] = canvas;
    for (int i = 0; i < childCount; ++i) {
      contents[i + 1] = (VisualComponent) canvas.getChildAt(i);
    }
    return contents;
  }

  /**
   * Resolves the root the same way getPage does, so the two agree: 0 with no document, 1 for a
   * single canvas, the group's count for a group.
   */
  public int getPageCount() {
    Document doc = getDocument();
    if (doc == null) {
      return 0;
    }
    DocumentNode node = doc.getRoot();
    if (node instanceof VisualTreeAnimation) {
      VisualTreeAnimation tree = (VisualTreeAnimation)node;
      node = tree.getChildAt(0);
    }

    if (node instanceof VisualCanvas) {
      return 1;
    } else if (node instanceof VisualCanvasGroup) {
      VisualCanvasGroup vcg = (VisualCanvasGroup) node;
      return vcg.getCanvasCount();
    } else {
      throw new RuntimeException("unrecognize document type (" + node.getClass().getName() + ")");
    }
  }
  
  /**
   * Each page index appears at most once and in ascending order. A page matches when one of its
   * entries is vc or an ancestor of it. A component found only on page 2 gives {2}, and one found
   * on no page gives an empty array.
   */
  public int[] getPageIndexForComponent(VisualComponent vc) {
    Vector pages = new Vector();
    for (int pageIndex = 0; pageIndex < getPageCount(); ++pageIndex) {
      VisualComponent[] page = getPage(pageIndex);
      for (int componentIndex = 0; componentIndex < page.length; ++componentIndex) {
        if ((page[componentIndex] == vc) || (page[componentIndex].isAncestorOf(vc))) {
          pages.add(new Integer(pageIndex));
          break;
        }
      }
    }
    
    int[] array = new int[pages.size()];
    for (int i=0; i<pages.size(); ++i) {
      array[i] = ((Integer)pages.get(i)).intValue();
    }
    
    return array;
  }
}
