/*
 * Takes the text after a path's last dot, lowercases it with a fixed locale, and returns one plus
 * the index of the first list in TYPES that holds it.
 */
package kk.cleaner.junk_clean;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells a media file's kind from its extension: 1 image, 2 video, 3 audio, 0 anything else.
 */
public class MediaTypeResolver {

	private static final List<List<String>> TYPES = Arrays.asList(
			Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"),
			Arrays.asList("mp4", "3gp", "mkv", "avi", "webm", "mov", "m4v", "flv", "wmv", "ts"),
			Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr", "wma", "mid", "opus"));

	public static int getFileType(String path) {
		// With no dot, lastIndexOf gives -1, so the whole path is compared.
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		for (int i = 0; i < TYPES.size(); i++) {
			if (TYPES.get(i).contains(extension)) {
				return i + 1;
			}
		}
		return 0;
	}
}
