// Stand-in for the Capacitor bridge (com.getcapacitor), which is not buildable here: only the
// members this project calls, plus the host's part. See README.md.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose puts chain and never throw; a value JSON cannot hold is left out. */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putQuietly(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putQuietly(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putQuietly(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return putQuietly(key, value);
    }

    private JSObject putQuietly(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // A null key or a non-finite number is not stored.
        }
        return this;
    }
}
