package com.t4l.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

import java.io.IOException;

import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

/**
 * Adds the sound of audio entries to a QuickTime movie: each sound or music track of an entry's
 * file becomes a track of the movie, starting at the entry's start time and lasting its duration.
 */
public class QTSoundData {

	/**
	 * Adds every entry of the track whose data type is dataType ("sound" or "music"), or every
	 * entry when dataType is null.
	 */
	public static void addAudioTrackToMovie(AudioTrack track, Movie movie,
			boolean allowLooping, String dataType) throws QTException, IOException {
		for (int i = 0; i < track.getAudioEntryCount(); i++) {
			addAudioEntryToMovie(track.getAudioEntry(i), movie, allowLooping, dataType);
		}
	}

	/**
	 * An entry lasting longer than its file repeats the file when allowLooping is true and the
	 * entry loops; otherwise the file plays once.
	 */
	public static void addAudioEntryToMovie(AudioEntry entry, Movie movie,
			boolean allowLooping, String dataType) throws QTException, IOException {
		if (dataType != null && !dataType.equalsIgnoreCase(entry.getDataType()))
			return;
		Movie source = MiscQT.readMovie(entry.getFile());
		int scale = movie.getTimeScale();
		int sourceScale = source.getTimeScale();
		int start = (int) Math.round(entry.getStartTime() * scale);
		int end = start + (int) Math.round(entry.getDuration() * scale);
		for (int i = 1; i <= source.getTrackCount(); i++) {
			Track sourceTrack = source.getTrack(i);
			Media sourceMedia = sourceTrack.getMedia();
			if (!(sourceMedia instanceof SoundMedia || sourceMedia instanceof MusicMedia))
				continue;
			int length = sourceTrack.getDuration();
			if (length <= 0)
				continue;
			Track track = movie.addTrack(0, 0, entry.getVolume());
			if (sourceMedia instanceof MusicMedia)
				new MusicMedia(track, sourceMedia.getTimeScale());
			else
				new SoundMedia(track, sourceMedia.getTimeScale());
			int t = start;
			while (t < end) {
				// the part of the file that still fits, in the source's time scale
				int piece = (int) Math.min(length, (long) (end - t) * sourceScale / scale);
				if (piece <= 0)
					break;
				sourceTrack.insertSegment(track, 0, piece, t);
				int step = (int) ((long) piece * scale / sourceScale);
				if (!allowLooping || !entry.isLooping() || step <= 0)
					break;
				t += step;
			}
		}
	}
}
