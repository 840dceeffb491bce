// Stand-in for the ad network's loader: ads are not rebuilt, so no ad is loaded and the container stays empty.
package kk.cleaner.util;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

public class AdLoader {

	public static void loadAd(Activity activity, RelativeLayout container) {
		container.setVisibility(View.GONE);
	}
}
