/*
 * Registers bundled script resources with a ResourceManager and builds the inline JavaScript block
 * that an HTML page writer emits. The constructor registers javascript.js. addAnimation queues
 * members whose animation sequence is enabled and registers three animation scripts the first
 * time. addHyperlink keeps the delayed link with the smallest delay. toString renders an
 * initialize call using the values from setScaling, an optional redirect timeout, one addAnimation
 * call per queued member built through the inner JavaScriptAnimation, and a window.onload handler;
 * reset clears the queued animations and link between pages but keeps registered resources.
 */
package com.t4l.export.html;

import com.t4l.html.Hyperlink;
import com.t4l.io.ResourceManager;
import com.t4l.io.remote.RemoteResourceWriter;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.visual.VisualMember;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

/**
 * <p>Operates as an accessory for <code>HTMLWriter</code> that provides
 * functionality for JavaScript specific HTML constructs.
 * 
 */
public class JavaScriptManager{
   
   /**
    * CRLF separator appended after every generated script line.
    */
   static String lf = "\r\n";
   
   private ResourceManager resourceManager;
   private int pageWidth;
   private int pageHeight;
   private int pageScaling;
   private Vector animations;
   private Hyperlink delayLink;
   
   /**
    * Set once the three animation scripts are registered, so they are added at most once per
    * manager; it also makes toString emit the animationmanager.js tag, and reset never clears it.
    */
   private boolean animationResourcesAdded = false;

   public JavaScriptManager(ResourceManager resourceManager) {
      this.resourceManager = resourceManager;
      this.animations = new Vector();
      this.addResource("javascript.js"); 
   }
   
   private void addResource(final String name) {
      // The writer copies the named resource in 1024-byte chunks when the resource manager asks
      // for it; any exception, including a null stream when the resource is absent, is swallowed
      // and leaves the output empty or partial.
      RemoteResourceWriter resourceWriter = new RemoteResourceWriter() {

         public void outputResource(OutputStream out) {
            try {
               // The class is loaded on first use and cached in the static field; the relative
               // name resolves against that class's package, so the lookup is
               // com/t4l/export/html/resources/ plus the name.
               InputStream fis =
                  (abstractHtmlWriterClass == null
                     ? (abstractHtmlWriterClass =
                        loadClass("com.t4l.export.html.AbstractHTMLWriter"))
                     : abstractHtmlWriterClass)
                     .getResourceAsStream(
                        "resources/" + name);
               try {
                  byte[] buf = new byte[1024];
                  int i = 0;
                  while ((i = fis.read(buf)) != -1) {
                     out.write(buf, 0, i);
                  }
               }
               finally {
                  fis.close();
               }
            }
            catch (Exception e) {}
         }

         public boolean isComparable() {
            return true;
         }
         
         public boolean isRequiredResource() {
            return true;
         }
      };
      // Registered under the bare file name, which is also the key the manager stores it by.
      resourceManager.addResource(name, resourceWriter);
   }
   
   public void reset() {
      animations.clear();
      delayLink = null;
   }
   
   /**
    * Builds HTML code to initiate a sound file playing from a web page.
    * @param src  source url of sound file
    * @param loop should the stream be continuously looped
    * @return HTML code to initiate a sound being played from a web page
    */
   public static String soundScript(String src, boolean loop) {
      // BGSOUND gets 0 when looping and 1 otherwise, while the EMBED branch below writes the
      // boolean itself, giving LOOP=true or LOOP=false.
      int loopint = 1;
      if (loop == true) {
         loopint = 0;
      }
      String s = "";
      s = s + "<SCRIPT LANGUAGE=\"JavaScript\">" + lf + "";
      s = s + "<!--  Begin" + lf + "";
      // Agents reporting MSIE or Opera get a BGSOUND tag; every other agent gets a hidden EMBED.
      s = s + "	var MSIE=navigator.userAgent.indexOf(\"MSIE\");" + lf + "";
      s = s + "	var NETS=navigator.userAgent.indexOf(\"Netscape\");" + lf + "";
      s = s + "	var OPER=navigator.userAgent.indexOf(\"Opera\");" + lf + "";
      s = s + "	if((MSIE>-1) || (OPER>-1)) {" + lf + "";
      // src is inserted unescaped inside single quotes within a double-quoted JavaScript string,
      // so it must contain neither quote character.
      s =
         s + "		document.write(\"<BGSOUND SRC='" + src + "' LOOP=" + loopint + ">\");" + lf + "";
      s = s + "	} else {" + lf + "";
      s = s + "		document.write(\"<EMBED SRC='" + src + "' AUTOSTART=true \");" + lf + "";
      s += "		document.write(\"HIDDEN=true VOLUME=100 LOOP=" + loop + ">\");" + lf + "";
      s = s + "	}" + lf + "";
      s = s + "//End -->" + lf + "";
      s = s + "</SCRIPT>" + lf + "";
      return s;
   }
   
