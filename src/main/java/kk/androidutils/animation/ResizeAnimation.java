package kk.androidutils.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height and width between two values. A dimension whose two values are
 * equal is left as it is, so (view, 0, height, 0, 0) collapses only the height.
 */
public class ResizeAnimation extends Animation {

	private final View view;
	private final int toHeight, fromHeight, toWidth, fromWidth;

	public ResizeAnimation(View view, int toHeight, int fromHeight, int toWidth, int fromWidth) {
		this.view = view;
		this.toHeight = toHeight;
		this.fromHeight = fromHeight;
		this.toWidth = toWidth;
		this.fromWidth = fromWidth;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (toHeight != fromHeight) {
			view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		}
		if (toWidth != fromWidth) {
			view.getLayoutParams().width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
		}
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
