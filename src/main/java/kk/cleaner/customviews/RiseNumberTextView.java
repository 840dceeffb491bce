/*
 * Animates its text from 0 up to a target number over a set duration. Call withNumber, then start;
 * setTextNew stops any running count and shows fixed text instead.
 */
package kk.cleaner.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/** A TextView that counts up from 0 to a number, shown with one decimal. */
public class RiseNumberTextView extends TextView {

	private float number;
	/**
	 * Milliseconds; a change only affects the next start call.
	 */
	private long duration = 1500;
	private ValueAnimator animator;

	public RiseNumberTextView(Context context) {
		super(context);
	}

	public RiseNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns this so that withNumber(x).start() can be chained; on its own it does not change the
	 * text.
	 */
	public RiseNumberTextView withNumber(float number) {
		this.number = number;
		return this;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void start() {
		// A running count is cancelled first, so two animators never write to the text at once.
		cancel();
		animator = ValueAnimator.ofFloat(0, number);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Locale.US keeps the decimal point as a period in every locale; example: a target
				// of 12.34 ends showing "12.3".
				setText(String.format(Locale.US, "%.1f", (Float) animation.getAnimatedValue()));
			}
		});
		animator.start();
	}

	/** Stops any count and shows the text as given. */
	public void setTextNew(String text) {
		cancel();
		setText(text);
	}

	private void cancel() {
		// Cancelling leaves the last value shown until setText is called again.
		if (animator != null) animator.cancel();
	}
}
