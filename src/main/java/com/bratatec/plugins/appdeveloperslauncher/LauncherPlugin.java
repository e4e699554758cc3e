/*
 * Serves the launcher's JavaScript calls through Cordova: execute dispatches on the action name to
 * check whether this app is the default home screen, open a home-screen chooser, list launchable
 * apps with cached icon files, clear this app's default-handler choices, start another app, or
 * hide the system bars. Each branch answers through the callback context, and any exception in a
 * branch is caught and sent back as an error message. The app list writes each icon as a PNG under
 * a cache folder in the app's external files directory, so the JavaScript side receives file paths
 * rather than image data.
 */
package com.bratatec.plugins.appdeveloperslauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "BrataTecLauncher";

    public static final String IS_IN_LAUNCHER = "isInLauncher";
    public static final String IS_SET_AS_LAUNCHER = "isSetAsLauncher";
    public static final String EXIT_LAUNCHER = "exitLauncher";
    public static final String GET_INSTALLED_APPS = "getInstalledApps";
    public static final String DISABLE_LAUNCHER = "disableLauncher";
    public static final String RUN_APP = "runApp";
    public static final String HIDE_NAVIGATION_BAR = "hideNavigationBar";


    /**
     * Example: action "runApp" with args ["com.example.app"] starts that app in a new task and
     * reports success with no payload.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        try {
            if (IS_IN_LAUNCHER.equals(action)) {

                String currentPackageName = this.cordova.getActivity().getApplicationContext().getPackageName();

                String launcherPackageName = findLauncherPackageName();

                // The answer is the string "true" or "false", not a boolean, so the JavaScript
                // side must compare strings.
                callbackContext.success(Boolean.toString(currentPackageName.equals(launcherPackageName)));
                return true;
            }
            // Runs the same comparison as isInLauncher.
            if (IS_SET_AS_LAUNCHER.equals(action)) {

                String currentPackageName = this.cordova.getActivity().getApplicationContext().getPackageName();

                String launcherPackageName = findLauncherPackageName();


                callbackContext.success(Boolean.toString(currentPackageName.equals(launcherPackageName)));
                return true;
            }
            if (EXIT_LAUNCHER.equals(action)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                // The chooser lists every home app instead of starting the default one; it opens
                // only if some activity handles the home intent, yet success is reported either
                // way.
                Intent chooser = Intent.createChooser(i, "Select destination...");
                if (i.resolveActivity(this.cordova.getActivity().getPackageManager()) != null) {
                    this.cordova.getActivity().startActivity(chooser);
                }
                callbackContext.success();
                return true;
            }
            if (GET_INSTALLED_APPS.equals(action)) {


                PackageManager pmgr = this.cordova.getActivity().getApplicationContext().getPackageManager();
                // Flags 0 returns installed packages whether or not they have a launcher entry;
                // those without one are filtered in the loop below.
                List<ApplicationInfo> lst = pmgr.getInstalledApplications(0);
                if (lst == null) {
                    lst = new ArrayList<ApplicationInfo>();
                }
                JSONArray res = new JSONArray();
                //get The SD card path with a function call
                String path =getSDPath();
                //Make com.bratatec.launcher directory in the SD card with a function call
                makeRootDirectory(path + "/com.bratatec.launcher/");
                //Make Cache directory in com.bratatec.launcher
                makeRootDirectory(path + "/com.bratatec.launcher/Cache/");
                for (int i = 0; i < lst.size(); i++) {
                    String pkg = lst.get(i).packageName;
                    // Looked up again by name, which throws NameNotFoundException if the package
                    // vanished since the list was taken; the outer catch then fails the whole
                    // call.
                    ApplicationInfo appinfo = pmgr.getApplicationInfo(pkg, 0);
                    if (appinfo.icon == 0) {
                        // no icon
                        continue;
                    }

                    Intent launchIntent = pmgr.getLaunchIntentForPackage(pkg);
                    if (launchIntent == null) {
                        // no intent
                        continue;
                    }

                    // Each entry carries pkg, icon as an absolute PNG path, and name as the app's
                    // label.
                    JSONObject json = new JSONObject();
                    json.put("pkg", pkg);
                    //Create the path to save the computed icon
                    String img_name = "/com.bratatec.launcher/Cache/" + pkg + ".png";
                    //drawableTofile - converting the drawable to an image (the filename is the path to the icon)
                    Drawable myDrawable = pmgr.getApplicationIcon(appinfo);
                    if (myDrawable != null) {
                        drawableTofile(myDrawable, path + img_name);
                    }
                    // The path is stored even when no drawable came back or the write failed, so
                    // the file may not exist.
                    json.put("icon", path + img_name);
                    json.put("name", appinfo.loadLabel(pmgr));
                    res.put(json);
                }

                // The result looks like
                // {"apps":[{"pkg":"com.example.app","icon":".../Cache/com.example.app.png","name":"Example"}]}
                // and is sent as a string.
                JSONObject ar = new JSONObject();
                ar.put("apps", res);

                callbackContext.success(ar.toString());
                return true;
            }
            if (DISABLE_LAUNCHER.equals(action)) {
                PackageManager pmgr = this.cordova.getActivity().getApplicationContext().getPackageManager();
                // Removes the default-app choices the user made for this package, such as picking
                // it as home app, so the system asks again next time.
                pmgr.clearPackagePreferredActivities(this.cordova.getActivity().getApplicationContext().getPackageName());
                callbackContext.success();
                return true;
            }
            if (RUN_APP.equals(action)) {
                // A missing first argument throws JSONException, which the catch turns into an
                // error callback.
                String pkg = args.getString(0);
                PackageManager manager = this.cordova.getActivity().getPackageManager();
                Intent launchIntent = manager.getLaunchIntentForPackage(pkg);
                if (launchIntent != null) {
                    // The launch goes through the application context, which has no task of its
                    // own, so the new-task flag is needed.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.cordova.getActivity().getApplicationContext().startActivity(launchIntent);
                    callbackContext.success();
                    return true;
                }
                // When the package has no launch intent, this branch sends no callback.
                return false;
            }

            if (HIDE_NAVIGATION_BAR.equals(action)) {
                // System UI visibility must be changed on the UI thread, so the result is sent
                // from the posted runnable after execute has already returned true.
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _hideNavigationBar();
                        PluginResult pr = new PluginResult(PluginResult.Status.OK);
                        callbackContext.sendPluginResult(pr);
                    }
                });
                return true;
            }

            callbackContext.error("Invalid action");
            return false;
        } catch (Exception e) {

            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());

            return false;

        }
    }

    /**
     * When no default home app is chosen, resolveActivity returns the system chooser, whose
     * package differs from this app's, so both launcher checks report false.
     */
    private String findLauncherPackageName() {

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = this.cordova.getActivity().getPackageManager().resolveActivity(i, 0);

        return res.activityInfo.packageName;
    }

    /*
      * return THe sdPath
      */

    public String getSDPath() {
        // Null when external storage is not available.
        File SDdir = this.cordova.getActivity().getApplicationContext().getExternalFilesDir(null);
        return SDdir != null ? SDdir.toString() : null;
    }

    /**
     * Create folder if not exsits
     *
     * @param root The root path
     */
    public static void makeRootDirectory(String root) {
        try {
            File file = new File(root);
            // mkdirs also creates missing parents; its boolean result is not checked.
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
 * Convert graphic resources to images
 */
    public static void drawableTofile(Drawable myDrawable, String pathname) {
        File myfile = new File(pathname);
        // Any drawable, adaptive icons among them, is drawn into a bitmap of its own size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, myDrawable.getIntrinsicWidth()),
                Math.max(1, myDrawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        // A drawable paints into its bounds, so they are set to the whole bitmap; an intrinsic
        // size of -1, as for a plain colour, gives max(1, -1) = 1 pixel.
        myDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        myDrawable.draw(new Canvas(bitmap));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the image is encoded fully in
        // memory before the file is opened.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();  // Create the byte array
        // The stream is closed even if the write fails, and an existing file of the same name is
        // overwritten, so icons are refreshed on each listing.
        try (FileOutputStream fos = new FileOutputStream(myfile)) {  //Create the output stream pointing to a file
            fos.write(bitmapdata);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void _hideNavigationBar() {
        Activity act = this.cordova.getActivity();
        // Sticky immersive mode lets a swipe show the bars briefly, then hides them again; the
        // layout flags keep content sized as if the bars were absent, so it does not jump when
        // they appear.
        act.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

    }
}
