package com.ixneren.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ixneren.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Watch" home-screen widget — ONE provider, two visual sizes.
 *
 * The launcher publishes OPTION_APPWIDGET_MIN_WIDTH and reports changes as the
 * user resizes the widget (onAppWidgetOptionsChanged); below 200 dp the
 * compact single-container layout is used, otherwise the scrollable list.
 */
public class WatchlistWidget extends AppWidgetProvider {

  /**
   * The footer's PendingIntent sends this action explicitly to this provider.
   */
  static final String ACTION_REFRESH = "com.ixneren.app.WATCHLIST_REFRESH";

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    // Redraws from stored data first. schedule() cancels the periodic job instead when the
    // watchlist is empty.
    update(ctx, mgr, ids);
    WatchlistWorker.schedule(ctx);
    // Catch up right away if the data is already stale when the widget
    // shows up on the home screen.
    WatchlistWorker.runOnce(ctx, false);
  }

  @Override
  public void onEnabled(Context ctx) {
    WatchlistWorker.schedule(ctx);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle options) {
    update(ctx, mgr, new int[] { id });
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // super dispatches the standard widget broadcasts to onUpdate and the other callbacks. The
    // refresh action is only handled by the check below.
    super.onReceive(ctx, intent);
    if (ACTION_REFRESH.equals(intent.getAction())) {
      // Manual refresh: network-constrained one-shot with the short cooldown.
      WatchlistWorker.runOnce(ctx, true);
    }
  }

  // ---------------------------------------------------------------------
  // rendering
  // ---------------------------------------------------------------------

  static String trackUrl(String ref) {
    return "https://tracking.portal.example/?ref=" + Uri.encode(ref);
  }

  /**
   * Live means a success within the last 7 h and no error recorded since. 7 h is the 6 h period
   * plus 1 h flex, so one on-time periodic run keeps the badge lit.
   */
  static boolean live(Context ctx) {
    long ok = WidgetStore.lastOk(ctx);
    return ok > 0
        && System.currentTimeMillis() - ok < 7L * 60 * 60 * 1000
        && WidgetStore.lastError(ctx) == null;
  }

  static String footer(Context ctx) {
    long ok = WidgetStore.lastOk(ctx);
    // No success yet: the footer is blank for an empty watchlist, otherwise it shows a waiting
    // hint.
    if (ok <= 0) return WidgetStore.watchlist(ctx).length() == 0 ? "" : "waiting for data";
    return "updated " + WidgetUpdater.ago(ok);
  }

  static String statusLine(JSONObject it) {
    // For example, "in_transit" becomes "In transit", and with a vessel it becomes "<vessel> · In
    // transit".
    String st = it.optString("status", "").replace('_', ' ').trim();
    if (!st.isEmpty()) st = Character.toUpperCase(st.charAt(0)) + st.substring(1);
    String vs = it.optString("vessel", "").trim();
    if (!vs.isEmpty() && !st.isEmpty()) return vs + " · " + st;
    return vs.isEmpty() ? st : vs;
  }

  static void update(Context ctx, AppWidgetManager mgr, int[] ids) {
    JSONArray list = WidgetStore.watchlist(ctx);
    boolean isLive = live(ctx);
    String foot = footer(ctx);

    for (int id : ids) {
      Bundle opt = mgr.getAppWidgetOptions(id);
      // A narrow widget gets the small layout.
      int minW = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
      boolean small = minW < 200;

      int layout = small ? R.layout.widget_watchlist_small : R.layout.widget_watchlist;
      RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);

      // tap → in-app overlay (same machinery as the launcher)
      Intent tap = WidgetLaunch.openIntent(ctx, "https://tracking.portal.example/", "Tracking",
          "/brand/mark-tracking.svg");

      if (small) {
        // The small size shows only the first container. The rest are only counted in wg_more.
        JSONObject f = list.length() > 0 ? list.optJSONObject(0) : null;
        if (f == null) {
          v.setTextViewText(R.id.wg_ref, "No containers");
          v.setTextViewText(R.id.wg_route, "Add one in NAVO");
          v.setTextViewText(R.id.wg_eta, "");
          v.setViewVisibility(R.id.wg_delay, View.GONE);
          // No container yet: open the widgets page, where one can be added.
          tap = WidgetLaunch.openIntent(ctx, "navo:widgets", "Widgets", "");
          v.setTextViewText(R.id.wg_status, "");
        } else {
          String ref = f.optString("ref");
          v.setTextViewText(R.id.wg_ref, ref);
          String route = WidgetUpdater.route(f);
          // fetchedAt 0 means the item was never fetched, so it shows "Loading…". A fetched item
          // with no route shows "Route unknown".
          v.setTextViewText(R.id.wg_route, route.isEmpty()
              ? (f.optLong("fetchedAt", 0) == 0 ? "Loading…" : "Route unknown")
              : route);
          String eta = WidgetUpdater.day(f.optString("eta"));
          v.setTextViewText(R.id.wg_eta, eta.isEmpty() ? "" : "ETA " + eta);
          String delayTxt = WidgetUpdater.delayText(WidgetUpdater.delayDays(f));
          v.setTextViewText(R.id.wg_delay, delayTxt);
          v.setViewVisibility(R.id.wg_delay, delayTxt.isEmpty() ? View.GONE : View.VISIBLE);
          tap = WidgetLaunch.openIntent(ctx, trackUrl(ref), "Tracking", "/brand/mark-tracking.svg");
          v.setTextViewText(R.id.wg_status, statusLine(f));
        }
        // For example, 4 containers show "+3 more"; 0 or 1 container shows nothing.
        int more = Math.max(0, list.length() - 1);
        v.setTextViewText(R.id.wg_more, more > 0 ? "+" + more + " more" : "");
      } else {
        // Scrollable list: bind the remote-views factory. The data URI carries
        // the widget id and width class so each variant gets its own factory.
        Intent svc = new Intent(ctx, WatchlistListService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // A width of 300 dp or more selects the wide row variant.
        svc.putExtra("wide", minW >= 300);
        svc.setData(Uri.parse("navo-watchlist://" + id + "/" + (minW >= 300 ? "w" : "n")));
        v.setRemoteAdapter(R.id.wg_list, svc);
        v.setEmptyView(R.id.wg_list, R.id.wg_empty);
        // Row taps: one pending-intent template, routes supplied per row.
        Intent rowIntent = new Intent(ctx, WidgetLaunch.class);
        rowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MUTABLE because each row's fill-in intent supplies its route into this template. Request
        // codes are offset per purpose (id+300 to id+700) so one widget's PendingIntents don't
        // replace each other.
        PendingIntent rowTemplate = PendingIntent.getActivity(ctx, id + 300, rowIntent,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setPendingIntentTemplate(R.id.wg_list, rowTemplate);
        // Empty state is tappable: opens the widgets page.
        Intent gearIntent = WidgetLaunch.openIntent(ctx, "navo:widgets", "Widgets", "");
        v.setOnClickPendingIntent(R.id.wg_empty, PendingIntent.getActivity(ctx, id + 400,
            gearIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // footer is a manual-refresh button
        Intent r = new Intent(ctx, WatchlistWidget.class).setAction(ACTION_REFRESH);
        v.setOnClickPendingIntent(R.id.wg_foot, PendingIntent.getBroadcast(ctx, id + 500, r,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      }

      // Badge and footer were computed once per update() call and are shared by all ids.
      v.setViewVisibility(R.id.wg_live, isLive ? View.VISIBLE : View.GONE);
      v.setTextViewText(R.id.wg_foot, foot);

      // head (and, for the small size, the whole widget) opens the overlay
      PendingIntent tapPi = PendingIntent.getActivity(ctx, id + 600, tap,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      v.setOnClickPendingIntent(R.id.wg_head, tapPi);
      if (small) v.setOnClickPendingIntent(R.id.wg_root, PendingIntent.getActivity(ctx, id + 700,
          tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

      mgr.updateAppWidget(id, v);
      // Makes the list factory reload its rows from the store.
      if (!small) mgr.notifyAppWidgetViewDataChanged(id, R.id.wg_list);
    }
  }
}
