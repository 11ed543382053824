/*
 * Drives the shared main screen at 360 by 640 dp, with volume controls switched on before launch.
 * Covers the options menu, the sliding now-playing panel and mini player, the queue list with its
 * row menus, moves and swipes, the art pager, and the player popup for lyrics, favourites,
 * clearing and the sleep timer. Tests that need a queue call playAllAndShow first. They then act
 * through views, menus or listener methods and check the result through MusicUtils, the views,
 * dialogs, toasts, started intents or the media store.
 */
package us.zalmenix.tubeplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import us.music.model.Song;
import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.MusicUtils;

/** J16-J22, J25, J29-J37: the menu, the now-playing panel, its queue and its actions. */
@Config(qualifiers = "w360dp-h640dp")
public class NowPlayingTest extends MainScreenTestBase {

    /**
     * Stored before launch so the panel starts with the volume row shown, which
     * volumeButtonsMoveTheMusicStream checks.
     */
    @Override
    protected void beforeLaunch() {
        Preferences.getInstance(app).putBoolean("show_volume_controls", true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click, so the service and views have handled it before anything is asserted.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * A row's view holder exists only once the row is laid out, so callers first run
     * playAllAndShow, whose settle draws the list.
     */
    private void queueRowMenu(int position, int item) {
        activity.playQueueList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.optionbutton).performClick();
        clickPopupItem(activity.getString(item));
    }

    /**
     * Opens the popup by calling showPlayViewPopup with the playoption view as its anchor, then
     * clicks the row titled with the given string.
     */
    private void playerMenu(int item) {
        activity.showPlayViewPopup(activity.findViewById(R.id.playoption));
        clickPopupItem(activity.getString(item));
    }

    /**
     * Idles first so a dialog shown from posted work exists. The cast fails if the latest dialog
     * is not a MaterialDialog.
     */
    private MaterialDialog latestDialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchSubmitOpensTheSearchScreen() {
        // Calls onCreateOptionsMenu directly on a MenuBuilder built here, so the search item's
        // SearchView can be fetched and used.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Passing true submits the query, which must start SearchActivity carrying the text as
        // SearchManager.QUERY.
        search.setQuery("Two", true);
        Intent intent = nextStarted();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Two", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void playAllQueuesEverySongAndShowsThePlayer() throws InterruptedException {
        playAllAndShow();
        assertEquals(3, MusicUtils.getQueueSize());
        assertTrue(MusicUtils.isPlaying());
        assertFalse(activity.slidingPanel.isPanelHidden());
        assertEquals(MusicUtils.getTrackName(), text(R.id.songTitle));
        assertEquals(MusicUtils.getTrackName(), text(R.id.mini_songTitle));
        // The counter shows the one-based position over the queue size: first of three is "1/3".
        assertEquals("1/3", text(R.id.total_song_count));
    }

    @Test
    public void rateOpensTheStorePage() {
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Only checks that the started intent's data mentions the package name.
        assertTrue(nextStarted().getDataString().contains(activity.getPackageName()));
    }

    @Test
    public void queueRowPlayPlaysThatSongAlone() throws InterruptedException {
        playAllAndShow();
        String title = activity.queueAdapter.getItem(2).getTitle();
        // Play in a row's menu replaces the queue with that one song, so the size drops from 3 to
        // 1 and the track becomes that row's title.
        queueRowMenu(2, R.string.play);
        assertEquals(1, MusicUtils.getQueueSize());
        assertEquals(title, MusicUtils.getTrackName());
    }

    @Test
    public void queueRowAddToPlaylistAsksForThePlaylist() throws InterruptedException {
        playAllAndShow();
        Dialog before = ShadowDialog.getLatestDialog();
        queueRowMenu(1, R.string.add_to_playlist);
        // assertNotSame shows a new dialog opened, since an earlier dialog may still be the latest
        // one.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void queueRowShareSendsTheAudioFile() throws InterruptedException {
        playAllAndShow();
        Song song = activity.queueAdapter.getItem(1);
        queueRowMenu(1, R.string.share);
        // Clicking the share dialog's entry at position 1 must start a chooser that sends the song
        // as a file.
        latestDialog().getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chooser = nextStarted();
        // The chooser wraps the real send intent in EXTRA_INTENT, and the stream is a file URI
        // built from the song's path.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", sent.getType());
        assertEquals("file://" + song.getPath(), sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void queueRowDeleteRemovesTheSongFromTheDevice() throws InterruptedException {
        playAllAndShow();
        Song song = activity.queueAdapter.getItem(1);
        queueRowMenu(1, R.string.delete);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Queries the media store by the deleted song's _ID: zero rows, a missing file and a queue
        // shrunk from 3 to 2 all show the delete happened.
        Cursor left = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(song.getId())}, null);
        assertEquals(0, left.getCount());
        left.close();
        assertFalse(new File(song.getPath()).exists());
        assertEquals(2, MusicUtils.getQueueSize());
    }

    @Test
    public void queueRowGoesToAlbumAndArtist() throws InterruptedException {
        playAllAndShow();
        Song song = activity.queueAdapter.getItem(0);
        queueRowMenu(0, R.string.go_album);
        Intent album = nextStarted();
        assertEquals(BrowseTrackActivity.class.getName(), album.getComponent().getClassName());
        // A -1 default makes a missing extra fail the comparison instead of passing quietly.
        assertEquals(song.getAlbumId(), album.getLongExtra("album_id", -1));
        // Opens row 0's menu again, because the popup closes after each click.
        queueRowMenu(0, R.string.go_artist);
        Intent artist = nextStarted();
        assertEquals(BrowseAlbumActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals(song.getArtistId(), artist.getLongExtra("artist_id", -1));
    }

    @Test
    public void miniPlayerTogglesPlaybackAndOpens() throws InterruptedException {
        playAllAndShow();
        click(R.id.mini_btnPlay);
        assertFalse(MusicUtils.isPlaying());
        click(R.id.mini_btnPlay);
        assertTrue(MusicUtils.isPlaying());
        // Clicking drag1 must expand the panel. settle is needed because the panel moves only
        // while it is drawn.
        click(R.id.drag1);
        settle();
        assertTrue(activity.slidingPanel.isPanelExpanded());
    }

    @Test
    public void transportButtonsAndSliderDriveThePlayer() throws InterruptedException {
        playAllAndShow();
        click(R.id.btnNext);
        // Next moves the queue from position 0 to 1, and the counter becomes "2/3".
        assertEquals(1, MusicUtils.getQueuePosition());
        assertEquals("2/3", text(R.id.total_song_count));
        click(R.id.btnShuffle);
        // Each toggle starts from off, so one click gives mode 1.
        assertEquals(1, MusicUtils.getShuffleMode());
        click(R.id.btnRepeat);
        assertEquals(1, MusicUtils.getRepeatMode());
        click(R.id.btnPlay);
        assertFalse(MusicUtils.isPlaying());
        View slider = activity.progressSlider;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the slider's horizontal middle must seek to half the song, within a
        // fiftieth of the duration. For a duration of 120 000 that means 60 000 give or take 2
        // 400.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 1, 0));
        idle();
        assertEquals(MusicUtils.getDuration() / 2, MusicUtils.getPosition(), MusicUtils.getDuration() / 50);
    }

    @Test
    public void volumeButtonsMoveTheMusicStream() throws InterruptedException {
        playAllAndShow();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_volume).getVisibility());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.volume_seek_bar);
        int before = bar.getProgress();
        click(R.id.img_volume_down);
        // Volume down lowers the bar by a tenth of its max, using integer division, and never goes
        // below zero. With a max of 100, 50 becomes 40; with a max of 15, the step is 1.
        assertEquals(Math.max(0, before - bar.getMax() / 10), bar.getProgress());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The stream volume must equal progress over max times the stream's max, truncated. For
        // example, 40 of 100 with a stream max of 15 gives 6.
        assertEquals((int) ((float) bar.getProgress() / bar.getMax() * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void swipingTheArtPlaysTheNextSongAndDoubleTapMarksItFavourite() throws InterruptedException {
        playAllAndShow();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.songimage);
        // The pager holds one page per queued song.
        assertEquals(3, pager.getAdapter().getCount());
        pager.beginFakeDrag();
        // A leftward drag of 70 percent of the width passes the halfway point, so once the pager
        // is drawn it settles on the next page and the next song plays.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        settle();
        assertEquals(1, MusicUtils.getQueuePosition());
        // With double_tap left at its default, a double tap on the art marks the playing song as a
        // favourite.
        activity.onArtDoubleTap();
        idle();
        assertTrue(MusicUtils.isFavorite());
    }

    @Test
    public void lyricsShowTheTagOrSayThereAreNone() throws Exception {
        playAllAndShow();
        // The fixture's files start with no lyrics tag, so the panel shows the no-lyrics message.
        playerMenu(R.string.show_embedded_lyrics);
        waitFor(() -> activity.findViewById(R.id.lyrics_scroll).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_embedded_lyrics_found), text(R.id.lyrics));
        // Writes a lyrics tag into the playing file on disk. Hiding and showing again must then
        // read the new tag.
        AudioFile file = AudioFileIO.read(new File(MusicUtils.getPath()));
        file.getTag().setField(FieldKey.LYRICS, "la la la");
        file.commit();
        playerMenu(R.string.hide_embedded_lyrics);
        playerMenu(R.string.show_embedded_lyrics);
        waitFor(() -> "la la la".equals(text(R.id.lyrics)));
        assertEquals("la la la", text(R.id.lyrics));
        // While lyrics are shown, the queue view is invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.playqueue_not_empty).getVisibility());
    }

