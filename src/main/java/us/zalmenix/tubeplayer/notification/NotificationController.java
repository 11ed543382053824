/*
 * Builds and posts the media playback notification for MusicService and keeps the service in the
 * foreground while it shows. updateNotification picks a collapsed and an expanded custom layout,
 * or one plain layout when AppUtils.hasCustomNotifications() is false. It fills in track text,
 * artwork, button intents and play state, then hands the result to startForegroundNotification
 * under id 1. When tinting from artwork is on, Palette works asynchronously and its callbacks post
 * the same notification again once colours are set, but only while the field latest still points
 * to it. cancelNotification clears latest and takes the service out of the foreground, and
 * loadSettings refreshes the three preference flags that later updates read.
 */
package us.zalmenix.tubeplayer.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.RemoteViews;

import us.apps.Views.PlaceholderArtworkGenerator;
import us.music.utils.DensityUtil;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.music.utils.AppUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.service.MusicService;

/**
 * Suppresses API-level lint warnings for the whole class; the choice between the two notification
 * styles is made at run time through AppUtils.hasCustomNotifications().
 */
@SuppressLint("NewApi")
public final class NotificationController {

    /**
     * Owning service: supplies the context, package name, strings and resources, and is the target
     * of startForeground and stopForeground.
     */
    private final MusicService musicService;
    /**
     * Used only by cancelNotification, to remove the notification posted with id 1.
     */
    private final NotificationManager notificationManager;

    /**
     * When true, the light/dark choice for layouts and button icons is inverted relative to
     * AppUtils.usesLightNotifications(); set from any non-zero invertNotification preference.
     */
    private boolean customTheme = false;
    /**
     * True only after a startForeground call returned without throwing; cancelNotification checks
     * it and does nothing more when it is false.
     */
    private boolean isForeground = false;
    /**
     * Controls whether the previous button in the collapsed view is visible.
     */
    private boolean showPrevious = true;
    /**
     * When true and artwork is given, background and text colours come from a Palette swatch
     * instead of the theme defaults.
     */
    private boolean colorFromArtwork = false;
    /**
     * The notification the last updateNotification built; null after cancelNotification. A palette
     * callback posts only this one.
     */
    private Notification latest;

    /**
     * Settings are read once here; later preference changes take effect only after loadSettings is
     * called again, and then only from the next updateNotification.
     */
    public NotificationController(MusicService musicService) {
        this.musicService = musicService;
        this.notificationManager = (NotificationManager) musicService.getSystemService(Context.NOTIFICATION_SERVICE);
        loadSettings(musicService);
    }

    /**
     * Reads the three preference-backed flags; the fields are read whenever later notifications
     * are built.
     */
    public void loadSettings(MusicService service) {
        customTheme = Preferences.getInstance(service).invertNotification() != 0;
        showPrevious = Preferences.getInstance(service).isShowPrevious();
        colorFromArtwork = Preferences.getInstance(service).tintNotification();
    }

