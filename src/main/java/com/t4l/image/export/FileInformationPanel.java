/*
 * A Swing panel that shows four rows about an exported image: a title with a zoom percentage, the
 * file size with a busy indicator, the export dimensions, and an estimated download time. The
 * dimensions row holds either two linked spinners or a read-only label. Callers push data in
 * through update or updateFileBytes, setDimensions and setZoom. These store shared fields (bytes,
 * speed, lastSetDimensions) that updateSpeed and getDimensions read back. Spinner edits keep width
 * and height at the original aspect ratio and then notify registered ChangeListeners, while the
 * adjusting counter keeps writes made by the panel itself from being reported.
 */
package com.t4l.image.export;

import com.t4l.Application;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  Displays useful information about an exported file.
 */
public class FileInformationPanel extends JPanel {

	/**
	 * Localized suffixes used both in the speed menu labels and in the download estimate text.
	 */
	String kbpsSuffix = Strings.Get("FileInformationPanel.KPSB");
	String rateSuffix = Strings.Get("FileInformationPanel.DownloadRate");

	JLabel title;
	JLabel zoomLabel = new JLabel();
	JLabel size;
	JLabel info;
	/**
	 * Fixed at construction; it picks which widgets fill the dimensions row and where
	 * getDimensions reads from.
	 */
	boolean dimensionsEditable;
	JLabel dimensionsReadOnlyLabel;
	JLabel dimensionsTitle;
	/**
	 * Bounds and step for both spinner models; each model starts at min.
	 */
	int min = 10;
	int max = 2000;
	int step = 5;
	int initValue = 50;
	SpinnerModel widthModel;
	SpinnerModel heightModel;
	JSpinner widthSpinner;
	JSpinner heightSpinner;
	JLabel timesLabel;
	Icon moreIcon = new ImageIcon(FileInformationPanel.class.getResource("resources/small_round_button.png")); //$NON-NLS-1$
	LocalizedButton speedButton = new LocalizedButton(moreIcon);
	JPopupMenu popup = new JPopupMenu();
	/**
	 * When true, each new byte count recomputes the download estimate and reveals the speed
	 * button.
	 */
	boolean showInfo = false;

	/**
	 * Connection speed in bits per second, read by updateSpeed.
	 */
	int speed = 56600;
	BetterCheckBoxMenuItem speed14400Item;
	BetterCheckBoxMenuItem speed28800Item;
	BetterCheckBoxMenuItem speed56600Item;
	BetterCheckBoxMenuItem speed256000Item;
	BetterCheckBoxMenuItem speed1540000Item;

	JIdler idler;

