/*
 * Holds a snapshot of the six drop-shadow settings of a HasDropShadow object and copies them
 * between such objects. The HasDropShadow constructor reads a state from a source, and set writes
 * it back. copyState moves the settings from one source to several destinations without building a
 * state.
 */
package com.t4l.awt;

import java.awt.Color;

public class DropShadowState {
	float transparency;
	float diffusion;
	Color color;
	float angle;
	float displacement;
	boolean active;
	public String toString() {
		return "DropShadowState[transparency=" + transparency + ", diffusion=" + diffusion + ", color=" + color + ", angle=" + angle + ", displacement=" + displacement + "]";
	}
	
	public DropShadowState(DropShadowState copy) {
		this.transparency = copy.transparency;
		this.diffusion = copy.diffusion;
		this.color = copy.color;
		this.angle = copy.angle;
		this.displacement = copy.displacement;
		this.active = copy.active;
	}
	
	public boolean isActive() {return this.active;}
	public float getTransparency() {return transparency;}
	public Color getColor() {return color;}
	public float getDiffusion() {return diffusion;}
	public float getAngle() {return angle;}
	public float getDisplacement() {return displacement;}
	
	public Object clone() {
		return new DropShadowState(this);
	}
	
	public DropShadowState(HasDropShadow source) {
		this.transparency = source.getShadowAlpha();
		this.diffusion = source.getShadowDiffusion();
		this.color = source.getShadowColor();
		this.angle = source.getShadowTheta();
		this.displacement = source.getShadowOffset();
		this.active = source.isShadowActive();
	}
	
	public DropShadowState(float alpha, float diffusion, Color color, float angle, float displacement, boolean active) {
		this.transparency = alpha;
		this.diffusion = diffusion;
		this.color = color;
		this.angle = angle;
		this.displacement = displacement;
		this.active = active;
	}
	
	/**
	 * The four floats are compared within a tolerance of .0001, so 0.5 and 0.50005 match. A
	 * HasDropShadow argument is first snapshotted into a state and compared that way.
	 */
	public boolean equals(Object o) {
		if (o instanceof HasDropShadow)
			return new DropShadowState((HasDropShadow)o).equals(this);
		if (o == this) return true;
		if (!(o instanceof DropShadowState)) return false;
		DropShadowState s = (DropShadowState) o;
		if (Math.abs(s.transparency - transparency) > .0001) return false;
		if (Math.abs(s.diffusion - diffusion) > .0001) return false;
		if (Math.abs(s.displacement - displacement) > .0001) return false;
		if (Math.abs(s.angle - angle) > .0001) return false;
		if (!color.equals(s.color)) return false;
		if (active != s.active) return false;
		return true;
	}
	
	/**
	 * Only color and active are hashed. The float fields are compared with a tolerance, so hashing
	 * them could give different codes to states that equals treats as the same.
	 */
	public int hashCode() {
		int h = (color == null) ? 0 : color.hashCode();
		return 31 * h + (active ? 1 : 0);
	}
	
	/**
	 * All six values are read from the source once, before the loop. Each destination then gets
	 * the same values, even if the source is also one of the destinations.
	 */
	public static void copyState(HasDropShadow source, HasDropShadow[] destinations) {
		float transparency = source.getShadowAlpha();
		float diffusion = source.getShadowDiffusion();
		Color color = source.getShadowColor();
		float angle = source.getShadowTheta();
		float displacement = source.getShadowOffset();
		boolean active = source.isShadowActive();
		for (int a = 0; a < destinations.length; a++) {
			destinations[a].setShadowAlpha(transparency);
			destinations[a].setShadowDiffusion(diffusion);
			destinations[a].setShadowColor(color);
			destinations[a].setShadowTheta(angle);
			destinations[a].setShadowOffset(displacement);
			destinations[a].setShadowActive(active);
		}
	}

	public static void copyState(HasDropShadow source, HasDropShadow destination) {
		copyState(source, new HasDropShadow[] {destination});
	}

	/**
	 * Writes each stored value into the object through its setters; this state is left unchanged.
	 */
	public void set(HasDropShadow object) {
		object.setShadowAlpha(transparency);
		object.setShadowColor(color);
		object.setShadowDiffusion(diffusion);
		object.setShadowTheta(angle);
		object.setShadowOffset(displacement);
		object.setShadowActive(active);
	}
}
