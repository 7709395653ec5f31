/*
 * Pools scratch BufferedImages keyed by width, height and type: checkoutImage hands out a pooled
 * image or creates one, and checkinImage returns it to imageTable, where each key maps to one
 * image or to a Vector of them. A cleaner Runnable given to ActionManager drops entries whose key
 * time is older than LIFETIME. suspend and resume bracket periods during which check-ins are held
 * on a stack and pooled only when the outermost resume runs. Debugger masks switch on uncached
 * creation, or printing of creation points and check-in traces.
 */
package com.t4l.image;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ImageFactory is a factory class for generating temporary images.
 * <p>
 * This class caches images so that they can be reused: images are handed
 * out with checkoutImage and returned with checkinImage.
 */
public class ImageFactory {
    /**
     * Age in milliseconds after which the cleaner removes a pooled entry.
     */
    public static long LIFETIME = 5000L;

    /**
     * Maps an ImageKey to either a single BufferedImage or a Vector of them; a Vector emptied by
     * checkouts stays in the table.
     */
    Hashtable imageTable = new Hashtable();

	/**
	 * Counts how often each stack trace has reached a creation point; it is created when the first
	 * such point is logged.
	 */
	private static Hashtable checkoutTraces;

    public ImageFactory() {
        Runnable cleaner = new Runnable() {
            public void run() {
                long t = System.currentTimeMillis();
                Enumeration e = imageTable.keys();

                while (e.hasMoreElements()) {
                    Object key = e.nextElement();

                    if (key instanceof com.t4l.image.ImageUtilities.ImageKey) {
                        long storedTime = (
                                (com.t4l.image.ImageUtilities.ImageKey) key).time;

                        // Only the key's time is compared, so the whole entry, whether a single
                        // image or a Vector, is removed at once.
                        if ((t - storedTime) > LIFETIME)
                            imageTable.remove(key);
                    }
                }
            }
        };
        ActionManager.scheduleTimedRunnable(cleaner, 500L);
    }

    private static boolean shutdownCheckoutImage = false;
    private static boolean imageOutput = false;

