/*
 * A list view for use inside a bottom sheet. Whenever its check says the list can scroll, it asks
 * its parent not to intercept touches, so the drag scrolls the list instead of moving the sheet.
 * The intercept handler and the touch handler run the same check and then fall back to the
 * standard list behavior.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetList extends ListView {

    public BottomSheetList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canScrollVertically(AbsListView listView) {

        // A null list or a list with no children counts as not scrollable.
        if (listView == null || listView.getChildCount() <= 0)
            return false;

        // The list counts as scrolled away from the top when the first visible item is not index 0
        // or the first child's top edge is offset.
        boolean canScrollUp = listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0;

        boolean canScrollDown = canScrollUp && (listView.getChildCount() == listView.getLastVisiblePosition());

        return canScrollUp || canScrollDown;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (canScrollVertically(BottomSheetList.this))
            getParent().requestDisallowInterceptTouchEvent(true);

        return super.onInterceptTouchEvent(event);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canScrollVertically(BottomSheetList.this)) {
            // Disallow the touch request for parent scroll on touch of child view
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
