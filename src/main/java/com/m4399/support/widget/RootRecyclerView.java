/*
 * Makes a RecyclerView take over a touch gesture only after the tracked finger has moved past
 * touchSlop along an axis its layout manager can scroll, so child views keep the gesture until
 * then. onInterceptTouchEvent records the down position of the newest pointer and compares each
 * move against it while the list is not already dragging. setScrollingTouchSlop keeps touchSlop in
 * step with the slop passed to RecyclerView itself.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RootRecyclerView extends RecyclerView {
    // Pointer whose down position is tracked; stays -1 until the first ACTION_DOWN arrives.
    private int activePointerId = -1;
    // Down coordinates of the tracked pointer, rounded to the nearest pixel by adding 0.5 before
    // the int cast.
    private int touchDownX;
    private int touchDownY;
    // Pixels a move must exceed before interception is considered; set to the default scaled slop
    // here and changed only by setScrollingTouchSlop.
    private int touchSlop;

    public RootRecyclerView(Context context) {
        this(context, null);
    }

    public RootRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RootRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final int actionIndex = ev.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                touchDownX = (int) (ev.getX() + 0.5f);
                touchDownY = (int) (ev.getY() + 0.5f);
                return super.onInterceptTouchEvent(ev);

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger becomes the tracked pointer, and its position becomes the new
                // origin, so the slop is measured from where the latest finger touched.
                activePointerId = ev.getPointerId(actionIndex);
                touchDownX = (int) (ev.getX(actionIndex) + 0.5f);
                touchDownY = (int) (ev.getY(actionIndex) + 0.5f);
                return super.onInterceptTouchEvent(ev);

            case MotionEvent.ACTION_MOVE: {
                final int index = ev.findPointerIndex(activePointerId);
                // The tracked pointer is not in this event, so interception is refused outright.
                if (index < 0) {
                    return false;
                }

                int x = (int) (ev.getX(index) + 0.5f);
                int y = (int) (ev.getY(index) + 0.5f);
                // Once RecyclerView is dragging, the slop test is skipped and RecyclerView alone
                // decides.
                if (getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    int dx = x - touchDownX;
                    int dy = y - touchDownY;
                    boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
                    boolean canScrollVertically = getLayoutManager().canScrollVertically();
                    boolean startScroll = false;
                    // With both axes scrollable, any axis past the slop qualifies; with one axis
                    // only, its offset must also dominate. Example: slop 8, horizontal-only, dx 10
                    // and dy 12 fails because 10 < 12.
                    if (canScrollHorizontally && Math.abs(dx) > touchSlop && (Math.abs(dx) >= Math.abs(dy)
                            || canScrollVertically)) {
                        startScroll = true;
                    }
                    if (canScrollVertically && Math.abs(dy) > touchSlop && (Math.abs(dy) >= Math.abs(dx)
                            || canScrollHorizontally)) {
                        startScroll = true;
                    }
                    // When the slop is not passed, super is not called, so RecyclerView never sees
                    // this move; when it is passed, RecyclerView still makes the final decision.
                    return startScroll && super.onInterceptTouchEvent(ev);
                }
                return super.onInterceptTouchEvent(ev);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setScrollingTouchSlop(int slopConstant) {
        super.setScrollingTouchSlop(slopConstant);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        // Only the two known constants update touchSlop; any other value keeps the previous slop
        // in this class.
        switch (slopConstant) {
            case TOUCH_SLOP_DEFAULT:
                touchSlop = vc.getScaledTouchSlop();
                break;

            case TOUCH_SLOP_PAGING:
                touchSlop = vc.getScaledPagingTouchSlop();
                break;

            default:
                break;
        }
    }
}
