/*
 * On every widget update, whatever the widget ids, starts WidgetService once without passing it
 * the ids or the manager.
 */
package jp.gartenia.android.touchblock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Provider of the block widget. An update starts WidgetService, which draws it.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A refused service start is caught here, so the receiver returns normally and the update
        // broadcast ends quietly.
        try {
            context.startService(new Intent(context, WidgetService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
