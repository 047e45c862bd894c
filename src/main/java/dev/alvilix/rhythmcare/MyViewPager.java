package dev.alvilix.rhythmcare;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager whose swiping can be locked, for the day list (category view) and the detail and
 * graph screens. It adds no children of its own, so every child is a page.
 */
public class MyViewPager extends ViewPager {

    /**
     * While true, touches do not change the page. setCurrentItem still does.
     */
    public boolean swipeLock = false;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeLock) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeLock) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The pages now attached that are SortableListViews (the current day and its neighbours).
     */
    public List<SortableListView> getChildListViews() {
        List<SortableListView> list = new ArrayList<SortableListView>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SortableListView) {
                list.add((SortableListView) child);
            }
        }
        return list;
    }
}
