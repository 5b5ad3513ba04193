package com.ixneren.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.ixneren.app.widgets.NavoWidgetsPlugin;

/**
 * Hosts the Capacitor bridge and registers the widget plugin so JS can call it.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be registered BEFORE the bridge starts (super.onCreate).
        registerPlugin(NavoWidgetsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
