/*
 * Checks whether this app has notification listener access, and opens system settings so the user
 * can grant it.
 */
package com.beldero.paymentgateway;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

final class NotificationAccessUtils {
    private NotificationAccessUtils() {
    }

    /**
     * The check is per package: it is true when any listener belonging to this package is enabled,
     * not one specific service.
     */
    static boolean isServiceEnabled(Context context) {
        return NotificationManagerCompat
            .getEnabledListenerPackages(context)
            .contains(context.getPackageName());
    }

    /**
     * Tries the notification listener settings screen first, then this app's details page. Returns
     * false only when neither activity exists. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start them.
     */
    static boolean openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.fromParts("package", context.getPackageName(), null));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
                return true;
            } catch (ActivityNotFoundException ignoredAgain) {
                return false;
            }
        }
    }
}
