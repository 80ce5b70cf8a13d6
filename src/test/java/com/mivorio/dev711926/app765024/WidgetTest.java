/*
 * Robolectric tests that check the app's own views against the behaviour they show on a live
 * activity. Before each test a fresh host and activity are built, and setUp hands the host a check
 * that the activity lists at least one row title. Most tests build a view from an attribute set,
 * drive it through measuring, state changes, drawing or detaching, and then read back what it did.
 * The texture-size test uses TextureSize's static fields, which outlive a single test, so it
 * resets them before its checks.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own views. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Both fields are rebuilt by setUp before every test, so no test sees another's activity.
     */
    private AppHost host;
    private Activity screen;

    @Before
    public void setUp() {
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio279669.class).setup().get();
        // The lambda passed to runUntil holds as soon as rowTitles returns a non-empty list for
        // this activity.
        host.runUntil(() -> !AppHost.rowTitles(screen).isEmpty());
    }

    /**
     * An EXACTLY spec gives a view a fixed size, so measured results depend on the view's own
     * ratio logic and on no other layout rule.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * A ShapeDrawable with no shape still reports the intrinsic size set here; 200 x 100 gives the
     * 2:1 ratio the measuring tests rely on.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    @Test
    public void trackListDropsItsAdapterWhenDetached() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the view from its parent detaches it from the window, and the adapter is then
        // expected to be null.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void aspectRatioImageViewMeasuresByDrawableAndParentRatios() {
        // With only adjustWidth, the width stays at the exact 300 and the height follows the
        // drawable: 300 × 100 / 200 = 150, even though the height spec says 1000.
        AttributeSet widthOnly = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "adjustWidth").build();
        AspectRatioImageView view = new AspectRatioImageView(screen, widthOnly);
        view.setImageDrawable(drawable(200, 100));
        view.measure(exactly(300), exactly(1000));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        AttributeSet inParent = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectAdjust, "adjustWidth|adjustHeight")
            .addAttribute(R.attr.relativeParent, "@id/contentAdLayout")
            .addAttribute(R.attr.widthRatio, "0.25")
            .addAttribute(R.attr.heightRatio, "0.5").build();
        // The 400 x 400 parent, found through the relativeParent id, scaled by widthRatio 0.25 and
        // heightRatio 0.5 gives the 100 x 200 bound.
        FrameLayout parent = new FrameLayout(screen);
        parent.setId(R.id.contentAdLayout);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        view = new AspectRatioImageView(screen, inParent);
        parent.addView(view);
        view.setImageDrawable(drawable(200, 100));
        // Both specs ask for 1000, far above the bound, so the smaller result can only come from
        // the parent's ratios.
        view.measure(exactly(1000), exactly(1000));
        // Bounded to 100 x 200 by the parent's ratios, the 2:1 drawable fits as 100 x 50.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndFollowsItsState() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@android:color/primary_text_dark").build();
        TintableImageView view = new TintableImageView(screen, attrs);
        ColorStateList tint = screen.getColorStateList(android.R.color.primary_text_dark);
        // The expected colour is picked from the view's current drawable state, with 0 when no
        // state in the list matches.
        int enabled = tint.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling the view changes its drawable state; the next assertion proves the tint list
        // maps that state to a different colour.
        view.setEnabled(false);
        int disabled = tint.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void maxTextureSizeLayoutRecordsOnlyAHardwareCanvas() {
        // Zeroing the static fields first means a leftover value can't make the software-canvas
        // check pass.
        TextureSize.maxWidth = 0;
        TextureSize.maxHeight = 0;
        // A plain Canvas reports no hardware acceleration, so nothing may be recorded.
        new MaxTextureSizeLinearLayout(screen, null).onDraw(new Canvas());
        assertEquals(0, TextureSize.maxWidth);

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(screen, null);
        // This canvas reports hardware acceleration and its own limits, so the layout should copy
        // 4096 and 2048 into TextureSize.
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
        assertEquals(4096, TextureSize.maxWidth);
        assertEquals(2048, TextureSize.maxHeight);
        // After recording from a hardware canvas, the layout is expected to have marked itself as
        // not drawing.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void animationStarterStartsOnlyOnAViewThatIsNotGone() {
        View view = screen.findViewById(R.id.contentAdLayout);
        Animation animation = new AlphaAnimation(1f, 0f);
        // A GONE view must get no animation when the starter runs.
        view.setVisibility(View.GONE);
        new AnimationStarter(view, animation).run();
        assertNull(view.getAnimation());
        view.setVisibility(View.VISIBLE);
        new AnimationStarter(view, animation).run();
        // Once visible, the same Animation instance is expected on the view, not a copy.
        assertSame(animation, view.getAnimation());
    }
}
