// Stand-in for the Capacitor bridge: creates and loads the plugins, passes new intents on, runs web
// calls on @PluginMethod methods, hands listener events to the web side and runs background work.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> work = new ArrayList<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> c : classes) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + c, e);
            }
        }
        for (Plugin p : plugins.values()) p.load();
    }

    public Context getContext() { return activity; }

    public Activity getActivity() { return activity; }

    /** Runs a plugin's task off the main thread. */
    public void execute(Runnable task) {
        // Capacitor's Bridge keeps no handle on executed tasks. Here each future is kept so that
        // awaitWork can wait for it.
        synchronized (work) { work.add(executor.submit(task)); }
    }

    /** Waits for every task handed to execute so far. */
    public void awaitWork() throws Exception {
        // Capacitor's Bridge has no such method. Futures are taken oldest first, and a task
        // submitted while waiting is still awaited. f.get rethrows a task's failure as an
        // ExecutionException, which ends the wait.
        while (true) {
            Future<?> f;
            synchronized (work) {
                if (work.isEmpty()) return;
                f = work.remove(0);
            }
            f.get();
        }
    }

    void onNewIntent(Intent intent) {
        for (Plugin p : plugins.values()) p.handleOnNewIntent(intent);
    }

    /** A web call: runs the plugin's @PluginMethod; the answer is the web side's promise. */
    public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options == null ? new JSObject() : options);
        Plugin p = plugins.get(pluginName);
        try {
            if (p == null) throw new NoSuchMethodException("no plugin " + pluginName);
            Method m = p.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            m.invoke(p, call);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e), "UNIMPLEMENTED");
        }
        return call.answer;
    }

    /** The web side listens to a plugin event; events kept for it are handed over now. */
    public synchronized void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        String key = pluginName + "." + eventName;
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(key);
        if (kept != null) for (JSObject o : kept) listener.accept(o);
    }

    synchronized void notify(Plugin plugin, String eventName, JSObject data, boolean retain) {
        String key = plugin.getClass().getAnnotation(CapacitorPlugin.class).name() + "." + eventName;
        List<Consumer<JSObject>> l = listeners.get(key);
        // Listeners run at once, on the notifying thread, while the bridge's lock is held. In
        // Capacitor the event is sent to the web view as a message and reaches the JavaScript
        // listeners later.
        if (l != null && !l.isEmpty()) for (Consumer<JSObject> x : l) x.accept(data);
        else if (retain) retained.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
    }
}
