/*
 * Records the system-window insets this FrameLayout receives and, when an insetForeground drawable
 * is supplied, paints that drawable over the inset bands on top of the children. The drawable is
 * read once at construction, and the view starts with its own drawing switched off.
 * fitSystemWindows stores a copy of the insets, turns drawing back on only if a drawable exists,
 * and schedules a redraw. draw then fills the top, bottom, left and right strips. While the view
 * is attached, the drawable's callback points at this view.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
   
   public interface OnInsetsCallback {
   }
   
   private OnInsetsCallback insetsCallback;
      
   /**
    * Copy of the latest insets; it stays null until fitSystemWindows runs, so draw paints no scrim
    * before then.
    */
   private Rect insets;
   
   private Drawable scrimDrawable;
   
   /**
    * One Rect is reused for all four strips, so drawing a frame allocates nothing.
    */
   private Rect scrimBounds = new Rect();
   
   public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context, attrs, 0);
   }
   
   public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context, attrs, defStyle);
   }
   
   private void init(Context context, AttributeSet attrs, int defStyle) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
      if (a != null) {
         scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
         a.recycle();
         // Own drawing starts off; fitSystemWindows turns it back on only when a drawable was
         // found.
         setWillNotDraw(true);
      }
   }
   
   public void setOnInsetsCallback(OnInsetsCallback callback) {
      insetsCallback = callback;
   }
   
   @Override
   protected boolean fitSystemWindows(Rect insets) {
      // The argument is copied rather than kept, and returning true reports the insets as consumed
      // by this view.
      this.insets = new Rect(insets);
      setWillNotDraw(scrimDrawable == null);
      ViewCompat.postInvalidateOnAnimation(this);
      return true;
   }
   
   @Override
   public void draw(Canvas canvas) {
      // Children are drawn first so the scrim lands above them.
      super.draw(canvas);
      
      final int width = getWidth();
      final int height = getHeight();
      if (insets != null && scrimDrawable != null) {
         final int sc = canvas.save();
         // Shifting by the scroll offset keeps the strips on the visible edges even when the
         // content is scrolled.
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
         // With the callback set, the drawable can request redraws of this view;
         // onDetachedFromWindow clears it again.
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
