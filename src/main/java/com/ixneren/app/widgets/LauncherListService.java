/*
 * Builds the rows of the launcher widget's list from the stored launcher ids, keeping their order:
 * an id that matches an entry in WidgetStore's product table becomes a tool row, and any other id
 * is treated as a package name and resolved through PackageManager. onDataSetChanged rebuilds the
 * row list, and getViewAt turns each row into a RemoteViews whose fill-in intent completes the
 * widget's click template. Tool rows carry url, name and icon extras, while app rows carry only
 * the package.
 */
package com.ixneren.app.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixneren.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the launcher widget: NAVO tools and installed apps in the stored
 * order, with a gap before the first app that follows a tool.
 */
public class LauncherListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext());
    }

    /**
     * A resolved entry: tool rows set url, icon and res, and app rows set pkg, so a null pkg marks
     * a tool.
     */
    static final class Row {
        String id, label, url, icon, pkg; // tool (url) or app (pkg)
        int res;
    }

    static final class Factory implements RemoteViewsFactory {
        final Context c;
        final List<Row> rows = new ArrayList<>();
        Factory(Context c) { this.c = c; }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            rows.clear();
            PackageManager pm = c.getPackageManager();
            // Rows are appended in stored order, and getViewAt relies on that order to place gaps.
            for (String id : WidgetStore.launcher(c)) {
                Row r = new Row(); r.id = id;
                String[] p = WidgetStore.product(id);
                // Product fields by index are 1 the label, 2 the url, 3 a drawable name and 4 the
                // icon extra. getIdentifier returns 0 when the drawable name does not resolve, and
                // getViewAt then hides the icon.
                if (p != null) { r.label = p[1]; r.url = p[2]; r.res = c.getResources().getIdentifier(p[3], "drawable", c.getPackageName()); r.icon = p[4]; }
                else {
                    // An id that is neither a tool nor a launchable package is dropped, so
                    // getCount can be smaller than the stored list.
                    if (pm.getLaunchIntentForPackage(id) == null) continue;
                    try { ApplicationInfo ai = pm.getApplicationInfo(id, 0); r.label = String.valueOf(pm.getApplicationLabel(ai)); }
                    catch (PackageManager.NameNotFoundException e) { continue; }
                    r.pkg = id;
                }
                rows.add(r);
            }
        }

        @Override public void onDestroy() { rows.clear(); }
        @Override public int getCount() { return rows.size(); }

        @Override
        public RemoteViews getViewAt(int i) {
            if (i >= rows.size()) return null;
            Row r = rows.get(i);
            boolean product = r.pkg == null;
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_launcher_row);
            v.setTextViewText(R.id.wg_label, r.label);
            if (product && r.res != 0) { v.setImageViewResource(R.id.wg_icon, r.res); v.setViewVisibility(R.id.wg_icon, View.VISIBLE); }
            else { v.setViewVisibility(R.id.wg_icon, View.INVISIBLE); } // apps: no icon, title only
            // A gap shows only on an app row whose previous row is a tool. For rows [tool, tool,
            // app, app], only index 2 shows it.
            boolean gap = !product && i > 0 && rows.get(i - 1).pkg == null;
            v.setViewVisibility(R.id.wg_gap, gap ? View.VISIBLE : View.GONE);
            Intent fill = new Intent();
            if (product) { fill.putExtra(WidgetLaunch.EXTRA_URL, r.url); fill.putExtra(WidgetLaunch.EXTRA_NAME, r.label); fill.putExtra(WidgetLaunch.EXTRA_ICON, r.icon); }
            else { fill.putExtra(WidgetLaunch.EXTRA_PACKAGE, r.pkg); }
            v.setOnClickFillInIntent(R.id.wg_row, fill);
            return v;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids come from the stored id string, so a row keeps its id when the list is reordered.
         * The position is used for an index past the end.
         */
        @Override public long getItemId(int i) { return i < rows.size() ? rows.get(i).id.hashCode() : i; }
        @Override public boolean hasStableIds() { return true; }
    }
}
