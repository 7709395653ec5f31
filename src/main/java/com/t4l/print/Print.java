/*
 * Prints an array of Paintables through the Java print API, placing one or more of them on each
 * page according to a print mode and reading its layout settings from roaming preferences.
 * printPaintable gets a printer job, optionally shows the print dialog, builds a Print instance,
 * and runs the job on the calling thread or on a new one. On Mac OS X with the Quartz renderer, or
 * when a debug mask is set, every page is first drawn into an image at twice the page size, and
 * those images are then printed one per page. The print callback picks print_scaling or
 * print_no_scaling for each page, and both turn a page index into a run of rows × columns
 * paintables.
 */
package com.t4l.print;

import com.obberex.graphics.OptimizedGraphics2D;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Cacheable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.mac.Sun2DMacPrintGraphics2D;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.print.PrintService;
import javax.swing.SwingUtilities;

/**
 * Print is the default class that implements <code>java.awt.print.Printable</code>
 * It is possible to arrange multiple Paintables on a single page.
 *
 * See the PrintModes that can be set with setPrintMode() for details on possible layouts.
 *
 */

public class Print implements Printable {

  public final static String PRINT_DEFAULT_KEY = "print.default";
  public final static String PRINT_FULL_KEY = "print.full";
  public final static float PRINT_FULL_MARGIN = 18; // 72 equals 1 inch
  public final static float FIT_TO_PAGE = 1F;
  public final static float HALF_PAGE = .5F;

  /**
   * Preference keys read from PreferenceManager.roaming by printPaintable, resetMargins and
   * getNormalPrintInstance. resetPrefs clears the stored print.pageformat family, keeping only
   * keys that end in ".dialog".
   */
  public final static String SCALE = "print.pageformat.scale";
  public final static String SCALING = "print.pageformat.scaling";
  public final static String SCALETOFITPAGE = "print.pageformat.scaletofitpage";
  public final static String SCALETOHALFPAGE = "print.pageformat.scaletohalfpage";
  public final static String ORIENTATION = "print.pageformat.orientation";
  public final static String MARGIN_TOP = "print.pageformat.margin.top";
  public final static String MARGIN_BOTTOM = "print.pageformat.margin.bottom";
  public final static String MARGIN_LEFT = "print.pageformat.margin.left";
  public final static String MARGIN_RIGHT = "print.pageformat.margin.right";
  public final static String PRINT_MODE = "print.pageformat.mode";
  public final static String COLUMNS = "print.pageformat.columns";
  public final static String ROWS = "print.pageformat.rows";
  public final static String COLLAPSESPACE = "print.pageformat.collapsespace";

  /**
   * Print each object in its own cell - the default
   */
  public final static int PRINT_NORMAL = 0;

  /**
   * Print two objects per page, with the second object printed in
   * rotated 180 degrees
   */
  public final static int PRINT_TABLETENT = 1;

  /**
   * Print two objects per page in a 2x2 grid, with the upper row rotated
   */
  public final static int PRINT_GREETINGCARD = 2;

  /**
   * Print four objects per page, in booklet order.
   */
  public final static int PRINT_BOOKLET = 3;

  /**
   * Print four objects per page, in order
   */
  public final static int PRINT_COMICBOOK4 = 4;

  /**
   * Print six objects per page, in order
   */
  public final static int PRINT_COMICBOOK6 = 5;

  /**
   * Print nine objects per page.
   */
  public final static int PRINT_TRADINGCARDS = 6;

  /**
   * Print twelve thumbnails per page
   */
  public final static int PRINT_THUMBNAILS = 7;

  /**
   * Fills empty cells in the reordered layouts. Its width and height are both 0 and it paints
   * nothing, so print_no_scaling skips drawing it but still moves to the next cell, and
   * print_scaling gives it a cell with nothing in it.
   */
  static final Paintable PLACEHOLDER_PAINTABLE = new Paintable() {
    public String toString() {
      return "Placeholder Paintable";
    }

    public int getHeight() {
      return 0;
    }

    public int getWidth() {
      return 0;
    }

    public void paint(Graphics g, boolean topleft) {
    }
  };

  /**
   * Items to print in cell order. setPrintMode may replace this array with a reordered one that
   * includes PLACEHOLDER_PAINTABLE entries.
   */
  Paintable[] paintable;
  /**
   * Picks the layout path in print: true uses print_scaling with the fixed scale, and false fits
   * each item into its grid cell through print_no_scaling.
   */
  boolean scaling = true;
  /**
   * Used only by print_scaling and only when greater than 0. getNormalPrintInstance can leave it
   * at -1, and then items are drawn unscaled.
   */
  float scale = 1f;
  /**
   * PageFormat.LANDSCAPE is 0, so a new instance matches the (PRINT_NORMAL, 0) call made by
   * setPaintable, and that call returns early.
   */
  int orientation = PageFormat.LANDSCAPE;
  int columns = 1;
  int rows = 1;
  boolean collapseSpace = false;
  int print_mode = PRINT_NORMAL;

  /**
   * When null, printing does no progress updates and no cancellation checks.
   */
  FeedbackPanel feedbackMonitor;

  /**
   * @param owner           Frame that owns the print job
   * @param paintable       What we're going to print
   * @param blocking        Method can be blocking or non-blocking - ie synchronous or async
   * @throws Exception Throws exception if printing not possible.
   */
  public static void printPaintable(final ApplicationFrame owner, final Paintable[] paintable,
                                    boolean blocking) throws Exception {
    // Shows the print dialog by default.
    printPaintable(owner, paintable, blocking, true);
  }

