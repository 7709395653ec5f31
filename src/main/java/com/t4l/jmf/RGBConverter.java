package com.t4l.jmf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.media.Format;
import javax.media.format.RGBFormat;

/**
 * Copies packed-int RGB buffer data into a BufferedImage.
 */
public class RGBConverter {

  /** The mask, or the default when it is unspecified. */
  static int mask(int mask, int defaultMask) {
    return (mask == 0 || mask == Format.NOT_SPECIFIED) ? defaultMask : mask;
  }

  /**
   * Reads one pixel per int from data, starting at offset, following the format's masks, pixel
   * and line strides and flip, and sets the image's pixels.
   */
  public static void populateImage(int[] data, int offset, BufferedImage bi, RGBFormat vf) {
    Dimension d = vf.getSize();
    int width = Math.min(d.width, bi.getWidth());
    int height = Math.min(d.height, bi.getHeight());
    int pixelStride = vf.getPixelStride() > 0 ? vf.getPixelStride() : 1;
    int lineStride = vf.getLineStride() > 0 ? vf.getLineStride() : d.width * pixelStride;
    int redMask = mask(vf.getRedMask(), 0xff0000);
    int greenMask = mask(vf.getGreenMask(), 0xff00);
    int blueMask = mask(vf.getBlueMask(), 0xff);
    int redShift = Integer.numberOfTrailingZeros(redMask);
    int greenShift = Integer.numberOfTrailingZeros(greenMask);
    int blueShift = Integer.numberOfTrailingZeros(blueMask);
    boolean flipped = vf.getFlipped() == RGBFormat.TRUE;

    int[] row = new int[width];
    for (int y = 0; y < height; y++) {
      int srcY = flipped ? d.height - 1 - y : y;
      int i = offset + srcY * lineStride;
      for (int x = 0; x < width; x++) {
        int p = data[i];
        int r = (p & redMask) >>> redShift;
        int g = (p & greenMask) >>> greenShift;
        int b = (p & blueMask) >>> blueShift;
        row[x] = 0xff000000 | (r << 16) | (g << 8) | b;
        i += pixelStride;
      }
      bi.setRGB(0, y, width, 1, row, 0, width);
    }
  }
}
