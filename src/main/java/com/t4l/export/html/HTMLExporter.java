package com.t4l.export.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.export.AbstractExporter;
import com.t4l.export.Exportable;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Writes the body of one HTML page. Text boxes become styled HTML text, web content its embed; every
 * other member becomes an absolutely placed image (with rollover and pressed images when it has
 * those modes), wrapped in its link. The page's fill goes to the style sheet, its sound or
 * narration to a script, and object animations and delayed links to the
 * <code>JavaScriptManager</code>.
 */
public class HTMLExporter extends AbstractExporter {
	static String lf = "\r\n";

	public static class HTMLExportContext extends ExportContext {
		public BufferedWriter writer;
		public String indent;
		public ResourceManager rm;
		public StyleSheetManager style;
		public JavaScriptManager javaScript;
		/** The URL of the site's folder, or null for a local export. */
		public String baseURL;
		/** Appended to links between pages, such as "?authKey=..."; never null. */
		public String urlExtension;
		public VisualCanvas current;
		public VisualCanvas background;
		public VisualCanvas foreground;
		int zIndex = 1;

		public HTMLExportContext(BufferedWriter writer, String indent, ResourceManager rm, StyleSheetManager style,
				JavaScriptManager javaScript, String baseURL, String urlExtension,
				VisualCanvas current, VisualCanvas background, VisualCanvas foreground) {
			this.writer = writer;
			this.indent = indent;
			this.rm = rm;
			this.style = style;
			this.javaScript = javaScript;
			this.baseURL = baseURL;
			this.urlExtension = urlExtension == null ? "" : urlExtension;
			this.current = current;
			this.background = background;
			this.foreground = foreground;
		}
	}

	/**
	 * The master pages are exported with the page when it uses them: the background's members
	 * first, then the page's, then the foreground's, so they stack in that order.
	 */
	protected void exportCanvas(VisualCanvas c, ExportContext context) throws Exception {
		HTMLExportContext html = (HTMLExportContext) context;
		html.current = c;
		boolean masters = c.isMasterPageActive();

		VisualCanvas fillSource = c;
		if (!c.isFillActive() && masters && html.background != null && html.background.isFillActive())
			fillSource = html.background;
		if (fillSource.isFillActive() && fillSource.getFill() != null) {
			Paint p = fillSource.getFill();
			String resource = null;
			if (p instanceof IsTexturePaint)
				resource = addPaint(p, "jpg", false, html.rm);
			html.style.setBackground(p, resource, c.getBounds());
		}

		html.writer.write(html.indent + "<body>" + lf);
		html.writer.write(html.indent + "<div id=\"page\" style=\"position:relative; width:" + c.getWidth()
				+ "px; height:" + c.getHeight() + "px; overflow:hidden;\">" + lf);
		if (masters && html.background != null && html.background != c)
			exportChildren(html.background, html);
		exportChildren(c, html);
		if (masters && html.foreground != null && html.foreground != c)
			exportChildren(html.foreground, html);
		html.writer.write(html.indent + "</div>" + lf);

		AudioEntry audio = c.getAudioEntry();
		if (audio == null && masters && html.background != null)
			audio = html.background.getAudioEntry();
		if (audio instanceof TTSEntry) {
			String text = ((TTSEntry) audio).getString();
			if (text != null && text.trim().length() > 0)
				html.writer.write(HTMLUtils.getTTSObject("", text, audio.isLooping()));
		} else if (audio != null && audio.getFile() != null) {
			String src = html.rm.addUniqueResource(audio.getFile().getName(),
					new FileResourceWriter(audio.getFile(), Strings.Get("HTMLUtils.LinkedFileMissingError")));
			html.writer.write(JavaScriptManager.soundScript(src, audio.isLooping()));
		}
		html.writer.write(html.indent + "</body>" + lf);
	}

	private void exportChildren(VisualCanvas c, HTMLExportContext html) {
		for (int i = 0; i < c.getChildCount(); i++) {
			export((VisualMember) c.getChildAt(i), html);
		}
	}

	protected void exportMember(VisualMember member, ExportContext context) throws Exception {
		HTMLExportContext html = (HTMLExportContext) context;
		Rectangle r = computeTargetBounds(member);
		if (r.width <= 0 || r.height <= 0)
			return;
		boolean hasRollOver = member.hasMode(1);
		boolean hasPressed = member.hasMode(2);
		ExportedResourceNames names = writeResources(member, r, hasRollOver, hasPressed, html.rm);
		writeImage(member, r, names, hasRollOver || hasPressed, html);
	}

	/**
	 * A GIF animation is written as its own file, so the page plays it, without the controls the
	 * editor paints on it.
	 */
	protected void exportGIFAnimationMember(VisualGIFAnimationMember gif, ExportContext context) throws Exception {
		HTMLExportContext html = (HTMLExportContext) context;
		String name = html.rm.addUniqueResource(nameExtensionAnimationMember(gif, "anim", "gif"),
				new FileResourceWriter(gif.getOriginalFile()));
		writeImage(gif, MiscAWT.round(gif.getBounds()), new ExportedResourceNames(name, name, name), false, html);
	}

