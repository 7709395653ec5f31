/*
 * Plain stand-in for the JChant speech engine's event interface, implemented by the classes that
 * take the synthesizer's events.
 */
package com.speechkit;

public interface JChantTTSEvents {
	public void hasEvent(Object source, Object event);
}
