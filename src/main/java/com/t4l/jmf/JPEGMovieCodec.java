/*
 * Decodes each JPEG video frame, passed as a byte array, into an int array of packed RGB pixels
 * using ImageIO. The format methods accept only JPEG input and RGB output. process takes the frame
 * size from the decoded image itself, so it works even if no format was set.
 */
package com.t4l.jmf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

/**
 * Decodes JPEG video frames (as in Motion-JPEG movies) to packed-int RGB through ImageIO.
 */
public class JPEGMovieCodec implements Codec {

  /**
   * Set by setInputFormat; process reads only its frame rate and copes with it being null.
   */
  VideoFormat inputFormat;
  RGBFormat outputFormat;

  public String getName() {
    return "JPEG Movie Decoder";
  }

  public Format[] getSupportedInputFormats() {
    return new Format[] { new VideoFormat(VideoFormat.JPEG) };
  }

  /**
   * Packed 32-bit RGB of the input's size, rows top-down.
   */
  public Format[] getSupportedOutputFormats(Format input) {
    // With no input to describe, a generic RGB format is offered.
    if (input == null)
      return new Format[] { new RGBFormat() };
    if (!(input instanceof VideoFormat) || !((VideoFormat) input).getEncoding().equalsIgnoreCase(VideoFormat.JPEG))
      return new Format[0];
    VideoFormat vf = (VideoFormat) input;
    Dimension size = vf.getSize();
    // Without a size, the length and line stride can't be computed, so the format stays generic.
    if (size == null)
      return new Format[] { new RGBFormat() };
    // For a 320x240 input this is 76800 ints, one per pixel (pixel stride 1, line stride 320), not
    // flipped.
    return new Format[] { new RGBFormat(size, size.width * size.height, Format.intArray, vf.getFrameRate(), 32,
        0xff0000, 0xff00, 0xff, 1, size.width, RGBFormat.FALSE, Format.NOT_SPECIFIED) };
  }

  public Format setInputFormat(Format format) {
    if (!(format instanceof VideoFormat) || !((VideoFormat) format).getEncoding().equalsIgnoreCase(VideoFormat.JPEG))
      return null;
    inputFormat = (VideoFormat) format;
    return format;
  }

  public Format setOutputFormat(Format format) {
    if (!(format instanceof RGBFormat))
      return null;
    outputFormat = (RGBFormat) format;
    return format;
  }

  public int process(Buffer input, Buffer output) {
    try {
      byte[] data = (byte[]) input.getData();
      BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data, input.getOffset(), input.getLength()));
      // ImageIO.read returns null when no installed reader recognizes the bytes.
      if (bi == null)
        return BUFFER_PROCESSED_FAILED;
      int w = bi.getWidth();
      int h = bi.getHeight();
      int[] pixels = null;
      // Reuses the caller's int array when it holds at least w*h pixels; otherwise a new one is
      // allocated for this frame.
      if (output.getData() instanceof int[] && ((int[]) output.getData()).length >= w * h)
        pixels = (int[]) output.getData();
      else
        pixels = new int[w * h];
      // Scan width w lays rows end to end, so pixels[y*w+x] is pixel (x,y), top row first.
      bi.getRGB(0, 0, w, h, pixels, 0, w);
      float frameRate = inputFormat != null ? inputFormat.getFrameRate() : Format.NOT_SPECIFIED;
      output.setData(pixels);
      output.setOffset(0);
      output.setLength(w * h);
      // Rebuilt from the decoded size, which can differ from the size in the input format.
      output.setFormat(new RGBFormat(new Dimension(w, h), w * h, Format.intArray, frameRate, 32,
          0xff0000, 0xff00, 0xff, 1, w, RGBFormat.FALSE, Format.NOT_SPECIFIED));
      output.setTimeStamp(input.getTimeStamp());
      output.setDuration(input.getDuration());
      return BUFFER_PROCESSED_OK;
    } catch (Exception e) {
      // Any exception, such as input data that is not a byte[], fails only this frame.
      e.printStackTrace();
      return BUFFER_PROCESSED_FAILED;
    }
  }

  public void open() {
  }

  public void close() {
  }

  public void reset() {
  }

  public Object[] getControls() {
    return new Object[0];
  }

  public Object getControl(String type) {
    return null;
  }
}
