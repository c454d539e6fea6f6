// Stand-in for the Capacitor bridge (com.getcapacitor), which is not buildable here: only the
// members this project calls, plus the host's part. See README.md.
package com.getcapacitor;

import android.content.Context;

import androidx.activity.ComponentActivity;

/** Base of every native plugin; the bridge creates it, loads it and destroys it. */
public class Plugin {

    private Bridge bridge;

    void attach(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Called once after the bridge has created the plugin. */
    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public ComponentActivity getActivity() {
        return bridge.getActivity();
    }

    /** Sends an event to the web layer's listeners of this plugin; unheard, it is dropped. */
    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** As above; with retainUntilConsumed, an unheard event is kept for the first listener. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.triggerListeners(this, eventName, data, retainUntilConsumed);
    }

    /** Called when the bridge's activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
