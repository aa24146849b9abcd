/*
 * A WebView that acts as a nested-scrolling child. Each vertical drag is offered to the
 * nested-scrolling parent before the page scrolls. Whatever the page cannot take at its top edge
 * is offered to the parent again afterwards. Every NestedScrollingChild method forwards to one
 * helper. onTouchEvent runs the start, pre-scroll, scroll and stop sequence, and keeps a running
 * offset so touch positions stay consistent while the parent moves this view.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView
		implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private NestedScrollingChildHelper childHelper;
	/**
	 * Total distance the parent has moved this view during the current gesture. It is reset on
	 * each ACTION_DOWN and added to touch positions so the WebView sees a steady frame.
	 */
	private int nestedOffsetY;
	private int lastMotionY;
	/**
	 * Reused output arrays for the helper's dispatch calls, so nothing is allocated per move;
	 * index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];

	public NestedScrollWebView(Context context) {
		super(context);
		initHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHelper();
	}

	/**
	 * Every constructor calls this; the helper must exist before setNestedScrollingEnabled, which
	 * forwards to it.
	 */
	private void initHelper() {
		this.childHelper = new NestedScrollingChildHelper(NestedScrollWebView.this);
		this.setNestedScrollingEnabled(true);
	}

	// Nested Scroll implements

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY,
									   boolean consumed) {
		return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
										   int[] offsetInWindow) {
		return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
										int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
				dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return this.childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return this.childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean returnValue = false;
		// An unshifted copy used for ACTION_MOVE; it is recycled before returning.
		MotionEvent event = MotionEvent.obtain(ev);
		final int action = MotionEventCompat.getActionMasked(ev);
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		int eventY = (int) ev.getY();
		ev.offsetLocation(0, nestedOffsetY);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = eventY;
				// start NestedScroll
				this.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up: last 500, now 480 gives deltaY 20.
				int deltaY = lastMotionY - eventY;
				// NestedPreScroll
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed,
						scrollOffset)) {
					// The parent took part of the drag; if it consumed 12 of 20, the WebView is
					// left 8.
					deltaY -= scrollConsumed[1];
					event.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				// scroll your web
				int oldY = getScrollY();
				// Removing the window shift keeps the next delta from counting the view's own
				// movement as finger travel.
				lastMotionY = eventY - scrollOffset[1];
				// Only the top edge is clamped. At scrollY 0 with deltaY -30, newScrollY is 0 and
				// dyConsumed is 0, so all -30 goes to the parent as unconsumed.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;
				// NestedScroll
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed,
						scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					event.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				returnValue = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
				stopNestedScroll();
				returnValue = super.onTouchEvent(ev);
				break;
			// Other actions are not passed to WebView and report the event as unhandled.
			default:
				break;
		}
		event.recycle();
		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		this.childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return this.childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		this.childHelper.stopNestedScroll();
	}

}
