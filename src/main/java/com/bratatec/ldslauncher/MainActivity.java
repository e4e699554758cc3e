package com.bratatec.ldslauncher;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    public static final String DRAW_OVER_OTHER_APPS =
            "android.permission.SYSTEM_ALERT_WINDOW";
    // The status bar strip, kept so that it can be removed when the activity is destroyed.
    private CustomViewGroup overlayView;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ENABLE FULL SCREEN
        if (!isTaskRoot()) {
            finish();
        } else {
            // Overlay access is a per-app user setting only above API 22. The settings screen
            // opens without waiting for a result, so startup goes on and the strip below is added
            // only if access is already granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                //check if the permission is already available
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    Log.i("MainActivityLauncher", "Needs to request permission for system_alert_window");
                    //If the draw over permission is not available open the settings screen
                    //to grant the permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(intent);
                }
            }

            // Status Bar
            WindowManager manager = ((WindowManager) getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE));

            // A transparent strip, as tall as the status bar, is laid across the top of the
            // screen. Not focusable, so key input still reaches the activity.
            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            localLayoutParams.gravity = Gravity.TOP;
            localLayoutParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            // this is to enable the notification to recieve touch events
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            // Draws over status bar
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            int statusBarHeight;
            // The platform dimen gives the exact height. If it is absent, 24 is scaled by
            // scaledDensity, e.g. 24 × 3.0 = 72 px.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                Log.i("MainActivityLauncher", "Status Bar height using ResId: " + Integer.toString(statusBarHeight));
            } else {
                statusBarHeight = (int) (24.0F * getResources().getDisplayMetrics().scaledDensity);
                Log.i("MainActivityLauncher", "Status Bar height using calculation: " + Integer.toString(statusBarHeight));

            }
            localLayoutParams.height = statusBarHeight;
            localLayoutParams.format = PixelFormat.TRANSPARENT;

            CustomViewGroup view = new CustomViewGroup(this);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
                    || Settings.canDrawOverlays(getApplicationContext())) {
                manager.addView(view, localLayoutParams);
                overlayView = view;
            }
            // Window features must be requested before a content view exists, so keep this ahead
            // of loadUrl.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            UiChangeListener();
            loadUrl(launchUrl);
        }
    }
    //Makes Navigation Bar Invisible
    public void UiChangeListener(){
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                decorView.setSystemUiVisibility(0x00001706);

            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the activity can restore the default bars, so the value is reapplied here.
        // Keep it equal to the one in UiChangeListener.
        getWindow().getDecorView().setSystemUiVisibility(0x00001706);
    }
    @Override
    public void onDestroy() {
        // The strip sits in the application's window manager, so it would outlive the activity.
        if (overlayView != null) {
            ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                    .removeView(overlayView);
        }
        super.onDestroy();
    }

}
