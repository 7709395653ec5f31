/*
 * Holds one raster image together with its bounds, transform and looks, and keeps its pixels
 * swappable between memory and temporary cache files. The full image lives in `image` and a
 * smaller preview, sized to the on-screen bounds, lives in `resampledImage`. Either field may be
 * null, in which case it is reloaded from the path stored under its transient key. The needToSave
 * flags record which in-memory images still have to be written out. imageOnlyUsedInternally
 * decides whether pixels may be handed back to the ImageUtilities pool. Transforms are stored as
 * corner points on the three mouse-state looks, and setTransform converts any matrix into those
 * corners.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.HasBufferedImage;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageIOToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.BetterFile;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.raster.looks.LookTransform;
import com.t4l.swing.CancellationProxyFeedbackMonitor;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents an image.
 *
 */
public class VisualImage extends VisualMember implements HasBufferedImage, CanTransform, Serializable {

    public static final long serialVersionUID = -4064959453474137823L;

    /**
     * Whether images are resized for selection.
     *
     */
    public static boolean RESIZE_IMAGES_FOR_SELECTION = false;

    /**
     * Returns the value of the <code>RESIZE_IMAGES_FOR_SELECTION</code> property.
     *
     */
    public boolean isResizingForSelection() {
        // Reads the shared static flag, so every instance gives the same answer and a change to
        // the flag affects all of them at once.
        return RESIZE_IMAGES_FOR_SELECTION;
    }

    /**
     * Merges these members into this VisualImage, the resulting VisualImage will have a untransformed
     * bounds containing all the bounds of the members to be merged.
     *
     */
    public void merge(VisualMember[] m, boolean dontChangeOpacityAndShadow) {
        // Delegates with cropToImage false, so the result grows to hold every merged member.
        merge(m, dontChangeOpacityAndShadow, false);
    }

    /**
     * Merges these members into this VisualImage, the resulting VisualImage will have a untransformed
     * bounds containing all the bounds of the members to be merged.
     *
     * If cropToImage is true, then the resulting image will be the size of the original image, and
     * portions of the previous image that are outside the boundaries of the original image will not
     * show up in the new image.
     *
     */
    public void merge(VisualMember[] m, boolean dontChangeOpacityAndShadow, boolean cropToImage) {
        boolean wasCached = isCached();
        // Slot 0 holds this image, so it paints first and sits underneath the members, which keep
        // their own order on top of it.
        VisualMember[] m2 = new VisualMember[m.length + 1];
        System.arraycopy(m, 0, m2, 1, m.length);
        m2[0] = this;

        // Figure out things like whether this image was
        // originally translucent and/or had a shadow.
        float originalAlpha = getAlpha();
        // Records the main look's shadow state and the visibility before they are changed, so both
        // can be restored after painting.
        boolean wasShadowActive = getLook(MOUSE_NULL).getEffect().isShadow();
        boolean wasVisible = isVisible();

        // Turn on the opacity and turn off any effects.
        if (dontChangeOpacityAndShadow) {
            setAlpha(1.0f);
            setVisible(true);
            getLook(MOUSE_NULL).getEffect().setEffectType(null);
        }

        // Get the positions and bounds of the current image, plus
        // any images that are to be merged with this image.
        Rectangle2D r = MiscAWT.getBounds(m2);
        Rectangle2D r2 = getBounds();
        Rectangle2D union = r2.createUnion(r);

        BufferedImage bi;
        boolean newImage = false;

        // Create a buffered image that is the combined size of all the
        // bounds.
        if (((cropToImage == false) && (union.equals(r2) == false)) || (getTransform().isIdentity() == false)) {
            newImage = true;
            bi = ImageUtilities.createBufferedImage((int) (r.getWidth() + 0.5), (int) (r.getHeight() + 0.5),
                    BufferedImage.TYPE_INT_ARGB, true);
            // The canvas is created here and no outside caller holds it, so it may later be
            // returned to the pool.
            imageOnlyUsedInternally = true;
        } else {
            // In place: the current pixels are the canvas, and m2 becomes m so this image is not
            // painted onto itself.
            bi = getInternalBufferedImage();
            m2 = m;
            ImageUtilities.prepImageForTiger(bi, true);
        }

        // Paint all the objects onto the newly decided buffered image.
        Graphics2D g = bi.createGraphics();

        // Moves the origin so the top-left of the covered region lands at pixel (0,0). Example:
        // r.x = -20 gives translate(20, ...), and a member at x = -20 is drawn at column 0.
        if (newImage) {
            g.translate(-r.getX(), -r.getY());
        } else {
            g.translate(-r2.getX(), -r2.getY());
        }
        for (int a = 0; a < m2.length; a++) {
            // The three-argument paint is used only when this image itself appears in the list
            // while painting in place.
            if (m2[a] == this && !newImage) {
                m2[a].paint(g, false, false);
            } else {
                m2[a].paint(g, false);
            }
        }

        g.dispose();

        // Change the bounds of this object to match the new
        // combined bounding box.

        if (newImage) {
            // The new bounds equal the canvas size, so bounds and pixels map 1:1. The transform
            // and clipping are reset because the canvas already holds them baked in.
            setBounds(new Rectangle2D.Double(r.getX(), r.getY(), bi.getWidth(), bi.getHeight()));
            setTransform(new AffineTransform());
            setClipping(null);
        }

        // When bi is the current image, as in the in-place case, setInternalBufferedImage passes
        // it to changeInternalBufferedImage, which rewrites the cache file and fires "image
        // changed".
        setInternalBufferedImage(bi);

        if (dontChangeOpacityAndShadow) {
            // If necessary turn the shadow on again.
            if (wasShadowActive) {
                getLook(MOUSE_NULL).getEffect().setEffectType("shadow");
            }

            // If necessary set the opacity back to what it was originally.
            setAlpha(originalAlpha);
            setVisible(wasVisible);
        } else {
            setVisible(true);
            setAlpha(1.0f);
        }

        // The transform is reset on both paths, because the painted pixels already include it.
        setTransform(new AffineTransform());

        // Puts the pixels back into their cache files if they were cached on entry, since painting
        // loaded them into memory.
        if (wasCached) {
            cache();
        }
    }

    public boolean isObjectAnimationSupported() {
        return true;
    }

