/*
 * A LinearLayout that keeps the system-window insets it receives and paints an insetForeground
 * drawable over the four inset bands, drawn after its children. The drawable is loaded once, and
 * the view starts with its own drawing disabled. fitSystemWindows copies the insets, enables
 * drawing only when a drawable exists, and requests a redraw. draw fills the top, bottom, left and
 * right strips. The drawable's callback is tied to this view from attach until detach.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
   
   public interface OnInsetsCallback {
   }
   
   private OnInsetsCallback insetsCallback;
   
   /**
    * Null until the first fitSystemWindows call; while it is null, draw skips the scrim.
    */
   private Rect insets;
   
   private Drawable scrimDrawable;
   
   /**
    * Shared across the four strips so each frame allocates no Rect.
    */
   private Rect scrimBounds = new Rect();
   
   public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context, attrs, 0);
   }
   
   public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init(context, attrs, defStyle);
   }
   
   private void init(Context context, AttributeSet attrs, int defStyle) {
      // It reads the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute
      // configures this layout.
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
      // The insets are copied, not kept, and returning true reports them as consumed.
      this.insets = new Rect(insets);
      setWillNotDraw(scrimDrawable == null);
      ViewCompat.postInvalidateOnAnimation(this);
      return true;
   }
   
   @Override
   public void draw(Canvas canvas) {
      // The children are painted before the scrim so the scrim covers them.
      super.draw(canvas);
      
      final int width = getWidth();
      final int height = getHeight();
      if (insets != null && scrimDrawable != null) {
         final int sc = canvas.save();
         // The scroll translation keeps the strips fixed to the visible edges while the content
         // scrolls.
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
         // This lets the drawable invalidate this view; the callback is removed again on detach.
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
