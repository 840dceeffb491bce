package kk.cleaner.junk_clean;

/**
 * Scheme of the Picasso URIs that load a video file's thumbnail (see JunkRequestHandler).
 */
public class UriSchemes {
	public static final String SCHEME = "video-thumbnail";
}