   /**
    * Width and height feed the initialize call and also convert animation paths into percentages
    * of the page.
    */
   public void setScaling(int width, int height, int scaling) {
      this.pageWidth = width;
      this.pageHeight = height;
      this.pageScaling = scaling;
   }
   
   public void addAnimation(VisualMember member) {
      // Members are skipped unless they support object animation and carry a non-null, enabled
      // sequence; a page with none of these therefore registers no animation scripts.
      if (!(member.isObjectAnimationSupported())) {
         return;
      }
      if ((member.getObjectAnimationSequence() == null) ||
            (!member.getObjectAnimationSequence().isEnabled())) {
         return;
      }
      addAnimationResources();
      animations.add(member);
   }
   
   public void addHyperlink(Hyperlink link) {
      if (!link.isDelayActive()) {
         return;
      }
      // The strict comparison keeps the earliest link among equal delays; adding delays 5, 2, 2
      // keeps the first link with 2.
      if (delayLink == null ||
            link.getDelay() < delayLink.getDelay()) {
         delayLink = link;
      }
   }
   
   private void addAnimationResources() {
      
      if (animationResourcesAdded) {
         return;
      }
      this.addResource("animation.js");
      this.addResource("animationmanager.js");
      this.addResource("animationutils.js");
      animationResourcesAdded = true;
   }
   
   public String toString() {
      String s = "";
      if (animationResourcesAdded) {
         s += "<script type=\"text/javascript\" src=\"scripts/animationmanager.js\"></script>"+lf+"";
      }
      s += "<script language=\"JavaScript\" type=\"text/javascript\" >"+lf+"";
      s += "//initialize page variables"+lf+"";
      s += "initialize("+pageWidth+","+pageHeight+","+pageScaling+");"+lf+lf+"";
      if (delayLink != null) {
         // Seconds become truncated milliseconds, so 2.5 gives 2500; the redirect reads the href
         // of the element with the link's id when the timer fires.
         int ms = (int)(delayLink.getDelay() * 1000.0f);
         s += "window.setTimeout(function() {location.href = document.getElementById('"+delayLink.id()+"').href;},"+ms+");"+lf+lf+"";
      }
      if (animations.size() > 0) {
         int l = animations.size();
         for (int i = 0; i < l; i++) {
            VisualMember member = (VisualMember)animations.get(i);
            ObjectAnimationSequence sequence = member.getObjectAnimationSequence();
            JavaScriptAnimation jsa = new JavaScriptAnimation();
            jsa.target = "image."+member.getID();
            // Paths are scaled against the page size so the script receives percentage
            // coordinates.
            jsa.setScalingPath(member, sequence.getPath(), pageWidth , pageHeight);
            // Seconds become milliseconds as a double string, so 1.5 gives "1500.0".
            jsa.duration = ""+(sequence.getDuration() * 1000.0);
            // Only click-triggered sequences with a trigger id get a trigger; otherwise the script
            // receives null.
            if (sequence.isTriggeredByClick() &&
                  sequence.getTriggerID() != null) {
               jsa.trigger = "image."+sequence.getTriggerID();
            }
            jsa.delay = ""+(sequence.getInitialDelay() * 1000.0);
            // Indexes 0, 2, 3 and 4 map to the same digit; any other index, including 1, becomes
            // "1".
            switch (sequence.getTimingIdx()) {
               case 0:
                  jsa.motion = "0"; break;
               case 2:
                  jsa.motion = "2"; break;
               case 3:
                  jsa.motion = "3"; break;
               case 4:
                  jsa.motion = "4"; break;
               default:
                  jsa.motion = "1";
            }
            jsa.loopCycles = ""+(sequence.getLoopCycles());
            jsa.reverse = ""+(sequence.isOscillating());
            jsa.scalex = ""+(sequence.getScaleX());
            jsa.scaley = ""+(sequence.getScaleY());
            jsa.initialOpacity = ""+(sequence.getInitialOpacity());
            jsa.finalOpacity = ""+(sequence.getFinalOpacity());
            s += jsa.toString();
            s += lf+lf;  
         }
         s += "//layout the page"+lf+"";
         s += "window.onload = function() {"+lf+"";
         s += "	layout();"+lf+"";
         // Animations are initialized only after layout has run on load.
         s += "	initializeAnimations(false);"+lf+"";
         s += "}"+lf+"";
      }
      else {
         s += "//layout the page"+lf+"";
         s += "window.onload = function() {"+lf+"";
         s += "	layout();"+lf+"";
         s += "}"+lf+"";
      }
      
      s += "</script>";
      return s;
   }
   
