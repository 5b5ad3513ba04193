package com.ixneren.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistence for all NAVO Android widgets (watchlist + NAVO icon grid).
 *
 * A single SharedPreferences file ("navo_widgets") read and written by the
 * refresher and the widget providers.
 *
 * The watchlist blob is flat JSON: one object per container with the
 * origin/destination/carrier/ETA data, the vessel position time and the last
 * status. The refresher merges each API answer into this store.
 */
public final class WidgetStore {

  public static final String PREFS = "navo_widgets";

  /** Maximum number of watched containers. */
  public static final int MAX_CONTAINERS = 12;

  private WidgetStore() {}

  static SharedPreferences prefs(Context ctx) {
    // Always uses the application context, so callers may pass any context.
    return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // ---------------------------------------------------------------------
  // NAVO icon grid
  // ---------------------------------------------------------------------

  /**
   * [id, label, url, iconResName, logoPath]
   */
  public static final String[][] PRODUCTS = {
      { "navo:tracking", "Tracking", "https://tracking.portal.example/", "ic_navo_tracking", "/brand/mark-tracking.svg" },
      { "navo:schedules", "Schedules", "https://schedules.portal.example/", "ic_navo_schedules", "/brand/mark-schedules.svg" },
      { "navo:freightrates", "Freight rates", "https://rates.portal.example/", "ic_navo_freightrates", "/brand/mark-freightrates.svg" },
      { "navo:loading", "Loading", "https://loading.portal.example/?app=1", "ic_navo_loading", "/brand/mark-loading.svg" },
      { "navo:aircargo", "Air cargo", "https://air.portal.example/?app=1", "ic_navo_aircargo", "/brand/mark-aircargo.svg" }
  };

  /**
   * Returns null for an unknown id.
   */
  public static String[] product(String id) {
    for (String[] p : PRODUCTS) if (p[0].equals(id)) return p;
    return null;
  }

  // ---------------------------------------------------------------------
  // watchlist
  // ---------------------------------------------------------------------

  /** Ordered JSON array of container objects. */
  public static synchronized JSONArray watchlist(Context ctx) {
    try {
      // A missing key reads as an empty list, and corrupt JSON also yields an empty list instead
      // of failing.
      return new JSONArray(prefs(ctx).getString("watchlist", "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  static synchronized void saveWatchlist(Context ctx, JSONArray list) {
    // apply writes to disk asynchronously. The in-memory prefs see the new value at once, so a
    // following watchlist() call returns it.
    prefs(ctx).edit().putString("watchlist", list.toString()).apply();
  }

  /** Upper-case, everything but letters and digits stripped, so that
   *  "abcd-123456-7" and "ABCD1234567" land as the same canonical ref. */
  public static String normalize(String ref) {
    // null gives "", which setWatchlist rejects as shorter than 6 characters.
    return ref == null ? "" : ref.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
  }

  /**
   * Replace the watchlist with the given ordered refs, PRESERVING the fetched
   * data of refs that survive (matched by normalized ref). New refs start with
   * an empty fetch (the refresher fills them in on its next run).
   *
   * @return the newly added refs.
   */
  public static synchronized List<String> setWatchlist(Context ctx, List<String> refs) {
    JSONArray old = watchlist(ctx);
    JSONArray out = new JSONArray();
    List<String> added = new ArrayList<>();
    List<String> seen = new ArrayList<>();
    for (String r : refs) {
      String n = normalize(r);
      // Refs must be 6 to 30 characters after normalising, the first occurrence wins, and at most
      // MAX_CONTAINERS are kept. Rejected refs do not use up a slot. For example, "ab-12" becomes
      // "AB12" (4 characters) and is dropped.
      if (n.length() < 6 || n.length() > 30 || seen.contains(n) || seen.size() >= MAX_CONTAINERS) continue;
      seen.add(n);
      JSONObject keep = null;
      // Stored refs are already normalized, so a plain equals matches. If there are several
      // matches, the last one wins.
      for (int i = 0; i < old.length(); i++) {
        JSONObject o = old.optJSONObject(i);
        if (o != null && n.equals(o.optString("ref"))) { keep = o; }
      }
      if (keep == null) {
        keep = new JSONObject();
        try {
          keep.put("ref", n);
          // Only new refs get addedAt. Kept entries keep theirs along with their fetched data.
          keep.put("addedAt", System.currentTimeMillis());
        } catch (JSONException ignored) {}
        added.add(n);
      }
      out.put(keep);
    }
    // Old refs that are not in the new list are dropped together with their data.
    saveWatchlist(ctx, out);
    return added;
  }

  /** Merge ONE fetched container in place (used by the refresher). */
  static synchronized void putContainer(Context ctx, JSONObject fetched) {
    // Re-reads the store, so entries changed since the caller's read are kept. A ref that is no
    // longer listed is not re-added.
    JSONArray list = watchlist(ctx);
    String ref = fetched.optString("ref");
    for (int i = 0; i < list.length(); i++) {
      JSONObject o = list.optJSONObject(i);
      if (o != null && ref.equals(o.optString("ref"))) {
        // Replaces the whole entry with fetched, without merging.
        try { list.put(i, fetched); } catch (JSONException ignored) {}
        saveWatchlist(ctx, list);
        return;
      }
    }
  }

  // ---------------------------------------------------------------------
  // launcher grid — unified order, default = NAVO products
  // ---------------------------------------------------------------------

  /** Maximum launcher entries. */
  private static final int MAX_LAUNCHER = 20;

  /** Added to the default launcher when they resolve to a launchable app. */
  static final String[] DEFAULT_APPS = {
      "com.google.android.gm", "com.google.android.calendar", "com.whatsapp"
  };

  /**
   * Ordered entry ids: the navo:* product tools and device package ids
   * interleave freely. Default: all NAVO products + installed quick-apps.
   */
  public static synchronized List<String> launcher(Context ctx) {
    // null means nothing was ever saved. The default is rebuilt on each call, re-checking which
    // quick-apps are installed, and is never persisted here.
    String raw = prefs(ctx).getString("launcher", null);
    List<String> out = new ArrayList<>();
    if (raw == null) {
      for (String[] p : PRODUCTS) out.add(p[0]);
      PackageManager pm = ctx.getPackageManager();
      for (String pkg : DEFAULT_APPS) {
        if (pm.getLaunchIntentForPackage(pkg) != null) out.add(pkg);
      }
      return out;
    }
    try {
      JSONArray arr = new JSONArray(raw);
      // A stored list is returned as is. A parse error keeps the entries read so far.
      for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
    } catch (JSONException ignored) {}
    return out;
  }

  /** Persist the launcher entries: selected NAVO products first, in catalogue
   *  order, then the other entries; unknown navo:* ids are dropped,
   *  duplicates removed, capped at MAX_LAUNCHER. */
  public static synchronized void setLauncher(Context ctx, List<String> ids) {
    JSONArray arr = new JSONArray();
    List<String> seen = new ArrayList<>();
    // Products follow PRODUCTS order, regardless of their position in ids.
    for (String[] p : PRODUCTS) {
      if (ids.contains(p[0])) { arr.put(p[0]); seen.add(p[0]); }
    }
    for (String id : ids) {
      // Every navo:* id is skipped here, so only catalogue products from the loop above are
      // stored.
      if (id == null || id.isEmpty() || seen.contains(id) || id.startsWith("navo:")) continue;
      // Products count toward the cap. With 5 products selected, up to 15 other entries fit.
      if (seen.size() >= MAX_LAUNCHER) break;
      arr.put(id); seen.add(id);
    }
    prefs(ctx).edit().putString("launcher", arr.toString()).apply();
  }

  public static boolean isProduct(String id) {
    // Both the prefix and a catalogue match are required.
    return id != null && id.startsWith("navo:") && Arrays.stream(PRODUCTS).anyMatch(p -> p[0].equals(id));
  }

  // ---------------------------------------------------------------------
  // meta
  // ---------------------------------------------------------------------

  static void markRefresh(Context ctx, boolean ok, String error) {
    // lastRefresh is stamped on every call, whether the run succeeded or failed.
    SharedPreferences.Editor e = prefs(ctx).edit().putLong("lastRefresh", System.currentTimeMillis());
    if (ok) {
      // Clearing an error on a later success: remove the field, not set blank.
      e.putLong("lastOk", System.currentTimeMillis()).remove("lastError");
    } else {
      // A failed run leaves lastOk as it was, so the footer still shows the time of the last
      // success.
      e.putString("lastError", error == null ? "error" : error);
    }
    e.apply();
  }

  /**
   * 0 means there has been no successful refresh yet.
   */
  public static long lastOk(Context ctx) { return prefs(ctx).getLong("lastOk", 0); }
  public static long lastRefresh(Context ctx) { return prefs(ctx).getLong("lastRefresh", 0); }
  public static String lastError(Context ctx) { return prefs(ctx).getString("lastError", null); }
}
