package com.t4l.visual;

import java.awt.Component;

/**
 * A member that shows a native component (a browser or a plug-in) while the canvas plays. The
 * canvas panel places the component over the member's bounds in PLAYBACK_MODE and disposes of it
 * when playback ends; otherwise the member paints a preview of itself.
 */
public abstract class HeavyweightVisualMember extends VisualMember {

	private static final long serialVersionUID = 1L;

	/**
	 * @param create whether the component is made if there is none yet.
	 * @return the component, or null if there is none (or none can be made here).
	 */
	public abstract Component getHeavyweightComponent(boolean create);

	/** Lets go of the component; the next getHeavyweightComponent(true) makes a new one. */
	public abstract void disposeHeavyweightComponent();
}
