/*
 * Turns a QuickTime VR object into a sequence of movie frames by panning it. getInterestingTimes
 * first opens a modal dialog, which is built once and then reused. The dialog's OK button copies
 * the frame rate, starting angle, loop duration, loop count and direction into the adjuster's
 * fields and saves most of them to roaming preferences. Cancel makes the dialog's show throw
 * UserCancelledException. getInterestingTimes then lists sample times spaced at the chosen frame
 * rate, and adjustMovie maps each time to a pan angle from whatever those fields hold, then
 * redraws the movie.
 */
package com.obberex.qt;

import com.t4l.UserCancelledException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMovieAdjuster;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.vr.QTVRInstance;

public class QTVRAdjuster implements QTMovieAdjuster {
	
	QTVRInstance qtvr;
	/**
	 * Pan direction sign: the OK handler sets it to -1 when Right is chosen and to 1 otherwise.
	 */
	int multiplier = 1;
	VRDialog dialog = null;
	
	float startingAngle = 0;
	int loopCount = 1;
	int fps = 24;
	/**
	 * Held in seconds, since the OK handler stores 60 times the slider's value in minutes.
	 */
	float period = 60;	// period of one loop
	
	public QTVRAdjuster(QTVRInstance qtvr) {
		this.qtvr = qtvr;
	}

	/** This returns the interesting times for the specified time_scale and max_time_value. */
	public List getInterestingTimes(int time_scale, int max_time_value) {
		doDialog(null);
		Vector v = new Vector();
		// Runs the modal dialog first so the fields read below hold the user's choices. The count
		// is fps * loops * seconds per loop, e.g. 24 fps, 2 loops and a 120-second period give
		// 24*2*120 = 5760 times.
		for(int i = 0; i<fps*this.loopCount*period; i++) {
			// Converts frame i to movie time units with rounding: at time_scale 600 and 24 fps,
			// frame 1 gives 600/24 + 0.5 = 25.5, which truncates to 25.
			int value = (int)((float)i*time_scale/(float)fps+0.5f);
			v.add(new Integer(value));
		}
		return v;
	}

	public void adjustMovie(MovieController controller, Movie movie, int time_value, int max_time_value, int time_scale) throws Exception {
		float pct = (float)time_value/(float)max_time_value;
		// The angle grows linearly over the whole movie. For example, with time_value 300 of 600,
		// 2 loops and Right chosen (multiplier -1), the angle is 0.5*360*2*-1 = -360, so halfway
		// through the pan is a full turn from startingAngle.
		float angle = pct*360*loopCount*multiplier;
		qtvr.setPanAngle(startingAngle + angle);
		// Redraws the movie so the new pan angle shows in its image.
		movie.update();
	}

	protected void finalize() {
		if(dialog!=null) dialog.dispose(); 
	}
	
	/**
	 * Builds the dialog only on first use, so later calls reuse its controls, its cancelled flag
	 * and the parent given then. Because the dialog is modal, show returns only after OK or Cancel
	 * hides it.
	 */
	public void doDialog(JFrame parent) {
		if(dialog==null) {
			dialog = new VRDialog(parent);
		}
		dialog.show();
	}

	public int getMinimumAlpha() {
		return 255;
	}
	
	
	class VRDialog extends JDialog {
		/**
		 * Overrides setValue to keep fpsLabel in step with the slider. A value equal to the
		 * current one returns early, leaving both the label and the slider unchanged.
		 */
		JSlider fpsSlider = new JSlider(JSlider.HORIZONTAL, 1, 30, 24) {
			public void setValue(int i) {
				if(i==this.getValue()) return;
				if(i==1) {
					fpsLabel.setText("1 Frame Per Second");
				} else {
					fpsLabel.setText(i + " Frames Per Second");
				}
				super.setValue(i);
			}
		} ;
		
		/**
		 * Same pattern as fpsSlider, updating angleLabel.
		 */
		JSlider angleSlider = new JSlider(JSlider.HORIZONTAL, 0, 360, 0) {
			public void setValue(int i) {
				if(i==this.getValue()) return;
				angleLabel.setText(i + " Degrees");
				super.setValue(i);
			}
		} ;
		
		/**
		 * Same pattern, counting whole minutes from 1 to 10 per loop.
		 */
		JSlider periodSlider = new JSlider(JSlider.HORIZONTAL, 1, 10, 1) {
			public void setValue(int i) {
				if(i==this.getValue()) return;
				if(i==1) {
					periodLabel.setText("1 Minute Per Loop");
				} else {
					periodLabel.setText(i + " Minutes Per Loop");
				}
				super.setValue(i);
			}
		} ;
		
		JComboBox loopCount = new JComboBox();
		JRadioButton rightButton = new JRadioButton("Right");
		JRadioButton leftButton = new JRadioButton("Left");
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		
		/**
		 * Set by Cancel and never cleared, so once cancelled, every later show of this dialog
		 * throws.
		 */
		boolean cancelled = false;
		
		JLabel fpsLabel = new JLabel("24 Frames Per Second");
		JLabel angleLabel = new JLabel("0 Degrees");
		JLabel periodLabel = new JLabel("1 Minute Per Loop");
		
