/*
 * Enqueues WorkManager heartbeat work for a provider and owner scope: a one-time request that
 * replaces any pending one, and a 15-minute periodic request that is kept if already present. Both
 * need a connected network and carry the provider and scope as input data. Work names come from a
 * trace id of "provider:ownerScope", so each pair has its own work.
 */
package com.beldero.paymentgateway;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class HeartbeatDeliveryScheduler {
  private static final String UNIQUE_WORK_PREFIX = "beldero-gateway-heartbeat:";
  private static final long BACKOFF_SECONDS = 30;
  private static ScheduleHook scheduleHookForTesting;

  interface ScheduleHook {
    void onSchedule(Context context, String provider, String ownerScope);
  }

  private HeartbeatDeliveryScheduler() {}

  /**
   * A non-null hook makes schedule report the call instead of enqueuing; only schedule consults
   * it.
   */
  static void setScheduleHookForTesting(ScheduleHook hook) {
    scheduleHookForTesting = hook;
  }

  static String uniqueWorkName(String provider, String ownerScope) {
    return UNIQUE_WORK_PREFIX + PaymentGatewayLog.detectionTraceId(provider + ":" + ownerScope);
  }

  static void schedule(Context context, String provider, String ownerScope) {
    ScheduleHook hook = scheduleHookForTesting;
    if (hook != null) {
      hook.onSchedule(context, provider, ownerScope);
      return;
    }

    Data inputData = new Data.Builder()
      .putString("provider", provider)
      .putString("ownerScope", ownerScope)
      .build();
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(HeartbeatDeliveryWorker.class)
      .setInputData(inputData)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
      .build();
    // REPLACE cancels a one-time heartbeat still waiting under this name, so repeated calls
    // collapse into one run. Failed runs retry with exponential backoff starting at 30 seconds.
    WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
      uniqueWorkName(provider, ownerScope),
      ExistingWorkPolicy.REPLACE,
      request
    );
  }

  static void schedulePeriodic(Context context, String provider, String ownerScope) {
    Data inputData = new Data.Builder()
      .putString("provider", provider)
      .putString("ownerScope", ownerScope)
      .build();
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
      HeartbeatDeliveryWorker.class,
      15, TimeUnit.MINUTES
    )
      .setInputData(inputData)
      .setConstraints(constraints)
      .build();
    // KEEP leaves an existing periodic request and its timing untouched, so calling this on every
    // boot does not restart the interval. The ":periodic" suffix keeps its name apart from the
    // one-time work.
    WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
      uniqueWorkName(provider, ownerScope) + ":periodic",
      ExistingPeriodicWorkPolicy.KEEP,
      request
    );
  }
}
