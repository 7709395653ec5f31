/*
 * Plain stand-in for QuickTime for Java's StdQTConstants: the four-character codes and flags
 * the project passes.
 */
package quicktime.std;

public interface StdQTConstants {
	/** 'MooV' */
	public static final int kQTFileTypeMovie = 0x4d6f6f56;
	/** 'VfW ' */
	public static final int kQTFileTypeAVI = 0x56665720;
	/** 'WAVE' */
	public static final int kQTFileTypeWave = 0x57415645;
	/** 'MooV', the file type of movie files. */
	public static final int fileTypeMovieFile = 0x4d6f6f56;
	/** 'TVOD', the creator of movie files. */
	public static final int kMoviePlayer = 0x54564f44;
	public static final int createMovieFileDeleteCurFile = 1 << 31;
}
