package com.t4l.mac;

import com.obberex.graphics.OptimizedGraphics2D;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Enumeration;
import java.util.Hashtable;

/**A <code>Printable</code> that wraps another <code>Printable</code> and, when printing on a Mac,
 * hands it a substitute Graphics2D that works around problems with drawing images.
 * <BR><BR>To use it, wrap the true <code>Printable</code>: <code>printable = new MacProxyPrintable(client);</code>.
 * Wrapping a <code>MacProxyPrintable</code> again does not add another layer of proxy.
 * Then call printable.print(Graphics, PageFormat, int).*/
public class MacProxyPrintable implements Printable {
    Printable proxy;
    /**
     * Image cache filled by MacPrintGraphics2D.fill(); it is shared with the MacProxyPrintable
     * this one was built from, if any.
     */
    Hashtable resources = new Hashtable();
    public static final float javaVersion = SystemConfiguration.getJavaVersion();

    /**Returns true if<br>
     * <pre>OSTricks.usingMac && !OSTricks.usingOSX103 && OSTricks.usingQuartzRenderer</pre><br>
     * and the underlying graphics class name looks like a printing graphics.*/
    private static boolean isMacPrinting(Graphics g) {
        // Unlike MacPrintGraphics2D.isMac14Printing, this excludes OSTricks.usingOSX103 and
        // doesn't check the Java version.
        if(!OSTricks.usingMac || OSTricks.usingOSX103 || !OSTricks.usingQuartzRenderer) return false;
        while(g instanceof OptimizedGraphics2D) g = ((OptimizedGraphics2D)g).g;
        String s = g.getClass().getName();
        return s.toLowerCase().indexOf("apple") != -1 || s.toLowerCase().indexOf("print")!=-1;
    }
    
    /**Creates a proxy that wraps around the provided printable.
     * @param p Can be a MacProxyPrintable or any other printable object*/
    public MacProxyPrintable(Printable p) {
        // Unwraps instead of nesting and reuses the inner image cache; the peek table isn't
        // carried over.
        if(p instanceof com.t4l.mac.MacProxyPrintable) {
            com.t4l.mac.MacProxyPrintable mpp = (com.t4l.mac.MacProxyPrintable) p;
            this.resources = mpp.resources;
            this.proxy = mpp.proxy;
        } else {
            this.proxy = p;
        }
    }
    
    /**Key for a cached peek graphics, by page format and page number. */
    class PeekKey {
        PageFormat f; int pageNumber;
        public PeekKey(PageFormat f, int pageNumber) {
            this.f = f; this.pageNumber = pageNumber;
        }
        public boolean equals(Object obj) {
            if(!(obj instanceof PeekKey)) return false;
            PeekKey p = (PeekKey) obj;
            if(p.pageNumber != pageNumber) return false;
            if(!p.f.equals(f)) return false;
            return true;
        }
        public int hashCode() {
            // Hashes by page number only; equals also compares the page format.
            return pageNumber;
        }
    }
        
    /**Peek graphics per page; a page is only stored if its print() returned Printable.PAGE_EXISTS.
     */
    Hashtable peekTable = new Hashtable();
    
    /**
     * Releases the images held by every cached peek graphics when this object is collected.
     */
    protected void finalize() {
        Enumeration e = peekTable.keys();
        while(e.hasMoreElements()) {
            Object key = e.nextElement();
            MacPeekGraphics2D p = (MacPeekGraphics2D) peekTable.get(key);
            p.releaseImages();
        }
    }
    
    /**If true, pages are first printed to a MacPeekGraphics2D and then printed through a
     * MacRasterizeGraphics2D; otherwise a MacPrintGraphics2D is used.*/public static boolean rasterize = true;

    int lastPagePrinted = -1;

    /**Will perform the operation as specified by <code>Printable.print(Graphics, pageFormat, page)</code>
     * from the proxied object, but on a Mac the Graphics is altered to avoid image printing problems.  */
    public int print(Graphics g, PageFormat f, int page) throws PrinterException {
        int i;
        if(MacProxyPrintable.isMacPrinting(g)) {
            if(lastPagePrinted != page) {
            }
            if(rasterize) {
                Object key = new PeekKey(f, page);
                MacPeekGraphics2D peek = (MacPeekGraphics2D)peekTable.get(key);
                if(peek == null) {
                    //create it...
                    peek = new MacPeekGraphics2D();
                    // The first time a page is seen, the wrapped printable prints it twice: once
                    // into the peek graphics, then again for real below.
                    int result = proxy.print(peek, f, page);
                    peek.dispose();
                    // A page that doesn't report PAGE_EXISTS isn't cached, so it is peeked again
                    // on the next call.
                    if(result == Printable.PAGE_EXISTS) peekTable.put(key, peek);
                }
                MacRasterizeGraphics2D rasterizeG = new MacRasterizeGraphics2D((Graphics2D)g, peek);
                i = proxy.print(rasterizeG, f, page); //performed even if there is no peek data for the page
                rasterizeG.finish();
                rasterizeG.dispose();
            } else {
                MacPrintGraphics2D g2 = new MacPrintGraphics2D((Graphics2D)g, this);
                i = proxy.print(g2, f, page);

                // Cached images are dropped only when the same page is printed twice in a row,
                // because lastPagePrinted still holds the previous call's page here.
                if(lastPagePrinted == page) {
                    Enumeration e = resources.keys();
                    while(e.hasMoreElements()) {
                        Object key = e.nextElement();
                        BufferedImage bi = (BufferedImage)resources.get(key);
                        bi.flush();
                        resources.remove(key);
                    }
                }
            }
        } else {
            i = proxy.print(g, f, page);
        }
        // Updated on every path, including printing that isn't on a Mac.
        lastPagePrinted = page;
        return i;
    }
}
