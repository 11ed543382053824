/*
 * Robolectric tests that index a small tagged music tree through MediaFixture and read it back the
 * way the app does. They use its Loaders, the QueueUtils queries, the play and favourites
 * database, the equalizer preset store and the Picasso artwork handlers. Every test gets a fresh
 * temporary root from setUp. Sort orders, exclusions and the blacklist are written to Preferences
 * before a load, because the loaders read them then. The load helper stands in for a
 * LoaderManager, and the small helpers turn results into space-joined strings so each expectation
 * is one comparison.
 */
package us.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.music.artwork.AlbumArtRequestHandler;
import us.music.artwork.ArtistArtRequestHandler;
import us.music.artwork.FolderArtRequestHandler;
import us.music.artwork.SongArtRequestHandler;
import us.music.database.MusicDatabase;
import us.music.loader.PlaylistTracksLoader;
import us.music.loaders.AlbumLoader;
import us.music.loaders.ArtistLoader;
import us.music.loaders.FavoritesLoader;
import us.music.loaders.FolderLoader;
import us.music.loaders.MostPlayedLoader;
import us.music.loaders.PlaylistLoader;
import us.music.loaders.RecentlyPlayedLoader;
import us.music.loaders.SongLoader;
import us.music.model.Album;
import us.music.model.Artist;
import us.music.model.Playlist;
import us.music.model.Playlist2;
import us.music.model.Song;
import us.music.tasks.SearchLoader;
import us.music.util.ArtUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.drawing.IndexedList;
import us.zalmenix.tubeplayer.loader.IntArrayLoader;
import us.zalmenix.tubeplayer.loader.StringArrayLoader;
import us.zalmenix.tubeplayer.loader.EffectsLoader;
import us.zalmenix.tubeplayer.notification.PresetDatabase;
import us.zalmenix.tubeplayer.testing.MediaFixture;

