/*
 * Works on the media store's playlist tables through the content resolver. addToPlaylist lists the
 * existing playlists in a dialog and either appends tracks with addTracks or opens the create
 * dialog. The create, rename and delete dialogs write their change only when the user confirms.
 * Every write ends with notifyChanged, a broadcast that tells the playlist screens listening for
 * it to reload.
 */
package us.zalmenix.tubeplayer.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import us.music.utils.DialogUtils;
import us.music.utils.QueueUtils;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;

/**
 * Creates, renames and deletes the media store's playlists and adds tracks to them, through
 * dialogs; each change is announced with notifyChanged.
 */
public final class PlaylistUtils {

    /** Told when a playlist was deleted. */
    public interface Callback {
        /**
         * Runs after the row is deleted and the change broadcast is sent.
         */
        void onDone();
    }

    private PlaylistUtils() {
    }

    /**
     * Asks which playlist the tracks go to; the first entry makes a new playlist for them.
     */
    public static void addToPlaylist(final Activity activity, final long[] ids) {
        // playlistIds and names stay in step, but names has one extra leading entry, so dialog row
        // n (n ≥ 1) is playlist playlistIds[n - 1].
        final List<Long> playlistIds = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        names.add(activity.getString(R.string.new_playlist));
        // Sorted by the media store's default playlist order, which is also the order shown in the
        // dialog.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
        // A null cursor leaves only the new-playlist entry.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                playlistIds.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        DialogUtils.show(activity, new MaterialDialog.Builder(activity)
                .title(R.string.choose_playlist)
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Row 0 is the new-playlist entry; it opens the name dialog with the same
                        // ids, which are added once the playlist exists.
                        if (which == 0) {
                            DialogUtils.show(activity, buildCreatePlaylistDialog(activity, ids, 0));
                        } else {
                            // E.g. which 3 picks playlistIds.get(2), the third playlist returned
                            // by the query.
                            int added = addTracks(activity, ids, playlistIds.get(which - 1));
                            ToastUtils.show(activity, activity.getString(R.string.tracks_added_to_playlist, added,
                                    text), Toast.LENGTH_SHORT);
                            // Sent after the insert, so listeners read the new member count.
                            notifyChanged(activity);
                        }
                    }
                })
                .build());
    }

    public static void addToPlaylist(Activity activity, long songId) {
        addToPlaylist(activity, new long[]{songId});
    }

    public static void addAlbumToPlaylist(Activity activity, long albumId) {
        // The album's song ids come from QueueUtils and then go through the same dialog.
        addToPlaylist(activity, QueueUtils.getSongIdsForAlbum(activity, albumId));
    }

    /**
     * Appends the tracks to the playlist's end, in the given order; returns how many were added.
     */
    public static int addTracks(Context context, long[] ids, long playlistId) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Starts at 0, which is what an empty playlist or a null cursor leaves.
        int order = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Scans every member for the highest PLAY_ORDER; e.g. orders 0, 1 and 4 give order
                // 5, so three new tracks get 5, 6 and 7 and land after all existing members even
                // when there are gaps.
                order = Math.max(order, cursor.getInt(0) + 1);
            }
            cursor.close();
        }
        // One ContentValues per id, duplicates included; bulkInsert writes them in one call and
        // returns how many it inserted.
        final ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order + i);
        }
        return resolver.bulkInsert(uri, values);
    }

    /**
     * Tells the playlist lists (Main1.UPDATE_PLAYLIST_INTENT) that names, members or counts changed.
     */
    public static void notifyChanged(Context context) {
        // Only sends a broadcast; nothing is reloaded here.
        context.sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_INTENT"));
    }

    /**
     * Asks for a name and makes a new playlist holding ids (none when null). The third argument
     * is not used.
     */
    public static MaterialDialog buildCreatePlaylistDialog(final Activity activity, final long[] ids, int unused) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.new_playlist)
                .input(activity.getString(R.string.playlist_name), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final ContentValues values = new ContentValues();
                        // The text is trimmed before it becomes the name, and the input passed
                        // false does not accept an empty entry.
                        values.put(MediaStore.Audio.Playlists.NAME, input.toString().trim());
                        // The new row's id is parsed from the returned uri; with a null uri or
                        // null ids, no tracks are added.
                        final Uri uri = activity.getContentResolver().insert(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        if (uri != null && ids != null) {
                            addTracks(activity, ids, ContentUris.parseId(uri));
                        }
                        ToastUtils.show(activity, activity.getString(R.string.playlist_created, input), Toast.LENGTH_SHORT);
                        notifyChanged(activity);
                    }
                })
                .positiveText(R.string.create)
                .negativeText(R.string.cancel)
                .build();
    }

    /**
     * Asks for the playlist's new name.
     */
    public static MaterialDialog buildPlaylistDialog(final Activity activity, final long id, String name) {
        // Prefilled with the current name; on confirm the row is updated by its id, with no
        // selection.
        return new MaterialDialog.Builder(activity)
                .title(R.string.rename)
                .input(activity.getString(R.string.playlist_name), name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.NAME, input.toString().trim());
                        activity.getContentResolver().update(ContentUris.withAppendedId(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id), values, null, null);
                        // Sent even when the update matched no row.
                        notifyChanged(activity);
                    }
                })
                .positiveText(R.string.rename)
                .negativeText(R.string.cancel)
                .build();
    }

    /**
     * Asks before the playlist goes (its tracks stay on the device); callback, if any, is told after.
     */
    public static MaterialDialog buildDeletePlaylistDialog(final Activity activity, final long id, final String name,
            final Callback callback) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.confirm_delete)
                .content(activity.getString(R.string.delete_playlist_summary, name))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Deleting by the appended id needs no selection. notifyChanged follows
                        // and the callback runs last, so it runs after listeners have been told.
                        activity.getContentResolver().delete(ContentUris.withAppendedId(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id), null, null);
                        notifyChanged(activity);
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                })
                .build();
    }
}
