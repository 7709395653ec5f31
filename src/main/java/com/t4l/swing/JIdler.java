/*
 * Small animated busy indicator of two arrowheads with arcs circling a 16x16 area. One shared
 * Swing timer repaints every running instance every 100 ms and stops once none is running, and
 * each paint advances the rotation angle. Instances are held through weak references, so
 * registering one does not keep it alive.
 */
package com.t4l.swing;

import com.t4l.util.WeakReferenceKey;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Timer;

public class JIdler extends JPanel {
	/**
	 * Entries are WeakReferenceKey wrappers; cleared ones are pruned by the timer and by the
	 * constructor.
	 */
	private static Vector idlers = new Vector();
	private static Timer timer = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			boolean repainted = false;
			// The same lock as the constructor, since both change the list.
			synchronized (idlers) {
				for (int a = 0; a < idlers.size(); a++) {
					JIdler t = (JIdler)((WeakReferenceKey)idlers.get(a)).get();
					if (t == null) {
						// Moves the index back after a removal so that the next entry is not
						// skipped.
						idlers.remove(a--);
						continue;
					}
					if (!t.isRunning())
						continue;
					repainted = true;
					t.repaint();
				}
			}
			// Stops the timer when nothing is running; start() starts it again.
			if (!repainted)
				timer.stop();
		}
	});
	private boolean scaling = false;
	/**
	 * Nesting counter: two start() calls need two stop() calls, so start, start, stop still leaves
	 * it running. stopAll sets it to zero.
	 */
	private int running = 0;
	public boolean isRunning() {
		return running > 0;
	}
	public void start() {
		running++;
		if (!timer.isRunning())
			timer.start();
	}
	public void stop() {
		if (running == 0)
			return;
		running--;
		// The final repaint clears the drawing, because paint draws nothing when not running.
		if (running == 0)
			repaint();
	}
	public void stopAll() {
		running = 0;
		repaint();
	}
	public JIdler() {
		setOpaque(false);
        setForeground(Color.black);
		Dimension d = new Dimension(16, 16);
		setMinimumSize(d);
		setPreferredSize(d);
		synchronized (idlers) {
			// Walks backward so that removals do not shift entries still to be checked.
			for (int a = idlers.size() - 1; a >= 0; a--) {
				if (((WeakReferenceKey)idlers.get(a)).get() == null)
					idlers.remove(a);
			}
			idlers.add(new WeakReferenceKey(this));
		}
	}
	public boolean isScaling() {
		return scaling;
	}
	public void setScaling(boolean enabled) {
		this.scaling = enabled;
	}

	/**
	 * Rotation angle in radians, advanced by 0.1 on each painted frame.
	 */
	float f = 0;
	/**
	 * Triangle arrowhead given as x,y pairs in the 16x16 design space.
	 */
	float [] src ={
		8, 0,
		8, 6,
		11, 3
	};
	int[] x = new int[src.length/2];
	int[] y = new int[src.length/2];
	float [] dst = new float [src.length];
	AffineTransform t = new AffineTransform();
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if (running > 0) {
			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			f += 0.1;
			float center = 8f;
			g.setColor(getForeground());
			AffineTransform old = g.getTransform();
			t.setTransform(old);
			int s = 16;
			// Scales down to the smaller side when asked to or when the panel is under 16 px, and
			// centres the square; a 10x20 panel gives s=10, a translation of (0,5) and a scale of
			// 0.625.
			boolean scale = scaling || (getWidth()<s) || (getHeight()<s);
			if (scale)
				s = Math.min(getWidth(), getHeight());
			t.translate((getWidth()-s)/2, (getHeight()-s)/2);
			if (scale)
				t.scale(s/16f, s/16f);
			g.setTransform(t);
			// t has been applied as the device transform; from here it is reused only to rotate
			// the points.
			t.setToIdentity();
			// This arrowhead is rotated half a turn past the second one, and each is paired with a
			// 140-degree arc offset by 180 degrees.
			t.concatenate(AffineTransform.getRotateInstance(f+Math.PI, center, center));
			t.transform(src, 0, dst, 0, src.length/2);
			for (int a = 0; a < dst.length/2; a++) {
				x[a] = (int) (dst[2*a]+0.5f);
				y[a] = (int) (dst[2*a+1]+0.5f);
			}
			g.fillPolygon(x,y,x.length);
			int a = (int) (110+f*180/Math.PI+0.5);
			g.drawArc(3,3,10,10, 360-a, 140);

			t.setToIdentity();
			t.concatenate(AffineTransform.getRotateInstance(f, center, center));
			t.transform(src, 0, dst, 0, src.length/2);
			for (int i = 0; i < dst.length/2; i++) {
				x[i] = (int) (dst[2*i]+0.5f);
				y[i] = (int) (dst[2*i+1]+0.5f);
			}
			g.fillPolygon(x, y, x.length);
			a = (int) (290+f*180/Math.PI+0.5);
			g.drawArc(3,3,10,10, 360-a, 140);

			g.setTransform(old);

			// Keeps f within roughly -π to π so that it does not grow without bound.
			if (f > Math.PI)
				f -= 2*Math.PI;
		}
    }
}
