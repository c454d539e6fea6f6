/*
 * Hosts the Capacitor bridge with the kiosk, printer and payment plugins and draws edge to edge.
 * It hides the navigation bar on tablets and resumes kiosk mode on launch from the saved
 * preferences.
 */
package com.calrolix.pos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import androidx.activity.EdgeToEdge;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.beldero.paymentgateway.PaymentGatewayPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge that loads these plugins.
    registerPlugin(KioskModePlugin.class);
    registerPlugin(PrinterPlugin.class);
    registerPlugin(PaymentGatewayPlugin.class);
    // Draw content edge to edge, behind the system bars.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    hideTabletNavigationBar();

    // Restore kiosk mode if active from a previous session
    SharedPreferences prefs = getSharedPreferences(KioskModePlugin.PREFS, MODE_PRIVATE);
    // Uses the flag and URL that KioskModePlugin.enter saved. The plugin's load() restores the
    // exit zone, while this block reloads the page and restarts lock task mode.
    if (prefs.getBoolean(KioskModePlugin.KEY_ACTIVE, false)) {
      String savedUrl = prefs.getString(KioskModePlugin.KEY_URL, null);
      if (savedUrl != null) {
        getBridge().getWebView().loadUrl(savedUrl);
        startLockTask();
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Applied again each time focus returns, so the bar hides again after focus moves away and
    // back.
    if (hasFocus) hideTabletNavigationBar();
  }

  private void hideTabletNavigationBar() {
    // Only tablets (smallest width of at least 600dp) hide the navigation bar.
    if (getResources().getConfiguration().smallestScreenWidthDp < 600) return;

    Window window = getWindow();
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(window, window.getDecorView());
    // A swipe from the edge shows the bars briefly, after which they hide again.
    controller.setSystemBarsBehavior(
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.navigationBars());
  }
}
