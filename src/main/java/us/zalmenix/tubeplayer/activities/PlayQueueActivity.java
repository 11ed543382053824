/*
 * Runs the main player screen: a sliding panel holds a mini player bar and a full now-playing view
 * with the album art pager, progress slider, transport buttons, volume bar, rating, lyrics and a
 * reorderable, swipeable play queue. Control reaches the music service through the static
 * MusicUtils calls once the binder arrives in onServiceConnected. After that,
 * MusicBroadcastReceiver turns queue, mode, metadata, play-state and volume broadcasts into UI
 * refreshes. Queue, rating, lyrics and blurred-art data come from support loaders, and a
 * self-rescheduling ProgressHandler message moves the elapsed-time text and slider. Preference
 * changes either restyle this screen through the backgroundMode and miniBackgroundMode fields or
 * are forwarded to the service with MusicUtils.setBoolPref, setIntPref, setFloatPref and
 * setStringPref.
 */
package us.zalmenix.tubeplayer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.Slider;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.apps.Views.RepeatingImageButton;
import us.music.RateAppHelper;
import us.music.gestures.SwipeTouchListener;
import us.music.listeners.TrackClickListener;
import us.music.model.Song;
import us.music.utils.AppUtils;
import us.music.util.ArtUtils;
import us.music.utils.AudioFormatter;
import us.music.utils.DensityUtil;
import us.music.utils.DialogUtils;
import us.music.utils.FragmentLauncher;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.util.SwipeHelper;
import us.music.utils.ThemeManager;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.ArtPagerAdapter;
import us.zalmenix.tubeplayer.adapter.QueueAdapter;
import us.zalmenix.tubeplayer.notification.PresetDatabase;
import us.zalmenix.tubeplayer.dialog.SleepTimerDialog;
import us.zalmenix.tubeplayer.fragments.LibraryPagerFragment;
import us.zalmenix.tubeplayer.fragments.NavigationDrawerFragment;
import us.zalmenix.tubeplayer.fragments.PersonalizedFragment;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.loader.ArtworkLoader;
import us.zalmenix.tubeplayer.loader.RatingLoader;
import us.zalmenix.tubeplayer.loader.LyricsLoader;
import us.zalmenix.tubeplayer.loader.SongListLoader;
import us.zalmenix.tubeplayer.drawing.ListHolder;
import us.zalmenix.tubeplayer.drawing.TransitionHolder;
import us.zalmenix.tubeplayer.service.IMusicService;
import us.zalmenix.tubeplayer.utils.BackgroundUtils;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaybackDefaults;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

