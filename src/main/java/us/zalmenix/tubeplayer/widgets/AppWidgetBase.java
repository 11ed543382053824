/*
 * Base for the app's home-screen widget providers; it gives subclasses a helper that wraps an
 * action, aimed at a given service component, in a PendingIntent that starts that service.
 */
package us.zalmenix.tubeplayer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class AppWidgetBase extends AppWidgetProvider {
    protected static PendingIntent createServicePendingIntent(Context context,
                                                              String action, ComponentName name) {
        Intent intent = new Intent(action);
        intent.setComponent(name);
        return PendingIntent.getService(context, 0, intent, 0);
    }
}
