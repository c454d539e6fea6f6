/*
 * Builds the starting state the payment gateway tests share under Robolectric. It marks the app
 * debuggable, grants the listener service notification access through secure settings, and builds
 * configure options, posted notifications and queue entries from fixed values. Tests call
 * makeDebuggable before configuring delivery against GatewayServer's endpoint, and
 * configureOptions always embeds TOKEN, the same token each test hands to GatewayServer.
 */
package com.beldero.paymentgateway;

import android.app.Notification;
import android.content.ComponentName;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

/** Device states and notifications that the payment gateway tests start from. */
final class GatewayFixture {
    static final String YAPE_PACKAGE = "com.bcp.innovacxion.yapeapp";
    static final String GMAIL_PACKAGE = "com.google.android.gm";
    static final String TOKEN = "gw-token-1";

    private GatewayFixture() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** As a debug build has it: only then is a loopback gateway accepted. */
    static void makeDebuggable() {
        // Changes the flags of the shared ApplicationInfo in place, so the flag lasts for the rest
        // of the test; the OR keeps any flags that were already set.
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    static void grantNotificationAccess() {
        // Writes this one flattened component name as the whole setting value and replaces any
        // listener set before, so access checks that read this setting see only this service as
        // enabled.
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners",
            new ComponentName(context(), PaymentGatewayNotificationListenerService.class).flattenToString());
    }

    static String configureOptions(String endpoint, String owner, String deviceId) {
        // Builds the JSON by plain concatenation with no escaping, so the arguments must not
        // contain quotes or backslashes.
        return "{\"provider\":\"yape\",\"ownerScope\":\"" + owner + "\",\"gatewayToken\":\"" + TOKEN
            + "\",\"detectionEndpointUrl\":\"" + endpoint + "\",\"deviceId\":\"" + deviceId + "\"}";
    }

    static StatusBarNotification notification(String packageName, int id, CharSequence title, String text, long when) {
        Notification notification = new Notification.Builder(context(), "payments")
            .setContentTitle(title)
            .setContentText(text)
            .setWhen(when)
            .build();
        // Uses the package name as both package and op package, with no tag, the test process uid
        // and user, and the same time as the notification's own when.
        return new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0, notification,
            Process.myUserHandle(), null, when);
    }

    static PendingDetection detection(String id, String owner) {
        // The reference is masked on listing to its last four characters behind three asterisks,
        // which is the value the listing test expects.
        return new PendingDetection(id, "yape", owner, YAPE_PACKAGE, 2550, "PEN", "2026-12-17T10:00:00.000Z", "Ana Pérez");
    }
}