  /**
   * When showPrintDialog is false, the job only checks that a print service can be queried, then
   * prints with the default page settings.
   */
  public static void printPaintable(final ApplicationFrame owner, final Paintable[] paintable,
                                    boolean blocking, final boolean showPrintDialog) throws Exception {

    //if we're running a headless user, this might throw an exception
    PrinterJob pj = null;
    // The early probe turns a missing printer, or a headless setup that throws, into a localized
    // NonReportedException on the calling thread. This happens before any thread is started, even
    // when blocking is false.
    PrintService ps = null;
    try {
      pj = PrinterJob.getPrinterJob();
      ps = pj.getPrintService();
    } catch (Throwable t) {
    } //no printer setup?

    if (pj == null || ps == null) {
      throw new NonReportedException(Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
    }


    // Because run() cannot throw checked exceptions, NonReportedException must be unchecked. In
    // non-blocking mode, every exception thrown here ends the spawned thread and never reaches the
    // caller of printPaintable.
    Runnable runnable = new Runnable() {
      public void run() {
        // A new job is fetched here, not the probe job, and the name below is set on it. The name
        // is the application name plus a localized suffix, and when the owner has a document
        // editor, " - " and that editor's name are added.
        PrinterJob printerJob = PrinterJob.getPrinterJob();

        //get job name
        String jobName = Application.getApplicationName() + " " +
                Strings.getDefaultStrings().get("Print.JobName");
        if (owner != null && owner.getDocumentEditor() != null) {
          jobName = jobName + " - " + owner.getDocumentEditor().getName();
        }

        printerJob.setJobName(jobName);

        boolean proceed = false;
        //print dialog
        if (showPrintDialog) {
          try {
            //Sometimes Linux can toss a hissy fit - if so it can check the print service
            if (OSTricks.usingLinux) {
              // On Linux a dialog failure is not final. If the print service can still be queried
              // afterwards, printing goes ahead as if the dialog was accepted. Otherwise the
              // original throwable is rethrown to the outer catch.
              Throwable org_t = null;
              boolean printSuccess = false;
              try {
                proceed = printerJob.printDialog();
                printSuccess = true;
              } catch (Throwable t) {
                ErrorManager.println(t);
                org_t = t;
              }
              if (org_t != null && !printSuccess) {
                //maybe we can query if there is a print service
                try {
                  printerJob.getPrintService();
                  proceed = true;
                } catch (Throwable t) {
                  //oops still no print, throw org_t error and punt
                  throw org_t;
                }
              }
            } else {
              proceed = printerJob.printDialog();
            }
          } catch (Throwable t) {
            // A failure whose message mentions getDefaultPrinterName, off the Mac, is reported
            // with the same localized no-printer text as the probe above. Any other failure is
            // wrapped as it is.
            if (t.getMessage() != null && t.getMessage().indexOf("getDefaultPrinterName") != -1 && !OSTricks.usingMac) {
              //WebStart thickheadedness where it prevents you from accessing getDefaultPrinterName
              ErrorManager.println(t);
              throw new NonReportedException(Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
            } else {
              throw new NonReportedException(t);
            }
          }
        } else {
          try {
            printerJob.getPrintService();
            proceed = true;
          } catch (Throwable t) {
            if (t.getMessage() != null && t.getMessage().indexOf("getDefaultPrinterName") != -1 && !OSTricks.usingMac) {
              //WebStart thickheadedness where it prevents you from accessing getDefaultPrinterName
              throw new NonReportedException(Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
            } else {
              throw new NonReportedException(t);
            }
          }
        }

        // proceed stays false only when the dialog was shown and dismissed, so that is the only
        // case that skips printing.
        if (proceed) {
          FeedbackPanel feedbackMonitor = null;
          // A progress panel is shown only off the event dispatch thread and only with an owner
          // frame. Everything after this handles a null monitor.
          if (!SwingUtilities.isEventDispatchThread() && owner != null) {
            feedbackMonitor = owner.showFeedbackMonitor(
                    Strings.getDefaultStrings().get("Print.DialogTitle"), Strings.getDefaultStrings().get("Print.DialogTitle"));
          }

          if (feedbackMonitor != null) {
            //we need to let the thread actually finish inserting the progress bar
            try {
              // The pause gives the panel time to be inserted before its maximum is set. An
              // interrupt only yields and does not stop the job.
              Thread.sleep(250);
            } catch (InterruptedException e) {
              Thread.yield();
            }

            // Counts the passed array. setFeedbackMonitor later resets the maximum to the length
            // of the built instance's array, which may differ after reordering or rasterizing.
            feedbackMonitor.setMaximum(paintable.length);
          }

          PageFormat pageFormat = printerJob.defaultPage();
          //applies the stored margins, defaulting to PRINT_FULL_MARGIN
          resetMargins(pageFormat);

          // The stored orientation defaults to landscape. A value that PageFormat rejects is
          // reported, and the default page's orientation is kept.
          int orientation = PreferenceManager.roaming.getInt(ORIENTATION, PageFormat.LANDSCAPE);
          try {
            pageFormat.setOrientation(orientation);
          } catch (IllegalArgumentException e) {
            System.err.println("Unknown Page Orientation " + orientation + " passed to Print.");
          }

          Print printInstance = null;

          //on Mac OS X with the Quartz renderer the pages are rasterized before printing
          boolean needToRasterize = paintable.length > 0 && OSTricks.usingMac &&
                  OSTricks.usingQuartzRenderer;

          // The debug rasterize mask forces the image path on any platform. The same condition is
          // tested again in the finally block before casting the instance's paintables to
          // BufferedImagePaintable.
          if ((!needToRasterize) && (!Debugger.getMask(Debugger.RASTERIZE_PRINTING_MASK))) {
            printInstance = getNormalPrintInstance(paintable, pageFormat);
          } else {
            printInstance = getRasterizedPrintInstance(paintable, pageFormat, feedbackMonitor);
          }

          // This return comes before the try below, so none of the image check-ins in its finally
          // block run on this path.
          if (printInstance == null) {
            //rasterizing failed, nothing to print
            return;
          }

          if (feedbackMonitor != null) {
            if (paintable.length == 1) {
              feedbackMonitor.setNote(Strings.getDefaultStrings().get("Print.DialogMessagePrintingPage"));
            } else {
              feedbackMonitor.setNote(Strings.getDefaultStrings().get("Print.DialogMessagePrintingPages"));
            }
          }

          // The job prints through a MacProxyPrintable built from the instance, using the margins
          // and orientation set up above.
          printerJob.setPrintable(new MacProxyPrintable(printInstance), pageFormat);

          try {
            // Throws UserCancelledException if the panel was already cancelled. Because that
            // happens inside the try, the finally block still checks images in and closes the
            // panel.
            printInstance.setFeedbackMonitor(feedbackMonitor);

            //give the progress dialog time to show up
            try {
              Thread.sleep(250);
            } catch (InterruptedException e) {
              Thread.yield();
            }

            // A cancel made during the second pause skips printing completely.
            if (feedbackMonitor != null && feedbackMonitor.isCancelled()) {
              //nothing
            } else {
              printerJob.print();
            }
          } catch (PrinterException e) {
            //an aborted job is not an error
            if (e instanceof PrinterAbortException) {
              //nothing
            } else {
              // A PrinterAbortException is swallowed and any other PrinterException is wrapped.
              // Both paths go through the finally block.
              throw new NonReportedException(e);
            }
          } finally {
            System.out.println("Closing progress dialog");
            // Every BufferedImagePaintable in the passed array, and every rasterised page, has its
            // image checked in once the job ends, whether it printed, failed or was cancelled.
            for (int i = 0; i < paintable.length; i++) {
              // Any BufferedImagePaintable passed in has its image checked in after the job, so
              // the caller should not keep drawing from those images.
              if (paintable[i] instanceof BufferedImagePaintable) {
                ImageUtilities.checkinImage(((BufferedImagePaintable) paintable[i]).getBufferedImage());
              }
            }
            // On the image path every entry of the built instance is a page image from
            // getRasterizedPrintInstance, and each one is checked in here.
            if (needToRasterize || Debugger.getMask(Debugger.RASTERIZE_PRINTING_MASK)) {
              Paintable[] rasters = printInstance.getPaintable();
              for (int i = 0; i < rasters.length; i++) {
                ImageUtilities.checkinImage(((BufferedImagePaintable) rasters[i]).getBufferedImage());
              }
            }
            if (feedbackMonitor != null) {
              feedbackMonitor.finish();
              feedbackMonitor.setVisible(false);
            }
          }
        } else {
          System.out.println("PrintDialog was cancelled");
        }
      }
    };


    // A non-blocking call returns at once, and the dialog, the rasterizing and the printing all
    // run on a new unnamed thread.
    if (!blocking) {
      //if not blocking we should just spin off another thread to run this
      Thread t = new Thread(runnable);
      t.start();
    } else {
      runnable.run();
    }

  }


  /**
   * Throws UserCancelledException if the panel is already cancelled. Otherwise it sizes the panel
   * to this instance's paintable count, makes it visible and switches it to determinate progress.
   */
  protected void setFeedbackMonitor(FeedbackPanel feedbackMonitor) {
    this.feedbackMonitor = feedbackMonitor;
    if (feedbackMonitor != null) {
      if (feedbackMonitor.isCancelled()) {
        throw new UserCancelledException();
      }

      feedbackMonitor.setMaximum(paintable.length);
      if (!feedbackMonitor.isVisible()) {
        feedbackMonitor.setVisible(true);
      }
      feedbackMonitor.setIndeterminate(false);
    }
  }


  /**
   * setPaintable ends with setPrintMode(PRINT_NORMAL, 0), which returns early on a new instance
   * because the defaults already match, so rows and columns stay 1.
   */
  public Print(Paintable[] paintable) {
    setPaintable(paintable);
  }

  public int getOrientation() {
    return orientation;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  public float getScale() {
    return scale;
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  public int getColumns() {
    return columns;
  }

  public void setColumns(int columns) {
    this.columns = columns;
  }

  public int getRows() {
    return rows;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }

  public boolean isCollapseSpace() {
    return collapseSpace;
  }

  public void setCollapseSpace(boolean collapseSpace) {
    this.collapseSpace = collapseSpace;
  }

  //if this is false the paintables are fitted into the cells of a grid
  public boolean isScaling() {
    return scaling;
  }

  public void setScaling(boolean scaling) {
    this.scaling = scaling;
  }

  public int getPrintMode() {
    return print_mode;
  }

  /**
   * Returns early only when both mode and orientation are unchanged. This matters because the
   * tent, greeting card and booklet branches rebuild the paintable array, and running them a
   * second time would reorder an already reordered array. The mode is stored before the branches
   * run. Modes 4 to 7 only set grid sizes, and any other value keeps the previous rows and
   * columns.
   */
  public void setPrintMode(int print_mode, int orientation) {
    if (this.print_mode == print_mode && this.orientation == orientation) return;


    setOrientation(orientation);
    this.print_mode = print_mode;

    if (print_mode == PRINT_NORMAL) {
      setRows(1);
      setColumns(1);
    } else if (print_mode == PRINT_TABLETENT) {
      // this layout assumes:
      // 1. For each tent card, we will cut in the middle of the page, bien sur
      // 2. layout begins with the upper tent card, so you can add an addition
      //    blank tent card to the front of your slide set if you need to adjust
      //    the layout so that only one tent is printed per page.
      setRows(2);
      setColumns(1);
      // Each pair is swapped so the second item lands in the rotated top cell. For example,
      // [A,B,C] becomes [B,A,placeholder,C]. That gives two pages, with B upside down above A,
      // then a blank top above C.
      Vector np = new Vector();
      int size = paintable.length;
      for (int i = 0; i < size; i += 2) {
        if (i + 1 < size) {
          np.add(paintable[i + 1]);
        } else {
          np.add(PLACEHOLDER_PAINTABLE);
        }
        np.add(paintable[i]);
      }
      paintable = (Paintable[]) np.toArray(new Paintable[np.size()]);
    } else if (print_mode == PRINT_GREETINGCARD) {
      // this layout assumes you will fold the paper along the long edge,
      // then cut along the middle. This will produce 2 pieces of paper,
      // each with 2 different panels (for a total of 4 panels) printed on
      // each piece of paper, one slide is upsidedown, which is due to the
      // fact that by printing the panels 1 2 when it is fold forms a
      // vertical gate fold, both of these facing panels appear on the
      // same piece of paper.
      setRows(2);
      setColumns(2);
      // Each pair fills one 2×2 page as item, blank, blank, next item, with the top row rotated.
      // For example, [A,B,C] becomes [A,P,P,B, C,P,P,P], two pages of four cells.
      Vector np = new Vector();
      int size = paintable.length;
      for (int i = 0; i < size; i += 2) {
        np.add(paintable[i]);
        np.add(PLACEHOLDER_PAINTABLE);
        np.add(PLACEHOLDER_PAINTABLE);
        if (i + 1 < size) {
          np.add(paintable[i + 1]);
        } else {
          np.add(PLACEHOLDER_PAINTABLE);
        }
      }
      paintable = (Paintable[]) np.toArray(new Paintable[np.size()]);
    } else if (print_mode == PRINT_BOOKLET) {
      // this layout assumes you will duplex, and double fold to form a booklet
      setRows(2);
      setColumns(2);
      // Each group of four is reordered to first, fourth, second, third and padded with
      // placeholders. For example, [A..E] becomes [A,D,B,C, E,P,P,P], and
      // getCellPrintModeTransform flips the top row.
      Vector np = new Vector();
      int size = paintable.length;
      for (int i = 0; i < size; i += 4) {
        np.add(paintable[i]);
        if (i + 3 < size) {
          np.add(paintable[i + 3]);
        } else {
          np.add(PLACEHOLDER_PAINTABLE);
        }
        if (i + 1 < size) {
          np.add(paintable[i + 1]);
        } else {
          np.add(PLACEHOLDER_PAINTABLE);
        }
        if (i + 2 < size) {
          np.add(paintable[i + 2]);
        } else {
          np.add(PLACEHOLDER_PAINTABLE);
        }
      }
      paintable = (Paintable[]) np.toArray(new Paintable[np.size()]);
    }
    //Comic Books are like Booklets, except that printing order prints the pages in order on each side of the sheet
    else if (print_mode == PRINT_COMICBOOK4) {
      setRows(2);
      setColumns(2);
    } else if (print_mode == PRINT_COMICBOOK6) {
      // Six panels are laid out as 3 rows by 2 columns on a portrait page, and as 2 rows by 3
      // columns otherwise.
      if (orientation == PageFormat.PORTRAIT) {
        setRows(3);
        setColumns(2);
      } else {
        setRows(2);
        setColumns(3);
      }
    }
    //3x3 grid for trading cards
    else if (print_mode == PRINT_TRADINGCARDS) {
      setRows(3);
      setColumns(3);
    } else if (print_mode == PRINT_THUMBNAILS) {
      // Twelve thumbnails are laid out as 4 rows by 3 columns in portrait, and as 3 rows by 4
      // columns otherwise.
      if (orientation == PageFormat.PORTRAIT) {
        setRows(4);
        setColumns(3);
      } else {
        setRows(3);
        setColumns(4);
      }
    }
  }


  /**
   * Resets the mode to normal with orientation 0, which is landscape. The early return in
   * setPrintMode means rows and columns are reset only if this instance had already moved away
   * from normal or landscape.
   */
  public void setPaintable(Paintable[] paintable) {
    this.paintable = paintable;
    setPrintMode(PRINT_NORMAL, 0);
  }

  public Paintable[] getPaintable() {
    return paintable;
  }

  /**
   * On the Mac the given graphics is wrapped, using a different wrapper depending on whether
   * Quartz is the renderer. Elsewhere a child copy is created.
   */
  private static Graphics2D createPrintGraphics2D(Graphics g) {
    if (OSTricks.usingMac) {
      if (OSTricks.usingQuartzRenderer) {
        return new OptimizedGraphics2D((Graphics2D) g);
      } else {
        return new Sun2DMacPrintGraphics2D((Graphics2D) g);
      }
    } else {
      // The copy is disposed of by print() once the page is laid out, and the Mac
      // wrappers draw through the given graphics.
      return (Graphics2D) g.create();
    }
  }


  /**
   * When true, print uses the page format exactly as passed and does not apply the stored margins.
   * The rasterizing path sets it so its doubled, margin-free page is kept.
   */
  boolean isTrustingMargins = false;

  protected void setTrustingMargins(boolean b) {
    this.isTrustingMargins = b;
  }

  protected boolean isTrustingMargins() {
    return isTrustingMargins;
  }

  /**
   * Filled in by the page runnable and read right after it. If a page throws, the exception is
   * only printed and print returns whatever an earlier call stored, starting with NO_SUCH_PAGE.
   */
  private int print_return = Printable.NO_SUCH_PAGE;

  /**
   * A cancelled panel ends the job in different ways by platform. On the Mac it reports that no
   * more pages exist. Elsewhere it throws PrinterAbortException, which printPaintable treats as a
   * normal end.
   */
  public int print(Graphics g, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
    if (paintable == null) {
      return Printable.NO_SUCH_PAGE;
    }
    if (feedbackMonitor != null && feedbackMonitor.isCancelled()) {
      if (OSTricks.usingMac) {
        //on Mac OS X the job is not aborted, it is ended by reporting no more pages
        return Printable.NO_SUCH_PAGE;
      } else {
        throw new PrinterAbortException();
      }
    }

    if (!isTrustingMargins) {
      resetMargins(pageFormat);
    }

    try {
      final Graphics2D printGraphics = createPrintGraphics2D(g);

      Runnable r = new Runnable() {
        public void run() {
          try {
            if (scaling) {
              print_return = print_scaling(printGraphics, pageFormat, pageIndex);
            } else {
              print_return = print_no_scaling(printGraphics, pageFormat, pageIndex);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };

      // The return value is read from print_return right after this call, so the code depends on
      // the runnable having finished when the call returns.
      MiscAWT.runInEventDispatchThread(true, r);
      // Only the copy made by createPrintGraphics2D off the Mac is disposed. The Mac wrappers draw
      // through the job's graphics.
      if (!OSTricks.usingMac) {
        printGraphics.dispose();
      }
    } catch (Exception e1) {
      e1.printStackTrace();
    }

    return print_return;

  }

  /**
   * Fits each item into its own grid cell, centered and scaled to fit. In normal mode it is
   * rotated 90 degrees when its shape does not match the cell. The cell is advanced after each
   * item is drawn.
   */
  private int print_no_scaling(Graphics printGraphics, PageFormat pageFormat, int pageIndex) {
    if (paintable == null) {
      return Printable.NO_SUCH_PAGE;
    }

    int printablesPerPage = rows * columns;
    // The 2-point inset is dropped for comic layouts so the panel borders drawn below touch.
    double cellpadding = 2;
    if (getPrintMode() == PRINT_COMICBOOK4 || getPrintMode() == PRINT_COMICBOOK6) {
      cellpadding = 0;
    }
    // For example, a 576-point-wide imageable area with 3 columns gives cells 576/3 − 1 = 191
    // points wide.
    double cellwidth = (pageFormat.getImageableWidth() / (columns * 1.0)) - 1;
    double cellheight = (pageFormat.getImageableHeight() / (rows * 1.0)) - 1;

    int  currow = 0,
            curcol = 0;

    // Cells shrink to the aspect ratio of the largest width and largest height across the whole
    // array, not just this page. For example, cells of 287×371 with a maximum of 400×300 give a
    // ratio of min(0.7175, 1.237), which makes the cells 287×215.25.
    if (isCollapseSpace()) {
      //determine the largest object's width and height, and then shrink all the cellwidth and cell height to that dimension
      double maxwidth = 0;
      double maxheight = 0;
      for (int i = 0; i < paintable.length; i++) {
        if (paintable[i].getWidth() > maxwidth) {
          maxwidth = paintable[i].getWidth();
        }
        if (paintable[i].getHeight() > maxheight) {
          maxheight = paintable[i].getHeight();
        }
      }

      //figure out the scale to get the images to fit in the cell
      double cellratio = Math.min(cellwidth / maxwidth, cellheight / maxheight);
      //set the new cell width and cellheight
      cellwidth = maxwidth * cellratio;
      cellheight = maxheight * cellratio;
    }

    double ix = pageFormat.getImageableX();
    double iy = pageFormat.getImageableY();
    Paper paper = pageFormat.getPaper();
    // In landscape the horizontal start is taken from the paper's bottom margin instead of the
    // format's imageable X.
    if (orientation == PageFormat.LANDSCAPE) {
      double mbottom = (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
      ix = mbottom;
    }

    // For example, with 9 items and 4 per page, pages 0 to 2 exist, and page 3 starts at 12, which
    // is 9 or more, so it reports no page.
    if ((pageIndex * printablesPerPage) >= paintable.length) {
      return Printable.NO_SUCH_PAGE;
    } else {
      Graphics2D g = (Graphics2D) printGraphics.create();

      if (PreferenceManager.roaming.getBoolean("print.highestRes", false)) {
        g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
      }

      g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
      g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);


      //uncache and then recache all the paintables
      List toRecache = new ArrayList();

      int intialpaintable = (pageIndex * printablesPerPage);
      for (int i = intialpaintable; i < intialpaintable + printablesPerPage && i < paintable.length; i++) {

        if (feedbackMonitor != null) {
          if (feedbackMonitor.isCancelled()) {
            throw new UserCancelledException();
          }
          // Progress only moves forward, so a page the job prints again does not move the bar
          // back.
          if (i >= feedbackMonitor.getProgress()) {
            feedbackMonitor.setProgress(i);
          }
        }

        double cx = ix + (curcol * cellwidth);
        double cy = iy + (currow * cellheight);
        Paintable p = paintable[i];

        // Cached components are uncached while they print and cached again after the page, but
        // only if they were cached before.
        if (p instanceof VisualComponent) {
          VisualComponent comp = (VisualComponent) p;
          if (comp.isCached()) {
            toRecache.add(comp);
          }
          comp.uncache();
        }

        Rectangle2D bounds;
        boolean useUpperLeft;
        // Items with their own bounds are painted in those coordinates. The others are treated as
        // starting at the origin with their own width and height.
        if (p instanceof HasBounds) {
          bounds = ((HasBounds) p).getBounds();
          useUpperLeft = false;
        } else {
          useUpperLeft = true;
          bounds = new Rectangle(0, 0, p.getWidth(), p.getHeight());
        }

        // The inset moves the cell's origin and takes the same amount off its width and height, so
        // only the leading edges are padded.
        Rectangle2D cellRect = new Rectangle2D.Double(cx + cellpadding, cy + cellpadding,
                cellwidth - cellpadding, cellheight - cellpadding);

        // Items with zero width and zero height, such as the placeholder, are not drawn, but the
        // grid position below still advances past them.
        if ((bounds.getWidth() > 0) || (bounds.getHeight() > 0)) {
          AffineTransform oldTransform = g.getTransform();

          AffineTransform cellTransform = createCellTransform(bounds, cellRect, currow, curcol);

          // The cell transform is applied on top of the page transform, and the clip set next is
          // in the item's own coordinates. Both are restored before the next cell.
          AffineTransform newTransform = new AffineTransform(oldTransform);
          newTransform.concatenate(cellTransform);
          g.setTransform(newTransform);
          Shape oldClip = g.getClip();
          g.clip(bounds);
          p.paint(g, useUpperLeft);
          g.setClip(oldClip);
          g.setTransform(oldTransform);

        } else {
          System.err.println("Ignorning paintable " + p);
        }


        // Comic panels get a 2-point black border around the cell rectangle.
        if (getPrintMode() == PRINT_COMICBOOK4 || getPrintMode() == PRINT_COMICBOOK6) {
          g.setColor(Color.black);
          g.setStroke(new BasicStroke(2));
          int x = (int) cellRect.getX();
          int y = (int) cellRect.getX();
          int width = (int) cellRect.getWidth();
          int height = (int) cellRect.getHeight();
          g.draw(cellRect);
        }

        //only use as much of the grid as necessary
        if (rows > 1 || columns > 1) {
          curcol++;
          if (curcol >= columns) {
            curcol = 0;
            currow++;
          }

          if (currow >= rows) {
            currow = 0;
          }
        }
      }

      Iterator iter = toRecache.iterator();
      while (iter.hasNext()) {
        VisualComponent c = (VisualComponent) iter.next();
        c.cache();
      }

      g.dispose();

      return Printable.PAGE_EXISTS;
    }
  }

  /**
   * Built so that a point goes through the print-mode rotation first, then the fit into the cell,
   * then the optional 90-degree turn, because each later concatenation applies before the earlier
   * ones.
   */
  private AffineTransform createCellTransform(Rectangle2D objectBounds, Rectangle2D cellBounds,
                                              int currow, int curcol) {
    AffineTransform cellTransform = new AffineTransform();

    // The center is taken before the rotated branch swaps the cell's dimensions, so the fitted
    // item stays centered on the real cell.
    double centerX = cellBounds.getCenterX();
    double centerY = cellBounds.getCenterY();


    if (getPrintMode() == PRINT_NORMAL) {
      boolean isObjectLandscape = objectBounds.getHeight() < objectBounds.getWidth();
      boolean isCellLandscape = cellBounds.getHeight() < cellBounds.getWidth();

      // For example, a 400×300 item in a 200×300 cell does not match. After the turn, the swapped
      // 300×200 cell gives a scale of min(0.75, 0.667) = 0.667, which makes the item 266.7×200.
      if (isObjectLandscape != isCellLandscape) {
        // rotate 90 degrees so the object's orientation matches the cell
        int rotateDir = 1;

        // The turn goes the opposite way on the Mac.
        if (OSTricks.usingMac) {
          rotateDir = isCellLandscape ? -1 : 1;
        } else {
          rotateDir = isCellLandscape ? 1 : -1;
        }

        AffineTransform reorient = AffineTransform.getRotateInstance((rotateDir * Math.PI / 2.d),
                cellBounds.getCenterX(),
                cellBounds.getCenterY());
        cellTransform.concatenate(reorient);

        cellBounds = new Rectangle2D.Double(cellBounds.getY(), cellBounds.getX(),
                cellBounds.getHeight(), cellBounds.getWidth());

      }
    }

    // Uniform scale, so the aspect ratio is kept and the item fits in both directions.
    double scale = Math.min(cellBounds.getWidth() / objectBounds.getWidth(),
            cellBounds.getHeight() / objectBounds.getHeight());

    double pwidth = scale * objectBounds.getWidth();
    double pheight = scale * objectBounds.getHeight();

    Rectangle2D newRect = new Rectangle2D.Double(
            centerX - pwidth * .5,
            centerY - pheight * .5,
            pwidth, pheight);

    AffineTransform resize = AffineTransformUtils.createTransform(objectBounds, newRect);
    cellTransform.concatenate(resize);

    // Applies the 180-degree flip for tent, greeting card and booklet cells, around the item's own
    // center.
    AffineTransform rotate = getCellPrintModeTransform(curcol, currow, objectBounds);
    cellTransform.concatenate(rotate);

    return cellTransform;
  }


  /**
   * The page index whose paintable is currently uncached. -1 means none yet.
   */
  int lastPrintedPageIndex = -1;

  /**
   * Places items at a fixed scale from the cell's top-left corner, with no fitting. The grid
   * position wraps before each item is placed and advances right after.
   */
  private int print_scaling(Graphics printGraphics, PageFormat pageFormat, int pageIndex) {
    if (paintable == null) {
      return Printable.NO_SUCH_PAGE;
    }

    //only the paintable of the page being printed is kept uncached,
    //so its transient print image doesn't stay in memory afterwards
    if (lastPrintedPageIndex != pageIndex) {
      //last page is cached again
      if (lastPrintedPageIndex >= 0) {
        // The job may call print more than once for the same page, so the uncache and cache swap
        // only happens when the index changes. The page index is used directly as the paintable
        // index.
        if (paintable[lastPrintedPageIndex] instanceof Cacheable) {
          ((Cacheable) paintable[lastPrintedPageIndex]).cache();
        }
      }

      lastPrintedPageIndex = pageIndex;

      if (pageIndex < paintable.length) {
        if (paintable[pageIndex] instanceof Cacheable) {
          ((Cacheable) paintable[pageIndex]).uncache();
        }
      }

    }

    int printablesPerPage = rows * columns;
    double cellpadding = 5;
    // For example, 576 points across 2 columns with a padding of 5 gives (576 − 10 − 5) / 2 =
    // 280.5. The offsets use no padding, so the padding only shrinks the cells.
    double cellwidth = ((pageFormat.getImageableWidth() - ((columns - 1) * cellpadding * 2) - cellpadding) / columns);
    double cellheight = ((pageFormat.getImageableHeight() - ((rows - 1) * cellpadding * 2) - cellpadding) / rows);


    double printscale = scale;
    double celloffsetx = 0;
    double celloffsety = 0;
    int currow = 0, curcol = 0;

    if ((pageIndex * printablesPerPage) >= paintable.length) {
      return Printable.NO_SUCH_PAGE;
    } else {
      Graphics2D g = (Graphics2D) printGraphics.create();

      if (PreferenceManager.roaming.getBoolean("print.highestRes", false)) {
        g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
      }

      g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
      g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);


      //recache the paintables that were cached
      List toRecache = new ArrayList();

      int intialpaintable = (pageIndex * printablesPerPage);
      for (int i = intialpaintable; i < intialpaintable + printablesPerPage && i < paintable.length; i++) {

        if (feedbackMonitor != null) {
          if (feedbackMonitor.isCancelled()) {
            throw new UserCancelledException();
          }
          if (i >= feedbackMonitor.getProgress()) {
            feedbackMonitor.setProgress(i);
          }
        }


        // Only items that were already cached are cached again after the page. Uncaching here is
        // handled by the page-index swap above.
        if (paintable[i] instanceof VisualComponent && ((VisualComponent) paintable[i]).isCached()) {
          toRecache.add(paintable[i]);
        }


        AffineTransform oldt = g.getTransform();

        Paper paper = pageFormat.getPaper();

        AffineTransform at;

        // Landscape starts from the paper's bottom margin. Portrait uses the format's imageable
        // origin.
        if (orientation == PageFormat.LANDSCAPE) {
          float mright = (float) (paper.getWidth() - paper.getImageableWidth() -
                  paper.getImageableX());
          float mbottom = (float) (paper.getHeight() - paper.getImageableHeight() -
                  paper.getImageableY());

          at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());
        } else {
          at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(), pageFormat.getImageableY());
        }

        double offx = 0;
        double offy = 0;
        // Wraps before placing, then advances. curcol is one past the placed cell afterwards,
        // which is why the print-mode rotation below uses curcol − 1.
        if (rows > 1 || columns > 1) {
          if (currow >= rows) {
            currow = 0;
          }
          if (curcol >= columns) {
            curcol = 0;
            currow++;
          }

          offx = (cellwidth * curcol) + (celloffsetx);
          offy = (cellheight * currow) + (celloffsety);
          at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
          curcol++;
        }

        // A VisualCanvas is also scaled from its resolution to 72 points per inch. For example, a
        // scale of 0.5 at a resolution of 144 gives 0.25.
        if (printscale > 0) {
          double itemscale = printscale;
          if (paintable[i] instanceof VisualCanvas) {
            VisualCanvas vc = (VisualCanvas) paintable[i];
            double res = vc.getResolution();
            double outres = 72;
            itemscale *= outres / res;
          }

          at.concatenate(AffineTransform.getScaleInstance(itemscale, itemscale));
        }

        AffineTransform newt = new AffineTransform(oldt);
        newt.concatenate(at);
        Rectangle2D bounds = new Rectangle2D.Double(0, 0, paintable[i].getWidth(), paintable[i].getHeight());
        newt.concatenate(getCellPrintModeTransform(Math.max(curcol - 1, 0), currow, bounds));

        Shape oldClip = g.getClip();
        // Items with bounds are clipped to a rectangle of their bounds' size at the origin, in the
        // transformed coordinates.
        if (paintable[i] instanceof HasBounds) {
          HasBounds h = (HasBounds) paintable[i];
          Rectangle2D r = h.getBounds();
          g.setTransform(newt);
          g.clip(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()));
        } else {
          g.setTransform(newt);
        }

        paintable[i].paint(g, false);
        g.setTransform(oldt);
        g.setClip(oldClip);
      }

      Iterator iter = toRecache.iterator();
      while (iter.hasNext()) {
        VisualComponent c = (VisualComponent) iter.next();
        c.cache();
      }

      g.dispose();
      return Printable.PAGE_EXISTS;
    }
  }

  /**
   * Rotates only the top-row cells. For a table tent that is cell 0,0, and for greeting cards and
   * booklets it is columns 0 and 1 of row 0. Every other cell and mode gets the identity.
   */
  private AffineTransform getCellPrintModeTransform(int col, int row, Rectangle2D bounds) {
    double cx = bounds.getCenterX();
    double cy = bounds.getCenterY();

    if (getPrintMode() == PRINT_TABLETENT) {
      if (col == 0 && row == 0) {
        return AffineTransform.getRotateInstance(Math.PI, cx, cy);
      }
    } else if (getPrintMode() == PRINT_GREETINGCARD || getPrintMode() == PRINT_BOOKLET) {
      if ((col == 0 || col == 1) && (row == 0)) {
        return AffineTransform.getRotateInstance(Math.PI, cx, cy);
      }
    }

    return new AffineTransform();
  }

  /**
   * Stored margin preferences override an 18-point default on every side. The imageable size is
   * cut to whole points. For example, 612×792 paper with 18-point margins becomes 576×756 at
   * (18,18).
   */
  private static void resetMargins(PageFormat pageFormat) {
    Paper paper = pageFormat.getPaper();

    float defaultLeftMargin = (float) paper.getImageableX();
    float defaultTopMargin = (float) paper.getImageableY();
    float defaultRightMargin = (float) (paper.getWidth() - paper.getImageableWidth() -
            paper.getImageableX());
    float defaultBottomMargin = (float) (paper.getHeight() - paper.getImageableHeight() -
            paper.getImageableY());
    boolean printFull = true;

    if (printFull) {
      defaultTopMargin = defaultLeftMargin = defaultRightMargin = defaultBottomMargin = PRINT_FULL_MARGIN;
    }

    float leftMargin = PreferenceManager.roaming.getFloat(MARGIN_LEFT, defaultLeftMargin);
    float topMargin = PreferenceManager.roaming.getFloat(MARGIN_TOP, defaultTopMargin);
    float rightMargin = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, defaultRightMargin);
    float bottomMargin = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, defaultBottomMargin);

    int imageableWidth = (int) (paper.getWidth() - rightMargin - leftMargin);
    int imageableHeight = (int) (paper.getHeight() - bottomMargin - topMargin);

    // The paper is set back on the format so the new imageable area takes effect.
    paper.setImageableArea(leftMargin, topMargin, imageableWidth, imageableHeight);
    pageFormat.setPaper(paper);

  }


  /**
   * Builds an instance from the stored preferences. Scale-to-fit-page turns off fixed scaling, so
   * items are fitted into cells by print_no_scaling instead.
   */
  private static Print getNormalPrintInstance(Paintable[] paintable, PageFormat pageFormat) {

    Print p = new Print(paintable);

    //scaling is used unless it is turned off or scale to fit page is selected
    boolean useScaling = PreferenceManager.roaming.getBoolean(SCALING, true) &&
            !(PreferenceManager.roaming.getBoolean(SCALETOFITPAGE, false));

    // With no stored scale, the first item is fitted to the page and that scale is used for every
    // item.
    p.setScaling(useScaling);

    if (useScaling) {
      float scale = PreferenceManager.roaming.getFloat(SCALE, -1);
      //no stored scale: fit the first paintable to the page
      if (scale <= 0 && paintable.length > 0) {
        // For example, a 540×756 imageable area and a 1080×810 first item give min(0.5, 0.933) =
        // 0.5. With an empty array the scale stays -1, and print_scaling then skips scaling.
        double pwidth = pageFormat.getImageableWidth();
        double pheight = pageFormat.getImageableHeight();
        double ratiox = pwidth / paintable[0].getWidth();
        double ratioy = pheight / paintable[0].getHeight();
        scale = (float) Math.min(ratiox, ratioy);
      }

      p.setScale(scale);
    }

    // The orientation is set before the mode, so a stored normal mode with the same orientation
    // takes the early return and leaves the 1×1 grid.
    p.setOrientation(pageFormat.getOrientation());
    p.setPrintMode(PreferenceManager.roaming.getInt(PRINT_MODE, PRINT_NORMAL),
            pageFormat.getOrientation());

    p.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, false));


    return p;
  }


