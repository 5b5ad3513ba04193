// The phone and the web app, played for the start: runs the app under Robolectric, its Android
// host. It starts the tracking API stand-in, installs two launchable apps, starts MainActivity,
// places a launcher and a watchlist widget, runs the web app's calls from a file through the
// Capacitor bridge stand-in and prints each answer, each openTool event and what each widget shows.
package com.ixneren.phone;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.android.internal.widget.IRemoteViewsFactory;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.ixneren.app.MainActivity;
import com.ixneren.app.R;
import com.ixneren.app.widgets.LauncherWidget;
import com.ixneren.app.widgets.WatchlistWidget;
import com.ixneren.tracking.TrackingServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        System.setProperty("phone.calls", args[0]);
        System.setProperty("phone.data", args[1]);
        Result r = JUnitCore.runClasses(Phone.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        TrackingServer api = TrackingServer.start(Path.of(System.getProperty("phone.data")));
        System.setProperty("navo.api", api.url());
        try {
            installApp("com.whatsapp", "WhatsApp");
            installApp("org.example.notes", "Notes");
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            Bridge bridge = app.getBridge();
            bridge.addListener("NavoWidgets", "openTool", e -> System.out.println("event openTool " + e));
            int launcher = placeWidget(LauncherWidget.class, R.layout.widget_launcher, 0);
            int watchlist = placeWidget(WatchlistWidget.class, R.layout.widget_watchlist_small, 0);
            for (String line : Files.readAllLines(Path.of(System.getProperty("phone.calls")))) {
                if (line.isBlank()) continue;
                JSObject call = new JSObject(line);
                JSObject data = new JSObject(call.optString("data", "{}"));
                System.out.println("> " + call.getString("call") + " " + data);
                System.out.println("< " + answer(bridge.call("NavoWidgets", call.getString("call"), data)));
                settle(bridge);
                System.out.println("launcher widget:" + show(launcher));
                System.out.println("watchlist widget:" + show(watchlist));
            }
        } finally {
            api.stop();
        }
    }

    /** Installs a launchable app on the simulated phone. */
    public static void installApp(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ActivityInfo act = new ActivityInfo();
        act.packageName = pkg;
        act.name = pkg + ".Main";
        act.nonLocalizedLabel = label;
        act.applicationInfo = ai;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        pm.addOrUpdateActivity(act);
        ComponentName c = new ComponentName(pkg, act.name);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, f);
    }

    /**
     * Places a widget with its initial layout and sends it its first update, as a home screen
     * does; a minWidthDp above 0 is then reported as its size.
     */
    public static int placeWidget(Class<? extends AppWidgetProvider> provider, int initialLayout, int minWidthDp) {
        Context c = RuntimeEnvironment.getApplication();
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        ShadowAppWidgetManager sm = shadowOf(m);
        sm.setAlwaysRecreateViewsDuringUpdate(true);
        int id = sm.createWidget(provider, initialLayout);
        if (minWidthDp > 0) {
            Bundle o = new Bundle();
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
            m.updateAppWidgetOptions(id, o);
            // On Android an options change reaches the provider as an APPWIDGET_OPTIONS_CHANGED
            // broadcast through onReceive. Here onAppWidgetOptionsChanged is called directly and
            // synchronously on the provider instance.
            sm.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(c, m, id, o);
        }
        return id;
    }

    /** The answer of a web call: its result, or its rejection's code and message. */
    public static String answer(CompletableFuture<JSObject> f) {
        try {
            for (long end = System.currentTimeMillis() + 30_000; !f.isDone(); ShadowLooper.idleMainLooper()) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("the call did not answer");
            }
            return String.valueOf(f.get());
        } catch (ExecutionException e) {
            PluginCall.Rejection r = (PluginCall.Rejection) e.getCause();
            return "rejected " + r.code + ": " + r.getMessage();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the bridge's background tasks and for WorkManager's one-shot work. */
    public static void settle(Bridge bridge) throws Exception {
        if (bridge != null) bridge.awaitWork();
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            boolean pending = false;
            for (WorkInfo w : wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED,
                    WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).get()) {
                pending |= w.getPeriodicityInfo() == null;
            }
            if (!pending) return;
        }
        throw new IllegalStateException("WorkManager's work did not finish");
    }

    /** The widget as the home screen shows it. */
    public static View widget(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    /**
     * A list widget's rows, taken from its RemoteViewsService as a home screen takes them and laid
     * out in the widget's list, so that a row's tap reaches the list's template.
     */
    @SuppressWarnings("unchecked")
    public static List<View> rows(int widgetId) throws Exception {
        List<View> rows = new ArrayList<>();
        ListView list = widget(widgetId).findViewById(R.id.wg_list);
        if (list == null) return rows;
        if (list.getAdapter() instanceof RemoteViewsAdapter) {
            list.setTag(R.id.wg_list, ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent());
        }
        Intent svc = (Intent) list.getTag(R.id.wg_list);
        // A home screen reaches the factory through RemoteViewsAdapter's service connection. Here
        // the service is created in-process and its factory is asked for every row at once.
        RemoteViewsService s = Robolectric.buildService(
                (Class<RemoteViewsService>) Class.forName(svc.getComponent().getClassName()), svc).create().get();
        IRemoteViewsFactory f = IRemoteViewsFactory.Stub.asInterface(s.onBind(svc));
        f.onDataSetChanged();
        for (int i = 0; i < f.getCount(); i++) rows.add(f.getViewAt(i).apply(s, list));
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View old, ViewGroup parent) { return rows.get(i); }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return rows;
    }

    /** What a view shows, as text: visible texts and images by their drawable's name, lists left out. */
    public static String text(View v) {
        if (v.getVisibility() != View.VISIBLE || v instanceof AdapterView) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            return "[" + (res > 0 ? v.getResources().getResourceEntryName(res) : "image") + "]";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) b.append(b.length() > 0 ? " | " : "").append(t);
            }
        }
        return b.toString();
    }

    static String show(int widgetId) throws Exception {
        List<View> rows = rows(widgetId);
        View w = widget(widgetId);
        StringBuilder b = new StringBuilder(" " + text(w));
        for (View r : rows) b.append("\n  row: ").append(text(r));
        return b.toString();
    }
}
