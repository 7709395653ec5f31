/*
 * Plain stand-in for QuickTime for Java's TaskAllMovies: a task that gives every playing movie
 * time to work, every 50 ms, while a movie is registered.
 */
package quicktime.app.time;

import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

public class TaskAllMovies {
	private static Thread task;
	private static int movies;

	public static synchronized void addMovieAndStart() {
		movies++;
		if (task != null)
			return;
		task = new Thread("TaskAllMovies") {
			public void run() {
				while (true) {
					try {
						Movie.taskAll(0);
						Thread.sleep(50);
					} catch (StdQTException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		task.setDaemon(true);
		task.start();
	}

	public static synchronized void removeMovie() {
		if (movies > 0 && --movies == 0 && task != null) {
			task.interrupt();
			task = null;
		}
	}
}
