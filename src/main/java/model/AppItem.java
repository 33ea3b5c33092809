/*
 * Mutable holder for one app row. Callers read and write the public fields directly, and toggle
 * inverts selected when the row's checkbox is tapped.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * One row of AppListActivity: an app's icon, label, checked state and package name.
 */
public class AppItem {
    public Drawable icon;
    public String name;
    public boolean selected;
    public String packageName;

    public AppItem(Drawable icon, String name, boolean selected, String packageName) {
        this.icon = icon;
        this.name = name;
        this.selected = selected;
        this.packageName = packageName;
    }

    public void toggle() {
        selected = !selected;
    }
}
