/*
 * Turns canvases and their visual members into exported output. export picks a per-type hook by
 * instanceof tests, and most hooks default to the abstract exportMember, which subclasses
 * implement along with exportCanvas. A failure inside a hook is caught in export, logged to
 * standard error and merged into a list of ExportError records keyed by message pair;
 * processErrors later hands those records to an AbstractExportWriter, while warnings sit in a
 * sorted set. For members exported as pictures, writeResources picks png or jpg and registers a
 * MemberImageWriter per mouse state with a ResourceManager, whose encodeResource paints and
 * encodes the image; addPaint does the same for background paints.
 */
package com.t4l.export;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRendering;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class AbstractExporter {
	/**
	 * Holds the three names writeResources returns; a state that got no image of its own repeats
	 * sourceName, so callers can use all three fields without testing which states were written.
	 */
	public static class ExportedResourceNames {
		public String sourceName;

		public String rolloverName;

		public String pressedName;

		public ExportedResourceNames(String sourceName, String rolloverName, String pressedName) {
			this.sourceName = sourceName;
			this.rolloverName = rolloverName;
			this.pressedName = pressedName;
		}
	}

	/**
	 * Empty marker type handed unchanged through the export hooks; subclasses extend it to carry
	 * their own per-export state.
	 */
	public static abstract class ExportContext {
	}

	/**
	 * Warning keys from addWarning; the TreeSet drops duplicate keys and keeps them in string sort
	 * order.
	 */
	private Set warnings = new TreeSet();

	/**
	 * One ExportError per distinct pair of single and multiple messages, in order of first
	 * occurrence; addError locks this list while it searches and appends.
	 */
	private List errors = new ArrayList();

	/**
	 * Passes each collected error to the writer as non-fatal; ExportError.toString returns the
	 * plural message once the same pair was reported more than once.
	 */
	public void processErrors(AbstractExportWriter writer) {
		for (int i = 0; i < this.errors.size(); i++) {
			ExportError error = (ExportError) this.errors.get(i);
			writer.addNonFatalError(error.toString(), null);
		}
	}

	/**
	 * Merges repeats: if an entry with equal single and multiple messages exists, its count goes
	 * up and nothing is appended, so ten failing images on one canvas give one entry with count 10
	 * and the plural message.
	 */
	public void addError(String singleMessage, String multipleMessage) {
		synchronized (this.errors) {
			Iterator i = this.errors.iterator();
			ExportError error = null;
			while (i.hasNext()) {
				error = (ExportError) i.next();
				if ((error.singleMessage.equals(singleMessage))
						&& (error.multipleMessage.equals(multipleMessage))) {
					error.addInstance();
					return;
				}
			}
			this.errors.add(new ExportError(singleMessage, multipleMessage));
		}
	}

	/**
	 * The default hooks below pass the member on to exportMember, so subclasses override only the
	 * kinds they export specially.
	 */
	protected void exportAnimation(VisualAnimation animation, ExportContext context)
			throws Exception {
		exportMember(animation, context);
	}

	protected void exportAnimationMember(VisualAnimationMember animation, ExportContext context)
			throws Exception {
		exportMember(animation, context);
	}

	/**
	 * Canvases have no default; each concrete subclass must decide how a whole canvas is exported.
	 */
	protected abstract void exportCanvas(VisualCanvas canvas,
			ExportContext context) throws Exception;

	protected void exportGIFAnimationMember(VisualGIFAnimationMember gif, ExportContext context)
			throws Exception {
		exportMember(gif, context);
	}

	/**
	 * A group accepted by VisualGroup.isLayoutOnly is dissolved: each child goes back through
	 * export, so it gets its own hook and its own error handling, and nested layout-only groups
	 * flatten recursively. Any other group is exported as one member.
	 */
	protected void exportGroup(VisualGroup group, ExportContext context) throws Exception {
		if (VisualGroup.isLayoutOnly(group)) {
			for (int i = 0; i < group.getChildCount(); i++) {
				VisualMember m = (VisualMember) group.getChildAt(i);
				export(m, context);
			}
		} else
			exportMember(group, context);
	}

	protected void exportHTMLTextBox(VisualHTMLTextBox htmlText, ExportContext context)
			throws Exception {
		exportMember(htmlText, context);
	}

	protected void exportImage(VisualImage image, ExportContext context) throws Exception {
		exportMember(image, context);
	}

	/**
	 * Fallback for member kinds without a specialized override; export also calls it directly for
	 * a VisualMember that matches none of the listed types.
	 */
	protected abstract void exportMember(VisualMember member,
			ExportContext context) throws Exception;

	protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception {
		exportMember(netcast, context);
	}

	protected void exportNetcastEpisode(VisualNetcastEpisode episode, ExportContext context)
			throws Exception {
		exportMember(episode, context);
	}

	protected void exportScrollPane(VisualScrollPane vsp, ExportContext context) throws Exception {
		exportMember(vsp, context);
	}

	protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context)
			throws Exception {
		exportMember(vsp, context);
	}

	protected void exportShape(VisualShape shape, ExportContext context) throws Exception {
		exportMember(shape, context);
	}

	protected void exportSWFMember(VisualSWFMember swfMember, ExportContext context)
			throws Exception {
		exportMember(swfMember, context);
	}

	protected void exportTable(VisualTable table, ExportContext context) throws Exception {
		exportMember(table, context);
	}

	protected void exportTextBox(VisualTextBox vtb, ExportContext context) throws Exception {
		exportMember(vtb, context);
	}

	/**
	 * The four web browser member kinds route through exportWebBrowserMember, so overriding that
	 * one method covers them all unless a kind-specific hook is overridden too.
	 */
	protected void exportWixieProjectMember(VisualWebBrowserMember.Wixie yt, ExportContext context)
			throws Exception {
		exportWebBrowserMember(yt, context);
	}

	protected void exportYouTubeMember(VisualWebBrowserMember.YouTube yt, ExportContext context)
			throws Exception {
		exportWebBrowserMember(yt, context);
	}

	protected void exportTeacherTubeMember(VisualWebBrowserMember.TeacherTube yt,
			ExportContext context) throws Exception {
		exportWebBrowserMember(yt, context);
	}

	protected void exportT4LConnectMember(VisualWebBrowserMember.T4LConnect yt,
			ExportContext context) throws Exception {
		exportWebBrowserMember(yt, context);
	}

	protected void exportWebBrowserMember(VisualWebBrowserMember wbm, ExportContext context)
			throws Exception {
		exportMember(wbm, context);
	}

	/**
	 * Paints the member alone while unlocked, at alpha 1 and with no image filters, then marks it
	 * dirty, restores filters, alpha and lock, and re-caches it if it had been cached, so those
	 * settings match their values before the call.
	 */
	protected BufferedImage renderForExport(VisualMember member) {
		boolean wasCached = member.isCached();

		boolean wasLocked = member.isLocked();
		float alpha = member.getAlpha();
		ImageFilter[] filters = member.getImageFilter();
		// Clearing alpha and filters lets the render show the member's own pixels; an alpha below
		// 1 is handled separately by callers forcing png.
		member.setLocked(false);
		member.setAlpha(1.0F);
		member.setImageFilter(null);
		BufferedImage image = MiscAWT.paint(new Object[] { member }, null, false, false, true);
		member.setDirty(true);
		member.setImageFilter(filters);
		member.setAlpha(alpha);
		member.setLocked(wasLocked);
		if (wasCached)
			member.cache();
		return image;
	}

	/**
	 * Produces one mouse state of a member when its bytes are encoded; r sets both the output size
	 * and the offset at which the full render is drawn, so a negative x or y cuts off the part of
	 * the member outside the canvas.
	 */
	protected final class MemberImageWriter extends EncodedResourceWriter {
		private final VisualMember member;

		private final Rectangle r;

		private final String preferredFileType;

		private final int mode;

		public MemberImageWriter(VisualMember member, Rectangle r, String preferredFileType,
				int mode) {
			this.member = member;
			this.r = r;
			this.preferredFileType = preferredFileType;
			this.mode = mode;
		}

		@Override
		public void encodeResource(OutputStream out) throws IOException {
			float alpha = this.member.getAlpha();

			RenderingHints hints = new RenderingHints(null);
			// The mouse mode reaches painting as a rendering hint, so the member draws its normal,
			// rollover or pressed look.
			hints.put(VisualComponent.KEY_MOUSE_MODE, new Integer(this.mode));
			BufferedImage resampled = MiscAWT.paint(new Object[] { this.member }, null, false,
					false, true, hints);
			// Only the part in the drawing bounds is kept, e.g. the part on the canvas; a member
			// wholly off it still gets an image of one pixel, as MiscAWT.paint gives.
			BufferedImage drawn = new BufferedImage(Math.max(1, this.r.width), Math.max(1, this.r.height),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = drawn.createGraphics();
			g.drawImage(resampled, this.r.x, this.r.y, null);
			g.dispose();
			// Alpha below 1 forces png even when jpg was preferred, since jpg keeps no
			// transparency; alpha is read at encode time, not when the writer was made.
			String outputType = alpha < 1.0F ? "png" : this.preferredFileType;

			AbstractExporter.this.encodeImageToStream(drawn, out, outputType);
			// Only the full render is checked back in to ImageUtilities; drawn is a fresh
			// BufferedImage that was not checked out from it.
			resampled.flush();
			ImageUtilities.checkinImage(resampled);
		}

		public boolean isComparable() {
			return true;
		}
	}

	/**
	 * Clips the member's bounds to its canvas bounds and rounds the result; a member at x -20 and
	 * width 100 on a canvas starting at 0 gives x 0, width 80. Needs a member placed on a canvas,
	 * and with no overlap Rectangle2D.intersect produces a negative width or height before
	 * rounding.
	 */
	protected Rectangle computeTargetBounds(VisualMember member) {
		Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] { member });
		VisualCanvas canvas = member.getCanvas();

		Rectangle2D c = canvas.getBounds();
		Rectangle2D b = new Rectangle2D.Double();
		Rectangle2D.intersect(c, memberBounds, b);
		b = MiscAWT.round(b, true);
		return new Rectangle((int) b.getX(), (int) b.getY(), (int) b.getWidth(),
				(int) b.getHeight());
	}

	/**
	 * Offset at which the member's own render lands in a target-sized image. A member starting
	 * left of or above the canvas gets its negative x or y, cutting the off-canvas strip;
	 * otherwise the offset is 0 when the member is wider than the target, cutting the right part.
	 * Example: member x -20, width 100, target width 80 gives x -20, width 80; member x 50, width
	 * 100, clipped to width 50, gives dx 50 and so x 0.
	 */
	private Rectangle computeDrawingBoundsFromTarget(VisualMember member, Rectangle targetBounds) {
		Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] { member });

		double dx = memberBounds.getX() < 0.0D ? memberBounds.getX() : memberBounds.getWidth()
				- targetBounds.getWidth();
		double dy = memberBounds.getY() < 0.0D ? memberBounds.getY() : memberBounds.getHeight()
				- targetBounds.getHeight();

		int w = (int) targetBounds.getWidth();
		int h = (int) targetBounds.getHeight();
		int x = (int) (dx > 0.0D ? 0.0D : dx);
		int y = (int) (dy > 0.0D ? 0.0D : dy);

		return new Rectangle(x, y, w, h);
	}

	/**
	 * With no target, the whole rounded member size is kept at offset 0, so nothing is cropped.
	 */
	private Rectangle computeDrawingBoundsFromMember(VisualMember member) {
		Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] { member });
		memberBounds = MiscAWT.round(memberBounds);

		int w = (int) memberBounds.getWidth();
		int h = (int) memberBounds.getHeight();
		int x = 0;
		int y = 0;

		Rectangle answer = new Rectangle(x, y, w, h);

		return answer;
	}

	/**
	 * Registers images for the normal state and, as needed, rollover and pressed states, returning
	 * their stored names. The file type is chosen once for the writers: png if the full-opacity
	 * render has any partly transparent pixel or the member's alpha is below 1, else jpg.
	 */
	protected ExportedResourceNames writeResources(VisualMember member, Rectangle targetBounds,
			boolean hasRollOver, boolean hasPressed, ResourceManager rm) {
		Rectangle drawingBounds = null;
		if (targetBounds != null)
			drawingBounds = computeDrawingBoundsFromTarget(member, targetBounds);
		else {
			drawingBounds = computeDrawingBoundsFromMember(member);
		}
		// This render serves only the transparency test; the writers paint the member again when
		// they encode.
		BufferedImage image = renderForExport(member);
		float alpha = member.getAlpha();
		String preferredFileType = (ImageUtilities.isPartiallyTransparent(image)) || (alpha < 1.0F) ? "png"
				: "jpg";
		String sourceName = nameExtension(member, "image", VisualMember.MOUSE_NULL, preferredFileType);
		ResourceWriter resourceWriter = new MemberImageWriter(member, drawingBounds,
				preferredFileType, VisualMember.MOUSE_NULL);
		// The name returned by addUniqueResource is the one kept, since that is the name the
		// resource is stored under.
		sourceName = rm.addUniqueResource(sourceName, resourceWriter);

		String rollName;
		if (hasRollOver) {
			ResourceWriter rollWriter = new MemberImageWriter(member, drawingBounds,
					preferredFileType, VisualMember.MOUSE_ROLLOVER);
			rollName = nameExtension(member, "image", VisualMember.MOUSE_ROLLOVER, preferredFileType);
			rollName = rm.addUniqueResource(rollName, rollWriter);
		} else
			rollName = sourceName;

		String pressedName;
		// A pressed image is made whenever a rollover image is, even if hasPressed is false; with
		// neither flag both names repeat sourceName and only one resource is added.
		if ((hasPressed) || (hasRollOver)) {
			ResourceWriter pressedWriter = new MemberImageWriter(member, drawingBounds,
					preferredFileType, VisualMember.MOUSE_PRESSED);
			pressedName = nameExtension(member, "image", VisualMember.MOUSE_PRESSED, preferredFileType);
			pressedName = rm.addUniqueResource(pressedName, pressedWriter);
		} else {
			pressedName = sourceName;
		}

		ExportedResourceNames names = new ExportedResourceNames(sourceName, rollName, pressedName);
		return names;
	}

	/**
	 * Builds a file name from the member's lowercased name, or from the given default when it has
	 * none: the suffix is dropped, r or p marks rollover or pressed, any other non-normal mode
	 * appends _mode, and dots and spaces are removed. Example: a member named 'My Pic.PNG' in
	 * rollover mode with ext jpg gives 'mypicr.jpg'.
	 */
	protected String nameExtension(VisualMember member, String name, int mode, String ext) {
		if (member.getName() != null)
			name = member.getName().toLowerCase();
		name = MiscIO.getFileNameWithoutSuffix(name);
		switch (mode) {
		case VisualMember.MOUSE_NULL:
			break;
		case VisualMember.MOUSE_ROLLOVER:
			name = name + "r";
			break;
		case VisualMember.MOUSE_PRESSED:
			name = name + "p";
			break;
		default:
			name = name + "_mode";
		}

		// Removing dots and spaces leaves the dot before ext as the only one in the result.
		name = MiscIO.replaceText(name, ".", "", true);
		name = MiscIO.replaceText(name, " ", "", true);

		// The extension becomes png when the look's filter opacity for this mode or the member's
		// alpha is not exactly 1.
		if ((member.getLook(mode).getImageFilter().getOpacity() != 1.0D)
				|| (member.getAlpha() != 1.0F))
			ext = "png";
		return name + "." + ext;
	}

	/**
	 * Builds a name whose suffix is gif, compared ignoring case: the animation file's lowercased
	 * name is used when there is a file, any other suffix is replaced by gif, and the stem is
	 * normalized and stripped of dots. Example: a file 'walk.mov' ends up with the gif suffix.
	 */
	protected String nameExtensionAnimation(VisualAnimation animation, String name) {
		if (animation.getFile() != null)
			name = animation.getFile().getName().toLowerCase();
		String ext = "gif";
		if (name.lastIndexOf('.') >= 0)
			ext = MiscIO.getSuffix(name);
		if (!ext.equalsIgnoreCase("gif"))
			ext = "gif";
		name = MiscIO.getFileNameWithoutSuffix(name);
		name = MiscIO.normalize(name, true);
		name = MiscIO.replaceText(name, ".", "", true);
		return name + "." + ext;
	}

	/**
	 * Like nameExtensionAnimation, but the name always comes from the member and overwrites the
	 * argument, and the suffix is forced to pext unless the name already ends in it, ignoring
	 * case.
	 */
	protected String nameExtensionAnimationMember(VisualAnimationMember animation, String name,
			String pext) {
		name = animation.getName().toLowerCase();
		String ext = pext;
		if (name.lastIndexOf('.') >= 0)
			ext = MiscIO.getSuffix(name);
		if (!ext.equalsIgnoreCase(pext))
			ext = pext;
		name = MiscIO.getFileNameWithoutSuffix(name);
		name = MiscIO.normalize(name, true);
		name = MiscIO.replaceText(name, ".", "", true);
		return name + "." + ext;
	}

	/**
	 * Uses the member name, or else sourceName without its suffix; if that still equals sourceName
	 * exactly, the last character is dropped and a name of one or no characters becomes 'Unknown'.
	 * Example: an unnamed member with source 'logo.png' gives 'logo', with source 'logo' gives
	 * 'log'.
	 */
	protected String computeAltText(VisualMember member, String sourceName) {
		String altTag;
		if (member.getName() != null)
			altTag = member.getName();
		else {
			int i = sourceName.lastIndexOf('.');
			if (i != -1)
				altTag = sourceName.substring(0, i);
			else {
				altTag = sourceName;
			}
		}
		if (altTag.equals(sourceName)) {
			if (sourceName.length() > 1)
				altTag = sourceName.substring(0, sourceName.length() - 1);
			else {
				altTag = "Unknown";
			}
		}
		return altTag;
	}

	/**
	 * Registers a background image for a paint and returns its stored name, made of bkg, a random
	 * number from 0 to 9999999 and a suffix. When encoding, the writer copies the paint's source
	 * file as is if encodeImageAsFile allows, else draws one anchor-rect tile when tileLeftTop is
	 * set and p is an IsTexturePaint, else draws the texture image over white.
	 */
	protected String addPaint(Paint p, String prefFileType, boolean tileLeftTop, ResourceManager rm) {
		ResourceWriter resourceWriter = new EncodedResourceWriter() {
			@Override
			public void encodeResource(OutputStream out) throws IOException {
				boolean wfile = false;

				// if the paint came from an image file, copy that file as is
				if ((p instanceof CachingTexturePaint) && AbstractExporter.this.encodeImageAsFile()) {
					File file = ((CachingTexturePaint) p).getFile();
					String n = file.getAbsolutePath().toLowerCase();

					// Only names ending in a known image suffix are copied; a copy that throws
					// leaves wfile false, so the code falls through to drawing.
					if ((n.endsWith(".gif")) || (n.endsWith(".jpg")) || (n.endsWith(".jpeg"))
							|| (n.endsWith(".png"))) {
						try {
							MiscIO.writeFileToOutputStream(file, out);
							wfile = true;
						} catch (IOException e) {
						}
					}
				}

				// Tile branch: a tile of the anchor rectangle's size is filled white and then with
				// the paint from 0,0, so transparent parts of the texture come out white.
				if ((!wfile) && (tileLeftTop) && ((p instanceof IsTexturePaint))) {
					IsTexturePaint tp = (IsTexturePaint) p;
					Rectangle2D anchorRect = tp.getAnchorRect();
					BufferedImage bi = ImageUtilities.checkoutImage((int) anchorRect.getWidth(),
							(int) anchorRect.getHeight(), 2, false);
					Graphics2D g = bi.createGraphics();

					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_DITHERING,
							RenderingHints.VALUE_DITHER_ENABLE);
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g.setRenderingHint(RenderingHints.KEY_RENDERING,
							RenderingHints.VALUE_RENDER_QUALITY);

					g.setColor(Color.WHITE);
					g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
					g.setPaint(p);
					g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
					g.dispose();
					AbstractExporter.this.encodeImageToStream(bi, out, prefFileType);
					ImageUtilities.checkinImage(bi);
				} else {
					// Reached when tileLeftTop is false or p is not an IsTexturePaint; the file
					// copy is tried again with a looser test, the path need only contain .gif,
					// .jpg or .png anywhere.
					if ((!wfile) && (p instanceof CachingTexturePaint) && AbstractExporter.this.encodeImageAsFile()) {
						File file = ((CachingTexturePaint) p).getFile();
						String n = file.getAbsolutePath().toLowerCase();

						if ((n.indexOf(".gif") != -1) || (n.indexOf(".jpg") != -1)
								|| (n.indexOf(".png") != -1)) {
							try {
								MiscIO.writeFileToOutputStream(file, out);
								wfile = true;
							} catch (IOException e) {
							}
						}
					}

					// p is cast here, so unless a file copy succeeded the paint must be an
					// IsTexturePaint; its whole texture image is drawn over white.
					if (!wfile) {
						IsTexturePaint tp = (IsTexturePaint) p;
						BufferedImage tb = tp.getImage();

						BufferedImage bi = ImageUtilities.checkoutImage(tb.getWidth(),
								tb.getHeight(), 2, false);

						Graphics2D g = bi.createGraphics();
						g.setColor(Color.WHITE);
						g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
						g.drawImage(tb, 0, 0, null);
						g.dispose();
						AbstractExporter.this.encodeImageToStream(bi, out, prefFileType);
						ImageUtilities.checkinImage(bi);
					}
				}
			}

			public boolean isComparable() {
				return true;
			}
		};
		// Suffix comes from the paint's own name when it ends in a known image suffix, e.g.
		// 'sky.PNG' gives png; any other paint gets jpg.
		String ext = "jpg";
		if ((p instanceof CachingTexturePaint)) {
			String n = ((CachingTexturePaint) p).getName().toLowerCase();
			if ((n.endsWith(".gif")) || (n.endsWith(".jpg")) || (n.endsWith(".jpeg"))
					|| (n.endsWith(".png")))
				ext = MiscIO.getSuffix(n);
		}
		String objName = "bkg" + (int) (10000000.0D * Math.random()) + "." + ext;
		String sourceName = rm.addUniqueResource(objName, resourceWriter);
		return sourceName;
	}

	/**
	 * Subclasses return false to make addPaint redraw the paint instead of copying its source
	 * file.
	 */
	protected boolean encodeImageAsFile() {
		return true;
	}

	/**
	 * Single point where MemberImageWriter and addPaint turn images into bytes; subclasses
	 * override it to change encoding.
	 */
	protected void encodeImageToStream(BufferedImage resampled, OutputStream out, String outputType)
			throws IOException {
		ImageUtilities.writeImage(resampled, out, outputType, null);
	}

	/**
	 * Applies the member's look for a state when that look is in use. If the look made a new
	 * image, the input is checked in to ImageUtilities, so callers must use the returned image and
	 * not touch bi again; with the look unused, bi comes back unchanged.
	 */
	protected static BufferedImage applyLook(VisualMember member, int state, BufferedImage bi) {
		if (member.isLookUsed(state)) {
			Look look = member.getLook(state);
			LookRendering rendering = new LookRendering(bi, true);
			look.apply(rendering);
			BufferedImage filtered = rendering.getImage(false);
			if (filtered != bi) {
				ImageUtilities.checkinImage(bi);
				bi = filtered;
			}
		}
		return bi;
	}

	/**
	 * Picks one hyperlink: the member's own link if set; else, from getLinks, the only entry, or
	 * with two entries the second if the first is TYPE_NONE, else the first if the second is
	 * TYPE_NONE. Any other count, or two entries where neither is TYPE_NONE, gives null.
	 */
	protected Hyperlink getLink(VisualComponent member) {
		Hyperlink link = member.getLink();
		if (link == null) {
			Hyperlink[] links = member.getLinks();
			if (links.length == 1)
				link = links[0];
			else if ((links.length != 2) || (links[0].getType() != Hyperlink.TYPE_NONE)) {
				if ((links.length == 2) && (links[1].getType() == Hyperlink.TYPE_NONE))
					link = links[0];
			} else {
				link = links[1];
			}
		}

		return link;
	}

	/**
	 * Returns the live set, not a copy, so later addWarning calls show up in it.
	 */
	public Set getWarnings() {
		return this.warnings;
	}

	protected void addWarning(String key) {
		this.warnings.add(key);
	}

	/**
	 * Entry point for one component: the first instanceof test that matches wins, so a component
	 * matching several tests goes to the earliest hook, and one matching none is ignored. Any
	 * Exception from a hook is caught, so one failing child of a layout-only group does not stop
	 * its siblings.
	 */
	public final void export(Exportable component, ExportContext context) {
		try {
			if ((component instanceof VisualCanvas))
				exportCanvas((VisualCanvas) component, context);
			else if ((component instanceof VisualImage))
				exportImage((VisualImage) component, context);
			else if ((component instanceof VisualNetcast))
				exportNetcast((VisualNetcast) component, context);
			else if ((component instanceof VisualNetcastEpisode))
				exportNetcastEpisode((VisualNetcastEpisode) component, context);
			else if ((component instanceof VisualAnimation))
				exportAnimation((VisualAnimation) component, context);
			else if ((component instanceof VisualGIFAnimationMember))
				exportGIFAnimationMember((VisualGIFAnimationMember) component, context);
			else if ((component instanceof VisualAnimationMember))
				exportAnimationMember((VisualAnimationMember) component, context);
			else if ((component instanceof VisualGroup))
				exportGroup((VisualGroup) component, context);
			else if ((component instanceof VisualScrollPaneTextBox))
				exportScrollPaneTextBox((VisualScrollPaneTextBox) component, context);
			else if ((component instanceof VisualScrollPane))
				exportScrollPane((VisualScrollPane) component, context);
			else if ((component instanceof VisualHTMLTextBox))
				exportHTMLTextBox((VisualHTMLTextBox) component, context);
			else if ((component instanceof VisualTextBox))
				exportTextBox((VisualTextBox) component, context);
			else if ((component instanceof VisualShape))
				exportShape((VisualShape) component, context);
			else if ((component instanceof VisualSWFMember))
				exportSWFMember((VisualSWFMember) component, context);
			else if ((component instanceof VisualTable))
				exportTable((VisualTable) component, context);
			else if ((component instanceof VisualWebBrowserMember.Wixie))
				exportWixieProjectMember((VisualWebBrowserMember.Wixie) component, context);
			else if ((component instanceof VisualWebBrowserMember.YouTube))
				exportYouTubeMember((VisualWebBrowserMember.YouTube) component, context);
			else if ((component instanceof VisualWebBrowserMember.TeacherTube))
				exportTeacherTubeMember((VisualWebBrowserMember.TeacherTube) component, context);
			else if ((component instanceof VisualWebBrowserMember.T4LConnect))
				exportT4LConnectMember((VisualWebBrowserMember.T4LConnect) component, context);
			else if ((component instanceof VisualMember)) {
				exportMember((VisualMember) component, context);
			}
		} catch (Exception e) {
			// Message pairs are chosen by type, with related kinds sharing one pair, such as
			// netcast and episode, or the three text kinds.
			String singleMessage;
			String multipleMessage;
			if ((component instanceof VisualCanvas)) {
				VisualCanvas canvas = (VisualCanvas) component;
				singleMessage = Strings.Get("AbstractExporter.canvasErrorSingle", canvas.getName());

				multipleMessage = Strings.Get("AbstractExporter.canvasErrorMultiple",
						canvas.getName());
			} else if ((component instanceof VisualMember)) {
				VisualMember member = (VisualMember) component;
				// Member messages name the member's canvas rather than the member itself.
				VisualCanvas canvas = member.getCanvas();
				if ((member instanceof VisualImage)) {
					singleMessage = Strings.Get("AbstractExporter.imageErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.imageErrorMultiple",
							canvas.getName());
				} else if (((member instanceof VisualNetcast))
						|| ((member instanceof VisualNetcastEpisode))) {
					singleMessage = Strings.Get("AbstractExporter.netcastErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.netcastErrorMultiple",
							canvas.getName());
				} else if ((member instanceof VisualGIFAnimationMember)) {
					singleMessage = Strings.Get("AbstractExporter.gifErrorSingle", canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.gifErrorMultiple",
							canvas.getName());
				} else if (((member instanceof VisualAnimation))
						|| ((member instanceof VisualAnimationMember))) {
					singleMessage = Strings.Get("AbstractExporter.animationErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.animationErrorMultiple",
							canvas.getName());
				} else if (((member instanceof VisualScrollPaneTextBox))
						|| ((member instanceof VisualScrollPane))
						|| ((member instanceof VisualTextBox))) {
					singleMessage = Strings.Get("AbstractExporter.textErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.textErrorMultiple",
							canvas.getName());
				} else if ((component instanceof VisualShape)) {
					singleMessage = Strings.Get("AbstractExporter.shapeErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.shapeErrorMultiple",
							canvas.getName());
				} else if ((component instanceof VisualSWFMember)) {
					singleMessage = Strings.Get("AbstractExporter.swfErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.swfErrorMultiple",
							canvas.getName());
				} else if ((component instanceof VisualTable)) {
					singleMessage = Strings.Get("AbstractExporter.tableErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.tableErrorMultiple",
							canvas.getName());
				} else if ((component instanceof VisualWebBrowserMember.Wixie)) {
					singleMessage = Strings.Get("AbstractExporter.wixieErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.wixieErrorMultiple",
							canvas.getName());
				} else if ((component instanceof VisualWebBrowserMember.YouTube)) {
					singleMessage = Strings.Get("AbstractExporter.youTubeErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.youTubeErrorMultiple",
							canvas.getName());
				} else if ((component instanceof VisualWebBrowserMember.TeacherTube)) {
					singleMessage = Strings.Get("AbstractExporter.teacherTubeErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.teacherTubeErrorMultiple",
							canvas.getName());
				} else if ((component instanceof VisualWebBrowserMember.T4LConnect)) {
					singleMessage = Strings.Get("AbstractExporter.T4LConnectErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.T4LConnectErrorMultiple",
							canvas.getName());
				} else {
					singleMessage = Strings.Get("AbstractExporter.memberErrorSingle",
							canvas.getName());
					multipleMessage = Strings.Get("AbstractExporter.memberErrorMultiple",
							canvas.getName());
				}
			} else {
				singleMessage = Strings.Get("AbstractExporter.genericErrorSingle");
				multipleMessage = Strings.Get("AbstractExporter.genericErrorMultiple");
			}

			if (component != null) {
				// Document nodes are logged with class, ID and tree position so the failing node
				// can be found in the document.
				if ((component instanceof DocumentNode)) {
					DocumentNode node = (DocumentNode) component;
					System.err
							.println("The following error occurred exporting a "
									+ node.getClass().getName() + "( id=" + node.getID() + ")");

					TreePosition.println(node, System.err);
				} else {
					System.err.println("The following error occurred exporting a "
							+ component.getClass().getName());
				}
				ErrorManager.println(e);
			}

			// Recorded after logging, so repeated failures of the same kind on the same canvas
			// collapse into one entry through addError.
			addError(singleMessage, multipleMessage);
		}
	}

	/**
	 * One user-facing error with its count; count starts at 1 for the first report, so toString
	 * gives the single message until addInstance has run at least once.
	 */
	static class ExportError {
		String singleMessage;

		String multipleMessage;

		int count = 1;

		public ExportError(String singleMsg, String multipleMsg) {
			this.singleMessage = singleMsg;
			this.multipleMessage = multipleMsg;
		}

		public void addInstance() {
			this.count += 1;
		}

		public String toString() {
			if (this.count > 1) {
				return this.multipleMessage;
			}
			return this.singleMessage;
		}
	}
}