    @Test
    public void doubleTapSetToRatingShowsAndStoresTheRating() throws InterruptedException {
        playAllAndShow();
        // Stored after launch: with double_tap at 1, a double tap shows the rating row instead of
        // marking a favourite.
        Preferences.getInstance(activity).putInt("double_tap", 1);
        activity.onArtDoubleTap();
        waitFor(() -> activity.findViewById(R.id.ll_song_rating).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_song_rating).getVisibility());
        // Calls the rating listener directly with 4 stars, flagged as coming from the user, and
        // the service must then report 4.
        activity.onRatingChanged(null, 4f, true);
        assertEquals(4f, MusicUtils.getCurrentRating(), 0f);
    }

    @Test
    public void queueRowsPlayMoveAndSwipeAway() throws InterruptedException {
        playAllAndShow();
        // Clicking a row plays that song in place, moving the position to 2 without changing the
        // queue.
        activity.playQueueList.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(2, MusicUtils.getQueuePosition());
        long first = MusicUtils.getQueue()[0];
        // Moving item 0 to 2 shifts the other two up, so the first song's id ends up last.
        activity.queueAdapter.onMoveItem(0, 2);
        idle();
        assertEquals(first, MusicUtils.getQueue()[2]);
        // A left swipe on row 0 returns an action, and performing it removes the song, taking the
        // queue from 3 to 2.
        activity.queueAdapter.onSwipeItem(activity.playQueueList.findViewHolderForAdapterPosition(0), 0,
                SwipeableItemConstants.RESULT_SWIPED_LEFT).performAction();
        idle();
        assertEquals(2, MusicUtils.getQueueSize());
    }

    @Test
    public void playerMenuFavouritesAndClearsTheQueue() throws InterruptedException {
        playAllAndShow();
        playerMenu(R.string.menu_add_to_favourite);
        assertTrue(MusicUtils.isFavorite());
        playerMenu(R.string.clear_queue);
        // Clearing shows a toast and empties the queue, and once drawn the panel is hidden.
        assertEquals(activity.getString(R.string.queue_cleared_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MusicUtils.getQueueSize());
        settle();
        assertTrue(activity.slidingPanel.isPanelHidden());
    }

    @Test
    public void sleepTimerStartsShowsTimeLeftAndStops() throws InterruptedException {
        playAllAndShow();
        playerMenu(R.string.sleep_timer);
        MaterialDialog start = latestDialog();
        ((EditText) start.getCustomView().findViewById(R.id.time)).setText("30");
        start.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(MusicUtils.isSleepTimerActive());
        assertEquals(30, Preferences.getInstance(activity).getInt("sleep_timer", 0));
        assertEquals(activity.getString(R.string.sleep_timer_set, "30"), ShadowToast.getTextOfLatestToast());
        playerMenu(R.string.sleep_timer);
        MaterialDialog stop = latestDialog();
        // While the timer runs, the menu opens a stop dialog titled with the minutes left. Its
        // positive button cancels the timer.
        assertEquals(activity.getString(R.string.minutes_left, 30), stop.getTitleView().getText().toString());
        stop.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertFalse(MusicUtils.isSleepTimerActive());
    }
}
