/*
 * Keeps the painting brushes in one static place: four fixed brush constants plus a lazily filled
 * table of eleven named brushes, all of them VisualBrush instances loaded from snippet resources
 * next to this class. The static initializer first fills the table through
 * MiscAWT.runInEventDispatchThread and then builds the constants. getBrushes goes through
 * initialize, so callers get the table whether or not loading has already run. makeMask is a
 * separate pixel helper that turns an image's alpha into an inverted black mask.
 */
package com.t4l.raster.paint;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Hashtable;

public class Brushes {
    /**
     * Stays null until initialize runs; the null check in initialize relies on this to load the
     * table only once.
     */
    static Hashtable brushTable = null;
    
    public static final AbstractBrush ROUND_BRUSH;
    public static final AbstractBrush SQUARE_BRUSH;
    public static final AbstractBrush SLANTL_BRUSH;
    public static final AbstractBrush SLANTR_BRUSH;
    
    
    /**
     * Name of the brush used by default.
     */
    public static String DEFAULT_BRUSH = "a.00round3d.snippet";
    public static float DEFAULT_SOFTNESS = 0.02f;
    
    static {
        // Load the brush table on the event dispatch thread
        MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
            public void run() {
                initialize();
            }
        });
        
        // These constants are separate objects from the table entries with the same names, so a
        // lookup in getBrushes never returns ROUND_BRUSH itself.
        ROUND_BRUSH = new VisualBrush(Brushes.class.getResource("resources/00round3d.snippet"),
                                                  "a.00round3d.snippet", true, true,  VisualBrush.SOFTNESS_RADIAL, 0.1, -1);

        SQUARE_BRUSH = new VisualBrush(Brushes.class.getResource("resources/00square3d.snippet"),
                                                   "b.00square3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, 0.05, -1);
        
        SLANTL_BRUSH = new VisualBrush(Brushes.class.getResource("resources/00slantl3d.snippet"),
                                                   "e.00slantl3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, .07, -1);
        
        SLANTR_BRUSH = new VisualBrush(Brushes.class.getResource("resources/00slantr3d.snippet"),
                                                     "f.00slantr3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, .07, -1);
    }
    
    
    /**
     * Loads the brush table on the first call.
     */
    public static void initialize() {
        // Once the table exists, any later call returns at once, so getBrushes can call this on
        // every access.
        if (brushTable == null) {
            brushTable = new Hashtable();
            
            // Start time for the load, printed below only when debugging.
            long t = System.currentTimeMillis();
            AbstractBrush b;
            
            b = new VisualBrush(Brushes.class.getResource("resources/00bubbles3d.snippet"),
                                                "k.00bubbles3d.snippet", false, true, -1);
            // Entries are keyed by getName(); the eleven names here are all distinct, so no put
            // replaces an earlier brush.
            brushTable.put(b.getName(), b);            
                        
            b = new VisualBrush(Brushes.class.getResource("resources/00flat3d.snippet"),
                                                "c.00flat3d.snippet", true, true,  VisualBrush.SOFTNESS_MAX_RADIAL, 0.05, -1);
            brushTable.put( b.getName(), b );
            
            b = new VisualBrush(Brushes.class.getResource("resources/00round3d.snippet"),
                                                  "a.00round3d.snippet", true, true,  VisualBrush.SOFTNESS_RADIAL, 0.1, -1);
            brushTable.put( b.getName(), b );
            
            b = new VisualBrush(Brushes.class.getResource("resources/00slantl3d.snippet"),
                                                   "e.00slantl3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, .07, -1);
            brushTable.put( b.getName(), b );
        
            b = new VisualBrush(Brushes.class.getResource("resources/00slantr3d.snippet"),
                                                     "f.00slantr3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, .07, -1);
            brushTable.put( b.getName(), b );
            
            b = new VisualBrush(Brushes.class.getResource("resources/00square3d.snippet"),
                                                    "b.00square3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, 0.05, -1);
            brushTable.put( b.getName(), b );            

            b = new VisualBrush(Brushes.class.getResource("resources/00triangle3d.snippet"),
                                                    "g.00triangle3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, -1, 0.01);
            brushTable.put( b.getName(), b );            
            
            b = new VisualBrush(Brushes.class.getResource("resources/00vert3d.snippet"),
                                    "d.00vert3d.snippet", true, true, VisualBrush.SOFTNESS_MAX_RADIAL, 0.05, -1);
            brushTable.put(b.getName(), b);
            
            b = new VisualBrush(Brushes.class.getResource("resources/star.snippet"),
                    "h.star.snippet", true, false, VisualBrush.SOFTNESS_RADIAL);
            brushTable.put(b.getName(), b);
            
            b = new VisualBrush(Brushes.class.getResource("resources/star_6.snippet"),
                    "i.star_6", true, false, VisualBrush.SOFTNESS_RADIAL);
            brushTable.put(b.getName(), b);
            
            b = new VisualBrush(Brushes.class.getResource("resources/starburst.snippet"),
                    "j.starburst", true, false, VisualBrush.SOFTNESS_RADIAL);
            brushTable.put(b.getName(), b);
                                   
            if (Debugger.isDebugging()) {
                System.out.println("Brushes: "+(System.currentTimeMillis()-t));
            }
            
            // Sets the default to the key of the round brush that was just stored, so looking
            // DEFAULT_BRUSH up in the table finds an entry.
            DEFAULT_BRUSH = "a.00round3d.snippet";
        }
    }

    /**
     * Calls initialize first so the table is filled before it is returned.
     */
    public static Hashtable getBrushes() {
        initialize();
        return brushTable;
    }

    /**
     * The mask is checked out at the input's width and height, so both pixel arrays line up index
     * by index.
     */
    public static BufferedImage makeMask(BufferedImage in) {
        BufferedImage mask = ImageUtilities.checkoutImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);

        // Requires the input to be backed by a DataBufferInt; any other raster type makes this
        // cast throw a ClassCastException.
        int[] dataIn = ((DataBufferInt)in.getRaster().getDataBuffer()).getData();
        int[] dataOut = ((DataBufferInt)mask.getRaster().getDataBuffer()).getData();

        for (int i=0;i<dataIn.length;i++) {
            // The & binds looser than the shift, so this is (pixel >> 24) & 0xff, the top alpha
            // byte with any sign extension removed.
            int a = dataIn[i]>>24 & 0xff;
            // The mask keeps only an inverted alpha over black: an input alpha of 64 (0x40)
            // becomes 255-64 = 191, and fully opaque input pixels become fully transparent.
            dataOut[i] = (255-a << 24 | 0 << 16 | 0 << 8 | 0 << 0);
        }
        return mask;
    }
}
