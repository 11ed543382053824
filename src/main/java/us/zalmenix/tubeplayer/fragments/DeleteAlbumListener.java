/*
 * Responds to a dialog button press: on the positive button it collects the album's song ids,
 * passes them to MusicUtils.deleteTracks through the fragment's activity, then shows a short toast
 * naming the album; every other button does nothing.
 */
package us.zalmenix.tubeplayer.fragments;

import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;

import us.music.model.Album;
import us.music.utils.DialogUtils;
import us.music.utils.QueueUtils;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.MusicUtils;

final class DeleteAlbumListener implements DialogUtils.ButtonCallback {
    /**
     * Only the fragment's activity is used, as the context for all three calls.
     */
    final AlbumsFragment fragment;
    final Album album;

    DeleteAlbumListener(AlbumsFragment fragment, Album album) {
        this.fragment = fragment;
        this.album = album;
    }

    @Override
    public final void onButtonClick(DialogAction action) {
        switch (action) {
            case POSITIVE:
                final long[] ids = QueueUtils.getSongIdsForAlbum(fragment.activity, album.getId());
                MusicUtils.deleteTracks(fragment.activity, ids);
                ToastUtils.show(fragment.activity,
                        fragment.activity.getString(R.string.delete_tracks_success, album.getTitle()), Toast.LENGTH_SHORT);
                break;
            // Negative, neutral and other actions make no calls.
            default:
                break;
        }
    }
}
