/*
 * Starts MainActivity through AppHarness and checks the bridge and window state right after
 * launch. setUp runs prepareDevice before every test, so the keystore, network and WorkManager are
 * ready when the plugins load. The cases cover plugin registration, the WebView's first URL,
 * hiding the navigation bar on tablets, and kiosk state restored from KioskModePlugin's
 * preferences.
 */
package com.calrolix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.view.WindowInsets;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        AppHarness.prepareDevice();
    }

    @Test
    public void startLoadsTheThreePlugins() {
        Bridge bridge = AppHarness.launch().get().getBridge();
        // Each plugin is looked up by the name it registers on the bridge.
        assertNotNull(bridge.getPlugin("KioskMode"));
        assertNotNull(bridge.getPlugin("Printer"));
        assertNotNull(bridge.getPlugin("PaymentGateway"));
        // With no saved kiosk state, isActive resolves with active false; comparing to
        // Boolean.FALSE through opt means a missing key fails too.
        assertEquals(Boolean.FALSE, AppHarness.call(bridge, "KioskMode", "isActive", "{}").data.opt("active"));
        // Without kiosk state, the WebView loads the bridge's own server URL.
        assertEquals(bridge.getServerUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletStartHidesTheNavigationBar() {
        MainActivity activity = AppHarness.launch().get();
        int requested = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        // The navigation bar bit must be absent from the requested visible types, which means the
        // bar is hidden.
        assertEquals(0, requested & WindowInsets.Type.navigationBars());
    }

    @Test
    public void startRestoresKioskUrlAndLockTask() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the kiosk flag and URL are stored before launch reads
        // them.
        context.getSharedPreferences(KioskModePlugin.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KioskModePlugin.KEY_ACTIVE, true)
            .putString(KioskModePlugin.KEY_URL, "https://shop.test/kiosk")
            .commit();
        MainActivity activity = AppHarness.launch().get();
        // The saved kiosk URL replaces the server URL as the first page loaded.
        assertEquals("https://shop.test/kiosk", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // Restoring kiosk mode also puts the activity into lock task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertTrue(AppHarness.call(activity.getBridge(), "KioskMode", "isActive", "{}").data.optBoolean("active"));
    }
}
