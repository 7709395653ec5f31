/*
 * Plain stand-in for QuickTime for Java's SGSoundChannel, a sound input channel of a
 * SequenceGrabber. There is no sound input device here: making a channel fails, so the callers
 * take their path for a machine that cannot record through QuickTime.
 */
package quicktime.std.sg;

import quicktime.QTObject;
import quicktime.std.StdQTException;

public class SGSoundChannel extends QTObject {
	/** QuickTime's error when no component of the kind needed is found. */
	static final int NO_DEVICE = -9405;

	SequenceGrabber grabber;
	int usage;
	int chunkSize;

	public SGSoundChannel(SequenceGrabber grabber) throws StdQTException {
		throw new StdQTException(NO_DEVICE, "No sound input device");
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public int getRecordChunkSize() {
		return chunkSize;
	}

	/** Would show the device's settings; there is no device. */
	public void settingsDialog() throws StdQTException {
		throw new StdQTException(NO_DEVICE, "No sound input device");
	}
}
