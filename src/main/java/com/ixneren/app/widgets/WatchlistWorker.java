package com.ixneren.app.widgets;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Home-screen widget refresh driver. WorkManager schedules; WatchlistRefresher
 * fetches.
 *
 * - A 6-hour periodic run (with 1 hour flex) while the watchlist is not empty.
 * - One-shot runs on demand, e.g. when the widget is placed or the user taps
 *   refresh (forced).
 * Every run requires a connected network.
 */
public class WatchlistWorker extends Worker {

  /**
   * Separate unique names, so a one-shot request never replaces the periodic schedule.
   */
  static final String PERIODIC = "navo-watchlist";
  static final String ONCE = "navo-watchlist-once";

  public WatchlistWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public ListenableWorker.Result doWork() {
    // Missing input data means an unforced run, which is the case for the periodic job.
    boolean force = getInputData().getBoolean("force", false);
    try {
      WatchlistRefresher.run(getApplicationContext(), force);
    } catch (Throwable t) {
      // Never crash the worker — the previous data stays on the widget.
    }
    // Always success: a retry would only run into the same limits, and
    // success keeps the schedule intact.
    return ListenableWorker.Result.success();
  }

  static Constraints net() {
    return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
  }

  /** Register (or cancel) the 6-hour periodic heartbeat. */
  public static void schedule(Context ctx) {
    // With an empty watchlist the periodic job is cancelled instead of scheduled, so nothing runs
    // with nothing to refresh.
    if (WidgetStore.watchlist(ctx).length() == 0) {
      WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC);
      return;
    }
    PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(WatchlistWorker.class, 6, TimeUnit.HOURS, 1, TimeUnit.HOURS)
        .setConstraints(net())
        .build();
    // KEEP leaves an existing schedule untouched, so repeated onUpdate calls do not reset its
    // timing.
    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req);
  }

  /** One-shot run. REPLACE supersedes a pending one. */
  public static void runOnce(Context ctx, boolean force) {
    OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(WatchlistWorker.class)
        .setConstraints(net())
        .setInputData(new Data.Builder().putBoolean("force", force).build())
        .build();
    // At most one one-shot is pending. A manual tap replaces a pending unforced run with a forced
    // one.
    WorkManager.getInstance(ctx).enqueueUniqueWork(ONCE, ExistingWorkPolicy.REPLACE, req);
  }
}
