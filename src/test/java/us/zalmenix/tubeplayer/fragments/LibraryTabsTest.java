/*
 * Tests the library pager on the main screen: its tab set and remembered page, the shuffle button,
 * and the songs list's tap, sort, card view, row menu and multi-select. It also covers the recent
 * tab and the personalized screen opened from the drawer. Each test opens a tab through
 * LibraryTestBase and acts on rows or menus. It then checks the queue and current song in
 * MusicUtils, Preferences, system settings, or the intent recorded for the next activity. Because
 * Robolectric only records started activities, screens such as the equalizer are built by hand
 * from the recorded intent.
 */
package us.zalmenix.tubeplayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.music.utils.Preferences;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.BrowseTrackActivity;
import us.zalmenix.tubeplayer.activities.EditInfoActivity;
import us.zalmenix.tubeplayer.activities.EqualizerActivity;
import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.utils.MusicUtils;

/** J6, J10, J13, J14, J19-J28, J46: the library pager, the song lists and their row actions. */
public class LibraryTabsTest extends LibraryTestBase {

    @Test
    public void oneTabPerLibraryItemAndTheLastOneOrTheStartPageComesBack() throws Exception {
        TabLayout tabs = (TabLayout) pager().getView().findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Playlists", "Recent", "Genres", "Artists", "Albums", "Songs", "Folders"), titles);
        // Selecting Songs, at index 5, before leaving makes it the page the library returns to.
        open("Songs", SongListFragment.class);
        // Drawer item 3 leaves the pager, item 6 records an equalizer intent, and item 2 returns
        // to the library.
        activity.onDrawerItemSelected(3);
        idle();
        // the effects pager's own tab does not become the library's
        activity.onDrawerItemSelected(6);
        // The equalizer is built from the recorded intent and taken through to destroy, so
        // anything it saves on the way out has happened before the library is checked.
        Robolectric.buildActivity(EqualizerActivity.class, nextStarted()).setup().pause().stop().destroy();
        activity.onDrawerItemSelected(2);
        idle();
        // Index 5 is Songs in the title list above.
        assertEquals(5, ((ViewPager) pager().getView().findViewById(R.id.viewpager)).getCurrentItem());

        // a start page set in Display settings opens the next main screen on it
        Preferences.getInstance(activity).putString("default_page", "4");
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        assertEquals(4, ((ViewPager) pager().getView().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void fabShufflesEverySong() {
        pager().getFab().performClick();
        idle();
        List<String> queue = queue();
        // Shuffled order varies, so the queue is sorted before comparing.
        queue.sort(null);
        assertEquals(Arrays.asList("One", "Three", "Two"), queue);
        assertEquals(1, MusicUtils.getShuffleMode());
    }

    @Test
    public void songsPlayFromTheTappedRowSortAndShowAsCards() throws Exception {
        RecyclerView list = list(open("Songs", SongListFragment.class));
        assertEquals(Arrays.asList("One", "Three", "Two"), rows(list));
        // Tapping Two queues the whole list in displayed order and makes Two the current song
        // rather than the top row.
        tap(list, "Two");
        assertEquals(Arrays.asList("One", "Three", "Two"), queue());
        assertEquals(media.id("Two"), MusicUtils.getCurrentSongId());

        menu(R.id.menu_sort_by_za);
        waitFor(() -> rows(list).get(0).equals("Two"));
        assertEquals(Arrays.asList("Two", "Three", "One"), rows(list));
        // The chosen sort is persisted as the media store's title-key column followed by DESC.
        assertEquals(MediaStore.Audio.AudioColumns.TITLE_KEY + " DESC",
                Preferences.getInstance(activity).getString("song_sort_order", null));

        menu(R.id.menu_view_as_cards);
        // rows forces a layout so the card children exist before the check.
        rows(list);
        assertTrue(list.getChildAt(0) instanceof CardView);
    }

    @Test
    public void songMenuPlaysQueuesHidesAndOpensDetails() throws Exception {
        RecyclerView list = list(open("Songs", SongListFragment.class));
        // Play One gives [One], add Two gives [One, Two], and play next Three inserts after the
        // current One, giving One, Three, Two.
        rowMenu(list, "One", R.string.play);
        rowMenu(list, "Two", R.string.add_to_queue);
        rowMenu(list, "Three", R.string.play_next);
        assertEquals(Arrays.asList("One", "Three", "Two"), queue());
        assertEquals(media.id("One"), MusicUtils.getCurrentSongId());

        // Blacklisting removes the row from the list with no wait.
        rowMenu(list, "Two", R.string.add_to_blacklist);
        assertEquals(Arrays.asList("One", "Three"), rows(list));

        rowMenu(list, "One", R.string.details);
        Intent details = nextStarted();
        assertEquals(EditInfoActivity.class.getName(), details.getComponent().getClassName());
        // The default of -1 would fail the comparison if the id extra were absent.
        assertEquals(media.id("One"), details.getLongExtra("id", -1));
    }

    @Test
    public void songMenuSetsTheRingtoneAndSearchesTheWeb() throws Exception {
        RecyclerView list = list(open("Songs", SongListFragment.class));
        // The write-settings app op is allowed first for this uid and package, so the ringtone
        // action can write the system setting.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        rowMenu(list, "Three", R.string.ringtone);
        // The stored ringtone is a uri ending in Three's media id.
        assertTrue(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE)
                .endsWith("/" + media.id("Three")));
        assertEquals(activity.getString(R.string.set_ringtone_success, "Three"), ShadowToast.getTextOfLatestToast());

        rowMenu(list, "Three", R.string.action_search);
        Intent search = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, search.getAction());
        assertEquals("Artist B Album B", search.getStringExtra("query"));
    }

    @Test
    public void selectedSongsAreQueuedTogether() throws Exception {
        RecyclerView list = list(open("Songs", SongListFragment.class));
        longPress(list, "One");
        assertEquals("1 selected", actionMode().getTitle().toString());
        tap(list, "Three");
        assertEquals("2 selected", actionMode().getTitle().toString());
        // Selecting rows only builds the selection; nothing is queued until the action runs.
        assertTrue(MusicUtils.getQueue().length == 0);
        clickAction(R.string.add_to_queue);
        assertEquals(Arrays.asList("One", "Three"), queue());
        assertNull(actionMode());
    }

    @Test
    public void recentTabListsPlayedSongsUntilOneIsRemoved() throws Exception {
        RecyclerView songs = list(open("Songs", SongListFragment.class));
        tap(songs, "Two");
        RecyclerView recent = list(open("Recent", BrowseTracksFragment.class));
        assertEquals(Arrays.asList("Two"), rows(recent));
        rowMenu(recent, "Two", R.string.remove_from_recent);
        // Removal reloads the list later, and once the list is empty the empty view shows the
        // recent-list text.
        waitFor(() -> recent.getAdapter().getItemCount() == 0);
        TextView empty = (TextView) ((View) recent.getParent()).findViewById(R.id.empty);
        assertEquals(activity.getString(R.string.empty_recent), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void recentSelectionPlaysNext() throws Exception {
        RecyclerView songs = list(open("Songs", SongListFragment.class));
        tap(songs, "One");
        // The short sleep keeps the two plays from being recorded at the same moment.
        Thread.sleep(5);
        tap(songs, "Three");
        RecyclerView recent = list(open("Recent", BrowseTracksFragment.class));
        waitFor(() -> rows(recent).size() == 2);
        longPress(recent, "One");
        clickAction(R.string.select_all);
        assertEquals("2 selected", actionMode().getTitle().toString());
        clickAction(R.string.play_next);
        // Tapping Three made the queue One, Three, Two with Three current. Play next inserts the
        // two selected recent songs after Three in recent order (Three, then One), giving One,
        // Three, Three, One, Two.
        assertEquals(Arrays.asList("One", "Three", "Three", "One", "Two"), queue());
    }

    @Test
    public void personalizedListsOpenTheirWholeListPlayAndDropADeletedSong() throws Exception {
        RecyclerView songs = list(open("Songs", SongListFragment.class));
        tap(songs, "Three");
        activity.onDrawerItemSelected(3);
        idle();
        PersonalizedFragment personal = (PersonalizedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView mostPlayed = (RecyclerView) personal.getView().findViewById(R.id.recyclerview_most_played);
        RecyclerView added = (RecyclerView) personal.getView().findViewById(R.id.recyclerview_recently_added);
        waitFor(() -> mostPlayed.getAdapter() != null && added.getAdapter() != null);
        assertEquals(Arrays.asList("Three"), rows(mostPlayed));
        // Recently added holds all three library songs, while most played holds only Three, the
        // one song played.
        assertEquals(3, rows(added).size());

        personal.getView().findViewById(R.id.img_btn_most_played).performClick();
        Intent all = nextStarted();
        assertEquals(BrowseTrackActivity.class.getName(), all.getComponent().getClassName());
        // The whole-list screen is a BrowseTrackActivity whose playlist_id extra is -3.
        assertEquals(-3L, all.getLongExtra("playlist_id", 0));

        tap(added, "One");
        assertEquals(media.id("One"), MusicUtils.getCurrentSongId());
        assertFalse(queue().isEmpty());

        // Deleting Two removes it from recently added after a reload, leaving two rows.
        rowMenu(added, "Two", R.string.delete);
        confirm();
        waitFor(() -> rows(added).size() == 2);
        assertFalse(rows(added).contains("Two"));
    }
}
