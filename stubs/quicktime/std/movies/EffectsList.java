/*
 * Plain stand-in for QuickTime for Java's EffectsList: the list of the video effects
 * installed, as an atom container. No QuickTime effects are installed here, so it is empty.
 */
package quicktime.std.movies;

public class EffectsList extends AtomContainer {
	int minSources, maxSources, flags;

	public EffectsList(int minSources, int maxSources, int flags) {
		this.minSources = minSources;
		this.maxSources = maxSources;
		this.flags = flags;
	}
}
