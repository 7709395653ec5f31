/*
 * Plain stand-in for QuickTime for Java's Atom: the place of an atom in an AtomContainer. Atom 0
 * is the container itself.
 */
package quicktime.std.movies;

public class Atom {
	int offset;

	public Atom(int offset) {
		this.offset = offset;
	}
}
