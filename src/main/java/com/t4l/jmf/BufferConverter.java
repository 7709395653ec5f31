/*
 * Turns JMF video buffers into TYPE_INT_RGB BufferedImages. The constructor defines a target
 * format of 32-bit pixels in an int array and decides once whether source buffers already match it
 * or need a codec; that codec comes from findCodec and is kept for every later frame.
 * loadBufferedImage checks the image and the buffer, converts when needed and hands the int pixels
 * and offset to RGBConverter.populateImage. createBufferedImage does the same with a freshly
 * allocated image.
 */
package com.t4l.jmf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.PlugInManager;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

/**
 * Converts processed buffers to BufferedImages.
 */

public class BufferConverter {

  private VideoFormat format;
  private final Codec converter;
  private final RGBFormat prefFormat;
  /**
   * The codec's output is reused for each frame; when no codec is needed this points at the last
   * input buffer, so reading the offset at the end works in both cases.
   */
  private Buffer outputBuffer;
  private final Dimension size;
  private final boolean converterNotRequired;

  public BufferConverter(VideoFormat format) throws IllegalArgumentException {
    this.format = format;

    size = format.getSize();
    // There is one int per pixel, so the length is width*height; for example, 320x240 gives 76800.
    // The -1 entries are JMF's unspecified value, which matches anything when formats are
    // compared.
    prefFormat = new RGBFormat(size, size.width * size.height,
                               Format.intArray, format.getFrameRate(), 32,
                               -1, -1, -1, 1, -1, 0, -1);

    // The source is already int RGB, so its buffers can be read directly.
    if (format.matches(prefFormat)) {
      converterNotRequired = true;
      converter = null;
    }
    else {
      converterNotRequired = false;
      // Setup the converter
      Codec codec = findCodec(format, prefFormat);
      // With no codec the constructor throws, so a converter never exists without a conversion
      // path.
      if (codec == null) {
        throw new IllegalArgumentException("Couldn't identify codec mapping \"" +
                                           format + "\" to \"" + prefFormat +
                                           "\"");
      }
      converter = codec;
      outputBuffer = new Buffer();
    }
  }

  private static boolean debug = false;
  /**
   * JPEG input skips the plugin search and gets a JPEGMovieCodec. Otherwise each registered codec
   * is tried in list order, skipping classes that fail to load or instantiate, reject the input,
   * or settle on an output that no longer matches. The first codec that opens is returned, or null
   * if none does.
   */
  private static Codec findCodec(VideoFormat input, VideoFormat output) {
    if(input.getEncoding().equalsIgnoreCase("jpeg")) {
      return new JPEGMovieCodec();
    }

    Vector codecList = PlugInManager.getPlugInList(input, output,
                                                   PlugInManager.CODEC);

    if(codecList == null || codecList.size() == 0) {
      if(debug)
        System.err.println("no list found for "+input);
      return null;
    }

    for(int i = 0; i < codecList.size(); i++) {
      String codecName = (String)codecList.elementAt(i);

      java.lang.Class codecClass = null;
      Codec codec = null;

      try {
        codecClass = java.lang.Class.forName(codecName);
        if(codecClass != null)
          codec = (Codec)codecClass.newInstance();
      }

      catch(java.lang.ClassNotFoundException cnfe) {}
      catch(java.lang.IllegalAccessException iae) {}
      catch(java.lang.InstantiationException ie) {}
      catch(java.lang.ClassCastException cce) {}

      if(codec == null) {
        if(debug)
          System.err.println("could not instantiate "+codecName);
        continue;
      }

      if(codec.setInputFormat(input) == null) {
        if(debug)
          System.err.println("codec didn't really support input ("+codecName+", "+input+")");
        continue;
      }

      Format[] outputs = codec.getSupportedOutputFormats(input);
      if(outputs == null || outputs.length == 0) {
        if(debug)
          System.err.println("no outputs available ("+codecName+", "+input+")");
        continue;
      }

      if(debug)
        System.err.println("input: "+input);
      for(int j = 0; j < outputs.length; j++) {
        if(debug)
          System.err.println("\t"+j+": "+outputs[j]);

        if(outputs[j].matches(output)) {

          // setOutputFormat can return a format other than the one requested, so its result is
          // matched again.
          Format out = codec.setOutputFormat(outputs[j]);

          if(out == null || out.matches(output) == false)
            continue;

          try {codec.open();} catch(ResourceUnavailableException rue) {continue;}

          return codec;
        }
      }
    }

    return null;
  }

  /**
   * A new image is allocated on every call, and frame loops can pass their own image to
   * loadBufferedImage instead.
   */
  public BufferedImage createBufferedImage(Buffer buffer) {
    BufferedImage bi = new BufferedImage(size.width, size.height,
                                         BufferedImage.TYPE_INT_RGB);

    loadBufferedImage(buffer, bi);

    return bi;
  }

  /**
   * Converts the specfied buffer to a BufferedImage.
   */
  public void loadBufferedImage(Buffer buffer, BufferedImage bi) {
    // The image must have exactly the original format's size, and this is checked before any
    // conversion.
    if (bi.getWidth() != size.width || bi.getHeight() != size.height) {
      throw new IllegalArgumentException(
            "The image provided must match the original VideoFormat's dimensions.  (" +
              bi.getWidth() + "x" + bi.getHeight() + "!=" + size.width + "x" +
              size.height + ")");
    }

    if (buffer == null) {
      throw new NullPointerException();
    }
    if (!buffer.getFormat().matches(format)) {
      System.err.println("original format: " + format);
      System.err.println("buffer.getFormat(): " + buffer.getFormat());
      throw new IllegalArgumentException(
          "The buffer provided does not match the original video format requested.");
    }
    if (buffer.getData() == null) {
      throw new IllegalArgumentException("This buffer contained no data.");
    }
    if (buffer.isEOM()) {
      throw new IllegalArgumentException(
          "This buffer marked the end of the media.");
    }
    if (buffer.isDiscard()) {
      throw new IllegalArgumentException("This buffer has been discarded.");
    }

    // Get the output array
    int[] outputData;
    RGBFormat vf;

    if (converterNotRequired) {
      outputData = (int[]) buffer.getData();
      vf = (RGBFormat) buffer.getFormat();
      outputBuffer = buffer;
    }
    else {
      // Convert to a buffer we can use
      int retVal = converter.process(buffer, outputBuffer);
      // Any status other than BUFFER_PROCESSED_OK, including a partly filled output, counts as
      // failure.
      if (retVal != converter.BUFFER_PROCESSED_OK) {
        throw new RuntimeException(
            "The source buffer could not be converted to RGB space");
      }

      outputData = (int[]) outputBuffer.getData();
      vf = (RGBFormat) outputBuffer.getFormat();
    }

    // Set BufferedImage's RGB data based on vf
    RGBConverter.populateImage(outputData, outputBuffer.getOffset(), bi, vf);
  }
}
