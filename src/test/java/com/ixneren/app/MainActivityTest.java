/*
 * Drives MainActivity under Robolectric to check that a widget tap reaches the web side as exactly
 * one openTool event, whether the tap arrives as the launching intent or later through
 * onNewIntent. Both tests register a bridge listener only after setup and collect events into one
 * list. The first test therefore also shows that an event from a cold start is held until
 * something listens.
 */
package com.ixneren.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.ixneren.app.widgets.WidgetLaunch;
import com.ixneren.app.widgets.WidgetStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, and a widget tap while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test.
     */
    final List<JSObject> events = new ArrayList<>();

    static Intent openTool() {
        return WidgetLaunch.openIntent(RuntimeEnvironment.getApplication(),
                "https://schedules.portal.example/", "Schedules", "/brand/mark-schedules.svg");
    }

    @Test
    public void coldStartSchedulesTheRefreshAndKeepsTheOpenToolEventUntilTheWebSideListens() throws Exception {
        WidgetStore.setWatchlist(RuntimeEnvironment.getApplication(), Arrays.asList("MSCU1234565"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, openTool()).setup().get();
        // The event was raised during setup, before this listener existed, yet it is still
        // delivered once the listener is added.
        a.getBridge().addListener("NavoWidgets", "openTool", events::add);
        assertEquals(1, events.size());
        assertEquals("https://schedules.portal.example/", events.get(0).getString("url", null));
        assertEquals("Schedules", events.get(0).getString("name", null));
        // A non-empty watchlist at start is expected to leave exactly one unique job under this
        // name.
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork("navo-watchlist").get().size());
    }

    @Test
    public void openToolWhileRunningIsSentOnce() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().getBridge().addListener("NavoWidgets", "openTool", events::add);
        Intent tap = openTool();
        // The same tap intent is delivered twice, but only one event is expected, so a repeated
        // tap must not be sent again.
        c.newIntent(tap);
        c.newIntent(tap);
        assertEquals(1, events.size());
        assertEquals("/brand/mark-schedules.svg", events.get(0).getString("icon", null));
    }
}
