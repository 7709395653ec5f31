/*
 * Exports a VisualCanvas to SVG text with Batik. write holds a per-instance lock and runs three
 * steps: preprocess walks the component tree and swaps each single fill for the one
 * SVGUtils.prepForSVG returns, keeping the original as a transient value; the canvas is painted
 * into an SVGGraphics2D and streamed; postprocess then walks the tree again in a finally block.
 * During painting, SubExtensionHandler turns GradientPaintExt and CircularGradientPaintExt fills
 * into SVG gradient definitions and rejects AngularGradientPaint.
 */
package com.t4l.image.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGColor;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Create an SVG representation of a visual canvas.
 */
public class VisualCanvasToSvg {

   /**
    * Set only by the constructor, which rejects null, so write can use it without a check.
    */
   VisualCanvas canvas;

   public VisualCanvasToSvg (VisualCanvas canvas){
      if (canvas == null){
         throw new RuntimeException("There is no image to export.");
      }
      this.canvas = canvas;
   }


   /**
    * Manipulate paints inside of VisualComponents so that they
    * can export to SVG.
    */
   public static void preprocess(DocumentNode vc){
      // adjust the fill of this component to fit SVG.
      preprocessFill((VisualComponent)vc);

      int childCount;
      if (vc instanceof DocumentNode){
         childCount = vc.getChildCount();
      } else {
         childCount = vc.getChildCount();
      }

      // recurse to children to do the same.
      for (int i=0; i<childCount; i++){
         preprocess(vc.getChildAt(i));
      }
   }

   /**
    * Prepare the fill so that it displays adequately in svg output.
    * If the fill is transformed, we store the original fill value
    * as a transient value.
    */
   static String  ORIGINAL_FILL = "orignal fill";
   /**
    * Components that are not Fillable are left alone. Text boxes and other multi-fill components
    * take their own path, and every other Fillable gets a single converted fill.
    */
   private static void preprocessFill(VisualComponent vc){
      // get the fill
      if (vc instanceof Fillable){
         if (vc instanceof HasMultipleFills){
            processMultipleFills(vc);
         } else {
            Fillable fillable = (Fillable)vc;
            Paint fill = fillable.getFill();
            Paint newFill = SVGUtils.prepForSVG(fill, vc.getBounds());
            // The original fill is stored and replaced only when the converted fill differs by
            // equals, so an unchanged fill leaves no ORIGINAL_FILL value behind.
            if (!newFill.equals(fill)){
               vc.setTransientValue(ORIGINAL_FILL, fill);
               fillable.setFill(newFill);
            }
         }
      }
   }

   /**
    * Only VisualTextBox is handled here. Any other HasMultipleFills component keeps its fills as
    * they are.
    */
   private static void processMultipleFills(VisualComponent vc) {
      if (vc instanceof VisualTextBox){
         ((VisualTextBox)vc).prepForSVG();
      }
   }



   public static void postprocess(DocumentNode vc){
      postprocessFill((VisualComponent)vc);

      int childCount;
      if (vc instanceof DocumentNode){
         childCount = vc.getChildCount();
      } else {
         childCount = vc.getChildCount();
      }

      // recurse to children to do the same.
      for (int i=0; i<childCount; i++){
         postprocess(vc.getChildAt(i));
      }
   }

   /**
    * Mirrors preprocessFill. Text boxes get restoreFromSVG, matching the prepForSVG call made
    * before painting.
    */
   private static void postprocessFill(VisualComponent vc) {

      // get the fill
      if (vc instanceof Fillable){
         if (vc instanceof HasMultipleFills){
            if (vc instanceof VisualTextBox){
               ((VisualTextBox)vc).restoreFromSVG();
            }
         } else {
            Fillable fillable = (Fillable)vc;
            fillable.getFill();
            if (vc.getTransientValue(ORIGINAL_FILL) != null){
            }
         }
      }
   }

   /**
    * Serializes write calls on this exporter, because preprocess and postprocess change the fills
    * of the shared component tree between them.
    */
   Object synchLock = new Object();