    /**
     * Merge so that all the contents of the <code>Rectangle2D</code>s are contained within the
     * resulting image, and the locations of the original image remain intact, as well as the original
     * interior portions of the rectangles.
     *
     */
    public void merge(Rectangle2D[] r) {
        // Returns for an empty array or a null first rectangle.
        if (r.length == 0 || r[0] == null) return;

        // Create a rectangle in Unstransformed Coordinates that is large
        // enough to combine the bounds of all rectangles and the bounds
        // of the original image.
        Rectangle2D r2 = (Rectangle2D) r[0].clone();
        for (int a = 1; a < r.length; a++)
            r2.add(r[a]);

        // Returns with no change when the current bounds already contain every rectangle.
        if (getBounds().contains(r2)) return;

        Rectangle2D orgBounds = getBounds(false, false);
        // The region also covers the untransformed bounds, so the old pixels keep their place.
        r2.add(orgBounds);

        // Paint the old bounds of the image into the new region.
        Rectangle r3 = MiscAWT.round(r2, true);
        // The canvas is taken from the ImageUtilities pool. imageOnlyUsedInternally is set below,
        // so the pool may get it back when it is cached.
        BufferedImage bi = ImageUtilities.checkoutImage(r3.width, r3.height, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi.createGraphics();
        BufferedImage bi2 = getInternalBufferedImage();
        // The translation makes r3's top-left the canvas origin, and the current transform is
        // applied after it. The old pixels are therefore drawn where they appeared, transformed.
        // Example: r3 = (-10,-10,120,120) puts document point (-10,-10) at pixel (0,0).
        g.translate(-r3.getX(), -r3.getY());
        g.transform(getTransform());
        drawImage(g, bi2, orgBounds, null);
        g.dispose();

        imageOnlyUsedInternally = true;
        setInternalBufferedImage(bi);
        setBounds(r3);
        // The transform is already drawn into the pixels, so it is reset to identity to avoid
        // applying it twice.
        setTransform(new AffineTransform());
    }

    /**
     * Removes it's image by making it transparent.
     *
     */
    public void clear() {
        // Loads the pixels from cache if needed. AlphaComposite.Clear sets every pixel, alpha
        // included, to zero. Handing back the same object rewrites the cache file and fires "image
        // changed".
        BufferedImage bi = getInternalBufferedImage();
        Graphics2D g = bi.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.dispose();
        setInternalBufferedImage(bi);
    }

    /**
     * Images larger than this are scaled down when constructed.
     */
    public static Dimension MAX_DIMENSION = null;
    /**
     * If false, a scaled-down image is replaced by the original when scaling does not make the
     * encoded image smaller.
     */
    public static boolean MAX_DIMENSION_ENFORCED = true;

    /**
     * Global switch checked by resampleCachedPreview; when false, no preview is ever built and
     * painting uses the full image.
     */
    public static boolean ENABLE_RESAMPLING = true;

    /**
     * Size of the current full image, recorded whenever a new one is installed. It is written
     * during serialization, so getImageSize works while the pixels are only on disk.
     */
    private transient int imageWidth;
    private transient int imageHeight;
    /**
     * True while no outside caller holds a reference to `image`. Only then may cacheOriginal or
     * scaleToFitInside return those pixels to the ImageUtilities pool.
     */
    private transient boolean imageOnlyUsedInternally = false;

    /**
     * Runs the job in the background only when blocking is false and a repaintable exists to show
     * the result; otherwise it runs on the calling thread. Building the job stamps it as the
     * newest request.
     */
    public void resampleCachedPreview(boolean blocking) {
        if (ENABLE_RESAMPLING) {
            Repaintable r = getRepaintable();
            Job resampleJob = new ResampleJob(r);

            if ((blocking == false) && (r != null)) {
                JobManager.background.addJob(resampleJob);
            } else {
                resampleJob.run();
            }
        }
    }

    /**
     * Transient key holding the timestamp of the most recent resample request; run() compares
     * against it to drop stale jobs.
     */
    private static final String LAST_RESAMPLE_REQUESTED = "LAST RESAMPLE REQUESTED";

    /**
     * Size of the last preview built, -1 when there is none, so an unchanged size can skip
     * resampling.
     */
    transient private int lastResampledHeight = -1;
    transient private int lastResampledWidth = -1;

    // Resamples the preview image, possibly in a background thread.
    class ResampleJob extends Job {

        /**
         * The millisecond stamp becomes the latest request when the job is built. A job whose
         * stamp has since been replaced returns at once, so only the newest of a burst of requests
         * does work.
         */
        long myStamp;
        Repaintable repaintable;

        public ResampleJob(Repaintable r) {
            repaintable = r;
            myStamp = System.currentTimeMillis();
            setTransientValue(LAST_RESAMPLE_REQUESTED, new Long(myStamp));
        }

        public void run() {
            Long stamp = (Long) getTransientValue(LAST_RESAMPLE_REQUESTED);
            // A missing stamp counts as 0, which never matches a real millisecond stamp, so the
            // job returns.
            if (stamp == null) stamp = new Long(0);
            long lastStamp = stamp.longValue();
            if (lastStamp != myStamp) return;

            // The three transformed corners give the lengths of the top and left edges, so the
            // on-screen size is right even under rotation or skew. Example: 200x100 bounds under
            // scale 0.5 gives width 100 and height 50. Adding 1 before truncating gives w = 101
            // and h = 51, and 99.3 would give 100.
            Rectangle2D r = getBounds(false, false);
            AffineTransform t = getTransform();
            Point2D p1 = new Point2D.Double(r.getX(), r.getY());
            Point2D p2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
            Point2D p3 = new Point2D.Double(r.getX(), r.getY() + r.getHeight());
            t.transform(p1, p1);
            t.transform(p2, p2);
            t.transform(p3, p3);
            float width = (float) p1.distance(p2);
            float height = (float) p1.distance(p3);
            int w = (int) (width + 1);
            int h = (int) (height + 1);

            // If an image is already cached, and the size has not be been changed,
            // then there is no reason to cache another image.
            boolean validCache = (getTransientValue(RESAMPLED_CACHE_IMAGE_PATH) != null);
            // Skips the work when a preview file exists and the target size matches the last
            // preview built.
            if (validCache && (w == lastResampledWidth) && (h == lastResampledHeight)) return;

            // Records the cache state before getInternalBufferedImage loads the pixels, so it can
            // be restored at the end.
            boolean wasOriginalCached = isOriginalCached();
            boolean wasResampledCached = isResampledCached();

            BufferedImage bi = getInternalBufferedImage();

            // If the image is bigger than the original, then no resampling need be done.
            if ((w >= bi.getWidth()) && (h >= bi.getHeight())) {
                cacheResampled();
                setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
                lastResampledWidth = -1;
                lastResampledHeight = -1;
                // Else we create a new preview to cache.
            } else {
                // Example: a 400x200 image shown at width 100 and height 50 gets scale 0.25 on
                // both axes and is drawn into a 101x51 image of the same type.
                BufferedImage bi2 = ImageUtilities.checkoutImage(w, h, bi.getType(),
                        true);
                Graphics2D g = bi2.createGraphics();
                AffineTransform t2 = new AffineTransform();
                t2.scale(width / bi.getWidth(), height / bi.getHeight());
                g.setTransform(t2);
                g.drawImage(bi, 0, 0, null);
                g.dispose();

                resampledImage = bi2;
                lastResampledWidth = bi2.getWidth();
                lastResampledHeight = bi2.getHeight();
                // Marks the new preview as unwritten, so saveResampled writes it to its cache file
                // on the next save or cache.
                needToSaveResampled = true;
            }

            // The original goes back to disk if it was there before. The preview is cached again
            // only when both were cached, so a caller that only had the preview in memory keeps
            // it.
            if (wasOriginalCached) {
                cacheOriginal();
            }
            if (wasOriginalCached && wasResampledCached) {
                cacheResampled();
            }

            if (repaintable != null) {
                repaintable.repaint(VisualImage.this);
            }
        }

    }

    /**
     * Locked members ignore transforms. When the main look is in use, the transform is applied to
     * each look's corner points. Otherwise it is combined with the stored matrix.
     */
    public void transform(AffineTransform t) {
        if (isLocked())
            return;

        setDirty(true);
        Look look = getLook(MOUSE_NULL);
        if (look.isUsed(getUntransformedBounds())) {
            LookElement[] le = look.getElements();

            // The non-effect, non-transform elements of the main look fill in the rendering info
            // once; every look's transform then starts from a copy of it.
            LookRenderingInfo info = new LookRenderingInfo(getUntransformedBounds());

            for (int a = 0; a < le.length; a++) {
                if (!(le[a] instanceof LookEffect) && !(le[a] instanceof LookTransform)) {
                    le[a].applyBounds(info);
                }
            }

            Look[] looks = new Look[]{getLook(MOUSE_NULL), getLook(MOUSE_ROLLOVER), getLook(MOUSE_PRESSED)};
            for (int a = 0; a < looks.length; a++) {
                LookTransform lt = looks[a].getTransform();
                // Each look gets its own clone, because applyBounds changes the info it receives.
                LookRenderingInfo tempInfo = (LookRenderingInfo) info.clone();

                lt.applyBounds(tempInfo, false);
                Rectangle2D r = tempInfo.getImageBounds();

                Point2D topLeft = tempInfo.getTopLeft();
                Point2D topRight = tempInfo.getTopRight();
                Point2D bottomLeft = tempInfo.getBottomLeft();
                Point2D bottomRight = tempInfo.getBottomRight();
                // Each corner is shifted by the image bounds' origin before being mapped through t
                // and stored back as that look's corners.
                topLeft.setLocation(topLeft.getX() + r.getX(), topLeft.getY() + r.getY());
                topRight.setLocation(topRight.getX() + r.getX(), topRight.getY() + r.getY());
                bottomLeft.setLocation(bottomLeft.getX() + r.getX(), bottomLeft.getY() + r.getY());
                bottomRight.setLocation(bottomRight.getX() + r.getX(), bottomRight.getY() + r.getY());

                lt.setCorners(t.transform(topLeft, null), t.transform(topRight, null), t.transform(bottomLeft, null),
                        t.transform(bottomRight, null));
            }
        } else {
            // concatenate applies t before the current transform. Example: current scale 2 and t =
            // translate(5,0) maps x to 2(x+5) = 2x+10. A zero determinant, such as scale(0,1),
            // cannot be inverted. In that case the three matrices are printed and an exception is
            // thrown before anything is stored.
            AffineTransform temp = getTransform();

            temp.concatenate(t);
            if (temp.getDeterminant() == 0) {
                System.err.println(getTransform() + "\n" + t + "\n" + temp);
                throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
            }
            setTransform(temp);
        }
    }

    /**
     * With an active look, the move goes through transform so the look corners shift too;
     * otherwise the member's own translate is used.
     */
    public void translate(double dx, double dy) {
        Look look = getLook(MOUSE_NULL);

        if (look.isUsed(getUntransformedBounds())) {
            transform(AffineTransform.getTranslateInstance(dx, dy));
            setDirty(true);
        } else {
            super.translate(dx, dy);
        }
    }

    public void transform(RectangularTransform transform) {
        transform(transform.createAffineTransform());
    }

    /**
     * A null transform means identity. The four corners of the untransformed bounds are mapped
     * through t into all three looks. Example: bounds (0,0,10,20) with translate(5,5) gives
     * corners (5,5), (15,5), (5,25) and (15,25). The "transform" value is cleared so the corners
     * are the only record.
     */
    public void setTransform(AffineTransform t) {
        if (t == null) t = new AffineTransform();

        Look[] array = new Look[]{getLook(MOUSE_NULL), getLook(MOUSE_ROLLOVER), getLook(MOUSE_PRESSED)};
        Rectangle2D bounds = getUntransformedBounds();

        for (int a = 0; a < array.length; a++) {
            LookTransform lt = array[a].getTransform();

            lt.setCorners(t.transform(new Point2D.Double(bounds.getX(), bounds.getY()), null),
                    t.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY()), null),
                    t.transform(new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight()), null),
                    t.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight()), null));
        }

        setValue("transform", null);
    }

    /**
     * save(true) forces both images into their cache files first, because the stream carries only
     * the cache path and the size, not the pixels.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        save(true);

        super.writeObjectData(out);
        out.writeObject(getValue("cached image path"));
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
    }

    /**
     * Built from the recorded size, so it does not load cached pixels.
     */
    public Dimension getImageSize() {
        return new Dimension(imageWidth, imageHeight);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        super.readObjectData(in);

        // The restored object points at the same cache file. Reading fails if that file no longer
        // exists on this machine.
        setValue("cached image path", (String) in.readObject(), true);

        File file = new File((String) getValue("cached image path"));
        if (file.exists() == false) throw new RuntimeException("Cached file is missing." + file.getName());

        imageWidth = in.readInt();
        imageHeight = in.readInt();
    }

    /**
     * Releases both in-memory images and deletes only the preview cache file. The original cache
     * file stays, and assign or originalCacheMap may share it with other instances.
     */
    protected void finalize() {
        if (image != null) {
            image.flush();
        }
        if (resampledImage != null) {
            resampledImage.flush();
        }

        image = null;
        resampledImage = null;

        needToSaveOriginal = true;
        needToSaveResampled = true;

        String resampledPath = (String) getTransientValue(RESAMPLED_CACHE_IMAGE_PATH);
        if (resampledPath != null) {
            File f = new File(resampledPath);
            f.delete();
        }
    }

    /**
     * Returns the original file that contained this image.
     */
    public BetterFile getOriginalFile() {
        File f = (File) getTransientValue(IMAGE_ORIGINAL_FILE);
        // The file's modification time is recorded when the file is first seen; allocateResource
        // compares against this record before reusing the file.
        if (f != null && originalFileModificationTime == 0) originalFileModificationTime = f.lastModified();
        return BetterFile.getBetterFile(f);
    }

    /**
     * Records the file's current modification time, or 0 for null. allocateResource reuses the
     * file only if it has not been modified after this time.
     */
    public void setOriginalFile(File f) {
        setTransientValue(IMAGE_ORIGINAL_FILE, f, true);
        originalFileModificationTime = (f != null) ? f.lastModified() : 0;
    }

    /**
     * Stores only the name, or null, not the file itself.
     */
    public void setOriginalFileName(File f) {
        if (f != null)
            setOriginalFileName(f.getName());
        else
            setOriginalFileName((String) null);
    }

    public void setOriginalFileName(String s) {
        setValue(IMAGE_ORIGINAL_FILENAME, s);
    }

    public String getOriginalFileName() {
        return (String) getValue(IMAGE_ORIGINAL_FILENAME);
    }

    /**
     * Lazily reloads the preview from its cache file when one is recorded. It returns null when
     * there is no preview or loading fails; the error is logged, and callers then fall back to the
     * full image.
     */
    public BufferedImage getResampledImage() {
        if (resampledImage == null && getTransientValue(RESAMPLED_CACHE_IMAGE_PATH) != null) {
            try {
                resampledImage = uncache(null, RESAMPLED_CACHE_IMAGE_PATH);
                needToSaveResampled = true;
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        return resampledImage;
    }

    /**
     * Cancellation is checked before the keys are read and again after the image loads, which is
     * the slow step.
     */
    public VisualImage(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
        super();

        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }

        loadKeys(docReader, resources);

        //Note: the image needs to be assigned while the object is unlocked.
        boolean wasLocked = isLocked();
        setLocked(false);
        {
            URL url = (URL) getValue("image");
            // The shadow path read before loading is set again afterwards, so that value is what
            // remains once loadURL has run.
            String s = (String) getTransientValue("shadow image path");
            loadURL(url);
            if (s != null) {
                setTransientValue("shadow image path", s);
            }
        }
        setLocked(wasLocked);

        // Check if cancelled.
        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        // A stored "transform" value is turned into look corners; setTransform then clears the
        // value.
        if (getValue("transform") != null) {
            setTransform((AffineTransform) getValue("transform"));
        }
    }

    /**
     * Follows the same steps as the StaxDocumentReader constructor, reading keys from an XMLTag
     * instead.
     */
    public VisualImage(XMLTag tag, Hashtable resources, Cancellable cancellable) {
        super();

        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }

        loadKeys(tag, resources);

        boolean wasLocked = isLocked();
        setLocked(false);
        {
            URL url = (URL) getValue("image");
            String s = (String) getTransientValue("shadow image path");
            loadURL(url);
            if (s != null) {
                setTransientValue("shadow image path", s);
            }
        }
        setLocked(wasLocked);

        // Check if cancelled.
        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        if (getValue("transform") != null) {
            setTransform((AffineTransform) getValue("transform"));
        }
    }

    /**
     * The global override accepts anything; otherwise only ImageSelection children are accepted.
     */
    public boolean canAcceptChild(DocumentNode n) {
        if (VisualMember.ALWAYS_ACCEPT_CHILDREN) {
            return true;
        }
        return n instanceof ImageSelection;
    }

    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Transient key holding the path of the preview's cache file; null means no preview file.
     */
    public static final String RESAMPLED_CACHE_IMAGE_PATH = "RESAMPLED CACHED IMAGE PATH";

    /**
     * The stored bounds of the image without the transform applied.
     *
     * @see VisualMember
     * @see #getUntransformedBounds()
     * @see #getBounds(boolean,boolean)
     * @see #getBounds()
     * @see #setUntransformedBounds(Rectangle2D)
     */
    public static final String IMAGE_BOUNDS_KEY = "bounds";
    /**
     * The file that the image was last pulled from.
     */
    public static final String IMAGE_ORIGINAL_FILE = "originalFile";
    /**
     * The last modification time of the image file
     */
    public static final String IMAGE_ORIGINAL_FILE_MOD = "originalFileModificationTime";
    /**
     * The last modification time of the image file
     */
    long originalFileModificationTime;
    /**
     * The name of the file that the image was last pulled from.
     */
    public static final String IMAGE_ORIGINAL_FILENAME = "originalFileName";

    /**
     * Shared by every instance, keyed by absolute source path with the cache path as value. It is
     * consulted only for sources inside the temp directory, and entries are only ever added.
     */
    private static Hashtable originalCacheMap = new Hashtable();

    /**
     * Throws when the URL cannot be read as an image, after printing the URL.
     */
    private void loadURL(URL url) {
        BufferedImage bi = ImageUtilities.createBufferedImage(url);
        if (bi == null) {
            System.err.println("URL: " + url.toString());
            throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
        }

        imageOnlyUsedInternally = true;
        setInternalBufferedImage(bi);
        File f = MiscFile.getFile(url);
        // setInternalBufferedImage clears the original-file link, so the link must be set after
        // it. Only file: URLs set it.
        if (url.toString().startsWith("file:")) {
            setOriginalFile(f);
        }

        // Images read from the temp directory share the cached copy
        // made the first time they were read.
        String s = f.getAbsolutePath();
        // Slashes are turned into the platform separator so the path can be searched for the temp
        // directory path.
        s = MiscIO.replaceText(s, "/", File.separator);

        String tempdir = SystemConfiguration.getTempDirectoryPath();
        // A temp-directory source seen before takes the earlier cache path and skips saving.
        // Otherwise the image is saved and its cache path is recorded under the source path.
        if (s.indexOf(tempdir) != -1 && (originalCacheMap.containsKey(s))) {
            setTransientValue("cached image path", originalCacheMap.get(s), true);
            needsToCache = false;
            needToSaveOriginal = false;
        } else {
            save();
            originalCacheMap.put(s, getTransientValue("cached image path"));
        }
    }

    public String getXMLObjectType() {
        return "image";
    }

    public void assign(Object c) {
        assignMember((VisualMember) c, true);
        // Stores the bounds again through setUntransformedBounds, which keeps a clone.
        setUntransformedBounds(getUntransformedBounds());
        if (c instanceof VisualImage) {
            VisualImage i = (VisualImage) c;
            i.isCached();

            // The copy shares the source's original cache file and in-memory images rather than
            // duplicating pixels; its resampled cache file is its own.
            setTransientValue("cached image path", i.getTransientValue("cached image path"), true);
            setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
            image = i.image;
            // Both objects now hold the same pixels, so neither returns them to the pool.
            i.imageOnlyUsedInternally = false;
            resampledImage = i.resampledImage;
            needToSaveOriginal = i.needToSaveOriginal;
            needToSaveResampled = i.needToSaveResampled;
            imageHeight = i.imageHeight;
            imageWidth = i.imageWidth;
            setOriginalFile(i.getOriginalFile());
            originalFileModificationTime = i.originalFileModificationTime;
            if (image == null) {
                // needsToCache is copied only when there are no pixels in memory to copy.
                needsToCache = i.needsToCache;
            }
        } else {
            throw new IllegalArgumentException("Was expecting a VisualImage, " + "instead received a " + c.getClass().getName());
        }
    }

    /**
     * The "image" value is cleared so the superclass does not write it again. "cropping bounds" is
     * set to the untransformed bounds for the superclass to write and removed afterwards, so the
     * order of these calls matters.
     */
    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
        String resourceName = null;

        resourceName = allocateResource(rm);

        writer.writeStartElement("property");
        {
            writer.writeAttribute("key", "image");
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(resourceName);
        }
        writer.writeEndElement();

        setValue("image", null, true);
        setValue("cropping bounds", getBounds(false, false), true);
        super.outputXML(writer, rm);
        setValue("cropping bounds", null);
    }

    /**
     * Follows the same steps as the StAX output, writing plain text to a PrintStream.
     */
    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
        String resourceName = null;

        resourceName = allocateResource(rm);

        out.println(offset + "<key>image</key>\n" + offset + "<resource>" + resourceName + "</resource>");

        setValue("image", null, true);

        setValue("cropping bounds", getBounds(false, false), true);

        super.outputXML(out, offset, rm);
        setValue("cropping bounds", null);
    }

    /**
     * Reuses the original file when it exists, is non-empty and is unchanged since it was
     * recorded. Otherwise the pixels are encoded under the member's name.
     */
    private String allocateResource(ResourceManager rm) {
        try {
            String resourceName = null;
            if ((getOriginalFile() != null)
                    && (getOriginalFile().exists() && getOriginalFile().length() > 0
                    && getOriginalFile().lastModified() <= originalFileModificationTime)) {
                final File theFile = getOriginalFile();

                resourceName = rm.addUniqueResource(theFile.getName(), new ResourceWriter() {
                    public void outputResource(OutputStream out) throws IOException {
                        // The file is checked again when the resource is actually written, and
                        // nothing is written if it is gone by then.
                        if (BetterFile.getBetterFile(theFile).exists(true))
                            MiscIO.writeFileToOutputStream(theFile, out);
                    }

                    public boolean isComparable() {
                        return true;
                    }
                });
            }

            if (resourceName == null) {

                // The format defaults to png. A true JPEG flag picks jpg. Only when the flag is
                // absent does the original file name's extension decide; for example "photo.tiff"
                // gives "tiff". A flag set to false keeps png whatever the name.
                String text = "png"; // default

                boolean useJPEG = false;
                if (getTransientValue(VisualImage.ENCODE_AS_JPEG) != null) {
                    // Write JPEG if it was a JPEG to begin with.
                    useJPEG = ((Boolean) getTransientValue(VisualImage.ENCODE_AS_JPEG)).booleanValue();

                    if (useJPEG)
                        text = "jpg";
                }
                if (getOriginalFileName() != null && getTransientValue(VisualImage.ENCODE_AS_JPEG) == null) {
                    String name = getOriginalFileName();
                    if (name.indexOf(".") > -1)
                        text = name.substring(name.lastIndexOf('.') + 1);
                }

                final String ext = text;
                resourceName = rm.addUniqueResource(getName() + "." + ext, new EncodedResourceWriter() {
                    public boolean isCachingActive() {
                        return true;
                    }

                    public String getSuffix() {
                        return ext;
                    }

                    public String getName() {
                        return VisualImage.this.getName();
                    }

                    public void encodeResource(OutputStream out) throws IOException {
                        // When the format is writable the pixels are encoded; otherwise the
                        // original file is copied. The pixels go back to cache if they were there
                        // before getInternalBufferedImage loaded them.
                        boolean wasCached = isOriginalCached();
                        if (ImageUtilities.supportsWritingFileType(ext)) {
                            BufferedImage bi = getInternalBufferedImage();
                            ImageUtilities.writeImage(bi, out, ext, null);
                        } else if (getOriginalFile() != null) {
                            MiscIO.writeFileToOutputStream(getOriginalFile(), out);
                        }
                        if (wasCached) {
                            cacheOriginal();
                        }
                    }

                    // The written file becomes the original, with its time recorded, so the next
                    // output can reuse it through the first branch.
                    public void fileFinished(File file) {
                        setOriginalFile(file);
                    }

                    public boolean isComparable() {
                        return true;
                    }

                });

            }

            return resourceName;
        } catch (Throwable t) {
            // Checked exceptions such as IOException are rethrown unchanged without being
            // declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns true if other VisualImage is identical to this one.
     */
    public boolean equals(Object object) {
        if (!(object instanceof VisualImage)) {
            return false;
        }
        if (object == this) {
            return true;
        }
        VisualImage vi = (VisualImage) object;

        // Images count as equal when they share a cache path or the same in-memory image; the
        // superclass's fields must also match.
        if ((vi.getValue("cached image path") != null && getValue("cached image path") != null && vi.getValue(
                "cached image path").equals(getValue("cached image path")))
                || (image != null && vi.image != null && vi.image == image)
                || (image != null && vi.image != null && vi.image.equals(image))) {
            if (!super.equals(object)) {
                return false;
            }
            return true;
        }
        return false;

    }

    /**
     * The copy constructor shares the pixels and the cache path. When pointToSameImage is false,
     * the copy saves and caches itself, then is uncached again if it was not cached beforehand.
     */
    public VisualImage clone(boolean pointToSameImage) {
        VisualImage vi = new VisualImage(this);

        if (!pointToSameImage) {
            vi.save();
            boolean wasCached = vi.isCached();
            vi.cache();
            if (!wasCached) {
                vi.uncache();
            }
        }

        return vi;
    }

    /**
     * Both images are saved, then uncache loads them. The copy shares pixels only when both are
     * still not in memory, and this object's cache state is restored afterwards.
     */
    public DocumentNode cloneNode() {
        saveOriginal();
        saveResampled();
        boolean wasCached = isCached();
        uncache();
        DocumentNode clone = clone(isOriginalCached() && isResampledCached());

        if (wasCached) {
            cache();
        }
        return clone;
    }

    /**
     * Creates a VisualImage by copying.
     */
    public VisualImage(VisualImage vi) {
        super();
        assign(vi);
    }

    /**
     * Set by the BufferedImage constructor when it shrinks an oversized image. The File
     * constructor clears it when the shrunk copy saves no space.
     */
    boolean imageScaledWhenConstructed = false;
    /**
     * Transient key telling whether the image is written as a JPEG.
     */
    public static final String ENCODE_AS_JPEG = "encodeImageAsJPEG";

    /**
     * Decides by the file type MiscIO reports, accepting only "jpg" or "jpeg".
     */
    private static boolean isJPEG(File file) {
        String s = MiscIO.getFileType(file, true);
        if (s.equals("jpg") || s.equals("jpeg")) {
            return true;
        }
        return false;
    }

    /**
     * Creates a VisualImage.  This constructor will perform several optimizations
     * to assure that images are saved efficiently.  The image will be scaled
     * down to the image dimensions set to <code>MAX_DIMENSION</code> if necessary.
     */
    public VisualImage(File file, FeedbackMonitor cancellable) {
        // The loaded image and the file's JPEG status go to the BufferedImage constructor, which
        // may scale it down to MAX_DIMENSION.
        this(ImageUtilities.createBufferedImage(file, new CancellationProxyFeedbackMonitor(cancellable)), isJPEG(file));
        imageOnlyUsedInternally = true;

        setOriginalFileName(file);

        setName(MiscIO.getHumanReadableFileName(file));

        // Only when scaling happened and enforcement is off, the scaled image is encoded in memory
        // in the file's format. If that is not smaller than the file, the full-size file is loaded
        // again. Example: a 3 MB JPEG whose scaled copy encodes to 3.2 MB is reloaded at full
        // size.
        if (imageScaledWhenConstructed && MAX_DIMENSION_ENFORCED == false) {

            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot == -1 ? "" : name.substring(dot);

            try {
                if (ext.equals(".jpg") || ext.equals(".jpeg")) {

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    ImageIOToolkit.instance.writeImage(getInternalBufferedImage(), buffer, "jpg", null, null);
                    buffer.close();

                    byte[] bytes = buffer.toByteArray();
                    getOriginalFile();
                    long originalLength = file.length();

                    if (bytes.length >= originalLength) {
                        imageScaledWhenConstructed = false;
                    }
                } else if (ext.equals(".gif")) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    ImageUtilities.writeGIF(getInternalBufferedImage(), buffer);
                    buffer.close();

                    byte[] bytes = buffer.toByteArray();
                    long originalLength = file.length();

                    if (bytes.length >= originalLength) {
                        imageScaledWhenConstructed = false;
                    }
                } else // try as png
                {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    PngImageToolkit.exportPNG(getInternalBufferedImage(), buffer, true);
                    buffer.close();

                    byte[] bytes = buffer.toByteArray();
                    long originalLength = file.length();

                    if (bytes.length >= originalLength) {
                        imageScaledWhenConstructed = false;
                    }
                }
            } catch (Exception e) { // If anything is wrong, we'll keep the scaled image.
            }
            if (!imageScaledWhenConstructed) {
                BufferedImage bi = ImageUtilities.createBufferedImage(file);
                setInternalBufferedImage(bi);
                imageOnlyUsedInternally = true;
                save();

                // The bounds are reset to the full-size pixel dimensions of the reloaded image.
                setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
            }
        }

        // The file is linked as the original only if the image kept its full size or its format
        // cannot be written. Otherwise allocateResource would copy the full-size file for a scaled
        // image.
        boolean canWrite = ImageUtilities.supportsWritingFileType(com.t4l.io.MiscIO.getFileType(file, true));
        if (!imageScaledWhenConstructed || !canWrite) {
            setOriginalFile(file);
        }

        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
    }

    /**
     * Creates a VisualImage from a BufferedImage.
     */
    public VisualImage(BufferedImage bi) {
        this(bi, false);
    }


    /**
     * Creates a VisualImage from a BufferedImage.
     */
    public VisualImage(BufferedImage bi, boolean encodeAsJPEG) {
        // A null image throws an NPE with a message the user can read.
        super();
        if (bi == null) {
            throw new NullPointerException("The selected image could not be opened.");
        }

        // May scale off image, too big for memory.
        if (MAX_DIMENSION != null && (bi.getWidth() > MAX_DIMENSION.width || bi.getHeight() > MAX_DIMENSION.height)) {
            imageScaledWhenConstructed = true;
            imageOnlyUsedInternally = true;
            bi = ImageUtilities.createScaledImage(bi, MAX_DIMENSION.width, MAX_DIMENSION.height, true, false);
        }

        setInternalBufferedImage(bi);
        // The JPEG flag is stored before save, and allocateResource reads it later to choose the
        // format.
        setTransientValue(ENCODE_AS_JPEG, new Boolean(encodeAsJPEG));
        save();
        // Calls the superclass directly, skipping this class's setBounds and its possible reset of
        // the look corners.
        super.setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
    }

    /**
     * One 1x1 placeholder shared by every instance built through the protected constructor; assign
     * replaces it in copies.
     */
    private static final BufferedImage ASSING_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    protected VisualImage() {
        BufferedImage bi = ASSING_IMAGE;
        setInternalBufferedImage(bi);

        // The pool flag keeps its default of false here, so the shared placeholder is never
        // checked into the pool.
        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
        setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
    }

    public Shape getUntransformedOutline(boolean includeStroke) {
        return getBounds(false, true);
    }

    /**
     * The path passed in is reset and switched to even-odd winding. A single rectangle fills the
     * same area under either winding rule.
     */
    public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
        if (dest == null) {
            dest = new GeneralPath();
        } else {
            dest.reset();
            dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        }
        dest.append(getBounds(false, true), true);
        return dest;
    }

    /**
     * Ignored when locked. It moves the stored untransformed bounds, then translates each child by
     * the same amount.
     */
    public void translateMember(double dx, double dy) {
        if (isLocked()) {
            return;
        }

        Rectangle2D r = getBounds(false, false);
        r = (Rectangle2D) MiscAWT.translate(r, dx, dy);

        setUntransformedBounds(r);
        translateChildrenMembers(dx, dy);
    }

    protected void translateChildrenMembers(double dx, double dy) {
        for (int a = 0; a < getChildCount(); a++) {
            VisualMember m = (VisualMember) getChildAt(a);
            m.translate(dx, dy);
        }
    }

    /**
     * "Cached" means both images are out of memory, which is what both null checks test.
     */
    public boolean isCached() {
        if (isResampledCached() == false) return false;
        if (isOriginalCached() == false) return false;

        return true;
    }

    public boolean isResampledCached() {
        return (resampledImage == null);
    }

    public boolean isOriginalCached() {
        return (image == null);
    }

    /**
     * Both images are written and released before the superclass's own caching.
     */
    public void cache() {
        cacheOriginal();
        cacheResampled();
        super.cache();
    }

    /**
     * Forcing the flag makes saveOriginal write the pixels unless a cache file already exists. The
     * pixels go back to the pool only if no outside caller holds them.
     */
    public void cacheOriginal() {
        needToSaveOriginal = true;
        saveOriginal();
        if (image != null) {
            image.flush();
            if (imageOnlyUsedInternally) ImageUtilities.checkinImage(image);
        }
        image = null;
        needToSaveOriginal = false;
    }

    /**
     * Writes the preview if needed, then releases it and marks it unwritten so a later reload is
     * saved again.
     */
    public void cacheResampled() {
        needToSaveResampled = true;
        saveResampled();
        if (resampledImage != null) {
            resampledImage.flush();
            resampledImage = null;
            needToSaveResampled = true;
        }
    }

    /**
     * Only the preview is loaded when one exists; otherwise the full image is loaded.
     */
    public void uncache() {
        if (getResampledImage() == null)
            getInternalBufferedImage();
        super.uncache();
    }


    /**
     * True while the in-memory image has not yet been written to its cache file.
     */
    private transient boolean needToSaveOriginal = true;
    private transient boolean needToSaveResampled = true;


    /**
     * Besides itself, only the first child is saved, and only when that child is a VisualImage.
     */
    public void save() {
        saveOriginal();
        saveResampled();
        if (getChildAt(0) instanceof VisualImage)
            ((VisualImage) getChildAt(0)).save();
    }

    /**
     * Forcing marks both images of this object and its first image child as unwritten, so save
     * writes them again.
     */
    public void save(boolean forceSaveAll) {
        if (forceSaveAll) {
            needToSaveOriginal = true;
            needToSaveResampled = true;
            if (getChildAt(0) instanceof VisualImage) {
                ((VisualImage) getChildAt(0)).needToSaveOriginal = true;
                ((VisualImage) getChildAt(0)).needToSaveResampled = true;
            }
        }
        save();
    }

    /**
     * An existing cache file is kept and not rewritten; new pixels are written by
     * setInternalBufferedImage when they are installed.
     */
    private void saveOriginal() {
        if (image != null && needToSaveOriginal) {
            if (cacheExists("cached image path") == false)
                cache(image, "cached image path");
            needToSaveOriginal = false;
        }
    }

    private boolean cacheExists(String key) {
        String v = (String) getTransientValue(key);
        if (v == null) {
            return false;
        } else {
            File file = new File(v);

            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * needsToCache is forced on for the write and then restored. A dirty member always rewrites
     * the preview file.
     */
    private void saveResampled() {
        if (resampledImage != null && needToSaveResampled) {
            boolean wasneedsToCache = needsToCache;
            needsToCache = true;
            if (isDirty() || cacheExists(RESAMPLED_CACHE_IMAGE_PATH) == false) {
                cache(resampledImage, RESAMPLED_CACHE_IMAGE_PATH);
            }
            needsToCache = wasneedsToCache;

            needToSaveResampled = false;
        }
    }

    /**
     * The original goes to a temp file with id -1. The preview's file id is the unique ID with
     * "0002" appended and then decoded, so ID "17" becomes 170002. Any other key gets a null file.
     */
    protected File cache(BufferedImage bi, String prefix, String valueName) throws IOException {
        File cacheFile = null;
        if (valueName.equals("cached image path")) {
            cacheFile = FileManager.createTempFile(-1, null, "vi_ci", "img", true);
        } else if (valueName.equals(RESAMPLED_CACHE_IMAGE_PATH)) {
            long id = Long.decode(getUniqueID() + "0002").longValue();
            cacheFile = FileManager.createTempFile(id, null, "vi_rci", "img", true);
        }

        return cache(cacheFile, bi, prefix, valueName);
    }

    /**
     * Maps a rectangle from full-image pixels to preview pixels, rounding each value. Example:
     * (10,20,100,50) with 400x200 going to 100x50 uses factors 0.25 and gives (3,5,25,13).
     */
    protected Rectangle scale(Rectangle r, int totalWidth, int totalHeight, int resampledWidth,
                              int resampledHeight) {
        float x = (float) resampledWidth / totalWidth;
        float y = (float) resampledHeight / totalHeight;
        Rectangle r2 = new Rectangle((int) ((r.x) * x + 0.5), (int) ((r.y) * y + 0.5),
                (int) ((r.width) * x + 0.5),
                (int) ((r.height) * y + 0.5));
        System.out.println("x = " + x + " y = " + y + " r = " + r2);
        return r2;
    }

    public void paintMember(float frame, java.awt.Graphics2D g) {
        boolean wasResampledCached = isResampledCached();
        boolean wasOriginalCached = isOriginalCached();

        BufferedImage bi = null;

        // The preview is skipped when the resolution hint asks for quality, as in output that
        // needs full detail.
        boolean useResampledImage = true;
        if (g.getRenderingHint(KEY_RESOLUTION) != null
                && g.getRenderingHint(KEY_RESOLUTION).equals(VALUE_RESOLUTION_QUALITY)) {
            useResampledImage = false;
        }
        if (useResampledImage)
            bi = getResampledImage();

        if (bi == null) {
            bi = getInternalBufferedImage();
        }

        if (bi == null) {
            System.err.println("Error: Trying to paint a VisualImage that has no image.");
            return;
        }

        Rectangle2D r = getBounds(false, false);

        drawImage(g, bi, r, null);

        // The cache state is restored like in ResampleJob: the original is released only when both
        // images were cached on entry.
        if (wasResampledCached) {
            cacheResampled();
        }
        if (wasOriginalCached && wasResampledCached) {
            cacheOriginal();
        }
    }

    /**
     * getInternalBufferedImage loads `image` so the flip has pixels to read. The flipped copy is
     * then installed as a new internal image.
     */
    public void flipHorizontal(Rectangle2D r) {
        if (isLocked()) {
            return;
        }

        // Paste the new buffered image into the old image.
        boolean wasCached = isOriginalCached();
        getInternalBufferedImage();
        imageOnlyUsedInternally = true;
        setInternalBufferedImage(MiscAWT.flipHorizontal(image));
        if (wasCached) {
            cache();
        }
    }

    public void flipVertical(Rectangle2D r) {
        if (isLocked()) {
            return;
        }

        // Paste the new buffered image into the old image.
        boolean wasCached = isOriginalCached();
        getInternalBufferedImage();
        imageOnlyUsedInternally = true;
        setInternalBufferedImage(MiscAWT.flipVertical(image));
        if (wasCached) {
            cache();
        }

    }

    /**
     * Returns the bounds of the VisualImage, transformed if requested.
     */
    public Rectangle2D getBounds(boolean applyTransform, boolean considerClipping) {
        // A stored shape that is not a rectangle is replaced by its bounding rectangle. With
        // applyTransform, the result is the bounding box of the transformed rectangle. A clone is
        // returned so callers can change it freely.
        Shape s = (Shape) getValue(IMAGE_BOUNDS_KEY);

        if (!(s instanceof Rectangle2D)) {
            s = MiscAWT.getBounds(s, null, null);
            setValue(IMAGE_BOUNDS_KEY, s);
        }

        Rectangle2D r = (Rectangle2D) s;

        if (applyTransform) {
            r = getTransform().createTransformedShape(r).getBounds2D();
        }

        return (Rectangle2D) r.clone();
    }

    public void setUntransformedBounds(Rectangle2D newBounds) {
        if (isLocked()) {
            return;
        }

        // Stores a clone so later changes to the caller's rectangle do not move the image.
        setValue(IMAGE_BOUNDS_KEY, newBounds.clone());
    }

    /**
     * Reloads the pixels from the cache file when they are not in memory. On failure the error is
     * logged and null is returned; reloaded pixels count as internal and unwritten.
     */
    private BufferedImage getInternalBufferedImage() {
        if (image == null) {
            try {
                image = uncache(null, "cached image path");
                imageOnlyUsedInternally = true;
                needToSaveOriginal = true;
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        return image;
    }

    /**
     * A locked member ignores the call. Handing back the current object goes to
     * changeInternalBufferedImage. The two methods do not loop, because each calls the other only
     * on the opposite identity test.
     */
    private void setInternalBufferedImage(BufferedImage bi) {
        if (isLocked()) {
            return;
        }
        if (image == bi) {
            changeInternalBufferedImage(bi);
            return;
        }
        // A new image makes the preview and the original-file link invalid, so both are cleared
        // before it is installed.
        cacheResampled();
        setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
        setTransientValue(IMAGE_ORIGINAL_FILE, null, true);
        needsToCache = true;
        if (image != null) {
            image.flush();
        }
        image = bi;
        needToSaveOriginal = true;

        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        // The new pixels are written to their cache file at once and their size is recorded,
        // before listeners hear of the change.
        cache(image, "cached image path");

        firePropertyChanged("image", bi, bi);
    }

    BufferedImage image;
    BufferedImage resampledImage;

    /**
     * Changes the image of this VisualImage.
     */
    public void changeBufferedImage(BufferedImage bi) {
        // The caller keeps this image, so it must never be pooled, and the JPEG flag is turned off
        // so output uses the default format.
        imageOnlyUsedInternally = false;
        changeInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
    }

    /**
     * Returns the <code>BufferedImage</code> to be used in a rendering process. This method should
     * not be called unless absolutely necessary. There is a good chance this will change during the
     * lifetime of the VisualImage because of ram saving caching mechanisms.
     */
    public BufferedImage getBufferedImage() {
        // The caller now holds the pixels, so they are marked external and will not be returned to
        // the pool.
        imageOnlyUsedInternally = false;
        return getInternalBufferedImage();
    }

    public void setBufferedImage(BufferedImage bi) {
        imageOnlyUsedInternally = false;
        setInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
    }

    /**
     * Scales the <code>BufferedImage</code> to fit inside of the width and height specified if it
     * currently is larger.  If the image was cached then it will remain cached if necessary after
     * this operation.
     * @see #setBufferedImage(BufferedImage)   
     */
    public void scaleToFitInside(int w, int h) {
        scaleToFitInside(w, h, true, false);
    }

    /**
     * Scales the <code>BufferedImage</code> to fit inside of the width and height specified if it
     * currently is larger.  If the image was cached then it will remain cached if necessary after
     * this operation.
     * @param proportional should the image scale proportionally?
     * @param allowGrowing should the image be allowed to scale up?
     * @see #setBufferedImage(BufferedImage)
     */
    public void scaleToFitInside(int w, int h, boolean proportional, boolean allowGrowing) {
        // Without growing, an image already inside w by h is left alone; for example 300x200 with
        // a 400x400 limit returns at once.
        BufferedImage bi = getBufferedImage();

        if (allowGrowing == false) {
            if ((bi.getWidth() <= w)
                    && (bi.getHeight() <= h)) {
                return;
            }
        }

        boolean wasCached = isCached();
        BufferedImage bi2 = ImageUtilities.createScaledImage(bi, w, h, proportional, false);
        // Nothing is replaced when createScaledImage returns the same object.
        if (bi != bi2) {
            if (imageOnlyUsedInternally) ImageUtilities.checkinImage(bi);
            bi = null;
            imageOnlyUsedInternally = true;
            setInternalBufferedImage(bi2);
        }
        if (wasCached) {
            cache();
        }
    }

    /**
     * Rejects null before anything changes. A different image is installed through
     * setInternalBufferedImage; the same image edited in place is rewritten to its cache file.
     */
    private void changeInternalBufferedImage(BufferedImage bi) {
        if (bi == null) {
            throw new NullPointerException("The buffered image is null.");
        }
        needsToCache = true;
        cacheResampled();
        setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
        setTransientValue(IMAGE_ORIGINAL_FILE, null, true);
        // A different image is installed as the current image; the same image edited in place is
        // written to its cache file and listeners are told it changed.
        if (image != bi) {
            setInternalBufferedImage(bi);
        } else {
            cache(bi, "cached image path");
            firePropertyChanged("image changed", bi, bi);
        }
    }

    /**
     * Without own filters the root filters are returned. Otherwise Chromakey.replaceChromaValues
     * receives the root and own filters before the own filters are returned.
     */
    public ImageFilter[] getImageFilter() {
        ImageFilter[] fs = super.getImageFilter();
        if (fs == null)
            return getRootImageFilter();

        Chromakey.replaceChromaValues(getRootImageFilter(), fs);

        return fs;
    }

    /**
     * When the main look has no corners yet, setTransform(null) gives all three looks identity
     * corners before the bounds are set.
     */
    public void setBounds(Rectangle2D rect) {
        Look mainLook = getLook(MOUSE_NULL);
        if (mainLook.getTransform().hasCorners() == false)
            setTransform(null);
        super.setBounds(rect);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so any Throwable escapes undeclared. The
        // RuntimeException return type lets callers write `throw sneakyThrow(t)`.
        throw (T) thrown;
    }
}
