/*
 * A RelativeLayout that stores the system-window insets it is given and draws an insetForeground
 * drawable across each inset band, above its children. Construction loads the drawable and
 * disables the view's own drawing. fitSystemWindows keeps a copy of the insets, re-enables drawing
 * only if a drawable was loaded, and posts a redraw for the next frame. draw paints the top,
 * bottom, left and right strips. The drawable's callback is bound to this view for as long as it
 * is attached.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
   
   public interface OnInsetsCallback {
   }
   
   private OnInsetsCallback insetsCallback;
   
   /**
    * Stays null until fitSystemWindows runs, which keeps draw from painting a scrim early.
    */
   private Rect insets;
   
   private Drawable scrimDrawable;
   
   /**
    * Reused for every strip, so drawing a frame allocates nothing.
    */
   private Rect scrimBounds = new Rect();
   
   public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context, attrs, 0);
   }
   
   public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context, attrs, defStyle);
   }
   
   private void init(Context context, AttributeSet attrs, int defStyle) {
      // Uses the ScrimInsetsFrameLayout styleable, so the insetForeground attribute is shared with
      // the other scrim layouts.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
      if (a != null) {
         scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
         a.recycle();
         setWillNotDraw(true);
      }
   }
   
   public void setOnInsetsCallback(OnInsetsCallback callback) {
      insetsCallback = callback;
   }
   
   @Override
   protected boolean fitSystemWindows(Rect insets) {
      // The insets are copied, and returning true marks them as consumed by this view.
      this.insets = new Rect(insets);
      setWillNotDraw(scrimDrawable == null);
      ViewCompat.postInvalidateOnAnimation(this);
      return true;
   }
   
   @Override
   public void draw(Canvas canvas) {
      // The children are drawn first, and the scrim goes over them.
      super.draw(canvas);
      
      final int width = getWidth();
      final int height = getHeight();
      if (insets != null && scrimDrawable != null) {
         final int sc = canvas.save();
         // Offsetting by the scroll position keeps the strips on the visible edges.
         canvas.translate(getScrollX(), getScrollY());
         
         // Top
         scrimBounds.set(0, 0, width, insets.top);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);
         
         // Bottom
         scrimBounds.set(0, height - insets.bottom, width, height);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);
         
         // Left
         scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);
         
         // Right
         scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);
         
         canvas.restoreToCount(sc);
      }
   }
   
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (scrimDrawable != null) {
         // Lets the drawable request redraws on this view; onDetachedFromWindow clears it.
         scrimDrawable.setCallback(this);
      }
   }
   
   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (scrimDrawable != null) {
         scrimDrawable.setCallback(null);
      }
   }
   
}
