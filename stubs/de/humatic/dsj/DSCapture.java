/*
 * Plain stand-in for DirectShow for Java's DSCapture, a capture graph. There are no capture
 * devices here: queryDevices finds none. A capture keeps its devices and file and, when
 * stopped, writes the time it recorded as a stand-in movie file without frames.
 */
package de.humatic.dsj;

import java.beans.PropertyChangeListener;

public class DSCapture extends JavaSourceGraph {
	DSFilterInfo videoDevice, audioDevice;
	long recordStart = -1;

	public DSCapture(int flags, DSFilterInfo videoDevice, boolean preview, DSFilterInfo audioDevice,
			PropertyChangeListener listener) {
		super(flags, 1, 1, 1, null, null, listener);
		this.videoDevice = videoDevice;
		this.audioDevice = audioDevice;
		written = true;
	}

	/** The video devices (group 0) and the audio devices (group 1): none. */
	public static DSFilterInfo[][] queryDevices() {
		return new DSFilterInfo[][] { new DSFilterInfo[0], new DSFilterInfo[0] };
	}

	public void setCaptureFile(String path, DSFilterInfo videoEncoder, DSFilterInfo audioEncoder, boolean overwrite) {
		this.path = path;
		written = false;
	}

	public void record() {
		recordStart = System.currentTimeMillis();
	}

	public void stop() {
		if (recordStart >= 0)
			duration = (int) (System.currentTimeMillis() - recordStart);
		recordStart = -1;
		if (path != null)
			super.stop();
	}
}
