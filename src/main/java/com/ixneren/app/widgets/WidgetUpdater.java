package com.ixneren.app.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Shared refresh + small formatting helpers for the widgets. */
public final class WidgetUpdater {
    private WidgetUpdater() {}

    /** Redraw every widget of this app currently placed on the home screen. */
    public static void updateAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] watchlist = mgr.getAppWidgetIds(new ComponentName(context, WatchlistWidget.class));
        if (watchlist.length > 0) WatchlistWidget.update(context, mgr, watchlist);
        int[] launcher = mgr.getAppWidgetIds(new ComponentName(context, LauncherWidget.class));
        if (launcher.length > 0) LauncherWidget.update(context, mgr, launcher);
    }

    /** Refresh just the launcher widgets. */
    public static void updateLauncher(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] launcher = mgr.getAppWidgetIds(new ComponentName(context, LauncherWidget.class));
        if (launcher.length > 0) LauncherWidget.update(context, mgr, launcher);
    }

    /** Number of placed instances of the given provider. */
    public static int count(Context context, Class<?> provider) {
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, provider)).length;
    }

    /* ----- shared formatting ----- */

    static Date parseIso(String iso) {
        if (iso == null || iso.length() < 10) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the leading yyyy-MM-dd is read, so any time or offset after it is ignored.
            // Strings shorter than 10 characters or unparseable give null.
            return f.parse(iso.substring(0, 10));
        } catch (Exception e) { return null; }
    }

    /** ISO -> "11 Sep". */
    public static String day(String iso) {
        Date d = parseIso(iso);
        if (d == null) return "";
        SimpleDateFormat f = new SimpleDateFormat("d MMM", Locale.US);
        // Formats in UTC to match parseIso, so the shown day never shifts with the device time
        // zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Days the current ETA has drifted past the originally-quoted one. */
    public static int delayDays(JSONObject r) {
        Date fe = parseIso(r.optString("firstEta"));
        Date ce = parseIso(r.optString("eta"));
        if (fe == null || ce == null) return 0;
        // Both dates parse to UTC midnight, so the difference is a whole number of days; an ETA
        // three days after firstEta gives 3. An earlier ETA counts as no delay.
        long diff = (ce.getTime() - fe.getTime()) / DateUtils.DAY_IN_MILLIS;
        return diff > 0 ? (int) diff : 0;
    }

    public static String delayText(int days) {
        // Zero or negative days give an empty string.
        return days <= 0 ? "" : "+" + days + (days == 1 ? " day" : " days");
    }

    /** "2 h ago", "3 days ago" — relative to now. */
    public static String ago(long epochMs) {
        if (epochMs <= 0) return "";
        long d = System.currentTimeMillis() - epochMs;
        // Future timestamps give a negative difference and also show "just now".
        if (d < DateUtils.MINUTE_IN_MILLIS) return "just now";
        if (d < DateUtils.HOUR_IN_MILLIS) return (d / DateUtils.MINUTE_IN_MILLIS) + " min ago";
        if (d < DateUtils.DAY_IN_MILLIS) return (d / DateUtils.HOUR_IN_MILLIS) + " h ago";
        // From one day up, day-granular text comes from the platform and is lower-cased.
        CharSequence rel = DateUtils.getRelativeTimeSpanString(
                epochMs, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS);
        return rel.toString().toLowerCase(Locale.US);
    }

    /** "CNSHA → NLRTM" location codes (fallback port names, else origin/destination as given). */
    public static String route(JSONObject r) {
        String from = r.optString("pol"), to = r.optString("pod");
        // The refresher stores empty port names, so each fallback is its own step.
        if (from.isEmpty()) from = r.optString("polName");
        if (from.isEmpty()) from = r.optString("origin");
        if (to.isEmpty()) to = r.optString("podName");
        if (to.isEmpty()) to = r.optString("destination");
        if (from.isEmpty() && to.isEmpty()) return "";
        return from + " → " + to;
    }

    /** Full city names "Shanghai → Rotterdam" (port names, else city title-cased from origin/destination, else codes). */
    public static String routeNames(JSONObject r) {
        String from = r.optString("polName");
        String to = r.optString("podName");
        if (from.isEmpty()) from = cityOf(r.optString("origin"));
        if (to.isEmpty()) to = cityOf(r.optString("destination"));
        // With no names at all, fall back to the code form.
        if (from.isEmpty() && to.isEmpty()) return route(r);
        return from + " → " + to;
    }

    /** "SHANGHAI, CHINA" -> "Shanghai". */
    static String cityOf(String place) {
        if (place == null) return "";
        int comma = place.indexOf(',');
        // A comma at index 0 keeps the whole string.
        String city = comma > 0 ? place.substring(0, comma) : place;
        city = city.trim().toLowerCase(Locale.US);
        StringBuilder out = new StringBuilder();
        boolean up = true;
        for (char c : city.toCharArray()) {
            out.append(up ? Character.toUpperCase(c) : c);
            // Capitalizes the first character and any character after a space or hyphen.
            up = c == ' ' || c == '-';
        }
        return out.toString();
    }
}
