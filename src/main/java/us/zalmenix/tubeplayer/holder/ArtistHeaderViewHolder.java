/*
 * Shows an artist's header row: artwork, the name and one line that joins the album and song
 * counts. With no view given, the holder wraps a bare View, so every lookup finds nothing and bind
 * leaves the row empty. Taps on the row go to the click listener.
 */
package us.zalmenix.tubeplayer.holder;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import us.music.listeners.AlbumClickListener;
import us.music.model.Artist;
import us.music.util.ArtUtils;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;

/**
 * The header above an artist's tracks: artwork, name and album and song counts. Given no view, it
 * stands in with an empty one. A tap on it goes to the click listener.
 */
public final class ArtistHeaderViewHolder extends RecyclerView.ViewHolder {

    private final ImageView albumArt;
    private final TextView name;
    private final TextView details;

    public ArtistHeaderViewHolder(AppCompatActivity activity, View view, Artist header, AlbumClickListener headerListener,
            View.OnClickListener clickListener) {
        // A bare View has no children, so each findViewById below returns null.
        super(view != null ? view : new View(activity));
        albumArt = (ImageView) itemView.findViewById(R.id.albumart);
        name = (TextView) itemView.findViewById(R.id.line_one);
        details = (TextView) itemView.findViewById(R.id.line_two);
        itemView.setOnClickListener(clickListener);
    }

    public void bind(Artist artist, ArtworkManager artworkManager) {
        // name is null only when the row has no such child, as with the empty view; then nothing
        // is bound.
        if (name != null) {
            name.setText(artist.getName());
            // E.g. 3 albums and 40 songs give each plural string for its count, joined by a comma
            // and a space.
            details.setText(QueueUtils.formatCount(itemView.getContext(), R.plurals.Nalbums, artist.getAlbumCount())
                    + ", " + QueueUtils.formatCount(itemView.getContext(), R.plurals.Nsongs, artist.getSongCount()));
            artworkManager.loadArtwork(albumArt, ArtUtils.getArtistArt(artist), artist.getName());
        }
    }
}