		public VRDialog(JFrame parent) {
			super(parent, "QuickTime Object", true);

			JPanel p = new JPanel(new GridBagLayout());
			
			JTextArea area = new JTextArea("The file you are importing is not actually a movie; it is a QuickTime object.  The following controls will import this object like a movie:", 2, 2);
			area.setEditable(false);
			area.setOpaque(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			fpsLabel.setFont(fpsLabel.getFont().deriveFont(12f));
			periodLabel.setFont(fpsLabel.getFont().deriveFont(12f));
			angleLabel.setFont(fpsLabel.getFont().deriveFont(12f));
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.fill = c.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			c.anchor = c.CENTER;
			c.gridwidth=2;
			p.add(area, c);
			c.anchor = c.EAST;
			c.gridwidth=1;
			c.weightx=0;
			c.fill = c.NONE;
			
			c.gridy++;
			JLabel l = new JLabel("Frames Per Second:");
			area.setFont(l.getFont());	//match the font of this label
			p.add(l, c);
			
			// Empty rows in the label column leave room for the value label shown under each
			// slider in column 1.
			c.gridy++;
			
			c.gridy++;
			p.add(new JLabel("Starting Angle:"), c);
			
			c.gridy++;
			
			c.gridy++;
			p.add(new JLabel("Loop Duration:"), c);
			
			c.gridy++;
			
			c.gridy++;
			p.add(new JLabel("Total Loops:"), c);
			
			c.gridy++;
			p.add(new JLabel("Direction:"), c);
			
			// Column 1 restarts at row 1 and fills rows 1 to 8: each slider followed by its value
			// label, then the loop count box and the direction buttons.
			c.gridx=1;
			c.gridy=1;
			c.anchor = c.WEST;
			p.add(fpsSlider, c);
			
			c.gridy++;
			p.add(fpsLabel, c);
			
			c.gridy++;
			p.add(angleSlider, c);
			
			c.gridy++;
			p.add(angleLabel, c);
			
			c.gridy++;
			p.add(periodSlider, c);
			
			c.gridy++;
			p.add(periodLabel, c);
			
			c.gridy++;
			p.add(loopCount, c);
			
			c.gridy++;
			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(leftButton);
			buttonPanel.add(rightButton);
			p.add(buttonPanel, c);
			
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 2;
			c.fill = c.HORIZONTAL;
			c.weightx = 1;
			c.weighty = 0;
			buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			p.add(buttonPanel, c);
			
			Dimension slidersize = new Dimension(100, 20);
			fpsSlider.setMinimumSize(slidersize);
			angleSlider.setMinimumSize(slidersize);
			periodSlider.setMinimumSize(slidersize);
			
			fpsSlider.setPreferredSize(slidersize);
			angleSlider.setPreferredSize(slidersize);
			periodSlider.setPreferredSize(slidersize);
			
			// The items are the strings 1 to 10, which the OK handler parses back into an int.
			for(int a = 0; a<10; a++) loopCount.addItem(""+(a+1));
			
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// The outer loopCount field is shadowed by the combo box of the same name,
						// hence the qualified names. If parsing fails, the previous count is kept.
						QTVRAdjuster.this.loopCount = new Integer(VRDialog.this.loopCount.getSelectedItem().toString()).intValue();
					} catch(Exception err) {}
					
					fps = fpsSlider.getValue();
					
					startingAngle = (float)angleSlider.getValue();
					
					period = (float)(60*periodSlider.getValue());
					
					if(rightButton.isSelected()) {
						multiplier = -1;
					} else {
						multiplier = 1;
					}
					
					//save to prefs
					PreferenceManager.roaming.setBoolean("com.qt.QTVRAdjuster.directionIsRight", rightButton.isSelected());
					// The period is stored in seconds and divided by 60 when the constructor reads
					// it back.
					PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.periodValue", periodSlider.getValue() * 60);
					PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.angleValue", angleSlider.getValue());
					PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.fpsValue", fpsSlider.getValue());
					
					
					hide();
				}
			});
			
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelled = true;
					hide();
				}
			});
			
			ButtonGroup bg = new ButtonGroup();
			bg.add(rightButton);
			bg.add(leftButton);
			
			rightButton.setSelected(true);
			
			this.setContentPane(p);
			okButton.setDefaultCapable(true);
			getRootPane().setDefaultButton(okButton);
			this.setLocationRelativeTo(null);
			
			// Saved preferences override the Right default set above. Calling setValue on the
			// sliders also refreshes their labels through the overrides.
			if(PreferenceManager.roaming.getBoolean("com.qt.QTVRAdjuster.directionIsRight", true)) {
				rightButton.setSelected(true);
			} else {
				leftButton.setSelected(true);
			}
			periodSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.periodValue", 60)/60);
			angleSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.angleValue", 0));
			fpsSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.fpsValue", 24));
			
			pack();
		}
		
		public void show() {
			super.show();
			// Thrown after the modal show returns, so getInterestingTimes stops before building
			// any times.
			if(this.cancelled) throw new UserCancelledException();
		}
	}
}
