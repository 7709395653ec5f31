package com.t4l.swing;

/**
 * Told by a ResourceLabel about the rendering of its preview in the background.
 */
public interface RendererCallback {
	/**
	 * @return whether the label should still be rendered, for example because it is visible.
	 */
	public boolean isRenderable(ResourceLabel label);

	/**
	 * The label's preview has been rendered.
	 */
	public void update(ResourceLabel label);
}
