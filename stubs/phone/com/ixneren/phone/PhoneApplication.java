// Part of the phone stand-in, named in robolectric.properties: gives the simulated phone a validated
// internet connection, and begins each app start as a new process would: without the process-wide
// instances of WorkManager and androidx.startup, nor RemoteViewsService's cached factories
// (Robolectric keeps these statics from one app start to the next), and with the manifest's content
// providers started before the app runs.
package com.ixneren.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.RemoteViewsService;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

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
            for (Field f : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
            Field factories = RemoteViewsService.class.getDeclaredField("sRemoteViewFactories");
            factories.setAccessible(true);
            ((Map<?, ?>) factories.get(null)).clear();
            // On Android a process creates its manifest's content providers before
            // Application.onCreate runs. Here they are created at the end of onCreate, after the
            // network and the cleared statics are set up.
            for (ProviderInfo p : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