  /**
   * Draws each page of a normal instance into an image twice the imageable size, then returns an
   * instance that prints those images one per page. Returns null if any page fails, after checking
   * its images back in.
   */
  private static Print getRasterizedPrintInstance(Paintable[] paintable, PageFormat pageFormat, FeedbackPanel feedbackMonitor) {

    // Works on a clone so the job's own format keeps its real paper size and margins.
    PageFormat targetFormat = (PageFormat) pageFormat.clone();

    Paper targetPaper = targetFormat.getPaper();

    double targetWidth = 2 * targetPaper.getImageableWidth();
    double targetHeight = 2 * targetPaper.getImageableHeight();

    //make the paper twice the size
    targetPaper.setSize(targetWidth, targetHeight);
    targetPaper.setImageableArea(0, 0, targetWidth, targetHeight);
    targetFormat.setPaper(targetPaper);

    Print normalPrint = getNormalPrintInstance(paintable, targetFormat);
    // Trusting the margins stops print from applying the stored margins to the doubled,
    // margin-free page.
    normalPrint.setTrustingMargins(true);
    // A panel that is already cancelled throws here, outside the try below, so the exception
    // reaches printPaintable.
    normalPrint.setFeedbackMonitor(feedbackMonitor);

    if (normalPrint.isScaling()) {
      // The doubled page needs a doubled fixed scale to keep items the same size relative to it.
      normalPrint.setScale(2 * normalPrint.getScale());
    }

    //now rasterize these pages one by one
    ArrayList pages = new ArrayList();
    try {
      int currentPage = 0;
      int response = Printable.PAGE_EXISTS;
      // Stops at the first page that does not exist, or when the panel is cancelled. Each pass
      // checks out a page-sized image.
      while (response == Printable.PAGE_EXISTS && (feedbackMonitor == null || !feedbackMonitor.isCancelled())) {
        BufferedImage b = ImageUtilities.checkoutImage((int) targetFormat.getWidth(),
                (int) targetFormat.getHeight());

        Graphics2D g = b.createGraphics();
        response = normalPrint.print(g, targetFormat, currentPage);
        g.dispose();

        // The image drawn for the page that did not exist is returned to the pool straight away.
        if (response == Printable.PAGE_EXISTS) {
          BufferedImagePaintable bip = new BufferedImagePaintable(b);
          pages.add(bip);
        } else {
          ImageUtilities.checkinImage(b);
        }
        currentPage++;
      }
    } catch (Exception e) {
      // Images already collected are checked in, and null tells printPaintable to print nothing.
      ErrorManager.println(e);
      for (int i = 0; i < pages.size(); i++) {
        ImageUtilities.checkinImage(((BufferedImagePaintable) pages.get(i)).getBufferedImage());
      }
      //no print job
      return null;
    }

    BufferedImagePaintable[] newPaintables =
            (BufferedImagePaintable[]) pages.toArray(new BufferedImagePaintable[pages.size()]);
    Print realPrint = new Print(newPaintables);
    // Normal mode with scaling off fits each page image onto one physical page through
    // print_no_scaling.
    realPrint.setPrintMode(Print.PRINT_NORMAL, pageFormat.getOrientation());
    realPrint.setScaling(false);

    return realPrint;
  }