	/**
	 * The image gets the id "image." plus the member's id, which the animation scripts address.
	 * Links are resolved against the page being written, so a master page's "next page" link
	 * leads on from that page.
	 */
	private void writeImage(VisualMember member, Rectangle r, ExportedResourceNames names, boolean hasModes,
			HTMLExportContext html) throws IOException {
		VisualCanvas relativeTo = html.current != null ? html.current : member.getCanvas();
		Hyperlink link = getLink(linkHolder(member));
		String anchor = formatLinking(link, relativeTo, html);
		if (anchor != null)
			html.javaScript.addHyperlink(link);
		html.javaScript.addAnimation(member);

		BufferedWriter w = html.writer;
		w.write(html.indent + "<div style=\"position:absolute; left:" + r.x + "px; top:" + r.y + "px; width:" + r.width
				+ "px; height:" + r.height + "px; z-index:" + (html.zIndex++) + ";\">");
		if (anchor != null)
			w.write(anchor);
		w.write("<img id=\"image." + member.getID() + "\" src=\"" + names.sourceName + "\" alt=\""
				+ HTMLUtils.encode(computeAltText(member, names.sourceName)) + "\" width=\"" + r.width
				+ "\" height=\"" + r.height + "\" border=\"0\"");
		if (hasModes) {
			w.write(" onmouseover=\"this.src='" + names.rolloverName + "'\"");
			w.write(" onmouseout=\"this.src='" + names.sourceName + "'\"");
			w.write(" onmousedown=\"this.src='" + names.pressedName + "'\"");
			w.write(" onmouseup=\"this.src='" + names.rolloverName + "'\"");
		}
		w.write(">");
		if (anchor != null)
			w.write("</a>");
		w.write("</div>" + lf);
	}

	/**
	 * Web content is written as the embed its service gives for the member's size, at its place.
	 */
	protected void exportWebBrowserMember(VisualWebBrowserMember wbm, ExportContext context) throws Exception {
		HTMLExportContext html = (HTMLExportContext) context;
		Rectangle r = computeTargetBounds(wbm);
		html.writer.write(html.indent + "<div id=\"image." + wbm.getID() + "\" style=\"position:absolute; left:" + r.x
				+ "px; top:" + r.y + "px; width:" + r.width + "px; height:" + r.height + "px; z-index:" + (html.zIndex++)
				+ ";\">" + wbm.generateObjectEmbed("" + r.width, "" + r.height, true) + "</div>" + lf);
		html.javaScript.addAnimation(wbm);
	}

	protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context) throws Exception {
		exportText(vsp, (VisualTextBox) vsp.getChildAt(0), (HTMLExportContext) context);
	}

	protected void exportTextBox(VisualTextBox vtb, ExportContext context) throws Exception {
		exportText(vtb, vtb, (HTMLExportContext) context);
	}

	/**
	 * A text box becomes HTML text at its place on the page: one span per line of a run of text with
	 * the same attributes, classed from the page's style sheet, inside the run's link if it has one.
	 * Text with fills HTML can't show is written as an image, and placeholder text is skipped.
	 */
	private void exportText(VisualMember outer, VisualTextBox box, HTMLExportContext html) throws Exception {
		if (box.isDeleteTextWhenEditingBegins())
			return;
		if (box.hasFancyFills()) {
			exportMember(outer, html);
			return;
		}
		Rectangle r = computeTargetBounds(outer);
		VisualCanvas relativeTo = html.current != null ? html.current : outer.getCanvas();
		String style = "position:absolute; left:" + r.x + "px; top:" + r.y + "px; width:" + r.width + "px; height:"
				+ r.height + "px; z-index:" + (html.zIndex++) + ";";
		if (outer instanceof VisualScrollPaneTextBox) {
			VisualScrollPaneTextBox vsp = (VisualScrollPaneTextBox) outer;
			style += vsp.isVerticalScrollBarVisible() ? " overflow:auto;" : " overflow:hidden;";
			if (vsp.isBackgroundFillActive() && vsp.getBackgroundFill() instanceof Color)
				style += " background-color:#" + MiscAWT.RGBtoHex(vsp.getBackgroundFill()) + ";";
			if (vsp.isStrokeActive() && vsp.getStroke() instanceof BasicStroke && vsp.getStrokePaint() instanceof Color)
				style += " border:" + (int) ((BasicStroke) vsp.getStroke()).getLineWidth() + "px solid #"
						+ MiscAWT.RGBtoHex((Color) vsp.getStrokePaint()) + ";";
		}

		// Text shorter than its box is moved down for centered (0) and bottom (3) alignment.
		StyledTextBox stb = (StyledTextBox) box.getTextBox().clone();
		float innerHeight = stb.getHeight(new FontRenderContext(new AffineTransform(), true, true), box.getWidth());
		int top = 0;
		if (innerHeight < r.height) {
			if (box.getVerticalAlignment() == SwingConstants.CENTER)
				top = (int) ((r.height - innerHeight) / 2);
			else if (box.getVerticalAlignment() == SwingConstants.BOTTOM)
				top = (int) (r.height - innerHeight);
		}
		Insets insets = box.getInsets();
		String align = stb.getAlignment() == StyleConstants.ALIGN_CENTER ? "center" : stb.getAlignment() == StyleConstants.ALIGN_RIGHT ? "right" : "left";

		VisualCanvasGroup group = relativeTo == null ? null : relativeTo.getCanvasGroup();
		Object colorStates = group == null ? null : group.getValue(Links.HYPERLINK_COLOR_STATES);
		html.style.setHyperlinkColorStates(colorStates == null || ((Boolean) colorStates).booleanValue());

		Hyperlink boxLink = linkHolder(outer) != outer ? getLink(linkHolder(outer)) : box.getLink();
		BufferedWriter w = html.writer;
		w.write(html.indent + "<div id=\"image." + outer.getID() + "\" style=\"" + style + "\">");
		w.write("<div style=\"text-align:" + align + "; padding:" + (insets.top + top) + "px " + insets.right + "px "
				+ insets.bottom + "px " + insets.left + "px;\">");

		stb.shouldRunSpellcheck(false);
		stb.getParagraph().collapseDataStructure();
		ParagraphElement elements = (ParagraphElement) stb.getParagraph().getElement();
		String text = stb.getText();
		// A paragraph whose first character has a bullet type is a list item, of a <ul> for bullets
		// and of an <ol> for numbers, as the page draws it.
		String list = null;
		boolean paragraphStart = true;
		for (int i = 0; i < elements.getElementCount(); i++) {
			BasicElement e = (BasicElement) elements.getElement(i);
			int start = e.getStartOffset();
			int end = Math.min(e.getEndOffset(), text.length());
			if (start >= end)
				continue;
			SimpleAttributeSet attributes = (SimpleAttributeSet) e.getAttributes();
			Hyperlink link = (Hyperlink) attributes.getAttribute(BasicElement.Hyperlink);
			if (link == null || link.getType() == Hyperlink.TYPE_NONE)
				link = boxLink;
			String anchor = formatLinking(link, relativeTo, html);
			if (anchor != null)
				html.javaScript.addHyperlink(link);
			for (int p = start; p < end; p++) {
				int q = text.indexOf('\n', p);
				q = q < 0 || q >= end ? end : q;
				if (paragraphStart) {
					Object type = attributes.getAttribute(BasicElement.BulletType);
					String tag = BasicElement.BULLET_TYPE_PLAIN.equals(type) ? "ul"
							: BasicElement.BULLET_TYPE_NUMBER.equals(type) ? "ol" : null;
					if (list != null && !list.equals(tag))
						w.write("</" + list + ">");
					if (tag != null)
						w.write((tag.equals(list) ? "" : "<" + tag + ">") + "<li>");
					list = tag;
				}
				if (q > p) {
					w.write("<span class=\"" + html.style.add(attributes) + "\">" + (anchor != null ? anchor : "")
							+ HTMLUtils.encode(text.substring(p, q)) + (anchor != null ? "</a>" : "") + "</span>");
				}
				paragraphStart = q < end;
				if (paragraphStart)
					w.write(list != null ? "</li>" : "<br/>" + lf);
				p = q;
			}
		}
		if (list != null)
			w.write((paragraphStart ? "" : "</li>") + "</" + list + ">");
		w.write("</div></div>" + lf);
		html.javaScript.addAnimation(outer);
	}

	/**
	 * A member of a button group is linked through the group, where the link editor sets its link:
	 * a group that is only a layout is exported child by child.
	 */
	private static VisualMember linkHolder(VisualMember member) {
		VisualGroup group = member.getParentGroup(member);
		return group != null && group.isButton() ? group : member;
	}

	/**
	 * A link to another page gets the destination's URL extension after the page name.
	 */
	private String formatLinking(Hyperlink link, VisualCanvas relativeTo, HTMLExportContext html) {
		String anchor = HTMLUtils.formatLinking(link, relativeTo, html.rm);
		if (anchor != null && html.urlExtension.length() > 0
				&& link.getResolvedObject(relativeTo) instanceof VisualCanvas) {
			String page = HTMLUtils.getPreferredHTMLName((Exportable) link.getResolvedObject(relativeTo));
			anchor = anchor.replace("href=\"" + page + "\"", "href=\"" + page + html.urlExtension + "\"");
		}
		return anchor;
	}
}
