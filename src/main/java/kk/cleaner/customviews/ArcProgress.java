/*
 * Draws a circular progress gauge sized to the smaller side of the view, anchored at its top-left
 * corner. setProgress clamps the value to 0–100 and setBottomText sets the caption; both only
 * trigger a redraw, and onDraw computes all geometry from the current size.
 */
package kk.cleaner.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open ring (270 degrees, gap at the bottom) filled to the progress, with the percentage in
 * the middle and a line of text at the bottom.
 */
public class ArcProgress extends View {

	/**
	 * Sweep of the whole track; the remaining 90 degrees form the gap at the bottom.
	 */
	private static final float ARC_ANGLE = 270f;
	private int progress;
	private String bottomText = "";
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public ArcProgress(Context context) {
		this(context, null);
	}

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		// Example: 130 is shown as 100, and -5 as 0.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public void setBottomText(String bottomText) {
		this.bottomText = bottomText;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In a view that is not square, the gauge fills a square at the top-left corner, with the
		// smaller side as its edge.
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 14f;
		arcPaint.setStrokeWidth(stroke);
		// The stroke is centred on the oval, so insetting by a full stroke keeps the round caps
		// inside the square. Example: size 280 gives stroke 20 and an oval from 20 to 260.
		rect.set(stroke, stroke, size - stroke, size - stroke);
		// 90 + 45 = 135 degrees, measured clockwise from three o'clock, puts the start at the
		// bottom-left; 135 + 270 ends at the bottom-right.
		float start = 90f + (360f - ARC_ANGLE) / 2f;
		arcPaint.setColor(0x66FFFFFF);
		canvas.drawArc(rect, start, ARC_ANGLE, false, arcPaint);
		arcPaint.setColor(Color.WHITE);
		// Example: progress 50 sweeps 135 degrees, drawn in solid white over the translucent
		// track.
		canvas.drawArc(rect, start, ARC_ANGLE * progress / 100f, false, arcPaint);
		textPaint.setTextSize(size / 4f);
		// The baseline is moved down by size/12 so that the text, at size/4, sits roughly at the
		// vertical centre.
		canvas.drawText(progress + "%", size / 2f, size / 2f + size / 12f, textPaint);
		textPaint.setTextSize(size / 16f);
		// The caption's baseline sits one stroke width above the bottom edge, inside the gap of
		// the ring.
		canvas.drawText(bottomText, size / 2f, size - stroke, textPaint);
	}
}