	/**
	 * Makes the five menu items act as one radio group: the clicked item sets speed and keeps the
	 * check state the click gave it, and every other item is unchecked. Picking the T1 item sets
	 * speed to 1540000 and clears the other four, then the estimate is redrawn.
	 */
	ActionListener popupListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (!(src instanceof BetterCheckBoxMenuItem)) {
				return;
			}
			if (src == speed14400Item) {
				speed = 14400;
			} else {
				speed14400Item.setState(false);
			}
			if (src == speed28800Item) {
				speed = 28800;
			} else {
				speed28800Item.setState(false);
			}
			if (src == speed56600Item) {
				speed = 56600;
			} else {
				speed56600Item.setState(false);
			}
			if (src == speed256000Item) {
				speed = 256000;
			} else {
				speed256000Item.setState(false);
			}
			if (src == speed1540000Item) {
				speed = 1540000;
			} else {
				speed1540000Item.setState(false);
			}
			updateSpeed();
		}
	};

	/**
	 * Counter rather than flag, so nested programmatic writes only re-enable the ratio listener
	 * once the outermost one finishes.
	 */
	int adjusting = 0;

	/**
	 * Created on first add; holds ChangeListener instances.
	 */
	Vector changeListeners = null;

	/**
	 * A listener already registered is not added again, so it is notified once per change.
	 */
	public void addChangeListener(ChangeListener c) {
		if (changeListeners == null) {
			changeListeners = new Vector();
		}
		if (changeListeners.contains(c)) {
			return;
		}
		changeListeners.add(c);
	}

	public void removeChangeListener(ChangeListener c) {
		if (changeListeners == null) {
			return;
		}
		changeListeners.remove(c);
	}

	/**
	 * Each listener gets its own ChangeEvent with this panel as source; an exception from one
	 * listener is swallowed so the rest are still notified.
	 */
	protected void fireChangeListeners() {
		if (changeListeners == null) {
			return;
		}
		for (int i = 0; i < changeListeners.size(); i++) {
			try {
				ChangeListener listener = (ChangeListener) changeListeners.get(i);
				listener.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Keeps the aspect ratio. With whRatio 2.0, typing width 500 sets height to (int)(500 / 2.0) =
	 * 250. That write fires this listener again, but adjusting is then 1, so it returns at once
	 * and listeners are fired only once per user edit.
	 */
	ChangeListener dimensionsListener = new ChangeListener() {

		public void stateChanged(ChangeEvent e) {
			// ignore changes made while values are being set programmatically
			if (adjusting > 0) {
				return;
			}
			Object src = e.getSource();

			// try to adjust the other value
			adjusting++;
			if (src == widthSpinner) {
				int widthValue = ((Number) widthSpinner.getValue()).intValue();
				int newHeight = (int) (widthValue / whRatio);
				heightSpinner.setValue(new Integer(newHeight));
			} else if (src == heightSpinner) {
				int heightValue = ((Number) heightSpinner.getValue()).intValue();
				int newWidth = (int) (heightValue * whRatio);
				widthSpinner.setValue(new Integer(newWidth));
			}
			adjusting--;
			fireChangeListeners();
		}
	};

	/**
	 * Width divided by height of the size given to the constructor; it is never recomputed, so
	 * later setDimensions calls do not change it.
	 */
	float whRatio;

	/**
	 * Last known file size in bytes; updateSpeed divides it by the byte rate.
	 */
	long bytes = 0;
	/**
	 * Private copy of the last value passed to setDimensions, returned when the dimensions are
	 * read-only.
	 */
	private Dimension lastSetDimensions;
	/**
	 * Stays -1 until setZoom is called.
	 */
	int zoom = -1;

	/**
	 * Builds every widget, wires the speed popup and the spinner listener, and lays out the four
	 * rows. It ends with setDimensions so the spinners or label start at originalSize. whRatio
	 * must be set before any spinner edit can reach dimensionsListener.
	 */
	public FileInformationPanel(boolean editDimensions, Dimension originalSize) {
		title = new JLabel(" "); //$NON-NLS-1$
		size = new JLabel(" "); //$NON-NLS-1$
		info = new JLabel(" "); //$NON-NLS-1$
		this.whRatio = (float) originalSize.width / (float) originalSize.height;
		this.dimensionsTitle = new JLabel(Strings.Get("ImageExport.dimensions1")); //$NON-NLS-1$
		this.dimensionsReadOnlyLabel = new JLabel(Strings.Get("ImageExport.dimensions1")); //$NON-NLS-1$
		this.title.setFont(Editor.defaultFont);
		this.zoomLabel.setFont(Editor.defaultFont);
		this.size.setFont(Editor.defaultFont);
		this.info.setFont(Editor.defaultFont);
		this.widthModel = new SpinnerNumberModel(min, min, max, step);
		this.heightModel = new SpinnerNumberModel(min, min, max, step);
		this.dimensionsTitle.setFont(Editor.defaultFont);
		this.dimensionsReadOnlyLabel.setFont(Editor.defaultFont);
		this.widthSpinner = new JSpinner(widthModel);
		((JSpinner.NumberEditor) this.widthSpinner.getEditor()).getTextField().setColumns(4);
		this.heightSpinner = new JSpinner(heightModel);
		((JSpinner.NumberEditor) this.heightSpinner.getEditor()).getTextField().setColumns(4);
		this.timesLabel = new JLabel("x"); //$NON-NLS-1$
		this.dimensionsEditable = editDimensions;
		this.widthSpinner.setFont(Editor.defaultFont);
		this.heightSpinner.setFont(Editor.defaultFont);
		this.timesLabel.setFont(Editor.defaultFont);
		this.speed14400Item = new BetterCheckBoxMenuItem("14.4 " + kbpsSuffix + " " + rateSuffix); //$NON-NLS-1$ //$NON-NLS-2$
		this.speed28800Item = new BetterCheckBoxMenuItem("28.8 " + kbpsSuffix + " " + rateSuffix); //$NON-NLS-1$ //$NON-NLS-2$
		this.speed56600Item = new BetterCheckBoxMenuItem("56 " + kbpsSuffix + " " + rateSuffix); //$NON-NLS-1$ //$NON-NLS-2$
		this.speed256000Item = new BetterCheckBoxMenuItem("DSL " + rateSuffix); //$NON-NLS-1$
		this.speed1540000Item = new BetterCheckBoxMenuItem("T1 " + rateSuffix); //$NON-NLS-1$

		this.popup.add(speed14400Item);
		this.popup.add(speed28800Item);
		this.popup.add(speed56600Item);
		this.popup.add(speed256000Item);
		this.popup.add(speed1540000Item);

		this.speed14400Item.addActionListener(popupListener);
		this.speed28800Item.addActionListener(popupListener);
		this.speed56600Item.addActionListener(popupListener);
		this.speed256000Item.addActionListener(popupListener);
		this.speed1540000Item.addActionListener(popupListener);

		this.speedButton.setBorderPainted(false);
		this.speedButton.setContentAreaFilled(false);
		this.speedButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (popup.isVisible()) {
					popup.setVisible(false);
				} else {
					Dimension d = popup.getPreferredSize();
					// A negative y offset of the popup's preferred height opens the menu above the
					// button instead of below it.
					popup.show(speedButton, 0, 0 - d.height);
				}
			}
		});
		// Stays hidden until showDownloadInfo(true) is called, or a byte update arrives while
		// showInfo is set.
		this.speedButton.setVisible(false);
		this.speedButton.setToolTipText(Strings.Get("FileInformationPanel.DownloadSpeedPopupTip")); //$NON-NLS-1$

		this.idler = new JIdler();
		JPanel idlerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// The holder is sized from the idler's minimum size plus 8 pixels and does not depend on
		// the idler's visibility, so the row keeps its size when the idler is shown or hidden.
		Dimension d = this.idler.getMinimumSize();
		d.height += 8;
		d.width += 8;
		idlerPanel.setPreferredSize(d);
		idlerPanel.setMinimumSize(d);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets(3, 3, 3, 3);
		idlerPanel.add(this.idler, gbc);
		this.idler.setVisible(false);

		this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		// Four rows with zero columns, one row per line panel added below.
		this.setLayout(new GridLayout(4, 0));
		JPanel line1 = new JPanel(new BorderLayout(3, 3));
		line1.add(this.title, BorderLayout.WEST);
		line1.add(zoomLabel, BorderLayout.EAST);
		this.add(line1);
		JPanel line2 = new JPanel(new BorderLayout(3, 3));
		line2.add(this.size, BorderLayout.WEST);
		line2.add(idlerPanel, BorderLayout.EAST);
		this.add(line2);
		this.widthSpinner.addChangeListener(this.dimensionsListener);
		this.heightSpinner.addChangeListener(this.dimensionsListener);
		JPanel line3 = new JPanel(new BorderLayout(3, 3));
		if (editDimensions) {
			line3.add(this.dimensionsTitle, BorderLayout.WEST);
			JPanel line3Dim = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
			line3Dim.add(widthSpinner);
			line3Dim.add(this.timesLabel);
			line3Dim.add(heightSpinner);
			line3.add(line3Dim, BorderLayout.EAST);
			if (Application.LOW_RESOLUTION_MODE) {
				dimensionsTitle.setVisible(false);
			}
			if (Application.LOW_RESOLUTION_MODE) {
				dimensionsTitle.setVisible(false);
			}
		} else {
			line3.add(this.dimensionsReadOnlyLabel, BorderLayout.WEST);
		}
		this.add(line3);
		JPanel line4 = new JPanel(new BorderLayout(3, 3));
		line4.add(this.info, BorderLayout.WEST);
		line4.add(this.speedButton, BorderLayout.EAST);
		this.add(line4);
		// Runs while adjusting is raised inside setDimensions, so the initial values neither
		// trigger the ratio logic nor notify listeners.
		this.setDimensions(originalSize);
		this.validate();
	}

	public FileInformationPanel(String t, File f, boolean editDimensions, Dimension originalSize) {
		this(editDimensions, originalSize);
		update(t, f);
	}

	/**
	 * The title is always set. A null file stops there, and a file that does not exist leaves the
	 * size text unchanged. Integer division truncates: a 1500-byte file shows "1 k".
	 */
	public void update(String t, File f) {
		title.setText(t);
		if (f == null) {
			return;
		}
		if (f.exists()) {
			this.bytes = f.length();
			int kbytes = (int) (bytes / 1024);
			size.setText(kbytes + " k"); //$NON-NLS-1$
			if (showInfo) {
				updateSpeed();
				speedButton.setVisible(true);
			}
		}
	}

	/**
	 * speed * 0.125 turns bits into bytes per second. For 120000 bytes at 56600 the rate is 7075,
	 * so the estimate is 16.96 s, shown as "17.0". The speed text is 56600 / 1000 = "56.6", and
	 * "#.#" prints 256000 as "256".
	 */
	private void updateSpeed() {
		// seconds=bytes/(speed_bps/8);
		float seconds = bytes / (speed * 0.125f);
		NumberFormat formatter = new DecimalFormat("#0.0"); //$NON-NLS-1$
		String secondsText = formatter.format(seconds);
		formatter = new DecimalFormat("#.#"); //$NON-NLS-1$
		String speedText = formatter.format(speed / 1000f);
		this.info.setText(secondsText + Strings.Get("FileInformationPanel.InfoSecondsAt") + " " + speedText + " " + kbpsSuffix); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Works like the size part of update but takes the count directly, divides as float and uses a
	 * localized suffix. 1500 bytes gives 1.46, which truncates to 1.
	 */
	public void updateFileBytes(int bytes) {
		this.bytes = bytes;
		int kbytes = (int) (bytes / 1024f);
		size.setText(kbytes + Strings.Get("FileInformationPanel.Kilobytes")); //$NON-NLS-1$
		if (showInfo) {
			updateSpeed();
			speedButton.setVisible(true);
		}
	}

	/**
	 * Only toggles the flag and the button. The info text is recomputed on the next byte update or
	 * speed pick, not here.
	 */
	public void showDownloadInfo(boolean show) {
		showInfo = show;
		speedButton.setVisible(show);
	}

	/**
	 * Shows and animates the busy indicator next to the size.
	 */
	public void startIdler() {
		this.idler.setVisible(true);
		this.idler.start();
	}

	public void stopIdler() {
		this.idler.setVisible(false);
		this.idler.stop();
	}

	/**
	 * The argument is cloned so later changes by the caller do not alter what getDimensions
	 * returns. Both spinners are written with adjusting raised; otherwise setting the width would
	 * make the ratio listener recompute the height before the given height is applied.
	 */
	public void setDimensions(Dimension d) {
		this.lastSetDimensions = (Dimension) d.clone();
		if (dimensionsEditable) {
			adjusting++;
			widthSpinner.setValue(new Integer(d.width));
			heightSpinner.setValue(new Integer(d.height));
			adjusting--;
		} else {
			this.dimensionsReadOnlyLabel.setText(Strings.Get("ImageExport.dimensions2", d.width, d.height)); //$NON-NLS-1$
		}
	}

	/**
	 * Shown as a percentage in the top-right corner; getZoom returns the stored value.
	 */
	public void setZoom(int zoomValue) {
		zoom = zoomValue;
		this.zoomLabel.setText(zoom + "%"); //$NON-NLS-1$
	}

	public int getZoom() {
		return this.zoom;
	}

	/**
	 * When editable, the answer comes from the spinners' current values, so user edits are
	 * included. Otherwise a copy of the last set value is returned, or null if lastSetDimensions
	 * is null.
	 */
	public Dimension getDimensions() {
		if (dimensionsEditable) {
			Number n1 = (Number) widthSpinner.getValue();
			Number n2 = (Number) heightSpinner.getValue();
			return new Dimension(n1.intValue(), n2.intValue());
		} else {
			if (this.lastSetDimensions == null) {
				return null;
			}
			return (Dimension) this.lastSetDimensions.clone();
		}
	}

	/**
	 * Overrides the panel's enabled state without calling the superclass: only the spinners and
	 * the read-only label change, and isEnabled reports the width spinner's state.
	 */
	public void setEnabled(boolean b) {
		this.widthSpinner.setEnabled(b);
		this.heightSpinner.setEnabled(b);
		this.dimensionsReadOnlyLabel.setEnabled(b);
	}

	public boolean isEnabled() {
		return this.widthSpinner.isEnabled();
	}
}
