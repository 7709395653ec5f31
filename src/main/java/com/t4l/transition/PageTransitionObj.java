package com.t4l.transition;

/**
 * A page transition as the program plays it: the transition, its option and its duration in
 * milliseconds.
 */
public class PageTransitionObj {
	public Transition t;
	public TransitionOption o;
	public int d;

	public PageTransitionObj(Transition t, TransitionOption o, int d) {
		this.t = t;
		this.o = o;
		this.d = d;
	}
}