@SuppressLint("InlinedApi")
public class PlayQueueActivity extends BaseMusicServiceActivity implements
        ServiceConnection, SharedPreferences.OnSharedPreferenceChangeListener,
        ViewPager.OnPageChangeListener, View.OnClickListener, RatingBar.OnRatingBarChangeListener,
        SeekBar.OnSeekBarChangeListener, Slider.OnValueChangedListener, ArtPagerAdapter.ArtPagerListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Elapsed-time label; updateProgress writes the time here and also blinks it by toggling its
     * visibility while playback is paused.
     */
    TextView currentDurationText;
    /**
     * Song position slider; its max is set to the track duration in updateNowPlayingInfo, so its
     * value is a position in milliseconds that onValueChanged passes straight to seek.
     */
    Slider progressSlider;
    /**
     * Drives the progress loop with message 1. It is created in onCreate before the service is
     * bound because onServiceConnected schedules the first update through it.
     */
    private ProgressHandler progressHandler;
    protected NavigationDrawerFragment navigationDrawer;
    /**
     * Gesture action codes for the four gesture preference slots 0 to 3, filled by
     * loadGestureActions; performGestureAction reads slot 0 for a single art tap and slot 1 for a
     * double tap.
     */
    private int[] gestureActions = new int[4];
    /**
     * Full-player background style read from the "background" preference: 0 colors from the art
     * palette, 1 blurs the art behind the player, 2 uses the theme primary color, 3 uses plain
     * black or white by theme.
     */
    private int backgroundMode = 0;
    /**
     * Mini bar style from getMiniBackgroundMode: 0 follows the art palette (set in loadAlbumArt
     * and applyPaletteColors), 1 uses the primary color, 2 uses black or white by theme.
     */
    private int miniBackgroundMode = 1;
    /**
     * Set while the user drags either seek bar. updateProgress then stops blinking the elapsed
     * time and keeps its 500 ms delay.
     */
    private boolean seeking = false;
    /**
     * Anchor position for a held previous or next button, captured on the first repeat (count 0)
     * and shifted by a track length whenever a scan crosses into another track.
     */
    private long playbackPosition = 0;
    private ImageView artworkView;
    protected SlidingUpPanelLayout slidingPanel;
    private ViewPager artPager;
    private TextView songTitleText;
    private TextView artistText;
    private TextView totalDurationText;

    private View queueContainer;
    private View backgroundView;
    private View headerBackground;
    private AppCompatRatingBar ratingBar;

    private TextView miniSongTitleText;
    private TextView albumSongTitleText;
    private TextView miniArtistText;
    /**
     * From the "album_art_below_toolbar" preference; it decides whether the art pager sits below
     * the header and whether the header gets a solid color or stays transparent.
     */
    private boolean albumArtBelowToolbar = false;
    private boolean useArtistImage = false;
    private boolean showSleepTimer = false;
    private boolean showEqualizer = false;

    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageButton playButton;
    private ImageButton playlistButton;
    private ImageButton miniPlayButton;

    private Drawable defaultArtwork;
    private View headerView;


    protected BroadcastReceiver playbackReceiver;
    protected RecyclerView playQueueList;
    QueueAdapter queueAdapter;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    private View dragView;
    /**
     * Scan offset that was last sent to the service as a seek. scanBackward and scanForward
     * compare against it so that seeks are only issued every 250 ms of offset.
     */
    private long lastSeekPosition;


    private View dragHandle;
    private ScrollView lyricsScroll;
    private TextView lyricsText;
    private TextView currentTrackCountText;
    private TextView extraInfoText;
    private View ratingContainer;
    /**
     * Last ViewPager scroll state seen, or -1 before any change; onPageScrollStateChanged compares
     * against it to recognize a drag followed by a settle.
     */
    private int lastPagerState = -1;
    /**
     * True only between a DRAGGING to SETTLING change and the following SETTLING to IDLE change,
     * so only a page change made by the user's finger starts a different track.
     */
    private boolean pagerDragging = false;
    private ImageView blurredArtView;
    private SeekBar volumeSeekBar;
    /**
     * Queue row callbacks: taps and long presses do nothing here, and the options button builds
     * the per-song menu.
     */
    private TrackClickListener queueItemListener = new TrackClickListener() {
        @Override
        public boolean onItemLongClick(int index) {
            return false;
        }

        @Override
        public void onItemClick(int index) {
        }

        @Override
        public void onOptionsClick(View view, final Song song, final int index) {
            // Each menu item id equals its string resource id, so QueueItemMenuListener can switch
            // on R.string values; the song and its queue index are captured for that listener.
            final PlayQueueActivity activity = PlayQueueActivity.this;
            PopupMenu menu = new PopupMenu(activity, view);
            menu.getMenu().add(Menu.NONE, R.string.play, Menu.FIRST, R.string.play);
            menu.getMenu().add(Menu.NONE, R.string.add_to_playlist, Menu.FIRST, R.string.add_to_playlist);
            menu.getMenu().add(Menu.NONE, R.string.share, Menu.FIRST, R.string.share);
            menu.getMenu().add(Menu.NONE, R.string.delete, Menu.FIRST, R.string.delete);
            menu.getMenu().add(Menu.NONE, R.string.go_album, Menu.FIRST, R.string.go_album);
            menu.getMenu().add(Menu.NONE, R.string.go_artist, Menu.FIRST, R.string.go_artist);
            menu.getMenu().add(Menu.NONE, R.string.remove, Menu.FIRST, R.string.remove);

            DialogUtils.preparePopupMenu(activity, menu);
            menu.setOnMenuItemClickListener(new QueueItemMenuListener(activity, song, index));
        }
    };
    /**
     * Called repeatedly while the previous button is held; the repeat count and hold time drive
     * scanBackward.
     */
    private final RepeatingImageButton.RepeatListener rewindListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(long howLong, int repeatCount) {
            scanBackward(repeatCount, howLong);
        }
    };
    private final RepeatingImageButton.RepeatListener forwardListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(long howLong, int repeatCount) {
            scanForward(repeatCount, howLong);
        }
    };

    /**
     * Scrubs backward while the previous button is held. The first call (count 0) only records the
     * start position. Later calls move back by 10 ms per held millisecond for the first 5 s and 40
     * ms per millisecond after that. For example, 2 s held gives 20000 ms back and 7 s gives 50000
     * + 2000 * 40 = 130000 ms.
     */
    private void scanBackward(int repeatCount, long howLong) {
        if (musicService != null) {
            if (repeatCount == 0) {
                playbackPosition = MusicUtils.getPosition();
                lastSeekPosition = 0L;
            } else {
                // seek faster the longer the button is held
                long delta;
                // Both branches give 50000 at exactly 5000 ms, so the scan speed changes without a
                // jump.
                if (howLong < 5000L) {
                    delta = 10L * howLong;
                } else {
                    delta = 50000L + (howLong - 5000L) * 40L;
                }
                long newPosition = playbackPosition - delta;
                // Going past the start moves to the previous track and adds a track length to both
                // positions. Example: start 3000, offset 10000 gives -7000, and with a 200000 ms
                // duration it becomes 193000.
                if (newPosition < 0L) {
                    MusicUtils.previous();
                    long duration = MusicUtils.getDuration();
                    playbackPosition += duration;
                    newPosition += duration;
                }
                // Seeks only when the offset has grown more than 250 ms since the last seek, so
                // the service is not flooded with seeks; a negative repeat count always forces the
                // seek.
                if (delta - lastSeekPosition > 250L || repeatCount < 0) {
                    MusicUtils.seek((int) newPosition);
                    lastSeekPosition = delta;
                }
                updateProgress();
            }
        }
    }

    /**
     * Mirror of scanBackward with the same speed curve; crossing the end of the track calls next
     * and subtracts this track's duration, so a target of 210000 in a 200000 ms track becomes
     * 10000 in the next one.
     */
    private void scanForward(int repeatCount, long howLong) {
        if (musicService != null) {
            if (repeatCount == 0) {
                playbackPosition = MusicUtils.getPosition();
                lastSeekPosition = 0L;
            } else {
                // seek faster the longer the button is held
                long delta;
                if (howLong < 5000L) {
                    delta = 10L * howLong;
                } else {
                    delta = 50000L + (howLong - 5000L) * 40L;
                }
                long newPosition = playbackPosition + delta;
                long duration = MusicUtils.getDuration();
                // The duration is read before next is called, so the amount subtracted is the
                // length of the track being left.
                if (newPosition >= duration) {
                    MusicUtils.next();
                    playbackPosition -= duration;
                    newPosition -= duration;
                }
                if (delta - lastSeekPosition > 250L || repeatCount < 0) {
                    MusicUtils.seek((int) newPosition);
                    lastSeekPosition = delta;
                }
                updateProgress();
            }
        }
    }

    /**
     * Plays the queue entry shown by a row view; getChildAdapterPosition returns -1 (NO_POSITION)
     * for a view that is not bound to an adapter item, and that case is ignored.
     */
    void playQueueItem(View view) {
        int position = playQueueList.getChildAdapterPosition(view);
        if (position != -1) {
            MusicUtils.playAt(position);
        }
    }

    public boolean isDrawerOpen() {
        return navigationDrawer != null && navigationDrawer.isDrawerOpen();
    }

    protected void closeDrawer() {
        if (navigationDrawer != null) {
            navigationDrawer.closeDrawer();
        }
    }


    /**
     * Re-reads the background preference and reapplies it. Mode 0 only reloads art, because its
     * colors come from the palette callback. Mode 1 reloads art to feed the blur and then falls
     * through to the static colors. All other modes apply static colors without reloading art.
     */
    private void applyBackgroundMode() {
        backgroundMode = Preferences.getInstance(this).getInt("background", 0);
        updateArtMargin();
        switch (backgroundMode) {
            case 0:
                loadAlbumArt();
                break;
            case 1:
                loadAlbumArt();
                // falls through
            default:
                applyMiniBackgroundColors();
                applyTextColors();
                break;
        }
    }

    /**
     * Colors the header and its backing view for background modes 1 to 3; mode 0 is skipped
     * because the palette callback and applyPaletteColors color them.
     */
    private void applyMiniBackgroundColors() {
        int miniBackgroundColor;
        switch (backgroundMode) {
            case 1:
                headerBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_little));
                headerView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
                break;
            case 2:
                miniBackgroundColor = ThemeManager.getInstance().getPrimaryColor();
                BackgroundUtils.applyBackground(this, headerBackground, miniBackgroundColor);
                applyHeaderBackground(headerView);
                break;
            case 3:
                miniBackgroundColor = isDarkTheme() ? R.color.black : R.color.white;
                headerBackground.setBackgroundColor(ContextCompat.getColor(this, miniBackgroundColor));

                applyHeaderBackground(headerView);
                break;
            default:
                break;
        }
    }

    /**
     * Modes 1 and 3 use the theme text color and mode 2 uses white on the primary color; mode 0
     * text colors come from the art palette instead.
     */
    private void applyTextColors() {
        switch (backgroundMode) {
            case 1:
                setTextColors(ThemeManager.getInstance().getTextColor(), currentDurationText, totalDurationText, extraInfoText,
                        songTitleText, artistText, albumSongTitleText, currentTrackCountText);
                break;
            case 2:
                setTextColors(ContextCompat.getColor(this, R.color.material_white), currentDurationText, totalDurationText, extraInfoText,
                        songTitleText, artistText, albumSongTitleText, currentTrackCountText);
                break;
            case 3:
                setTextColors(ThemeManager.getInstance().getTextColor(), currentDurationText, totalDurationText, extraInfoText,
                        songTitleText, artistText, albumSongTitleText, currentTrackCountText);
                break;
            default:
                break;
        }
    }


    /**
     * Applies one color to any number of labels; every view passed in must be non-null.
     */
    private static void setTextColors(int textColor, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Recomputes the art pager margins and its vertical anchor. A 20 dp margin applies only in
     * blur mode (1) when "margin_album_art" is on (default true).
     */
    private void updateArtMargin() {
        int margin = 0;
        if (backgroundMode == 1 && Preferences.getInstance(this).getBoolean("margin_album_art", true)) {
            DensityUtil.getInstance();
            margin = (int) DensityUtil.dpToPx(this, 20f);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) artPager.getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        // With a margin or the below-toolbar option the pager is laid out under the header
        // (ll_header); otherwise it starts at the top behind the header.
        if (albumArtBelowToolbar || margin > 0) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.ll_header);
        } else {
            // removeRule needs a newer API level; on older ones, adding the rule with anchor 0
            // clears it instead.
            if (AppUtils.supportsRuleRemoval()) {
                layoutParams.removeRule(RelativeLayout.BELOW);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, 0);
            }
        }
        // Margins and rules on the existing LayoutParams only take effect after a new layout pass.
        artPager.requestLayout();
    }


    /**
     * Looks up a MediaStore artist id by exact name and returns the first match, or 0 when the
     * query gives a null cursor or no rows. The cursor is closed in both branches.
     */
    public static long getArtistId(Activity activity, String artist) {
        long id = 0;
        String selection = MediaStore.Audio.Artists.ARTIST + " = ?";
        String[] projection = {MediaStore.Audio.Artists._ID};
        String[] selectionArgs = {artist};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return id;
    }


    /**
     * Picks the art source (artist image or song art, per useArtistImage) and loads it
     * asynchronously. It colors the player from the result and updates the navigation drawer
     * header. The pager is moved to the current queue position first so it matches the track
     * before the load finishes.
     */
    private void loadAlbumArt() {
        String terms;
        if (useArtistImage) {
            terms = ArtUtils.getArtistArtUri(MusicUtils.getArtistId(), MusicUtils.getArtistName());
        } else {
            terms = ArtUtils.getSongArtUri(Preferences.getInstance(this).isArtworkOptionEnabled(), MusicUtils.getAlbumId(),
                    MusicUtils.getArtistName(), MusicUtils.getAlbumName(), MusicUtils.getPath(), MusicUtils.getAlbumArtSource());
        }
        setArtPagerPosition(MusicUtils.getQueuePosition());
        ArtworkManager.getInstance(this)
                .loadWithPalette(artworkView, terms, new ArtworkManager.PaletteCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap, Palette.Swatch swatch) {
                        // The loaded bitmap goes into the mini bar icon before anything else; what
                        // is colored after that depends on backgroundMode.
                        artworkView.setImageBitmap(bitmap);
                        System.out.println("" + backgroundMode);
                        switch (backgroundMode) {
                            case 0:
                                try {
                                    if (swatch != null) {
                                        // Index 0 holds the swatch background color and index 1
                                        // its title text color; together they color the header,
                                        // the labels and, in mini mode 0, the mini bar and
                                        // navigation bar.
                                        int[] paletteColors = {swatch.getRgb(), swatch.getTitleTextColor()};
                                        headerBackground.setBackgroundColor(paletteColors[0]);
                                        int normalColor = paletteColors[0];
                                        int textColor = paletteColors[1];
                                        switch (miniBackgroundMode) {
                                            case 0:
                                                backgroundView.setBackgroundColor(normalColor);
                                                applyNavigationBarColor(normalColor);
                                                miniArtistText.setTextColor(textColor);
                                                miniSongTitleText.setTextColor(textColor);
                                                break;
                                            default:
                                                break;
                                        }
                                        currentDurationText.setTextColor(paletteColors[1]);
                                        totalDurationText.setTextColor(paletteColors[1]);
                                        extraInfoText.setTextColor(paletteColors[1]);
                                        currentTrackCountText.setTextColor(paletteColors[1]);
                                        songTitleText.setTextColor(paletteColors[1]);
                                        artistText.setTextColor(paletteColors[1]);

                                        // Below the toolbar the header takes the swatch color.
                                        // Otherwise applyHeaderBackground makes it transparent so
                                        // the art shows through.
                                        if (albumArtBelowToolbar) {
                                            headerView.setBackgroundColor(paletteColors[0]);
                                        } else {
                                            applyHeaderBackground(headerView);
                                        }
                                    } else {
                                        // A bitmap without a swatch falls back to the theme black
                                        // or white colors.
                                        applyPaletteColors();
                                    }
                                } catch (IllegalArgumentException | IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                headerBackground.setBackgroundColor(ContextCompat.getColor(PlayQueueActivity.this, R.color.transparent_little));
                                // Blur mode restarts loader 5333 with callbacks that hold this
                                // bitmap. A restart rather than init makes sure each new bitmap is
                                // blurred, even when an earlier load exists.
                                getSupportLoaderManager().restartLoader(5333, null, new BlurLoaderCallbacks(bitmap));
                                break;
                            default:
                                break;
                        }
                        // The drawer header gets the loaded bitmap, the track name and the artist
                        // label.
                        if (navigationDrawer != null) {
                            String nowPlayingLabel = MusicUtils.getArtistName();
                            String artist = !useArtistImage
                                    ? ArtUtils.getArtistArtUri(MusicUtils.getArtistId(), MusicUtils.getArtistName())
                                    : ArtUtils.getSongArtUri(Preferences.getInstance(PlayQueueActivity.this).isArtworkOptionEnabled(),
                                            MusicUtils.getAlbumId(), MusicUtils.getArtistName(), MusicUtils.getAlbumName(),
                                            MusicUtils.getPath(), MusicUtils.getAlbumArtSource());
                            navigationDrawer.updateHeader(bitmap, artist,
                                    MusicUtils.getTrackName(), nowPlayingLabel, useArtistImage);
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (navigationDrawer != null) {
                            String nowPlayingLabel = MusicUtils.getArtistName();
                            String album = MusicUtils.getTrackName();
                            String artist = ArtUtils.getArtistArtUri(MusicUtils.getArtistId(), nowPlayingLabel);
                            navigationDrawer.setNowPlaying(artist, album, nowPlayingLabel);
                        }
                        if (ArtworkManager.getInstance(PlayQueueActivity.this).isTextPlaceholderEnabled()) {
                            try {
                                artworkView.setImageDrawable(ArtworkManager.getInstance(PlayQueueActivity.this).createStaticPlaceholder(MusicUtils.getTrackName()));
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else {
                            artworkView.setImageDrawable(defaultArtwork);
                        }
                        // Hides a blurred image left from the previous track so it does not stay
                        // behind art that failed to load.
                        if (blurredArtView.getVisibility() == View.VISIBLE) {
                            blurredArtView.setVisibility(View.INVISIBLE);
                        }
                        applyPaletteColors();
                    }

                    @Override
                    public void onPrepare() {
                        if (artworkView.getDrawable() == null) {
                            if (ArtworkManager.getInstance(PlayQueueActivity.this).isTextPlaceholderEnabled()) {
                                try {
                                    artworkView.setImageDrawable(ArtworkManager.getInstance(PlayQueueActivity.this).createStaticPlaceholder(MusicUtils.getTrackName()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                artworkView.setImageDrawable(defaultArtwork);
                            }
                        }
                    }
                });
    }


    /**
     * Fallback coloring for palette mode (0) when no swatch is available. The header, the labels
     * and, in mini mode 0, the mini bar and navigation bar get the theme black or white with the
     * theme text color. Other modes are left untouched.
     */
    protected final void applyPaletteColors() {
        int drawableId;
        int normalColor;
        int textColor;
        switch (backgroundMode) {
            case 0:
                drawableId = isDarkTheme() ? R.color.black : R.color.white;
                normalColor = ContextCompat.getColor(this, drawableId);
                if (albumArtBelowToolbar) {
                    headerView.setBackgroundColor(normalColor);
                } else {
                    applyHeaderBackground(headerView);
                }
                headerBackground.setBackgroundColor(normalColor);
                switch (miniBackgroundMode) {
                    case 0:
                        backgroundView.setBackgroundColor(normalColor);
                        textColor = ThemeManager.getInstance().getTextColor();
                        miniArtistText.setTextColor(textColor);
                        miniSongTitleText.setTextColor(textColor);
                        applyNavigationBarColor(normalColor);
                        break;
                    default:
                        break;
                }
                textColor = ThemeManager.getInstance().getTextColor();
                currentDurationText.setTextColor(textColor);
                totalDurationText.setTextColor(textColor);
                extraInfoText.setTextColor(textColor);
                songTitleText.setTextColor(textColor);
                artistText.setTextColor(textColor);
                currentTrackCountText.setTextColor(textColor);
                break;
            default:
                break;
        }
    }

    /**
     * Syncs the panel with the queue. A non-empty queue shows the panel, or, if it is already
     * expanded, refreshes the playlist button tint and clears the status bar tint. An empty queue
     * with a bound service hides the panel.
     */
    public final void updatePanelState() {
        if (MusicUtils.getQueueSize() > 0) {
            if (slidingPanel.isPanelExpanded()) {
                if (queueContainer.getVisibility() == View.VISIBLE) {
                    setButtonIcon(playlistButton, R.drawable.btn_playlist,
                            new PorterDuffColorFilter(ThemeManager.getInstance().getTextColor(), PorterDuff.Mode.MULTIPLY));
                } else {
                    playlistButton.setImageResource(R.drawable.btn_playlist);
                }
                if (tintManager == null) {
                    tintManager = new SystemBarTintManager(this);
                }
                tintManager.setStatusBarAlpha(0.0F);
            } else {
                showPanel();
            }
        } else if (musicService != null) {
            // Hiding waits for the next layout pass, and the listener removes itself first so it
            // runs only once per call.
            slidingPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver observer = slidingPanel.getViewTreeObserver();
                    // The listener removal method was renamed at Jelly Bean; older devices need
                    // the deprecated spelling.
                    if (AppUtils.isJellyBeanOrLater()) {
                        observer.removeOnGlobalLayoutListener(this);
                    } else {
                        observer.removeGlobalOnLayoutListener(this);
                    }
                    hidePanel();
                }
            });
        }
    }


    /**
     * True while the player panel shows, collapsed or expanded.
     */
    public final boolean isQueueVisible() {
        return slidingPanel != null && !slidingPanel.isPanelHidden();
    }

    /**
     * Shows the panel together with the mini bar background view, which hidePanel sets to GONE.
     */
    protected final void showPanel() {
        slidingPanel.showPanel();
        backgroundView.setVisibility(View.VISIBLE);
    }


    /**
     * Safe to call when the panel is already hidden; the background view is hidden in every case.
     */
    public final void hidePanel() {
        if (slidingPanel != null) {
            if (!slidingPanel.isPanelHidden()) {
                slidingPanel.hidePanel();
            }
        }
        backgroundView.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Refreshes everything tied to the current track. It does nothing when the queue is empty. The
     * lyrics, audio info and rating are reloaded only if they are already on screen, so hidden
     * panels do not start loaders.
     */
    final void updateNowPlayingInfo() {
        if (MusicUtils.getQueueSize() > 0) {
            String songLabel = MusicUtils.getTrackName();
            String formatDuration = AudioFormatter.formatDuration(MusicUtils.getDuration());
            // Slider max equals the duration in milliseconds, which is why slider values can be
            // passed directly to seek.
            progressSlider.setMax(MusicUtils.getDuration());
            totalDurationText.setText("/" + formatDuration);
            updateTrackCount();
            if (extraInfoText.getVisibility() == View.VISIBLE) {
                updateAudioInfo();
            }
            songTitleText.setText(songLabel);
            String artist = MusicUtils.getArtistName();
            artistText.setText(artist);
            miniSongTitleText.setText(songLabel);
            miniArtistText.setText(artist);
            if (lyricsScroll.getVisibility() == View.VISIBLE) {
                loadLyrics();
            }
            loadAlbumArt();
            updatePlayPauseIcons();
            // With "launch_player_view" on, each track change while playing opens the full player.
            if (Preferences.getInstance(this).getBoolean("launch_player_view", false)
                    && MusicUtils.isPlaying()) {
                expandPanel();
            }
            // Rebinds the visible queue rows so the now-playing highlight follows the new track.
            if (queueAdapter != null) {
                queueAdapter.refreshVisibleItems(this, playQueueList);
            }
            if (ratingContainer.getVisibility() == View.VISIBLE) {
                loadRating();
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
    }

    /**
     * Starts the track under the pager only when a user drag settles on a page other than the
     * current queue position. Pages set by code through setArtPagerPosition never reach here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // This check runs before the flag update below, so on the SETTLING to IDLE change
                // pagerDragging is still true when it is read and is cleared afterwards.
                if (MusicUtils.getQueuePosition() != artPager.getCurrentItem()
                        && pagerDragging) {
                    MusicUtils.playAt(artPager.getCurrentItem());
                }
                break;
            default:
                break;
        }
        if (lastPagerState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            pagerDragging = true;
        } else if (lastPagerState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {
            pagerDragging = false;
        }
        lastPagerState = state;
    }

    @Override
    public final boolean onArtGesture(int index) {
        performGestureAction(index);
        return false;
    }

    @Override
    public final boolean onArtDoubleTap() {
        performGestureAction(1);
        return true;
    }

    @Override
    public final boolean onArtSingleTap() {
        performGestureAction(0);
        return true;
    }


    /**
     * Loader 30 is started the first time and restarted afterwards, so each call queries the
     * current song's rating. The callbacks reveal the rating bar when a value arrives.
     */
    private void loadRating() {
        Loader loader = getSupportLoaderManager().getLoader(30);
        if (loader == null) {
            getSupportLoaderManager().initLoader(30, null, new RatingLoaderCallbacks());
        } else {
            getSupportLoaderManager().restartLoader(30, null, new RatingLoaderCallbacks());
        }
    }

    /**
     * Removing pending message 1 before sending keeps a single progress loop running, however
     * often this is called.
     */
    private void scheduleProgressUpdate(long delay) {
        Message message = progressHandler.obtainMessage(1);
        progressHandler.removeMessages(1);
        progressHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Updates the elapsed label and slider and returns the delay until the next update. While
     * paused or seeking it returns 500 ms, and paused time blinks. Otherwise the delay is one
     * slider pixel's worth of time, capped at the time left in the current second and at least 20
     * ms. Example: 240000 ms over 800 px is 300 ms; at position 12900 only 100 ms remain in the
     * second, so 100 is returned.
     */
    public final long updateProgress() {
        long milliseconds = 500;
        if (musicService == null) {
            return milliseconds;
        }
        try {
            int position = MusicUtils.getPosition();
            int duration = MusicUtils.getDuration();
            if (position >= 0 && duration > 0) {
                currentDurationText.setText(QueueUtils.formatTime(this, position / 1000));
                progressSlider.setValue(position);
                if (seeking) {
                    return milliseconds;
                }
                if (!MusicUtils.isPlaying()) {
                    // blink the elapsed time while paused
                    int visibility = currentDurationText.getVisibility();
                    currentDurationText.setVisibility(visibility != View.INVISIBLE ? View.INVISIBLE : View.VISIBLE);
                    return milliseconds;
                }
                currentDurationText.setVisibility(View.VISIBLE);
            } else {
                // Without a valid position or duration the label shows a dashed time; the delay
                // then works out to the 20 ms floor because duration / width is 0.
                currentDurationText.setText("--:--");
                progressSlider.setValue(1000);
            }
            long remaining = 1000 - position % 1000;
            int width = progressSlider.getWidth();
            // Before layout the slider width is 0, so 320 px is assumed to avoid dividing by zero.
            int totalSize = width == 0 ? 320 : width;
            milliseconds = duration / totalSize;
            if (milliseconds > remaining) {
                milliseconds = remaining;
            } else if (milliseconds < 20) {
                milliseconds = 20;
            }
        } catch (Exception e) {
            // keep the current delay
        }
        return milliseconds;
    }

    /**
     * Seeks and then refreshes the progress display on the UI thread so the label follows the new
     * position at once instead of waiting for the next scheduled tick.
     */
    private void seekTo(int progress) {
        MusicUtils.seek(progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && musicService != null) {
            int max;
            switch (seekBar.getId()) {
                case R.id.songProgressBar:
                    seekTo(progress);
                    break;
                case R.id.volume_seek_bar:
                    Log.e("volume", "" + (float) progress / seekBar.getMax());
                    max = seekBar.getMax();
                    if (Preferences.getInstance(this).useSystemVolume()) {
                        setSystemVolume(progress, max);
                    } else {
                        float vol = (float) progress / max;
                        MusicUtils.setVolume(vol);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.songProgressBar:
                seeking = true;
                currentDurationText.setVisibility(View.VISIBLE);
                break;
            case R.id.volume_seek_bar:
                seeking = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.songProgressBar:
                seeking = false;
                break;
            case R.id.volume_seek_bar:
                seeking = false;
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 shows the untinted theme-dependent icon. Modes 1 and 2 show the repeat and repeat-one
     * icons tinted with the text color. Unknown modes leave the button as it is.
     */
    private void updateRepeatButton(int mode) {
        switch (mode) {
            case 0:
                setToggleIcon(repeatButton, R.drawable.btn_repeat_dark,
                        R.drawable.btn_repeat_light);
                break;
            case 1:
                setButtonIcon(repeatButton, R.drawable.btn_repeat_light,
                        new PorterDuffColorFilter(ThemeManager.getInstance().getTextColor(), PorterDuff.Mode.MULTIPLY));
                break;
            case 2:
                setButtonIcon(repeatButton, R.drawable.btn_repeat_one_light,
                        new PorterDuffColorFilter(ThemeManager.getInstance().getTextColor(), PorterDuff.Mode.MULTIPLY));
                break;
            default:
                break;
        }
    }

    /**
     * Loads the queue with loader 20 only while the service is bound; it is initialized once and
     * restarted after, so each queue change is loaded again.
     */
    public final void reloadQueue() {
        if (musicService != null) {
            Loader loader = getSupportLoaderManager().getLoader(20);
            if (loader == null) {
                getSupportLoaderManager().initLoader(20, null, new QueueLoaderCallbacks());
            } else {
                getSupportLoaderManager().restartLoader(20, null, new QueueLoaderCallbacks());
            }
        }
    }

    /**
     * Shuffle mode 0 shows the untinted theme icon and mode 1 the tinted one; other values leave
     * the button unchanged.
     */
    public final void updateShuffleButton(int mode) {
        switch (mode) {
            case 0:
                setToggleIcon(shuffleButton, R.drawable.btn_shuffle_dark,
                        R.drawable.btn_shuffle_light);
                break;
            case 1:
                setButtonIcon(shuffleButton, R.drawable.btn_shuffle_light,
                        new PorterDuffColorFilter(ThemeManager.getInstance().getTextColor(), PorterDuff.Mode.MULTIPLY));
                break;
            default:
                break;
        }
    }


    @Override
    public void onServiceConnected(ComponentName comp, IBinder binder) {
        Log.d("PlayQueueActivity", "MusicUtilsServiceConnection: Service connected");
        musicService = IMusicService.Stub.asInterface(binder);
        updatePanelState();
        updateNowPlayingInfo();
        updateShuffleButton(MusicUtils.getShuffleMode());
        updateRepeatButton(MusicUtils.getRepeatMode());
        reloadQueue();
        updateVolumeSlider();

        scheduleProgressUpdate(1);
    }

    /**
     * Puts the volume bar at the current level. System volume maps stream volume / stream max onto
     * the bar; otherwise the player volume fraction is scaled by the bar max. Example: stream 7 of
     * 15 on a bar of 100 gives 46.
     */
    private void updateVolumeSlider() {
        if (Preferences.getInstance(this)
                .useSystemVolume()) {

            volumeSeekBar.setProgress((int) (getSystemVolumeFraction() * volumeSeekBar.getMax()));
        } else {
            int vol = (int) (MusicUtils.getVolume() * volumeSeekBar.getMax());
            volumeSeekBar.setProgress(vol);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName comp) {
        Log.d("PlayQueueActivity", "MusicUtilsServiceConnection: Service disconnected");
        musicService = null;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public final void initViews() {
        defaultArtwork = ContextCompat.getDrawable(this, R.drawable.default_artwork_small);
        songTitleText = (TextView) findViewById(R.id.songTitle);
        currentDurationText = (TextView) findViewById(R.id.songCurrentDuration);
        totalDurationText = (TextView) findViewById(R.id.songTotalDuration);
        currentTrackCountText = (TextView) findViewById(R.id.total_song_count);
        extraInfoText = (TextView) findViewById(R.id.txt_extra_info);
        ImageView img_volume_down = (ImageView) findViewById(R.id.img_volume_down);
        ImageView img_volume_up = (ImageView) findViewById(R.id.img_volume_up);
        img_volume_down.setOnClickListener(this);
        img_volume_up.setOnClickListener(this);
        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek_bar);
        if (AppUtils.isJellyBeanOrLater()) {
            // mutate keeps the alpha change on this bar's own thumb drawable instead of the
            // drawable shared with other bars; alpha 0 makes the thumb invisible.
            volumeSeekBar.getThumb().mutate().setAlpha(0);
        }

        updateVolumeControls();
        // Assigned a second time to the same view id before updateExtraInfoVisibility reads it.
        extraInfoText = (TextView) findViewById(R.id.txt_extra_info);
        updateExtraInfoVisibility();
        miniSongTitleText = (TextView) findViewById(R.id.mini_songTitle);
        albumSongTitleText = (TextView) findViewById(R.id.asongTitle);
        lyricsText = (TextView) findViewById(R.id.lyrics);
        lyricsScroll = (ScrollView) findViewById(R.id.lyrics_scroll);
        playQueueList = (RecyclerView) findViewById(R.id.play_queue);
        dragView = findViewById(R.id.drag);
        repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
        shuffleButton = (ImageButton) findViewById(R.id.btnShuffle);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playlistButton = (ImageButton) findViewById(R.id.btnPlaylist);
        miniPlayButton = (ImageButton) findViewById(R.id.mini_btnPlay);

        SwipeHelper.tint(shuffleButton, AppUtils.toColorStateList(ContextCompat.getColor(this, R.color.transparent_40)));
        SwipeHelper.tint(repeatButton, AppUtils.toColorStateList(ContextCompat.getColor(this, R.color.transparent_40)));
        SwipeHelper.tint(miniPlayButton, AppUtils.toColorStateList(ContextCompat.getColor(this, R.color.transparent_40)));
        SwipeHelper.tint(img_volume_down, AppUtils.toColorStateList(ContextCompat.getColor(this, R.color.transparent_40)));
        SwipeHelper.tint(img_volume_up, AppUtils.toColorStateList(ContextCompat.getColor(this, R.color.transparent_40)));
        artPager = (ViewPager) findViewById(R.id.songimage);
        // The art pager starts with an empty adapter; QueueLoaderCallbacks fills it once the queue
        // loads.
        artPager.setAdapter(new ArtPagerAdapter(this, new ArrayList<>(0), this));
        artPager.addOnPageChangeListener(this);
        blurredArtView = (ImageView) findViewById(R.id.blurimage);
        backgroundView = findViewById(R.id.bg);
        dragHandle = findViewById(R.id.drag1);
        headerBackground = findViewById(R.id.player_header_bg);
        ImageButton playoption = (ImageButton) findViewById(R.id.playoption);
        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        artistText = (TextView) findViewById(R.id.curr_artist);
        artworkView = (ImageView) findViewById(R.id.mini_curr_icon);
        ratingBar = (AppCompatRatingBar) findViewById(R.id.songrating);
        ratingBar.setMax(5);
        ratingContainer = findViewById(R.id.ll_song_rating);
        miniArtistText = (TextView) findViewById(R.id.mini_curr_artist);
        queueContainer = findViewById(R.id.playqueue_not_empty);
        RepeatingImageButton previousButton = (RepeatingImageButton) findViewById(R.id.btnPrevious);
        RepeatingImageButton nextButton = (RepeatingImageButton) findViewById(R.id.btnNext);
        progressSlider = (Slider) findViewById(R.id.songProgressBar);
        headerView = findViewById(R.id.ll_header);
        View dummyStatusView = findViewById(R.id.dummy_status);
        // Sizes the spacer under the status bar to the status bar height when the status bar is
        // translucent, and to 0 otherwise. Layout errors are logged and the spacer keeps its
        // layout size.
        try {
            if (AppUtils.hasTranslucentStatus()) {
                if (dummyStatusView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) dummyStatusView.getLayoutParams();
                    params.height = AppUtils.getStatusBarHeight(this);
                    dummyStatusView.requestLayout();
                }
            } else {
                if (dummyStatusView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) dummyStatusView.getLayoutParams();
                    params.height = 0;
                    dummyStatusView.requestLayout();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyHeaderBackground(headerView);
        previousButton.setRepeatListener(rewindListener);
        nextButton.setRepeatListener(forwardListener);
        progressSlider.setOnValueChangedListener(this);
        miniPlayButton.setOnClickListener(this);
        playoption.setOnClickListener(this);
        backArrow.setOnClickListener(this);
        // Double tap on the lyrics hides them; the detector's result is returned, so other touches
        // still reach the scroll view.
        final GestureDetector detector = new GestureDetector(this, new DoubleTapListener(), null, true);
        lyricsScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        playQueueList.addOnScrollListener(new QueueScrollListener(this));
        // Shows the panel once the list is scrolled back to its first row and hides it once the
        // first visible row is past index 1. The flag stops each call from repeating, and the
        // unused index 1 leaves a gap between the two triggers.
        playQueueList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean hidden = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager.findFirstVisibleItemPosition() == 0
                        && !hidden) {
                    slidingPanel.showPanel();
                    hidden = true;
                } else if (layoutManager.findFirstVisibleItemPosition() > 1
                        && hidden) {
                    slidingPanel.hidePanel();
                    hidden = false;
                }
            }
        });

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(this);
        // The touch guard also blocks vertical scrolling while item animations run, so a drag
        // cannot start on a row that is still moving.
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);
        dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));
        swipeManager = new RecyclerViewSwipeManager();
        // The plain queue adapter is kept in queueAdapter for direct item access, while the list
        // gets the drag-drop wrapper nested inside the swipe wrapper; onDestroy releases that
        // whole chain.
        QueueAdapter adapter = new QueueAdapter(this, new ArrayList<Song>(), queueItemListener);
        adapter.setListener(new QueueActionForwarder(this));
        adapter.setFromQueue();
        queueAdapter = adapter;
        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);
        GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Change animations are off so rows rebound with notifyItemChanged, as after a swipe
        // action, do not flash.
        animator.setSupportsChangeAnimations(false);
        playQueueList.setLayoutManager(new LinearLayoutManager(this));
        playQueueList.setAdapter(wrappedAdapter);
        playQueueList.setItemAnimator(animator);
        touchGuardManager.attachRecyclerView(playQueueList);
        swipeManager.attachRecyclerView(playQueueList);
        dragDropManager.attachRecyclerView(playQueueList);
        refreshColors();
        loadGestureActions();
        updateArtMargin();
        dragHandle.setOnClickListener(this);
        // On the mini bar, left and right swipes skip to the next or previous track, an up swipe
        // opens the full player, and a tap goes to the handle's click listener, which expands the
        // panel.
        dragHandle.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                MusicUtils.next();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                MusicUtils.previous();
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();

                expandPanel();
            }

            @Override
            public void onTap() {
                super.onTap();
                dragHandle.performClick();

            }

        });
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Shows sample rate and bitrate read from the first track of the current file. Any exception
     * or error, including a missing method on older platforms, clears the text. The extractor is
     * released in every case.
     */
    private void updateAudioInfo() {
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            String dataSource = MusicUtils.getPath();
            if (dataSource != null) {
                extractor.setDataSource(dataSource);
                MediaFormat format = extractor.getTrackFormat(0);
                int kbps = format.getInteger(MediaFormat.KEY_BIT_RATE);
                int samplingRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                extraInfoText.setText(AudioFormatter.formatSampleRate(samplingRate) + " " +
                        AudioFormatter.formatBitrate(kbps));
            }
        } catch (NoSuchMethodError | Exception error) {
            error.printStackTrace();
            extraInfoText.setText("");
        } catch (Throwable e) {
            e.printStackTrace();
            extraInfoText.setText("");
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Shows a one-based position over the queue size, for example index 0 of 10 as "1/10"; an
     * empty queue shows the raw position over 0.
     */
    protected final void updateTrackCount() {
        int totalCount = MusicUtils.getQueueSize();
        if (totalCount == 0) {
            currentTrackCountText.setText(MusicUtils.getQueuePosition() + "/" + totalCount);
        } else {
            currentTrackCountText.setText(MusicUtils.getQueuePosition() + 1 + "/" + totalCount);
        }
    }

    /**
     * Extra audio info is shown only when the pro check passes and "show_extra_info" is on
     * (default true). INVISIBLE rather than GONE keeps the layout from shifting.
     */
    private void updateExtraInfoVisibility() {
        Preferences preferences = Preferences.getInstance(this);
        boolean showExtraInfo = !preferences.isProVersion() || !preferences.getBoolean("show_extra_info", true) ? false : true;
        if (showExtraInfo) {
            extraInfoText.setVisibility(View.VISIBLE);
        } else {
            extraInfoText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The change listener is attached only when the volume row is shown. Hiding the row later
     * leaves the listener in place.
     */
    private void updateVolumeControls() {
        if (Preferences.getInstance(this).getBoolean("show_volume_controls", false)) {
            volumeSeekBar.setOnSeekBarChangeListener(this);
            findViewById(R.id.ll_volume).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_volume).setVisibility(View.GONE);
        }
    }

    /**
     * With art below the toolbar, mode 2 uses the primary color and mode 3 black or white by
     * theme, while modes 0 and 1 leave the header as it is. Otherwise the header is made
     * transparent so the art shows behind it.
     */
    private void applyHeaderBackground(View headerView) {
        int colorResId;
        if (albumArtBelowToolbar) {
            switch (backgroundMode) {
                case 2:
                    BackgroundUtils.applyBackground(this, headerView, ThemeManager.getInstance().getPrimaryColor());
                    break;
                case 3:
                    colorResId = isDarkTheme() ? R.color.material_black : R.color.material_white;
                    headerView.setBackgroundColor(ContextCompat.getColor(this, colorResId));
                    break;
                default:
                    break;
            }
        } else {
            colorResId = R.color.transparent;
            headerView.setBackgroundColor(ContextCompat.getColor(this, colorResId));
        }
    }

    /**
     * Applies a move to the queue adapter, the service queue and the art pager with the same
     * indices. The pager then follows the playing position the service returns, because moving
     * items can shift it.
     */
    final void moveSong(final Song song, final int oldPosition, final int newPosition) {
        queueAdapter.moveItem(song, oldPosition, newPosition);
        int queuePosition = MusicUtils.moveQueueItem(oldPosition, newPosition);
        ((ArtPagerAdapter) artPager.getAdapter()).moveItem(oldPosition, newPosition);
        setArtPagerPosition(queuePosition);
        updateTrackCount();
    }

    /**
     * A zero count only shows a toast. Otherwise the selected songs are turned into track ids and
     * appended to the service queue; a null id array is skipped.
     */
    public final void addSongsToQueue(int count, List<Song> selectedSong) {
        if (count == 0) {
            ToastUtils.show(PlayQueueActivity.this, "Please select atLeast one Song", Toast.LENGTH_LONG);
        } else {
            long[] ids = QueueUtils.getSelectedTrackIds(this, selectedSong);
            if (ids != null) {
                MusicUtils.queueIds(PlayQueueActivity.this, ids);
            }
        }
    }

    /**
     * Saves the selected songs through the playlist helper; the ids are passed as returned, with
     * no null check here.
     */
    public final void saveSongsToPlaylist(List<Song> selectedSong) {
        long[] ids = QueueUtils.getSelectedTrackIds(this, selectedSong);
        PlaylistUtils.addToPlaylist(this, ids);
    }


    /**
     * A zero selection only shows a toast. Otherwise ids are inserted at position with the given
     * action.
     */
    public final void queueAlbumSongs(int selectedSize, List<Song> selectedSong, int position, int action) {
        if (selectedSize == 0) {
            ToastUtils.show(PlayQueueActivity.this, "Please select atLeast one Album", Toast.LENGTH_LONG);
        } else {
            long[] ids = QueueUtils.getSelectedTrackIds(this, selectedSong);
            if (ids != null) {
                MusicUtils.playTracks(ids, action, position);
            }

        }
    }

    /**
     * A left swipe uses gesture preference slot 4 and a right swipe slot 5; both are read at swipe
     * time, so preference changes apply immediately.
     */
    public final void onQueueItemSwipedLeft(int index) {
        dispatchAction(Preferences.getInstance(this).getGestureAction(4), index);
    }

    /**
     * Runs a swipe action code on a queue row: 0 removes it, 1 moves it to play next, 2 opens its
     * artist, 3 moves it to the end. Actions 1 and 3 do nothing for the playing row.
     */
    private void dispatchAction(int index, int oldPosition) {
        switch (index) {
            case 0:
                removeSongAt(oldPosition);
                break;
            case 1:
                int currentPlayingPos = MusicUtils.getQueuePosition();
                if (oldPosition != currentPlayingPos) {
                    // Example: with track 4 playing, row 9 moves to 5, right after it. Row 2 moves
                    // to 4, because taking row 2 out shifts the playing track to 3.
                    int target = oldPosition > currentPlayingPos ? currentPlayingPos + 1 : currentPlayingPos;
                    Song movedSong = queueAdapter.getItem(oldPosition);
                    moveSong(movedSong, oldPosition, target);
                }
                break;
            case 2:
                // Rebinding the row brings back the row the swipe moved, since this action keeps
                // the song in the queue.
                queueAdapter.notifyItemChanged(oldPosition);
                Song song = queueAdapter.getItem(oldPosition);
                browseArtist(song);
                break;
            case 3:
                if (oldPosition != MusicUtils.getQueuePosition()) {
                    int lastPosition = MusicUtils.getQueueSize() - 1;
                    Song movedSong = queueAdapter.getItem(oldPosition);
                    moveSong(movedSong, oldPosition, lastPosition);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the row from the queue list and the art pager at the same index. When the list
     * becomes empty the empty-queue path runs; otherwise only the count is refreshed.
     */
    void removeSongAt(final int pos) {
        if (queueAdapter != null) {

            queueAdapter.deleteAt(pos);
            if (artPager.getAdapter() != null) {
                ((ArtPagerAdapter) artPager.getAdapter()).removeItem(pos);
            }

            if (queueAdapter.getItemCount() == 0) {
                onQueueEmpty();
            } else {
                updateTrackCount();
            }
        }
    }

    public final void onQueueItemSwipedRight(int pos) {
        dispatchAction(Preferences.getInstance(this).getGestureAction(5), pos);
    }

    /**
     * Reloads the four tap and fling gesture slots; called at setup and when any of their
     * preferences change.
     */
    private void loadGestureActions() {
        gestureActions[0] = Preferences.getInstance(this).getGestureAction(0);
        gestureActions[1] = Preferences.getInstance(this).getGestureAction(1);
        gestureActions[2] = Preferences.getInstance(this).getGestureAction(2);
        gestureActions[3] = Preferences.getInstance(this).getGestureAction(3);
    }

    /**
     * Reapplies every theme-dependent color: header and mini bar, labels, play button, slider,
     * mode icons, thumb, keep-screen-on and volume bar tint. Callers use it after a theme or color
     * change.
     */
    public final void refreshColors() {
        applyMiniBackgroundColors();
        applyMiniPlayerColors();
        applyTextColors();
        playButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getTextColor(), PorterDuff.Mode.MULTIPLY));
        progressSlider.setBackgroundColor(ThemeManager.getInstance().getTextColor());
        updateShuffleButton(MusicUtils.getShuffleMode());
        updateRepeatButton(MusicUtils.getRepeatMode());
        updateSeekBarThumb();
        updateKeepScreenOn();
        SeekBar seekBar = this.volumeSeekBar;
        // Progress tint lists need a newer API level; older ones tint the progress drawable with a
        // color filter instead.
        if (AppUtils.supportsTintList()) {
            seekBar.setProgressTintList(ColorStateList.valueOf(ThemeManager.getInstance().getTextColor()));
        } else {
            seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getTextColor(), PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Mini modes 1 and 2 get fixed colors here; mode 0 is left for the art palette path in
     * loadAlbumArt and applyPaletteColors.
     */
    public final void applyMiniPlayerColors() {
        int normalColor = ThemeManager.getInstance().getPrimaryColor();
        switch (miniBackgroundMode) {
            case 1:
                BackgroundUtils.applyBackground(this, backgroundView, normalColor);
                miniSongTitleText.setTextColor(ContextCompat.getColor(this, R.color.material_white));
                miniArtistText.setTextColor(ContextCompat.getColor(this, R.color.white));
                applyPlayViewColors();
                break;
            case 2:
                int color = ContextCompat.getColor(this, isDarkTheme() ? R.color.material_black : R.color.material_white);
                backgroundView.setBackgroundColor(color);
                setTextColors(ThemeManager.getInstance().getTextColor(), miniSongTitleText, miniArtistText);
                applyNavigationBarColor(color);
                break;
            default:
                break;
        }
    }

    /**
     * Adds or clears the window keep-screen-on flag from "keep_screen_on" (default off); also
     * reapplied when that preference changes.
     */
    private void updateKeepScreenOn() {
        if (Preferences.getInstance(this).getBoolean("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Follows "show_seekbar_thumb" (default on) and is skipped when the slider is not set up yet.
     */
    private void updateSeekBarThumb() {
        if (progressSlider != null) {
            if (!Preferences.getInstance(this).getBoolean("show_seekbar_thumb", true)) {
                progressSlider.c(View.GONE);
            } else {
                progressSlider.c(View.VISIBLE);
            }
        }
    }

    /**
     * Handles navigation drawer rows by number: 1 library, 2 open the player, 3 personalized view,
     * 4 tag editor app, 5 settings, 6 equalizer, 7 pro upgrade, 8 sleep timer, 9 share the app, 10
     * rate, 11 more apps, 12 feedback mail.
     */
    @Override
    public void onDrawerItemSelected(int selection) {
        switch (selection) {
            case 1:
                FragmentLauncher.launchFragment(this, new LibraryPagerFragment());
                break;
            case 2:
                // The player is opened only when something is queued. A hidden panel is shown
                // first, since expanding a hidden panel would not make it visible.
                if (MusicUtils.getQueueSize() > 0) {
                    if (slidingPanel != null && slidingPanel.isPanelHidden()) {
                        showPanel();
                    }
                    expandPanel();
                } else {
                    ToastUtils.show(this, R.string.nothing_is_playing_or_queued_play_songs_to_see_this, Toast.LENGTH_LONG);
                }
                break;
            case 3:
                FragmentLauncher.launchFragment(this, new PersonalizedFragment());
                break;
            case 4:
                PackageManager pm = getPackageManager();
                String MUSIC_TAGGER_PACKAGE_NAME = "us.music.musictagger";
                try {
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed, which sends the user to its store page instead.
                    pm.getPackageInfo(MUSIC_TAGGER_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
                    Intent appIntent = getPackageManager().getLaunchIntentForPackage(MUSIC_TAGGER_PACKAGE_NAME);
                    try {
                        if (appIntent != null) {
                            IntentUtils.launch(this, appIntent, R.string.no_app_found);
                        } else {
                            // Without a launch intent, the package name itself is used as an
                            // intent action.
                            IntentUtils.launch(this, new Intent(MUSIC_TAGGER_PACKAGE_NAME), R.string.no_app_found);
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "Error launching app", Toast.LENGTH_SHORT).show();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + MUSIC_TAGGER_PACKAGE_NAME));
                    IntentUtils.launch(this, intent, R.string.no_app_found);
                }
                break;
            case 5:
                IntentUtils.launch(this, new Intent(this, SettingsActivity.class), R.string.no_app_found);
                break;
            case 6:
                IntentUtils.openEqualizer(this);
                break;
            case 7:
                if (Preferences.getInstance(this).isProVersion()) {
                    Toast.makeText(this, R.string.appturbo_popup, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse("market://details?id=" + getString(R.string.pro_package_name)));
                    IntentUtils.launch(this, intent2, R.string.no_app_found);
                }
                break;
            case 8:
                showSleepTimerDialog();
                break;
            case 9:
                String packageName = getPackageName();
                String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
                // The share text format receives the app label once and the package name twice.
                String shareBody = String.format(getString(R.string.recommend_download_app), appName, packageName, packageName);
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
                break;
            case 10:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                IntentUtils.launch(this, intent, R.string.no_app_found);
                break;
            case 11:
                Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
                moreAppsIntent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.dev_name)));
                IntentUtils.launch(this, moreAppsIntent, R.string.no_app_found);
                break;
            case 12:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.dev_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_player));
                emailIntent.setType("text/html");
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IntentUtils.launch(this, Intent.createChooser(emailIntent, "Send mail"), R.string.no_app_found);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the tint manager on first use, so panel callbacks can set the status bar alpha
     * before anything else has created it.
     */
    public final void setStatusBarAlpha(int alpha) {
        if (tintManager == null) {
            tintManager = new SystemBarTintManager(this);
        }
        tintManager.setStatusBarAlpha(alpha);
    }

    /**
     * Must run before methods that read slidingPanel without a null check, such as
     * updatePanelState and onClick.
     */
    public final void initSlidingPanel() {
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Expanding clears the status bar tint, hides the action bar (the player has a header of
        // its own there) and makes the song title the drag handle. Collapsing or hiding the panel
        // brings the action bar back; collapsing restores the tint and the mini bar drag handle.
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelExpanded(View panel) {
                Log.i("PlayQueueActivity", "onPanelExpanded");
                setStatusBarAlpha(0);
                if (queueContainer.getVisibility() == View.VISIBLE) {
                    setButtonIcon(playlistButton, R.drawable.btn_playlist, new PorterDuffColorFilter(ThemeManager.getInstance().getTextColor(), PorterDuff.Mode.MULTIPLY));
                } else {
                    resetPlaylistButton(playlistButton);
                }
                slidingPanel.setDragView(albumSongTitleText);
                getSupportActionBar().hide();
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.i("PlayQueueActivity", "onPanelCollapsed");
                setStatusBarAlpha(255);
                slidingPanel.setDragView(dragView);
                getSupportActionBar().show();
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.i("PlayQueueActivity", "onPanelAnchored");
            }

            @Override
            public void onPanelHidden(View panel) {
                Log.i("PlayQueueActivity", "onPanelHidden");
                getSupportActionBar().show();
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("PlayQueueActivity", "onPanelSlide, offset " + slideOffset);
            }
        });
    }

    /**
     * Expects the drawer fragment in this layout; setUp gets the tab selection and titles supplied
     * by the caller.
     */
    public void setupNavigationDrawer(int[] selectedTabs, String[] tabTitles) {
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp((DrawerLayout) findViewById(R.id.drawer_layout), selectedTabs, tabTitles);
    }

    /**
     * Runs the action code stored for a gesture slot: 0 toggles lyrics, 1 toggles rating, 2
     * favorite, 3 add to playlist, 4 collapse the player, 5 swap the queue panel, 6 play or pause,
     * 7 equalizer, 8 sleep timer, 9 settings, 10 share the track. Other codes do nothing.
     */
    private void performGestureAction(int index) {
        switch (gestureActions[index]) {
            case 0:
                if (lyricsScroll.getVisibility() != View.VISIBLE) {
                    loadLyrics();
                } else {
                    hideLyrics();
                }
                break;
            case 1:
                if (ratingContainer.getVisibility() != View.VISIBLE) {
                    loadRating();
                } else {
                    ratingContainer.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                MusicUtils.toggleFavorite();
                break;
            case 3:
                long audioId = MusicUtils.getCurrentSongId();
                PlaylistUtils.addToPlaylist(this, audioId);
                break;
            case 4:
                if (slidingPanel != null) {
                    if (slidingPanel.isPanelExpanded()) {
                        slidingPanel.collapsePanel();
                    }
                }
                break;
            case 5:
                toggleLyricsPanel();
                break;
            case 6:
                MusicUtils.togglePlayback();
                updatePlayPauseIcons();
                break;
            case 7:
                IntentUtils.openEqualizer(this);
                break;
            case 8:
                showSleepTimerDialog();
                break;
            case 9:
                Intent intent = new Intent(this, SettingsActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing settings screen instead of stacking
                // another one.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case 10:
                shareQueue();
                break;
            default:
                break;
        }
    }

    /**
     * Seeds the preset table with 16 named presets of seven values each, but only when it has no
     * rows or the query returns a null cursor. A failed insert stops the seeding, and the presets
     * already added stay.
     */
    public static void loadEqualizerPresets(PresetDatabase mPresetDB) {
        boolean needToPreload = true;
        Cursor c = mPresetDB.getPresets();
        if (c != null) {
            if (c.getCount() > 0) {
                needToPreload = false;
            }
            c.close();
        }
        if (needToPreload) {
            try {
                mPresetDB.addPreset("Flat", 16, 16, 16, 16, 16, 16, 16);
                mPresetDB.addPreset("Bass Only", 31, 31, 31, 0, 0, 0, 31);
                mPresetDB.addPreset("Treble Only", 0, 0, 0, 31, 31, 31, 0);
                mPresetDB.addPreset("Rock", 16, 18, 16, 17, 19, 20, 22);
                mPresetDB.addPreset("Grunge", 13, 16, 18, 19, 20, 17, 13);
                mPresetDB.addPreset("Metal", 12, 16, 16, 16, 20, 24, 16);
                mPresetDB.addPreset("Dance", 14, 18, 20, 17, 16, 20, 23);
                mPresetDB.addPreset("Country", 16, 16, 18, 20, 17, 19, 20);
                mPresetDB.addPreset("Jazz", 16, 16, 18, 18, 18, 16, 20);
                mPresetDB.addPreset("Speech", 14, 16, 17, 14, 13, 15, 16);
                mPresetDB.addPreset("Classical", 16, 18, 18, 16, 16, 17, 18);
                mPresetDB.addPreset("Blues", 16, 18, 19, 20, 17, 18, 16);
                mPresetDB.addPreset("Opera", 16, 17, 19, 20, 16, 24, 18);
                mPresetDB.addPreset("Swing", 15, 16, 18, 20, 18, 17, 16);
                mPresetDB.addPreset("Acoustic", 17, 18, 16, 19, 17, 17, 14);
                mPresetDB.addPreset("New Age", 16, 19, 15, 18, 16, 16, 18);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        initSettings();
        progressHandler = new ProgressHandler(this);
        backgroundMode = Preferences.getInstance(this).getInt("background", 0);
        miniBackgroundMode = Preferences.getInstance(this).getMiniBackgroundMode();
        albumArtBelowToolbar = Preferences.getInstance(this).getBoolean("album_art_below_toolbar", false);
        useArtistImage = Preferences.getInstance(this).useArtistImage();
        showEqualizer = Preferences.getInstance(this).showEqualizer();
        showSleepTimer = Preferences.getInstance(this).showSleepTimer();
        initPlayback();
        playbackReceiver = new MusicBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Actions handled by MusicBroadcastReceiver; "volume_change" keeps the volume bar in step
        // with outside changes.
        filter.addAction("MusicService.QUEUE_CHANGED");
        filter.addAction("MusicService.MODE_CHANGED");
        filter.addAction("MusicService.META_CHANGED");
        filter.addAction("MusicService.PLAYSTATE_CHANGED");
        filter.addAction("volume_change");
        registerReceiver(playbackReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        final MenuItem search = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchQueryListener(this, search));

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Play all is handled here; other items go to the superclass.
            case R.id.playall:
                playAll();
                return true;
            case R.id.menu_rate:
                RateAppHelper.rateApp(this, getString(R.string.dev_email));
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the drawer list and its album art; does nothing while the drawer has not been set
     * up.
     */
    public final void refreshNavigationDrawer() {
        if (navigationDrawer != null) {
            NavigationDrawerFragment drawer = navigationDrawer;
            if (drawer.adapter != null) {
                drawer.adapter.notifyDataSetChanged();
            }
            navigationDrawer.refreshAlbumArt();
        }
    }

    /**
     * Expands only when the panel exists and is not already expanded.
     */
    public final void expandPanel() {
        if (slidingPanel != null) {
            if (!slidingPanel.isPanelExpanded()) {
                slidingPanel.expandPanel();
            }
        }
    }

    /**
     * Posts the check so it runs after the current UI work, then expands only if playback is
     * running. Pending callbacks on this handler are cleared once the panel is found not yet
     * expanded.
     */
    public final void expandPanelIfPlaying(boolean setting) {
        if (setting) {
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (slidingPanel != null && !slidingPanel.isPanelExpanded()) {
                        if (MusicUtils.isPlaying()) {
                            slidingPanel.expandPanel();
                        }
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            });
        }
    }


    /**
     * Replaces the queue with every song id from QueueUtils and plays from position 0 with action
     * 0.
     */
    public final void playAll() {
        long[] sortedIds = QueueUtils.allSongIds(this);
        MusicUtils.playTracks(sortedIds, 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void ensurePlayback() {
        if (playbackHandle == null) {
            initPlayback();
        }
    }

    @Override
    public final void initPlayback() {
        playbackHandle = MusicUtils.bindToService(this, this, getIntent());
    }

    @Override
    protected void onPause() {
        if (dragDropManager != null) {
            dragDropManager.cancelDrag();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        initPlayback();
    }

    @Override
    protected void onDestroy() {
        progressHandler.removeMessages(1);
        unregisterReceiver(playbackReceiver);
        playbackReceiver = null;
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }
        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }
        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }
        if (playQueueList != null) {
            playQueueList.setItemAnimator(null);
            playQueueList.setAdapter(null);
            playQueueList = null;
        }
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        queueAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "base_theme":
                applyThemeChange();
                // Where recreate is not supported, the activity finishes and relaunches itself
                // with its own intent.
                if (AppUtils.supportsRecreate()) {
                    recreate();
                } else {
                    Intent intent = getIntent();
                    finish();
                    IntentUtils.launch(this, intent, R.string.no_app_found);
                }
                break;
            case "tinted_status_bar":
                if (AppUtils.supportsRecreate()) {
                    recreate();
                } else {
                    Intent intent = getIntent();
                    finish();
                    IntentUtils.launch(this, intent, R.string.no_app_found);
                }
                break;
            case "tinted_navigation_bar":
                applyPlayViewColors();
                break;
            case "show_seekbar_thumb":
                updateSeekBarThumb();
                break;
            case "keep_screen_on":
                updateKeepScreenOn();
                break;
            case "prefer_embedded":
                sendBroadcast(new Intent("MusicService.META_CHANGED"));
                break;
            case "background":
                applyBackgroundMode();
                break;
            case "mini_background":
                // The new mini mode is stored first; mode 0 reloads art so the palette path can
                // color the mini bar.
                miniBackgroundMode = Preferences.getInstance(this).getMiniBackgroundMode();
                switch (miniBackgroundMode) {
                    case 0:
                        loadAlbumArt();
                        break;
                    default:
                        break;
                }
                applyMiniPlayerColors();
                break;
            case "show_all_audio":
                sendBroadcast(new Intent("player.refresh").putExtra("card", true));
                break;
            case "use_muted_color":
                sendBroadcast(new Intent("player.refresh").putExtra("card", true));
                break;
            case "stop_after_each_song":
                MusicUtils.setBoolPref("stop_after_each_song", Preferences.getInstance(this).stopAfterEachSong());
                break;
            case "pause_on_scroll":
                sendBroadcast(new Intent("Main1.LIST_CHANGED").putExtra("scroll", true));
                break;
            case "letter_placeholder":
                ArtworkManager.getInstance(this).setTextPlaceholderEnabled(Preferences.getInstance(this).letterPlaceholder());
                break;
            case "show_top_rated":
                sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_INTENT"));
                break;
            case "choose_tab":
                if (AppUtils.supportsRecreate()) {
                    recreate();
                    break;
                }

                Intent intent = getIntent();
                finish();
                IntentUtils.launch(this, intent, R.string.no_app_found);
                break;
            // All four tap and fling gesture keys reload the gesture slots; the swipe slots are
            // read when used and need no reload.
            case "single_tap":

            case "double_tap":

            case "top_to_bottom":

            case "bottom_to_top":
                loadGestureActions();
                break;
            case "pause_on_phone_call":
                MusicUtils.setBoolPref("pause_on_phone_call", Preferences.getInstance(this).pauseOnPhoneCall());
                break;
            case "use_artist_image_playing_view":
                // Reloading art and the queue redraws both the player and the queue rows with the
                // new image choice.
                useArtistImage = Preferences.getInstance(this).useArtistImage();
                loadAlbumArt();
                reloadQueue();
                break;
            case "use_artist_image_lock_screen":
                MusicUtils.setBoolPref("use_artist_image_lock_screen", Preferences.getInstance(this).useArtistImageLockScreen());
                break;
            case "tint_notification":
                MusicUtils.setBoolPref("tint_notification", Preferences.getInstance(this).tintNotification());
                break;
            case "resume_after_phone_call":
                MusicUtils.setBoolPref("resume_after_phone_call", Preferences.getInstance(this).resumeAfterPhoneCall());
                break;
            case "ignore_other_apps":
                MusicUtils.setBoolPref("ignore_other_apps", Preferences.getInstance(this).ignoreOtherApps());
                break;
            case "blur_album_art_lock_screen":
                MusicUtils.setBoolPref("blur_album_art_lock_screen", Preferences.getInstance(this).blurAlbumArtLockScreen());
                break;
            case "blur_album_art_widget":
                MusicUtils.setBoolPref("blur_album_art_widget", Preferences.getInstance(this).blurAlbumArtWidget());
                break;
            case "use_artist_image_widget":
                MusicUtils.setBoolPref("use_artist_image_widget", Preferences.getInstance(this).useArtistImageWidget());
                break;
            case "show_volume_controls":
                updateVolumeControls();
                break;
            case "show_eq":
                showEqualizer = Preferences.getInstance(this).showEqualizer();
                break;
            case "show_sleep_timer":
                showSleepTimer = Preferences.getInstance(this).showSleepTimer();
                break;
            case "enable_lockscreen":
                MusicUtils.setBoolPref("enable_lockscreen", Preferences.getInstance(this).enableLockscreen());
                break;
            case "lock_screen_album_art":
                MusicUtils.setBoolPref("lock_screen_album_art", Preferences.getInstance(this).lockScreenAlbumArt());
                break;
            case "pause_on_disconnect":
                MusicUtils.setBoolPref("pause_on_disconnect", Preferences.getInstance(this).pauseOnDisconnect());
                break;
            case "obey_headset":
                MusicUtils.setBoolPref("obey_headset", Preferences.getInstance(this).obeyHeadset());
                break;
            case "pause_on_focus_lost":
                MusicUtils.setBoolPref("pause_on_focus_lost", Preferences.getInstance(this).pauseOnFocusLost());
                break;
            case "high_priority_mode":
                MusicUtils.setBoolPref("high_priority_mode", Preferences.getInstance(this).getBoolean("high_priority_mode", true));
                break;
            case "resume_on_connect":
                MusicUtils.setBoolPref("resume_on_connect", Preferences.getInstance(this).resumeOnConnect());
                break;
            case "pause_on_bluetooth_disconnect":
                MusicUtils.setBoolPref("pause_on_bluetooth_disconnect", Preferences.getInstance(this).getBoolean("pause_on_bluetooth_disconnect", true));
                break;
            case "flip_to_pause":
                MusicUtils.setBoolPref("flip_to_pause", Preferences.getInstance(this).flipToPause());
                break;
            case "shake":
                MusicUtils.setBoolPref("shake", Preferences.getInstance(this).shakeEnabled());
                break;
            case "margin_album_art":
                updateArtMargin();
                break;
            case "album_art_below_toolbar":
                // The field is updated before applyBackgroundMode, which reads it through
                // updateArtMargin and the header helpers.
                albumArtBelowToolbar = Preferences.getInstance(this).getBoolean("album_art_below_toolbar", false);
                applyBackgroundMode();
                break;
            case "play_random":
                Preferences preferences = Preferences.getInstance(this);
                // The service gets true only when the pro check passes and "play_random" is on.
                boolean playRandom = !preferences.isProVersion() || !preferences.getBoolean("play_random", false) ? false : true;
                MusicUtils.setBoolPref(key, playRandom);
                break;
            case "support_plugin":
                MusicUtils.setBoolPref("support_plugin", Preferences.getInstance(this).supportPlugin());
                break;
            case "previous":
                MusicUtils.setBoolPref("previous", Preferences.getInstance(this).previousBehaviour());
                break;
            case "cross_fade_songs":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).crossFadeSongs());
                break;
            case "cross_fade_duration":
                // The cross-fade duration is stored as a string with "1000" as its default.
                MusicUtils.setStringPref(key, Preferences.getInstance(this).getString("cross_fade_duration", "1000"));
                break;
            case "cross_fade":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).crossFade());
                break;
            case "triple_press":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).triplePress());
                break;
            case "double_press":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).doublePress());
                break;
            case "single_press":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).singlePress());
                break;
            case "gapless":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).getInt(PlaybackDefaults.getGaplessKey(), 0));
                break;
            case "show_extra_info":
                // Visibility is updated before the info is read so the label reflects the new
                // setting immediately.
                updateExtraInfoVisibility();
                updateAudioInfo();
                break;
            case "hide_small_artist":
                sendActionBroadcast("refresh_artist");
                break;
            case "hide_short_tracks":
                sendActionBroadcast("refresh_track");
                break;
            case "hide_unknown_artist":
                sendActionBroadcast("refresh_artist");
                break;
            case "show_empty_genre":
                sendActionBroadcast("refresh_genre");
                break;
            case "show_total_tracks":
                MusicUtils.setBoolPref(key, Preferences.getInstance(this).showTotalTracks());
                break;
            case "service_timeout":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).serviceTimeout());
                break;
            case "flip_threshold":
                MusicUtils.setFloatPref(key, Preferences.getInstance(this).flipThreshold());
                break;
            case "headset_connect_volume":
                MusicUtils.setFloatPref(key, Preferences.getInstance(this).headsetConnectVolume());
                break;
            case "shake_threshold":
                MusicUtils.setFloatPref(key, Preferences.getInstance(this).shakeThreshold());
                break;
            case "previous_track_button":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).previousTrackButton());
                break;
            case "invert_notification":
                MusicUtils.setIntPref(key, Preferences.getInstance(this).invertNotification());
                break;
            default:
                break;
        }
    }

    /**
     * Sends a bare broadcast with the given action and no extras.
     */
    private void sendActionBroadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Clears the queue list and the service queue, resets progress, hides the panel, clears the
     * drawer header and confirms with a toast. Unlike onQueueEmpty it does not call stop.
     */
    protected final void clearQueue() {
        if (queueAdapter != null) {
            queueAdapter.clear();
        }
        MusicUtils.clearQueue();
        scheduleProgressUpdate(1);
        hidePanel();
        if (navigationDrawer != null) {
            navigationDrawer.clearHeader();
        }
        ToastUtils.show(this, R.string.queue_cleared_successfully, Toast.LENGTH_LONG);
    }

    /**
     * Used when the queue becomes empty through a row removal or a load that finds no entries. It
     * resets the progress loop, hides the panel, clears the drawer header and stops playback.
     */
    protected final void onQueueEmpty() {
        scheduleProgressUpdate(1);
        hidePanel();
        if (navigationDrawer != null) {
            navigationDrawer.clearHeader();
        }
        MusicUtils.stop();
    }

    /**
     * Shares the current track's name, artist and file path, not the whole queue.
     */
    private void shareQueue() {
        showShareDialog(MusicUtils.getTrackName(), MusicUtils.getArtistName(), MusicUtils.getPath());
    }

    /**
     * Null or empty lists are ignored; otherwise the songs go to playTracks with the given action
     * (0 plays them, 3 shuffles them) from the first song.
     */
    public static void playSongsFromList(List<Song> selectedSong, int action) {
        if (selectedSong != null) {
            if (selectedSong.size() != 0) {
                long[] ids = QueueUtils.toIds(selectedSong);
                MusicUtils.playTracks(ids, action, 0);
            }
        }
    }

    /**
     * When the chosen song is already current it opens the player, starting playback first if
     * paused. Otherwise the list replaces the queue and plays from pos. Null or empty lists are
     * ignored.
     */
    public final void playSongsFromQueue(int pos, List<Song> selectedSong, long songId) {
        if (selectedSong != null) {
            if (selectedSong.size() != 0) {
                if (MusicUtils.getCurrentSongId() == songId) {
                    if (MusicUtils.isPlaying()) {
                        expandPanel();
                    } else {

                        MusicUtils.play();
                        expandPanel();

                    }
                } else {
                    long[] sortedIds = QueueUtils.toIds(selectedSong);
                    if (sortedIds != null) {
                        MusicUtils.playTracks(sortedIds, 0, pos);
                    }
                }
            }
        }
    }

    /**
     * Plays the list's ids with the given action, starting at position; null or empty lists and a
     * null id array are skipped.
     */
    protected static void playSongsAt(int position, List<Song> selectedSong, int action) {
        if (selectedSong != null) {
            if (selectedSong.size() != 0) {
                long[] ids = QueueUtils.toIds(selectedSong);
                if (ids != null) {
                    MusicUtils.playTracks(ids, action, position);
                }
            }
        }
    }

    /**
     * Only hides the lyrics; the queue panel is not brought back here.
     */
    private void hideLyrics() {
        lyricsScroll.setVisibility(View.INVISIBLE);
    }


    /**
     * Builds the now-playing menu from the current state: lyrics show or hide, favorite add or
     * remove, and equalizer and sleep timer only when enabled. Item ids are string resource ids.
     */
    public void showPlayViewPopup(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        if (lyricsScroll.getVisibility() == View.INVISIBLE || lyricsScroll.getVisibility() == View.GONE) {
            popupMenu.getMenu().add(Menu.NONE, R.string.show_embedded_lyrics, Menu.FIRST, R.string.show_embedded_lyrics);
        } else {
            popupMenu.getMenu().add(Menu.NONE, R.string.hide_embedded_lyrics, Menu.FIRST, R.string.hide_embedded_lyrics);
        }
        if (!MusicUtils.isFavorite()) {
            popupMenu.getMenu().add(Menu.NONE, R.string.menu_add_to_favourite, Menu.FIRST, R.string.menu_add_to_favourite);
        } else {
            popupMenu.getMenu().add(Menu.NONE, R.string.menu_remove_from_favourite, Menu.FIRST, R.string.menu_remove_from_favourite);
        }
        if (showEqualizer) {
            popupMenu.getMenu().add(Menu.NONE, R.string.equalizer, Menu.FIRST, R.string.equalizer);
        }
        if (showSleepTimer) {
            popupMenu.getMenu().add(Menu.NONE, R.string.sleep_timer, Menu.FIRST, R.string.sleep_timer);
        }
        popupMenu.getMenu().add(Menu.NONE, R.string.share, Menu.FIRST, R.string.share);
        popupMenu.getMenu().add(Menu.NONE, R.string.add_to_playlist, Menu.FIRST, R.string.add_to_playlist);
        popupMenu.getMenu().add(Menu.NONE, R.string.search_youtube, Menu.FIRST, R.string.search_youtube);
        popupMenu.getMenu().add(Menu.NONE, R.string.go_album, Menu.FIRST, R.string.go_album);
        popupMenu.getMenu().add(Menu.NONE, R.string.go_artist, Menu.FIRST, R.string.go_artist);
        popupMenu.getMenu().add(Menu.NONE, R.string.clear_queue, Menu.FIRST, R.string.clear_queue);
        popupMenu.getMenu().add(Menu.NONE, R.string.save_queue, Menu.FIRST, R.string.save_queue);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item needs a bound service; without one a toast explains and nothing runs.
                if (musicService == null) {
                    ToastUtils.show(PlayQueueActivity.this,
                            R.string.no_songs_to_show_options, Toast.LENGTH_LONG);
                } else {
                    switch (item.getItemId()) {
                        case R.string.add_to_playlist:
                            PlaylistUtils.addToPlaylist(PlayQueueActivity.this, MusicUtils.getCurrentSongId());
                            break;
                        case R.string.go_album:
                            browseAlbumTracks(MusicUtils.getAlbumId(), MusicUtils.getAlbumName(), MusicUtils.getArtistName());
                            break;
                        case R.string.go_artist:
                            browseArtistAlbums(MusicUtils.getArtistId(), MusicUtils.getArtistName());
                            break;
                        case R.string.hide_embedded_lyrics:
                            hideLyrics();
                            break;
                        case R.string.save_queue:
                            // Saves the whole service queue as returned by getQueue into a
                            // playlist.
                            long[] playlist = MusicUtils.getQueue();
                            PlaylistUtils.addToPlaylist(PlayQueueActivity.this, playlist);
                            break;
                        case R.string.show_embedded_lyrics:
                            loadLyrics();
                            break;
                        case R.string.share:
                            shareQueue();
                            break;
                        case R.string.clear_queue:
                            clearQueue();
                            break;
                        case R.string.equalizer:
                            IntentUtils.openEqualizer(PlayQueueActivity.this);
                            break;
                        case R.string.sleep_timer:
                            showSleepTimerDialog();
                            break;
                        case R.string.menu_add_to_favourite:
                            // Both favorite items toggle, and the menu built beforehand decided
                            // which label was shown.
                            MusicUtils.toggleFavorite();
                            break;
                        case R.string.menu_remove_from_favourite:
                            MusicUtils.toggleFavorite();
                            break;
                        case R.string.search_youtube: {
                            PlayQueueActivity activity = PlayQueueActivity.this;
                            String query = MusicUtils.getTrackName();
                            // First tries the search intent on the video app package; if that
                            // throws, a web search URL with the encoded track name is opened
                            // instead.
                            try {
                                Intent intent = new Intent("android.intent.action.SEARCH");
                                intent.setPackage("com.google.android.youtube");
                                intent.putExtra("query", query);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                IntentUtils.launch(activity,
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(query))),
                                        R.string.no_app_found);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Returning false leaves the click marked as not consumed after it is handled.
                return false;
            }
        });
    }

    /**
     * Loader 40 is initialized once and restarted afterwards so the current track's lyrics are
     * read; the callbacks show the lyrics in place of the queue.
     */
    protected final void loadLyrics() {
        Loader loader = getSupportLoaderManager().getLoader(40);
        if (loader == null) {
            getSupportLoaderManager().initLoader(40, null, new LyricsLoaderCallbacks());
        } else {
            getSupportLoaderManager().restartLoader(40, null, new LyricsLoaderCallbacks());
        }
    }


    /**
     * Shows the sleep timer dialog under the tag "Diag".
     */
    public final void showSleepTimerDialog() {
        DialogUtils.show(this, new SleepTimerDialog(), "Diag");
    }

    @Override
    public void onClick(View v) {
        if (musicService != null) {
            switch (v.getId()) {
                case R.id.btnPlaylist:
                    if (!slidingPanel.isPanelExpanded()) {
                        MusicUtils.togglePlayback();
                        updatePlayPauseIcons();
                    }
                    if (slidingPanel.isPanelExpanded()) {
                        toggleLyricsPanel();
                        return;
                    }
                    return;
                case R.id.mini_btnPlay:
                    MusicUtils.togglePlayback();
                    updatePlayPauseIcons();
                    return;
                case R.id.btnPrevious:
                    MusicUtils.previous();
                    return;
                case R.id.btnNext:
                    MusicUtils.next();
                    return;
                case R.id.btnPlay:
                    MusicUtils.togglePlayback();
                    updatePlayPauseIcons();
                    return;
                case R.id.btnRepeat:
                    MusicUtils.cycleRepeat();
                    return;
                case R.id.btnShuffle:
                    MusicUtils.toggleShuffle();
                    return;
                case R.id.img_volume_up: {
                    // Each volume step is a tenth of the bar, clamped to its ends. Example: max
                    // 100 at 95 gives 105, clamped to 100.
                    int max = volumeSeekBar.getMax();
                    int progress = volumeSeekBar.getProgress();
                    int step = max / 10;
                    int vol = progress + step;
                    if (vol > max) {
                        vol = max;
                    }
                    setVolume(vol, max);
                    return;
                }
                case R.id.img_volume_down: {
                    int max = volumeSeekBar.getMax();
                    int progress = volumeSeekBar.getProgress();
                    int step = max / 10;
                    int vol = progress - step;
                    if (vol < 0) {
                        vol = 0;
                    }
                    setVolume(vol, max);
                    return;
                }
                case R.id.songimage:
                    toggleLyricsPanel();
                    return;
                case R.id.back_arrow:
                    if (slidingPanel.isPanelExpanded()) {
                        slidingPanel.collapsePanel();
                    }
                    return;
                case R.id.playoption:
                    if (slidingPanel.isPanelExpanded()) {
                        showPlayViewPopup(v);
                        return;
                    }
                    return;
                case R.id.drag1:
                    expandPanel();
                    return;
                default:
                    return;
            }
        }

    }

    /**
     * Applies a level on the bar's scale to the system music stream or the player, then moves the
     * bar to match.
     */
    private void setVolume(int vol, int max) {
        if (Preferences.getInstance(this).useSystemVolume()) {
            setSystemVolume(vol, max);
        } else {
            float newVolume = (float) vol / max;
            MusicUtils.setVolume(newVolume);
        }
        volumeSeekBar.setProgress(vol);
    }

    /**
     * Scales a bar level to the music stream's steps, truncating the result. Example: 50 of 100
     * with 15 stream steps gives 7. Failures are logged and the volume is left unchanged.
     */
    private void setSystemVolume(int vol, int max) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int i = (int) ((float) vol / max * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns stream volume / stream max for the music stream; any error is logged and treated as
     * full volume (1.0).
     */
    private float getSystemVolumeFraction() {
        float systemVol;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            systemVol = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            com.crash.report.ErrorLogger.logException(e);
            systemVol = 1.0F;
        }
        return systemVol;
    }

    /**
     * Shows the queue and hides the lyrics when the queue is hidden; otherwise hides the queue and
     * resets the playlist button. Hiding the queue does not bring the lyrics back.
     */
    private void toggleLyricsPanel() {
        if (queueContainer.getVisibility() == View.INVISIBLE || queueContainer.getVisibility() == View.GONE) {
            queueContainer.setVisibility(View.VISIBLE);
            lyricsScroll.setVisibility(View.INVISIBLE);
            setButtonIcon(playlistButton, R.drawable.btn_playlist,
                    new PorterDuffColorFilter(ThemeManager.getInstance().getTextColor(), PorterDuff.Mode.MULTIPLY));
            return;
        }
        resetPlaylistButton(playlistButton);
        queueContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * Sets the filter and then the new icon, so the icon shows tinted from the start.
     */
    private void setButtonIcon(ImageButton button, int resId, PorterDuffColorFilter porterDuffColorFilter) {
        Drawable icon = ContextCompat.getDrawable(this, resId);
        button.setColorFilter(porterDuffColorFilter);
        button.setImageDrawable(icon);
    }

    /**
     * The mini bar and full player buttons always get the same icon, chosen from the service's
     * playing state.
     */
    public final void updatePlayPauseIcons() {
        if (MusicUtils.isPlaying()) {
            miniPlayButton.setImageResource(R.drawable.btn_pause_light);
            playButton.setImageResource(R.drawable.btn_pause_light);
        } else {
            miniPlayButton.setImageResource(R.drawable.btn_play_light);
            playButton.setImageResource(R.drawable.btn_play_light);
        }
    }

    /**
     * Restores the plain playlist icon and removes any tint added by setButtonIcon.
     */
    private static void resetPlaylistButton(ImageButton buttonToReset) {
        buttonToReset.setImageResource(R.drawable.btn_playlist);
        buttonToReset.clearColorFilter();
    }


    /**
     * A light theme uses the first resource and a dark theme the second; the filter is cleared so
     * no earlier tint remains.
     */
    private void setToggleIcon(ImageButton toToggle, int offResId, int onResId) {
        if (!isDarkTheme()) {
            toToggle.setImageResource(offResId);
        } else {
            toToggle.setImageResource(onResId);
        }
        toToggle.clearColorFilter();
    }

    @Override
    public void onBackPressed() {
        if (slidingPanel == null || !(slidingPanel.isPanelExpanded() || slidingPanel.isPanelAnchored())) {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                com.crash.report.ErrorLogger.logException(e);
                finish();
            }
        } else {
            slidingPanel.collapsePanel();
        }
    }

    /**
     * Moves the pager without firing onPageScrollStateChanged: the listener is removed around
     * setCurrentItem, so syncing the pager to the service never calls playAt back. Negative
     * positions and the current page are ignored.
     */
    private void setArtPagerPosition(int position) {
        if (position >= 0 && position != artPager.getCurrentItem()) {
            artPager.removeOnPageChangeListener(this);
            artPager.setCurrentItem(position);
            artPager.addOnPageChangeListener(this);
        }
    }


    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            MusicUtils.setRating(rating);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (AppUtils.supportsRecreate()) {
            if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
                openOptionsMenu();
            } else {
                result = super.onKeyUp(keyCode, event);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public final void onValueChanged(int progress) {
        if (musicService != null) {
            seekTo(progress);
        }
    }

    /**
     * Loads the play queue for the art pager and the queue list. An empty result clears both and
     * runs the empty-queue path. Otherwise both are filled and positioned at the playing track.
     */
    private final class QueueLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private QueueLoaderCallbacks() {
        }

        @Override
        public final Loader<ListHolder> onCreateLoader(int id, Bundle data) {
            return new SongListLoader(PlayQueueActivity.this);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            // holder.entries feed the art pager and holder.items the queue list; both describe the
            // same queue order.
            ListHolder holder = (ListHolder) data;
            if (holder.entries == null || holder.entries.isEmpty()) {
                if (queueAdapter != null) {
                    queueAdapter.setItems(new ArrayList());
                }
                if (artPager.getAdapter() != null) {
                    ((ArtPagerAdapter) artPager.getAdapter()).setItems(new ArrayList());
                }
                onQueueEmpty();
                return;
            }
            if (artPager.getAdapter() == null) {
                artPager.setAdapter(new ArtPagerAdapter(PlayQueueActivity.this, holder.entries, PlayQueueActivity.this));
            } else {
                ((ArtPagerAdapter) artPager.getAdapter()).setItems(holder.entries);
            }
            updateTrackCount();
            // Three pages on each side stay built so nearby art is ready when the user swipes.
            artPager.setOffscreenPageLimit(3);
            if (queueAdapter != null) {
                queueAdapter.setItems(holder.items);
            }
            // A negative queue position means nothing is current, so the pager and list keep their
            // positions.
            if (MusicUtils.getQueuePosition() >= 0) {
                if (queueAdapter != null) {
                    setArtPagerPosition(MusicUtils.getQueuePosition());
                    playQueueList.getLayoutManager().scrollToPosition(MusicUtils.getQueuePosition());
                }
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Seeds the equalizer presets off the UI thread.
     */
    public final class EqualizerPresetTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            PlayQueueActivity.loadEqualizerPresets(PresetDatabase.getInstance(PlayQueueActivity.this));
            return null;
        }

        @Override
        public final void onPostExecute(Object o) {
            super.onPostExecute(o);
        }
    }

    /**
     * Maps service broadcasts to screen updates: queue changes reload the queue, mode changes
     * update shuffle and repeat from the extras (default 0), metadata changes refresh the panel
     * and track info, play-state changes swap icons and volume changes move the volume bar.
     */
    final class MusicBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long broadcastId = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + broadcastId);
            Log.d("PlayQueueActivity", "MusicUtilsBroadCastReceiver.onReceive action=" + intent.getAction());
            if ("MusicService.QUEUE_CHANGED".equals(action)) {
                reloadQueue();
            } else if ("MusicService.MODE_CHANGED".equals(action)) {
                int repeatMode = intent.getIntExtra("repeat_mode", 0);
                int shuffleMode = intent.getIntExtra("shuffle_mode", 0);
                updateShuffleButton(shuffleMode);
                updateRepeatButton(repeatMode);
            } else if ("MusicService.META_CHANGED".equals(action)) {
                updatePanelState();
                updateNowPlayingInfo();
            } else if ("MusicService.PLAYSTATE_CHANGED".equals(action)) {
                updatePlayPauseIcons();
            } else if ("volume_change".equals(action)) {
                updateVolumeSlider();
            }
        }
    }

    /**
     * A non-null rating is shown and reveals the rating row; a null result leaves the row as it
     * was.
     */
    private final class RatingLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private RatingLoaderCallbacks() {
        }

        @Override
        public final Loader<Float> onCreateLoader(int id, Bundle data) {
            return new RatingLoader(PlayQueueActivity.this);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            Float rating = (Float) data;
            if (rating != null) {
                ratingBar.setRating(rating);
                if (ratingContainer.getVisibility() != View.VISIBLE) {
                    ratingContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Empty or null lyrics show the no-lyrics message. The lyrics always replace the queue panel,
     * and the playlist button loses its tint.
     */
    private final class LyricsLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private LyricsLoaderCallbacks() {
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            String lyrics = (String) data;
            if (lyrics == null || lyrics.isEmpty()) {
                lyrics = getString(R.string.no_embedded_lyrics_found);
                lyricsText.setText(lyrics);
            } else {
                lyricsText.setText(lyrics);
            }
            lyricsScroll.setVisibility(View.VISIBLE);
            queueContainer.setVisibility(View.INVISIBLE);
            resetPlaylistButton(playlistButton);
        }

        @Override
        public final Loader<String> onCreateLoader(int id, Bundle data) {
            return new LyricsLoader(PlayQueueActivity.this);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Attached to the lyrics scroll view; a double tap there hides the lyrics.
     */
    public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            hideLyrics();
            return true;
        }
    }

    /**
     * Holds the activity weakly so pending messages do not keep a destroyed activity alive. Each
     * message 1 runs updateProgress and reschedules with the returned delay, which forms the
     * progress loop.
     */
    private static final class ProgressHandler extends Handler {
        private final WeakReference<PlayQueueActivity> activityRef;

        public ProgressHandler(PlayQueueActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (this.activityRef.get() != null) {
                        this.activityRef.get()
                                .scheduleProgressUpdate(this.activityRef.get().updateProgress());
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Holds the freshly loaded art bitmap. The loader gets it together with the blurred view's
     * current drawable.
     */
    private final class BlurLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private Bitmap bitmap;

        BlurLoaderCallbacks(Bitmap artwork) {
            this.bitmap = artwork;
        }

        @Override
        public final Loader<TransitionHolder> onCreateLoader(int id, Bundle data) {
            return new ArtworkLoader(PlayQueueActivity.this,
                    blurredArtView.getDrawable(), bitmap);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            TransitionHolder albumArt = (TransitionHolder) data;
            // No result or transition hides the blurred layer.
            if (albumArt == null || albumArt.transition == null) {
                blurredArtView.setVisibility(View.INVISIBLE);
                return;
            }
            blurredArtView.setImageDrawable(albumArt.transition);
            blurredArtView.setVisibility(View.VISIBLE);
            // The transition starts right after it is set and cross-fades from the old blurred
            // image to the new one over 500 ms.
            albumArt.transition.startTransition(500);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }


}
