/*
 * Capacitor plugin "NavoWidgets" that connects the web layer to the home-screen widgets. It
 * reports a state snapshot, saves the watchlist and launcher lists, triggers a refresh, lists
 * installed apps, asks the launcher to pin a widget and sets wallpapers. Each write goes to
 * WidgetStore first and then repaints the widgets through WidgetUpdater. Slow work such as the
 * refresh, the app query and the wallpaper decode runs through the bridge's executor rather than
 * on the calling thread. OPEN_TOOL intents from widget taps are forwarded to the web layer as
 * "openTool" events.
 */
package com.ixneren.app.widgets;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

@CapacitorPlugin(name = "NavoWidgets")
public class NavoWidgetsPlugin extends Plugin {

    /**
     * Each row holds the id, a display name and a drawable resource name. The id also names the
     * preview asset wallpapers/<id>.jpg.
     */
    static final String[][] WALLPAPERS = {
        {"ring", "Ring", "wallpaper_ring"},
        {"products", "Products", "wallpaper_products"},
        {"lets", "Let's NAVO it", "wallpaper_lets"},
        {"blue", "Blue", "wallpaper_blue"},
    };

    @Override
    public void load() {
        // Self-heal the background refresh schedule on every app open.
        WatchlistWorker.schedule(getContext());
        // A widget tap that cold-launched the app: handle the intent that
        // arrived with the process (handleOnNewIntent is not called for it).
        if (getActivity() != null) {
            // handleOnNewIntent clears the action once the intent is handled, so this launch
            // intent is not forwarded a second time if load runs again.
            handleOnNewIntent(getActivity().getIntent());
        }
    }

