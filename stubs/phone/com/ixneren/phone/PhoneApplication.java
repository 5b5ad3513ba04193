// Part of the phone stand-in, named in robolectric.properties: gives the simulated phone a validated
// internet connection, and starts the manifest's content providers as Android does when the app's
// process starts (Robolectric does not), before the app runs.
package com.ixneren.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class PhoneApplication extends Application {
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities net = ShadowNetworkCapabilities.newInstance();
        shadowOf(net).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(net).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), net);
        try {
            for (ProviderInfo p : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
