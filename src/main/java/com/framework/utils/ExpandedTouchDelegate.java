/*
 * Forwards touches that begin inside a given rectangle to a delegate view, then keeps tracking the
 * gesture against that rectangle grown on every side by the touch slop. Forwarded events are moved
 * to the delegate's centre when inside and to a point well outside the delegate otherwise, so the
 * delegate sees them as within or leaving its own bounds.
 */
package com.framework.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

public class ExpandedTouchDelegate extends TouchDelegate {
  public static final int ABOVE = 1;
  public static final int BELOW = 2;
  public static final int TO_LEFT = 4;
  public static final int TO_RIGHT = 8;

  private int touchSlop;
  private Rect outerBounds;
  private Rect expandedBounds;
  private boolean pressed;
  private View delegateView;

  public ExpandedTouchDelegate(Rect bounds, View delegateView) {
    super(bounds, delegateView);
    this.outerBounds = bounds;

    ViewConfiguration viewConfig = ViewConfiguration.get(delegateView.getContext());
    touchSlop = viewConfig.getScaledTouchSlop();
    this.expandedBounds = new Rect(bounds);
    // A negative inset grows the rectangle: bounds (0,0,100,100) with a slop of 8 become
    // (-8,-8,108,108).
    this.expandedBounds.inset(-touchSlop, -touchSlop);
    this.delegateView = delegateView;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int x = (int) event.getX();
    int y = (int) event.getY();
    boolean handled = false;
    boolean hit = true;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // A new gesture is claimed only when the down lands inside the unexpanded bounds; moves,
        // ups and cancels are forwarded only after such a down.
        pressed = false;
        if (outerBounds.contains(x, y)) {
          pressed = true;
          handled = true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        if (pressed) {
          handled = true;
          hit = expandedBounds.contains(x, y);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        if (pressed) {
          handled = true;
          pressed = false;
        }
        break;
    }

    if (handled) {
      final View delegate = delegateView;

      if (hit) {
        // Coordinates are replaced, not translated, so the delegate always receives its own centre
        // point for hits.
        event.setLocation(delegate.getWidth() / 2, delegate.getHeight() / 2);
      } else {
        // move the event outside the delegate so it is treated as leaving the view
        float offset = -(touchSlop * 2);
        event.setLocation(offset, offset);
      }
      return delegate.dispatchTouchEvent(event);
    }
    return false;
  }
}
