/*
 * Builds a panel laid out in a single GridBagLayout column. It shows only while the owning window
 * reports capture mode. From top to bottom it holds a read-only wrapped text, the capture panel's
 * controls if there are any, a separator, a zoom label, the size toolbar, the settings button and
 * a stretching filler. Every row reuses one constraints object, so changes to fill, insets or
 * weight carry forward until they are reset.
 */
package com.t4l.frames;

import com.t4l.doc.swing.InspectorSheet;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class FRCameraInspectorSheet extends JPanel
	implements InspectorSheet {
	private static final long serialVersionUID = 1L;
	LocalizedTextArea text = new LocalizedTextArea("CAMERA_MODE");
	FRWindow window;

	public FRCameraInspectorSheet(FRWindow frameWindow) {
		super(new GridBagLayout());
		window = frameWindow;
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);
		add(text, c);
		
		
		// A null result skips this row, and every later row then moves up one gridy.
		JPanel captureControls = window.getCapturePanel().getControls();
		
		if (captureControls != null) {
			c.gridy++;
			add(captureControls, c);
		}		
		
		LocalizedLabel zoomText = new LocalizedLabel(Strings.getDefaultStrings(),"CAMERA_MODE_ZOOM");

		JSeparator sep = new JSeparator();
		
		
		c.gridy++;		
		// The separator row uses zero side insets and 10-pixel vertical gaps. The next row
		// restores 5-pixel insets.
		c.insets = new Insets(10, 0, 10, 0);
		
		add(sep, c);
		
		c.gridy++;
		c.insets = new Insets(5, 5, 5, 5);
		c.weighty = 0;
		add(zoomText, c);

		c.gridy++;
		add(window.getCapturePanel().sizeToolbar, c);
		
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		add(window.getCapturePanel().changeSettingsButton, c);
		
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;
		// The filler is the only row with nonzero weighty, so it takes all the spare height and
		// keeps the rows above packed at the top.
		c.weighty = 1;
		
		// empty filler that takes up the remaining vertical space
		JPanel fluff = new JPanel();
		
		add(fluff, c);
		text.setOpaque(false);
		text.setEditable(false);
		
	}

	@Override
	public JComponent getContents() {
		return this;
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public void populateMenu(JMenu menu) {
	}

	@Override
	public boolean shouldShow() {
		// Visibility follows the window's capture mode each time it is queried.
		return window.isCaptureMode();
	}

	@Override
	public void updateLocale(Locale l) {
		Localization.update(this, l, true, "");
	
	}

}
