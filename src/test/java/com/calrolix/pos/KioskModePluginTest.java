package com.calrolix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.getcapacitor.Bridge;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KioskModePluginTest {
    private static final String KIOSK_URL = "https://shop.test/kiosk";
    private static final String PIN_1234_SHA256 = "03ac674216f3e15c761ee1a5e255f067953623c8b388b4459e13f978d7c846f4";

    private MainActivity activity;
    private Bridge bridge;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppHarness.prepareDevice();
        activity = AppHarness.launch().get();
        bridge = activity.getBridge();
        prefs = activity.getSharedPreferences(KioskModePlugin.PREFS, Context.MODE_PRIVATE);
    }

    private void enter() {
        assertNull(AppHarness.call(bridge, "KioskMode", "enter", "{\"url\":\"" + KIOSK_URL + "\",\"pin\":\"1234\"}").error);
    }

    private int lockTaskState() {
        return activity.getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    private View exitZone() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private AlertDialog answerPinDialog(String pin, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void enterPinsTheUrlSavesTheStateAndLocksTheTask() {
        assertFalse(AppHarness.call(bridge, "KioskMode", "isActive", "{}").data.optBoolean("active"));
        enter();

        assertEquals(KIOSK_URL, shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(prefs.getBoolean(KioskModePlugin.KEY_ACTIVE, false));
        assertEquals(KIOSK_URL, prefs.getString(KioskModePlugin.KEY_URL, null));
        assertEquals(PIN_1234_SHA256, prefs.getString(KioskModePlugin.KEY_PIN, null));
        assertEquals(bridge.getServerUrl(), prefs.getString(KioskModePlugin.KEY_RETURN_URL, null));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
        assertEquals(Gravity.BOTTOM | Gravity.START, ((FrameLayout.LayoutParams) exitZone().getLayoutParams()).gravity);
        assertTrue(AppHarness.call(bridge, "KioskMode", "isActive", "{}").data.optBoolean("active"));
    }

    @Test
    public void enterRejectsAMissingUrlAndANonDigitPin() {
        assertEquals("url requerida", AppHarness.call(bridge, "KioskMode", "enter", "{\"pin\":\"1234\"}").error);
        assertEquals("PIN inválido",
            AppHarness.call(bridge, "KioskMode", "enter", "{\"url\":\"" + KIOSK_URL + "\",\"pin\":\"12a4\"}").error);
        assertFalse(prefs.getBoolean(KioskModePlugin.KEY_ACTIVE, false));
    }

    @Test
    public void rightPinExitsToTheReturnUrl() {
        enter();
        CompletableFuture<AppHarness.Result> exit = AppHarness.start(bridge, "KioskMode", "requestExit", "{}");
        answerPinDialog("1234", AlertDialog.BUTTON_POSITIVE);

        assertTrue(AppHarness.await(exit).data.optBoolean("exited"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        assertFalse(prefs.contains(KioskModePlugin.KEY_ACTIVE));
        assertEquals(bridge.getServerUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void wrongPinCancelAndInactiveStateDoNotExit() {
        assertFalse(AppHarness.call(bridge, "KioskMode", "requestExit", "{}").data.optBoolean("exited", true));
        enter();

        CompletableFuture<AppHarness.Result> wrong = AppHarness.start(bridge, "KioskMode", "requestExit", "{}");
        answerPinDialog("9999", AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppHarness.await(wrong).data.optBoolean("exited", true));
        assertEquals("PIN incorrecto", ShadowToast.getTextOfLatestToast());

        CompletableFuture<AppHarness.Result> cancelled = AppHarness.start(bridge, "KioskMode", "requestExit", "{}");
        answerPinDialog("1234", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppHarness.await(cancelled).data.optBoolean("exited", true));

        CompletableFuture<AppHarness.Result> dismissed = AppHarness.start(bridge, "KioskMode", "requestExit", "{}");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(AppHarness.await(dismissed).data.optBoolean("exited", true));

        assertTrue(prefs.getBoolean(KioskModePlugin.KEY_ACTIVE, false));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
    }

    @Test
    public void onlyAThreeSecondHoldOnTheCornerOpensThePinDialog() {
        enter();
        View zone = exitZone();
        touch(zone, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        touch(zone, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        touch(zone, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
