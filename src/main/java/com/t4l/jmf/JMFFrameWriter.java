/*
 * Explores JMF's registered codecs starting from a 32-bit int RGB format of a given size and
 * prints the tree of formats that each codec can produce. findCodec goes from one format to every
 * video output a codec offers, recursing with a deeper indent and using a shared stack to avoid
 * revisiting formats on the current path. It returns null on every path, so the constructor calls
 * it for the printed trace.
 */
package com.t4l.jmf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.media.Codec;
import javax.media.Format;
import javax.media.PlugInManager;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

public class JMFFrameWriter {

  File file;
  Dimension size;

  public JMFFrameWriter(File f, Dimension size) {
    file = f;

    this.size = new Dimension(size.width, size.height);

    // This uses the same int-per-pixel layout as BufferConverter's target, but leaves the frame
    // rate and bit depth unspecified with -1.
    RGBFormat input = new RGBFormat(size, size.width * size.height,
                                    Format.intArray, -1, -1, -1, -1, -1, 1, -1,
                                    0, -1);
    findCodec(input, "");
  }

  public void write(BufferedImage bi) {

  }

  public void close() {

  }

  private static boolean debug = true;
  // Formats on the current recursion path of findCodec.
  private static Vector visiting = new Vector();
  /**
   * offset is the indent placed before each printed line, and every recursion level adds one tab;
   * the visiting stack is static, so all calls share it.
   */
  public static Codec findCodec(VideoFormat input, String offset) {

    Vector codecList = PlugInManager.getPlugInList(input, null,
                                                   PlugInManager.CODEC);

    if (codecList == null || codecList.size() == 0) {
      if (debug) {
        System.err.println(offset + "no list found for " + input);
      }
      return null;
    }

    for (int i = 0; i < codecList.size(); i++) {
      String codecName = (String) codecList.elementAt(i);

      java.lang.Class codecClass = null;
      Codec codec = null;

      try {
        codecClass = java.lang.Class.forName(codecName);
        if (codecClass != null) {
          codec = (Codec) codecClass.newInstance();
        }
      }

      catch (java.lang.ClassNotFoundException cnfe) {}
      catch (java.lang.IllegalAccessException iae) {}
      catch (java.lang.InstantiationException ie) {}
      catch (java.lang.ClassCastException cce) {}

      if (codec == null) {
        if (debug) {
          System.err.println(offset + "could not instantiate " + codecName);
        }
        continue;
      }

      if (codec.setInputFormat(input) == null) {
        if (debug) {
          System.err.println(offset + "codec didn't really support input (" +
                             codecName + ", " + input + ")");
        }
        continue;
      }

      Format[] outputs = codec.getSupportedOutputFormats(input);
      if (outputs == null || outputs.length == 0) {
        if (debug) {
          System.err.println(offset + "no outputs available (" + codecName +
                             ", " + input + ")");
        }
        continue;
      }

      if (debug) {
        System.err.println("input: " + input);
      }
      for (int j = 0; j < outputs.length; j++) {
        if (debug) {
          System.err.println(offset + "\t" + j + ": " + outputs[j]);
        }

        // Recurse into each video output to list the codec chain
        if (outputs[j] instanceof VideoFormat && !outputs[j].equals(input)
            && !visiting.contains(outputs[j])) {
          // The current input is pushed before recursing and popped in finally, so the stack
          // mirrors the path even if the call throws. An output already on the stack is skipped,
          // which ends cycles such as A to B to A.
          visiting.addElement(input);
          try {
            findCodec( (VideoFormat) outputs[j], offset + "\t");
          } finally {
            visiting.removeElementAt(visiting.size() - 1);
          }
        }
      }
    }
    return null;
  }
}
