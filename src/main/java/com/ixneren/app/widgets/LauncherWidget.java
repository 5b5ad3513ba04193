/*
 * Sets up every instance of the launcher widget, both on regular updates and when it is resized.
 * For each id it binds the list to LauncherListService, installs a click template to WidgetLaunch
 * that the rows fill in, and makes the empty view open the in-app widgets screen. It then pushes
 * the views and asks the list to reload its data.
 */
package com.ixneren.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ixneren.app.R;

/**
 * App Launcher widget: a scrollable list (RemoteViewsService) of tools and
 * apps, each row a launcher.
 */
public class LauncherWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { update(c, m, ids); }
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) { update(c, m, new int[]{id}); }

    static void update(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_launcher);
            Intent svc = new Intent(c, LauncherListService.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // The intents given to a RemoteViewsService are told apart by their data and not by
            // their extras, so a per-id URI keeps each widget's adapter separate.
            svc.setData(Uri.parse("navo-launcher://" + id));
            v.setRemoteAdapter(R.id.wg_list, svc);
            v.setEmptyView(R.id.wg_list, R.id.wg_empty);

            Intent fillTemplate = new Intent(c, WidgetLaunch.class);
            fillTemplate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request codes id + 100 here and id + 200 below keep the two pending intents of
            // one widget separate. For widget 5 they are 105 and 205. The template must be mutable
            // so that each row's fill-in extras can be merged into it.
            v.setPendingIntentTemplate(R.id.wg_list, PendingIntent.getActivity(c, id + 100, fillTemplate,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

            v.setOnClickPendingIntent(R.id.wg_empty,
                    PendingIntent.getActivity(c, id + 200, WidgetLaunch.openIntent(c, "navo:widgets", "Widgets", ""),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            m.updateAppWidget(id, v);
            // This makes the list service rerun onDataSetChanged, so changes in the store show up
            // even when the views themselves are unchanged.
            m.notifyAppWidgetViewDataChanged(id, R.id.wg_list);
        }
    }
}