   public void write(Writer out) throws IOException {
      synchronized(synchLock){
         preprocess(canvas);

         // Get a DOMImplementation
         DOMImplementation domImpl =
            GenericDOMImplementation.getDOMImplementation();

         // Create an instance of org.w3c.dom.Document
         Document document = domImpl.createDocument(null, "svg", null);

         // Create an instance of the SVG Generator
         SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(document);
         ctx.setComment("Generated by Sample SVG Exporter");
         // With embedded fonts off, text refers to fonts by name, and no font data goes into the
         // SVG.
         ctx.setEmbeddedFontsOn(false);
         ctx.setExtensionHandler(new SubExtensionHandler());

         // Any Exception from painting or streaming is printed and passed to the caller of write as
         // an IOException, and postprocess below still runs.
         try {
            // The false argument keeps text as text elements rather than converting glyphs to
            // outline paths.
            SVGGraphics2D svgGenerator = new SVGGraphics2D(ctx, false);
            svgGenerator.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);

            canvas.paint(svgGenerator, true);

            boolean useCSS = false; // false if style is to be inlined to nodes

            // A null writer sends the SVG to standard output, encoded as UTF-8.
            if (out == null){
               out = new OutputStreamWriter(System.out, "UTF-8");
            }
            svgGenerator.stream(out, useCSS);
         } catch(Exception e){
            e.printStackTrace();
            System.err.println("Error exporting SVG: "+e.getLocalizedMessage());
            // An IOException is rethrown as it is. Any other exception, such as the
            // RuntimeException for an angular gradient raised inside canvas.paint, is wrapped with
            // its cause kept.
            if (e instanceof IOException){
               throw (IOException)e;
            }
            IOException ioe = new IOException("Error exporting SVG: "+e.getLocalizedMessage());
            ioe.initCause(e);
            throw ioe;
         } finally {
            // Runs on success and on failure alike, so the component tree gets its postprocessing
            // even when painting or streaming throws.
            postprocess(canvas);
         }
      }
   }

   class SubExtensionHandler extends DefaultExtensionHandler {

      /**
       * Returns null for any paint type it does not convert, leaving that paint to the default
       * handling.
       */
      public SVGPaintDescriptor handlePaint(Paint paint,
                                            SVGGeneratorContext generatorContext){
         SVGPaintDescriptor spd = null;
         if (paint instanceof GradientPaintExt){

            GradientPaintExt gradient = (GradientPaintExt)paint;

            Document domFactory = generatorContext.getDOMFactory();
            final String svgNS = "http://www.w3.org/2000/svg";
            Element gradientDef = domFactory.createElementNS(svgNS, "linearGradient");

            // Create Gradient
            gradientDef.setAttributeNS(null, "gradientUnits", "userSpaceOnUse");

            // With gradientUnits set to userSpaceOnUse, these start and end points are read in the
            // drawing's own coordinates, not relative to the filled shape's bounding box.
            Point2D p1 = gradient.getStart();
            Point2D p2 = gradient.getEnd();
            gradientDef.setAttributeNS(null, "x1", "" + generatorContext.doubleString(p1.getX()));
            gradientDef.setAttributeNS(null, "y1", "" + generatorContext.doubleString(p1.getY()));
            gradientDef.setAttributeNS(null, "x2", "" + generatorContext.doubleString(p2.getX()));
            gradientDef.setAttributeNS(null, "y2", "" + generatorContext.doubleString(p2.getY()));
            String spreadMethod = "pad";
            // A cyclic gradient repeats back and forth, so it maps to reflect. Otherwise the end
            // colors extend outward with pad.
            if (gradient.isCyclic()) {
               spreadMethod = "reflect";
            }
            gradientDef.setAttributeNS(null, "spreadMethod", spreadMethod);

            Color col[] = gradient.getColors();
            float ints[] = gradient.getIntervals();

            // Puts a 0 in front of the intervals so the first stop lands at 0%. Colors are indexed
            // against this array, so there may be at most ints.length + 1 colors.
            float intervals[] = new float[ints.length + 1];
            intervals[0] = 0f;
            for (int k = 1; k < intervals.length; k++) {
               intervals[k] = ints[k - 1];
            }
            // Create Stops
            int intcount = 0;
            for (int i = 0; i < col.length; i++) {
               // Offsets accumulate and are truncated to whole percents at each step. Intervals
               // {0.5, 0.5} with three colors give 0%, 50%, 100%; intervals {0.333, 0.333, 0.334}
               // give 0%, 33%, 66%, 99%.
               intcount = (int)(intcount + intervals[i] * 100f);

               String per = String.valueOf(intcount) + "%";

               Element gradientStop = domFactory.createElementNS(svgNS, "stop");
               gradientStop.setAttributeNS(null, "offset", per);
               // SVGColor splits each color into an rgb value and a separate alpha, so translucent
               // colors keep their transparency through stop-opacity.
               SVGPaintDescriptor colorDesc = SVGColor.toSVG(col[i], generatorContext);
               gradientStop.setAttributeNS(null, "stop-color", colorDesc.getPaintValue());
               gradientStop.setAttributeNS(null, "stop-opacity", colorDesc.getOpacityValue());
               gradientDef.appendChild(gradientStop);
            }

            // The id comes from the context's generator, so gradients in the same document get
            // distinct ids that the url reference below can point at.
            gradientDef.setAttributeNS(null, "id", generatorContext.getIDGenerator().generateID("linearGradient"));

            StringBuffer paintAttrBuf = new StringBuffer("url(");
            paintAttrBuf.append("#");
            paintAttrBuf.append(gradientDef.getAttributeNS(null, "id"));
            paintAttrBuf.append(")");
            // The paint value is url(#id), with an overall opacity of 1 because transparency is
            // carried per stop. The gradient element travels with the descriptor.
            spd = new SVGPaintDescriptor(paintAttrBuf.toString(), "1", gradientDef);
         } else if (paint instanceof CircularGradientPaintExt){
            CircularGradientPaintExt gradient = (CircularGradientPaintExt)paint;

            Document domFactory = generatorContext.getDOMFactory();
            final String svgNS = "http://www.w3.org/2000/svg";
            Element gradientDef = domFactory.createElementNS(svgNS, "radialGradient");

            // Create Gradient
            gradientDef.setAttributeNS(null, "gradientUnits", "userSpaceOnUse");

            Point2D p1 = gradient.getPoint1();
            Point2D p2 = gradient.getPoint2();
            // The center is point2, and the radius is its distance to point1. For example, point1
            // (0,0) and point2 (3,4) give cx 3, cy 4, r 5.
            double radius = p1.distance(p2);

            gradientDef.setAttributeNS(null, "cx", "" + generatorContext.doubleString(p2.getX()));
            gradientDef.setAttributeNS(null, "cy", "" + generatorContext.doubleString(p2.getY()));
            gradientDef.setAttributeNS(null, "r", "" + generatorContext.doubleString(radius));
            String spreadMethod = "pad";
            // Unlike the linear case, there is no cyclic check here, so radial gradients always
            // use pad.
            gradientDef.setAttributeNS(null, "spreadMethod", spreadMethod);

            Color col[] = gradient.getColors();
            float ints[] = gradient.getIntervals();

            float intervals[] = new float[ints.length + 1];
            intervals[0] = 0f;
            for (int k = 1; k < intervals.length; k++) {
               intervals[k] = ints[k - 1];
            }
            // Create Stops
            int intcount = 0;
            for (int i = 0; i < col.length; i++) {
               // Offsets accumulate and truncate here exactly as in the linear case.
               intcount = (int)(intcount + intervals[i] * 100f);

               String per = String.valueOf(intcount) + "%";

               Element gradientStop = domFactory.createElementNS(svgNS, "stop");
               gradientStop.setAttributeNS(null, "offset", per);
               SVGPaintDescriptor colorDesc = SVGColor.toSVG(col[i], generatorContext);
               gradientStop.setAttributeNS(null, "stop-color", colorDesc.getPaintValue());
               gradientStop.setAttributeNS(null, "stop-opacity", colorDesc.getOpacityValue());
               gradientDef.appendChild(gradientStop);
            }

            gradientDef.setAttributeNS(null, "id", generatorContext.getIDGenerator().generateID("radialGradient"));

            StringBuffer paintAttrBuf = new StringBuffer("url(");
            paintAttrBuf.append("#");
            paintAttrBuf.append(gradientDef.getAttributeNS(null, "id"));
            paintAttrBuf.append(")");
            spd = new SVGPaintDescriptor(paintAttrBuf.toString(), "1", gradientDef);
         } else if (paint instanceof AngularGradientPaint){
            // Thrown while the canvas paints, so write reports it to its caller as an IOException.
            throw new RuntimeException("AngularGradientPaint is not supported in SVG output.");
         }

         return spd;
      }
   }
}
