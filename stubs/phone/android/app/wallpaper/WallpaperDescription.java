// Part of the phone stand-in: Robolectric 4.18.1's WallpaperManager shadow names this Android 16
// class in its method signatures, and at SDK 35 no such class exists, so the shadow cannot load and
// WallpaperManager fails. This empty class, never used at SDK 35, lets the shadow load.
package android.app.wallpaper;

/**
 * Has no members, unlike Android's class of this name.
 */
public final class WallpaperDescription {}
