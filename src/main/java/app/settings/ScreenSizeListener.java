/*
 * Callbacks that report which bar layout a view's new height matched, or that the height settled.
 */
package app.settings;

public interface ScreenSizeListener {
    public abstract void onFullScreen();
    public abstract void onStatusBarVisible();
    public abstract void onNavigationBarVisible();
    public abstract void onSizeSettled();
}
