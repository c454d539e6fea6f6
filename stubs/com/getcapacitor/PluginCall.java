// Stand-in for the Capacitor bridge (com.getcapacitor), which is not buildable here: only the
// members this project calls, plus the host's part. See README.md.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** One call from the web layer: its options, and the way its result goes back. */
public class PluginCall {

    /** Receives the one result of a call, as the web layer's promise would. */
    public interface Listener {
        void onResolve(JSObject data);

        void onReject(String message, Exception error);
    }

    private final JSObject data;
    private final Listener listener;

    PluginCall(JSObject data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    /** The option as a string, or null when it is absent or not a string. */
    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /** The option as a whole number, or the default when it is absent or not one. */
    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    /** The option as an array, or null when it is absent or not an array. */
    public JSArray getArray(String key) {
        Object value = data.opt(key);
        if (!(value instanceof JSONArray)) {
            return null;
        }
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.onResolve(result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception error) {
        listener.onReject(message, error);
    }
}
