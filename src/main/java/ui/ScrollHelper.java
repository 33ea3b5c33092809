/*
 * Stateless static helper: setUp only disables overscroll on the given ScrollView, and a null
 * argument throws.
 */
package ui;

import android.view.View;
import android.widget.ScrollView;

/**
 * Sets up a settings tab's ScrollView; each of the four tab fragments calls setUp once its view
 * is inflated. It turns the overscroll glow off.
 */
public class ScrollHelper {
    public static void setUp(ScrollView scrollView) {
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
