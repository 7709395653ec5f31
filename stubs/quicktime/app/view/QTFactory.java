/*
 * Plain stand-in for QuickTime for Java's QTFactory: makes the component that shows a movie
 * player. No frames are decoded here; the component has the movie's size and shows its time.
 */
package quicktime.app.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class QTFactory {
	public static QTJComponent makeQTJComponent(final MoviePlayer player) throws StdQTException {
		final QDRect r = player.getMovie().getBounds();
		final JComponent c = new JComponent() {
			protected void paintComponent(Graphics g) {
				g.setColor(Color.black);
				g.fillRect(0, 0, getWidth(), getHeight());
				try {
					g.setColor(Color.white);
					g.drawString(player.getTime() + " / " + player.getDuration(), 4, getHeight() - 4);
				} catch (StdQTException e) {
					g.drawString(e.toString(), 4, getHeight() - 4);
				}
			}
		};
		c.setPreferredSize(new Dimension(r.getWidth(), r.getHeight()));
		return new QTJComponent() {
			public JComponent asJComponent() {
				return c;
			}
		};
	}
}
