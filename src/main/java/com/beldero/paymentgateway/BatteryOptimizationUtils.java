package com.beldero.paymentgateway;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

final class BatteryOptimizationUtils {
    private BatteryOptimizationUtils() {
    }

    /** True when the system exempts this app from battery optimisation. */
    static boolean isIgnoringOptimizations(Context context) {
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * NEW_TASK is needed because the context need not be an Activity. Returns false when no
     * screen handles the battery optimisation settings action.
     */
    static boolean openExemptionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        }
    }
}
