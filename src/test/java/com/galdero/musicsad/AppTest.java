/*
 * Robolectric tests that drive the app's screens and helpers directly: the About screen opened
 * from the options menu, AspectRatioImageView sizes, when InterstitialHelperBase runs its pending
 * action, and which paused item its state receiver keeps. measure and check build a fresh view or
 * helper for each case and return a string describing the outcome, so each case is a single
 * assertEquals. broadcast delivers one state intent and idles the main looper so the receiver has
 * run before the next step.
 */
package com.galdero.musicsad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.view.View.MeasureSpec.EXACTLY;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Both scale flags together.
     */
    private static final String FIT = "widthFromHeight|heightFromWidth";

    @Test
    public void aboutOpensFromTheOptionsMenuAndHomeClosesIt() {
        Audio35221 main = new Device().launch().get();
        assertEquals("About", main.toolbar.getMenu().findItem(R.id.about).getTitle().toString());
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the intent the main screen started, so the About screen receives what the app
        // itself would pass.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About MusicSad", about.getSupportActionBar().getTitle().toString());
        List<String> texts = new ArrayList<>();
        Device.visibleTexts(about.getWindow().getDecorView(), texts);
        assertEquals(List.of("About MusicSad", "Version 1.0", "Developed by Example Developer",
                "Build 5.0.8/428", "Copyright © 2017"), texts);
        // Home is handled by finishing the About screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawableAndAttributes() {
        // scale flags, ratio parent width ratio, padding, width spec, height spec -> measured width x height (drawable 200x100)
        assertEquals("320x170", measure(FIT, null, 10, EXACTLY | 320, EXACTLY | 420));
        // Only widthFromHeight: the expected height follows the width, since 310 less 10 padding
        // is 300, half is 150, plus 10 is 160; the 999 height spec is overridden.
        assertEquals("310x160", measure("widthFromHeight", null, 5, EXACTLY | 310, EXACTLY | 999));
        // Only heightFromWidth: the width follows the height, since 160 less 10 is 150, doubled is
        // 300, plus 10 is 310.
        assertEquals("310x160", measure("heightFromWidth", null, 5, EXACTLY | 999, EXACTLY | 160));
        // No flag: both exact specs are kept as given.
        assertEquals("999x150", measure("", null, 0, EXACTLY | 999, EXACTLY | 150));
        // named ancestor 600 wide at ratio 0.5, padding 20: the cap is 280, so 280x140 plus padding
        assertEquals("300x160", measure(FIT, "0.5", 10, EXACTLY | 1000, EXACTLY | 1000));
        // ratio 1 turns the cap off
        assertEquals("1000x510", measure(FIT, "1", 10, EXACTLY | 1000, EXACTLY | 1000));
    }

    /**
     * Measures a fresh view holding a 200x100 drawable with equal padding on every side; scale is
     * the aspectScale flag string (empty for none), and a null widthRatio leaves aspectRatioParent
     * unset.
     */
    private static String measure(String scale, String widthRatio, int padding, int widthSpec, int heightSpec) {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (!scale.isEmpty()) {
            attrs.addAttribute(R.attr.aspectScale, scale);
        }
        if (widthRatio != null) {
            // The parent is named by id reference, matching the id given to the ancestor below.
            attrs.addAttribute(R.attr.aspectRatioParent, "@id/music_controls")
                    .addAttribute(R.attr.aspectWidthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(padding, padding, padding, padding);
        // The ancestor sits two levels up with a LinearLayout between, so the named parent is not
        // the view's direct parent; its 600 width is set only through layout params, as it is
        // never measured.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new LayoutParams(600, 1000));
        LinearLayout middle = new LinearLayout(app);
        ancestor.addView(middle);
        middle.addView(view);
        // Only the view itself is measured, with the given specs.
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void interstitialRunsThePendingActionOnceAtItsTiming() {
        // timing, ad shown -> runs when displayed, after show, after onStop, after onResume
        check(ActionTiming.BEFORE_DISPLAY, true, "1111");
        check(ActionTiming.AFTER_DISPLAY, true, "0111");
        check(ActionTiming.ON_RESUME, true, "0001");
        check(ActionTiming.ON_RESUME_OR_STOP, true, "0011");
        // When displayAd reports the ad was not shown, ON_RESUME no longer waits: the action has
        // already run by the time show returns.
        check(ActionTiming.ON_RESUME, false, "0111");
    }

    /**
     * Runs one timing case with an anonymous helper that always has an ad loaded and showable; the
     * run count is appended when displayAd is called, then after show, onStop and onResume. runs
     * is a one-element array so the lambda can change it.
     */
    private static void check(int timing, boolean shown, String expected) {
        int[] runs = new int[1];
        StringBuilder seen = new StringBuilder();
        InterstitialHelperBase ad = new InterstitialHelperBase() {
            protected boolean isLoaded() { return true; }
            protected boolean canShow(Activity activity) { return true; }
            protected boolean displayAd(Activity activity) { seen.append(runs[0]); return shown; }
            protected int getState() { return timing; }
        };
        // show's return value mirrors what displayAd reported.
        assertEquals(shown, ad.show(null, () -> runs[0]++));
        seen.append(runs[0]);
        ad.onStop();
        seen.append(runs[0]);
        ad.onResume();
        seen.append(runs[0]);
        // A second resume and stop must not run the action again: the final count appended below
        // must be exactly 1.
        ad.onResume();
        ad.onStop();
        assertEquals("timing " + timing, expected + "1", seen.toString() + runs[0]);
    }

    @Test
    public void stateReceiverKeepsTheFirstPausedItem() {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem first = new AudioItem("A", "", "http://127.0.0.1/a", PlayerType.STREAM);
        // The receiver and both fields are static, so the test sets them itself and unregisters in
        // finally to leave no receiver behind for later tests.
        InterstitialHelperBase.registerStateReceiver(app);
        InterstitialHelperBase.pausedAudioItem = null;
        InterstitialHelperBase.awaitingPausedItem = true;
        try {
            // A Playing broadcast must not be taken as the paused item.
            broadcast(app, "Playing", new AudioItem("P", "", "http://127.0.0.1/p", PlayerType.STREAM));
            broadcast(app, "Paused", first);
            // A later Paused item must not replace the first one, and awaitingPausedItem must end
            // false.
            broadcast(app, "Paused", new AudioItem("B", "", "http://127.0.0.1/b", PlayerType.STREAM));
            assertEquals(first, InterstitialHelperBase.pausedAudioItem);
            assertFalse(InterstitialHelperBase.awaitingPausedItem);
        } finally {
            InterstitialHelperBase.unregisterStateReceiver(app);
        }
    }

    private static void broadcast(Application app, String state, AudioItem item) {
        app.sendBroadcast(new Intent("com.galdero.musicsad.broadcast.STATE_CHANGED")
                .putExtra("com.galdero.musicsad.extra.STATE", state)
                .putExtra("com.galdero.musicsad.extra.CURRENT_ITEM", item));
        // Runs the delivered broadcast on the main looper before returning, so each step sees the
        // receiver's effect.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
