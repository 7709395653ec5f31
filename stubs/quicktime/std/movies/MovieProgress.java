/*
 * Plain stand-in for QuickTime for Java's MovieProgress: told how far a long movie operation
 * has come.
 */
package quicktime.std.movies;

public interface MovieProgress {
	public int execute(Movie movie, int message, int operation, float percentDone);
}
