/*
 * Checks custom views and helpers in isolation. RecordingDrawable is written into private drawable
 * fields through reflection, so tests can assert the exact rectangles a view draws. The row
 * divider tests reuse PlayerTest's list screen through AppHost. ScrollParent records nested scroll
 * deltas. ShowingHelper fixes an interstitial's state so the timing of the action can be checked
 * for each state.
 */
package com.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** A drawable that records where it is drawn. */
    static final class RecordingDrawable extends Drawable {
        /**
         * Copies of the bounds at each draw call, in call order.
         */
        final List<Rect> drawn = new ArrayList<Rect>();

        @Override
        public void draw(Canvas canvas) {
            drawn.add(new Rect(getBounds()));
        }

        @Override
        public int getIntrinsicHeight() {
            // A 2-pixel height lets the divider test predict offsets (padding + 2) and drawn
            // heights.
            return 2;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Overwrites the named private field on owner, declared on type, and returns the recorder put
     * there.
     */
    static RecordingDrawable replace(Object owner, Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        RecordingDrawable recording = new RecordingDrawable();
        f.set(owner, recording);
        return recording;
    }

    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void scrimLayoutsPaintTheirScrimOverTheInsets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet scrim = attrs(R.attr.insetForeground, "@color/scrim");
        View[] layouts = {new ScrimInsetsFrameLayout(activity, scrim), new ScrimInsetsLinearLayout(activity, scrim),
            new ScrimInsetsRelativeLayout(activity, scrim)};
        for (View layout : layouts) {
            RecordingDrawable drawable = replace(layout, layout.getClass(), "scrimDrawable");
            // A 1080 by 1920 layout with no insets yet must draw no scrim.
            layout.layout(0, 0, 1080, 1920);
            layout.draw(new Canvas());
            assertTrue(drawable.drawn.isEmpty());
            // Left 10, top 63, right 20, bottom 126. The expected strips are top 0 to 63, bottom
            // 1920 - 126 = 1794 to 1920, and, between them, left 0 to 10 and right 1080 - 20 =
            // 1060 to 1080.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 63, 20, 126)).build());
            // Receiving insets must turn drawing on, or draw() would skip the scrim.
            assertFalse(layout.willNotDraw());
            layout.draw(new Canvas());
            assertEquals(java.util.Arrays.asList(new Rect(0, 0, 1080, 63), new Rect(0, 1794, 1080, 1920),
                new Rect(0, 63, 10, 1794), new Rect(1060, 63, 1080, 1794)), drawable.drawn);
        }
    }

    @Test
    public void tintableImageTakesItsTint() {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        TintableImageView image = new TintableImageView(context, attrs(R.attr.imageTint, "#ff0000"));
        image.setImageResource(R.drawable.ic_share_black_24dp);
        assertNotNull(image.getColorFilter());
        // A resource id of 0 with a null tint clears both the image and its colour filter.
        TintableImageView.setTint(image, 0, null);
        assertNull(image.getDrawable());
        assertNull(image.getColorFilter());
        // Setting an image with a tint restores both the drawable and the filter.
        TintableImageView.setTint(image, R.drawable.ic_share_black_24dp, ColorStateList.valueOf(Color.BLUE));
        assertNotNull(image.getDrawable());
        assertNotNull(image.getColorFilter());
    }

    @Test
    public void panelsTextAndTextureLayoutDoWhatTheySay() throws Exception {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        // 300 is the duration when no attribute is given; the next panel reads 450 from
        // panelDuration.
        assertEquals(300, duration.get(new SlidingPanel(context, null)));
        SlidingPanel panel = new SlidingPanel(context, attrs(R.attr.panelDuration, "450"));
        assertEquals(450, duration.get(panel));
        Field animation = SlidingPanel.class.getDeclaredField("animation");
        animation.setAccessible(true);
        assertNotNull(animation.get(panel));

        ScrollingTextView title = new ScrollingTextView(context);
        // A newly created view already reports focus.
        assertTrue(title.isFocused());

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // A canvas reporting hardware acceleration and limits of 4096 by 2048 lets onDraw record
        // these into TextureLimits.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After measuring once, the layout turns its own drawing off.
        assertTrue(layout.willNotDraw());
    }

    /** A parent that takes the vertical scroll its child does not use. */
    static final class ScrollParent extends FrameLayout implements NestedScrollingParent {
        /**
         * MIN_VALUE shows that onNestedScroll was never called, as distinct from a real 0.
         */
        int consumed = Integer.MIN_VALUE;
        int unconsumed = Integer.MIN_VALUE;

        ScrollParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumed = dyConsumed;
            unconsumed = dyUnconsumed;
        }
    }

    @Test
    public void nestedScrollWebViewHandsTheDragItCannotUseToItsParent() {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollParent parent = new ScrollParent(context);
        NestedScrollWebView web = new NestedScrollWebView(context);
        parent.addView(web);
        long now = SystemClock.uptimeMillis();
        // Finger down at y = 500; the move to 530 follows 10 ms later.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 500, 0));
        // Dragging down at the top: nothing is used, all 30 go to the parent.
        web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 0, 530, 0));
        assertEquals(0, parent.consumed);
        // The delta is previous minus current y, 500 - 530 = -30, so a downward drag is negative.
        assertEquals(-30, parent.unconsumed);
    }

    @Test
    public void dividersGoWhereTheRowsAskAndTheEndsGetSpace() throws Exception {
        AppHost host = new AppHost();
        Podcast23871 list = PlayerTest.startList(host);
        RecyclerView recycler = PlayerTest.list(list);
        SelectiveDividerItemDecoration decoration = (SelectiveDividerItemDecoration) recycler.getItemDecorationAt(0);
        RecordingDrawable divider = replace(decoration, SelectiveDividerItemDecoration.class, "divider");
        // The spacing the decoration adds at the ends of the list, and above every row.
        int padding = list.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        decoration.getItemOffsets(offsets, recycler.getChildAt(1), recycler, null);
        // Row 1 gets only the top padding, with no divider space.
        assertEquals(new Rect(0, padding, 0, 0), offsets);
        decoration.getItemOffsets(offsets, recycler.getChildAt(2), recycler, null);
        // Row 2 also reserves the divider's intrinsic height of 2 above it.
        assertEquals(new Rect(0, padding + 2, 0, 0), offsets);
        decoration.getItemOffsets(offsets, recycler.getChildAt(4), recycler, null);
        // Row 4 adds bottom padding as well as divider space, since end spacing applies there.
        assertEquals(new Rect(0, padding + 2, 0, padding), offsets);
        decoration.onDraw(new Canvas(), recycler, null);
        // Three rows take a divider, so three lines are drawn.
        assertEquals(3, divider.drawn.size());
        // Each line lies in the space above its row, not over the row.
        assertEquals(recycler.getChildAt(2).getTop(), divider.drawn.get(0).bottom);
        // Height 2 equals the recorder's intrinsic height, so the line fills exactly the space
        // reserved for it.
        assertEquals(2, divider.drawn.get(0).height());
        try {
            // Orientations other than the two LinearLayoutManager constants are rejected in the
            // constructor.
            new SelectiveDividerItemDecoration(list, null, 7);
            throw new AssertionError("orientation 7 accepted");
        } catch (IllegalArgumentException expected) {
            assertNotNull(new SelectiveDividerItemDecoration(list, null, LinearLayoutManager.HORIZONTAL));
        }
    }

    @Test
    public void glideTakesTheAppsConfiguration() throws Exception {
        Glide glide = Glide.get(Robolectric.buildActivity(Activity.class).setup().get());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Reads Glide's private decode format to confirm that the app's configuration chose
        // ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    /** An interstitial that can show, finished by the test. */
    static final class ShowingHelper extends InterstitialHelperBase {
        final int state;

        ShowingHelper(int state) {
            this.state = state;
        }

        @Override
        protected boolean canShow(Activity hostActivity) {
            return true;
        }

        @Override
        protected boolean isAvailable() {
            return true;
        }

        @Override
        protected boolean canShowOn(Activity activity) {
            return true;
        }

        @Override
        protected int getState() {
            return state;
        }
    }

    @Test
    public void interstitialsRunTheActionWhenTheirStateSays() {
        // A one-element array so the lambda can change the count.
        final int[] runs = {0};
        Runnable action = () -> runs[0]++;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stand-in can never show an ad: the action runs at once.
        AdBanner.showInterstitial(activity, action);
        // The action must still run once when no ad can show, so callers never wait on it.
        assertEquals(1, runs[0]);

        // In both states the action runs by the time show() returns true; a later finishShowing
        // must not run it again.
        for (int state : new int[] {AdState.BEFORE_SHOW, AdState.AFTER_SHOW}) {
            runs[0] = 0;
            ShowingHelper helper = new ShowingHelper(state);
            assertTrue(helper.show(activity, action));
            assertEquals(1, runs[0]);
            helper.finishShowing();
            assertEquals(1, runs[0]);
        }
        runs[0] = 0;
        ShowingHelper onFinish = new ShowingHelper(AdState.ON_FINISH);
        // ON_FINISH runs the action only when showing finishes: pausing does nothing, and a second
        // finishShowing does not run it a second time.
        onFinish.show(activity, action);
        onFinish.finishPaused();
        assertEquals(0, runs[0]);
        onFinish.finishShowing();
        onFinish.finishShowing();
        assertEquals(1, runs[0]);
        ShowingHelper onPause = new ShowingHelper(AdState.ON_FINISH_OR_PAUSE);
        onPause.show(activity, action);
        // runs was not reset, so 2 means ON_FINISH_OR_PAUSE ran the action once, at the pause.
        onPause.finishPaused();
        assertEquals(2, runs[0]);
    }
}