    /**
     * The notification is built before its views are filled. It is posted at the end of this
     * branch, and again from each palette callback while it is still the latest. With
     * colorFromArtwork and artwork present it can be posted up to three times.
     */
    public void updateNotification(String album, String artist, final String title, Bitmap artwork, boolean playing, String count) {
        // Custom notification layouts with a collapsed and an expanded view
        if (AppUtils.hasCustomNotifications()) {
            // Example: customTheme false with usesLightNotifications true gives the light expanded
            // template; customTheme true with the same platform value gives the dark one.
            int layout;
            if (customTheme) {
                layout = !AppUtils.usesLightNotifications()
                        ? R.layout.notification_template_expanded_base_light
                        : R.layout.notification_template_expanded_base_dark;
            } else {
                layout = AppUtils.usesLightNotifications()
                        ? R.layout.notification_template_expanded_base_light
                        : R.layout.notification_template_expanded_base_dark;
            }
            // Expanded (big content) view; the collapsed one below follows the same light/dark
            // decision with its own pair of layouts.
            RemoteViews notificationView = new RemoteViews(musicService.getPackageName(), layout);

            if (customTheme) {
                layout = !AppUtils.usesLightNotifications()
                        ? R.layout.notification_light
                        : R.layout.notification_dark;
            } else {
                layout = AppUtils.usesLightNotifications()
                        ? R.layout.notification_light
                        : R.layout.notification_dark;
            }
            RemoteViews notificationViewSmall = new RemoteViews(musicService.getPackageName(), layout);

            // Final so both palette listeners can capture it and compare it with latest when they
            // run.
            final Notification notification;
            // Any failure while building is logged and the method returns without posting, leaving
            // latest pointing at the previous notification.
            try {
                // setWhen(0) and setOnlyAlertOnce keep reposts quiet; VISIBILITY_PUBLIC lets the
                // full custom views show on the lock screen.
                notification = new NotificationCompat.Builder(musicService)
                        .setSmallIcon(R.drawable.ic_stat_notify_notify)
                        .setContentIntent(createContentIntent())
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setCustomContentView(notificationViewSmall)
                        .setCustomBigContentView(notificationView)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setWhen(0)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .build();
            } catch (Exception e) {
                com.crash.report.ErrorLogger.logException(e);
                return;
            }
            // Set before any palette work starts, so callbacks still pending from an earlier call
            // see a mismatch and no longer post the older notification.
            latest = notification;

            notificationViewSmall.setTextViewText(R.id.notification_base_line_one, title);
            notificationViewSmall.setTextViewText(R.id.notification_base_line_two, artist);
            // With tinting on but no artwork, theme default colours are set at once; with tinting
            // off, no colour calls are made here and the layout's own colours stay.
            if (colorFromArtwork) {
                if (artwork != null) {
                    Palette.from(artwork)
                            .generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    if (palette != null) {
                                        Palette.Swatch swatch;
                                        // ThemeManager's dark flag is read when the callback runs,
                                        // not when updateNotification was called.
                                        if (ThemeManager.getInstance().dark) {
                                            swatch = palette.getDarkVibrantSwatch();
                                        } else {
                                            swatch = palette.getLightVibrantSwatch();
                                        }
                                        // Falls back to the plain vibrant swatch when the
                                        // theme-specific one is absent; if that one is absent too,
                                        // the default colours are used.
                                        if (swatch == null) {
                                            swatch = palette.getVibrantSwatch();
                                        }
                                        if (swatch != null) {
                                            try {
                                                // The swatch's title text colour is meant to be
                                                // readable on its own rgb, which becomes the
                                                // background.
                                                int textColor = swatch.getTitleTextColor();
                                                notificationViewSmall.setInt(R.id.notification_base, "setBackgroundColor", swatch.getRgb());
                                                notificationViewSmall.setTextColor(R.id.notification_base_line_one, textColor);
                                                notificationViewSmall.setTextColor(R.id.notification_base_line_two, textColor);
                                            } catch (IllegalArgumentException | IllegalStateException e) {
                                                // Handle textColor illegal argument|state exception
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // use default colors
                                            applyBaseColors(notificationViewSmall);
                                        }
                                    } else {
                                        // use default colors
                                        applyBaseColors(notificationViewSmall);
                                    }

                                    // finally, show notification (when palette is done), unless
                                    // a newer one or a cancel came since
                                    if (notification == latest) {
                                        startForegroundNotification(notification);
                                    }
                                }
                            });
                } else {
                    // use default colors
                    applyBaseColors(notificationViewSmall);
                }
            }
            // Collapsed image: without artwork it is either the default drawable tinted with the
            // theme colour or a generated placeholder, chosen by the isGenerateArtwork preference.
            if (artwork == null) {
                if (!(Preferences.getInstance(musicService).isGenerateArtwork())) {
                    // Set default image
                    notificationViewSmall.setInt(R.id.notification_base_image, "setColorFilter", Preferences.getInstance(musicService).getThemeColor());
                    notificationViewSmall.setImageViewResource(R.id.notification_base_image, R.drawable.default_artwork);

                } else  {
                    // Generate artwork
                    DensityUtil.getInstance();
                    // The placeholder is square, with both sides set from 100 dp as converted by
                    // DensityUtil.dpToPx and truncated to an int.
                    int imageSize = (int) DensityUtil.dpToPx(musicService, 100f);
                    PlaceholderArtworkGenerator artworkGenerator = new PlaceholderArtworkGenerator();
                    // Drawn from the title and the placeholder colour ArtworkManager returns for
                    // that title.
                    notificationViewSmall.setImageViewBitmap(R.id.notification_base_image, artworkGenerator.generate(title, ArtworkManager.getInstance(musicService).getPlaceholderColor(title), imageSize, imageSize));
                }
            } else {
                // A colour filter of 0 clears any tint, so the real artwork is drawn with its own
                // colours.
                notificationViewSmall.setInt(R.id.notification_base_image, "setColorFilter", 0);
                notificationViewSmall.setImageViewBitmap(R.id.notification_base_image, artwork);
            }

