/*
 * Drives a home-screen widget showing track title, artist, artwork and play, previous, next,
 * shuffle and repeat controls. onUpdate binds the click targets, pushes the bare layout, then
 * broadcasts CMDAPPWIDGETUPDATE with the widget ids to registered receivers only.
 * onMusicServiceEvent works on the shared instance from getInstance. When any widget of this class
 * exists and the action is a metadata, play-state or mode change, it calls updateViews.
 * updateViews fills a fresh RemoteViews from the service and pushes it only from the artwork
 * callback, after the image or the fallback is set.
 */
package us.zalmenix.tubeplayer.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.crash.report.ErrorLogger;

import us.music.utils.AppUtils;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.service.MusicService;

/**
 * Lint's API-level check is turned off for this class; the setContentDescription calls are guarded
 * by AppUtils.supportsContentDescription().
 */
@SuppressLint("NewApi")
public class AppWidgetExtraLargeAlternate extends AppWidgetBase {
    /**
     * The broadcast action sent from onUpdate; it differs from AppWidgetLarge's action.
     */
    public static final String CMDAPPWIDGETUPDATE = "MusicService.CMDAPPWIDUPDATE_EXTRA_LARGE_ALTERNATE";
    private static AppWidgetExtraLargeAlternate instance;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls get the same
     * object. It is separate from the instances the system creates to call onUpdate.
     */
    public static synchronized AppWidgetExtraLargeAlternate getInstance() {
        if (instance == null) {
            instance = new AppWidgetExtraLargeAlternate();
        }

        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_extra_large_alternate);
        // The playing state is unknown here, so false is passed; the service fills in the real
        // state later.
        bindClickIntents(context, appWidgetViews, false);
        pushUpdate(context, appWidgetIds, appWidgetViews);
        final Intent intent = new Intent(CMDAPPWIDGETUPDATE);
        intent.putExtra("appWidgetIds", appWidgetIds);
        // Only receivers registered at runtime get this broadcast, so no component is launched
        // just to receive it.
        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }

    /**
     * Null ids update every widget of this provider class through its ComponentName. Failures are
     * logged and not rethrown, so a widget error does not reach the caller.
     */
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

    /**
     * True when at least one widget of this class is placed; any exception counts as none.
     */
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
                    || "MusicService.PLAYSTATE_CHANGED".equals(action)
                    || "MusicService.MODE_CHANGED".equals(action)
                    || "MusicService.MODE_CHANGED".equals(action)) {

                // Null ids make pushUpdate target every widget of this class.
                updateViews(service,  null);
            }
        }
    }

    public final void updateViews(final MusicService service, final int[] ids) {
        final RemoteViews views = new RemoteViews(service.getPackageName(),
                R.layout.app_widget_extra_large_alternate);
        final String trackName = service.getTrackName();
        final String artistName = service.getArtistName();

        views.setTextViewText(R.id.app_widget_large_alternate_line_one,
                trackName);
        views.setTextViewText(R.id.app_widget_large_alternate_line_three,
                artistName);

        // Read once, so the play icon and the click bindings use the same state.
        boolean isPlaying = service.isPlaying();
        if (isPlaying) {
            views.setImageViewResource(R.id.app_widget_large_alternate_play,
                    R.drawable.btn_pause_light_widgets);
            if (AppUtils.supportsContentDescription()) {
                views.setContentDescription(
                        R.id.app_widget_large_alternate_play,
                        service.getString(R.string.accessibility_pause));
            }

        } else {
            views.setImageViewResource(R.id.app_widget_large_alternate_play,
                    R.drawable.btn_play_light_widgets);
            if (AppUtils.supportsContentDescription()) {
                views.setContentDescription(
                        R.id.app_widget_large_alternate_play,
                        service.getString(R.string.accessibility_play));
            }
        }

        // Repeat modes 1 and 2 are tinted with the theme color and use different icons. Any other
        // value gets an opaque white filter and the plain repeat icon.
        switch (service.getRepeatMode()) {
            case 1:
                setButtonIcon(service, views,R.id.app_widget_large_alternate_repeat, R.drawable.ic_repeat_white);
                break;
            case 2:
                setButtonIcon(service, views,R.id.app_widget_large_alternate_repeat, R.drawable.ic_repeat_one_white);
                break;
            default:
                views.setInt(R.id.app_widget_large_alternate_repeat, "setColorFilter", 0xFFFFFFFF);
                views.setImageViewResource(R.id.app_widget_large_alternate_repeat, R.drawable.ic_repeat_white);
                break;
        }
        // Shuffle 0 is white and 1 is theme-tinted; other values leave the icon as the layout set
        // it.
        switch (service.getShuffleMode()) {
            case 0:
                views.setInt(R.id.app_widget_large_alternate_shuffle, "setColorFilter", 0xFFFFFFFF);
                views.setImageViewResource(R.id.app_widget_large_alternate_shuffle, R.drawable.ic_shuffle_white);
                break;
            case 1:
                setButtonIcon(service, views, R.id.app_widget_large_alternate_shuffle,R.drawable.ic_shuffle_white);
                break;
            default:
                break;
        }
        bindClickIntents(service, views, isPlaying);

        // views is pushed only inside this callback, so the widget is not updated until
        // loadArtwork answers.
        service.loadArtwork(R.id.app_widget_extra_large_alternate_image,
                300, 280, new MusicService.ArtworkCallback() {
                    @Override
                    public final void onArtworkLoaded(Bitmap loaded) {
                        if (loaded != null) {
                            // A fully transparent filter leaves the artwork's colors unchanged.
                            views.setInt(R.id.app_widget_extra_large_alternate_image,
                                    "setColorFilter", 0x00000000);
                            views.setImageViewBitmap(R.id.app_widget_extra_large_alternate_image, loaded);
                        } else {
                            // Without artwork, the default image is tinted with the theme color.
                            views.setInt(R.id.app_widget_extra_large_alternate_image,
                                    "setColorFilter", Preferences.getInstance(service).getThemeColor());
                            views.setImageViewResource(R.id.app_widget_extra_large_alternate_image,
                                    R.drawable.default_artwork);
                        }
                        pushUpdate(service, ids, views);
                    }
                });
    }

    /**
     * Tints the button with the theme color, then sets its icon.
     */
    private static void setButtonIcon(MusicService service, RemoteViews views, int id, int resId) {
        views.setInt(id, "setColorFilter", Preferences.getInstance(service).getThemeColor());
        views.setImageViewResource(id, resId);
    }

    /**
     * The info area and the artwork open MainActivity, and each control button sends its action
     * string to MusicService as a service PendingIntent.
     */
    private static void bindClickIntents(Context context, RemoteViews views, boolean isPlaying) {
        final ComponentName serviceName = new ComponentName(context,
                MusicService.class);

        if (isPlaying) {
            PendingIntent clickIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), 0);
            views.setOnClickPendingIntent(R.id.app_widget_large_alternate_info_container, clickIntent);
            views.setOnClickPendingIntent(R.id.app_widget_extra_large_alternate_image, clickIntent);
        } else {
            PendingIntent clickIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), 0);
            views.setOnClickPendingIntent(R.id.app_widget_large_alternate_info_container, clickIntent);
            views.setOnClickPendingIntent(R.id.app_widget_extra_large_alternate_image, clickIntent);
        }
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_shuffle,
                createServicePendingIntent(context, "MusicService.SHUFFLE", serviceName));
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_previous,
                createServicePendingIntent(context, "MusicService.PREV", serviceName));
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_play,
                createServicePendingIntent(context, "MusicService.TOGGLEPLAYPAUSE", serviceName));
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_next,
                createServicePendingIntent(context, "MusicService.NEXT", serviceName));
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_repeat,
                createServicePendingIntent(context, "MusicService.REPEAT", serviceName));
    }
}
