package kk.cleaner.junk_clean;

import android.media.MediaMetadataRetriever;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Picasso handler for "byte:<path>" URIs. It loads the picture embedded in an audio file (its
 * album art) from the file's bytes.
 */
public class ApkRequestHandler extends RequestHandler {

	@Override
	public boolean canHandleRequest(Request data) {
		return "byte".equals(data.uri.getScheme());
	}

	@Override
	public Result load(Request data, int networkPolicy) throws IOException {
		String audioPath = data.uri.toString().replace("byte:", "");
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		byte[] picture = null;
		try {
			retriever.setDataSource(audioPath);
			picture = retriever.getEmbeddedPicture();
		} catch (RuntimeException e) {
			// Not a readable media file: no picture.
		} finally {
			retriever.release();
		}
		// A null result tells Picasso that the load failed, so the placeholder stays.
		return picture != null ? new Result(new ByteArrayInputStream(picture), Picasso.LoadedFrom.DISK) : null;
	}
}
