package dev.alvilix.rhythmcare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;

/**
 * List of one day's rows that the user can reorder: a long press on a row picks it up, moving the
 * finger carries it past its neighbours, and lifting the finger drops it and stores the new order
 * through the adapter's didMoveCell.
 */
public class SortableListView extends ListView {

    private boolean dragging = false;
    private boolean moved = false;
    private int mobilePos = INVALID_POSITION;   // 持ち上げた行の現在位置
    private long mobileItemId = -1;
    private float lastY;

    // --- hover ---
    private Bitmap hover = null;
    private int hoverOffset;

    public SortableListView(Context context) {
        super(context);
        init();
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SortableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDrag(position, view);
                return true;
            }
        });
    }

    private MainActivity.ListAdapter getListAdapter() {
        return (MainActivity.ListAdapter) getAdapter();
    }

    /**
     * Picks up the row: keeps an image of it to draw under the finger, hides the row itself and
     * stops the pager from taking the following moves as a swipe.
     */
    private void startDrag(int position, View row) {
        MainActivity.ListAdapter adapter = getListAdapter();
        dragging = true;
        moved = false;
        mobilePos = position;
        mobileItemId = adapter.getItemId(position);
        if (row != null && row.getWidth() > 0 && row.getHeight() > 0) {
            hover = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(hover));
            hoverOffset = (int) lastY - row.getTop();
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        redraw();
    }

    /**
     * getView shows the hidden row again after one draw, so the marker is set before each redraw.
     */
    private void redraw() {
        MainActivity.ListAdapter adapter = getListAdapter();
        adapter.mobileItemId = mobileItemId;
        adapter.notifyDataSetChanged();
    }

    /**
     * Swaps the moving row with the neighbour the finger has passed. A direct neighbour counts as
     * passed once the finger crosses its middle, so rows of different heights do not swap back
     * and forth.
     */
    private void moveTo(float y) {
        int target = pointToPosition(getWidth() / 2, (int) y);
        if (target == INVALID_POSITION || target == mobilePos) {
            return;
        }
        int neighbour = target > mobilePos ? mobilePos + 1 : mobilePos - 1;
        View v = getChildAt(neighbour - getFirstVisiblePosition());
        if (target == neighbour && v != null) {
            int middle = (v.getTop() + v.getBottom()) / 2;
            if ((neighbour > mobilePos && y < middle) || (neighbour < mobilePos && y > middle)) {
                return;
            }
        }
        Collections.swap(getListAdapter().dataList, mobilePos, neighbour);
        mobilePos = neighbour;
        moved = true;
        redraw();
    }

    /**
     * Drops the row where it is and, if the order changed, has the adapter store it.
     */
    private void endDrag() {
        dragging = false;
        hover = null;
        MainActivity.ListAdapter adapter = getListAdapter();
        adapter.mobileItemId = -1;
        adapter.notifyDataSetChanged();
        if (moved) {
            adapter.didMoveCell();
        }
        mobilePos = INVALID_POSITION;
        mobileItemId = -1;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastY = event.getY();
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Near the top or bottom edge the list scrolls, so a row can be carried past the
                // screen. Rows the scroll brings in go through getView, hence the marker.
                int edge = getHeight() / 8;
                getListAdapter().mobileItemId = mobileItemId;
                if (lastY < edge) {
                    scrollListBy(-edge / 4);
                } else if (lastY > getHeight() - edge) {
                    scrollListBy(edge / 4);
                }
                moveTo(lastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                // ListView's own touch state is ended too, so the drop is no row tap.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && hover != null) {
            canvas.drawBitmap(hover, 0, lastY - hoverOffset, null);
        }
    }
}
