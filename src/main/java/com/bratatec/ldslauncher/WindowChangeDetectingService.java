/*
 * Watches, as an accessibility service, for windows coming to the front and asks the system to
 * kill the background processes of the stock browser package whenever one of its activities
 * appears. onServiceConnected subscribes to window-state changes only, and onAccessibilityEvent
 * keeps only events whose class is a real activity by checking it through tryGetActivity. No state
 * is kept between events.
 */
package com.bratatec.ldslauncher;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class WindowChangeDetectingService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The info set here takes over from the service's declared configuration, so only
        // window-state events arrive afterwards.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // The flag exists from API 16, so older devices keep the default flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }

        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Both names are needed to build the component, and either can be null for some
            // windows.
            if (event.getPackageName() != null && event.getClassName() != null) {
                ComponentName componentName = new ComponentName(
                        event.getPackageName().toString(),
                        event.getClassName().toString()
                );

                // Dialogs, menus and popups raise the same event type, but their class is no
                // declared activity, so the lookup yields null.
                ActivityInfo activityInfo = tryGetActivity(componentName);
                boolean isActivity = activityInfo != null;
                if (isActivity) {
                    Log.i("CurrentActivityName", componentName.flattenToShortString());
                    Log.i("CurrentActivityPackage", event.getPackageName().toString());
                    // Only this exact package name matches; other browser apps pass through.
                    if(event.getPackageName().toString().equals("com.android.browser")) {
                        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        Log.i("CurrentActivityKilling", event.getPackageName().toString());
                        manager.killBackgroundProcesses(event.getPackageName().toString());
                    } else {
                        Log.i("CurrentActivityNotBrowser", "Current package is not com.android.browser");
                    }
                } else {
                    Log.i("CurrentActivityNotActivity", event.getPackageName().toString());
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * A missing component becomes null instead of an exception, so callers just test for null.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
