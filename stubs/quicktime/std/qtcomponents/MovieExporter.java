/*
 * Plain stand-in for QuickTime for Java's MovieExporter: exports a movie to a file of its type.
 * It keeps the settings it is given; a movie it exports is stored as a stand-in movie file of
 * the exported segment. QuickTime's settings dialog is not here, so it reports a cancel.
 */
package quicktime.std.qtcomponents;

import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;

public class MovieExporter extends Component {
	/** 'spit', the type of exporter components. */
	static final int EXPORTER = 0x73706974;

	AtomContainer settings = new AtomContainer();
	MovieProgress progress;

	public MovieExporter(int fileType) throws StdQTException {
		super(EXPORTER, fileType);
	}

	public MovieExporter(Component component) throws StdQTException {
		super(EXPORTER, component.getDescription().subType);
	}

	public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException {
		return AtomContainer.fromQTHandle(new quicktime.util.QTHandle(settings.getBytes()));
	}

	public void setExportSettingsFromAtomContainer(AtomContainer settings) throws StdQTException {
		this.settings = AtomContainer.fromQTHandle(new quicktime.util.QTHandle(settings.getBytes()));
	}

	/** Would let the user change the settings; without the dialog it returns true, cancelled. */
	public boolean doUserDialog(Movie movie, Track track, int start, int duration) throws StdQTException {
		return true;
	}

	public void setProgressProc(MovieProgress progress) throws StdQTException {
		this.progress = progress;
	}

	/** Whether the movie can be exported: it can when it has any length. */
	public boolean validate(Movie movie, Track track) throws StdQTException {
		return movie != null && movie.getDuration() > 0;
	}

	/** Writes duration of the movie from start to file. */
	public void toFile(QTFile file, Movie movie, Track track, int start, int duration) throws StdQTException {
		if (start < 0 || duration < 0 || start + duration > movie.getDuration())
			throw new StdQTException(-50, "Segment outside the movie");
		Movie out = Movie.createMovieFile(file, 0, 0);
		if (progress != null)
			progress.execute(movie, 0, 0, 0f);
		movie.insertSegment(out, start, duration, 0);
		out.flatten(0, file, 0, -1, 0, -1, file.getName());
		if (progress != null)
			progress.execute(movie, 2, 0, 1f);
	}
}
