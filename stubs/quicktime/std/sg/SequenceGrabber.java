/*
 * Plain stand-in for QuickTime for Java's SequenceGrabber, which records from capture devices
 * into a movie file. It keeps its output file, channels and state; with no capture device
 * here, no channel can be made (see SGSoundChannel), so nothing is ever recorded.
 */
package quicktime.std.sg;

import java.util.Vector;

import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

public class SequenceGrabber extends Component {
	QTFile output;
	int outputFlags;
	Vector channels = new Vector();
	boolean prepared, recording;
	int idleCount;

	public SequenceGrabber() throws StdQTException {
		super(0x62617267, 0);
	}

	public void setDataOutput(QTFile file, int flags) throws StdQTException {
		output = file;
		outputFlags = flags;
	}

	public void prepare(boolean preview, boolean record) throws StdQTException {
		if (record && output == null)
			throw new StdQTException(-50, "No output file");
		prepared = true;
	}

	public void startRecord() throws StdQTException {
		if (channels.isEmpty())
			throw new StdQTException(-9405, "No channel to record");
		recording = true;
	}

	public boolean isRecordMode() {
		return recording;
	}

	/** Gives the grabber time to move the captured data to the output. */
	public void idle() throws StdQTException {
		if (recording)
			idleCount++;
	}

	public void stop() throws StdQTException {
		recording = false;
		prepared = false;
	}

	public void disposeChannel(SGSoundChannel channel) throws StdQTException {
		channels.removeElement(channel);
	}

	public void release() throws StdQTException {
		stop();
		channels.clear();
	}
}
