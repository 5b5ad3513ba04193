/*
 * Builds the rows of the watchlist widget's list from the JSON container objects that WidgetStore
 * holds. The "wide" intent extra chooses between route names plus a status and vessel line, and
 * the shorter route form used otherwise. Each row's fill-in intent opens the tracking URL for its
 * container ref through the widget's click template.
 */
package com.ixneren.app.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixneren.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feeds the watchlist widget: the saved containers as a scrollable list.
 */
public class WatchlistListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The layout flag is read once when the factory is created and defaults to false, so a
        // widget's list keeps its form for the factory's lifetime.
        return new Factory(getApplicationContext(), intent.getBooleanExtra("wide", false));
    }

    static final class Factory implements RemoteViewsFactory {
        final Context c;
        final boolean wide; // wide widget: route names plus a status/vessel line
        final List<JSONObject> rows = new ArrayList<>();

        Factory(Context c, boolean wide) { this.c = c; this.wide = wide; }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            rows.clear();
            JSONArray a = WidgetStore.watchlist(c);
            for (int i = 0; i < a.length(); i++) {
                // Entries that are not JSON objects are skipped, so getCount can be smaller than
                // the stored array.
                if (a.optJSONObject(i) != null) rows.add(a.optJSONObject(i));
            }
        }

        @Override public void onDestroy() { rows.clear(); }
        @Override public int getCount() { return rows.size(); }

        @Override
        public RemoteViews getViewAt(int i) {
            if (i >= rows.size()) return null;
            JSONObject o = rows.get(i);
            String ref = o.optString("ref");
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_watchlist_row);
            v.setTextViewText(R.id.wg_ref, ref);
            String route = wide ? WidgetUpdater.routeNames(o) : WidgetUpdater.route(o);
            // An empty route shows "Loading…" while fetchedAt is missing or 0, meaning no fetch
            // has stored data yet, and "Route unknown" after a fetch has run.
            if (route.isEmpty()) route = o.optLong("fetchedAt", 0) == 0 ? "Loading…" : "Route unknown";
            v.setTextViewText(R.id.wg_route, route);
            v.setTextViewText(R.id.wg_eta, WidgetUpdater.day(o.optString("eta")));
            String delay = WidgetUpdater.delayText(WidgetUpdater.delayDays(o));
            v.setTextViewText(R.id.wg_delay, delay);
            // The delay view is removed from the layout whenever delayText yields an empty string.
            v.setViewVisibility(R.id.wg_delay, delay.isEmpty() ? View.GONE : View.VISIBLE);

            // Wide layout: status and vessel line, hidden when empty.
            String sub = wide ? o.optString("status") : "";
            // With status "In transit" and vessel V, the line reads "In transit · V". An empty
            // status leaves the vessel alone, and the narrow layout always keeps the line empty.
            if (wide && !o.optString("vessel").isEmpty()) sub = sub.isEmpty() ? o.optString("vessel") : sub + " · " + o.optString("vessel");
            v.setTextViewText(R.id.wg_status, sub);
            v.setViewVisibility(R.id.wg_status, sub.isEmpty() ? View.GONE : View.VISIBLE);

            Intent fill = new Intent();
            fill.putExtra(WidgetLaunch.EXTRA_URL, WatchlistWidget.trackUrl(ref));
            fill.putExtra(WidgetLaunch.EXTRA_NAME, "Tracking");
            fill.putExtra(WidgetLaunch.EXTRA_ICON, "/brand/mark-tracking.svg");
            v.setOnClickFillInIntent(R.id.wg_row, fill);
            return v;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids come from the ref string, so a container keeps its id when the watchlist is
         * reordered. The position is used for an index past the end.
         */
        @Override public long getItemId(int i) { return i < rows.size() ? rows.get(i).optString("ref").hashCode() : i; }
        @Override public boolean hasStableIds() { return true; }
    }
}