  /**
   * Removes every key in the print.pageformat family except those ending in ".dialog", so the
   * defaults apply on the next print.
   */
  public static void resetPrefs() {
    Properties props = PreferenceManager.roaming.getFamily("print.pageformat");
    for (Enumeration e = props.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      if (!key.endsWith(".dialog")) {
        PreferenceManager.roaming.remove(key);
      }
    }
  }

  /**
   * Writes the page format and paper geometry to standard output.
   */
  private static void outPageFormatProperties(PageFormat pageFormat) {
    System.out.println("**********Page Properties**********");
    System.out.println("pageFormat.getWidth()=" + pageFormat.getWidth());
    System.out.println("pageFormat.getHeight()=" + pageFormat.getHeight());
    System.out.println("pageFormat.getImageableWidth()=" + pageFormat.getImageableWidth());
    System.out.println("pageFormat.getImageableHeight()=" + pageFormat.getImageableHeight());
    System.out.println("pageFormat.getImageableX()=" + pageFormat.getImageableX());
    System.out.println("pageFormat.getImageableY()=" + pageFormat.getImageableY());
    System.out.println("pageFormat.getOrientation()=" + pageFormat.getOrientation());

    System.out.print("pageFormat.getMatrix()=");
    double[] m = pageFormat.getMatrix();
    for (int i = 0; i < m.length; i++) {
      System.out.print(m[i] + " ");
    }
    System.out.println();


    Paper paper = pageFormat.getPaper();
    System.out.println("paper.getWidth()=" + paper.getWidth());
    System.out.println("paper.getHeight()=" + paper.getHeight());
    System.out.println("paper.getImageableWidth()=" + paper.getImageableWidth());
    System.out.println("paper.getImageableHeight()=" + paper.getImageableHeight());
    System.out.println("paper.getImageableX()=" + paper.getImageableX());
    System.out.println("paper.getImageableY()=" + paper.getImageableY());
  }

}