   /**
    * Holds each argument of one JavaScript animation call as a preformatted string; toString joins
    * them in the fixed positional order the call expects.
    */
   private class JavaScriptAnimation {

      String target;
      String path;
      String duration;
      String trigger;
      String delay;
      String motion;
      String loopCycles;
      String reverse;
      String scalex;
      String scaley;
      String initialOpacity;
      String finalOpacity;

      public void setPath(VisualMember member, Shape shape) {
         // Passing -1 for width and height disables percentage scaling.
         setScalingPath(member, shape, -1, -1);
      }

      public void setScalingPath(
            VisualMember member,
            Shape shape,
            int width,
            int height) {
         // The path's start point is taken only when the first segment is a MOVETO; otherwise the
         // origin is used.
         float shapeX = 0;
         float shapeY = 0;
         PathIterator iter = shape.getPathIterator(null);
         if (!iter.isDone()) {
            float[] f = new float[6];
            int type = iter.currentSegment(f);
            if (type == PathIterator.SEG_MOVETO) {
               shapeX = f[0];
               shapeY = f[1];
            }
         }

         Rectangle2D mb = member.getBounds();
         // Translates the path so its start lands on the member's top-left; a path starting at
         // (10,20) for a member at (100,50) is shifted by (90,30).
         AffineTransform at =
            AffineTransform.getTranslateInstance(
               mb.getX() - shapeX,
               mb.getY() - shapeY);
         Shape tshape = at.createTransformedShape(shape);
         AffineTransform pscale = null;
         if (width > 0 && height > 0) {
            // Maps page pixels to percentages; with width 800, x = 400 becomes 50.
            pscale = AffineTransform.getScaleInstance(100.0 / width, 100.0 / height);
         }
         // Flatness 1 turns curves into line segments, so each segment's first coordinate pair is
         // its end point.
         setPath(tshape.getPathIterator(pscale, 1));
      }

      private void setPath(PathIterator pi) {
         DecimalFormatSymbols symbols = new DecimalFormatSymbols();
         symbols.setDecimalSeparator('.');
         // The '.' separator is fixed regardless of the default locale so the numbers are valid
         // JavaScript; at most two decimals are kept, so 33.333 gives "33.33" and 50.0 gives "50".
         DecimalFormat df = new DecimalFormat("#.##", symbols);
         float[] f = new float[6];
         int k = -1;
         StringBuffer sb = new StringBuffer();
         sb.append("[");
         while (!pi.isDone()) {
            // A SEG_CLOSE fills no coordinates, so the reused array repeats the previous point.
            k = pi.currentSegment(f);
            sb.append("[");
            sb.append(df.format(f[0]));
            sb.append(",");
            sb.append(df.format(f[1]));
            sb.append("]");
            pi.next();
            if (!pi.isDone()) {
               sb.append(",");
            }
         }
         sb.append("]");
         this.path = sb.toString();
      }
      
      /**
       * Target and trigger are quoted, while all other values are written raw because they already
       * hold JavaScript numbers, booleans or an array literal.
       */
      public String toString() {
         StringBuffer buffer = new StringBuffer();
         buffer.append("addAnimation(new animation(");
         buffer.append("\""+target+"\"");
         buffer.append(",");
         buffer.append(this.path);
         buffer.append(",");
         buffer.append(this.duration);
         buffer.append(",");
         if (trigger == null) {
            buffer.append("null");
         }
         else {
            buffer.append("\""+trigger+"\"");
         }
         buffer.append(",");
         buffer.append(this.delay);
         buffer.append(",");
         buffer.append(this.motion);
         buffer.append(",");
         buffer.append(this.loopCycles);
         buffer.append(",");
         buffer.append(this.reverse);
         buffer.append(",");
         buffer.append(this.scalex);
         buffer.append(",");
         buffer.append(this.scaley);
         buffer.append(",");
         buffer.append(this.initialOpacity);
         buffer.append(",");
         buffer.append(this.finalOpacity);
         buffer.append("));");
         
         return buffer.toString();
      }
   }
   
   static Class abstractHtmlWriterClass;
   /**
    * A missing class is rethrown as NoClassDefFoundError with the original exception kept as its
    * cause.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }
}
