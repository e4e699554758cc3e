/*
 * Tests for the accessibility service. On a window-state change, the service kills the browser's
 * background processes, but only when the event's class names a registered activity of that
 * package. setupService creates the service, and start registers one browser activity and one
 * activity from another package. Each test feeds events through windowChanged and then reads the
 * shadow activity manager's background package. That field stays null until a kill of background
 * processes is requested, so null proves no kill happened.
 */
package com.bratatec.ldslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WindowChangeDetectingServiceTest {

    private WindowChangeDetectingService service;
    private ShadowActivityManager activities;

    @Before
    public void start() {
        service = Robolectric.setupService(WindowChangeDetectingService.class);
        activities = shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE));
        // Both activities are registered, so the other package's event is rejected because of its
        // package, not because the lookup failed.
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.other", "com.example.other.Main"));
    }

    private void windowChanged(String pkg, String className) {
        // Only window-state change events are built, which matches the single event type the
        // service asks for.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void killsTheBrowsersBackgroundProcessesWhenOneOfItsActivitiesComesUp() {
        Intent bind = new Intent("android.accessibilityservice.AccessibilityService").setPackage(service.getPackageName());
        // The manifest must declare the service under the accessibility bind action and guard it
        // with the bind permission, or the system could not bind it.
        ServiceInfo declared = service.getPackageManager().resolveService(bind, 0).serviceInfo;
        assertEquals(WindowChangeDetectingService.class.getName(), declared.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", declared.permission);

        service.onServiceConnected();
        // Unbound, the service keeps what setServiceInfo was given in its own field.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, info.feedbackType);
        // The check is exact equality, so no other flag may be requested.
        assertEquals(AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS, info.flags);

        windowChanged("com.android.browser", "com.android.browser.BrowserActivity");
        assertEquals("com.android.browser", activities.getBackgroundPackage());
    }

    @Test
    public void killsNothingForOtherPackagesNonActivityWindowsOrUnnamedEvents() {
        windowChanged("com.example.other", "com.example.other.Main");
        // android.app.Dialog is not a registered browser activity, so this window must not cause a
        // kill.
        windowChanged("com.android.browser", "android.app.Dialog");
        // A null class name must be skipped without throwing.
        windowChanged("com.android.browser", null);
        assertNull(activities.getBackgroundPackage());
    }
}
