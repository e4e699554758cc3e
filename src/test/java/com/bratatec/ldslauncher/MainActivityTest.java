/*
 * Robolectric tests that drive MainActivity through its lifecycle, starting from the launch intent
 * in the manifest. launch only builds the controller, so each test picks setup() for a full start
 * or create() alone. webView and strip then read back what the activity produced: the Cordova
 * content view, and the strip registered with the shadowed window manager. The overlay test relies
 * on overlay access being off when it starts, and turns it on only for its second launch.
 */
package com.bratatec.ldslauncher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bratatec.plugins.appdeveloperslauncher.LauncherPlugin;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity as Android builds it from the launcher intent that the manifest declares. */
    public static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is resolved from the package manager, so every test here fails if the
        // manifest declares no launcher activity for this package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** The Cordova web view that CordovaActivity puts in as the content, under id 100. */
    public static SystemWebView webView(MainActivity activity) {
        // Idling the main looper runs work the activity has posted, so the content view exists
        // before the lookup; without a content view the lookup returns null.
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(100);
    }

    /** The status bar strip that the activity added to the window manager, or null. */
    private static View strip(MainActivity activity) {
        WindowManager manager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        View strip = null;
        // The loop keeps the last CustomViewGroup it finds and returns null when the activity
        // added none.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (view instanceof CustomViewGroup) {
                strip = view;
            }
        }
        return strip;
    }

    @Test
    public void startRegistersThePluginAndLoadsTheLaunchPage() {
        SystemWebView view = webView(launch().setup().get());

        // The plugin must be registered under exactly the name LauncherPlugin, since the page and
        // the other test class look it up by that key.
        assertTrue(view.getCordovaWebView().getPluginManager().getPlugin("LauncherPlugin") instanceof LauncherPlugin);
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void packsTheLaunchPageWithCordovaJs() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (String page : new String[] {"www/index.html", "www/cordova.js"}) {
            try (InputStream in = assets.open(page)) {
                // A first read other than -1 proves the asset is packed and not empty.
                assertTrue(in.read() != -1);
            }
        }
    }

    @Test
    public void opensTheOverlayPermissionScreenAndAddsNoStripWithoutOverlayAccess() {
        MainActivity without = launch().setup().get();
        // Without overlay access the first activity started is the system screen for granting it,
        // and no strip is added.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(without).getNextStartedActivity().getAction());
        assertNull(strip(without));

        ShadowSettings.setCanDrawOverlays(true);
        // With access granted, setup starts nothing at all.
        assertNull(shadowOf(launch().setup().get()).getNextStartedActivity());
    }

    @Test
    public void blocksTheStatusBarWithAStripThatTakesEveryTouch() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch().setup().get();
        View strip = strip(activity);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) strip.getLayoutParams();
        // The height comes from the framework's own status bar dimension, so the strip covers
        // exactly that band.
        int statusBar = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(activity.getResources().getDimensionPixelSize(statusBar), params.height);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(Gravity.TOP, params.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // The event is a down at x 1, y 1 with zero down time, event time and meta state, which
        // lands inside the strip.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertTrue(((CustomViewGroup) strip).onInterceptTouchEvent(down));
        // Dispatch returning true shows the event was consumed, not only intercepted.
        assertTrue(strip.dispatchTouchEvent(down));
    }

    @Test
    public void goesFullScreenAndKeepsTheBarsHidden() {
        ActivityController<MainActivity> controller = launch().setup();
        Window window = controller.get().getWindow();
        View decor = window.getDecorView();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The same raw value is asserted after each disturbance below, so the activity must
        // restore exactly these flags.
        assertEquals(0x00001706, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Clearing the flags and then dispatching the change stands in for the system showing the
        // bars; the activity's listener must put the flags back.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(0x00001706, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // Pausing and resuming is a second path that must reapply the flags.
        controller.pause().resume();
        assertEquals(0x00001706, decor.getSystemUiVisibility());
    }

    @Test
    public void finishesAndLoadsNothingWhenNotTheTaskRoot() {
        ActivityController<MainActivity> controller = launch();
        // The flag is set before create, so onCreate already sees that the activity is not the
        // task root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        MainActivity activity = controller.create().get();

        assertTrue(activity.isFinishing());
        // webView returns null here because the activity never set its content.
        assertNull(webView(activity));
    }
}
