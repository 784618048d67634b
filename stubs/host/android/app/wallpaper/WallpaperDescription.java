// Placeholder for an SDK 36 class: Robolectric 4.18.1's ShadowWallpaperManager names it in a method
// signature, and the SDK 35 android-all jar lacks it, so WallpaperManager could not load in tests.
package android.app.wallpaper;

public final class WallpaperDescription {
}
