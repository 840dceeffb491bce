package kk.cleaner.junk_clean;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * Picasso handler for "video-thumbnail:<path>" URIs (UriSchemes.SCHEME). It loads a frame of the
 * video file as its thumbnail.
 */
public class JunkRequestHandler extends RequestHandler {

	@Override
	public boolean canHandleRequest(Request data) {
		return UriSchemes.SCHEME.equals(data.uri.getScheme());
	}

	@Override
	public Result load(Request data, int networkPolicy) {
		String videoPath = data.uri.toString().replace(UriSchemes.SCHEME + ":", "");
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		// A null result tells Picasso that the load failed, so the placeholder stays.
		return thumbnail != null ? new Result(thumbnail, Picasso.LoadedFrom.DISK) : null;
	}
}
