package com.mivorio.dev459376.app636508;

/**
 * The attribute arrays the custom views read, from res/values/attrs.xml.
 */
public final class StyleableResources {

    private StyleableResources() {
    }

    public static final class styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private styleable() {
        }
    }
}
