package com.ixneren.app.widgets;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watchlist data refresher (native; runs from the widget worker).
 *
 * - Calls the tracking API with the session cookies taken from WebView's
 *   CookieManager, and copies any Set-Cookie from the response back so a
 *   rotated session survives.
 * - An entry is refetched once it is older than STALE_MS (FORCE_MIN_MS on a
 *   manual refresh); younger entries are skipped.
 * - An exhausted quota stops the run and is surfaced as the "quota" error.
 */
public final class WatchlistRefresher {
  static final String TAG = "NavoWidgets";
  /** The API's base URL; the system property navo.api, read on each fetch, points it elsewhere. */
  static final String API = "https://api.portal.example";

  /** Regular refresh age and the manual-refresh cooldown. */
  public static final long STALE_MS = 4L * 60 * 60 * 1000;     // 4 h
  static final long FORCE_MIN_MS = 10L * 60 * 1000;            // 10 min

  static final class QuotaException extends Exception {
    QuotaException(String code) { super(code); }
  }

  static final class ApiException extends Exception {
    final String code;
    ApiException(String code) { super(code); this.code = code; }
  }

  private WatchlistRefresher() {}

  /**
   * Refresh the watchlist. force == true is a manual pull (still cooldown-gated).
   *
   * @return number of containers actually refreshed.
   */
  public static synchronized int run(Context ctx, boolean force) {
    // Synchronized on the class, so a periodic run and a one-shot run in one process never
    // interleave their read-modify-write of the store.
    Context app = ctx.getApplicationContext();
    JSONArray list = WidgetStore.watchlist(app);
    int updated = 0;
    int attempted = 0;
    String lastError = null;
    long now = System.currentTimeMillis();

    for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.optJSONObject(i);
      if (item == null) continue;
      // A missing fetchedAt counts as 0, so a never-fetched item is always due. For example, an
      // item fetched 3 h ago is due on a forced run (10 min or more) but skipped on a regular one
      // (under 4 h).
      long age = now - item.optLong("fetchedAt", 0);
      long gate = force ? FORCE_MIN_MS : STALE_MS;
      if (age < gate) continue;
      attempted++;
      try {
        JSONObject fresh = fetch(item);
        WidgetStore.putContainer(app, fresh);
        updated++;
      } catch (QuotaException e) {
        // Quota exhausted: stop the whole run, further containers would fail
        // the same way.
        lastError = "quota";
        break;
      } catch (Exception e) {
        Log.w(TAG, "refresh " + item.optString("ref") + ": " + e);
        // ApiException carries the server's code. Anything else, including a body that is not JSON
        // or a 200 without data, is reported as "network".
        String code = e instanceof ApiException ? ((ApiException) e).code : "network";
        lastError = code;
        // Non-fatal: keep the error on the item so the widget can show it.
        try {
          // fetchedAt is left unchanged, so a failed item is due again on the next run. A later
          // success removes the error field.
          item.put("error", code);
          WidgetStore.putContainer(app, item);
        } catch (Exception ignored) {}
      }
    }
    // Only when something was due: a run that skipped every item leaves lastOk and lastError as
    // they were. lastError holds the run's last failure, even if other items succeeded, so one
    // failure marks the whole run as failed.
    if (attempted > 0) WidgetStore.markRefresh(app, lastError == null, lastError);
    WidgetUpdater.updateAll(app);
    return updated;
  }

  // ----------------------------------------------------------------------

  static JSONObject fetch(JSONObject item) throws Exception {
    String ref = item.getString("ref");
    String base = System.getProperty("navo.api", API);
    String url = base + "/v1/site/track?ref=" + URLEncoder.encode(ref, "UTF-8");
    String carrier = item.optString("carrierCode", "");
    if (!carrier.isEmpty()) url += "&carrier=" + URLEncoder.encode(carrier, "UTF-8");

    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(60000);
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("User-Agent", "NavoApp/1.1 (Android; widget)");

    // 1) Send the WebView session cookies with the request.
    CookieManager cm = null;
    try {
      // Any failure here leaves cm null. The request then goes without cookies, and the Set-Cookie
      // copy below is skipped.
      cm = CookieManager.getInstance();
      String c = cm.getCookie(url);
      if (c != null && !c.isEmpty()) conn.setRequestProperty("Cookie", c);
    } catch (Throwable t) {
      Log.w(TAG, "no WebView cookies: " + t);
    }

    // This sends the request. Status and headers are available from here on.
    int code;
    String body;
    try {
      code = conn.getResponseCode();

      // 2) Copy any rotated session back from the response so the next refresh
      //    keeps working.
      if (cm != null) {
        // The status line appears under a null key, hence the null check. Cookies are stored for
        // the API origin, so the next getCookie(url) returns them.
        Map<String, List<String>> headers = conn.getHeaderFields();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
          if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie")) {
            for (String v : e.getValue()) cm.setCookie(base, v);
          }
        }
        // Writes the cookie store to disk so the rotated session outlives this process.
        cm.flush();
      }

      // For status 400 and above the body comes from the error stream. A null stream reads as "".
      InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST
          ? conn.getErrorStream() : conn.getInputStream();
      body = read(in);
    } finally {
      // Also when the connection drops or times out, so its socket is released on each failed item.
      conn.disconnect();
    }

    // An empty body becomes an empty object, so the error lookups below fall back to
    // "http_<code>".
    JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
    if (code == 429) {
      // An exhausted quota comes as error code `demo_limit_*` or
      // `login_required`; any other 429 is treated as plain throttling.
      String errorCode = "";
      if (json.optJSONObject("error") != null) {
        errorCode = json.getJSONObject("error").optString("code");
      }
      if (errorCode.startsWith("demo_limit") || errorCode.equals("login_required")) {
        throw new QuotaException(errorCode);
      }
      throw new ApiException("rate_limited");
    }
    // For example, a 503 without an error object becomes "http_503".
    if (code != HttpURLConnection.HTTP_OK) {
      String msg = json.optJSONObject("error") != null
          ? json.getJSONObject("error").optString("code", "http_" + code)
          : "http_" + code;
      throw new ApiException(msg);
    }

    JSONObject data = json.getJSONObject("data");
    // Keep the identity fields, overlay the fresh tracking payload.
    JSONObject out = new JSONObject(item.toString());
    out.remove("error");
    out.put("ref", ref);
    out.put("container", data.optString("container", ref));
    out.put("carrier", data.optString("carrier", ""));
    out.put("vessel", data.optString("vessel", ""));
    out.put("status", data.optString("status", ""));
    JSONObject pol = data.optJSONObject("pol");
    JSONObject pod = data.optJSONObject("pod");
    out.put("pol", pol != null ? pol.optString("code", "") : "");
    out.put("pod", pod != null ? pod.optString("code", "") : "");
    out.put("polName", pol != null ? pol.optString("name", "") : "");
    out.put("podName", pod != null ? pod.optString("name", "") : "");
    out.put("origin", data.optString("origin_name", ""));
    out.put("destination", data.optString("destination_name", ""));
    // The first ETA ever seen is kept as firstEta, the baseline for delays.
    String eta = data.isNull("eta") ? "" : data.optString("eta", "");
    out.put("eta", eta);
    // Set once, from the first non-empty ETA; later ETAs never overwrite it.
    if (!eta.isEmpty() && out.optString("firstEta", "").isEmpty()) {
      out.put("firstEta", eta);
    }
    out.put("updated", data.optString("updated", ""));
    JSONObject vp = data.optJSONObject("vessel_position");
    out.put("positionAt", vp != null ? vp.optString("at", "") : "");
    // Stamped after the call completes, not with run()'s now.
    out.put("fetchedAt", System.currentTimeMillis());
    return out;
  }

  static String read(InputStream in) throws Exception {
    if (in == null) return "";
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    try {
      while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
    } finally {
      in.close();
    }
    return b.toString("UTF-8");
  }
}
