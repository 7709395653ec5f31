package com.t4l.action;

/**
 * A hook that is run after an action is done or undone.
 */
public interface ActionHook {
	public void run(Action action);
}