    /** A widget tapped while the WebView is alive: route to the tool. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Only OPEN_TOOL intents that carry a url become events, and every other intent is
        // ignored.
        if (intent == null || !"com.ixneren.app.OPEN_TOOL".equals(intent.getAction())) return;
        String url = intent.getStringExtra(WidgetLaunch.EXTRA_URL);
        if (url == null) return;
        JSObject o = new JSObject();
        o.put("url", url);
        o.put("name", intent.getStringExtra(WidgetLaunch.EXTRA_NAME));
        o.put("icon", intent.getStringExtra(WidgetLaunch.EXTRA_ICON));
        // Resetting the action marks the intent as handled, so it does not fire again when it is
        // read back through getIntent.
        intent.setAction(Intent.ACTION_MAIN); // consume
        // With retain set to true, Capacitor keeps the event until a listener registers, which
        // covers taps that arrive before the web layer has subscribed.
        notifyListeners("openTool", o, true);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        Context c = getContext();
        JSObject r = new JSObject();
        r.put("version", 1);
        r.put("watchlist", new JSArray(toList(WidgetStore.watchlist(c))));
        JSArray launcher = new JSArray();
        for (String id : WidgetStore.launcher(c)) launcher.put(id);
        r.put("launcher", launcher);

        JSArray products = new JSArray();
        for (String[] p : WidgetStore.PRODUCTS) {
            JSObject o = new JSObject();
            o.put("id", p[0]); o.put("name", p[1]); o.put("url", p[2]); o.put("icon", p[4]);
            products.put(o);
        }
        r.put("products", products);

        JSArray wp = new JSArray();
        for (String[] w : WALLPAPERS) {
            JSObject o = new JSObject();
            o.put("id", w[0]); o.put("name", w[1]);
            o.put("preview", assetDataUrl(c, "wallpapers/" + w[0] + ".jpg", "image/jpeg"));
            wp.put(o);
        }
        r.put("wallpapers", wp);

        JSObject widgets = new JSObject();
        widgets.put("launcher", WidgetUpdater.count(c, LauncherWidget.class));
        widgets.put("watchlist", WidgetUpdater.count(c, WatchlistWidget.class));
        r.put("widgets", widgets);
        r.put("canPin", canPin(c));
        r.put("lastOk", WidgetStore.lastOk(c));
        r.put("lastRefresh", WidgetStore.lastRefresh(c));
        r.put("lastError", WidgetStore.lastError(c));
        r.put("refreshHours", 4L);
        call.resolve(r);
    }

    /**
     * Copies each element with opt, so the result has the same length and order as the input and
     * nulls stay in place.
     */
    static List<Object> toList(JSONArray a) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.opt(i));
        return l;
    }

    /**
     * Reads the whole asset and returns it as a base64 data URL. Any failure, such as a missing
     * asset, yields an empty string, so getState shows an empty preview instead of failing.
     */
    static String assetDataUrl(Context c, String asset, String mime) {
        try (InputStream in = c.getAssets().open(asset)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return "data:" + mime + ";base64," + Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    @PluginMethod
    public void setWatchlist(PluginCall call) {
        JSArray a = call.getArray("containers", new JSArray());
        List<String> refs = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty()) refs.add(s);
        }
        Context c = getContext();
        List<String> added = WidgetStore.setWatchlist(c, refs);
        // Repaint every widget now, then fetch real data for the newly
        // added containers in the background.
        WidgetUpdater.updateAll(c);
        // Self-heal: make sure the refresh job is scheduled.
        WatchlistWorker.schedule(c);
        // A one-off refresh starts only when something new was added, so a plain reorder or
        // removal does not trigger a fetch.
        if (!added.isEmpty()) WatchlistWorker.runOnce(c, false);
        JSObject r = new JSObject();
        r.put("watchlist", new JSArray(toList(WidgetStore.watchlist(c))));
        JSArray ad = new JSArray();
        for (String s : added) ad.put(s);
        r.put("added", ad);
        call.resolve(r);
    }

    @PluginMethod
    public void refreshNow(PluginCall call) {
        Context c = getContext();
        getBridge().execute(() -> {
            int n = 0;
            try {
                n = WatchlistRefresher.run(c, true);
            } catch (Throwable t) {
                // On failure, resolve with the stored state
            }
            JSObject r = new JSObject();
            r.put("updated", n);
            r.put("watchlist", new JSArray(toList(WidgetStore.watchlist(c))));
            r.put("lastOk", WidgetStore.lastOk(c));
            r.put("lastError", WidgetStore.lastError(c));
            call.resolve(r);
        });
    }

    @PluginMethod
    public void setLauncherApps(PluginCall call) {
        JSArray a = call.getArray("packages", new JSArray());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty()) items.add(s);
        }
        WidgetStore.setLauncher(getContext(), items);
        WidgetUpdater.updateLauncher(getContext());
        JSObject r = new JSObject();
        JSArray out = new JSArray();
        for (String id : WidgetStore.launcher(getContext())) out.put(id);
        r.put("launcher", out);
        call.resolve(r);
    }

    @PluginMethod
    public void listInstalledApps(PluginCall call) {
        boolean icons = call.getBoolean("icons", true);
        Context c = getContext();
        getBridge().execute(() -> {
            PackageManager pm = c.getPackageManager();
            Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> ris = pm.queryIntentActivities(q, 0);
            List<JSObject> apps = new ArrayList<>();
            List<String> seen = new ArrayList<>();
            for (ResolveInfo ri : ris) {
                String pkg = ri.activityInfo.packageName;
                if (pkg.equals(c.getPackageName()) || seen.contains(pkg)) continue;
                seen.add(pkg);
                JSObject o = new JSObject();
                o.put("package", pkg);
                o.put("label", String.valueOf(ri.loadLabel(pm)));
                if (icons) o.put("icon", iconDataUrl(ri.loadIcon(pm)));
                apps.add(o);
            }
            Collections.sort(apps, (x, y) ->
                    x.getString("label", "").toLowerCase(Locale.ROOT)
                            .compareTo(y.getString("label", "").toLowerCase(Locale.ROOT)));
            JSArray out = new JSArray();
            for (JSObject o : apps) out.put(o);
            JSObject r = new JSObject();
            r.put("apps", out);
            call.resolve(r);
        });
    }

    /**
     * Draws the drawable into a 72×72 pixel ARGB bitmap whatever its own size, then encodes it as
     * a PNG data URL. Any failure yields an empty string.
     */
    static String iconDataUrl(Drawable d) {
        try {
            int s = 72;
            Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(b);
            d.setBounds(0, 0, s, s);
            d.draw(cv);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
            return "data:image/png;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable e) { return ""; }
    }

    /**
     * The pin API needs Android O or later and also a launcher that supports it. Both pinWidget
     * and getState use this check.
     */
    static boolean canPin(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && AppWidgetManager.getInstance(c).isRequestPinAppWidgetSupported();
    }

    /**
     * Any kind other than "launcher" pins the watchlist widget. requested only reports whether the
     * request was passed to the launcher, not whether the user placed the widget.
     */
    @PluginMethod
    public void pinWidget(PluginCall call) {
        String kind = call.getString("kind", "watchlist");
        Context c = getContext();
        JSObject r = new JSObject();
        if (!canPin(c)) {
            r.put("supported", false);
            r.put("requested", false);
            call.resolve(r);
            return;
        }
        Class<?> cls = "launcher".equals(kind) ? LauncherWidget.class : WatchlistWidget.class;
        boolean ok = AppWidgetManager.getInstance(c)
                .requestPinAppWidget(new ComponentName(c, cls), null, null);
        r.put("supported", true);
        r.put("requested", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void setWallpaper(PluginCall call) {
        String id = call.getString("id", "");
        String target = call.getString("target", "both");
        String res = null;
        for (String[] w : WALLPAPERS) if (w[0].equals(id)) res = w[2];
        if (res == null) { call.reject("unknown wallpaper", "bad_id"); return; }
        Context c = getContext();
        int resId = c.getResources().getIdentifier(res, "drawable", c.getPackageName());
        getBridge().execute(() -> {
            try (InputStream in = c.getResources().openRawResource(resId)) {
                WallpaperManager wm = WallpaperManager.getInstance(c);
                int flags = "home".equals(target) ? WallpaperManager.FLAG_SYSTEM
                        : "lock".equals(target) ? WallpaperManager.FLAG_LOCK
                        : (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                // A null crop hint means the whole image is used.
                wm.setStream(in, null, true, flags);
                JSObject r = new JSObject();
                r.put("ok", true); r.put("id", id); r.put("target", target);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("could not set the wallpaper", "failed", e);
            }
        });
    }
}
