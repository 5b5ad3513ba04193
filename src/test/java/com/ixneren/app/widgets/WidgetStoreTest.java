/*
 * Calls WidgetStore directly to pin down how the watchlist and launcher lists are cleaned before
 * storage: normalising, dropping, deduplicating, ordering and capping. No bridge or widget is
 * involved.
 */
package com.ixneren.app.widgets;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that setWatchlist and setLauncherApps rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStoreTest {
    final Context c = RuntimeEnvironment.getApplication();

    static List<String> refs(Context c) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < WidgetStore.watchlist(c).length(); i++) l.add(WidgetStore.watchlist(c).optJSONObject(i).optString("ref"));
        return l;
    }

    @Test
    public void watchlistNormalisesBoundsDeduplicatesCapsAndKeepsFetchedData() throws Exception {
        // Two of the six inputs survive. Dashes are removed and case is raised, so the first and
        // fourth collapse into one entry. "ab-12", the 31-character ref and null are dropped.
        assertEquals(Arrays.asList("ABCD1234567", "ABC123"), WidgetStore.setWatchlist(c, Arrays.asList(
                "abcd-123456-7", "ab-12", "abc-123", "ABCD1234567", "X234567890123456789012345678901", null)));
        // An eta is attached to the second item to show that a later setWatchlist keeps data that
        // was already fetched.
        WidgetStore.putContainer(c, WidgetStore.watchlist(c).getJSONObject(1).put("eta", "2027-01-12"));

        List<String> many = new ArrayList<>(Arrays.asList("abc123", "short", "ABCD1234567"));
        for (int i = 10; i < 25; i++) many.add("NEWU0000" + i);
        // "short" is dropped and 15 new refs are offered, but the list is capped at 12. It keeps
        // the two known refs in the newly given order and then the first ten new ones, so added
        // holds 10 and NEWU000019 ends up last.
        List<String> added = WidgetStore.setWatchlist(c, many);
        assertEquals(12, refs(c).size());
        assertEquals(Arrays.asList("ABC123", "ABCD1234567", "NEWU000010"), refs(c).subList(0, 3));
        assertEquals("NEWU000019", refs(c).get(11));
        assertEquals(10, added.size());
        // ABC123 is now first and still carries its eta.
        assertEquals("2027-01-12", WidgetStore.watchlist(c).getJSONObject(0).getString("eta"));
        // Submitting the current list again adds nothing.
        assertEquals(Collections.emptyList(), WidgetStore.setWatchlist(c, refs(c)));
    }

    @Test
    public void launcherPutsKnownToolsFirstInCatalogueOrderWithoutDuplicatesUpTo20() {
        List<String> ids = new ArrayList<>(Arrays.asList("app.a", "navo:aircargo", "navo:bogus", "app.a", "",
                "navo:tracking", "navo:aircargo"));
        for (int i = 0; i < 30; i++) ids.add("app.n" + i);
        // Known tools go first in catalogue order, tracking before aircargo, then apps in their
        // given order. Duplicates, the empty id and navo:bogus are dropped. The list stops at 20:
        // two tools, app.a, and app.n0 through app.n16.
        WidgetStore.setLauncher(c, ids);
        List<String> l = WidgetStore.launcher(c);
        assertEquals(20, l.size());
        assertEquals(Arrays.asList("navo:tracking", "navo:aircargo", "app.a", "app.n0"), l.subList(0, 4));
        assertEquals("app.n16", l.get(19));
    }
}
