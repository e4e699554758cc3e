/*
 * Tests the Cordova plugin as the real activity's plugin manager holds it. start grants overlay
 * access before launching, so no permission screen is pending among the started activities, and
 * then takes the plugin instance. exec calls execute with raw JSON arguments and a CallbackContext
 * that stores the last PluginResult in result; result is reset first, so a stale answer is never
 * read. install adds packages to the shadow package manager, optionally with one main activity and
 * an intent filter. Each test checks both execute's boolean return and the captured result.
 */
package com.bratatec.plugins.appdeveloperslauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.bratatec.ldslauncher.MainActivity;
import com.bratatec.ldslauncher.MainActivityTest;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LauncherPluginTest {

    private MainActivity activity;
    private ShadowPackageManager packages;
    private CordovaPlugin plugin;
    private PluginResult result;

    @Before
    public void start() {
        ShadowSettings.setCanDrawOverlays(true);
        activity = MainActivityTest.launch().setup().get();
        packages = shadowOf(activity.getPackageManager());
        plugin = MainActivityTest.webView(activity).getCordovaWebView().getPluginManager().getPlugin("LauncherPlugin");
    }

    /** Calls the plugin as Cordova's PluginManager does for the page, keeping the result. */
    private boolean exec(String action, String rawArgs) throws Exception {
        result = null;
        // Overriding sendPluginResult keeps results away from the null web view, so result holds
        // only the last one sent.
        return plugin.execute(action, rawArgs, new CallbackContext("LauncherPlugin1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    private void install(String pkg, boolean icon, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Icon 0 installs the package with no icon resource.
        info.applicationInfo.icon = icon ? android.R.drawable.sym_def_app_icon : 0;
        packages.installPackage(info);
        if (filter != null) {
            // The activity is always named pkg plus ".Main", which the runApp test expects as the
            // started component.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            packages.addActivityIfNotPresent(main);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    private static IntentFilter filter(String category) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // The default category is added so the filter also matches queries restricted to
        // default-category activities.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void getInstalledAppsListsLaunchableAppsWithIconsAndWritesTheirIcons() throws Exception {
        // Of these three, only the first should be listed: the second has no icon and the third
        // has no launcher activity, so each lack alone excludes a package.
        install("com.example.listed", true, filter(Intent.CATEGORY_LAUNCHER));
        install("com.example.noicon", false, filter(Intent.CATEGORY_LAUNCHER));
        install("com.example.nolaunch", true, null);

        assertTrue(exec("getInstalledApps", "[]"));
        // The reply is a JSON object whose apps array holds one object per app with pkg, name and
        // icon.
        JSONArray apps = new JSONObject(result.getStrMessage()).getJSONArray("apps");
        Map<String, JSONObject> byPackage = new HashMap<>();
        for (int i = 0; i < apps.length(); i++) {
            byPackage.put(apps.getJSONObject(i).getString("pkg"), apps.getJSONObject(i));
        }
        assertEquals(new HashSet<>(Arrays.asList("com.example.listed", activity.getPackageName())),
                byPackage.keySet());
        assertEquals("LDS Launcher", byPackage.get(activity.getPackageName()).getString("name"));
        for (String pkg : byPackage.keySet()) {
            File icon = new File(byPackage.get(pkg).getString("icon"));
            // Every icon path must be the package name plus .png, under a Cache folder inside the
            // external files directory.
            assertEquals(new File(activity.getExternalFilesDir(null), "com.bratatec.launcher/Cache/" + pkg + ".png"), icon);
            byte[] signature = new byte[4];
            try (FileInputStream in = new FileInputStream(icon)) {
                assertEquals(4, in.read(signature));
            }
            // These are the first four bytes of the PNG signature, so the file holds a written PNG
            // and not just an empty file.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, signature);
        }
    }

    @Test
    public void runAppStartsTheLaunchIntentInANewTaskAndAnswersFalseForAnUnknownPackage() throws Exception {
        install("com.example.listed", true, filter(Intent.CATEGORY_LAUNCHER));

        // The package name is element 0 of the argument array.
        assertTrue(exec("runApp", "[\"com.example.listed\"]"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.listed", "com.example.listed.Main"), started.getComponent());
        // The launch is expected from the application context, where starting an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A package with no launch intent makes execute return false and starts nothing.
        assertFalse(exec("runApp", "[\"com.example.unknown\"]"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void isInLauncherAndIsSetAsLauncherAnswerWhetherThisAppIsTheHomeApp() throws Exception {
        for (String action : new String[] {"isInLauncher", "isSetAsLauncher"}) {
            // With only this app's home filter installed, both actions answer the string true.
            assertTrue(exec(action, "[]"));
            assertEquals("true", result.getStrMessage());
        }

        IntentFilter otherHome = filter(Intent.CATEGORY_HOME);
        // Priority 100 lets the other home activity outrank this app's, so both actions now answer
        // false.
        otherHome.setPriority(100);
        install("com.example.home", true, otherHome);
        for (String action : new String[] {"isInLauncher", "isSetAsLauncher"}) {
            assertTrue(exec(action, "[]"));
            assertEquals("false", result.getStrMessage());
        }
    }

    @Test
    public void exitLauncherOpensAHomeAppChooser() throws Exception {
        assertTrue(exec("exitLauncher", "[]"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the home intent it offers in EXTRA_INTENT.
        Intent home = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    @Test
    public void disableLauncherClearsThisAppsPreferredActivities() throws Exception {
        // A preferred home activity is registered for this component first, so the action has
        // something to clear.
        activity.getPackageManager().addPreferredActivity(filter(Intent.CATEGORY_HOME),
                IntentFilter.MATCH_CATEGORY_EMPTY, null, activity.getComponentName());

        assertTrue(exec("disableLauncher", "[]"));

        List<ComponentName> preferred = new ArrayList<>();
        // The query is limited to this package, so an empty list means all of its preferred
        // activities were cleared.
        activity.getPackageManager().getPreferredActivities(new ArrayList<>(), preferred, activity.getPackageName());
        assertTrue(preferred.isEmpty());
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    @Test
    public void hideNavigationBarSetsStickyImmersiveFlags() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The flags are cleared first, so the asserted value can only come from the plugin call.
        decor.setSystemUiVisibility(0);

        assertTrue(exec("hideNavigationBar", "[]"));

        // The check is exact equality, so no flag outside these six may remain.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,
                decor.getSystemUiVisibility());
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    @Test
    public void unknownActionsAndBadArgumentsAnswerErrors() throws Exception {
        assertFalse(exec("flyAway", "[]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // An unknown action returns false with the fixed error text Invalid action.
        assertEquals("Invalid action", result.getStrMessage());

        // runApp without a package argument fails; only a non-empty error message is required, not
        // particular text.
        assertFalse(exec("runApp", "[]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertFalse(result.getStrMessage().isEmpty());
    }
}
