/*
 * Decides whether the ongoing gateway status notification for the "yape" provider is shown.
 * refresh collects three checks: loadable credentials for the active owner, enabled notification
 * access and a fresh listener. It hands them to applyState, which either publishes or cancels.
 * Publishing goes through the Operations interface, so the decision can run without a notification
 * manager. The Android implementation creates the channel, checks posting rights, and posts with a
 * pending intent that launches the app.
 */
package com.beldero.paymentgateway;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Shows the gateway status notification only while credentials, notification access and listener liveness all hold.
 */
final class GatewayStatusNotification {
  /**
   * The tag and NOTIFICATION_ID together identify this notification for notify, cancel and
   * isOwnStatusNotification.
   */
  static final String CHANNEL_ID = "beldero_yape_gateway_status";
  static final String NOTIFICATION_TAG = "beldero_yape_gateway_status";
  static final int NOTIFICATION_ID = 7301;
  static final int DELIVERY_NOTIFICATION_ID = 7302;

  interface Operations {
    void publish();

    void cancel();
  }

  private GatewayStatusNotification() {}

  static void refresh(Context context) {
    Context applicationContext = context.getApplicationContext();
    GatewayCredentialStore store = new GatewayCredentialStore(applicationContext);
    // load is used rather than hasCredentials, so an entry that no longer decrypts counts as
    // absent and the store drops it.
    String activeOwner = store.getActiveOwner("yape");
    applyState(
      activeOwner != null && store.load("yape", activeOwner) != null,
      NotificationAccessUtils.isServiceEnabled(applicationContext),
      ListenerLiveness.isFresh(applicationContext),
      new AndroidOperations(applicationContext)
    );
  }

  static void cancel(Context context) {
    try {
      NotificationManagerCompat.from(context.getApplicationContext()).cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    } catch (SecurityException ignored) {
      // Failing to cancel is ignored.
    }
  }

  /**
   * One false check is enough to cancel. For example, credentials and access with a stale listener
   * remove the notification.
   */
  static void applyState(boolean hasCredentials, boolean accessEnabled, boolean fresh, Operations operations) {
    try {
      if (hasCredentials && accessEnabled && fresh) {
        operations.publish();
      } else {
        operations.cancel();
      }
    } catch (SecurityException ignored) {
      // Notification failures must not propagate to callers.
    }
  }

  /**
   * Package, id and tag must all match, so another app's notification with the same id, or one of
   * this app's with another tag, is not taken for the status notification.
   */
  static boolean isOwnStatusNotification(Context context, StatusBarNotification sbn) {
    return sbn != null
      && context.getPackageName().equals(sbn.getPackageName())
      && NOTIFICATION_ID == sbn.getId()
      && NOTIFICATION_TAG.equals(sbn.getTag());
  }

  static Notification buildNotification(Context context, PendingIntent contentIntent) {
    // An icon value of 0 means the app declares none, so the system sync icon is used instead.
    int smallIcon = context.getApplicationInfo().icon != 0
      ? context.getApplicationInfo().icon
      : android.R.drawable.stat_notify_sync_noanim;
    return new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(smallIcon)
      .setContentTitle(context.getString(R.string.beldero_yape_gateway_active_title))
      .setContentText(context.getString(R.string.beldero_yape_gateway_active_text))
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setOnlyAlertOnce(true)
      .setAutoCancel(false)
      .setCategory(Notification.CATEGORY_SERVICE)
      .build();
  }

  /**
   * Builds the notification shown while a worker runs; it carries no content intent.
   */
  static Notification buildWorkerNotification(Context context) {
    int smallIcon = context.getApplicationInfo().icon != 0
      ? context.getApplicationInfo().icon
      : android.R.drawable.stat_notify_sync_noanim;
    return new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(smallIcon)
      .setContentTitle(context.getString(R.string.beldero_yape_gateway_active_title))
      .setContentText(context.getString(R.string.beldero_yape_gateway_active_text))
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setOnlyAlertOnce(true)
      .setAutoCancel(false)
      .setCategory(Notification.CATEGORY_SERVICE)
      .build();
  }

  private static final class AndroidOperations implements Operations {
    private final Context context;
    private final NotificationManagerCompat notificationManager;

    AndroidOperations(Context context) {
      this.context = context;
      this.notificationManager = NotificationManagerCompat.from(context);
    }

    @Override
    public void publish() {
      createChannel();
      // When posting is not allowed, it returns without cancelling, so a notification already
      // shown stays in place.
      if (!canPostNotifications()) return;

      Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launchIntent == null) {
        // Without a launch intent the notification could not open the app, so it is removed instead.
        cancel();
        return;
      }
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent that each publish
      // refreshes; FLAG_IMMUTABLE stops other apps from filling in its intent.
      PendingIntent contentIntent = PendingIntent.getActivity(
        context,
        /* requestCode = */ 0,
        launchIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, buildNotification(context, contentIntent));
    }

    @Override
    public void cancel() {
      notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    private boolean canPostNotifications() {
      // From Android 13 the POST_NOTIFICATIONS runtime permission is required; on every version
      // the user can still switch the app's notifications off.
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
      ) {
        return false;
      }
      return notificationManager.areNotificationsEnabled();
    }

    private void createChannel() {
      // Channels exist only from Android 8. Recreating an existing channel on each publish keeps
      // the user's settings and only updates its name and description.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager == null) return;
      NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        context.getString(R.string.beldero_yape_gateway_channel_name),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setDescription(context.getString(R.string.beldero_yape_gateway_channel_description));
      channel.setSound(null, null);
      channel.enableVibration(false);
      channel.setShowBadge(false);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(channel);
    }
  }
}
