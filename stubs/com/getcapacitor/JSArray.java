// Stand-in for the Capacitor bridge (com.getcapacitor), which is not buildable here: only the
// members this project calls, plus the host's part. See README.md.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array as the bridge hands it over. */
public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
