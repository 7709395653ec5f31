/*
 * Modal dialog that flattens the selected visual members into one image and replaces them with it.
 * setMembers checks the selection, stores it in canvas order, picks a starting format and calls
 * writeImage. writeImage renders the members, encodes a preview as PNG or JPEG and shows its size;
 * changes to format, quality or background color call it again. On OK, saveChanges writes the last
 * PNG render or the stored JPEG bytes to a temp file and performs a combined remove-and-add action
 * that puts a VisualImage where the first member stood.
 */
package com.t4l.wb.editor;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.encoder.jpg.JPGEncoder;
import com.sun.jimi.core.options.JPGOptions;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OptimizeDialog extends JDialog
{
	JTextPane text = new JTextPane();

	JLabel label1 = new JLabel("Image Format:");
	JPanel formatRow = new JPanel(new GridBagLayout());

	JPanel row1 = new JPanel(new GridBagLayout());
	JPanel row2 = new JPanel(new GridBagLayout());

	JPanel options = new JPanel(new GridBagLayout());
	JRadioButton jpegButton = new JRadioButton("JPEG");
	JLabel sizeLabel = new JLabel("File Size: ??? K");
	JRadioButton pngButton = new JRadioButton("PNG");
	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("Cancel");
	ColorWell well = new ColorWell(Color.gray);
	JLabel wellLabel = new JLabel("Background Color:");
	FloatSlider quality = new FloatSlider(0, 100);
	JLabel qualityLabel = new JLabel("Image Quality:");
	/**
	 * Set once from the slider's starting value; changeListener keeps it current afterwards.
	 */
	JLabel qualityText = new JLabel("("+quality.getValue()+")");

	/**
	 * Application frame that supplies the document editor and action manager used by saveChanges;
	 * it is separate from the owner window passed to super.
	 */
	ApplicationFrame frame;

	public OptimizeDialog(JFrame frame, VisualMember[] m, ApplicationFrame appFrame)
	{
		super(frame, "Optimize For Web", true);
		this.frame = appFrame;
		getContentPane().setLayout(new GridBagLayout());
		// One constraints object is reused for every add, so each setting carries over until it is
		// changed, including into the inner rows.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = c.HORIZONTAL;
		c.insets = new Insets(8, 8, 3, 8);
		getContentPane().add(text, c);

		Insets leftInsets = new Insets(3, 8, 3, 3);
		c.gridy++;
		c.insets = leftInsets;
		getContentPane().add(formatRow, c);

		c.gridy++;
		getContentPane().add(sizeLabel, c);

		c.gridy++;
		getContentPane().add(row1, c);

		c.gridy++;
		getContentPane().add(row2, c);

		c.gridy++;
		// Only the preview row grows vertically and fills both ways, so extra dialog height goes
		// to the image.
		c.weighty = 1;
		c.fill = c.BOTH;
		c.insets = new Insets(10, 10, 10, 10);
		getContentPane().add(imagePanel, c);

		c.gridy++;
		c.weighty = 0;
		c.anchor = c.EAST;
		c.weightx = 0;
		getContentPane().add(options, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.anchor = c.CENTER;
		c.weighty = 1;
		c.insets = new Insets(0, 0, 0, 6);
		formatRow.add(label1, c);
		c.gridx++;
		formatRow.add(jpegButton, c);
		c.gridx++;
		formatRow.add(pngButton, c);
		c.gridx++;
		c.weightx = 1;
		// An empty panel with weightx 1 takes the spare width, so the row's controls stay packed
		// at the left.
		JPanel fluff = new JPanel();
		formatRow.add(fluff, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		row1.add(wellLabel, c);
		c.gridx++;
		row1.add(well, c);
		fluff = new JPanel();
		c.weightx = 1;
		row1.add(fluff, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		row2.add(qualityLabel, c);
		c.gridx++;
		row2.add(quality, c);
		c.gridx++;
		row2.add(qualityText, c);
		fluff = new JPanel();
		c.weightx = 1;
		row2.add(fluff, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		fluff = new JPanel();
		options.add(fluff, c);
		c.gridx++;
		c.weightx = 0;
		options.add(cancelButton, c);
		c.gridx++;
		options.add(okButton, c);

		ButtonGroup group = new ButtonGroup();
		group.add(pngButton);
		group.add(jpegButton);
		pngButton.addChangeListener(changeListener);
		jpegButton.addChangeListener(changeListener);
		quality.addChangeListener(changeListener);
		// Runs after the change listeners are attached, so selecting the starting format inside
		// setMembers already re-renders the preview.
		setMembers(m);

		getRootPane().setDefaultButton(okButton);
		well.addActionListener(actionListener);
		okButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);
		text.setEditable(false);
		text.setOpaque(false);

		addWindowListener(windowListener);

		imagePanel.setMode(BufferedImagePanel.MOVE_MODE);

	}
	/**
	 * Hook run on Cancel and when the window is closing; it does nothing here.
	 */
	protected void cleanUp() {
	}

	WindowListener windowListener = new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			cleanUp();
		}
	};

	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			// Any source other than Cancel is the OK button, which saves before hiding.
			if (src == cancelButton) {
				cleanUp();
				setVisible(false);
			}
			else {
				saveChanges();
				setVisible(false);
			}
		}
	};

	/**
	 * The selection in canvas order and its latest flattened render; writeImage replaces bi, and
	 * saveChanges reads both.
	 */
	VisualMember[] m;
	BufferedImage bi;

	public void saveChanges() {
		try {
			File file;
			byte[] b;
			// PNG is encoded again from the current render, while JPEG reuses the bytes writeImage
			// stored, so the saved file matches the previewed quality.
			if (pngButton.isSelected()) {
				file = FileManager.createTempFile(-1, null, "image", "png", true);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PngImageToolkit.exportPNG(bi, out, true);
				b = out.toByteArray();
			}
			else {
				file = FileManager.createTempFile(-1, null, "image", "jpg", true);
				b = data;
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(b);
			}
			finally {
				out.close();
			}

			VisualImage vi = new VisualImage(file, null);
			// The new image takes the bounds that MiscAWT.getBounds computes for the whole
			// selection.
			vi.setBounds(MiscAWT.getBounds(m));
			VisualCanvas parent = m[0].getCanvas();
			// The image is inserted at the index m[0] held, and the removal and addition run as
			// one CombinedAction through the action manager.
			int index = parent.getIndex(m[0]);
			DocumentEditor docEditor = frame.getDocumentEditor();
			RemoveAction removeAction = new RemoveAction(docEditor, m);
			AddAction addAction = new AddAction(docEditor, parent, vi, index, false, 0);
			CombinedAction action = new CombinedAction(removeAction, addAction);
			frame.getActionManager().perform(action);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Skips re-rendering while setMembers sets the color from code, because this.m then
			// still holds no selection or the previous one.
			if (adjustingColor > 0) return;
			writeImage();
		}
	};

	ChangeListener changeListener = new ChangeListener() {
		// Serves both radio buttons and the quality slider; a button's ChangeEvents also fire on
		// press and rollover, so one click may re-encode the preview several times.
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			// PNG ignores background color and quality, so their controls are disabled; JPEG turns
			// them back on.
			if (src == pngButton) {
				well.setEnabled(false);
				wellLabel.setEnabled(false);
				quality.setEnabled(false);
				qualityLabel.setEnabled(false);
			}
			else
			if (src == jpegButton) {
				well.setEnabled(true);
				wellLabel.setEnabled(true);
				quality.setEnabled(true);
				qualityLabel.setEnabled(true);
			}
			qualityText.setText("("+quality.getValue()+")");			
			writeImage();
		}
	};

	/**
	 * Non-zero while the color well is being set from code; actionListener ignores events then.
	 */
	int adjustingColor;

	BufferedImagePanel imagePanel = new BufferedImagePanel();

	/**
	 * JPEG bytes from the last writeImage, or null after a PNG preview.
	 */
	byte[] data;

	public void setMembers(VisualMember[] m) {
		// Rejects animations and locked members with a RuntimeException before any state changes;
		// m must be non-empty, since m[0] supplies the canvas.
		for (int i=0; i < m.length; i++) {
			if (m[i] instanceof VisualAnimationMember)
				throw new RuntimeException("You cannot flatten an animation.  JPEGs" +
					" and PNGs cannot be used to encode an animation.");

			if (m[i].isLocked())
				throw new RuntimeException("At least one of these objects is locked, " +
					"you cannot optimize locked objects.");
		}

		// Start with the canvas fill as the background color.
		VisualCanvas vc = m[0].getCanvas();
		Paint p = vc.getFill();
		// Only a plain Color fill can seed the well; other Paint types leave it unchanged.
		if (p instanceof Color) {
			adjustingColor++;
			well.setColor((Color)p);
			adjustingColor--;
		}

		// Stores the selection in the order vc.sortChildren returns, which the render and the
		// insertion index in saveChanges then follow.
		DocumentNode[] tn = vc.sortChildren(m);
		this.m = new VisualMember[tn.length];
		for (int i=0; i < tn.length; i++)
			this.m[i] = (VisualMember)tn[i];

		// A single image starts as JPEG only when its original file type is jpeg or jpg; every
		// other case starts as PNG.
		if (m.length == 1 && m[0] instanceof VisualImage) {
			VisualImage vi = (VisualImage)m[0];
			final String str = "You have an image selected.";
			text.setText(str);

			// If the original is a JPEG, start in that format.
			String ext = MiscIO.getFileType(vi.getOriginalFile(), false);
			ext = ext.toLowerCase();
			if (ext.equals("jpeg") || ext.equals("jpg"))
				jpegButton.setSelected(true);
			else
				pngButton.setSelected(true);
		}
		else
		if (m.length == 1) {
			final String str = "You have an object selected.  By default it will be exported as a PNG.";
			text.setText(str);
			pngButton.setSelected(true);
		}
		else {
			final String str = "You have "+m.length+" objects selected.  "+
				"They would not normally be exported as 1 image, but here you can flatten "+
				"them together as 1 image if you like.";
			text.setText(str);
			pngButton.setSelected(true);
		}

		lastSetMembers = System.currentTimeMillis();
		writeImage();
	}
	long lastSetMembers = 0;

	JPGEncoder jpgEncoder = new JPGEncoder();

	protected void writeImage() {
		// Returns the previous render to the image pool before making a new one.
		if (bi != null)
			ImageUtilities.checkinImage(bi);
		Color background = well.getColor();
		if (pngButton.isSelected())// PNG keeps transparency, so no background.
			background = null;
		// JPEG is rendered over the well color because it has no alpha channel.
		bi = MiscAWT.paint(m, background, false, false, true);

		Dimension d = new Dimension(bi.getWidth(), bi.getHeight());
		boolean fit = false;
		// The preview is capped at 500 pixels per side, plus 30 for the border, so an 800 x 300
		// render asks for 530 x 330.
		if (d.width > 500) {
			fit = true;
			d.width = 500;
		}
		if (d.height > 500) {
			fit = true;
			d.height = 500;
		}
		d.width += 30;// for border, fitted in scrollpane
		d.height += 30;
		imagePanel.setPreferredSize(d);
		imagePanel.setZoom("ZOOM TO 100");

		try {
			if (pngButton.isSelected()) {
				imagePanel.setImage(bi);

				// PNG bytes go to FakeOutputStream only to count their length; saveChanges encodes
				// again, so data is cleared.
				FakeOutputStream out = new FakeOutputStream();
				PngImageToolkit.exportPNG(bi, out, true);
				out.close();
				data = null;

				long length = out.getLength();
				sizeLabel.setText("File Size: "+describeSize(length));
			}
			else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				// Encode as JPEG with Jimi at the chosen quality
				int qualityInt = quality.getValue();
				JimiWriter writer = Jimi.createJimiWriter("image/jpeg", out);
				JPGOptions options = new JPGOptions();
				options.setQuality(qualityInt);
				writer.setOptions(options);
				writer.setSource(bi);
				writer.putImage(out);
				out.close();
				data = out.toByteArray();
				// Previews the decoded JPEG, so compression artifacts at the chosen quality are
				// visible.
				imagePanel.setImage(ImageUtilities.createBufferedImage(data, "jpeg"));

				long length = data.length;
				sizeLabel.setText("File Size: "+describeSize(length));
			}
		}
		catch (Exception e) {
			// On any encoding failure the raw render is shown and the size is reported as unknown.
			e.printStackTrace();
			sizeLabel.setText("Unknown File Size: Error Occurred");
			imagePanel.setImage(bi);
		}
	}

	protected String describeSize(long size) {
		// Values above 1024 KB switch to MB: 3,145,728 bytes is 3072 KB, shown as 3.0 MB, while
		// 1,536 bytes is shown as 1.5 KB.
		float k = (size / 1024F);
		if (k > 1024) {
			float m = (size / 1024F / 1024F);
			return describeSize(m)+" MB";
		}
		return describeSize(k)+" KB";
	}

	protected String describeSize(float f) {
		// Rounds to one decimal by scaling, adding 0.5 and truncating: 2.46 becomes 25 tenths,
		// shown as 2.5.
		int i = (int)(f*10 + 0.5f);
		f = i;
		f /= 10;
		return Float.toString(f);
	}
}
