package com.ixneren.app.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixneren.app.MainActivity;

/**
 * Invisible launcher for the native home-screen tiles.
 *
 * Tile intents point at this no-UI Activity, which forwards at once and
 * finishes without animation:
 *   - EXTRA_PACKAGE set → the app's launch intent is started,
 *   - EXTRA_URL set     → MainActivity opens the URL in the in-app overlay
 *                         (with EXTRA_NAME and EXTRA_ICON),
 *   - neither           → MainActivity is started.
 */
public class WidgetLaunch extends Activity {

  public static final String EXTRA_URL = "com.ixneren.app.OPEN_URL";
  public static final String EXTRA_NAME = "com.ixneren.app.OPEN_NAME";
  public static final String EXTRA_ICON = "com.ixneren.app.OPEN_ICON";
  public static final String EXTRA_PACKAGE = "com.ixneren.app.OPEN_PACKAGE";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent in = getIntent();
    // EXTRA_PACKAGE takes precedence over EXTRA_URL when both are set.
    String pkg = in.getStringExtra(EXTRA_PACKAGE);
    try {
      if (pkg != null && !pkg.isEmpty()) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        // A package without a launch intent opens nothing, but the activity still finishes.
        if (launch != null) {
          launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(launch);
        }
      } else if (in.getStringExtra(EXTRA_URL) != null) {
        // Rebuilt through openIntent so MainActivity receives the OPEN_TOOL action and the flags.
        startActivity(openIntent(this, in.getStringExtra(EXTRA_URL),
            in.getStringExtra(EXTRA_NAME), in.getStringExtra(EXTRA_ICON)));
      } else {
        // Nothing to open: just start the app.
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } catch (ActivityNotFoundException | SecurityException e) {
      // Start failures are only logged. The finish below still runs.
      Log.w(WatchlistRefresher.TAG, "launch " + pkg + ": " + e);
    }
    // Finishing with no transition keeps this trampoline invisible.
    finish();
    overridePendingTransition(0, 0);
  }

  /** MainActivity intent that opens a URL in the in-app overlay. */
  public static Intent openIntent(Context ctx, String url, String name, String icon) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.setAction("com.ixneren.app.OPEN_TOOL");
    i.putExtra(EXTRA_URL, url);
    // A null name or icon leaves the extra out, so the receiver reads null for it.
    if (name != null) i.putExtra(EXTRA_NAME, name);
    if (icon != null) i.putExtra(EXTRA_ICON, icon);
    // NEW_TASK allows starting from a non-activity context. SINGLE_TOP reuses a MainActivity
    // already on top instead of stacking a second one.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return i;
  }
}
