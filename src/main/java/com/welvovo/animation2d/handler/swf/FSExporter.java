package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place2;
import com.flagstone.transform.Remove2;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.coder.SWFDecoder;
import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.Color;
import com.flagstone.transform.image.ImageTag;
import com.flagstone.transform.sound.Envelope;
import com.flagstone.transform.sound.SoundInfo;
import com.flagstone.transform.sound.StartSound;
import com.flagstone.transform.util.image.ImageFactory;
import com.flagstone.transform.util.image.ImageShape;
import com.flagstone.transform.util.sound.SoundFactory;
import com.welvovo.animation2d.Animation2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Writes Flash movies through Flagstone Transform: each Animation2D added is painted frame by
 * frame at the frame rate, and every frame that differs from the one before becomes a bitmap
 * (JPEG or PNG) shown over the whole stage. Sounds start at their frames.
 */
public class FSExporter {
    /** The most frames a Flash player shows. */
    public static final int MAX_FRAMES = 16000;

    File dest;
    int framesPerSecond;
    int width;
    int height;
    boolean usingPNG = false;
    float jpegQuality = 0.8f;
    BufferedImage[] images;

    /** The tags of the frames, one Vector per frame. */
    Vector frames = new Vector();
    /** Sound tags keyed by the frame where they start. */
    Vector sounds = new Vector();
    int nextID = 1;
    int[] lastPixels;
    boolean placed = false;

    public FSExporter(File dest, int framesPerSecond, int width, int height) {
        this.dest = dest;
        this.framesPerSecond = Math.max(1, framesPerSecond);
        this.width = width;
        this.height = height;
    }

    public void setUsingPNG(boolean b) {
        usingPNG = b;
    }

    public void setJPEGQuality(float f) {
        jpegQuality = f;
    }

    /** The input images of the next animation added. */
    public void setImages(BufferedImage[] images) {
        this.images = images;
    }

    /** The input images of the next animation added, read from files. */
    public void setImageFiles(File[] files) {
        images = new BufferedImage[files.length];
        for (int i = 0; i < files.length; i++) {
            try {
                images[i] = ImageIO.read(files[i]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Paints the animation over duration seconds, one frame per 1 / framesPerSecond seconds.
     * @throws FSSizeLimitException when the movie passes MAX_FRAMES
     */
    public void addAnimation(Animation2D animation, float duration) {
        int count = Math.max(1, Math.round(duration * framesPerSecond));
        if (frames.size() + count > MAX_FRAMES)
            throw new FSSizeLimitException("The movie would have more than " + MAX_FRAMES + " frames.");
        Dimension size = new Dimension(width, height);
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < count; i++) {
            float progress = count == 1 ? 1 : ((float) i) / (count - 1);
            Graphics2D g = bi.createGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, width, height);
            animation.paint(g, images, size, progress);
            g.dispose();
            addFrame(bi);
        }
    }

    void addFrame(BufferedImage bi) {
        Vector tags = new Vector();
        int[] pixels = bi.getRGB(0, 0, width, height, null, 0, width);
        if (lastPixels == null || !Arrays.equals(pixels, lastPixels)) {
            try {
                File picture = File.createTempFile("frame", usingPNG ? ".png" : ".jpg");
                picture.deleteOnExit();
                FileOutputStream out = new FileOutputStream(picture);
                out.write(encode(bi));
                out.close();
                ImageFactory factory = new ImageFactory();
                factory.read(picture);
                picture.delete();
                int imageID = nextID++;
                int shapeID = nextID++;
                ImageTag image = factory.defineImage(imageID);
                tags.add(image);
                tags.add(new ImageShape().defineShape(shapeID, image));
                if (placed)
                    tags.add(new Remove2(1));
                tags.add(Place2.show(shapeID, 1, 0, 0));
                placed = true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            lastPixels = pixels;
        }
        tags.add(ShowFrame.getInstance());
        frames.add(tags);
    }

    byte[] encode(BufferedImage bi) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (usingPNG) {
            ImageIO.write(bi, "png", out);
        } else {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(jpegQuality);
            MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bi, null, null), param);
            ios.close();
            writer.dispose();
        }
        return out.toByteArray();
    }

    /**
     * Plays the WAV or MP3 file from startTime to endTime (seconds) at the volume (0 to 1),
     * looping it when that is longer than the file's naturalDuration.
     */
    public void addAudio(File file, float volume, float startTime, float endTime, float naturalDuration) {
        try {
            SoundFactory factory = new SoundFactory();
            factory.read(file);
            int id = nextID++;
            int loops = naturalDuration > 0 ? Math.max(1, (int) Math.ceil((endTime - startTime) / naturalDuration)) : 1;
            // The envelope holds the volume and, for a clip that ends before its file's last play,
            // falls silent at its end: Transform 3.0.2 takes no out-point past 65535 samples
            // (1.49 s), nor makes a new Envelope but by reading one (here of no levels). Marks
            // count 44.1 kHz samples from the sound's start, across its loops.
            Envelope envelope = new Envelope(new SWFDecoder(new ByteArrayInputStream(new byte[1])));
            int level = Math.round(volume * 32768);
            envelope.add(new Envelope.Level(0, level, level));
            if (endTime - startTime < naturalDuration * loops) {
                int end = Math.round((endTime - startTime) * 44100);
                envelope.add(new Envelope.Level(end, level, level));
                envelope.add(new Envelope.Level(end + 1, 0, 0));
            }
            sounds.add(new Object[] { new Integer(Math.round(startTime * framesPerSecond)), factory.defineSound(id),
                    new StartSound(new SoundInfo(id, SoundInfo.Mode.START, loops, envelope)) });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the movie to the file.
     */
    public void finish() {
        Movie movie = new Movie();
        MovieHeader header = new MovieHeader();
        header.setVersion(8);
        header.setCompressed(true);
        header.setFrameSize(new Bounds(0, 0, width * 20, height * 20));
        header.setFrameRate(framesPerSecond);
        header.setFrameCount(Math.max(1, frames.size()));
        movie.add(header);
        movie.add(new Background(new Color(255, 255, 255)));
        if (frames.size() == 0)
            frames.add(new Vector(Arrays.asList(new Object[] { ShowFrame.getInstance() })));
        for (int i = 0; i < frames.size(); i++) {
            for (Iterator it = sounds.iterator(); it.hasNext();) {
                Object[] sound = (Object[]) it.next();
                int frame = Math.min(frames.size() - 1, ((Integer) sound[0]).intValue());
                if (frame == i) {
                    movie.add((MovieTag) sound[1]);
                    movie.add((MovieTag) sound[2]);
                }
            }
            Vector tags = (Vector) frames.get(i);
            for (int j = 0; j < tags.size(); j++)
                movie.add((MovieTag) tags.get(j));
        }
        try {
            movie.encodeToFile(dest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
