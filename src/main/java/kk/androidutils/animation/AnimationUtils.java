/*
 * Builds ready-made view animations: a staggered fade-and-slide for list rows, and pixel-offset
 * move and fade animations that hold their end state.
 */
package kk.androidutils.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

	/** List rows fade in and slide down into place, one after another. */
	public static LayoutAnimationController getListViewAnimation1() {
		// True makes the fade and the slide share one interpolator, so they stay in step.
		AnimationSet set = new AnimationSet(true);
		Animation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(300);
		set.addAnimation(alpha);
		// The Y offset of -1.0 relative to self starts each row one row height above its place.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slide.setDuration(300);
		set.addAnimation(slide);
		// A delay of 0.25 of the 300 ms duration starts each row 75 ms after the one before it.
		return new LayoutAnimationController(set, 0.25f);
	}

	/** Moves by the given pixel offsets and stays there. */
	public static Animation getTranslateAnimation(float fromX, float toX, float fromY, float toY, long duration) {
		// This constructor takes absolute pixel offsets from the view's layout position.
		Animation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		// Fill-after keeps only the drawn position; the view's layout position and touch area do
		// not move.
		animation.setFillAfter(true);
		return animation;
	}

	public static Animation getAlphaAnimation(float from, float to, long duration) {
		Animation animation = new AlphaAnimation(from, to);
		animation.setDuration(duration);
		// The final alpha stays after the animation ends, so fading to 0 keeps the view invisible
		// while it stays laid out.
		animation.setFillAfter(true);
		return animation;
	}
}
