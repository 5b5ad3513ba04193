// Stand-in for the Capacitor bridge: one web call, its options and the promise that its resolve or
// reject settles for the web side.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;

public class PluginCall {
    /** A rejection as the web side sees it: message and code. */
    public static class Rejection extends Exception {
        public final String code;
        public Rejection(String message, String code) { super(message); this.code = code; }
    }

    private final JSObject data;
    final CompletableFuture<JSObject> answer = new CompletableFuture<>();

    public PluginCall(JSObject data) { this.data = data; }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray a = data.optJSONArray(name);
        if (a == null) return defaultValue;
        JSArray out = new JSArray();
        for (int i = 0; i < a.length(); i++) out.put(a.opt(i));
        return out;
    }

    public void resolve(JSObject result) { answer.complete(result); }

    public void reject(String message, String code) { answer.completeExceptionally(new Rejection(message, code)); }

    /**
     * The exception is dropped here. Capacitor's PluginCall logs it with the rejection.
     */
    public void reject(String message, String code, Exception e) { reject(message, code); }
}