    static {
		// keeps the debugging flags in sync with the Debugger's masks
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				imageOutput = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
				shutdownCheckoutImage = Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK);
			}
		});
    }
    
    /**
     * Retrieves an image of the given size with the type TYPE_INT_ARGB.
     */
    public BufferedImage checkoutImage(int w, int h) {
        return checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
    }

    /**
     * Retrieves an image of the given size and type.
     */
    public BufferedImage checkoutImage(int w, int h, int type) {
        return checkoutImage(w, h, type, false);
    }
    
    private int ctr;
    private Stack suspendedImages;
    
    /**
     * Tries, in order, the single pooled image (removing its key), then the first image of a
     * non-empty Vector, and otherwise creates a new image. creationPoint records which of the six
     * creation branches ran, with -1 meaning a pooled image was reused. With clear set, every
     * pixel becomes fully transparent, since reused images keep their old contents.
     */
    public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
    	try {
	    	// With this debug mask set, every call creates an uncached image, and checkinImage
	    	// discards returned ones.
	    	if (shutdownCheckoutImage) {
	            return ImageUtilities.createBufferedImage(w, h, type, true);
	    	}
	        	
	        ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(w, h, type);
	        synchronized (this) {
		        BufferedImage ret = null;
	
		        Object obj = imageTable.get(key);
	
				int creationPoint = -1;

		        if (obj == null) {
					if (ImageUtilities.compatibleImageTable == null) {
						creationPoint = 0;
						ret = ImageUtilities.createBufferedImage(w, h, type, true);
					} else {
						Integer transparencyValue = (Integer)ImageUtilities.compatibleImageTable.get(new Integer(type));
						// createBufferedImage is used when the type has no transparency entry, on
						// Linux or on Windows 2000; otherwise the graphics configuration builds
						// a compatible image.
						if (transparencyValue == null || OSTricks.usingLinux || OSTricks.getOS() == OSTricks.WIN_2000) {
							ret = ImageUtilities.createBufferedImage(w, h, type, true);
							creationPoint = 1;
						}
						// This branch is reached only when transparencyValue is non-null and the
						// OS is neither Linux nor Windows 2000, so unboxing it cannot meet null.
						if (ret == null && !OSTricks.usingLinux) {
							creationPoint = 2;
						   	ret = ImageUtilities.gc.createCompatibleImage(w, h, transparencyValue.intValue());
						}
					}
		        }
	
		        if (ret == null && obj instanceof BufferedImage) {
		            ret = (BufferedImage) obj;
		            imageTable.remove(key);
		        } else if (obj instanceof Vector) {
		            Vector c = (Vector) obj;
		            // An empty Vector is left behind once its last image has been handed out; it
		            // is then handled like a missing entry.
		            if (c.size() == 0) {
						if (ImageUtilities.compatibleImageTable == null) {
							creationPoint = 3;
							ret = ImageUtilities.createBufferedImage(w, h, type, true);
						} else {
							Integer transparencyValue = (Integer)ImageUtilities.compatibleImageTable.get(new Integer(type));
							if (ret == null && (transparencyValue == null || OSTricks.usingLinux || OSTricks.getOS() == OSTricks.WIN_2000)) {
								creationPoint = 4;
								ret = ImageUtilities.createBufferedImage(w, h, type, true);
							}
							if (ret == null && !OSTricks.usingLinux) {
						   		ret = ImageUtilities.gc.createCompatibleImage(w, h, transparencyValue.intValue());
						   		creationPoint = 5;
						   }
						}
		            }
		            if (ret == null) {
		                ret = (BufferedImage) c.remove(0);
		            }
		        }
		        
		        ImageUtilities.prepImageForTiger(ret, false);
		        
				if (ret != null && clear) {
				    Graphics2D g = ret.createGraphics();
					g.setComposite(AlphaComposite.Clear);
					g.fill(new Rectangle(0, 0, ret.getWidth(), ret.getHeight()));
	            	g.dispose();
				}
				
				ImageUtilities.prepImageForTiger(ret, false);
			
				if (creationPoint != -1 && imageOutput) {
					if (checkoutTraces == null)
						checkoutTraces = new Hashtable();
					
					System.out.println("\t...checkoutImage called at point "+creationPoint+" for "+w+"x"+h+" type="+type);
					
					String s = ErrorManager.getStackTrace();
					Integer i = (Integer)checkoutTraces.get(s);

					// Each trace is counted up to 20; the call that finds a count of 20 prints the
					// trace and removes it, so counting restarts. For example, the 21st identical
					// trace prints and the 22nd counts as 1.
					if (i != null && i.intValue() >= 20) {
						System.err.println("This stack trace has occurred 20 times now:\n"+s);
						checkoutTraces.remove(s);
					} else {
						int k = 0;
						if (i != null) {
							k = i.intValue();
						}
						checkoutTraces.put(s, new Integer(k+1));
					}
				}
				
				if (ret instanceof MutableBufferedImage) {
					MutableBufferedImage m = (MutableBufferedImage)ret;
					// Resets the check-in traces so a later double check-in reports only the
					// traces recorded since this checkout.
					m.setProperty("t4l.checkInTraces", null);
				}
		        
		        return ret;
	        }
	    } catch(OutOfMemoryError e) {
	        System.err.println("requested image size: width = " + w
	        	+ ", height = " + h);
	        ErrorManager.printOnce(new RuntimeException("Stack Trace"));
	        throw e;
	    }
    }

    /**
     * Calls nest: each suspend increments ctr and must be matched by a resume. The stack is
     * created here, so checkinImage pushes only after a suspend.
     */
    public synchronized void suspend() {
    	if (suspendedImages == null)
    		suspendedImages = new Stack();
    	ctr++;
    }
    
    public synchronized void resume() {
    	ctr--;
    	if (ctr < 0)
    		ctr = 0;
    	
    	// Only the outermost resume releases the held images; checkinImage then sees ctr at 0 and
    	// pools each one, and the reentrant lock lets its synchronized blocks run inside this
    	// method.
    	if (ctr == 0) {
    		while(suspendedImages != null && suspendedImages.size() > 0) {
    			checkinImage((BufferedImage)suspendedImages.pop());
    		}
    	}
    }
    
    public boolean isSuspended() {
    	return ctr > 0;
    }

	static Color blankColor = new Color(0,0,0,0);
	/**
	 * On Mac OS X 10.4 or later, draws the top-left pixel with a fully transparent color; on other
	 * systems it does nothing.
	 */
	public static void fixTigerImage(BufferedImage image) {
		// on Mac OS X 10.4 and later paints one transparent pixel into the image
		if (OSTricks.usingMac) {
			if (OSTricks.getOS() >= OSTricks.MAC_10_4) {
				Graphics2D g = image.createGraphics();
				g.setClip(null);
				g.setColor(blankColor);
				g.fillRect(0, 0, 1, 1);
				g.dispose();
			}
		}
	}

    public void checkinImage(BufferedImage image) {
        if (image == null) return;

		// records check-in stack traces so repeated check-ins of a MutableBufferedImage can be reported
		if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK)) {
			if (image instanceof MutableBufferedImage) {
				String s = ErrorManager.getStackTrace();
				
				MutableBufferedImage m = (MutableBufferedImage)image;

				Vector v = (Vector)m.getProperty("t4l.checkInTraces");

				if (v == null) {
					v = new Vector();
					m.setProperty("t4l.checkInTraces", v);
				}
				
				v.add(s);
			}
		}

        fixTigerImage(image);

        image.flush();

		// Suspension is checked before the shutdown mask, so held images are only dropped if that
		// mask is set when resume checks them in.
		synchronized (this) {
			if (ctr > 0) {
				suspendedImages.push(image);
				return;
			}
		}
		
		if (shutdownCheckoutImage) return;

        ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(image);

        synchronized (this) {
            Object obj = imageTable.get(key);
            if (obj == null) {
                imageTable.put(key, image);
            } else {
                Vector v;
                // A second check-in under a key turns the single image into a Vector. If it is the
                // same image, it is reported as a repeated check-in and the Vector holds it once.
                if (obj instanceof BufferedImage) {
                    v = new Vector();
                    if (obj == image) {
						if (image instanceof MutableBufferedImage) {
							MutableBufferedImage m = (MutableBufferedImage)image;
							Vector v2 = (Vector)m.getProperty("t4l.checkInTraces");
							
							if (v2 == null) {
								Thread.dumpStack();
							} else {
								System.err.println(v2);
							}
						} else {
							Thread.dumpStack();
						}
                    } else {
                        v.add(obj);
                    }
                    v.add(image);
                } else {
                    v = (Vector) obj;
                    // A repeated check-in is not added again; it is reported with the recorded
                    // traces, or with a stack dump when none were recorded.
                    if (!v.contains(image)) {
                        v.add(image);
                    } else {
                        System.err.println("warning: repeated check in "+image);

						if (image instanceof MutableBufferedImage) {
							MutableBufferedImage m = (MutableBufferedImage)image;
							Vector v2 = (Vector)m.getProperty("t4l.checkInTraces");
							
							if (v2 == null) {
								Thread.dumpStack();
							} else {
								System.err.println(v2);
							}
						} else {
							Thread.dumpStack();
						}
                    }
                }
                
                imageTable.put(key, v);
            }
        }
    }
}
