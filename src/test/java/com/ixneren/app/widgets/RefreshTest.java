/*
 * Tests the background refresh of the watchlist. One part schedules and runs WatchlistWorker
 * through WorkManager against the file-backed stub. The other calls WatchlistRefresher.run
 * directly against small loopback servers that answer each ref with a chosen status and body.
 * Items are written straight into preferences as JSON so each test controls fetchedAt, earlier
 * errors and earlier data, then read back by index after a run. The checks cover the run's updated
 * count, per-item error codes, lastError, lastOk and the cookies carried from one request to the
 * next.
 */
package com.ixneren.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixneren.app.R;
import com.ixneren.phone.Phone;
import com.ixneren.tracking.TrackingServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Background refresh: WatchlistWorker through WorkManager, WatchlistRefresher's branches. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    final Context c = RuntimeEnvironment.getApplication();
    /**
     * Maps a ref to a pair of status code and body. A watched ref that is missing here makes the
     * handler fail, so every ref a run may fetch needs an entry.
     */
    final Map<String, String[]> answers = new HashMap<>();
    /**
     * One entry per request, holding the ref and the Cookie header sent with it, in arrival order.
     * The handler also uses its size to number sessions.
     */
    final List<String> requests = new ArrayList<>();
    HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** A tracking API that answers each ref with a given status and body, rotating the session. */
    void serve() throws Exception {
        // Port 0 takes any free loopback port. The base URL is published to navo.api only after
        // the server has started and the port is known.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Keeps only the ref value from the query: "a=1&ref=X&b=2" becomes "X".
            String ref = ex.getRequestURI().getQuery().replaceAll(".*ref=([^&]*).*", "$1");
            requests.add(ref + " " + ex.getRequestHeaders().getFirst("Cookie"));
            String[] a = answers.get(ref);
            byte[] body = a[1].getBytes(StandardCharsets.UTF_8);
            // Each answer sets session=N, where N is the number of requests so far. The first
            // answer sets session=1, and a client that keeps cookies sends it with the second
            // request.
            ex.getResponseHeaders().add("Set-Cookie", "session=" + requests.size());
            // An empty body gives a length of 0, which HttpServer treats as a chunked body of any
            // size, so the empty 503 goes out as an empty chunked stream.
            ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
        System.setProperty("navo.api", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    void watch(String... items) {
        // Writes the raw array without going through setWatchlist, so fields such as fetchedAt and
        // error stay exactly as given. commit makes the write synchronous before the run reads it.
        WidgetStore.prefs(c).edit().putString("watchlist", "[" + String.join(",", items) + "]").commit();
    }

    JSONObject item(int i) {
        return WidgetStore.watchlist(c).optJSONObject(i);
    }

    static String fetchedAgo(String ref, long ms) {
        // fetchedAt is set ms before now; three hours ago is now minus 10 800 000.
        return "{\"ref\": \"" + ref + "\", \"fetchedAt\": " + (System.currentTimeMillis() - ms) + "}";
    }

    @Test
    public void workManagerRunsTheRefreshAndTheWidgetShowsIt() throws Exception {
        TrackingServer api = TrackingServer.start(Path.of("stubs/tracking/containers.json"));
        System.setProperty("navo.api", api.url());
        try {
            int w = Phone.placeWidget(WatchlistWidget.class, R.layout.widget_watchlist_small, 320);
            WidgetStore.setWatchlist(c, Arrays.asList("MSCU1234565"));
            WatchlistWorker.schedule(c);
            // A second schedule call must not add a second periodic job, because the work is
            // unique by name.
            WatchlistWorker.schedule(c);
            List<WorkInfo> periodic = WorkManager.getInstance(c).getWorkInfosForUniqueWork(WatchlistWorker.PERIODIC).get();
            assertEquals(1, periodic.size());
            assertEquals(TimeUnit.HOURS.toMillis(6), periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
            assertEquals(TimeUnit.HOURS.toMillis(1), periodic.get(0).getPeriodicityInfo().getFlexIntervalMillis());

            // runOnce enqueues the unique one-time job, and settle with no bridge then runs the
            // queued work.
            WatchlistWorker.runOnce(c, false);
            Phone.settle(null);
            assertEquals(WorkInfo.State.SUCCEEDED,
                    WorkManager.getInstance(c).getWorkInfosForUniqueWork(WatchlistWorker.ONCE).get().get(0).getState());
            assertEquals("MSC AURORA", item(0).getString("vessel"));
            assertTrue(WidgetStore.lastOk(c) > 0);
            // This placement shows city names and the status with the vessel, taken from the
            // fetched answer.
            assertEquals("MSCU1234565 | 12 Jan | Shanghai → Rotterdam | in_transit · MSC AURORA",
                    Phone.text(Phone.rows(w).get(0)));

            WidgetStore.setWatchlist(c, new ArrayList<>());
            // Once the watchlist is empty, scheduling cancels the existing periodic job instead of
            // leaving it to run.
            WatchlistWorker.schedule(c);
            assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(c)
                    .getWorkInfosForUniqueWork(WatchlistWorker.PERIODIC).get().get(0).getState());
        } finally {
            api.stop();
        }
    }

    @Test
    public void onlyDueContainersAreFetchedAndFirstEtaIsKept() throws Exception {
        serve();
        answers.put("AAAU1111111", new String[] {"200", "{\"data\": {\"eta\": \"2027-01-12\", \"pol\": {\"code\": \"CNSHA\"}}}"});
        answers.put("BBBU2222222", new String[] {"200", "{\"data\": {\"eta\": \"2027-02-01\"}}"});
        // The first item was fetched three hours ago and already has a firstEta. The second was
        // fetched only five minutes ago.
        watch(fetchedAgo("AAAU1111111", TimeUnit.HOURS.toMillis(3)).replace("}", ", \"firstEta\": \"2027-01-05\"}"),
                fetchedAgo("BBBU2222222", TimeUnit.MINUTES.toMillis(5)));
        // An unforced run fetches neither item here, and lastRefresh is still 0 afterwards.
        assertEquals(0, WatchlistRefresher.run(c, false));
        assertEquals(0, WidgetStore.lastRefresh(c));
        // A forced run fetches only the three-hour-old item. The five-minute-old one is skipped
        // even when forced, and this first request carries no cookie.
        assertEquals(1, WatchlistRefresher.run(c, true));
        assertEquals(Arrays.asList("AAAU1111111 null"), requests);
        // firstEta keeps its earlier value 2027-01-05 while eta takes the new 2027-01-12, so
        // delayDays gives 12 minus 5, which is 7.
        assertEquals("2027-01-05", item(0).getString("firstEta"));
        assertEquals("2027-01-12", item(0).getString("eta"));
        assertEquals(7, WidgetUpdater.delayDays(item(0)));
    }

    @Test
    public void failuresKeepTheDataWithTheirCodeAndTheQuotaStopsTheRun() throws Exception {
        serve();
        answers.put("AAAU1111111", new String[] {"404", "{\"error\": {\"code\": \"not_found\"}}"});
        answers.put("BBBU2222222", new String[] {"429", "{\"error\": {\"code\": \"slow_down\"}}"});
        answers.put("CCCU3333333", new String[] {"503", ""});
        answers.put("DDDU4444444", new String[] {"200", "not json"});
        answers.put("EEEU5555555", new String[] {"200", "{\"data\": {\"status\": \"in_transit\"}}"});
        watch("{\"ref\": \"AAAU1111111\", \"eta\": \"2027-01-12\"}", "{\"ref\": \"BBBU2222222\"}",
                "{\"ref\": \"CCCU3333333\"}", "{\"ref\": \"DDDU4444444\"}", "{\"ref\": \"EEEU5555555\", \"error\": \"network\"}");
        // Only the last item updates, and its stored network error is cleared. The 404 keeps the
        // item's eta and records the body's code. The 429 becomes rate_limited whatever its body
        // says, the 503 becomes http_503, and the unparseable 200 counts as network.
        assertEquals(1, WatchlistRefresher.run(c, false));
        assertEquals("not_found", item(0).getString("error"));
        assertEquals("2027-01-12", item(0).getString("eta"));
        assertEquals("rate_limited", item(1).getString("error"));
        assertEquals("http_503", item(2).getString("error"));
        assertEquals("network", item(3).getString("error"));
        assertFalse(item(4).has("error"));
        // lastError holds network, the code from a later item in the run, and lastOk stays 0
        // although one item succeeded.
        assertEquals("network", WidgetStore.lastError(c));
        assertEquals(0, WidgetStore.lastOk(c));
        // Each request brought the session that the one before it set.
        assertEquals("BBBU2222222 session=1", requests.get(1));

        // A 429 with demo_limit_reached is the quota case. The run stops after its first request,
        // records quota, and leaves the other items' earlier errors untouched.
        answers.put("AAAU1111111", new String[] {"429", "{\"error\": {\"code\": \"demo_limit_reached\"}}"});
        requests.clear();
        assertEquals(0, WatchlistRefresher.run(c, false));
        assertEquals(1, requests.size());
        assertEquals("quota", WidgetStore.lastError(c));
        assertEquals("rate_limited", item(1).getString("error"));

        answers.put("AAAU1111111", new String[] {"200", "{\"data\": {}}"});
        watch("{\"ref\": \"AAAU1111111\"}");
        // A run over a single good item clears lastError and sets lastOk.
        WatchlistRefresher.run(c, false);
        assertNull(WidgetStore.lastError(c));
        assertTrue(WidgetStore.lastOk(c) > 0);
    }

    @Test
    public void aConnectionThatDropsMidBodyIsClosedBeforeTheNextFetch() throws Exception {
        // A raw ServerSocket with a backlog of 1 plays the server, so a response can be cut off
        // inside a chunk.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("navo.api", "http://127.0.0.1:" + listener.getLocalPort());
            // The first answer stops inside its first chunk; when the second request comes, the
            // first connection must already be closed.
            CompletableFuture<Integer> closed = CompletableFuture.supplyAsync(() -> {
                try (Socket first = listener.accept()) {
                    first.getInputStream().read(new byte[8192]);
                    // The header declares a chunk of 0x40 bytes but only seven bytes follow, then
                    // output is half-closed, so the client's body read fails partway.
                    first.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"data\"".getBytes());
                    first.shutdownOutput();
                    try (Socket second = listener.accept()) {
                        // Once the second request has arrived, reading the first socket returns -1
                        // if the client already closed it. If it is still open, the read times out
                        // after 200 ms and the result is recorded as 0.
                        first.setSoTimeout(200);
                        int end;
                        try { end = first.getInputStream().read(); } catch (SocketTimeoutException open) { end = 0; }
                        second.getInputStream().read(new byte[8192]);
                        second.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                        return end;
                    }
                } catch (Exception e) {
                    // Any other failure gives -2, which the final assertion tells apart from both
                    // expected outcomes.
                    return -2;
                }
            });
            watch("{\"ref\": \"AAAU1111111\"}", "{\"ref\": \"BBBU2222222\"}");
            assertEquals(0, WatchlistRefresher.run(c, false));
            assertEquals("network", item(0).getString("error"));
            // The second item receives the 404, so its fetch went through after the first failed.
            assertEquals("http_404", item(1).getString("error"));
            // -1 means the first connection had reached end of stream before the second fetch was
            // answered.
            assertEquals(-1, (int) closed.get(10, TimeUnit.SECONDS));
        }
    }
}
