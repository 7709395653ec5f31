/*
 * Converts paths, colors, images and points to and from text, and normalizes a path to the unit
 * square. Colors use CSS-style "rgb(r,g,b)" or "rgba(r,g,b,a)" text, images use PNG bytes in a
 * Base64 "data:" URI (or any URL when parsing), and points use "x, y" pairs. The methods are
 * static and share no state, so they can be called in any order.
 */
package com.t4l.raster.looks;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

public class LookUtils {

    public static String encodePath(GeneralPath path) {
        return MiscAWT.toString(path);
    }

    public static GeneralPath parsePath(String path) {
        // The cast throws ClassCastException if MiscAWT.inputShape returns a shape that is not a
        // GeneralPath.
        return (GeneralPath) MiscAWT.inputShape(path);
    }

    /**
     * Translates and scales a GeneralPath so that it fits precisely inside of the unit square (0,0) to (1,1)
     *
     * @param path
     * @return
     */
    public static GeneralPath normalizePath(GeneralPath path) {
        Rectangle2D newRect = new Rectangle2D.Float(0, 0, 1, 1);
        // The path's current bounds are the source rectangle that the transform maps onto the unit
        // square.
        Rectangle2D oldRect = MiscAWT.getBounds(path, null, null);
        AffineTransform st = AffineTransformUtils.createTransform(oldRect, newRect);
        return new GeneralPath(st.createTransformedShape(path));
    }

    public static String encodeColor(Color c) {
        int i = c.getRGB();
        // The top byte of getRGB is alpha, and any value below 255 picks the rgba form. For
        // example, alpha 128 becomes 128/255f, which is printed as about 0.5019608.
        if (((i >> 24) & 0xff) < 255) {
            return "rgba(" + ((i >> 16) & 0xff) + "," + ((i >> 8) & 0xff) + "," + (i & 0xff) + "," + (((i >> 24) & 0xff) / 255f) + ")";
        } else {
            return "rgb(" + ((i >> 16) & 0xff) + "," + ((i >> 8) & 0xff) + "," + (i & 0xff) + ")";
        }
    }

    public static Color parseColor(String s) {
        // If there is no '(', indexOf returns -1 and the whole string is kept, so bare "10,20,30"
        // parses the same as "rgb(10,20,30)".
        String s2 = s.substring(s.indexOf('(') + 1);
        StringTokenizer t = new StringTokenizer(s2, ",()");
        // A value of -1 marks a component that has not been read yet, so the components fill in
        // red, green, blue order.
        int red = -1;
        int green = -1;
        int blue = -1;
        float alpha = 1f;
        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            if (token.equals(",")) {
                continue;
            }
            if (red == -1) {
                try {
                    int i = Integer.parseInt(token);
                    if (i < 0 || i > 255) {
                        throw new IllegalArgumentException("The red component should be between 0 and 255.  Illegal value: " + i);
                    }
                    red = i;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("I couldn't parse the color \"" + s + "\".  When I reached \"" + token + "\" I was expecting to find an integer for the red component of this color.");
                }
            } else if (green == -1) {
                try {
                    int i = Integer.parseInt(token);
                    if (i < 0 || i > 255) {
                        throw new IllegalArgumentException("The green component should be between 0 and 255.  Illegal value: " + i);
                    }
                    green = i;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("I couldn't parse the color \"" + s + "\".  When I reached \"" + token + "\" I was expecting to find an integer for the green component of this color.");
                }
            } else if (blue == -1) {
                try {
                    int i = Integer.parseInt(token);
                    if (i < 0 || i > 255) {
                        throw new IllegalArgumentException("The blue component should be between 0 and 255.  Illegal value: " + i);
                    }
                    blue = i;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("I couldn't parse the color \"" + s + "\".  When I reached \"" + token + "\" I was expecting to find an integer for the blue component of this color.");
                }
            } else if (alpha == 1) {
                try {
                    float f = Float.parseFloat(token);
                    if (f < 0 || f > 1) {
                        throw new IllegalArgumentException("The alpha component color should be between 0.0 and 1.0.  Illegal value: " + f);
                    }
                    alpha = f;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("I couldn't parse the color \"" + s + "\".  When I reached \"" + token + "\" I was expecting to find a fraction for the alpha component of this color.");
                }
            }
        }
        // If fewer than three integers were read, a component is still -1 and the Color
        // constructor throws IllegalArgumentException. Alpha is truncated, so 0.5 gives 127.
        return new Color(red, green, blue, (int) (alpha * 255));
    }

    /**
     * Reads either a Base64 "data:" URI or a regular URL into an image.
     *
     * @param s
     * @return
     */
    public static BufferedImage parseImage(String s) {
        if (s.startsWith("data:")) {
            try {
                try {
                    // For "data:image/png;base64,AAAA" the type is "image/png" (between the first
                    // ':' and the first ';') and the payload is "AAAA" (after the first ',').
                    String type = s.substring(s.indexOf(":") + 1, s.indexOf(";"));
                    String base = s.substring(s.indexOf(",") + 1, s.length());
                    byte[] data = Base64.decodeBase64(base.getBytes("UTF-8"));
                    return ImageUtilities.createBufferedImage(data, ImageUtilities.convertMimeTypeToFileType(type));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                // Any string without the "data:" prefix is treated as a URL, and a malformed URL
                // returns null.
                URL url = new URL(s);
                return ImageUtilities.createBufferedImage(url);
            } catch (MalformedURLException e) {
                return null;
            }
        }
    }

    public static String encodeImage(BufferedImage bi) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            PngImageToolkit.exportPNG(bi, os, true);
            // Base64 output is plain ASCII, so decoding it as UTF-8 gives the same characters.
            String enc = new String(Base64.encodeBase64(os.toByteArray()), "UTF-8");
            // The prefix has the ':' ';' ',' layout that parseImage splits on, so the result can
            // be read back by it.
            return "data:image/png;base64," + enc;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Point2D parsePoint(String s) {
        // At least two comma-separated numbers are needed, otherwise nextToken throws
        // NoSuchElementException. Tokens after the second are ignored.
        StringTokenizer t = new StringTokenizer(s, ",");
        double x = Double.parseDouble(t.nextToken().trim());
        double y = Double.parseDouble(t.nextToken().trim());
        return new Point2D.Double(x, y);
    }

    public static String encodePoint(Point2D p) {
        // Output such as "1.5, 2.0" parses back through parsePoint, because trim removes the space
        // after the comma.
        return p.getX() + ", " + p.getY();
    }
}
