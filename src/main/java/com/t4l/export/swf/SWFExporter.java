/*
 * Converts a document of visual canvases into an XML description, with images, sounds, videos and
 * other files registered as named resources for a Flash-based player. Each export method takes the
 * shared ExportContext, casts it to SWFExportContext, and writes elements through its
 * XMLStreamWriter while adding file content to its ResourceManager. Canvases call back into the
 * inherited export dispatcher for each child, so member elements nest inside their canvas element.
 * Shared helpers write the id, bounds, link and animation child elements in the same way for every
 * member kind. The context also collects the frame size and flags that tell the caller whether
 * local-file or network access is needed.
 */
package com.t4l.export.swf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.animation.export.SWFAudioUtils;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.export.AbstractExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTUtils;
import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SWFExporter extends AbstractExporter
{
  /**
   * Writes one canvas element, its background, its background sound and then every child member in
   * child order. Element nesting depends on the writeEndElement at the end running only after all
   * children have been exported.
   */
  protected void exportCanvas(VisualCanvas c, ExportContext context) throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;

    // Only the first canvas exported with this context sets the frame size; later canvases of
    // other sizes leave it unchanged.
    if (swfContext.frameSize == null)
    {
      swfContext.frameSize = new Dimension(c.getWidth(), c.getHeight());
    }

    swfContext.writer.writeStartElement("canvas");
    writeIDAttribute(swfContext, c);
    swfContext.writer.writeAttribute("width", Integer.toString(c.getWidth()));
    swfContext.writer.writeAttribute("height", Integer.toString(c.getHeight()));
    swfContext.writer.writeAttribute("usesMasterPage", Boolean.toString(c.isMasterPageActive()));

    // The duration and option attributes are only written together with a transition key, never on
    // their own.
    if (c.getPageTransition() != null)
    {
      swfContext.writer.writeAttribute("pageTransition", c.getPageTransition().getKey());
      swfContext.writer.writeAttribute("pageTransitionDuration", Integer.toString(c.getPageTransitionDuration()));
   
      if (c.getPageTransitionOption() != null)
      {
        swfContext.writer.writeAttribute("pageTransitionOption", c.getPageTransitionOption().getKey());
      }
    }

    if (c.isFillActive())
    {
      Paint p = c.getFill();

      // A plain color becomes a hex string with an "0x" prefix, a texture is rendered to a JPEG
      // resource, and a gradient is written as its own string form; any other paint writes no
      // background attribute.
      if (p instanceof Color)
      {
        String bgColor = "0x" + MiscAWT.RGBtoHex((Color) p);
        swfContext.writer.writeAttribute("backgroundColor", bgColor);
      }
      else if (p instanceof IsTexturePaint)
      {
        String resourceName = addCanvasPaint(((IsTexturePaint) p), "jpg", true, swfContext.rm);
        swfContext.writer.writeAttribute("backgroundImage", resourceName);
      }
      else if (p instanceof GradientPaintExt)
      {
        GradientPaintExt g = (GradientPaintExt) p;
        swfContext.writer.writeAttribute("backgroundGradient", g.toString());
      }
    }

    AudioEntry originalAudio = c.getAudioEntry();

    // Text-to-speech entries cannot be exported as sound files, so they are split off and only
    // produce a warning.
    if ((originalAudio != null) && !(originalAudio instanceof TTSEntry))
    {
      // Resampling works on the clone from cloneNode rather than on the canvas's own entry, and
      // the clone's file is the one added as a resource.
      AudioEntry audio = (AudioEntry) originalAudio.cloneNode();

      if (SWFAudioUtils.resampleAudio(audio))
      {
        ResourceWriter resourceWriter = new FileResourceWriter(audio.getFile());

        // shorten long sound file names
        String fname = audio.getFile().getName();
        // Names over 12 characters keep only the first 7 characters of the base name plus the
        // suffix: "backgroundmusic.wav" (19 characters) becomes "backgro.wav". addUniqueResource
        // then resolves any clash between shortened names.
        if (fname.length() > 12)
        {
          String trim = MiscIO.getFileNameWithoutSuffix(fname);
          trim = trim.substring(0, 7);
          String ext = MiscIO.getSuffix(fname);

          fname = trim + "." + ext;
        }

        String sourceName = swfContext.rm.addUniqueResource(fname, resourceWriter);
        swfContext.writer.writeAttribute("backgroundSound", sourceName);
      }
      else
      {
        addWarning(Strings.Get(
          "SWFExporter.Warning.AudioNotSupported", originalAudio.getName()));
      }
    }
    else if ((originalAudio != null) && (originalAudio instanceof TTSEntry))
    {
      addWarning("Exporter.Warning.TTSNotSupported");
    }

    // Each child goes through the inherited dispatcher, which picks the export method for its
    // type, so its element is written inside this canvas element.
    for (int i = 0; i < c.getChildCount(); i++)
    {
      VisualMember m = (VisualMember) c.getChildAt(i);
      export(m, swfContext);
    }

    swfContext.writer.writeEndElement();
  }

  /**
   * Exports a generic member as a rendered image element, used when no more specific method
   * applies. Mode 1 is treated as the rollover state and mode 2 as the pressed state; an extra
   * image is produced and named only for each mode the member has.
   */
  protected void exportMember(VisualMember member, ExportContext context) throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;
    Rectangle targetBounds = computeTargetBounds(member);
    boolean hasRollOver = member.hasMode(1);
    boolean hasPressed = member.hasMode(2);
    ExportedResourceNames names = writeResources(member, targetBounds, hasRollOver, hasPressed, swfContext.rm);
    MiscAWT.getBounds(new Object[]{
      member});
    swfContext.writer.writeStartElement("image");
    writeIDAttribute(swfContext, member);
    writeBoundsAttributes(swfContext, targetBounds);
    swfContext.writer.writeAttribute("source", names.sourceName);

    if (hasRollOver)
    {
      swfContext.writer.writeAttribute("rollover", names.rolloverName);
    }

    if (hasPressed)
    {
      swfContext.writer.writeAttribute("pressed", names.pressedName);
    }

    // The alt text is computed from the member and its image resource name, so it is only
    // available after writeResources has run.
    swfContext.writer.writeAttribute("alt", computeAltText(member, names.sourceName));

    // The link and animation children are written before the closing tag so they end up nested
    // inside the image element.
    writeLinkTag(getLink(member), member.getCanvas(), swfContext);
    writeAnimationTag(member, swfContext);
    
    swfContext.writer.writeEndElement();
  }

  /**
   * Writes the member's document ID as the "id" attribute; every exported element uses it,
   * including both table elements, which share one ID.
   */
  private void writeIDAttribute(SWFExportContext swfContext, DocumentNode member)
    throws XMLStreamException
  {
    swfContext.writer.writeAttribute("id", Long.toString(member.getID()));
  }

  /**
   * Writes x, y, width and height as decimal strings, so a Rectangle with integer values gives
   * text such as "10.0".
   */
  private void writeBoundsAttributes(SWFExportContext swfContext, Rectangle2D bounds)
    throws XMLStreamException
  {
    swfContext.writer.writeAttribute("x", Double.toString(bounds.getX()));
    swfContext.writer.writeAttribute("y", Double.toString(bounds.getY()));
    swfContext.writer.writeAttribute("width", Double.toString(bounds.getWidth()));
    swfContext.writer.writeAttribute("height", Double.toString(bounds.getHeight()));
  }

  /**
   * Writes a link child element for a hyperlink, or nothing when the link is null or has
   * TYPE_NONE. Relative navigation types are checked first, then a resolved canvas, then the URL,
   * file and mailto types. A link that matches none of them still gets an empty link element
   * holding only its delay and target.
   */
  private void writeLinkTag(Hyperlink link, VisualCanvas relativeToCanvas, SWFExportContext swfContext)
    throws XMLStreamException
  {
    try
    {
      // These defaults are only read when the link exists, so they only keep the extraction lines
      // free of separate null checks.
      int type = (link != null) ? link.getType() : Hyperlink.TYPE_NONE;
      float delay = (link != null) ? link.getDelay() : 0.0f;
      String target = (link != null) ? link.getTarget() : null;

      if ((link != null) && (type != Hyperlink.TYPE_NONE))
      {
        swfContext.writer.writeStartElement("link");

        if (link.isDelayActive())
        {
          swfContext.writer.writeAttribute("delay", Float.toString(delay));
        }

        if (target != null)
        {
          swfContext.writer.writeAttribute("target", target);
        }

        // Resolving against the containing canvas turns page references into the canvas object,
        // which the page branch below needs to find its index.
        Object obj = link.getResolvedObject(relativeToCanvas);

        if ((type == Hyperlink.TYPE_FIRST) || (type == Hyperlink.TYPE_LAST) ||
            (type == Hyperlink.TYPE_NEXT) || (type == Hyperlink.TYPE_PREVIOUS))
        {
          swfContext.writer.writeAttribute("type", "relative");
          swfContext.writer.writeAttribute("dest", Hyperlink.getTypeName(type));
        }
        else if (obj instanceof VisualCanvas)
        {
          VisualCanvas c = (VisualCanvas) obj;
          swfContext.writer.writeAttribute("type", "page");
          // A page link is stored as the canvas's position within its canvas group, not its ID.
          swfContext.writer.writeAttribute("index", Integer.toString(c.getCanvasGroup().getIndexOfCanvas(c)));
        }
        else if (type == Hyperlink.TYPE_URL)
        {
          swfContext.writer.writeAttribute("type", "url");
          String formattedURL = Links.formatHyperlink(obj.toString());
          swfContext.writer.writeAttribute("url", formattedURL);

          // Each URL link also gets its own HTML redirect page under "fsonly/", built from a
          // bundled template with its placeholder replaced by the URL. The name of that page is
          // written as the "fsonly" attribute.
          String fsOnlyName = swfContext.rm.addUniqueResource("fsonly/redirect.html", 
                new ResourceWriter() {
            public void outputResource(OutputStream out) throws IOException
            {
              String redirHTML = new String(MiscIO.readInputStream(SWFExporter.class
                .getResourceAsStream("resources/redirect.html"),null,100), "ISO-8859-1");
                  
              String redirURL = formattedURL;
              // The redirect page sits one folder deeper than the main output, so a relative
              // "./page.html" is rewritten to "../page.html" to point back to the same file.
              if (redirURL.startsWith("./"))
                redirURL = "."+redirURL;
              redirHTML = redirHTML.replace("T4L_LINK_TARGET", redirURL);

              out.write(redirHTML.getBytes("ISO-8859-1"));
            }

            public boolean isComparable()
            {
              return true;
            }
          });
                  
          swfContext.writer.writeAttribute("fsonly", fsOnlyName);
        }
        else if ((type == Hyperlink.TYPE_FILE) && (obj instanceof File))
        {
          File f = (File) obj;
          ResourceWriter resourceWriter = new FileResourceWriter(f,
            Strings.Get("HTMLUtils.LinkedFileMissingError"));
          // The linked file is copied into "resources/" under its own name, and the writer is
          // given a message to use when the file is missing. Because the player then opens a local
          // file, the context is flagged as needing local access.
          String resourceName = swfContext.rm.addUniqueResource("resources/" + f.getName(), 
            resourceWriter);
          swfContext.writer.writeAttribute("type", "url");
          swfContext.writer.writeAttribute("url", resourceName);
          swfContext.requiresLocalAccess = true;
        }
        else if (type == Hyperlink.TYPE_MAILTO)
        {
          String mailto = obj.toString();

          // A target without the "mailto:" prefix gets it added; one that already has it is
          // written unchanged.
          if (!mailto.startsWith("mailto:"))
          {
            mailto = "mailto:" + mailto;
          }

          swfContext.writer.writeAttribute("type", "url");
          swfContext.writer.writeAttribute("url", mailto);
        }

        swfContext.writer.writeEndElement();
      }
    }
    catch (Throwable exc)
    {
      throw rethrow(exc);
    }
  }

  /**
   * Writes an animation child element only when the member supports object animation and has an
   * enabled sequence. Timing, scale, rotation and trigger values are copied as attributes, and
   * opacity is added only when the sequence fades.
   */
  private void writeAnimationTag(VisualMember member, SWFExportContext swfContext)
    throws XMLStreamException
  {
    if (!member.isObjectAnimationSupported())
    {
      return;
    }

    ObjectAnimationSequence animation = member.getObjectAnimationSequence();

    if (animation == null || !animation.isEnabled())
    {
      return;
    }

    swfContext.writer.writeStartElement("animation");

    swfContext.writer.writeAttribute("duration", Double.toString(animation.getDuration()));
    swfContext.writer.writeAttribute("delay", Double.toString(animation.getInitialDelay()));
    swfContext.writer.writeAttribute("timingFunction", Integer.toString(animation.getTimingIdx()));
    swfContext.writer.writeAttribute("loopCycles", Integer.toString(animation.getLoopCycles()));
    swfContext.writer.writeAttribute("oscillating", Boolean.toString(animation.isOscillating()));

    swfContext.writer.writeAttribute("scaleX", Double.toString(animation.getScaleX()));
    swfContext.writer.writeAttribute("scaleY", Double.toString(animation.getScaleY()));
    swfContext.writer.writeAttribute("rotation", Double.toString(animation.getRotation()));

    if (animation.isFading())
    {
      swfContext.writer.writeAttribute("initialOpacity", Double.toString(animation.getInitialOpacity()));
      swfContext.writer.writeAttribute("finalOpacity", Double.toString(animation.getFinalOpacity()));
    }

    // A canvas trigger starts the animation with the page. A select trigger needs a trigger ID,
    // which is the ID of the component that starts it. A select trigger without an ID writes no
    // trigger attributes at all.
    if (animation.getTriggerType() == ObjectAnimationSequence.TRIGGER_CANVAS)
    {
      swfContext.writer.writeAttribute("triggerType", "page");
    }
    else if ((animation.getTriggerType() == ObjectAnimationSequence.TRIGGER_SELECT) &&
             (animation.getTriggerID() != null))
    {
      swfContext.writer.writeAttribute("triggerType", "component");
      swfContext.writer.writeAttribute("triggerID", animation.getTriggerID().toString());
    }

    // The "none" path type, a missing type and a missing path all fall through to the degenerate
    // path "m 0 0 l 0 0 z", so the path element is always present.
    if ((animation.getPathType() != null) && 
        !"objAnimProps.path.none".equals(animation.getPathType()) &&
        (animation.getPath() != null))
    {
      swfContext.writer.writeStartElement("path");
      swfContext.writer.writeCharacters(MiscAWT.toString(animation.getPath()));
      swfContext.writer.writeEndElement();
    }
    else
    {
      swfContext.writer.writeStartElement("path");
      swfContext.writer.writeCharacters("m 0 0 l 0 0 z");
      swfContext.writer.writeEndElement();
    }

    swfContext.writer.writeEndElement();
  }

  /**
   * A scroll pane whose first child is an HTML text box is written as an htmlText element; any
   * other scroll pane goes to the inherited handling.
   */
  protected void exportScrollPane(VisualScrollPane vsp, ExportContext context) throws Exception
  {
    if (vsp.getChildAt(0) instanceof VisualHTMLTextBox)
    {
      exportHTMLTextBox((VisualHTMLTextBox) vsp.getChildAt(0), context);
    }
    else
    {
      super.exportScrollPane(vsp, context);
    }
  }

  /**
   * Writes an HTML text box as an htmlText element whose html child holds the HTML body contents
   * as CDATA. The box's background is written only when its fill is both set and active.
   */
  protected void exportHTMLTextBox(VisualHTMLTextBox htmlText, ExportContext context) throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;
    Rectangle2D bounds = computeTargetBounds(htmlText);

    swfContext.writer.writeStartElement("htmlText");
    writeIDAttribute(swfContext, htmlText);
    writeBoundsAttributes(swfContext, bounds);

    if ((htmlText.getBackgroundFill() != null) && htmlText.isBackgroundFillActive())
    {
      swfContext.writer.writeAttribute("backgroundColor", ("0x" +
                                       MiscAWT.RGBtoHex(htmlText.getBackgroundFill())));
    }

    String BODY = "<body>";
    String BODY_END = "</body>";

    String content = htmlText.getHTML();
    // bodyStart is found in the original string but used after the tail is cut. This works because
    // the cut only removes text from the last "</body>" onward. "<html><body> Hi </body></html>"
    // becomes "<html><body> Hi ", then " Hi ", then "Hi" after trim. Only the exact tag "<body>"
    // is matched, so a body tag with attributes leaves the head in place.
    int bodyEnd = content.lastIndexOf(BODY_END);
    int bodyStart = content.indexOf(BODY);

    if (bodyEnd != -1)
    {
      content = content.substring(0, bodyEnd);
    }

    if (bodyStart != -1)
    {
      content = content.substring(bodyStart + BODY.length());
    }

    content = content.trim();

    swfContext.writer.writeStartElement("html");
    swfContext.writer.writeCData(content);
    swfContext.writer.writeEndElement();

    swfContext.writer.writeEndElement();
  }

  /**
   * Writes a text box inside a scroll pane as a text element with background, border, scrolling
   * flag, bounds adjusted for vertical alignment, an optional link and its styled runs.
   */
  protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context)
    throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;
    VisualTextBox box = (VisualTextBox) vsp.getChildAt(0);
   
    // Boxes whose text is deleted on first edit hold placeholder text, so they produce no element
    // at all.
    if (box.isDeleteTextWhenEditingBegins())
      return; // skip placeholder text boxes
   
    String objName = vsp.getName();

    if ((objName == null) || (objName == ""))
    {
      objName = "visualtextbox";
    }

    VisualTable parentTable = vsp.getParentTable(vsp);
    VisualCanvas canvas = vsp.getCanvas();
    canvas.getBounds();

    Rectangle targetBounds = computeTargetBounds(vsp);

    swfContext.writer.writeStartElement("text");

    writeIDAttribute(swfContext, vsp);

    // check for cell background or text object background
    Color backgroundColor = null;
    float backgroundAlpha = 1.0f;

    // The pane's own fill is cast straight to Color. A table cell background stored on the pane
    // under "cell background" replaces that fill whenever it is set.
    if (vsp.isBackgroundFillActive())
    {
      Paint p = vsp.getBackgroundFill();
      backgroundColor = (Color) p;
    }

    Color cellColor = (Color) vsp.getValue("cell background");

    if (cellColor != null)
    {
      backgroundColor = cellColor;
    }

    // With a background color the alpha is always "1.0"; without one, an alpha of "0" makes the
    // text area transparent.
    if (backgroundColor != null)
    {
      swfContext.writer.writeAttribute("backgroundColor",
                                       ("0x" + MiscAWT.RGBtoHex(backgroundColor)));
      swfContext.writer.writeAttribute("backgroundAlpha",
                                       Float.toString(backgroundAlpha));
    }
    else
    {
      swfContext.writer.writeAttribute("backgroundAlpha", "0");
    }

    // A border is written only for a BasicStroke painted with a plain Color, because only those
    // map onto a single width and color.
    if (vsp.isStrokeActive() && (vsp.getStroke() instanceof BasicStroke) &&
        (vsp.getStrokePaint() instanceof Color))
    {
      swfContext.writer.writeAttribute("borderWidth", 
        Float.toString(((BasicStroke) vsp.getStroke()).getLineWidth()));
      swfContext.writer.writeAttribute("borderColor", ("0x" +
                                              MiscAWT.RGBtoHex((Color) vsp.getStrokePaint())));
    }

    String verticalScrolling = "false";

    if (vsp.isVerticalScrollBarVisible())
    {
      verticalScrolling = "true";
    }

    swfContext.writer.writeAttribute("verticalScrolling", verticalScrolling);

    // when the text is shorter than the pane, shift the bounds down
    // for centered or bottom-aligned text
    FontRenderContext dummyContext = new FontRenderContext(new AffineTransform(), true, true);

    float innerHeight = box.getTextBox().getHeight(dummyContext, box.getWidth());

    // When the text is shorter than the pane, the top is moved down and the height shrunk by the
    // same offset. With a pane 100 high and text 40 high, center alignment gives an offset of 30
    // and bottom alignment an offset of 60; top alignment keeps the offset at 0.
    if (innerHeight < vsp.getHeight())
    {
      double offset = 0.0;
      int alignment = box.getVerticalAlignment();

      if (alignment == SwingConstants.CENTER)
      {
        offset = (vsp.getHeight() - innerHeight) / 2.0f;
      }
      else if (alignment == SwingConstants.BOTTOM)
      {
        offset = vsp.getHeight() - innerHeight;
      }

      targetBounds.setRect(targetBounds.getX(), targetBounds.getY() 
        + offset, targetBounds.getWidth(), targetBounds.getHeight() - offset);
    }

    writeBoundsAttributes(swfContext, targetBounds);

    VisualCanvasGroup vcg = vsp.getCanvas().getCanvasGroup();
    Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);

    // A canvas group without the hyperlink color states setting is treated as having it on.
    if (o == null)
    {
      o = Boolean.TRUE;
    }

    boolean useHyperlinkColorStates = (Boolean) o;
    // The styled text box is cloned because exportStyledTextBox collapses its paragraph data and
    // toggles spellchecking, which would otherwise change the box still being edited.
    StyledTextBox newCopy = (StyledTextBox) box.getTextBox().clone();
    writeLinkTag(box.getLink(), vsp.getCanvas(), swfContext);
    exportStyledTextBox(newCopy, box.getCanvas(), swfContext, useHyperlinkColorStates);

    swfContext.writer.writeEndElement();
  }

  /**
   * Writes a styledText element containing one span per paragraph element that starts inside the
   * text. Each span holds its style attributes, its text as CDATA and an optional link.
   * Spellchecking is turned off while the paragraph structure is collapsed and read, then turned
   * back on.
   */
  private void exportStyledTextBox(StyledTextBox stb, VisualCanvas relativeToCanvas, SWFExportContext swfContext,
                                   boolean useHyperlinkColorStates) throws Exception
  {
    swfContext.writer.writeStartElement("styledText");

    stb.shouldRunSpellcheck(false);
    // Collapsing the structure first leaves a flat list of child elements, which the loop below
    // reads as consecutive style runs.
    stb.getParagraph().collapseDataStructure();

    ParagraphElement elements = (ParagraphElement) stb.getParagraph().getElement();
    String text = stb.getText();
    int alignment = stb.getAlignment();
    int count = elements.getElementCount();

    for (int i = 0; i < count; i++)
    {
      BasicElement e = (BasicElement) elements.getElement(i);
      SimpleAttributeSet attributes = (SimpleAttributeSet) e.getAttributes();

      int startOffset = e.getStartOffset();
      int endOffset = e.getEndOffset();

      // Runs that start at or past the end of the text are skipped, and an end past the text is
      // clamped. With text of length 10, a run from 8 to 11 is written as characters 8 to 10.
      if (startOffset < text.length())
      {
        // start new span here
        if (endOffset > text.length())
        {
          endOffset = text.length();
        }

        swfContext.writer.writeStartElement("span");

        writeTextAttributes(swfContext, attributes, useHyperlinkColorStates, alignment);

        String writeThis = null;

        try
        {
          writeThis = text.substring(startOffset, endOffset);
        }
        catch (IndexOutOfBoundsException e1)
        {
          e1.printStackTrace();
        }

        swfContext.writer.writeStartElement("text");
        swfContext.writer.writeCData(writeThis);
        swfContext.writer.writeEndElement();

        // The run's own hyperlink, if any, is nested inside its span, so a link can cover part of
        // a text box.
        Hyperlink link = (Hyperlink) attributes.getAttribute(BasicElement.Hyperlink);
        writeLinkTag(link, relativeToCanvas, swfContext);

        swfContext.writer.writeEndElement();
      }
    }

    stb.shouldRunSpellcheck(true);

    swfContext.writer.writeEndElement();
  }

  /**
   * Writes CSS-like style attributes for one text run, falling back to the box alignment, the
   * default font family, size 12, black, and no bold, italic, underline or bullet when the run has
   * no value of its own.
   */
  private void writeTextAttributes(SWFExportContext context, SimpleAttributeSet e, 
    boolean useHyperlinkColorStates, int alignment)
    throws XMLStreamException
  {
    Object obj = e.getAttribute(StyleConstants.Alignment);

    // A run's own alignment overrides the box alignment passed in; any value other than center,
    // justified or right ends up as "left".
    if (obj != null)
    {
      alignment = ((Integer) obj).intValue();
    }

    String textAlign = "left";

    if (alignment == StyleConstants.ALIGN_CENTER)
    {
      textAlign = "center";
    }
    else if (alignment == StyleConstants.ALIGN_JUSTIFIED)
    {
      textAlign = "justify";
    }
    else if (alignment == StyleConstants.ALIGN_RIGHT)
    {
      textAlign = "right";
    }

    context.writer.writeAttribute("text-align", textAlign);

    String fontFamily = BasicElement.DEFAULT_FONT_FAMILY;

    if (e.isDefined(BasicElement.FontFamily))
    {
      fontFamily = (String) e.getAttribute(BasicElement.FontFamily);
    }

    context.writer.writeAttribute("font-family", fontFamily);

    float sizeMultiplier = 1.0f;

    obj = e.getAttribute(BasicElement.Subscript);

    if (Boolean.TRUE.equals(obj))
    {
      sizeMultiplier = BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
      context.writer.writeAttribute("font-vertical-align", "subscript");
    }

    obj = e.getAttribute(BasicElement.Superscript);

    // Superscript is checked after subscript, so a run marked as both is written as superscript
    // with the superscript size multiplier.
    if (Boolean.TRUE.equals(obj))
    {
      sizeMultiplier = BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
      context.writer.writeAttribute("font-vertical-align", "super");
    }

    int fontSize = 12;

    obj = e.getAttribute(BasicElement.FontSize);

    if (obj != null)
    {
      // Adding 0.5 before truncating rounds the scaled size to the nearest whole point: 13.6 at a
      // multiplier of 1.0 gives 14.1, which truncates to 14.
      fontSize = (int) ((((Number) obj).floatValue() * sizeMultiplier) + 0.5f);
    }

    context.writer.writeAttribute("font-size", Integer.toString(fontSize));

    String fontWeight = "normal";

    obj = e.getAttribute(BasicElement.Bold);

    if ((obj != null) && ((Boolean) obj).booleanValue())
    {
      fontWeight = "bold";
    }

    context.writer.writeAttribute("font-weight", fontWeight);

    String fontStyle = "normal";

    obj = e.getAttribute(BasicElement.Italic);

    if ((obj != null) && ((Boolean) obj).booleanValue())
    {
      fontStyle = "italic";
    }

    context.writer.writeAttribute("font-style", fontStyle);

    obj = e.getAttribute(BasicElement.Foreground);

    // A missing or non-Color foreground is written as black, "0x" followed by its hex form.
    if ((obj == null) || !(obj instanceof Color))
    {
      obj = Color.black;
    }

    String color = MiscAWT.RGBtoHex((Color) obj);
    context.writer.writeAttribute("color", "0x" + color);

    String textDecoration = "none";

    obj = e.getAttribute(BasicElement.Underline);

    if ((obj != null) && ((Boolean) obj).booleanValue())
    {
      textDecoration = "underline";
    }

    context.writer.writeAttribute("text-decoration", textDecoration);

    String bulletType = "none";

    obj = e.getAttribute(BasicElement.BulletType);

    if (BasicElement.BULLET_TYPE_NUMBER.equals(obj))
    {
      bulletType = "number";
    }
    else if (BasicElement.BULLET_TYPE_PLAIN.equals(obj))
    {
      bulletType = "plain";
    }

    context.writer.writeAttribute("bulletType", bulletType);

    String hyperlinkTextDecoration = "none";
    Hyperlink link = (Hyperlink) e.getAttribute(BasicElement.Hyperlink);

    // Link underlining is written separately from the run's own underline, so the player can style
    // link text on its own.
    if ((link != null) && link.isUnderline())
    {
      hyperlinkTextDecoration = "underline";
    }

    context.writer.writeAttribute("hyperlink-text-decoration", hyperlinkTextDecoration);

    // Link colors are written only for links whose type is not TYPE_NONE. A link without its own color
    // uses blue. The rollover and pressed shades are derived from that color by
    // HTMLUtils.autoColorLink.
    if ((link != null) && (link.getType() != Hyperlink.TYPE_NONE))
    {
      Color linkColor = link.getColor();

      if (linkColor == null)
      {
        linkColor = Color.blue;
      }

      String a = MiscAWT.RGBtoHex(linkColor);
      context.writer.writeAttribute("hyperlink-color", ("0x" + a));

      // Rollover and pressed colors are only written when the canvas group allows hyperlink color
      // states; otherwise the player gets only the base link color.
      if (useHyperlinkColorStates)
      {
        String h = MiscAWT.RGBtoHex(HTMLUtils.autoColorLink(linkColor, HTMLUtils.MOUSE_HOVER));
        String p = MiscAWT.RGBtoHex(HTMLUtils.autoColorLink(linkColor, HTMLUtils.MOUSE_PRESSED));
        context.writer.writeAttribute("hyperlink-rollover", ("0x" + h));
        context.writer.writeAttribute("hyperlink-pressed", ("0x" + p));
      }
    }
  }

  /**
   * Writes a table in three layers: a tableBackground element with the fill and each cell's
   * rectangle and color, then every cell member's own element, then a tableForeground element with
   * the grid border and the cell rectangles again. The order draws backgrounds below the cell
   * contents and grid lines above them.
   */
  protected void exportTable(VisualTable table, ExportContext context) throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;
    Rectangle targetBounds = computeTargetBounds(table);
    swfContext.writer.writeStartElement("tableBackground");
    writeIDAttribute(swfContext, table);
    writeBoundsAttributes(swfContext, targetBounds);

    Paint p = null;

    if (table.isFillActive())
    {
      p = table.getFill();
      // An active fill is cast straight to Color, so only solid table fills are supported here.
      swfContext.writer.writeAttribute("color", ("0x" + MiscAWT.RGBtoHex((Color) p)));
    }

    for (int i = 0; i < table.getChildCount(); i++)
    {
      VisualMember cellMember = (VisualMember) table.getChildAt(i);
      // Each cell's rectangle comes from the table's layout for that member, using the same call
      // in both passes so background and grid line up.
      Rectangle2D cellBounds = table.getMemberCellBounds(cellMember, 
        true);
      swfContext.writer.writeStartElement("cell");
      writeBoundsAttributes(swfContext, cellBounds);

      Color cellColor = (Color) cellMember.getValue("cell background");

      if (cellColor != null)
      {
        swfContext.writer.writeAttribute("backgroundColor",
                                         ("0x" + MiscAWT.RGBtoHex(cellColor)));
      }

      swfContext.writer.writeEndElement();
    }

    swfContext.writer.writeEndElement();

    for (int i = 0; i < table.getChildCount(); i++)
    {
      // Cell members go through the inherited dispatcher, so text cells reach
      // exportScrollPaneTextBox and pick up their "cell background" there as well.
      export((VisualMember) table.getChildAt(i), context);
    }

    swfContext.writer.writeStartElement("tableForeground");
    writeIDAttribute(swfContext, table);
    writeBoundsAttributes(swfContext, targetBounds);

    if (table.isStrokeActive())
    {
      swfContext.writer.writeAttribute("borderColor", 
        ("0x" + MiscAWT.RGBtoHex(table.getGridColor())));
      swfContext.writer.writeAttribute("borderWidth", 
        Float.toString(table.getStrokeWidth(table.getStroke())));
    }

    for (int i = 0; i < table.getChildCount(); i++)
    {
      VisualMember cellMember = (VisualMember) table.getChildAt(i);
      Rectangle2D cellBounds = table.getMemberCellBounds(cellMember, 
        true);
      swfContext.writer.writeStartElement("cell");
      writeBoundsAttributes(swfContext, cellBounds);
      swfContext.writer.writeEndElement();
    }

    swfContext.writer.writeEndElement();
  }

  /**
   * Copies an embedded Flash member's source file in as a resource and writes a swf element with
   * its bounds, alt text and loop flag. The file is read only when the resource manager calls
   * outputResource.
   */
  protected void exportSWFMember(final VisualSWFMember swfMember, ExportContext context) throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;
    ResourceWriter resourceWriter = new ResourceWriter()
    {
      public void outputResource(OutputStream out) throws IOException
      {
        boolean wasCached = swfMember.isCached();
        File file = (File) swfMember.getValue("src_file");
        MiscIO.writeFileToOutputStream(file, out);

        // If the member was cached before the copy, cache() is called again once the file has been
        // written out.
        if (wasCached)
        {
          swfMember.cache();
        }
      }

      public boolean isComparable()
      {
        return true;
      }
    };

    Rectangle2D r = swfMember.getBounds();

    File file = (File) swfMember.getValue("src_file");
    // The resource name is the source file's base name, normalized, with all dots removed and
    // ".swf" added, then made unique by the resource manager.
    String name = file.getName();
    name = MiscIO.getFileNameWithoutSuffix(name);
    name = MiscIO.normalize(name, true);
    name = MiscIO.replaceText(name, ".", "", true);
    name = name + ".swf";

    String sourceName = swfContext.rm.addUniqueResource(name, resourceWriter);
    String altTag = computeAltText(swfMember, sourceName);

    swfContext.writer.writeStartElement("swf");
    writeIDAttribute(swfContext, swfMember);
    writeBoundsAttributes(swfContext, r);
    swfContext.writer.writeAttribute("source", sourceName);
    swfContext.writer.writeAttribute("alt", altTag);
    swfContext.writer.writeAttribute("loop", Boolean.toString(swfMember.isLooping()));
    swfContext.writer.writeEndElement();
  }

  /**
   * Only external web content becomes a web element with its player type and SWF and FLV URLs; any
   * other browser member is exported as a rendered image through exportMember. Because the content
   * is streamed from the network, the context is flagged as needing network access.
   */
  protected void exportWebBrowserMember(VisualWebBrowserMember wb, ExportContext context) 
    throws Exception
  {
    if ((wb instanceof VisualWebBrowserMember.ExternalWebContentMember) == false)
    {
      exportMember(wb, context);
      return;
    }

    VisualWebBrowserMember.ExternalWebContentMember yt = 
      (VisualWebBrowserMember.ExternalWebContentMember) wb;
    SWFExportContext swfContext = (SWFExportContext) context;
    swfContext.requiresNetAccess = true;

    Rectangle2D r = yt.getBounds();

    swfContext.writer.writeStartElement("web");
    writeIDAttribute(swfContext, yt);
    writeBoundsAttributes(swfContext, r);

    swfContext.writer.writeAttribute("type", yt.getExternalType());

    String swf = yt.getSWFURL();
    swfContext.writer.writeStartElement("swf");
    swfContext.writer.writeCData(swf);
    swfContext.writer.writeEndElement();

    String flv = yt.getFLVFromExternal();
    swfContext.writer.writeStartElement("flv");
    swfContext.writer.writeCData(flv);
    swfContext.writer.writeEndElement();

    swfContext.writer.writeEndElement();
  }

  /**
   * Writes a netcast element with rounded bounds of its scroll area, an optional solid background,
   * and one episode element for each channel child that is an episode. A warning is added for
   * every exported netcast.
   */
  protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;
    swfContext.writer.writeStartElement("netcast");
    writeIDAttribute(swfContext, netcast);

    // The bounds come from the scroll area, not the netcast itself, and are rounded before
    // writing.
    Rectangle2D r = netcast.getScroll().getBounds();
    r = MiscAWT.round(r);

    writeBoundsAttributes(swfContext, r);

    if (netcast.isBackgroundFillActive() && (netcast.getBackgroundFill() != null))
    {
      Paint p = netcast.getBackgroundFill();
      swfContext.writer.writeAttribute("backgroundColor", ("0x" + MiscAWT.RGBtoHex((Color) p)));
    }

    for (int i = 0; i < netcast.getChannel().getChildCount(); i++)
    {
      if (netcast.getChannel().getChildAt(i) instanceof VisualNetcastEpisode)
      {
        VisualNetcastEpisode m = (VisualNetcastEpisode) netcast.getChannel()
                                                         .getChildAt(i);
        exportNetcastEpisode(m, swfContext);
      }
    }

    swfContext.writer.writeEndElement();
    addWarning("Exporter.Warning.PodcastNoRSS");
  }

  /**
   * Writes one episode as its styled text box, placed relative to the netcast. An episode with a
   * file gets its text box built from that file, and the context is flagged for local access.
   */
  protected void exportNetcastEpisode(VisualNetcastEpisode episode, ExportContext context)
    throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;

    swfContext.writer.writeStartElement("episode");
    writeIDAttribute(swfContext, episode);

    episode.getName();

    if (episode.getFile() != null)
    {
      File f = episode.getFile();
      episode.setTextBox(f);
      swfContext.requiresLocalAccess = true;
    }

    Rectangle2D parentBounds = episode.getNetcast().getBounds();
    StyledTextBox textBox = episode.getTextBox();
    Rectangle2D bounds = episode.getBounds();
    Rectangle2D textBounds = episode.getTextBounds(bounds);
    // The text box is given its layout rectangle before export so its text fits the episode's text
    // area.
    textBox.setBounds(textBounds);

    // Bounds are relative to the netcast's top-left corner: text at (110, 70) in a netcast at
    // (100, 50) is written as (10, 20).
    Rectangle2D relativeBounds = new Rectangle2D.Double(textBounds.getX() - parentBounds.getX(),
                                                        textBounds.getY() - parentBounds.getY(),
                                                        textBounds.getWidth(),
                                                        textBounds.getHeight());
    writeBoundsAttributes(swfContext, relativeBounds);
    // Hyperlink color states are always off for episode text.
    exportStyledTextBox(textBox, episode.getCanvas(), swfContext, false);
    swfContext.writer.writeEndElement();
  }

  /**
   * Videos accepted by the QuickTime file filter become a video element with an MP4 resource, a
   * rendered preview image and playback flags. Other files only add a warning and fall back to the
   * inherited export. The filter is checked for null first, since no filter means no video can be
   * converted.
   */
  protected void exportAnimationMember(final VisualAnimationMember animation, ExportContext context)
    throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;
    final File originalFile = animation.getOriginalFile();

    if ((VisualAnimationMember.QT_FILE_FILTER != null) && 
        VisualAnimationMember.QT_FILE_FILTER.accept(originalFile))
    {
      ResourceWriter resourceWriter = new EncodedResourceWriter()
      {
        // Conversion runs inside encodeResource, so the video is only converted when the resource
        // manager writes this resource out.
        public void encodeResource(OutputStream out) throws IOException
        {
          File converted = QTUtils.convertVideo(originalFile, "mov", "swfexport", null,
                                                PreferenceManager.roaming);

          MiscIO.writeFileToOutputStream(converted, out);
        }

        public boolean isComparable()
        {
          return true;
        }
      };

      swfContext.writer.writeStartElement("video");
      writeIDAttribute(swfContext, animation);
      writeBoundsAttributes(swfContext, computeTargetBounds(animation));

      String rootName = MiscIO.getFileNameWithoutSuffix(originalFile.getName());
      // The resource is named from the original file's base name under "resources/" with a ".mp4"
      // suffix, and addUniqueResource may change that name if it clashes.
      String resourceName = "resources/" + rootName + ".mp4";
      resourceName = swfContext.rm.addUniqueResource(resourceName, resourceWriter);

      swfContext.writer.writeAttribute("source", resourceName);
      swfContext.requiresLocalAccess = true;

      // The preview is the member rendered as a still image, with no rollover or pressed states.
      ExportedResourceNames names = writeResources(animation, computeTargetBounds(animation), false, false,
                                                   swfContext.rm);

      swfContext.writer.writeAttribute("preview", names.sourceName);
      swfContext.writer.writeAttribute("loop", Boolean.toString(animation.isLooping()));
      swfContext.writer.writeAttribute("showControls", Boolean.toString(animation.isShowingControls()));
      swfContext.writer.writeAttribute("autoPlay", Boolean.toString(animation.isAutoplay()));

      swfContext.writer.writeEndElement();
    }
    else
    {
      addWarning(Strings.Get("SWFExporter.Warning.VideoNotSupported", animation.getName()));
      super.exportAnimationMember(animation, context);
    }
  }

  /**
   * Copies an animated GIF's original file in unchanged as a resource and writes an animatedGIF
   * element with its rounded bounds, alt text and, when present, its link.
   */
  protected void exportGIFAnimationMember(VisualGIFAnimationMember gif, ExportContext context) 
    throws Exception
  {
    SWFExportContext swfContext = (SWFExportContext) context;
    ResourceWriter resourceWriter = new FileResourceWriter(gif.getOriginalFile());
    String objName = nameExtensionAnimationMember(gif, "anim", "gif");
    String sourceName = swfContext.rm.addUniqueResource(objName, resourceWriter);

    swfContext.writer.writeStartElement("animatedGIF");
    writeIDAttribute(swfContext, gif);
    swfContext.writer.writeAttribute("source", sourceName);

    Rectangle2D r = gif.getBounds();
    r = MiscAWT.round(r);

    writeBoundsAttributes(swfContext, r);

    String altTag = computeAltText(gif, sourceName);
    swfContext.writer.writeAttribute("alt", altTag);

    Hyperlink link = gif.getLink();

    if (link != null)
    {
      writeLinkTag(link, gif.getCanvas(), swfContext);
    }

    swfContext.writer.writeEndElement();
  }

  /**
   * Returning false makes image resources get encoded by encodeImageToStream instead of written as
   * separate files.
   */
  protected boolean encodeImageAsFile()
  {
    return false;
  }

  /**
   * JPEG output goes through the inherited encoder; every other type is written with
   * MiscAWT.cache.
   */
  protected void encodeImageToStream(BufferedImage resampled, OutputStream out, String outputType)
    throws IOException
  {
    if ("jpg".equals(outputType))
    {
      super.encodeImageToStream(resampled, out, outputType);
    }
    else
    {
      MiscAWT.cache(resampled, out);
    }
  }

  // renders the texture paint into a background image resource and returns its name
  private String addCanvasPaint(final IsTexturePaint p, String defaultExtension, boolean allowSuffix,
                                ResourceManager rm)
  {
    try
    {
      p.getAnchorRect();

      ResourceWriter resourceWriter = new EncodedResourceWriter()
      {
        public void encodeResource(OutputStream out) throws IOException
        {
          Rectangle2D anchorRect = p.getAnchorRect();
          int w = (int) anchorRect.getWidth();
          int h = (int) anchorRect.getHeight();

          BufferedImage bi = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
          Graphics2D g = bi.createGraphics();

          g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
            RenderingHints.VALUE_ANTIALIAS_ON);
          g.setRenderingHint(RenderingHints.KEY_DITHERING, 
            RenderingHints.VALUE_DITHER_ENABLE);
          g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          g.setRenderingHint(RenderingHints.KEY_RENDERING, 
            RenderingHints.VALUE_RENDER_QUALITY);

          // Filling with white first means any transparent parts of the texture come out white in
          // the JPEG, which has no alpha channel.
          g.setColor(Color.WHITE);
          g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          g.setPaint(p);
          g.fillRect(0, 0, bi.getWidth(), bi.getHeight());

          g.dispose();

          SWFExporter.this.encodeImageToStream(bi, out, "jpg");
          // The pooled image is checked back in after encoding so ImageUtilities can reuse it for
          // later renders.
          ImageUtilities.checkinImage(bi);
        }

        public boolean isComparable()
        {
          return true;
        }
      };

      String ext = "jpg";

      // A caching texture whose name contains ".gif", ".jpg" or ".png" lends its suffix to the
      // resource name; otherwise "jpg" is used.
      if (p instanceof CachingTexturePaint)
      {
        String n = ((CachingTexturePaint) p).getName().toLowerCase();
        if ((n.indexOf(".gif") != -1) || (n.indexOf(".jpg") != -1) || 
            (n.indexOf(".png") != -1))
        {
          ext = MiscIO.getSuffix(n);
        }
      }

      // The name is "bkg" plus a random number from 0 up to 9,999,999 and the suffix, and it is
      // added with addResource rather than addUniqueResource.
      String objName = "bkg" + (int) (Math.random() * 10000000) + "." + ext;
      String resourceName = rm.addResource(objName, resourceWriter);

      return resourceName;
    }
    catch (Throwable exc)
    {
      throw rethrow(exc);
    }
  }

  /**
   * Because the cast to T is erased at runtime, any Throwable, checked or not, is thrown unchanged
   * without being wrapped or declared. The RuntimeException return type lets callers write "throw
   * rethrow(exc)" so the compiler sees that the path ends.
   */
  private static <T extends Throwable>
  RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  /**
   * Holds the state shared by every export method in one run: the XML writer all elements go to,
   * the resource manager that names and stores files, and results gathered for the caller.
   */
  public static class SWFExportContext extends ExportContext
  {
    public SWFExportContext(XMLStreamWriter writer, ResourceManager rm)
    {
      this.writer = writer;
      this.rm = rm;
    }

    /**
     * Every method writes to this one writer in call order, so elements are nested by the order in
     * which they are started and ended.
     */
    public XMLStreamWriter writer;
    public ResourceManager rm;
    /**
     * Stays null until the first canvas is exported, which then sets it to that canvas's width and
     * height.
     */
    public Dimension frameSize;

    // set when the exported content refers to local files or to the network
    public boolean requiresLocalAccess = false;
    /**
     * Set to true when a file link, episode file or converted video means the output opens local
     * files, or when external web content means it needs the network. Neither flag is ever reset
     * during an export.
     */
    public boolean requiresNetAccess = false;
  }
}
