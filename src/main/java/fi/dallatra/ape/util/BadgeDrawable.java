/*
 * Draws a count badge scaled to screen density. setCount stores the number and asks for a redraw
 * only when the number changes. draw places the circle against the top right of the bounds.
 */
package fi.dallatra.ape.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Badge layer for an icon: a red circle in the top right corner with the count in white. Nothing
 * is drawn while the count is 0 or less.
 */
public class BadgeDrawable extends Drawable {

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect textBounds = new Rect();
	private final float radius;
	private int count = 0;

	public BadgeDrawable(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// This is 8 dp in pixels: at density 2.0 the radius is 16 px, so the circle is 32 px wide.
		radius = 8 * density;
		circlePaint.setColor(0xFFE53935);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(11 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCount(int count) {
		if (this.count != count) {
			this.count = count;
			// Skipping the call for an unchanged count avoids needless redraws.
			invalidateSelf();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (count <= 0)
			return;
		Rect b = getBounds();
		// Subtracting the radius from right and adding it to top makes the circle touch both
		// edges.
		float cx = b.right - radius;
		float cy = b.top + radius;
		canvas.drawCircle(cx, cy, radius, circlePaint);
		String text = String.valueOf(count);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		// textBounds holds the measured glyph box. Adding half its height to the centre sets the
		// baseline so the digits sit roughly centred vertically.
		canvas.drawText(text, cx, cy + textBounds.height() / 2f, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		circlePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		circlePaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the bounds outside the circle stay transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
