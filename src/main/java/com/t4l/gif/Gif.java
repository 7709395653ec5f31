/*
 * Maps ARGB images onto one fixed indexed palette, optionally with Floyd–Steinberg error
 * diffusion, caching each colour's nearest palette entry. It stores them as frames and writes them
 * through the ImageIO GIF writer as one sequence. The stream metadata carries the palette as
 * global colour table and the logical screen size. Each frame's metadata drops its local table and
 * sets delay, transparency and disposal, and the first frame also carries the looping block.
 * Frames and settings must be in place before encode, which reads the first frame for the default
 * screen size.
 */
package com.t4l.gif;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * An animated GIF built frame by frame on one palette. Each frame added is mapped to the nearest
 * colours of the palette, with error diffusion when asked; pixels that are mostly transparent
 * take the palette's transparent index, if it has one.
 */
public class Gif {
    /**
     * The palette every frame is mapped onto; its transparent pixel, or -1 for none, decides both
     * mapping and the transparency written.
     */
    IndexColorModel colorModel;
    Vector frames;
    /**
     * Null means the first frame's size is used, or 1 by 1 when there are no frames.
     */
    Dimension logicalSize;
    /**
     * Written as 0 when left at -1.
     */
    int backgroundIndex = -1;
    /**
     * 0 loops forever; 1 writes no looping block.
     */
    int loopCount = 0;
    /**
     * Maps a packed 24-bit RGB Integer to its nearest palette index; it grows with each distinct
     * colour met and is never cleared, which holds because colorModel is never reassigned.
     */
    Hashtable nearest = new Hashtable();

    /**
     * One frame of the animation.
     */
    public static class Frame {
        BufferedImage image;
        /**
         * Starts at 0 until setDelay is called.
         */
        int delay;

        Frame(BufferedImage image) {
            this.image = image;
        }

        /**
         * @param delay how long the frame shows, in hundredths of a second.
         */
        public void setDelay(int delay) {
            this.delay = delay;
        }
    }

    public Gif(IndexColorModel colorModel, int expectedFrames) {
        this.colorModel = colorModel;
        // Math.max keeps the Vector capacity at least 1, since a negative capacity would throw.
        this.frames = new Vector(Math.max(1, expectedFrames));
    }

    /**
     * @param backgroundIndex the palette index of the background, or -1 for none.
     */
    public void setLogicalDisplay(Dimension size, int backgroundIndex) {
        this.logicalSize = size;
        this.backgroundIndex = backgroundIndex;
    }

