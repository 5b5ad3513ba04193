// Stand-in for the Capacitor bridge: the activity that hosts the bridge and its registered plugins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    protected Bridge bridge;

    /** Must come before onCreate: the bridge creates its plugins when it starts. */
    public void registerPlugin(Class<? extends Plugin> plugin) { plugins.add(plugin); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the plugins are created here. Capacitor's BridgeActivity also builds a WebView and
        // loads the web app into it.
        bridge = new Bridge(this, plugins);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null) bridge.onNewIntent(intent);
    }

    public Bridge getBridge() { return bridge; }
}
