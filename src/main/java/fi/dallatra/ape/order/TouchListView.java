package fi.dallatra.ape.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging. A long press on a row lifts a picture of
 * it, which follows the finger; near the top or bottom edge the list scrolls. On release the
 * DropListener gets the row's old position and the position under the finger. A short tap is
 * still an ordinary item click.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private final Paint dragPaint = new Paint();
    private Bitmap dragBitmap;      // picture of the dragged row, null when not dragging
    private int dragFrom;
    private int dragLeft;
    private float touchY;           // last touch position, also while not dragging
    private float grabOffset;       // finger position inside the dragged row

    /** Scrolls the list while the dragged row is held near an edge. */
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (dragBitmap == null)
                return;
            int zone = getHeight() / 6;
            if (touchY < zone) {
                scrollListBy(-(int) ((zone - touchY) / 4) - 1);
            } else if (touchY > getHeight() - zone) {
                scrollListBy((int) ((touchY - getHeight() + zone) / 4) + 1);
            }
            invalidate();
            postDelayed(this, 20);
        }
    };

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                startDrag(row, position);
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    private void startDrag(View row, int position) {
        if (row.getWidth() <= 0 || row.getHeight() <= 0)
            return;
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragFrom = position;
        dragLeft = row.getLeft();
        grabOffset = touchY - row.getTop();
        post(autoScroll);
        invalidate();
    }

    private void stopDrag() {
        removeCallbacks(autoScroll);
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    /** Position of the row under y; above, below or between rows gives the nearest row. */
    private int positionAt(int y) {
        int to = pointToPosition(getWidth() / 2, y);
        if (to == INVALID_POSITION) {
            to = getLastVisiblePosition();
            for (int i = 0; i < getChildCount(); i++) {
                if (y < getChildAt(i).getBottom()) {
                    to = getFirstVisiblePosition() + i;
                    break;
                }
            }
        }
        return Math.max(0, Math.min(to, getCount() - 1));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragBitmap != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int to = positionAt((int) ev.getY());
                stopDrag();
                if (dropListener != null)
                    dropListener.drop(dragFrom, to);
                invalidateViews();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null)
            canvas.drawBitmap(dragBitmap, dragLeft, touchY - grabOffset, dragPaint);
    }
}