            // The expanded view also shows the album and the count string passed by the caller.
            notificationView.setTextViewText(R.id.notification_expanded_base_line_one, title);
            notificationView.setTextViewText(R.id.notification_expanded_base_line_two, artist);
            notificationView.setTextViewText(R.id.notification_expanded_base_line_three, album);
            notificationView.setTextViewText(R.id.notification_expanded_base_line_count, count);
            // Same swatch rules as the collapsed view, but colours go to the expanded background
            // and all four text lines; this is a second, independent Palette run over the same
            // bitmap.
            if (colorFromArtwork) {
                if (artwork != null) {
                    Palette.from(artwork)
                            .generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    if (palette != null) {
                                        Palette.Swatch swatch;
                                        if (ThemeManager.getInstance().dark) {
                                            swatch = palette.getDarkVibrantSwatch();
                                        } else {
                                            swatch = palette.getLightVibrantSwatch();
                                        }
                                        if (swatch == null) {
                                            swatch = palette.getVibrantSwatch();
                                        }
                                        if (swatch != null) {
                                            try {
                                                int textColor = swatch.getTitleTextColor();
                                                // The expanded layout's background id is background,
                                                // not notification_base as in the collapsed layout.
                                                notificationView.setInt(R.id.background, "setBackgroundColor", swatch.getRgb());
                                                notificationView.setTextColor(R.id.notification_expanded_base_line_one, textColor);
                                                notificationView.setTextColor(R.id.notification_expanded_base_line_two, textColor);
                                                notificationView.setTextColor(R.id.notification_expanded_base_line_three, textColor);
                                                notificationView.setTextColor(R.id.notification_expanded_base_line_count, textColor);
                                            } catch (IllegalArgumentException | IllegalStateException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // use default colors
                                            applyExpandedColors(notificationView);
                                        }
                                    } else {
                                        // use default colors
                                        applyExpandedColors(notificationView);
                                    }

                                    // finally, show notification (when palette is done), unless
                                    // a newer one or a cancel came since
                                    if (notification == latest) {
                                        startForegroundNotification(notification);
                                    }
                                }
                            });
                } else {
                    // use default colors
                    applyExpandedColors(notificationView);
                }
            }
            // Same image rules as the collapsed view, applied to the expanded image view.
            if (artwork == null) {
                if (!(Preferences.getInstance(musicService).isGenerateArtwork())) {
                    // Set default image
                    notificationView.setInt(R.id.notification_expanded_base_image, "setColorFilter", Preferences.getInstance(musicService).getThemeColor());
                    notificationView.setImageViewResource(R.id.notification_expanded_base_image, R.drawable.default_artwork);

                } else  {
                    // Generate artwork
                    DensityUtil.getInstance();
                    int imageSize = (int) DensityUtil.dpToPx(musicService, 100f);
                    PlaceholderArtworkGenerator artworkGenerator = new PlaceholderArtworkGenerator();
                    notificationView.setImageViewBitmap(R.id.notification_expanded_base_image, artworkGenerator.generate(title, ArtworkManager.getInstance(musicService).getPlaceholderColor(title), imageSize, imageSize));
                }
            } else {
                notificationView.setInt(R.id.notification_expanded_base_image, "setColorFilter", 0);
                notificationView.setImageViewBitmap(R.id.notification_expanded_base_image, artwork);
            }

            // Code 4 goes to the collapse button, so pressing it sends the stop intent to the
            // service.
            notificationViewSmall.setOnClickPendingIntent(R.id.notification_base_play, createActionIntent(1));
            notificationViewSmall.setOnClickPendingIntent(R.id.notification_base_next, createActionIntent(2));
            notificationViewSmall.setOnClickPendingIntent(R.id.notification_base_previous, createActionIntent(3));
            notificationViewSmall.setOnClickPendingIntent(R.id.notification_base_collapse, createActionIntent(4));

            // Only the collapsed layout reads showPrevious; the expanded previous button keeps
            // whatever visibility its layout gives it.
            notificationViewSmall.setViewVisibility(R.id.notification_base_previous, showPrevious ? View.VISIBLE : View.GONE);

            // Shows the pause icon while playing and the play icon otherwise; getPlayIconRes
            // explains which drawable variant is picked.
            notificationViewSmall.setImageViewResource(R.id.notification_base_play, playing ? getPauseIconRes() : getPlayIconRes());

            notificationView.setOnClickPendingIntent(R.id.notification_expanded_base_play, createActionIntent(1));
            notificationView.setOnClickPendingIntent(R.id.notification_expanded_base_next, createActionIntent(2));
            notificationView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, createActionIntent(3));
            notificationView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, createActionIntent(4));

            notificationView.setImageViewResource(R.id.notification_expanded_base_play, playing ? getPauseIconRes() : getPlayIconRes());

            // Show notification
            startForegroundNotification(notification);

        } else {
            // Plain single-layout fallback with no expanded view, buttons or artwork; it is posted
            // at once with no palette step and leaves latest unchanged.
            final RemoteViews simpleView = new RemoteViews(musicService.getPackageName(), R.layout.notification);
            simpleView.setImageViewResource(R.id.image, R.drawable.ic_stat_notify_notify);
            simpleView.setTextViewText(R.id.title, title);
            // A null artist is replaced by the unknown-artist string; the title is set as given.
            simpleView.setTextViewText(R.id.line_two, artist == null ? musicService.getString(R.string.unknown_artist) : artist);
            // Built by setting the public Notification fields directly instead of through a
            // builder.
            final Notification simpleNotification = new Notification();
            simpleNotification.contentView = simpleView;
            // Ongoing stops the user from swiping it away; only-alert-once stops sound or
            // vibration on repeated posts.
            simpleNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            simpleNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            simpleNotification.icon = R.drawable.ic_launcher_music_player;
            simpleNotification.contentIntent = createContentIntent();

            // Show notification
            startForegroundNotification(simpleNotification);
        }
    }

    /**
     * Using id 1 every time replaces the shown notification instead of adding one. isForeground is
     * set only if startForeground does not throw, and failures are logged, not rethrown. Palette
     * callbacks also call this.
     */
    public void startForegroundNotification(Notification notification) {
        try {
            musicService.startForeground(1, notification);
            isForeground = true;
        } catch (Exception e) {
            com.crash.report.ErrorLogger.logException(e);
        }
    }

    /**
     * Clearing latest first means any palette callback still pending finds no match and will not
     * bring the notification back.
     */
    public void cancelNotification() {
        latest = null;
        if (isForeground) {
            try {
                // stopForeground(true) also removes the notification; cancel(1) then removes id 1
                // through the manager as well.
                musicService.stopForeground(true);
                notificationManager.cancel(1);
            } catch (Exception e) {
                com.crash.report.ErrorLogger.logException(e);
            }
            // Reset even when the calls above threw, so a later cancel will not try them again.
            isForeground = false;
        }
    }

    /**
     * Tapping the notification opens MainActivity with the notify extra set to true.
     */
    private PendingIntent createContentIntent() {
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP closes
        // activities above an existing MainActivity in its task so that instance receives the
        // intent.
        Intent intent = new Intent(musicService, MainActivity.class)
                .putExtra("notify", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with flags 0: a later call with an equal intent returns the existing
        // PendingIntent instead of creating a new one.
        return PendingIntent.getActivity(musicService, 1, intent, 0);
    }

    /**
     * Creates a {@link PendingIntent} for a notification button
     *
     * @param which 1 play/pause, 2 next, 3 previous, 4 stop
     * @return The {@link PendingIntent} for the action, or null for an unknown value
     */
    private PendingIntent createActionIntent(final int which) {
        Intent intent;
        // Used only by the stop case, which targets the service directly.
        ComponentName service = new ComponentName(musicService, MusicService.class);
        // Each case has its own action string and request code, so the four PendingIntents stay
        // distinct; cases 1 to 3 are broadcasts.
        switch (which) {
            case 1:
                intent = new Intent("MusicService.TOGGLEPLAYPAUSE");
                return PendingIntent.getBroadcast(musicService, 1, intent, 0);
            case 2:
                intent = new Intent("MusicService.NEXT");
                return PendingIntent.getBroadcast(musicService, 2, intent, 0);
            case 3:
                intent = new Intent("MusicService.PREV");
                return PendingIntent.getBroadcast(musicService, 3, intent, 0);
            case 4:
                // Explicit component, and PendingIntent.getService delivers it to MusicService as
                // a start command rather than a broadcast.
                intent = new Intent("MusicService.STOP");
                intent.setComponent(service);
                return PendingIntent.getService(musicService, 4, intent, 0);
        }
        // Any other value gives null; every caller in this class passes 1 to 4.
        return null;
    }

    /**
     * Theme defaults for the collapsed view: a material_black or material_white background, white
     * or black line one, and transparent_white or transparent_black line two, all chosen by
     * ThemeManager's dark flag.
     */
    private void applyBaseColors(RemoteViews views) {
        views.setInt(
                R.id.notification_base,
                "setBackgroundColor",
                ContextCompat.getColor(
                        musicService,
                        ThemeManager.getInstance().dark ? R.color.material_black : R.color.material_white
                )
        );
        views.setTextColor(
                R.id.notification_base_line_one,
                ContextCompat.getColor(
                        musicService,
                        ThemeManager.getInstance().dark ? R.color.white : R.color.black
                )
        );
        views.setTextColor(
                R.id.notification_base_line_two,
                ContextCompat.getColor(
                        musicService,
                        ThemeManager.getInstance().dark ? R.color.transparent_white : R.color.transparent_black
                )
        );
    }

    /**
     * Expanded counterpart of applyBaseColors, writing to the background id and four text lines.
     */
    final void applyExpandedColors(RemoteViews views) {
        views.setInt(
                R.id.background,
                "setBackgroundColor",
                ContextCompat.getColor(
                        musicService,
                        ThemeManager.getInstance().dark ? R.color.material_black : R.color.material_white
                )
        );
        views.setTextColor(
                R.id.notification_expanded_base_line_one,
                ContextCompat.getColor(
                        musicService,
                        ThemeManager.getInstance().dark ? R.color.white : R.color.black
                )
        );
        // Looked up once and shared by lines two, three and count.
        int color = ContextCompat.getColor(
                musicService,
                ThemeManager.getInstance().dark ? R.color.transparent_white : R.color.transparent_black
        );
        views.setTextColor(R.id.notification_expanded_base_line_two, color);
        views.setTextColor(R.id.notification_expanded_base_line_three, color);
        views.setTextColor(R.id.notification_expanded_base_line_count, color);
    }

    /**
     * The icon flag is the inverse of the layout choice: with customTheme false and
     * usesLightNotifications true, the light layout is used but light is false here, giving
     * btn_play_dark_widgets.
     */
    private int getPlayIconRes() {
        boolean light;
        if (customTheme) {
            light = AppUtils.usesLightNotifications();
        } else {
            light = !AppUtils.usesLightNotifications();
        }
        return light
                ? R.drawable.btn_play_light_widgets
                : R.drawable.btn_play_dark_widgets;
    }

    /**
     * Same rule as getPlayIconRes, so for a given setting the play and pause icons come from the
     * same variant.
     */
    private int getPauseIconRes() {
        boolean light;
        if (customTheme) {
            light = AppUtils.usesLightNotifications();
        } else {
            light = !AppUtils.usesLightNotifications();
        }
        return light
                ? R.drawable.btn_pause_light_widgets
                : R.drawable.btn_pause_dark_widgets;
    }
}
