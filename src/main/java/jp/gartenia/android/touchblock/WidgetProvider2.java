/*
 * On every widget update, whatever the widget ids, starts WidgetService2 once without passing it
 * the ids or the manager.
 */
package jp.gartenia.android.touchblock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Provider of the per-app widget. An update starts WidgetService2, which draws it.
 */
public class WidgetProvider2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A refused service start is caught here, so the receiver returns normally and the update
        // broadcast ends quietly.
        try {
            context.startService(new Intent(context, WidgetService2.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