    /**
     * @param loopCount how many times the animation plays; 0 plays it forever.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public Frame getFrameAt(int index) {
        return (Frame) frames.get(index);
    }

    /**
     * Adds a copy of img, mapped onto the palette.
     */
    public void addFrame(BufferedImage img, boolean dither) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Packed ARGB in row order with a stride of w, so pixel (x, y) is at y * w + x.
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
        WritableRaster raster = indexed.getRaster();
        int transparent = colorModel.getTransparentPixel();
        // the colour errors carried to the next pixels, for each channel
        float[] error = dither ? new float[(w + 2) * 2 * 3] : null;
        // The error buffer has two rows (current, next) of w + 2 columns with 3 channels each;
        // pixel x sits in column x + 1, so the spreads to columns x and x + 2 never leave the
        // array. For w = 4 a row is 18 floats.
        for (int y = 0; y < h; y++) {
            if (dither) {
                // the row below becomes the current row
                System.arraycopy(error, (w + 2) * 3, error, 0, (w + 2) * 3);
                // The next row must start at zero after the shift, or errors from two rows back
                // would be added again.
                java.util.Arrays.fill(error, (w + 2) * 3, error.length, 0);
            }
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                // Alpha below 128 of 255 counts as transparent, but only if the palette has a
                // transparent entry; otherwise alpha is ignored. Transparent pixels pass no error
                // on.
                if (transparent >= 0 && (p >>> 24) < 128) {
                    raster.setSample(x, y, 0, transparent);
                    continue;
                }
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                if (dither) {
                    // Column x + 1 of row 0 holds the error collected for pixel x.
                    int e = (x + 1) * 3;
                    // clamp keeps each channel in 0 to 255, so the cache key stays 24 bits.
                    r = clamp(r + error[e]);
                    g = clamp(g + error[e + 1]);
                    b = clamp(b + error[e + 2]);
                }
                int index = nearestIndex(r, g, b);
                raster.setSample(x, y, 0, index);
                if (dither) {
                    // The error is the clamped wanted colour minus the chosen entry, and may be
                    // negative.
                    float er = r - colorModel.getRed(index);
                    float eg = g - colorModel.getGreen(index);
                    float eb = b - colorModel.getBlue(index);
                    // Floyd–Steinberg weights: 7/16 to the right, 3/16 below-left, 5/16 below and
                    // 1/16 below-right. An error of 16 gives 7, 3, 5 and 1.
                    spread(error, x + 2, 0, er, eg, eb, 7 / 16f);
                    spread(error, x, 1, er, eg, eb, 3 / 16f);
                    spread(error, x + 1, 1, er, eg, eb, 5 / 16f);
                    spread(error, x + 2, 1, er, eg, eb, 1 / 16f);
                }
            }
        }
        // Only the indexed copy is kept; img is not referenced afterwards.
        frames.add(new Frame(indexed));
    }

    private void spread(float[] error, int column, int row, float er, float eg, float eb, float share) {
        // error.length / 6 is w + 2, the columns per row, so the index is (row * (w + 2) + column)
        // * 3. For w = 4, column 2 of row 1 gives (6 + 2) * 3 = 24.
        int i = (row * (error.length / 6) + column) * 3;
        error[i] += er * share;
        error[i + 1] += eg * share;
        error[i + 2] += eb * share;
    }

    private static int clamp(float v) {
        // Adding .5 rounds to nearest: 254.6 gives 255, 300 gives 255 and -3 gives 0.
        return v < 0 ? 0 : (v > 255 ? 255 : (int) (v + .5f));
    }

    private int nearestIndex(int r, int g, int b) {
        // The channels pack into one int, so (1, 2, 3) becomes 0x010203.
        Integer key = new Integer((r << 16) | (g << 8) | b);
        Integer cached = (Integer) nearest.get(key);
        if (cached != null)
            return cached.intValue();
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        int transparent = colorModel.getTransparentPixel();
        // A linear search by squared RGB distance. The transparent index is skipped, so an opaque
        // pixel never maps to it. Strict < keeps the lowest index on ties, and best stays 0 if no
        // other entry exists.
        for (int i = 0; i < colorModel.getMapSize(); i++) {
            if (i == transparent)
                continue;
            int dr = colorModel.getRed(i) - r, dg = colorModel.getGreen(i) - g, db = colorModel.getBlue(i) - b;
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        nearest.put(key, new Integer(best));
        return best;
    }

    /**
     * Writes the frames as a GIF89a file that loops as set.
     */
    public void encode(OutputStream out) throws IOException {
        // Takes the first registered GIF writer.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            // The stream metadata, with the global palette, must be set before the first
            // writeToSequence.
            writer.prepareWriteSequence(createStreamMetadata(writer));
            int transparent = colorModel.getTransparentPixel();
            for (int i = 0; i < frames.size(); i++) {
                Frame frame = (Frame) frames.get(i);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame.image), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                // the frames use the global colour table, the palette
                IIOMetadataNode local = child(root, "LocalColorTable");
                root.removeChild(local);
                // With transparency, each frame's area is restored to background before the next,
                // so transparent parts do not keep the earlier frame's pixels.
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", transparent >= 0 ? "restoreToBackgroundColor" : "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", transparent >= 0 ? "TRUE" : "FALSE");
                // In hundredths of a second, as given to Frame.setDelay.
                control.setAttribute("delayTime", Integer.toString(frame.delay));
                // The attribute needs a valid index even when the flag is FALSE, so -1 is written
                // as 0.
                control.setAttribute("transparentColorIndex", Integer.toString(Math.max(0, transparent)));
                // a file without the NETSCAPE block plays once; its count is of the plays after the first
                if (i == 0 && loopCount != 1) {
                    // A count of 0 means forever in this block, so loopCount 0 and 1 both give
                    // max(0, ...) = 0, and loopCount 3 gives 2 repeats.
                    int repeats = Math.max(0, loopCount - 1);
                    IIOMetadataNode extensions = child(root, "ApplicationExtensions");
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    // Sub-block id 1, then the repeat count as a little-endian 16-bit value; 300
                    // gives 0x2C, 0x01, and counts above 65535 wrap.
                    loop.setUserObject(new byte[] {1, (byte) (repeats & 0xff), (byte) ((repeats >> 8) & 0xff)});
                    extensions.appendChild(loop);
                }
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame.image, null, metadata), null);
            }
            // Ends the sequence, writing the file's closing trailer.
            writer.endWriteSequence();
        } finally {
            writer.dispose();
            ios.close();
        }
    }

    /**
     * The palette as the global colour table (padded to a power of two), and the logical size.
     */
    private IIOMetadata createStreamMetadata(ImageWriter writer) throws IOException {
        IIOMetadata metadata = writer.getDefaultStreamMetadata(null);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        IIOMetadataNode screen = child(root, "LogicalScreenDescriptor");
        Frame first = frames.size() > 0 ? (Frame) frames.get(0) : null;
        // An explicit logical size wins, then the first frame's size, then 1.
        int w = logicalSize != null ? logicalSize.width : (first == null ? 1 : first.image.getWidth());
        int h = logicalSize != null ? logicalSize.height : (first == null ? 1 : first.image.getHeight());
        screen.setAttribute("logicalScreenWidth", Integer.toString(w));
        screen.setAttribute("logicalScreenHeight", Integer.toString(h));
        screen.setAttribute("colorResolution", "8");
        screen.setAttribute("pixelAspectRatio", "0");
        IIOMetadataNode table = child(root, "GlobalColorTable");
        // The writer's default entries are cleared before the palette is written.
        while (table.getLength() > 0)
            table.removeChild(table.getFirstChild());
        // The smallest power of two at least the palette size, never under 2: 5 colours give 8,
        // 256 give 256 and 1 gives 2.
        int size = 2;
        while (size < colorModel.getMapSize())
            size *= 2;
        table.setAttribute("sizeOfGlobalColorTable", Integer.toString(size));
        table.setAttribute("backgroundColorIndex", Integer.toString(Math.max(0, backgroundIndex)));
        table.setAttribute("sortFlag", "FALSE");
        for (int i = 0; i < size; i++) {
            IIOMetadataNode entry = new IIOMetadataNode("ColorTableEntry");
            boolean inside = i < colorModel.getMapSize();
            entry.setAttribute("index", Integer.toString(i));
            // Padding entries past the palette are black.
            entry.setAttribute("red", Integer.toString(inside ? colorModel.getRed(i) : 0));
            entry.setAttribute("green", Integer.toString(inside ? colorModel.getGreen(i) : 0));
            entry.setAttribute("blue", Integer.toString(inside ? colorModel.getBlue(i) : 0));
            table.appendChild(entry);
        }
        metadata.setFromTree(format, root);
        return metadata;
    }

    /**
     * Returns the first child with that name, or appends and returns a new empty one, so the
     * caller can always set attributes on it.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name))
                return (IIOMetadataNode) root.item(i);
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /**
     * Whether the file is a GIF holding more than one image.
     */
    public static boolean isAnimatedGif(File f) {
        try {
            // Null when no ImageIO stream provider can open the file.
            ImageInputStream in = ImageIO.createImageInputStream(f);
            if (in == null)
                return false;
            try {
                Iterator readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext())
                    return false;
                ImageReader reader = (ImageReader) readers.next();
                reader.setInput(in);
                // getNumImages(true) reads through the file to count its images; any IOException
                // along the way gives false.
                return reader.getFormatName().equalsIgnoreCase("gif") && reader.getNumImages(true) > 1;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
