package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.doc.Assignable;
import com.t4l.error.ErrorManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JTimeline;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Children are AudioEntry objects kept in start-time order with no overlaps; addAudioEntry inserts
 * by position, and getDuration relies on the last child ending latest.
 */
public class AudioTrack extends DocumentNode implements Assignable, MutableTimelineTrack, Serializable
{
	private static final long serialVersionUID = -320335927967490725L;

	/*
	 * Does not identify the startTime
	 */
	public double getDurationOfChild(int index) {
		// Every child is assumed to be an AudioEntry; any other child type fails here with a
		// ClassCastException.
		AudioEntry e = (AudioEntry)getChildAt(index);
		return e.getDuration();
	}
	
	/*
	 * Determines and returns the startTime of the object at index, indicated in seconds
	 * as a double.
	 */
	public double getStartTimeOfChild(int index) {
		AudioEntry e = (AudioEntry)getChildAt(index);
		return e.getStartTime();
	}
	
	public AudioTrack() {
		
	}
	
	/**
	 * A child that is not of type "audio" aborts the whole load, but an audio child whose
	 * construction fails is only logged and left out.
	 */
	public AudioTrack(XMLTag tag, Hashtable resources, boolean printErrors, FeedbackMonitor pm) {
		loadKeys(tag, resources);
		Vector kiddos = new Vector();
		if (pm != null) {
			if (!pm.isIndeterminate()) {
				int k = XMLTag.getOffsetFromRoot(tag);
				// Progress is only moved forward while the tag offset is still below the monitor's
				// maximum.
				if (k < pm.getMaximum()) {
					pm.setProgress(k);
				}
			}
		}
		for (int a = 0; a < tag.getTagCount(); a++) {
			if (pm != null) {
				if (pm.isCancelled()) {
					// Cancellation is checked before each tag, so a large track can be abandoned
					// part way through.
					throw new UserCancelledException();
				}
			}
			XMLTag t = tag.getTag(a);
			if (t.getName().toLowerCase().equals("child")) {
				String type = t.getTag("type").getValue();
				if (!type.equalsIgnoreCase("audio")) {
					throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type + "\"");
				}
				try {
					kiddos.add(new AudioEntry(t, resources, pm));
				}
				catch (Exception e) {
					if (printErrors) {
						e.printStackTrace();
					}
					else{
						//Backup to the commandline
						System.err.println("The following error occurred while trying to construct a child for a VisualCanvas.\nIt was not shown directly to the user:");
						ErrorManager.println(e);
					}
				}
			}
		}	
		// Children are attached in one step after parsing, so a cancelled or failed load leaves
		// this track with no children.
		this.addAll(-1, kiddos);
		if (pm != null) {
			if (pm.isCancelled()) {
				throw new UserCancelledException();
			}
		}
	}
	
	public AudioTrack(StaxDocumentReader docReader, Hashtable resources, FeedbackMonitor pm) {
		loadKeys(docReader, resources);
		Vector kiddos = new Vector();
		if (pm != null) {
			if (!pm.isIndeterminate()) {
				int k = docReader.currentPosition();
				if (k < pm.getMaximum()) {
					pm.setProgress(k);
				}
			}
		}
		try {
			boolean childNode = false;//are we nested within a child tag
			while (docReader.hasNext()) {
				XMLEvent e = docReader.peek();
				if (e.isEndElement()) {
					EndElement ee = e.asEndElement();
					// An end "child" tag seen while not inside an audio child closes this track;
					// it is only peeked, so the caller still consumes it.
					if (!childNode && ee.getName().getLocalPart().equals("child")) {
						break;
					}
				}
				// The end tag must be tested before consuming, otherwise the closing tag of this
				// track would be read over.
				e = docReader.nextEvent();
				//must first test for endElement before test for child tag in order to avoid 'reading over' the end tag
				if (e.isStartElement()) {
					StartElement se = e.asStartElement();

					if (se.getName().getLocalPart().equals("child")) {
						String type = "unknown";
						Attribute type_attribute = se.getAttributeByName(QName.valueOf("type"));
						if (type_attribute != null) {
							type = type_attribute.getValue();
						}
						if (type.equals("audio")) {
							childNode = true;
							VisualMember m = VisualMember.createVisualMember(docReader, resources, null);
							kiddos.add(m);
							if (m instanceof VisualImage) {
								((VisualImage)m).resampleCachedPreview(true);
							}
						}
						else
							throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type + "\"");
					}
				}
				else if (e.isEndElement()) {
					EndElement se = e.asEndElement();

					if (se.getName().getLocalPart().equals("child")) {
						childNode = false;
					}
				}
			}
		}
		catch (XMLStreamException e) {
			// A stream error keeps whatever entries were read before it.
			e.printStackTrace();
		}
		this.addAll(-1, kiddos);
		if (pm != null) {
			if (pm.isCancelled()) {
				throw new UserCancelledException();
			}
		}
	}

	public boolean getAllowsChildren() {
		return true;
	}
	
	public void assign(Object obj) {
		assign(obj, true);
	}
	
	/**
	 * With cloneChildren the source track is left untouched; without it, its entries are moved out
	 * of the source and into this track.
	 */
	public void assign(Object obj, boolean cloneChildren) throws IllegalArgumentException {
		if (obj instanceof AudioTrack) {
			AudioTrack track = (AudioTrack)obj;
			DocumentNode[] array = new DocumentNode[track.getChildCount()];
			for (int a = 0; a < array.length; a++) {
				if (cloneChildren) {
					AudioEntry entry = (AudioEntry)track.getChildAt(a);
					entry = (AudioEntry)entry.cloneNode();
					array[a] = entry;
				}
				else {
					AudioEntry entry = (AudioEntry)track.getChildAt(a);
					array[a] = entry;
				}
			}
			// Entries are detached only after all are collected, since removing while indexing
			// would shift the source's child indices.
			if (!cloneChildren) {
				for (int a = 0; a < array.length; a++) {
					((AudioEntry)array[a]).removeFromParent();
				}
			}
			this.replaceAll(array, array.length);
		}
		else
			throw new IllegalArgumentException("Argument must be an AudioTrack.");
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.swing.timeline.MutableTimelineTrack#getXMLObjectType()
	 */
	public String getXMLObjectType() {
		return "audiotrack";
	}

	
	public AudioTrack(AudioTrack original) {
		assign(original);
	}
	
	public DocumentNode cloneNode() {
		return new AudioTrack(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
	
	public AudioEntry getAudioEntry(int a)
	{
		// Only the upper bound is checked; an index past the end gives null.
		if (a > getChildCount() - 1) {
			return null;
		}
		else {
			return (AudioEntry)getChildAt(a);
		}
	}
	
	public int getAudioEntryCount()
	{
		return getChildCount();
	}
	
	/**
	 * End of the last child, e.g. a last entry starting at 4.0 with duration 2.5 gives 6.5.
	 */
	public double getDuration() {
		int i = getChildCount() - 1;
		if (i == -1)
			return 0;
		else
			return getDurationOfChild(i) + getStartTimeOfChild(i);
	}
	
	/**
	 * Given a time, postioned on the 1000th of a second, determines if there
	 * is an entry playing at that time in this AudioTrack.
	 * @param t	A double representing time INDICATED IN SECONDS.
	 * @return	The <code>AudioEntry</code> that is 'alive' at time <code>t</code>,
	 * 			or <CODE>null</CODE> if no such entry exists.
	 */
	public AudioEntry getAudioEntryAtTime(double t)
	{
		for (int a = 0; a < getChildCount(); a++) {
			AudioEntry e = (AudioEntry)getChildAt(a);
			// The start is inclusive and the end exclusive: an entry from 2 to 5 is found at t=2 but not at t=5.
			if (e.getStartTime() <= t && t < e.getStartTime() + e.getDuration()) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Adds an audio entry with a startTime of insertionPoint.
	 * If entry is already in this track, it is moved to the new startTime.
	 */
	public void addAudioEntry(AudioEntry audio, double insertionPoint) {
		if (audio == null) {
			throw new NullPointerException("No AudioEntry provided.");
		}
		// Only the insertion point is checked here; an overlap further along is handled by
		// trimming below.
		AudioEntry e = getAudioEntryAtTime(insertionPoint);
		if (e != null && e != audio) {
			throw new IllegalArgumentException("There is already an entry playing at this time.");
		}
		// The entry is taken out first so it does not count itself when the insertion index is
		// computed.
		if (this.getIndex(audio) != -1) {
			this.remove(audio);
		}
		audio.setStartTime(insertionPoint);
		int insertionIndex = 0;
		AudioEntry hit = null;
		int size = getChildCount();
		for (int a = 0; a < size; a++) {
			AudioEntry t = (AudioEntry)getChildAt(a);
			// The new index follows the last entry ending at or before the insertion point;
			// with entries 0-2 and 3-5, inserting at 6 gives index 2.
			if (t.getStartTime() + t.getDuration() <= insertionPoint) {
				hit = t;
				insertionIndex = a + 1;
			}
		}
		if (insertionIndex < size) {
			AudioEntry nextGuy = (AudioEntry)getChildAt(insertionIndex);
			// The duration is cut to end where the next entry starts; next at 8, inserting at 6
			// with duration 4 leaves 2.
			double maxSpace = nextGuy.getStartTime() - insertionPoint;
			if (maxSpace < audio.getDuration()) {
				audio.setDuration(maxSpace);
			}
		}
		this.insert(audio, insertionIndex);
		// Appends if insert did not attach the entry.
		if (this.getIndex(audio) == -1) {
			this.add(audio);
		}
	}

	/**
	 * Adds an audio entry to the end of the currently existing audio
	 * to this AudioTrack.
	 */
	public void addAudioEntry(AudioEntry audio) {
		addAudioEntry(audio, getDuration());
	}
	
	/*
	 * Pushes the audio entry's play method off, so as to make the play() method in AudioTrack more modular.
	 */
	public void play() {
		play(System.currentTimeMillis());
	}
	
	/**
	 * The time of the last stop(); a play thread started before it stops starting entries.
	 */
	private volatile long stopLastCalledAt = System.currentTimeMillis();
	/**
	 * Orders entries by ascending start time; equal start times compare as 0.
	 */
	private static final Comparator startTimeComparator = new Comparator() {
		public int compare(Object arg0, Object arg1) {//-1 if less than, 0 if equal, 1 if greater than
			AudioEntry e0 = (AudioEntry)arg0;
			AudioEntry e1 = (AudioEntry)arg1;
			if (e0.getStartTime() < e1.getStartTime()) {
				return -1;
			}
			else if (e0.getStartTime() > e1.getStartTime()) {
				return 1;
			}
			else
				return 0;
		}
	};

	public void play(final long startTime) {
		if (getChildCount() == 0) {
			return;
		}
		// Clips are queued on the calling thread before playback starts.
		long s = System.currentTimeMillis();

		//Read and cache the audio disk image
		for (int a = 0; a < this.getAudioEntryCount(); a++) {
			AudioUtilities.queueClip(getAudioEntry(a));
		}
		long queuetime = System.currentTimeMillis() - s;
		System.out.println("Queuing Audio: " + queuetime + "ms");
		
		//play the audio; use a thread here as we do not want the timeline's updater
		//to get stuck
		final long stopSeenAtStart = stopLastCalledAt;
		Thread playThread = new Thread("Playing Thread") {
			public void run() {
				long startedAtTime = System.currentTimeMillis();
				Object[] array = getChildArray();
				Arrays.sort(array, startTimeComparator);
				// Playing halts once stop() has been called after play() began.
				for (int a = 0; a < array.length && stopLastCalledAt == stopSeenAtStart; a++) {
					AudioEntry entry = (AudioEntry)array[a];
					// Every entry receives the same startTime passed to play.
					entry.play(true, startTime);
				}
			}
		};
		playThread.start();
	}
	/*
	 * Pushes the audio entry's stop method off, so as to make the stop() method in AudioTrack more modular.
	 */
	public void stop() {
		// Set before stopping entries so a running play thread starts no further entries.
		stopLastCalledAt = Math.max(System.currentTimeMillis(), stopLastCalledAt + 1);
		for (int a = 0; a < this.getAudioEntryCount(); a++) {
			getAudioEntry(a).stop();
		}
		AudioUtilities.clearQueues();
	}
	
	/**
	 * Looks through all audio entries in this AudioTrack to see if there is an
	 * AudioEntry with the DataType <code>type</code>. This method is case insensitive.
	 * @param type	A String representing the dataType property to compare to
	 * 					each AudioEntry dataType.
	 * @return			<CODE>true</CODE> if there exists at least one AudioEntry
	 * 					with the data type <code>type</code>; <CODE>false</CODE>
	 * 					if no such AudioEntry can be found.
	 * @see com.t4l.audio.AudioEntry#getDataType
	 * @see com.t4l.audio.AudioEntry#setDataType
	 */
	public boolean containsDataType(String type) {
		for (int a = 0; a < getAudioEntryCount(); a++) {
			String s = getAudioEntry(a).getDataType();
			if (s.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Touching counts as a conflict: an entry ending at 2 conflicts with an insertion at 2, but
	 * not with one at 2.001. The entry being moved is ignored.
	 */
	private boolean isConflict(AudioEntry audio, double insertionPoint, double insertionDuration) {
		AudioEntry t = null;
		boolean invalid = false;
		for (int a = 0; a < getChildCount(); a++) {
			t = (AudioEntry)getChildAt(a);
			if (t == audio) {
				//this entry is the one being proofed - do nothing
			}
			else if (t.getStartTime() + t.getDuration() < insertionPoint) {
				//t is left of the audio object
			}
			else if (insertionPoint + insertionDuration < t.getStartTime()) {
				//t is right of the audio object
			}
			else {
				invalid = true;
			}
		}
		return invalid;
	}
	
	/**
	 * Specifies that the entry at index must have the following startTime and duration
	 * @param entryIndex	The index of the entry whose values are to be set
	 * @param newStartTime	A double (not nec. to the millisecond) representing the new time the audio entry will start 'living'
	 * @param newDuration	A double (not nec. to the millisecond) representing the new duration to set on the entry
	 * @return				A boolean which, if true, indicates that the values were set successfully and if false,
	 * 						indicates that the values were NOT able to be set (nothing happened
	 */
	public boolean setTime(int entryIndex, double newStartTime, double newDuration) {
		if (entryIndex < 0 || entryIndex >= this.getChildCount())
			throw new IllegalArgumentException("There is no entry with the index " + entryIndex);
		
		AudioEntry e = (AudioEntry)getChildAt(entryIndex);
		// A negative duration is turned into a forward span; start 5 with duration -2 becomes
		// start 3, duration 2.
		double t1 = Math.min(newStartTime, newStartTime + newDuration);
		double t2 = Math.max(newStartTime, newStartTime + newDuration);
		t2 = t2 - t1;
		
		if (JTimeline.proofInsertion(this, e, t1, t2)) {
			// The duration is zeroed first so the entry never holds the new start together with
			// its old length.
			e.setDuration(0);
			e.setStartTime(t1);
			e.setDuration(t2);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * The AudioEntry must be inserted at the same time that its duration is set.
	 * @throws Exception if the new times overlap another entry in this track
	 */
	public void setAudioEntry(AudioEntry entry, double newStartTime, double newDuration, boolean newLooping) throws Exception {
		// An entry already in this track is updated in place only if the new span clashes with no
		// other entry.
		if (this.getIndex(entry) != -1) {
			if (!isConflict(entry, newStartTime, newDuration)) {
				entry.setDuration(newDuration);
				entry.setLooping(newLooping);
				entry.setStartTime(newStartTime);
			}
			else {
				throw new Exception("Illegal attempt to insert an audio entry in an audio track.");
			}
		}
		else {
			addAudioEntry(entry, newStartTime);
			// After addAudioEntry the entry is a child, so this call takes the first branch and
			// replaces any trimmed duration after a conflict check.
			setAudioEntry(entry, newStartTime, newDuration, newLooping);
		}
	}
	
	public void removeAudioEntry(AudioEntry entry)
	{
		this.remove(entry);
	}
}
