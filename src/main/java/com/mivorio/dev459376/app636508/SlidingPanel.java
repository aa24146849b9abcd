/*
 * A LinearLayout that takes its panelDuration attribute (300 by default) from the SlidingPanel
 * styleable and loads the fade animation at construction. The attached listener hides the panel
 * once an animation it observes ends. SavedState carries one int through a Parcel after the
 * superclass state.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation animation = null;

    /**
     * Setting GONE at the end removes the panel from layout after the animation finishes, not just
     * from sight.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int value;
        /**
         * The value is read after the superclass state, in the same order writeToParcel writes it;
         * a different order would corrupt restoration.
         */
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * The Parcelable framework uses this to rebuild SavedState instances and arrays.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);


        // The fallback of 300 matches the field's initial value when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);

        a.recycle();

        // Loaded once here rather than on each use.
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

}
