// Stand-in for the Capacitor bridge: the base of a native plugin, with what the bridge hands it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    Bridge bridge;

    public void load() {}

    public Context getContext() { return bridge.getContext(); }

    public Activity getActivity() { return bridge.getActivity(); }

    public Bridge getBridge() { return bridge; }

    protected void handleOnNewIntent(Intent intent) {}

    /** Hands an event to the web side's listeners; with retain it is kept until one listens. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.notify(this, eventName, data, retainUntilConsumed);
    }
}
