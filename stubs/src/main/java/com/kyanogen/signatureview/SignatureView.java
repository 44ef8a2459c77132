// Stand-in for com.kyanogen.signatureview:signature-view (not served): SignatureView, a view the
// user signs on with a finger. Written for this app's callers (CustomSignature, SignatureDialog).
package com.kyanogen.signatureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Strokes are drawn in black on an offscreen bitmap of the view's size with a white background,
 * so the signature can be saved as JPEG as it is.
 */
public class SignatureView extends View {

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Path segment = new Path();
	private Bitmap bitmap;
	private Canvas offscreen;
	private Bitmap pending;		// set before the view had a size; drawn in onSizeChanged
	private boolean empty = true;
	private float lastX, lastY;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0)
			return;
		Bitmap old = bitmap;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		offscreen = new Canvas(bitmap);
		offscreen.drawColor(Color.WHITE);
		if (pending != null) {
			drawScaled(pending);
			pending = null;
		} else if (old != null && !empty) {
			drawScaled(old);
		}
	}

	private void drawScaled(Bitmap b) {
		offscreen.drawBitmap(b, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), bitmapPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (offscreen == null)
			return true;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A scrolling parent must not take the stroke over.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				offscreen.drawPoint(x, y, strokePaint);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < event.getHistorySize(); i++)
					lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				lineTo(x, y);
				break;
			default:
				return true;
		}
		lastX = x;
		lastY = y;
		empty = false;
		invalidate();
		return true;
	}

	private void lineTo(float x, float y) {
		segment.reset();
		segment.moveTo(lastX, lastY);
		segment.lineTo(x, y);
		offscreen.drawPath(segment, strokePaint);
		lastX = x;
		lastY = y;
	}

	/** A copy of the drawing, white background included. */
	public Bitmap getSignatureBitmap() {
		if (bitmap == null) {
			Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.WHITE);
			return b;
		}
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** True when nothing was drawn or set since the view was made or last cleared. */
	public boolean isBitmapEmpty() {
		return empty;
	}

	public void clearCanvas() {
		pending = null;
		if (offscreen != null)
			offscreen.drawColor(Color.WHITE);
		empty = true;
		invalidate();
	}

	/** Shows the given picture scaled to the view, e.g. an earlier signature. */
	public void setBitmap(Bitmap b) {
		if (offscreen == null) {
			pending = b;
		} else {
			offscreen.drawColor(Color.WHITE);
			drawScaled(b);
		}
		empty = false;
		invalidate();
	}
}
