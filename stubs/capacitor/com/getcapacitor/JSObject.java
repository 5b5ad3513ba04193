// Stand-in for the Capacitor bridge: a JSON object whose put does not throw.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String key, Object value) {
        // Capacitor's JSObject swallows a JSONException from put and returns itself. This stub
        // throws IllegalArgumentException instead.
        try { super.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, long value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }

    public String getString(String key, String defaultValue) {
        Object v = opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }
}
