package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.animation.DVCapturePanel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;

import javax.swing.JPanel;

/**
 * Library entry that shows a live DV camera capture panel.
 */
public class DVCameraLibraryObject implements ResourceObject {

	LibraryPanel library;
	DVCapturePanel capturePanel;
	DVCameraLibraryFileLabel libraryFileLabel;
	/**
	 * Starts at 0 and changes only through setWeight.
	 */
	int weight = 0;


	/**
	 * Constructor for the DVCameraLibraryObject object
	 *
	 */
	public DVCameraLibraryObject(LibraryPanel library, Dimension d) {
		// By default both the snapshot and the freeze controls are shown.
		this(library, d, true, true);
	}

	/**
	 * Constructor for the DVCameraLibraryObject object
	 *
	 * @param library
	 * @param d
	 * @param showSnapshot
	 * @param showFreeze
	 */
	public DVCameraLibraryObject(LibraryPanel library, Dimension d,
			boolean showSnapshot, boolean showFreeze) {
		this.library = library;
		capturePanel = new DVCapturePanel(library.getApplicationFrame(), d,
				showSnapshot, showFreeze) {

			/**
			 * Passes the captured file to the library as a selection.
			 */
			public void doSnapshot() {
				// Inside this anonymous panel subclass, the outer object's members need
				// qualifying. An unqualified getName() would resolve to the panel's own
				// component name, not this object's title.
				Object cap = DVCameraLibraryObject.this.getObject();
				// Nothing is passed to the library when no capture file exists yet.
				if (cap != null) {
					DVCameraLibraryObject.this.library.fileSelected(DVCameraLibraryObject.this.getName(), cap, null);
				}
			}
		};
	}

	@Override
	public JPanel getPanel() {
		return capturePanel;
	}

	public int getChildCount() {
		return 0;
	}

	/**
	 * Gets the libraryLabel attribute of the DVCameraLibraryObject object
	 *
	 * @return The libraryLabel value
	 */
	public ResourceLabel getResourceLabel() {
		// The label is built on first request and then reused, so the icon is loaded and scaled
		// once.
		if (libraryFileLabel == null) {
			libraryFileLabel = new DVCameraLibraryFileLabel(this);
		}
		return libraryFileLabel;
	}

	/**
	 * Gets the name attribute of the DVCameraLibraryObject object
	 *
	 * @return The name value
	 */
	public String getName() {
		// The title is looked up again on every call rather than cached.
		return Strings.Get("DVCameraLibraryObject.Title");
	}

	/**
	 * Gets the file attribute of the DVCameraLibraryObject object
	 *
	 * @return The object value
	 */
	public Object getObject() {
		// May be null before anything is captured, so callers must check, as doSnapshot does.
		return capturePanel.getCaptureFile();
	}

	/**
	 * Gets the cameraCapture attribute of the DVCameraLibraryObject object
	 *
	 * @param object
	 * @return The cameraCapture value
	 */
	public static boolean isCameraCapture(Object object) {
		// All three tests must pass. Null or non-ReadOnlyFile objects give false before either
		// cast runs, and the path must contain "capture".
		return object instanceof ReadOnlyFile
				&& FileManager.isTempFile((File) object)
				&& ((File) object).getPath().indexOf("capture") != -1;
	}

	/**
	 * Gets the parentObject attribute of the DVCameraLibraryObject object
	 *
	 * @return The parentObject value
	 */
	public ResourceObject getParentObject() {
		// This entry has no parent object.
		return null;
	}

	/**
	 * Gets the sortOrderForChildren attribute of the DVCameraLibraryObject object
	 *
	 * @return The sortOrderForChildren value
	 */
	public Comparator getSortOrderForChildren() {
		return null;
	}

	/**
	 * Gets the weight attribute of the DVCameraLibraryObject object
	 *
	 * @return The weight value
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * Gets the resourceContainer attribute of the DVCameraLibraryObject object
	 *
	 * @return The resourceContainer value
	 */
	public boolean isResourceContainer() {
		return true;
	}

	/**
	 * Gets the children of the DVCameraLibraryObject object
	 *
	 * @param lm
	 * @param cancellable
	 * @return The children
	 */
	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		return null;
	}

	/**
	 * Searches the children of the DVCameraLibraryObject object
	 *
	 * @param query
	 * @param lm
	 * @param recursive
	 * @param exactMatchesOnly
	 * @param cancellable
	 * @return The matching children
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly,
			Cancellable cancellable) {
		return null;
	}

	/**
	 * Sets the weight attribute of the DVCameraLibraryObject object
	 *
	 * @param weight The new weight value
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Missing and tested states come straight from the capture panel.
	 */
	public boolean isMissing() {
		return capturePanel.isMissing();
	}

	public boolean isTested() {
		return capturePanel.isTested();
	}

	public void startPreviewing() {
		capturePanel.startPreviewing();
	}

	public void stopPreviewing() {
		capturePanel.stopPreviewing();
	}

	class DVCameraLibraryFileLabel extends ResourceLabel implements
			LibraryResourceLabel {

		DVCameraLibraryObject lo;
		BufferedImage preview;


		/**
		 * Constructor for the DVCameraLibraryFileLabel object
		 *
		 * @param lo
		 */
		public DVCameraLibraryFileLabel(DVCameraLibraryObject lo) {
			this.lo = lo;
			setText(lo.getName());
			// The icon is loaded relative to this class's package, then scaled into a 128 by 128
			// preview.
			BufferedImage bi = ImageUtilities.createBufferedImage(
					DVCameraLibraryObject.class
							.getResource("resources/cameraLibraryIcon.png"));
			preview = ImageUtilities.createScaledImage(bi,
					128, 128, true, true);
		}


		@Override
		protected boolean _isContainer() {
			return lo.isResourceContainer();
		}

		@Override
		public BufferedImage getPreview() {
			return preview;
		}

		public boolean updateIcon() {
			return false;
		}

		/**
		 * Mouse events are ignored, and the entry cannot be dragged either.
		 */
		public void dispatchEvent(MouseEvent me) {
		}

		/**
		 * Gets the contextualMenuItems attribute of the DVCameraLibraryFileLabel
		 * object
		 *
		 * @return The contextualMenuItems value
		 */
		public LocalizedMenuItem[] getContextualMenuItems() {
			return null;
		}

		/**
		 * Gets the draggable attribute of the DVCameraLibraryFileLabel object
		 *
		 * @return The draggable value
		 */
		public boolean isDraggable() {
			return false;
		}


		public ResourceObject getLibraryObject() {
			return lo;
		}

		public boolean isUpdated() {
			return true;
		}

		public Object getObject() {
			return lo.getObject();
		}
	}

}
