/*
 * Tests the app shell under Robolectric: MainActivity's drawer and home page, the settings,
 * policy, about and purchase screens, and the free-use counter. Helpers advance the paused main
 * looper by a set time and read the next activity Robolectric recorded as started, also checking
 * the editor mode left in BitmapHolder.mode. Each test builds fresh activities with setup() and
 * asserts on views, recorded intents or shared preferences.
 */
package com.melnerex.reshapeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.melnerex.reshapeme.activity.AboutActivity;
import com.melnerex.reshapeme.activity.GalleryActivity;
import com.melnerex.reshapeme.activity.IAPActivity;
import com.melnerex.reshapeme.activity.PolicyActivity;
import com.melnerex.reshapeme.activity.SettingActivity;
import com.melnerex.reshapeme.ui.ClickableViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import data.BitmapHolder;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The main looper runs posted and delayed tasks only when the test advances its clock, so
     * timed work such as the carousel turn and tap confirmation happens only here.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A null mode skips the mode check, for screens that take no editor mode.
     */
    private static void assertStarted(Activity from, Class<?> screen, String mode) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // BitmapHolder.mode is static, so a value left from an earlier call would pass this check
        // unless the caller clears it first.
        if (mode != null) assertEquals(mode, BitmapHolder.mode);
    }

    @Test
    public void startShowsHomeInDrawerLayout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The home fragment's view must be a direct child of the drawer layout.
        View home = main.getSupportFragmentManager().findFragmentById(R.id.home_fragment).getView();
        assertSame(drawer, home.getParent());
        assertTrue(home.findViewById(R.id.myViewpager).isShown());
        assertTrue(home.findViewById(R.id.start_face).isShown());
        assertTrue(home.findViewById(R.id.start_body).isShown());
        assertTrue(home.findViewById(R.id.start_hair).isShown());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each row holds the menu item id, the screen it must start, and the editor mode expected,
        // or null.
        Object[][] entries = {
                {R.id.nav_face, GalleryActivity.class, "face"},
                {R.id.nav_body, GalleryActivity.class, "body"},
                {R.id.nav_hair, GalleryActivity.class, "hair"},
                {R.id.nav_iap, IAPActivity.class, null},
                {R.id.nav_setting, SettingActivity.class, null},
                {R.id.nav_about, AboutActivity.class, null},
                {R.id.nav_privacy, PolicyActivity.class, null},
        };
        for (Object[] entry : entries) {
            // Cleared each round so a mode left by the previous entry cannot satisfy the check.
            BitmapHolder.mode = null;
            // Opened without animation so the drawer is open at once when the menu action runs.
            drawer.openDrawer(GravityCompat.START, false);
            assertTrue(nav.getMenu().performIdentifierAction((Integer) entry[0], 0));
            assertStarted(main, (Class<?>) entry[1], (String) entry[2]);
        }
    }

    @Test
    public void homeButtonsAndCarouselPagesOpenGallery() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClickableViewPager pager = main.findViewById(R.id.myViewpager);
        // The carousel turns by itself once after the start, then rests on a page.
        idle(5000);
        // After five seconds the carousel must have left page 0 and must not still be in a fake
        // drag.
        assertTrue(pager.getCurrentItem() != 0);
        assertFalse(pager.isFakeDragging());

        String[] modes = {"face", "body", "hair"};
        int[] buttons = {R.id.start_face, R.id.start_body, R.id.start_hair};
        for (int i = 0; i < 3; i++) {
            assertTrue(main.findViewById(buttons[i]).performClick());
            assertStarted(main, GalleryActivity.class, modes[i]);
        }
        // Pages 96..98 of the endless pager show face, body, hair again.
        for (int item = 96; item < 99; item++) {
            BitmapHolder.mode = null;
            pager.setCurrentItem(item, false);
            long now = SystemClock.uptimeMillis();
            float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
            // A down and an up 50 ms apart at the pager's centre make one tap.
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
            pager.dispatchTouchEvent(down);
            pager.dispatchTouchEvent(up);
            // A single tap is confirmed once the double-tap timeout has passed.
            assertNull(shadowOf(main).getNextStartedActivity());
            // Advancing 400 ms lets the pending single-tap confirmation run.
            idle(400);
            // The page's mode repeats every three items: 96 % 3 is 0 for face, 97 for body and 98
            // for hair.
            assertStarted(main, GalleryActivity.class, modes[item % 3]);
        }
    }

    @Test
    public void colourSettingRecolorsHomeAfterResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preferences);
        ListPreference colour = (ListPreference) fragment.findPreference("color");
        // The colour setting starts at "1"; setValue stores "3" in shared preferences.
        assertEquals("1", colour.getValue());
        colour.setValue("3");

        // Pausing and resuming lets MainActivity see the changed setting. The test expects it to
        // recreate itself, so controller.get() must return a new instance.
        controller.pause().resume();
        idle(0);
        MainActivity recreated = controller.get();
        assertNotSame(first, recreated);
        View home = recreated.getSupportFragmentManager().findFragmentById(R.id.home_fragment).getView();
        // The bg3 drawable must be a plain colour, which is compared with the recreated home
        // page's background.
        int bg3 = ((ColorDrawable) recreated.getDrawable(R.drawable.bg3)).getColor();
        assertEquals(bg3, ((ColorDrawable) home.getBackground()).getColor());
    }

    @Test
    public void policyLoadsBundledPage() throws Exception {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        WebView web = policy.findViewById(R.id.privacyPolicy);
        // The WebView shadow records the URL without loading it, so the asset is opened separately
        // and must not be empty.
        assertEquals("file:///android_asset/privacy-policy.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = policy.getAssets().open("privacy-policy.html")) {
            assertTrue(page.read() != -1);
        }
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name), ((TextView) about.findViewById(R.id.aboutName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
    }

    /**
     * The row's background and the bought label must agree; the result says whether the row is
     * marked as bought.
     */
    private static boolean marked(Activity iap, int row, int bought) {
        boolean shown = iap.findViewById(bought).getVisibility() == View.VISIBLE;
        assertEquals(shown, iap.findViewById(row).getBackground() != null);
        return shown;
    }

    @Test
    public void purchaseScreenMarksOnlyBoughtRows() {
        // A fresh install: the store answers unpaid.
        IAPActivity iap = Robolectric.buildActivity(IAPActivity.class).setup().get();
        assertFalse(marked(iap, R.id.llUnlockPremium, R.id.tvPremiumBought));
        assertFalse(marked(iap, R.id.llUnlockFunction, R.id.tvFunctionBought));
        // A tap unlocks nothing, now or on the next visit.
        assertTrue(iap.findViewById(R.id.llUnlockPremium).performClick());
        assertTrue(iap.findViewById(R.id.llUnlockFunction).performClick());
        // A new instance reads the purchase state again, so a tap that had stored an unlock would
        // show here.
        iap = Robolectric.buildActivity(IAPActivity.class).setup().get();
        assertFalse(marked(iap, R.id.llUnlockPremium, R.id.tvPremiumBought));
        assertFalse(marked(iap, R.id.llUnlockFunction, R.id.tvFunctionBought));

        ReshapeMe app = (ReshapeMe) RuntimeEnvironment.getApplication();
        // setPurchased stands in for the store's answer; a fresh screen must then mark both rows.
        app.getBillingManager().setPurchased(ReshapeMe.premiumSku, true);
        app.getBillingManager().setPurchased(ReshapeMe.functionSku, true);
        iap = Robolectric.buildActivity(IAPActivity.class).setup().get();
        assertTrue(marked(iap, R.id.llUnlockPremium, R.id.tvPremiumBought));
        assertTrue(marked(iap, R.id.llUnlockFunction, R.id.tvFunctionBought));
    }

    @Test
    public void unpaidStartEndsFreeUseAfterFourCalls() {
        ReshapeMe app = (ReshapeMe) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("PREFS_IAP", Context.MODE_PRIVATE);
        // A stale unlock left in the prefs: the next start asks the store, which answers unpaid.
        prefs.edit().putBoolean("function_ok", true).commit();
        // Calling onCreate again reruns the start-up store check on the same application and the
        // same preferences.
        app.onCreate();
        assertFalse(prefs.getBoolean("function_ok", true));
        // Four calls are allowed and the fifth refused, yet the stored counter reads 5, so the
        // refused call is counted too.
        for (int i = 1; i <= 4; i++) assertTrue("call " + i, app.canUseFunction());
        assertFalse(app.canUseFunction());
        assertEquals(5, prefs.getInt("nb_limited_call", 0));
    }

    @Test
    public void toolbarsDrawALightUpArrow() {
        for (Class<? extends Activity> screen : List.of(IAPActivity.class, SettingActivity.class, PolicyActivity.class, AboutActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // Each screen's navigation icon is drawn into a 96x96 bitmap to check how it looks
            // rather than which resource it is.
            Bitmap arrow = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Drawable icon = toolbar.getNavigationIcon();
            icon.setBounds(0, 0, 96, 96);
            icon.draw(new Canvas(arrow));
            int brightest = 0;
            for (int x = 0; x < 96; x++)
                for (int y = 0; y < 96; y++)
                    if (Color.alpha(arrow.getPixel(x, y)) > 128) brightest = Math.max(brightest, Color.red(arrow.getPixel(x, y)));
            assertTrue(screen.getSimpleName(), brightest > 200);
        }
    }
}
