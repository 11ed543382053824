/*
 * Writes silent MP3 files tagged through jaudiotagger into a root folder, then lets MediaProvider
 * scan that root and registers each indexed song's duration with ShadowMediaPlayer. song() writes
 * to the current folder, which into() can move to a sub-folder of the root, while index() always
 * scans the whole root. The provider is created on the first index() and kept, so file(), id() and
 * provider() work only after index() has run. A second index() rescans with the same provider, so
 * files already indexed keep their _id and new files are added.
 */
package us.zalmenix.tubeplayer.testing;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The device's music for tests: a folder of small tagged MP3 files (silent MPEG-2 layer III frames,
 * 36 ms each, tags written with jaudiotagger), indexed by the media-store stand-in MediaProvider
 * (authority "media"), each file's duration given to ShadowMediaPlayer as the device's player would find it.
 * <pre>
 * MediaFixture media = MediaFixture.in(temporaryFolder.newFolder())
 *         .song("Title", "Artist", "Album", "Rock", 185_000)                   // duration in ms
 *         .into("Other folder")                                               // later songs go to a sub-folder
 *         .song("Two", "Artist", "Album", "Album Artist", "Jazz", 2001, 2, 60_000)
 *         .index();                    // registers the provider, indexes the folder, feeds MediaPlayer's shadow
 * long id = media.id("Title");         // the song's MediaStore _id (after index())
 * File file = media.file("Title");     // its file (a null artist, album or genre leaves that tag out)
 * MediaProvider provider = media.provider();
 * MediaFixture.index(dir);             // the same for a folder that is already there (the start's -Dmusic.dir)
 * </pre>
 * Index before launching the activity under test. Durations round up to whole frames (36 ms), so a
 * whole-second duration shows as chosen; calling index() again picks up songs added later.
 */
public final class MediaFixture {
    private final File root;
    /**
     * Target folder for the next song(); it starts as the root.
     */
    private File folder;
    /**
     * Null until index() runs; file() and id() throw a NullPointerException before then.
     */
    private MediaProvider provider;

    private MediaFixture(File root) {
        this.root = folder = root;
    }

    public static MediaFixture in(File dir) {
        return new MediaFixture(dir);
    }

    /** Later songs are written into this sub-folder of the root. */
    public MediaFixture into(String subfolder) {
        // Always relative to the root, never to the current folder, so two calls give sibling
        // folders.
        folder = new File(root, subfolder);
        folder.mkdirs();
        return this;
    }

    public MediaFixture song(String title, String artist, String album, String genre, int durationMs) {
        // No album artist, and year and track 0, which leaves those tags unset.
        return song(title, artist, album, null, genre, 0, 0, durationMs);
    }

    public MediaFixture song(String title, String artist, String album, String albumArtist, String genre,
                             int year, int track, int durationMs) {
        // Characters other than word characters, spaces and hyphens become underscores, so "AC/DC"
        // is written as AC_DC.mp3; two titles that map to the same name overwrite one file.
        File file = new File(folder, title.replaceAll("[^\\w -]", "_") + ".mp3");
        byte[] frame = new byte[36];   // MPEG-2 layer III, 8 kbit/s, 16 kHz, mono: 576 samples, 36 ms
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF3;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xC0;
        // The provider sets the same jaudiotagger option in its onCreate, so files are written and
        // read with one setting.
        TagOptionSingleton.getInstance().setAndroid(true);
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                // Frame count rounds up, for example 185000 ms gives 185035 / 36 = 5139 frames, or
                // 185004 ms of audio; a duration of 0 writes no frames.
                for (int i = 0; i < (durationMs + 35) / 36; i++) {
                    out.write(frame);
                }
            }
            // The tag is added after the frames exist, by reading the file back and committing a
            // created tag.
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            // Null entries are skipped, so a missing artist or album reaches the provider with no
            // tag, and the provider then falls back to the unknown-artist string or the folder's
            // name.
            String[] values = {title, artist, album, albumArtist, genre, year > 0 ? "" + year : null,
                    track > 0 ? "" + track : null};
            FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.ALBUM_ARTIST,
                    FieldKey.GENRE, FieldKey.YEAR, FieldKey.TRACK};
            for (int i = 0; i < keys.length; i++) {
                if (values[i] != null) {
                    tag.setField(keys[i], values[i]);
                }
            }
            audio.commit();
        } catch (Exception e) {
            // Checked jaudiotagger and IO failures are wrapped so the builder chain needs no
            // throws clause.
            throw new RuntimeException(e);
        }
        return this;
    }

    /** Registers the provider (once), indexes the root folder and feeds MediaPlayer's shadow. */
    public MediaFixture index() {
        // Registered once per fixture; later calls reuse it, so ids from an earlier index() stay
        // valid.
        if (provider == null) {
            provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        }
        index(provider, root);
        return this;
    }

    /** For a folder already there: registers the provider, indexes dir, feeds MediaPlayer's shadow. */
    public static MediaProvider index(File dir) {
        // Registers a new provider on every call.
        return index(Robolectric.setupContentProvider(MediaProvider.class, "media"), dir);
    }

    private static MediaProvider index(MediaProvider provider, File dir) {
        provider.scan(dir);
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = provider.query(media, new String[]{"_id", "_data", "duration"}, null, null, null)) {
            while (cursor.moveToNext()) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(cursor.getInt(2), 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cursor.getString(1)), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                        ContentUris.withAppendedId(media, cursor.getLong(0))), info);
            }
        }
        return provider;
    }

    /**
     * Null when no song has this title; with duplicate titles the first row found wins.
     */
    public File file(String title) {
        try (Cursor cursor = provider.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "title = ?", new String[]{title}, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    public long id(String title) {
        try (Cursor cursor = provider.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "title = ?", new String[]{title}, null)) {
            // -1 when no song has this title.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    public MediaProvider provider() {
        return provider;
    }
}
