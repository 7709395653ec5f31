/*
 * Plain stand-in for QuickTime for Java's ParameterDialog, the effect chooser. QuickTime is not
 * here to show it, so it reports the user as having cancelled.
 */
package quicktime.std.movies;

import quicktime.qd.Pict;
import quicktime.std.StdQTException;

public class ParameterDialog {
	/** QuickTime's error when the user cancels. */
	static final int USER_CANCELED = -128;

	public static AtomContainer showParameterDialog(EffectsList effects, int flags, AtomContainer parameters,
			String title, Pict[] previews) throws StdQTException {
		throw new StdQTException(USER_CANCELED, "No effect dialog: " + title);
	}
}
