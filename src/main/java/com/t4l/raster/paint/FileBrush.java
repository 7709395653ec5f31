package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.net.URL;

/**
 * FileBrush
 * creates an Image from a brush image file that can be colored
 */
class FileBrush extends AbstractBrush {
    URL file;
    String name;
    boolean softness;
    /**
     * A spacing of 0 or less means calculateSpacing defers to the superclass. The 100x100 size is
     * kept when the image cannot be loaded.
     */
    double spacing = -1;
    int width  = 100;
    int height = 100;

    /**
     * Loads the image only to read its size, then hands it back.
     */
    protected FileBrush(URL file, String name, boolean softness, double spacing) {
        this.file = file;
        this.name= name;
        this.softness = softness;
        this.spacing = spacing;

        // TODO need to cache width/height
        BufferedImage brush = ImageUtilities.createBufferedImage(file);
        if (brush!=null) {
            width = brush.getWidth();
            height = brush.getHeight();
        }
        ImageUtilities.checkinImage(brush);
    }

    public String getName() {
        return name;
    }

    public Dimension getDimension() {
        return new Dimension(width, height);
    }

    public boolean hasSoftness() {
        return softness;
    }

    public boolean has3D() {
        return false;
    }

    /**
     * Rereads the brush file on every call. A passed-in image is reused, otherwise one is checked
     * out at the brush's size.
     */
    public BufferedImage getImage(BufferedImage img, Paint fg) {
        BufferedImage brush = ImageUtilities.createBufferedImage(file);

        if (img==null) {
            // TODO make this size respond to the brush defined size
            img = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        int w = img.getWidth();
        int h = img.getHeight();
        Graphics2D g2 = img.createGraphics();
        // Clearing first matters because SrcOver with a translucent paint would blend with pixels
        // left over from earlier use.
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0,0,img.getWidth(), img.getHeight());
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setPaint(fg);
        g2.fillRect(0,0,w,h);
        g2.dispose();

        if (brush!=null) {
            brushFilter( img, brush );
            ImageUtilities.checkinImage(brush);
        }

        return img;
    }

	/**
	 * Example: a spacing of 0.1 with softness 50 gives 0.1 + 0.1 * 50 * 0.01 = 0.15.
	 */
	public double calculateSpacing( double softness ) {
		if (spacing>0) {
            return spacing+ spacing * softness * 0.01;
        } else { 
			return super.calculateSpacing();
        }
        
    }

    /**
     * Blend the colored image with the brush using an algorithm that
     * maintains the alpha and color if the brush color is not white (0xffffff)
     * The alpha from the brush will show up for white brush color.
     *
     * This is a destructive copy of the "colors" to the "brush"
     *
     * TODO add an option for non destructive copy
     */
    private void brushFilter( BufferedImage colors, BufferedImage brush ) {
        // scale the brush to the size of the "image" when they differ
        int w = colors.getWidth();
        int h = colors.getHeight();

        // Scaling makes the mask array index the same pixels as the color array.
        BufferedImage scaled = null;
        if (brush.getWidth()!=w || brush.getHeight() != h ) {
            scaled = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(brush, 0, 0, w, h, null);
            g.dispose();
            brush = scaled;
        }

        WritableRaster writeRaster = colors.getRaster();
        // getDataElements returns a copy, so the result must be written back at the end.
        int[] data     = (int[])writeRaster.getDataElements(0, 0, colors.getWidth(), colors.getHeight(), null);
        int[] maskData = ((DataBufferInt)brush.getRaster().getDataBuffer()).getData();
        int c,m;
        for (int i = 0; i < data.length; i++) {
            c = data[i];
            int cr = (c>>16 & 0xFF);
            int cg = (c>>8 & 0xFF);
            int cb = (c>>0 & 0xFF);

            m = maskData[i];
            int ca = (m>>24 & 0xFF);
            int cv = (m>>8 & 0xFF);
            // Only green and alpha are tested. A pixel with green 255 or alpha 0 counts as white
            // or empty and takes the paint color with inverted alpha. For example, alpha 0 becomes
            // opaque color, and opaque white becomes fully transparent. Any other pixel keeps the
            // brush pixel unchanged.
            if (cv!=0xff && ca!=0x00) {
                data[i] = maskData[i];
            } else {
                // put color
                // treat the white of brush as if its transparent and shift it out.
                data[i] =  255-ca << 24 | cr << 16 | cg << 8 | cb << 0;
            }
        }
        writeRaster.setDataElements(0, 0, colors.getWidth(), colors.getHeight(), data);
        if (scaled!=null) {
            ImageUtilities.checkinImage(scaled);
        }
    }    
}
