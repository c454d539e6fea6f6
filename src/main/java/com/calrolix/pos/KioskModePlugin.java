/*
 * Capacitor plugin that pins the web view to one URL behind a staff PIN. Its state lives in the
 * kiosk_mode preferences: the active flag, the kiosk URL, the PIN hash and a return URL. enter()
 * saves that state, wipes the web session, loads the URL, starts lock task mode and adds a hidden
 * corner exit zone. Holding the zone, or calling requestExit(), opens a PIN dialog, and a correct
 * PIN runs exitKiosk() to undo those steps. load() adds the zone back while the flag is set.
 */
package com.calrolix.pos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@CapacitorPlugin(name = "KioskMode")
public class KioskModePlugin extends Plugin {

  public static final String PREFS = "kiosk_mode";
  public static final String KEY_ACTIVE = "active";
  public static final String KEY_URL = "kiosk_url";
  public static final String KEY_PIN = "pin_hash";
  public static final String KEY_RETURN_URL = "return_url";

  private static final long EXIT_HOLD_MS = 3000L;

  /**
   * This handler is bound to the main looper, so the delayed hold callback runs on the UI thread,
   * where dialogs can be shown.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Passes no call because a screen hold has no JavaScript caller to resolve.
   */
  private final Runnable exitHoldRunnable = () -> showExitDialog(null);
  /**
   * Null while no overlay is attached, which prevents a second overlay from being added or a
   * removed one from being removed again.
   */
  private View exitZone;

  @Override
  public void load() {
    SharedPreferences prefs = prefs();
    if (prefs.getBoolean(KEY_ACTIVE, false)) {
      // Re-attach the hidden exit overlay on the UI thread.
      getActivity().runOnUiThread(this::attachExitZone);
    }
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // ─────────────────────────────────────────────────────────────────────────
  // JS-callable methods
  // ─────────────────────────────────────────────────────────────────────────

  @PluginMethod
  public void enter(PluginCall call) {
    String url = call.getString("url");
    String pin = call.getString("pin");
    if (url == null || url.isEmpty()) {
      call.reject("url requerida");
      return;
    }
    // Accepts 4 to 6 digits, so "1234" passes while "123" or "12a4" is rejected before any state
    // changes.
    if (pin == null || !pin.matches("^\\d{4,6}$")) {
      call.reject("PIN inválido");
      return;
    }
    getActivity().runOnUiThread(() -> {
      // Capture current URL before overwriting (so Exit can return here)
      String currentUrl = getBridge().getWebView().getUrl();
      // Only the SHA-256 hex digest of the PIN is stored. The dialog hashes the typed PIN the same
      // way and compares the two.
      prefs().edit()
        .putBoolean(KEY_ACTIVE, true)
        .putString(KEY_URL, url)
        .putString(KEY_PIN, sha256(pin))
        .putString(KEY_RETURN_URL, currentUrl)
        .apply();
      wipeSession();
      getBridge().getWebView().loadUrl(url);
      getActivity().startLockTask();
      attachExitZone();
      call.resolve();
    });
  }

  @PluginMethod
  public void requestExit(PluginCall call) {
    if (!prefs().getBoolean(KEY_ACTIVE, false)) {
      call.resolve(new JSObject().put("exited", false));
      return;
    }
    getActivity().runOnUiThread(() -> showExitDialog(call));
  }

  @PluginMethod
  public void isActive(PluginCall call) {
    call.resolve(new JSObject().put("active", prefs().getBoolean(KEY_ACTIVE, false)));
  }

  // ─────────────────────────────────────────────────────────────────────────
  // Internal
  // ─────────────────────────────────────────────────────────────────────────

  private void attachExitZone() {
    if (exitZone != null) return;
    ViewGroup root = (ViewGroup) getActivity().getWindow().getDecorView();
    int size = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 64, getContext().getResources().getDisplayMetrics());
    View zone = new View(getContext());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        size, size, Gravity.BOTTOM | Gravity.START);
    zone.setLayoutParams(lp);
    // ACTION_DOWN returns true so that the later UP or CANCEL event still arrives. Releasing
    // within 3000 ms removes the pending callback, so only an unbroken three-second hold opens the
    // dialog.
    zone.setOnTouchListener((v, event) -> {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          handler.postDelayed(exitHoldRunnable, EXIT_HOLD_MS);
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          handler.removeCallbacks(exitHoldRunnable);
          return true;
        default:
          return false;
      }
    });
    root.addView(zone);
    exitZone = zone;
  }

  private void detachExitZone() {
    // Cancels a hold in progress first, so the dialog cannot appear after kiosk mode ends.
    handler.removeCallbacks(exitHoldRunnable);
    if (exitZone != null) {
      ViewGroup root = (ViewGroup) getActivity().getWindow().getDecorView();
      root.removeView(exitZone);
      exitZone = null;
    }
  }

  private void showExitDialog(PluginCall call) {
    // The flag is read again when the dialog is about to open, so a hold or request while inactive
    // only reports exited false.
    if (!prefs().getBoolean(KEY_ACTIVE, false)) {
      if (call != null) call.resolve(new JSObject().put("exited", false));
      return;
    }
    // Either button sets this flag, so the dismiss listener, which also fires after a button
    // closes the dialog, does not resolve the call a second time.
    final boolean[] handled = { false };
    EditText input = new EditText(getContext());
    input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
        | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    new AlertDialog.Builder(getContext())
        .setTitle("Salir de Autoatención")
        .setMessage("Ingresa el PIN de staff")
        .setView(input)
        .setPositiveButton("Salir", (dialog, which) -> {
          handled[0] = true;
          String enteredHash = sha256(input.getText().toString());
          String stored = prefs().getString(KEY_PIN, null);
          if (enteredHash != null && enteredHash.equals(stored)) {
            exitKiosk();
            if (call != null) call.resolve(new JSObject().put("exited", true));
          } else {
            // A wrong PIN closes the dialog and reports exited false; retrying needs another hold
            // or request.
            Toast.makeText(getContext(), "PIN incorrecto", Toast.LENGTH_SHORT).show();
            if (call != null) call.resolve(new JSObject().put("exited", false));
          }
        })
        .setNegativeButton("Cancelar", (dialog, which) -> {
          handled[0] = true;
          if (call != null) call.resolve(new JSObject().put("exited", false));
        })
        .setOnDismissListener(dialog -> {
          if (!handled[0] && call != null) {
            call.resolve(new JSObject().put("exited", false));
          }
        })
        .show();
  }

  private void exitKiosk() {
    // Read first because clear() below removes this value along with the flag, the URL and the PIN
    // hash.
    String returnUrl = prefs().getString(KEY_RETURN_URL, null);
    detachExitZone();
    getActivity().stopLockTask();
    prefs().edit().clear().apply();
    wipeSession();
    // Return to the page shown before entering kiosk mode, or the app's server URL
    String target = (returnUrl != null && !returnUrl.isEmpty())
        ? returnUrl : getBridge().getServerUrl();
    getBridge().getWebView().loadUrl(target);
  }

  private void wipeSession() {
    // Removes every cookie without a callback, and flush() then writes the change to storage
    // before the web storage data is deleted.
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();
    WebStorage.getInstance().deleteAllData();
  }

  private static String sha256(String input) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(digest.length * 2);
      // Each byte becomes two lowercase hex digits, so the digest is always 64 characters long.
      for (byte b : digest) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }
}
