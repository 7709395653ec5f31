/*
 * Plain stand-in for QuickTime for Java's QTJComponent: a Swing component that shows
 * QuickTime content.
 */
package quicktime.app.view;

import javax.swing.JComponent;

public interface QTJComponent {
	public JComponent asJComponent();
}
