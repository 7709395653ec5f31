package com.t4l.editor;

import com.obberex.image.pixel.Scaling;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookBorder;
import com.t4l.raster.looks.LookRendering;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeLookAction;
import com.t4l.visual.action.SetLookAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Operations on the looks of visual members, such as their borders and their
 * image filter properties.
 **/
public abstract class LookEditor extends Editor {

	/**
	 * Instantiates a new look editor.
	 *
	 * @param appFrame
	 *            the application frame
	 */
	public LookEditor(ApplicationFrame appFrame) {
		super(appFrame);

		// The controls are refreshed after any ChangeLookAction or SetLookAction goes through the
		// action manager.
		appFrame.getActionManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof com.t4l.visual.action.ChangeLookAction
					|| src instanceof com.t4l.visual.action.SetLookAction) {
					updateComponents();
				}
			}
		});

		Vector lookURLs = new Vector();
		// This is called from the constructor, so an override in a subclass runs before that
		// subclass's own field initializers.
		populatePremadeLooks(lookURLs);

		for (int i = 0; i < lookURLs.size(); i++) {
			URL url = (URL) lookURLs.get(i);
			try {
				Look look = new Look(url);
				looks.add(look);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Fills in the list of URLs for looks that are a part of the application.
	 * 
	 * @param lookURLs
	 *            a vector to fill with instances of <code>URL</code>.
	 */
	protected void populatePremadeLooks(Vector lookURLs) {
		// The order of these entries is the order of getPremadeLook indices. Paths resolve
		// relative to the package of the Look class, which is loaded once and kept in lookClass.
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_01.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_02.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_03.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_04.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_05.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_06.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_07.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_08.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_09.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_10.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_11.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_12.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_13.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_14.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_15.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_16.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_17.xml"));
		lookURLs.add((lookClass == null ? lookClass = loadClass("com.t4l.raster.looks.Look")
			: lookClass).getResource("resources/look_18.xml"));
	}

	/**
	 * Gets the premade look, sort of like the complement to
	 * getPremadeLookCount.
	 * 
	 * @param index
	 *            which one to return - 0 is the first.
	 * @return the look
	 */
	public Look getPremadeLook(int index) {
		return (Look) looks.get(index);
	}

	/**
	 * Gets the number of premade looks that were loaded.
	 * 
	 * @return the number of premade looks
	 */
	public int getPremadeLookCount() {
		return looks.size();
	}

	protected Vector looks = new Vector();

	/**
	 * Returns true if <code>obj</code> is a visual member.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof com.t4l.visual.VisualMember;
	}

	/**
	 * Returns true if the selection consists entirely of visual members.
	 */
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * Gets the leading member.
	 * 
	 * @return the leading member
	 */
	protected VisualMember getLeadingMember() {
		VisualMember[] members = getMembers();
		// Members come from a HashSet, so the leading member is whichever target the set yields
		// first, not the first one selected. It is null when there are no targets.
		return members.length > 0 ? members[0] : null;
	}

	protected VisualGroup getGroup(DocumentNode n) {
		if (!(n instanceof com.t4l.visual.VisualMember))
			return null;
		VisualMember m = (com.t4l.visual.VisualMember) n;
		if (acceptsObject(m)) {
			VisualGroup group = m.getParentGroup(m);
			// A group with no parent group counts as its own group. Non-members give null.
			if (group == null && m instanceof com.t4l.visual.VisualGroup)
				group = (com.t4l.visual.VisualGroup) m;
			return group;
		}
		return null;
	}

	protected VisualMember[] getMembers() {
		VisualMember[] list = (VisualMember[]) getSelectionModel()
				.getSelection(visualMemberClass == null ? visualMemberClass = loadClass("com.t4l.visual.VisualMember")
						: visualMemberClass);

		// A member reached both directly and through a layout-only parent appears once. Selection
		// order is lost here.
		Set members = new HashSet();
		collectLookTargets(list, members);
		return (VisualMember[]) members.toArray(new VisualMember[members.size()]);

	}

	protected void collectLookTargets(DocumentNode[] potential, Set accumulator) {
		int ctr = 0;
		for (int i = 0; i < potential.length; i++) {
			// Nodes for which isDescendantOf reports the VisualBubble class are skipped, and their
			// children are not visited through them.
			if (!potential[i]
					.isDescendantOf(visualBubbleClass == null ? visualBubbleClass = loadClass("com.t4l.visual.VisualBubble")
							: visualBubbleClass)) {
				// layout-only groups are skipped in favour of their children
				if (potential[i] instanceof com.t4l.visual.VisualGroup
						&& com.t4l.visual.VisualGroup.isLayoutOnly((com.t4l.visual.VisualGroup) potential[i])) {
					// Nested layout-only groups are flattened, and their children pass the same
					// bubble check.
					collectLookTargets(potential[i].getChildArray(), accumulator);
				} else {
					accumulator.add(potential[i]);
				}
			}
		}
	}

	/**
	 * Gets the border color.
	 * 
	 * @return the border color
	 */
	public Color getBorderColor() {
		VisualMember m = getLeadingMember();
		if (m == null)
			return null;
		Look look = m.getLook(VisualMember.MOUSE_NULL);
		LookBorder border = look.getBorder();
		// This reads the mode 0 look. With no fills, or when the first fill's paint is not a
		// Color, black is reported.
		if (border.getFillCount() == 0)
			return Color.black;
		else {
			Paint p = border.getFill(0).fill;
			if (p instanceof Color)
				return (Color) p;
			else
				return Color.black;
		}
	}

	/**
	 * Gets the border size.
	 * 
	 * @return the border size
	 */
	public float getBorderSize() {
		VisualMember m = getLeadingMember();
		if (m == null)
			return 10;
		Look look = m.getLook(VisualMember.MOUSE_NULL);
		LookBorder border = look.getBorder();
		// With no member or no fills a size of 10 is reported; otherwise the width of the first fill, narrowed
		// to float.
		if (border.getFillCount() == 0)
			return 10;
		else
			return (float) border.getFill(0).width;
	}

	/**
	 * Sets the border color.
	 * 
	 * @param color
	 *            the new border color
	 */
	public void setBorderColor(Color color) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		try {
			// The change applies to every target in all three modes, with the editor's eventKey.
			// If the document is locked, the trace is printed and nothing changes.
			ChangeLookAction action = new ChangeLookAction(docEditor, members, "borderColor", color, allModes, eventKey);
			// The current selection is kept once the action has run.
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the border size.
	 * 
	 * @param size
	 *            the new border size
	 */
	public void setBorderSize(float size) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		try {
			ChangeLookAction action = new ChangeLookAction(docEditor, members, "borderSize", new Float(size), allModes, eventKey);
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the property.
	 * 
	 * @param propertyName
	 *            the property name
	 * @return the property
	 */
	public Object getProperty(String propertyName) {
		VisualMember m = getLeadingMember();
		if (m == null)
			return null;
		Look look = m.getLook(VisualMember.MOUSE_NULL);
		return look.getProperty(propertyName);
	}

	/**
	 * Gets the image filter of the leading member's look in the given state.
	 */

	public MultiFilter getMultiFilter(int state) {
		VisualMember member = getLeadingMember();
		if (getLeadingMember() == null)
			return null;
		// state picks which of the member's looks is read, as mode does in getLook.
		Look look = member.getLook(state);
		float sharpen = (float) look.getImageFilter().getSharpen();
		float brightness = (float) look.getImageFilter().getBrightness();
		float contrast = (float) look.getImageFilter().getContrast();
		float hue = (float) look.getImageFilter().getHue();
		float saturate = (float) look.getImageFilter().getSaturate();
		float sepia = (float) look.getImageFilter().getSepia();
		float lightness = (float) look.getImageFilter().getLightness();

		// The returned filter holds only these seven values. Opacity and the image file written by
		// setMultiFilter are not read back.
		return new MultiFilter(sharpen, brightness, contrast, hue, saturate, sepia, lightness);

	}

	/**
	 * Sets the image filter properties.
	 * 
	 * @param mf
	 *            the filter whose values are applied
	 */
	public void setMultiFilter(MultiFilter mf, Object eventKey) {
		if (eventKey == null)
			eventKey = new StringBuffer().append(System.currentTimeMillis()).append(" ").append(Math.random()).toString();

		// Each call is a separate ChangeLookAction over all three modes, and each one reads the
		// selection again.
		setProperty("sharpen", mf.getSharpen(), eventKey);
		setProperty("brightness", mf.getBrightness(), eventKey);
		setProperty("contrast", mf.getContrast(), eventKey);
		setProperty("hue", mf.getHue(), eventKey);
		setProperty("lightness", mf.getLightness(), eventKey);
		setProperty("opacity", mf.getOpacity(), eventKey);
		setProperty("image-file", mf.getFile(), eventKey);
		setProperty("saturate", mf.getSaturate(), eventKey);
		setProperty("sepia", mf.getSepia(), eventKey);
	}

	/**
	 * Sets the property.
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the value
	 */
	public void setProperty(String propertyName, boolean value, Object eventKey) {
		setProperty(propertyName, new Boolean(value), eventKey);
	}

	/**
	 * Sets the property.
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the value
	 */
	public void setProperty(String propertyName, float value, Object eventKey) {
		setProperty(propertyName, new Float(value), eventKey);
	}

	/**
	 * Sets the property.
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the value
	 */
	public void setProperty(String propertyName, Object value, Object eventKey) {
		setProperty(propertyName, value, eventKey, allModes);
	}

	/**
	 * Sets the property.
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the value
	 */
	public void setProperty(String propertyName, Object value, Object eventKey, int mode) {
		setProperty(propertyName, value, eventKey, new int[] { mode });
	}

	/**
	 * Sets the property.
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the value
	 */
	public void setProperty(String propertyName, float value, Object eventKey, int[] modes) {
		setProperty(propertyName, new Float(value), eventKey, modes);
	}

	/**
	 * Sets the property.
	 * 
	 * @param propertyName
	 *            the property name
	 * @param value
	 *            the value
	 */
	public void setProperty(String propertyName, Object value, Object eventKey, int[] modes) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		try {
			ChangeLookAction action = new ChangeLookAction(docEditor, members, propertyName, value, modes, eventKey);
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the properties.
	 * 
	 * @param properties
	 *            the properties
	 */
	public void setProperties(Hashtable properties, Object eventKey) {
		// A fresh array is made on each call, holding the same three modes as allModes.
		setProperties(properties, eventKey, new int[] { 0, 1, 2 });
	}

	/**
	 * Sets the properties.
	 * 
	 * @param properties
	 *            the properties
	 */
	public void setProperties(Hashtable properties, Object eventKey, int[] modes) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		try {
			ChangeLookAction action = new ChangeLookAction(docEditor, members, properties, modes, eventKey);
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the look.
	 * 
	 * @param newLook
	 *            the new look
	 */
	public void setLook(Look newLook, Object eventKey) {
		// SetLookAction receives null for the element list.
		setLook(newLook, null, eventKey);
	}

	/**
	 * Modes 0, 1 and 2. The same array is passed to every action built here, so it must not be
	 * changed in place.
	 */
	int[] allModes = new int[] { 0, 1, 2 };

	/**
	 * Gets the look.
	 * 
	 * @return the look
	 */
	public Look getLook(int mode) {
		VisualMember m = getLeadingMember();
		if (m == null)
			return null;
		return m.getLook(mode);
	}

	/**
	 * Sets the look.
	 * 
	 * @param newLook
	 *            the new look
	 */
	public void setLook(Look newLook, String[] elements, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		try {
			SetLookAction action = new SetLookAction(docEditor, members, newLook, elements, allModes, eventKey);
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}

	}

	/** Renders a look thumbnail as a list cell. */
	public static class LookRenderer implements ListCellRenderer {

		/**
		 * Instantiates a new look cell renderer.
		 * 
		 * @param dimension
		 *            the dimension
		 */
		public LookRenderer(int dimension) {
			// One image, icon and label serve every cell. Each call redraws the image in place, so
			// a returned label is valid only until the next cell is rendered.
			image = new BufferedImage(dimension, dimension, BufferedImage.TYPE_INT_ARGB);
			icon = new ImageIcon(image);
			label.setIcon(icon);
		}

		/**
		 * Gets the list cell renderer component.
		 * 
		 * @param list
		 *            the list
		 * @param value
		 *            the value
		 * @param index
		 *            the index
		 * @param isSelected
		 *            the is selected
		 * @param cellHasFocus
		 *            the cell has focus
		 * @return the list cell renderer component
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			LookEditor.render((Look) value, image, isSelected, cellHasFocus, 3);
			// Tooltips number looks from 1, while list indices start at 0.
			label.setToolTipText(Strings.Get("lookEditor.lookName", index + 1));
			return label;

		}

		/** The label. */
		JLabel label = new JLabel();

		/** The image. */
		BufferedImage image;

		/** The icon. */
		ImageIcon icon;
	}

	protected static void render(Look look, BufferedImage bi, boolean isSelected, boolean hasFocus, int insets) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		Graphics2D g = bi.createGraphics();

		if (isSelected) {
			g.setColor(SystemColor.textHighlight);
		} else {
			g.setColor(Color.white);
		}
		g.fillRect(0, 0, w, h);

		// The thumbnail must fit inside the image less the insets on each side. For a 40 by 40
		// image with insets 3 it fits 34 by 34, and a 34 by 20 result is drawn at (3, 10) to
		// centre it.
		BufferedImage thumbnail = getLookThumbnail(look, w - (insets * 2), h - (insets * 2));
		g.drawImage(thumbnail, (w / 2) - (thumbnail.getWidth() / 2), (h / 2) - (thumbnail.getHeight() / 2), null);
		// This must follow drawImage, which still reads the thumbnail.
		ImageUtilities.checkinImage(thumbnail);
		g.dispose();
	}

	private static Hashtable lookThumbnailTable = new java.util.Hashtable();

	private static BufferedImage sampleImage;

	/**
	 * Gets the look thumbnail.
	 * 
	 * @param look
	 *            the look
	 * @return the sample image rendered with the look and scaled to fit; once
	 *         rendered, it is cached in a temporary file.
	 */
	protected static BufferedImage getLookThumbnail(Look look, int width, int height) {
		// Thumbnails are cached per Look in a temporary file at the size of the first request.
		// Later calls return that cached image whatever width and height they pass. A null look
		// makes the Hashtable lookup throw NullPointerException.
		File cachedThumbnail = (File) lookThumbnailTable.get(look);
		try {
			if (cachedThumbnail == null) {

				if (sampleImage == null) {
					// The sample image is loaded once from this class's resources and shared by
					// all thumbnails.
					sampleImage = ImageUtilities.createBufferedImage((lookEditorClass == null ? lookEditorClass = loadClass("com.t4l.editor.LookEditor")
							: lookEditorClass).getResource("resources/sampleImage.jpg"));
				}

				LookRendering rendering = new LookRendering(sampleImage, false);
				look.apply(rendering);
				BufferedImage renderedImage = rendering.getImage(false);
				BufferedImage thumbnail = Scaling.scaleProportionally(renderedImage, width, height);
				// The rendering may hand back the shared sample image itself. Only a distinct
				// result is checked in, so the sample stays usable for the next look.
				if (renderedImage != sampleImage) {
					ImageUtilities.checkinImage(renderedImage);
					renderedImage = null;
				}
				try {
					cachedThumbnail = FileManager.createTempFile();
					MiscAWT.cache(thumbnail, cachedThumbnail);
					// The entry is added only after the file is written. A failed write leaves no
					// entry, so the next call renders again.
					lookThumbnailTable.put(look, cachedThumbnail);
					return thumbnail;
				} catch (Throwable t) {// caching failed; the thumbnail is still usable
					t.printStackTrace();
					return thumbnail;
				}
			} else {
				return MiscAWT.uncache(null, cachedThumbnail, null);
			}
		} catch (Throwable t) {
			// Unchecked exceptions pass through unchanged. Checked exceptions and errors are
			// wrapped in a RuntimeException that keeps them as its cause.
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else {
				RuntimeException e = new RuntimeException();
				e.initCause(t);
				throw e;
			}

		}
	}

	/**
	 * Loads a class by name, turning a missing class into a
	 * <code>NoClassDefFoundError</code>.
	 * 
	 * @param className
	 * @return the class
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				// A missing class becomes a NoClassDefFoundError with the original exception as
				// its cause.
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable t) {
			// Rethrows the throwable unchanged, including the NoClassDefFoundError above.
			throw sneakyThrow(t);
		}

	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final MultiFilter NORMAL_FILTER = new MultiFilter(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);

	/**
	 * Arguments follow the order sharpen, brightness, contrast, hue, saturate, sepia, lightness,
	 * so this sets sepia to 1 and leaves the rest at 0.
	 */
	public static final MultiFilter SEPIA_FILTER = new MultiFilter(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

	/**
	 * In the same order, saturate is -2 and everything else is 0.
	 */
	public static final MultiFilter GRAY_FILTER = new MultiFilter(0.0f, 0.0f, 0.0f, 0.0f, -2.0f, 0.0f, 0.0f);

	/**
	 * These are filled lazily on first use and are not synchronized. Two threads may both do the
	 * lookup, which only repeats the same work.
	 */
	static Class lookClass, visualMemberClass, visualBubbleClass, lookEditorClass;

}
