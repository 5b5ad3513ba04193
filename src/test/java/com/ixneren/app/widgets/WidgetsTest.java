/*
 * Renders the launcher and watchlist widgets through the Phone helper and taps them the way a home
 * screen does. Each resulting intent is followed through WidgetLaunch to the activity or app it
 * starts. Stored data is written raw to preferences and pushed to every widget with updateAll,
 * then row and header text is compared with the joined strings that Phone.text produces. The last
 * tests cover WidgetLaunch's choice between package, URL and fallback, and the WidgetUpdater
 * helpers that format routes, delays, dates and elapsed time.
 */
package com.ixneren.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixneren.app.MainActivity;
import com.ixneren.app.R;
import com.ixneren.phone.Phone;
import com.ixneren.tracking.TrackingServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The launcher widget, the watchlist widget, WidgetLaunch, and the formatting under them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    final Context c = RuntimeEnvironment.getApplication();
    /**
     * Records activities started from the application context, which is how the tests observe
     * widget taps.
     */
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void apps() {
        Phone.installApp("com.whatsapp", "WhatsApp");
        Phone.installApp("org.example.notes", "Notes");
    }

    /** Taps a list widget's row as a home screen does and gives the intent that it started. */
    Intent tapRow(int widget, int i) throws Exception {
        View row = Phone.rows(widget).get(i);
        ((ListView) Phone.widget(widget).findViewById(R.id.wg_list)).performItemClick(row, i, 0);
        return app.getNextStartedActivity();
    }

    Intent tap(int widget, int view) {
        Phone.widget(widget).findViewById(view).performClick();
        return app.getNextStartedActivity();
    }

    /** Runs WidgetLaunch on an intent and gives what it started. */
    Intent launch(Intent in) {
        // Only create runs, and WidgetLaunch must already be finishing by then. The intent it
        // started is read from its shadow and is null if it started nothing.
        Activity a = Robolectric.buildActivity(WidgetLaunch.class, in).create().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void launcherShowsToolsAndInstalledAppsAndItsRowsOpenThem() throws Exception {
        // gone.app is not installed and is dropped, which leaves four rows. Tools come first, so
        // navo:tracking is row 0 even though it was given last, followed by the apps in their
        // given order.
        WidgetStore.setLauncher(c, Arrays.asList("org.example.notes", "gone.app", "navo:loading",
                "com.whatsapp", "navo:tracking"));
        int w = Phone.placeWidget(LauncherWidget.class, R.layout.widget_launcher, 0);
        List<View> rows = Phone.rows(w);
        assertEquals(4, rows.size());
        assertEquals("[ic_navo_tracking] | Tracking", Phone.text(rows.get(0)));
        assertEquals("[wg_line] | Notes", Phone.text(rows.get(2)));
        // The notes row shows [wg_line] before its label, while this app's row shows only its
        // label.
        assertEquals("WhatsApp", Phone.text(rows.get(3)));

        // Row 1 is the loading tool. WidgetLaunch turns the tap into an OPEN_TOOL intent for
        // MainActivity, with the tool's URL and icon as extras.
        Intent open = launch(tapRow(w, 1));
        assertEquals("com.ixneren.app.OPEN_TOOL", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://loading.portal.example/?app=1", open.getStringExtra(WidgetLaunch.EXTRA_URL));
        assertEquals("/brand/mark-loading.svg", open.getStringExtra(WidgetLaunch.EXTRA_ICON));
        // Row 3 is an installed app, so WidgetLaunch starts that package instead.
        assertEquals("com.whatsapp", launch(tapRow(w, 3)).getComponent().getPackageName());

        // With only an uninstalled app left, the list is empty, and the empty view opens
        // navo:widgets.
        WidgetStore.setLauncher(c, Arrays.asList("gone.app"));
        WidgetUpdater.updateLauncher(c);
        assertEquals(0, Phone.rows(w).size());
        assertEquals("navo:widgets", tap(w, R.id.wg_empty).getStringExtra(WidgetLaunch.EXTRA_URL));
    }

    static void store(Context c, String json) {
        // A raw write followed by updateAll, so every widget repaints from exactly this JSON.
        WidgetStore.prefs(c).edit().putString("watchlist", json).commit();
        WidgetUpdater.updateAll(c);
    }

    /**
     * A full item with both port codes and names. Its eta of 2027-01-12 against a firstEta of
     * 2027-01-10 gives the "+2 days" badge.
     */
    static final String SHANGHAI = "{\"ref\": \"MSCU1234565\", \"fetchedAt\": 1, \"pol\": \"CNSHA\", \"pod\": \"NLRTM\","
            + " \"polName\": \"Shanghai\", \"podName\": \"Rotterdam\", \"eta\": \"2027-01-12T06:00:00Z\","
            + " \"firstEta\": \"2027-01-10\", \"status\": \"in_transit\", \"vessel\": \"MSC AURORA\"}";

    @Test
    public void smallWatchlistShowsTheFirstContainerAndOpensItsTracking() throws Exception {
        int w = Phone.placeWidget(WatchlistWidget.class, R.layout.widget_watchlist_small, 199);
        // With nothing stored, the small widget shows its empty prompt, and a tap on the root
        // opens navo:widgets.
        assertEquals("NAVO watchlist | No containers | Add one in NAVO", Phone.text(Phone.widget(w)));
        assertEquals("navo:widgets", tap(w, R.id.wg_root).getStringExtra(WidgetLaunch.EXTRA_URL));

        store(c, "[" + SHANGHAI + ", {\"ref\": \"MAEU7654321\"}, {\"ref\": \"CMAU3141592\"}]");
        // Only the first of the three items is shown, and the other two appear as "+2 more".
        // "waiting for data" shows because no refresh has been marked yet.
        assertEquals("NAVO watchlist | MSCU1234565 | CNSHA → NLRTM | ETA 12 Jan | +2 days"
                + " | MSC AURORA · In transit | +2 more | waiting for data", Phone.text(Phone.widget(w)));
        // Once an item exists, the root tap opens that item's tracking URL instead.
        assertEquals(WatchlistWidget.trackUrl("MSCU1234565"), tap(w, R.id.wg_root).getStringExtra(WidgetLaunch.EXTRA_URL));
    }

    @Test
    public void listWatchlistRowsByWidthBadgeFooterAndTaps() throws Exception {
        store(c, "[" + SHANGHAI + ", {\"ref\": \"MAEU7654321\"}, {\"ref\": \"CMAU3141592\", \"fetchedAt\": 1}]");
        // The two placements differ only in the last placeWidget argument, 200 against 300. The
        // narrower one shows port codes, and the wider one shows city names plus status and
        // vessel.
        int narrow = Phone.placeWidget(WatchlistWidget.class, R.layout.widget_watchlist_small, 200);
        int wide = Phone.placeWidget(WatchlistWidget.class, R.layout.widget_watchlist_small, 300);
        List<View> rows = Phone.rows(narrow);
        assertEquals("MSCU1234565 | 12 Jan | +2 days | CNSHA → NLRTM", Phone.text(rows.get(0)));
        // An item never fetched shows "Loading…", while one with a fetchedAt but no route shows
        // "Route unknown".
        assertEquals("MAEU7654321 | Loading…", Phone.text(rows.get(1)));
        assertEquals("CMAU3141592 | Route unknown", Phone.text(rows.get(2)));
        assertEquals("MSCU1234565 | 12 Jan | +2 days | Shanghai → Rotterdam | in_transit · MSC AURORA",
                Phone.text(Phone.rows(wide).get(0)));
        assertEquals("NAVO watchlist | waiting for data", Phone.text(Phone.widget(wide)));

        // After a successful refresh is marked, the header shows LIVE and the elapsed time in
        // place of "waiting for data".
        WidgetStore.markRefresh(c, true, null);
        WidgetUpdater.updateAll(c);
        Phone.rows(wide);
        assertEquals("NAVO watchlist | LIVE | updated just now", Phone.text(Phone.widget(wide)));
        assertEquals(WatchlistWidget.trackUrl("MAEU7654321"),
                launch(tapRow(narrow, 1)).getStringExtra(WidgetLaunch.EXTRA_URL));
    }

    @Test
    public void footerTapRefreshesThroughWorkManagerAndTheWidgetShowsTheNewData() throws Exception {
        TrackingServer api = TrackingServer.start(Path.of("stubs/tracking/containers.json"));
        System.setProperty("navo.api", api.url());
        try {
            // Fetched an hour ago: due for a forced refresh only.
            store(c, "[{\"ref\": \"MAEU7654321\", \"fetchedAt\": " + (System.currentTimeMillis() - 3_600_000) + "}]");
            int w = Phone.placeWidget(WatchlistWidget.class, R.layout.widget_watchlist_small, 250);
            // The footer tap refreshes the stored ref even though it is not yet due. Settling runs
            // the queued work, and the row then shows the stub's data for that ref.
            Phone.widget(w).findViewById(R.id.wg_foot).performClick();
            Phone.settle(null);
            assertEquals("MAEU7654321 | 14 Dec | SGSIN → DEHAM", Phone.text(Phone.rows(w).get(0)));
        } finally {
            api.stop();
        }
    }

    @Test
    public void widgetLaunchPrefersThePackageThenTheUrlAndAlwaysFinishes() {
        Intent both = new Intent(c, WidgetLaunch.class).putExtra(WidgetLaunch.EXTRA_PACKAGE, "com.whatsapp")
                .putExtra(WidgetLaunch.EXTRA_URL, "https://tracking.portal.example/");
        // When both extras are present, the package wins over the URL.
        assertEquals("com.whatsapp", launch(both).getComponent().getPackageName());
        // A URL alone gives an OPEN_TOOL intent without a name extra.
        Intent url = launch(new Intent(c, WidgetLaunch.class).putExtra(WidgetLaunch.EXTRA_URL, "navo:widgets"));
        assertEquals("com.ixneren.app.OPEN_TOOL", url.getAction());
        assertNull(url.getStringExtra(WidgetLaunch.EXTRA_NAME));
        // With neither extra, MainActivity is started plainly, with no action.
        Intent neither = launch(new Intent(c, WidgetLaunch.class));
        assertEquals(MainActivity.class.getName(), neither.getComponent().getClassName());
        assertNull(neither.getAction());
        // An uninstalled package starts nothing at all, not even the plain MainActivity.
        assertNull(launch(new Intent(c, WidgetLaunch.class).putExtra(WidgetLaunch.EXTRA_PACKAGE, "gone.app")));
        // A start that fails still finishes.
        shadowOf(c.getPackageManager()).removeActivity(new ComponentName(c, MainActivity.class));
        // checkActivities(true) makes starting an unresolvable intent throw, so this start of the
        // removed MainActivity fails. launch still requires that WidgetLaunch finished.
        app.checkActivities(true);
        assertNull(launch(new Intent(c, WidgetLaunch.class).putExtra(WidgetLaunch.EXTRA_URL, "navo:widgets")));
    }

    @Test
    public void formatting() throws Exception {
        // As the refresher stores an answer without ports.
        JSONObject noPorts = new JSONObject("{\"pol\": \"\", \"pod\": \"\", \"polName\": \"\", \"podName\": \"\","
                + " \"destination\": \"LE HAVRE, FRANCE\", \"origin\": \"NEW YORK, UNITED STATES\"}");
        assertEquals("NEW YORK, UNITED STATES → LE HAVRE, FRANCE", WidgetUpdater.route(noPorts));
        assertEquals("New York → Le Havre", WidgetUpdater.routeNames(noPorts));
        // Each side falls back on its own: a missing name uses the code, and a missing code uses
        // the name. An empty object gives an empty route.
        assertEquals("Shanghai → NLRTM", WidgetUpdater.route(new JSONObject("{\"polName\": \"Shanghai\", \"pod\": \"NLRTM\"}")));
        assertEquals("CNSHA → NLRTM", WidgetUpdater.routeNames(new JSONObject("{\"pol\": \"CNSHA\", \"pod\": \"NLRTM\"}")));
        assertEquals("", WidgetUpdater.route(new JSONObject()));
        // cityOf title-cases the text before the first comma, including the part after a hyphen.
        // When nothing precedes the comma the whole input is title-cased, and because its first
        // character is the comma, ",X" becomes ",x".
        assertEquals("Saint-Louis Du Rhone", WidgetUpdater.cityOf("SAINT-LOUIS DU RHONE, FRANCE"));
        assertEquals(",x", WidgetUpdater.cityOf(",X"));
        // Days are counted between calendar dates, so 2027-01-13T23:00Z against 2027-01-10 gives
        // 3. An earlier eta, or a missing firstEta, gives 0.
        assertEquals(3, WidgetUpdater.delayDays(new JSONObject("{\"firstEta\": \"2027-01-10\", \"eta\": \"2027-01-13T23:00:00Z\"}")));
        assertEquals(0, WidgetUpdater.delayDays(new JSONObject("{\"firstEta\": \"2027-01-10\", \"eta\": \"2027-01-08\"}")));
        assertEquals(0, WidgetUpdater.delayDays(new JSONObject("{\"eta\": \"2027-01-08\"}")));
        assertEquals("+1 day", WidgetUpdater.delayText(1));
        assertEquals("+4 days", WidgetUpdater.delayText(4));
        assertEquals("", WidgetUpdater.delayText(0));
        // The date is read as written and the offset is ignored, so 23:59 at -05:00 on 1 Feb still
        // shows as 1 Feb. An incomplete date gives an empty string.
        assertEquals("1 Feb", WidgetUpdater.day("2027-02-01T23:59:00-05:00"));
        assertEquals("", WidgetUpdater.day("2027-02"));
        long now = System.currentTimeMillis();
        // Elapsed time moves from "just now" under a minute to minutes, hours and then days, each
        // rounded down: five minutes and a second reads "5 min ago". A time of 0 gives an empty
        // string.
        assertEquals("just now", WidgetUpdater.ago(now - 59_000));
        assertEquals("5 min ago", WidgetUpdater.ago(now - 5 * 60_000 - 1000));
        assertEquals("23 h ago", WidgetUpdater.ago(now - 23 * 3_600_000L - 1000));
        assertEquals("2 days ago", WidgetUpdater.ago(now - 2 * 86_400_000L - 1000));
        assertEquals("", WidgetUpdater.ago(0));
    }
}