/**
 * The library as the tabs load it, on five tagged files: Ant, Bee, Cow, Eel in the root folder and
 * Dog in its sub-folder Abc.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test indexes
     * its own copy of the files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private MediaFixture media;
    private File root;

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder();
        // The expectations bear out the arguments as title, artist, album, then a fourth value,
        // genre, year, track and duration in ms. For example, Ant is track 2 and Bee track 1 on
        // Alpha, so the album plays Bee before Ant. into("Abc") places later songs in the
        // sub-folder, and index() registers them so they can be queried.
        media = MediaFixture.in(root)
                .song("Ant", "Cid", "Alpha", "Various", "Rock", 2003, 2, 61_000)
                .song("Bee", "Ann", "Alpha", "Various", "Pop", 2001, 1, 185_000)
                .song("Cow", "Dan", "Beta", null, "Rock", 2005, 1, 120_000)
                .song("Eel", "Ann", "Delta", null, "Jazz", 2007, 1, 30_000)
                .into("Abc")
                .song("Dog", "Bob", "Gamma", null, "Rock", 1999, 1, 2_000)
                .index();
    }

    /** Runs the loader as a LoaderManager does and returns what it delivers. */
    @SuppressWarnings("unchecked")
    private static <T> T load(Loader<T> loader) throws InterruptedException {
        // The result slot starts out holding the loader itself, a value no delivery can equal, so
        // even a null result counts as delivered.
        final Object[] result = {loader};
        Loader.OnLoadCompleteListener<T> listener = (l, data) -> result[0] = data;
        loader.registerListener(0, listener);
        loader.startLoading();
        // Polls up to 1000 times at 5 ms, about five seconds in all, so background loading can
        // finish and the delivery posted to the main looper runs.
        for (int i = 0; i < 1000 && result[0] == loader; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        loader.unregisterListener(listener);
        // Unregistering and resetting ends this run, so the same loader instance can be started
        // again, as the playlist test does with one SongLoader.
        loader.reset();
        assertTrue("loader delivered", result[0] != loader);
        return (T) result[0];
    }

    private static String titles(List<Song> songs) {
        StringBuilder text = new StringBuilder();
        for (Song song : songs) {
            // A separator goes only between titles, so an empty list gives an empty string.
            text.append(text.length() > 0 ? " " : "").append(song.getTitle());
        }
        return text.toString();
    }

    private String titles(long[] ids) {
        return titles(QueueUtils.getSongs(context, ids, null));
    }

    private String songs(String sortOrder, boolean byArtist) throws InterruptedException {
        // The order must be stored before the loader runs, since SongLoader takes it from
        // Preferences. With every filter null it returns all five songs.
        Preferences.getInstance(context).putString("song_sort_order", sortOrder);
        List<String> values = new ArrayList<>();
        for (Song song : load(new SongLoader(context, null, null, null, null, null, null))) {
            values.add(byArtist ? song.getArtist() : song.getTitle());
        }
        return String.join(" ", values);
    }

    private String albums(String sortOrder) throws InterruptedException {
        Preferences.getInstance(context).putString("album_sort_order", sortOrder);
        List<String> names = new ArrayList<>();
        for (Album album : load(new AlbumLoader(context, null, null))) {
            names.add(album.getTitle());
        }
        return String.join(" ", names);
    }

    private String artists(String sortOrder) throws InterruptedException {
        Preferences.getInstance(context).putString("artist_sort_order", sortOrder);
        List<String> names = new ArrayList<>();
        for (Artist artist : load(new ArtistLoader(context))) {
            // Name, album count and song count run together, so Ann22 means two albums and two
            // songs.
            names.add(artist.getName() + artist.getAlbumCount() + artist.getSongCount());
        }
        return String.join(" ", names);
    }

    private long genreId(String name) {
        // Matches the genre by exact name and returns the first row's id; the helper assumes the
        // genre exists.
        try (Cursor cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "name = ?", new String[]{name}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void songsAlbumsAndArtistsFollowTheSortSettings() throws Exception {
        assertEquals("Ant Bee Cow Dog Eel", songs(MediaStore.Audio.Media.DEFAULT_SORT_ORDER, false));
        assertEquals("Eel Dog Cow Bee Ant", songs("title_key DESC", false));
        // Sorting by artist puts Ann's two songs first, with the tie between them in no asserted
        // order.
        assertEquals("Ann Ann Bob Cid Dan", songs("artist", true));
        assertEquals("Dan Cid Bob Ann Ann", songs("artist DESC", true));
        // By length: Bee 185 s, Cow 120 s, Ant 61 s, Eel 30 s, Dog 2 s.
        assertEquals("Bee Cow Ant Eel Dog", songs("duration DESC", false));
        assertEquals("Eel Cow Ant Bee Dog", songs("year DESC", false));
        // Sorting by path puts root/Abc/Dog.mp3 before root/Ant.mp3, because "Abc/" sorts ahead of
        // "Ant." at 'b' versus 'n'.
        assertEquals("Dog Ant Bee Cow Eel", songs("_data", false));
        // 30 000 ms is formatted as minutes and seconds, 0:30.
        assertEquals("0:30", QueueUtils.getSong(context, media.id("Eel")).getDuration());

        assertEquals("Alpha Beta Delta Gamma", albums(MediaStore.Audio.Albums.ALBUM_KEY));
        assertEquals("Gamma Delta Beta Alpha", albums("album_key DESC"));
        // Album rows sort by their artist value: Ann for Delta, Bob for Gamma, Dan for Beta, then
        // Various for Alpha.
        assertEquals("Delta Gamma Beta Alpha", albums("artist"));
        // minyear is an album's earliest year, so Alpha ranks by 2001 rather than 2003: Delta
        // 2007, Beta 2005, Alpha 2001, Gamma 1999.
        assertEquals("Delta Beta Alpha Gamma", albums("minyear DESC"));
        // Only Alpha has two songs and the others tie at one, so only the first place is asserted.
        assertTrue(albums("numsongs DESC").startsWith("Alpha "));

        assertEquals("Ann22 Bob11 Cid11 Dan11", artists("artist_key"));
        assertEquals("Dan11 Cid11 Bob11 Ann22", artists("artist_key DESC"));
        // Only Ann has two albums, so again only the first place is fixed.
        assertTrue(artists("number_of_albums DESC").startsWith("Ann22 "));
    }

    @Test
    public void albumArtistAndGenreSongsPlayInTheirOrder() {
        List<Album> albums = QueueUtils.getAlbums(context, "album = ?", new String[]{"Alpha"}, null);
        assertEquals("Bee Ant", titles(QueueUtils.getSongIdsForAlbum(context, albums.get(0).getId())));
        long ann = QueueUtils.getSong(context, media.id("Bee")).getArtistId();
        // Ann's artist id is taken from her song Bee; her songs are Bee and Eel.
        assertEquals("Bee Eel", titles(QueueUtils.getSongIdsForArtist(context, ann)));
        assertEquals("Ant Cow Dog", titles(QueueUtils.getSongsForGenre(context, genreId("Rock"))));

        // the action modes play what is selected, album after album
        List<Album> all = QueueUtils.getAlbums(context, null, null, "album_key DESC");
        all.get(0).setSelected(true);
        all.get(3).setSelected(true);
        // Under album_key DESC, index 0 is Gamma and index 3 is Alpha, so the selection yields
        // Gamma's Dog, then Alpha's Bee and Ant.
        assertEquals("Dog Bee Ant", titles(QueueUtils.getSongIdsForAlbums(context, all)));
        List<Song> songs = QueueUtils.getSongs(context, null, null, "title_key");
        songs.get(4).setSelected(true);
        // Sorted by title key, index 4 is Eel, the only selected song.
        assertArrayEquals(new long[]{media.id("Eel")}, QueueUtils.getSelectedTrackIds(context, songs));
    }

    @Test
    public void folderListsSubFoldersSongsAndOtherFiles() throws Exception {
        new FileOutputStream(new File(root, "notes.txt")).close();
        // A text file and a dot-folder are added beside the songs; the expected rows show the
        // dot-folder left out.
        new File(root, ".hidden").mkdir();
        StringBuilder rows = new StringBuilder();
        for (Playlist entry : load(new FolderLoader(context, root.getPath()))) {
            rows.append(entry.getName()).append(':').append(entry.getType()).append(entry.getSongCount()).append(' ');
        }
        // Each row is name:type followed by the count: Abc:01 is type 0 holding one song, each mp3
        // is type 1 with count 1, and notes.txt is type 2 with count 0.
        assertEquals("Abc:01 Ant.mp3:11 Bee.mp3:11 Cow.mp3:11 Eel.mp3:11 notes.txt:20 ", rows.toString());
        // Folder song ids include the sub-folder, with Abc/Dog first, the same path order as the
        // _data sort.
        assertEquals("Dog Ant Bee Cow Eel", titles(QueueUtils.getFolderSongIds(context, root.getPath())));
        assertEquals(1, QueueUtils.countFolderAudio(context, media.file("Ant").getPath()));
        // Given a file path, the count is 1 for an indexed audio file and 0 for the text file.
        assertEquals(0, QueueUtils.countFolderAudio(context, new File(root, "notes.txt").getPath()));
    }

    @Test
    public void playlistIsCreatedFilledMovedShrunkAndRenamed() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "Road");
        // The new playlist's id is the last path segment of the uri that insert returns.
        long id = Long.parseLong(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values)
                .getLastPathSegment());
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        String[] titles = {"Ant", "Cow", "Dog"};
        for (int i = 0; i < titles.length; i++) {
            values = new ContentValues();
            values.put("audio_id", media.id(titles[i]));
            // play_order values 0, 1 and 2 set Ant, Cow, Dog as the starting order.
            values.put("play_order", i);
            resolver.insert(members, values);
        }
        SongLoader playlist = new SongLoader(context, null, null, id, null, null, null);
        assertEquals("Ant Cow Dog", titles(load(playlist)));

        // Moving item 0 to position 2 puts Ant behind Cow and Dog.
        MediaStore.Audio.Playlists.Members.moveItem(resolver, id, 0, 2);
        assertEquals("Cow Dog Ant", titles(load(playlist)));
        resolver.delete(members, "audio_id=" + media.id("Dog"), null);
        assertEquals("Cow Ant", titles(load(playlist)));
        // Once a playlist sort order is stored, it takes the place of play order: by title, Ant
        // comes before Cow.
        Preferences.getInstance(context).putString("playlist_song_sort_order", "title_key");
        assertEquals("Ant Cow", titles(load(playlist)));

        values = new ContentValues();
        values.put("name", "Trip");
        resolver.update(ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id), values, null, null);
        List<Playlist2> playlists = load(new PlaylistLoader(context, false));
        assertEquals(4, playlists.size());
        // The renamed playlist sits at index 3, after the three entries ahead of it, the first of
        // which has id -2.
        assertEquals(-2, playlists.get(0).getId());
        assertEquals("Trip", playlists.get(3).getName());
        assertEquals(2, playlists.get(3).getSongCount());

        List<String> chosen = new ArrayList<>();
        for (Song song : load(new PlaylistTracksLoader(context, id))) {
            if (song.isSelected()) {
                chosen.add(song.getTitle());
            }
        }
        // The selected flags pick out exactly the two songs still in the playlist.
        assertEquals(Arrays.asList("Ant", "Cow"), chosen);
    }

    @Test
    public void playsAndFavouritesFeedTheirLists() throws Exception {
        MusicDatabase database = MusicDatabase.getInstance(context);
        for (String title : new String[]{"Cow", "Ant", "Dog", "Cow", "Dog", "Cow"}) {
            // The plays are Cow 3, Dog 2 and Ant 1, with Cow played last, then Dog, then Ant.
            database.addPlay(media.id(title));
            // The 2 ms sleep keeps the play times distinct, so the recency order is well defined.
            Thread.sleep(2);
        }
        // A limit of 2 keeps the two most played songs, Cow (3) and Dog (2).
        assertEquals("Cow Dog", titles(load(new MostPlayedLoader(context, 2))));
        Preferences.getInstance(context).putString("song_sort_order", "title_key DESC");
        // The song sort preference reorders those same two by title, descending.
        assertEquals("Dog Cow", titles(load(new MostPlayedLoader(context, 2))));
        // A limit of 0 returns every recent song, newest first; 2 keeps the two latest.
        assertEquals("Cow Dog Ant", titles(load(new RecentlyPlayedLoader(context, 0))));
        assertEquals("Cow Dog", titles(load(new RecentlyPlayedLoader(context, 2))));
        // Playlist id -4 gives the same recent order through QueueUtils.
        assertEquals("Cow Dog Ant", titles(QueueUtils.getPlaylistSongIds(context, -4)));

        // "remove from recent" as BrowseTracksFragment writes it
        ContentValues values = new ContentValues();
        values.put("timeplayed", 0);
        database.getWritableDatabase().update("favourites", values, "songid = ?",
                new String[]{String.valueOf(media.id("Dog"))});
        // With its timeplayed set to 0, Dog no longer appears in the recent list.
        assertEquals("Cow Ant", titles(load(new RecentlyPlayedLoader(context, 0))));

        assertTrue(database.toggleFavorite(media.id("Eel")));
        assertTrue(database.toggleFavorite(media.id("Ant")));
        // toggleFavorite returns the new state: true when a song is added, false when the second
        // toggle removes Ant.
        assertFalse(database.toggleFavorite(media.id("Ant")));
        assertEquals("Eel", titles(load(new FavoritesLoader(context))));
        assertArrayEquals(new long[]{media.id("Eel")}, QueueUtils.getFavoriteSongs(context));
        // All five indexed songs count as last added.
        assertEquals(5, QueueUtils.getLastAddedSongs(context).length);
    }

    @Test
    public void searchFindsTitleArtistAndAlbum() throws Exception {
        // "an" is matched without regard to case across title, artist and album: Ant by its title,
        // Bee and Eel through Ann, and Cow through Dan.
        assertEquals("Ant Bee Cow Eel", titles(load(new SearchLoader(context, "an"))));
        assertEquals("Gamma", QueueUtils.searchAlbums(context, "amm").get(0).getTitle());
        assertEquals("Bob", QueueUtils.searchArtists(context, "bo").get(0).getName());
        assertTrue(QueueUtils.searchPlaylists(context, "x").isEmpty());

        // the library search: a header before each kind found, the song count kept
        IndexedList found = (IndexedList) load(new us.zalmenix.tubeplayer.loader.SearchLoader(context, "ta"));
        StringBuilder rows = new StringBuilder();
        for (Object row : found.list) {
            rows.append(row instanceof Album ? ((Album) row).getTitle() : row instanceof Song ? ((Song) row).getTitle()
                    : row).append(' ');
        }
        // "ta" matches only the albums Beta and Delta, so their songs Cow and Eel appear under the
        // Songs header. Non-model rows are headers, printed through toString.
        assertEquals("Songs Cow Eel Albums Beta Delta ", rows.toString());
        assertEquals(2, found.position);
    }

    @Test
    public void excludedFoldersAndBlacklistedSongsAreLeftOut() throws Exception {
        Preferences.getInstance(context).addExcludedFolder(new File(root, "Abc").getPath(), context);
        // The exclusion hides Dog in Abc and the blacklist hides Ant, so every list below shrinks:
        // Gamma drops out of albums, and Bob and Cid drop out of artists.
        Preferences.addToBlacklist(QueueUtils.getSong(context, media.id("Ant")), context, false);
        assertEquals("Bee Cow Eel", titles(load(new SongLoader(context, null, null, null, null, null, null))));
        assertEquals("Alpha Beta Delta", albums("album_key"));
        assertEquals("Ann22 Dan11", artists("artist_key"));
        // An empty query returns every song still visible.
        assertEquals("Bee Cow Eel", titles(QueueUtils.searchSongs(context, "")));
        StringBuilder names = new StringBuilder();
        for (Playlist entry : load(new FolderLoader(context, root.getPath()))) {
            names.append(entry.getName()).append(entry.getType()).append(' ');
        }
        // The Abc row disappears, and Ant.mp3 is still listed but with type 2, the type the text
        // file had.
        assertEquals("Ant.mp32 Bee.mp31 Cow.mp31 Eel.mp31 ", names.toString());
    }

    @Test
    public void equalizerPresetsLevelsAndEffectsAreKept() throws Exception {
        PresetDatabase presets = PresetDatabase.getInstance(context);
        assertArrayEquals(new int[]{16, 16, 16, 16, 16, 16, 16}, load(new IntArrayLoader(context)));
        // Before anything is inserted, the levels default to seven 16s and the effects to four
        // zeros.
        assertArrayEquals(new int[4], load(new EffectsLoader(context)));
        presets.insertLevels(1, 2, 3, 4, 5, 6, 7);
        presets.updateLevels(7, 6, 5, 4, 3, 2, 1);
        // updateLevels overwrites the inserted levels completely.
        assertArrayEquals(new int[]{7, 6, 5, 4, 3, 2, 1}, load(new IntArrayLoader(context)));
        presets.insertEffects(100, 200, 3, 400);
        presets.updateEffects(10, 20, 2, 40);
        // updateEffects(10, 20, 2, 40) is read back as 20, 2, 10, 40, so the loader's order
        // differs from the argument order.
        assertArrayEquals(new int[]{20, 2, 10, 40}, load(new EffectsLoader(context)));

        presets.addPreset("Rock", 16, 18, 16, 17, 19, 20, 22);
        presets.addPreset("Mine", 1, 1, 1, 1, 1, 1, 1);
        presets.deletePreset("Mine");
        presets.addPreset("Mine", 2, 2, 2, 2, 2, 2, 2);
        assertArrayEquals(new String[]{context.getString(us.zalmenix.tubeplayer.R.string.custom_preset), "Rock", "Mine"},
                load(new StringArrayLoader(context)));
        // The re-added preset keeps the new levels, not the deleted ones.
        assertArrayEquals(new int[]{2, 2, 2, 2, 2, 2, 2}, presets.getPreset("Mine"));
    }

    private Bitmap art(RequestHandler handler, String uri) throws IOException {
        Request request = new Request.Builder(Uri.parse(uri)).build();
        // The handler must claim the uri before load is called; load gets 0 as the network policy.
        assertTrue(handler.canHandleRequest(request));
        return handler.load(request, 0).getBitmap();
    }

    @Test
    public void artworkComesFromTheAlbumArtRowAndTheFolderCover() throws Exception {
        File cover = new File(root, "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // A 4x4 PNG written into root serves as the cover file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Song bee = QueueUtils.getSong(context, media.id("Bee"));
        // as EditInfoActivity saves chosen artwork
        ContentValues values = new ContentValues();
        values.put("album_id", bee.getAlbumId());
        values.put("_data", cover.getPath());
        // The albumart row ties Bee's album id to the cover path.
        resolver.insert(Uri.parse("content://media/external/audio/albumart"), values);

        assertNotNull(art(new SongArtRequestHandler(context), ArtUtils.getSongArtworkKey(true, bee)));
        assertNotNull(art(new AlbumArtRequestHandler(context),
                ArtUtils.getAlbumArtworkKey(bee.getArtworkName(), bee.getAlbum(), bee.getArtist())));
        assertNotNull(art(new ArtistArtRequestHandler(context), ArtUtils.getArtistArtUri(bee.getArtistId(), "Ann")));
        // The folder art uri is root's file uri with its scheme changed to "folder".
        assertNotNull(art(new FolderArtRequestHandler(context), Uri.fromFile(root).buildUpon().scheme("folder")
                .build().toString()));
        try {
            art(new SongArtRequestHandler(context), ArtUtils.getSongArtworkKey(false,
                    QueueUtils.getSong(context, media.id("Cow"))));
            // Cow's album Beta has no albumart row, so the song handler throws IOException.
            fail("a song with no art of its own or its album's");
        } catch (IOException expected) {
        }
    }
}
