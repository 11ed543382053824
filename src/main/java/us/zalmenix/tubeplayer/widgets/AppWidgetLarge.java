/*
 * Drives a larger home-screen widget with track, album and artist lines, artwork and previous,
 * play and next buttons. onUpdate binds the click targets, pushes the bare layout and broadcasts
 * CMDAPPWIDGETUPDATE with the widget ids. onMusicServiceEvent reacts only to metadata and
 * play-state changes. It looks up the ids of the placed widgets and passes them to updateViews,
 * which pushes the filled views from the artwork callback.
 */
package us.zalmenix.tubeplayer.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import com.crash.report.ErrorLogger;

import us.music.utils.AppUtils;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.service.MusicService;

@SuppressLint("NewApi")
public class AppWidgetLarge extends AppWidgetBase {
    /**
     * The broadcast action sent from onUpdate; it differs from the extra-large widget's action.
     */
    public static final String CMDAPPWIDGETUPDATE = "MusicService.CMDAPPWIDUPDATE_LARGE";
    private static AppWidgetLarge instance;

    public static synchronized AppWidgetLarge getInstance() {
        if (instance == null) {
            instance = new AppWidgetLarge();
        }
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        final RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_large);
        bindClickIntents(context, appWidgetViews);
        pushUpdate(context, appWidgetIds, appWidgetViews);
        final Intent intent = new Intent(CMDAPPWIDGETUPDATE);
        intent.putExtra("appWidgetIds", appWidgetIds);
        // Unlike the extra-large widget, this broadcast is not limited to receivers registered at
        // runtime.
        context.sendBroadcast(intent);
    }

    private void pushUpdate(Context context, int[] appWidgetIds,
                            RemoteViews views) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            if (appWidgetIds != null) {
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            } else {
                appWidgetManager.updateAppWidget(
                        new ComponentName(context, getClass()), views);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private boolean hasInstances(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            ComponentName thisWidget = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            return appWidgetIds.length > 0;
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return false;
    }

    public final void onMusicServiceEvent(final MusicService service, String action) {
        if (hasInstances(service)) {
            if ("MusicService.META_CHANGED".equals(action)
                    || "MusicService.PLAYSTATE_CHANGED".equals(action)) {

                // The current ids are fetched here rather than passing null, so pushUpdate targets
                // them by id.
                AppWidgetManager gm = AppWidgetManager.getInstance(service);
                updateViews(service, gm.getAppWidgetIds(new ComponentName(service,
                        getClass())));
            }
        }
    }

    /**
     * Sets the three text lines and the play or pause icon with its content description, then
     * binds clicks. The views are pushed only once the artwork callback has set the image or its
     * tinted fallback.
     */
    public final void updateViews(final MusicService service, final int[] ids) {
        final RemoteViews views = new RemoteViews(service.getPackageName(),
                R.layout.app_widget_large);
        final String trackName = service.getTrackName();
        final String albumName = service.getAlbumName();
        final String artistName = service.getArtistName();

        views.setTextViewText(R.id.app_widget_large_line_one, trackName);
        views.setTextViewText(R.id.app_widget_large_line_two, albumName);
        views.setTextViewText(R.id.app_widget_large_line_three, artistName);

        if (service.isPlaying()) {
            views.setImageViewResource(R.id.app_widget_large_play,
                    R.drawable.btn_pause_light_widgets);
            if (AppUtils.supportsContentDescription()) {
                views.setContentDescription(R.id.app_widget_large_play,
                        service.getString(R.string.accessibility_pause));
            }
        } else {
            views.setImageViewResource(R.id.app_widget_large_play,
                    R.drawable.btn_play_light_widgets);
            if (AppUtils.supportsContentDescription()) {
                views.setContentDescription(R.id.app_widget_large_play,
                        service.getString(R.string.accessibility_play));
            }
        }

        bindClickIntents(service, views);
        service.loadArtwork(R.id.app_widget_large_image,
                128, 128, new MusicService.ArtworkCallback() {
                    @Override
                    public final void onArtworkLoaded(Bitmap artwork) {
                        if (artwork != null) {
                            // A fully transparent filter leaves the artwork's colors unchanged.
                            views.setInt(R.id.app_widget_large_image,
                                    "setColorFilter", 0x00000000);
                            views.setImageViewBitmap(R.id.app_widget_large_image, artwork);
                            // Logs at error level which artwork branch ran, here and in the else
                            // branch.
                            Log.e("done","set bitmap");
                        } else {
                            views.setInt(R.id.app_widget_large_image,
                                    "setColorFilter", Preferences.getInstance(service).getThemeColor()
                            );
                            views.setImageViewResource(R.id.app_widget_large_image,
                                    R.drawable.default_artwork);
                            Log.e("done","set empty bitmap");
                        }
                        pushUpdate(service, ids, views);
                    }
                }
        );
    }

    /**
     * Both the info area and the artwork open MainActivity, and the three buttons send their
     * actions to MusicService.
     */
    private static void bindClickIntents(Context context, RemoteViews views) {
        final ComponentName serviceName = new ComponentName(context,
                MusicService.class);
        // The activity intent carries a boolean extra "notify" set to true.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notify", true);
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.app_widget_large_info_container, clickIntent);
        views.setOnClickPendingIntent(R.id.app_widget_large_image, clickIntent);
        views.setOnClickPendingIntent(R.id.app_widget_large_previous,
                createServicePendingIntent(context, "MusicService.PREV", serviceName));
        views.setOnClickPendingIntent(R.id.app_widget_large_play,
                createServicePendingIntent(context, "MusicService.TOGGLEPLAYPAUSE", serviceName));
        views.setOnClickPendingIntent(R.id.app_widget_large_next,
                createServicePendingIntent(context, "MusicService.NEXT", serviceName));
    }
}
