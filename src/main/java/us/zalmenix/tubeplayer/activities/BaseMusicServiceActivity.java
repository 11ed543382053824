/*
 * Base activity that binds to the music playback service and offers the per-song actions shared by
 * the player screens: play, share, edit tags, media search, set as ringtone, browse by artist or
 * album, and delete. initPlayback binds through MusicUtils and keeps the returned token. The
 * service interface arrives later in onServiceConnected and is cleared on disconnect, so
 * musicService stays null until the connection completes. onDestroy unbinds with that token. Most
 * song actions build an Intent or a MaterialDialog from the Song's fields and hand it to
 * IntentUtils.launch or DialogUtils.show.
 */
package us.zalmenix.tubeplayer.activities;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

import us.music.model.Song;
import us.music.utils.DialogUtils;
import us.music.utils.QueueUtils;
import us.music.utils.ToastUtils;
import us.music.utils.VersionUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.service.IMusicService;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public class BaseMusicServiceActivity extends BaseMusicActivity implements ServiceConnection {

    /**
     * Remote interface to the playback service; null before the first connection and again after a
     * disconnect, so callers have to check it before use.
     */
    protected IMusicService musicService;
    /**
     * Token returned by bindToService and needed to unbind; null means this activity is not
     * currently bound, either never bound or already released in onDestroy.
     */
    protected MusicUtils.ServiceToken playbackHandle;

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        // Turns the raw binder into the AIDL interface, which is either the local object or a
        // proxy depending on where the service runs.
        musicService = IMusicService.Stub.asInterface(iBinder);
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        musicService = null;
    }

    public void initPlayback() {
        // Passes this activity as both the context and the ServiceConnection, along with its
        // launch Intent; each call stores a new token over the previous one.
        playbackHandle = MusicUtils.bindToService(this, this, this.getIntent());
    }

    public void ensurePlayback() {
        // Binds at most once while a token is held; onDestroy clears the token after unbinding.
        if (playbackHandle == null) {
            initPlayback();
        }
    }

    public static void playTrack(Song song) {
        // Plays a one-song queue, passing zero for both the action and the position arguments.
        MusicUtils.playTracks(QueueUtils.fromSong(song), 0, 0);
    }

    public static void playTrackAt(Song song, int position, int action) {
        // The parameters reach playAll in reverse order: action goes second and position third.
        MusicUtils.playTracks(QueueUtils.fromSong(song), action, position);
    }

    public final void shareTrack(Song song) {
        String trackName = song.getTitle(), artistName = song.getArtist(), filePath = song.getPath();
        // The file path is only used by the file-sharing option of the dialog.
        showShareDialog(trackName, artistName, filePath);
    }

    public final void showShareDialog(final String title, final String artist, final String filePath) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.share)
                .items(R.array.share_options)
                .itemsCallback(new MaterialDialog.ListCallback() {

                    @Override
                    public final void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The index points into R.array.share_options: 0 shares a text
                        // description, 1 shares the audio file itself, and any other index does
                        // nothing.
                        switch (which) {
                            case 0:
                                // Builds text such as "Name : Yesterday", a newline, "Artist: The
                                // Beatles", a newline, then the listening_via link string filled
                                // with the app name and the package name.
                                String shareString = String.format("Name : %s", title)
                                        + "\n" + String.format("Artist: %s", artist)
                                        + "\n"
                                        + getString(R.string.listening_via_music_player_link,
                                        getString(R.string.app_name), getPackageName());
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                                // Wrapped in a chooser so the user picks the target app; the
                                // no_app_found string resource is passed along for the case where
                                // no app can take it.
                                IntentUtils.launch(BaseMusicServiceActivity.this,
                                        Intent.createChooser(shareIntent, getString(R.string.share_via)), R.string
                                                .no_app_found);
                                break;
                            case 1:
                                Intent fileShareIntent = new Intent(Intent.ACTION_SEND);
                                fileShareIntent.setType("audio/*");
                                fileShareIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("file://" + filePath));
                                IntentUtils.launch(BaseMusicServiceActivity.this,
                                        Intent.createChooser(fileShareIntent,
                                                getString(R.string.share_via)),
                                        R.string.no_app_found);
                                break;
                        }
                    }
                }).build();
        DialogUtils.show(BaseMusicServiceActivity.this, dialog);
    }


    public final void editTrackInfo(Song song) {
        Intent intent = new Intent(this, EditInfoActivity.class);
        // The editor receives only the song id, under the "id" key.
        intent.putExtra("id", song.getId());
        IntentUtils.launch(this, intent, R.string.no_app_found);
    }

    public final void searchMedia(Song song) {
        final Intent intent = new Intent();
        intent.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
        final String title = song.getTitle();
        // The free-text query joins artist and album with one space, so "Queen" and "Jazz" give
        // "Queen Jazz"; the title travels separately in EXTRA_MEDIA_TITLE and in the chooser
        // heading.
        final String query = song.getArtist() + " " + song.getAlbum();
        intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, song.getTitle());
        intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, song.getArtist());
        intent.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, song.getAlbum());
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");

        final String mediaSearch = getString(R.string.mediasearch, title);
        intent.putExtra(SearchManager.QUERY, query);
        IntentUtils.launch(this, Intent.createChooser(intent, mediaSearch), R.string.no_app_found);
    }

    @TargetApi(23)
    public final void setAsRingtone(AppCompatActivity activity, Song song) {
        // On Android 6.0 and later, writing the system ringtone needs the write-settings grant.
        // Without it, this call only opens the grant screen for this package and shows a hint, so
        // the user has to repeat the action after granting.
        if (VersionUtils.isAtLeastM() && !Settings.System.canWrite(activity)) {
            final String packageName = activity.getPackageName();

            if (VersionUtils.isAtLeastM()) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + packageName)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ToastUtils.show(activity, R.string.grant_write_setting_msg, Toast.LENGTH_LONG);
        } else {
            long id = song.getId();
            ContentResolver contentResolver = activity.getContentResolver();
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            try {
                ContentValues values = new ContentValues(2);
                // The row is flagged as both a ringtone and an alarm before it becomes the default
                // ringtone.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                values.put(MediaStore.Audio.Media.IS_ALARM, "1");
                contentResolver.update(uri, values, null, null);
                // Stores the content URI string, not the file path, as the default ringtone.
                Settings.System.putString(contentResolver, Settings.System.RINGTONE, uri.toString());
                ToastUtils.show(this, (String.format(getResources().getString(R.string.set_ringtone_success), song.getTitle())),
                        Toast.LENGTH_LONG);
            } catch (UnsupportedOperationException | IllegalArgumentException ex) {
                ToastUtils.show(this, (R.string.error_setting_as_ringtone), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Callback when the user wants to browse the artist for this song
     */
    public final void browseArtist(Song song) {
        browseArtistAlbums(song.getArtistId(), song.getArtist());
    }

    /**
     * @param artistId   The artist to show
     * @param artistName The artist name
     */
    public final void browseArtistAlbums(long artistId, String artistName) {
        final Intent intent = new Intent(this, BrowseAlbumActivity.class);
        // The receiving activity reads the artist under the "artist_id" and "artist" keys, so both
        // sides have to use the same keys.
        intent.putExtra("artist_id", artistId);
        intent.putExtra("artist", artistName);
        IntentUtils.launch(this, intent, R.string.no_app_found);

    }

    /**
     * Callback when the user wants to browse for the album of this song
     */
    public final void browseAlbum(Song song) {
        browseAlbumTracks(song.getAlbumId(), song.getAlbum(), song.getArtist());
    }

    /**
     * @param albumId    The album to show
     * @param albumName  The album name
     * @param artistName The artist name
     */
    public final void browseAlbumTracks(long albumId, String albumName, String artistName) {
        final Intent intent = new Intent(this, BrowseTrackActivity.class);
        // Keys "album_id", "album" and "artist" have to match what BrowseTrackActivity reads.
        intent.putExtra("album_id", albumId);
        intent.putExtra("album", albumName);
        intent.putExtra("artist", artistName);
        IntentUtils.launch(this, intent, R.string.no_app_found);

    }

    public final void confirmDelete(Song song) {
        MaterialDialog confirmDelete = new MaterialDialog.Builder(this)
                .title(R.string.confirm_delete)
                .content(String.format(Locale.getDefault(),
                        getResources().getString(R.string.delete_summary), song.getTitle()))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only the positive button deletes, and it does so through MusicUtils with
                        // a one-element id array.
                        long[] ids = {song.getId()};
                        MusicUtils.deleteTracks(BaseMusicServiceActivity.this, ids);
                    }
                }).build();
        DialogUtils.show(BaseMusicServiceActivity.this, confirmDelete);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the activity never bound; afterwards the token is cleared so the activity
        // no longer counts as bound.
        if (playbackHandle != null) {
            MusicUtils.unbindFromService(playbackHandle);
            playbackHandle = null;
        }
    }
}
