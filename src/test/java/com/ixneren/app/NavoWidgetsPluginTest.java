/*
 * Calls each NavoWidgets plugin method through the Capacitor bridge the way the web side does,
 * against a file-backed tracking stub and two fake installed apps. The stub and apps are prepared
 * before each test. The call helper waits for the answer, settles pending work, and turns a
 * rejection into a JSON object with a single "rejected" field, so every test reads JSON. The
 * assertions cover both the returned shapes and the side effects: stored data, widget rows,
 * scheduled work, wallpapers and pinned widgets.
 */
package com.ixneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.ixneren.app.widgets.LauncherWidget;
import com.ixneren.app.widgets.WatchlistWidget;
import com.ixneren.app.widgets.WidgetStore;
import com.ixneren.app.widgets.WidgetUpdater;
import com.ixneren.phone.Phone;
import com.ixneren.tracking.TrackingServer;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each plugin call as the web side makes it, and the store's rules under them. */
@RunWith(RobolectricTestRunner.class)
public class NavoWidgetsPluginTest {
    final Context c = RuntimeEnvironment.getApplication();
    TrackingServer api;
    Bridge bridge;

    @Before
    public void start() throws Exception {
        // The stub serves fixed container data from a file, and the navo.api property points the
        // app at it. Both must be set before the activity is built below.
        api = TrackingServer.start(Path.of("stubs/tracking/containers.json"));
        System.setProperty("navo.api", api.url());
        Phone.installApp("com.whatsapp", "WhatsApp");
        Phone.installApp("org.example.notes", "notes");
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @After
    public void stop() throws Exception {
        // Settling before the stub stops lets work queued by the test run while the stub is still
        // answering.
        Phone.settle(bridge);
        api.stop();
    }

    JSONObject call(String method, String options) throws Exception {
        String answer = Phone.answer(bridge.call("NavoWidgets", method, new JSObject(options)));
        Phone.settle(bridge);
        // Phone.answer reports a rejection as text such as "rejected bad_id: unknown wallpaper",
        // which is not JSON, so it is wrapped instead of parsed.
        return answer.startsWith("rejected") ? new JSONObject().put("rejected", answer) : new JSONObject(answer);
    }

    static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.optString(i));
        return l;
    }

    @Test
    public void getStateGivesTheDefaultLauncherProductsWallpapersAndWidgets() throws Exception {
        // One watchlist widget is placed so that the counts below read 1 for watchlist and 0 for
        // launcher.
        Phone.placeWidget(WatchlistWidget.class, R.layout.widget_watchlist_small, 0);
        JSONObject s = call("getState", "{}");
        // The default launcher holds the five navo: tools and then one of the two installed apps.
        // The other installed app, org.example.notes, is not included by default.
        assertEquals(Arrays.asList("navo:tracking", "navo:schedules", "navo:freightrates", "navo:loading",
                "navo:aircargo", "com.whatsapp"), strings(s.getJSONArray("launcher")));
        JSONObject p = s.getJSONArray("products").getJSONObject(2);
        assertEquals("Freight rates", p.getString("name"));
        // Each product object has exactly four keys, so adding a field to products breaks this
        // check.
        assertEquals(4, p.length());
        JSONObject w = s.getJSONArray("wallpapers").getJSONObject(3);
        // The fourth wallpaper's preview must be the bundled asset inlined byte for byte as a JPEG
        // data URL, Base64-encoded with NO_WRAP so it has no line breaks.
        try (InputStream in = c.getAssets().open("wallpapers/blue.jpg")) {
            assertEquals("data:image/jpeg;base64," + Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP),
                    w.getString("preview"));
        }
        assertEquals(0, s.getJSONObject("widgets").getInt("launcher"));
        assertEquals(1, s.getJSONObject("widgets").getInt("watchlist"));
        // Robolectric starts with pin requests unsupported, as the pin test also shows, so canPin
        // is false here.
        assertFalse(s.getBoolean("canPin"));
        // No refresh has succeeded yet, so lastOk is still 0.
        assertEquals(0, s.getLong("lastOk"));
        assertEquals(4, s.getInt("refreshHours"));
    }

    @Test
    public void setWatchlistAnswersRepaintsSchedulesAndFetchesTheNewRefs() throws Exception {
        int widget = Phone.placeWidget(WatchlistWidget.class, R.layout.widget_watchlist_small, 250);
        // Of the three inputs only the first survives: it is uppercased and stripped of dashes.
        // The empty string and "ab-12" are dropped, and added lists only the refs that are new.
        JSONObject r = call("setWatchlist", "{\"containers\": [\"mscu-123456-5\", \"\", \"ab-12\"]}");
        assertEquals(Collections.singletonList("MSCU1234565"), strings(r.getJSONArray("added")));
        assertEquals("MSCU1234565", r.getJSONArray("watchlist").getJSONObject(0).getString("ref"));
        // After settling, the stored item already holds the stub's origin, which shows the new ref
        // was fetched as part of this call.
        assertEquals("SHANGHAI, CHINA", WidgetStore.watchlist(c).getJSONObject(0).getString("origin"));
        // The placed widget is repainted from the fetched data, showing the ETA day and the port
        // codes.
        assertEquals("MSCU1234565 | 12 Jan | CNSHA → NLRTM", Phone.text(Phone.rows(widget).get(0)));
        assertEquals(1, androidx.work.WorkManager.getInstance(c).getWorkInfosForUniqueWork("navo-watchlist").get().size());
    }

    @Test
    public void refreshNowFetchesWhatIsDueAndReportsTheErrors() throws Exception {
        WidgetStore.setWatchlist(c, Arrays.asList("MSCU1234565", "ZZZU0000001"));
        // The stub knows one of the two refs and answers not_found for the other. updated counts
        // only the success, and the failure's code is stored both as lastError and on that item.
        JSONObject r = call("refreshNow", "{}");
        assertEquals(1, r.getInt("updated"));
        assertEquals("not_found", r.getString("lastError"));
        assertEquals("not_found", r.getJSONArray("watchlist").getJSONObject(1).getString("error"));
        // Under the 10-minute cooldown only the failed container is due again.
        assertEquals(0, call("refreshNow", "{}").getInt("updated"));
    }

    @Test
    public void setLauncherAppsStoresTheRulesOrderAndRepaintsTheLauncher() throws Exception {
        int widget = Phone.placeWidget(LauncherWidget.class, R.layout.widget_launcher, 0);
        // The input mixes an installed app, two tools out of catalogue order, the unknown id
        // navo:nope, the other installed app, and a repeat of the first app.
        JSONObject r = call("setLauncherApps", "{\"packages\": [\"org.example.notes\", \"navo:loading\","
                + " \"navo:tracking\", \"navo:nope\", \"com.whatsapp\", \"org.example.notes\"]}");
        // Tools come first in catalogue order, then apps in their given order. The repeat and the
        // unknown tool are dropped, which leaves four ids.
        assertEquals(Arrays.asList("navo:tracking", "navo:loading", "org.example.notes", "com.whatsapp"),
                strings(r.getJSONArray("launcher")));
        assertEquals(4, Phone.rows(widget).size());
        // Row 2 is the first app in the stored order, so the repaint follows the stored list and
        // not the input order.
        assertEquals("[wg_line] | notes", Phone.text(Phone.rows(widget).get(2)));
    }

    @Test
    public void listInstalledAppsListsOtherLaunchableAppsOnceSortedByLabel() throws Exception {
        ActivityInfo second = new ActivityInfo();
        second.packageName = "com.whatsapp";
        second.name = "com.whatsapp.Second";
        // A second launchable activity is registered under a package that is already installed, so
        // the listing must merge it into one entry for that package.
        shadowOf(c.getPackageManager()).addOrUpdateActivity(second);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.whatsapp", second.name), f);
        JSONArray apps = call("listInstalledApps", "{}").getJSONArray("apps");
        // Two entries, notes and then com.whatsapp. A case-sensitive sort would put the
        // capitalised label first, so the sort ignores case.
        assertEquals(2, apps.length());
        assertEquals("notes", apps.getJSONObject(0).getString("label"));
        assertEquals("com.whatsapp", apps.getJSONObject(1).getString("package"));
        assertTrue(apps.getJSONObject(1).getString("icon").startsWith("data:image/png;base64,"));
        // With icons set to false, the icon key is left out entirely rather than sent empty.
        assertFalse(call("listInstalledApps", "{\"icons\": false}").getJSONArray("apps").getJSONObject(0).has("icon"));
    }

    @Test
    public void pinWidgetSaysWhetherPinningIsSupportedAndRequested() throws Exception {
        // While pinning is unsupported, the call answers normally with both flags false instead of
        // rejecting.
        JSONObject r = call("pinWidget", "{\"kind\": \"launcher\"}");
        assertFalse(r.getBoolean("supported"));
        assertFalse(r.getBoolean("requested"));
        shadowOf(AppWidgetManager.getInstance(c)).setRequestPinAppWidgetSupported(true);
        r = call("pinWidget", "{\"kind\": \"launcher\"}");
        assertTrue(r.getBoolean("supported"));
        assertTrue(r.getBoolean("requested"));
        // A supported request counts as one placed launcher widget in the shadow.
        assertEquals(1, WidgetUpdater.count(c, LauncherWidget.class));
        // With no kind given, pinWidget pins the watchlist widget.
        call("pinWidget", "{}");
        assertEquals(1, WidgetUpdater.count(c, WatchlistWidget.class));
    }

    @Test
    public void setWallpaperSetsTheBundledImageForTheTargetAndRejectsAnUnknownId() throws Exception {
        var wm = shadowOf(WallpaperManager.getInstance(c));
        // A home target sets only the system wallpaper, and the lock wallpaper stays unset.
        assertTrue(call("setWallpaper", "{\"id\": \"ring\", \"target\": \"home\"}").getBoolean("ok"));
        assertTrue(wm.getBitmap(WallpaperManager.FLAG_SYSTEM)
                .sameAs(BitmapFactory.decodeResource(c.getResources(), R.drawable.wallpaper_ring)));
        assertNull(wm.getBitmap(WallpaperManager.FLAG_LOCK));
        call("setWallpaper", "{\"id\": \"blue\", \"target\": \"lock\"}");
        assertTrue(wm.getBitmap(WallpaperManager.FLAG_LOCK)
                .sameAs(BitmapFactory.decodeResource(c.getResources(), R.drawable.wallpaper_blue)));
        // With no target, both the system and lock wallpapers are set, so they end up as the same
        // bitmap.
        call("setWallpaper", "{\"id\": \"lets\"}");
        assertTrue(wm.getBitmap(WallpaperManager.FLAG_SYSTEM)
                .sameAs(wm.getBitmap(WallpaperManager.FLAG_LOCK)));
        // An id with no bundled image is rejected with code bad_id.
        assertEquals("rejected bad_id: unknown wallpaper", call("setWallpaper", "{\"id\": \"nope\"}").getString("rejected"));
    }
}
