/*
 * Fills a playlist header row with the name, a song count from a plural resource and a letter
 * placeholder in place of artwork. Taps go to the listener given at construction.
 */
package us.zalmenix.tubeplayer.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import us.music.model.Playlist;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;

/**
 * The header above a playlist's tracks: its name, its song count and a letter tile. A tap on it
 * goes to the click listener.
 */
public final class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final ImageView albumArt;
    private final TextView name;
    private final TextView details;

    public HeaderViewHolder(View view, View.OnClickListener clickListener) {
        super(view);
        albumArt = (ImageView) view.findViewById(R.id.albumart);
        name = (TextView) view.findViewById(R.id.line_one);
        details = (TextView) view.findViewById(R.id.line_two);
        view.setOnClickListener(clickListener);
    }

    /**
     * The playlist id is kept as the header's tag, for the click listener.
     */
    public void bind(Playlist playlist, ArtworkManager artworkManager, long playlistId) {
        // The tag is boxed to a Long, so a listener reading getTag must cast it to Long.
        itemView.setTag(playlistId);
        name.setText(playlist.getName());
        details.setText(QueueUtils.formatCount(itemView.getContext(), R.plurals.Nsongs, playlist.getSongCount()));
        // Playlists always get the placeholder; no artwork is loaded for them.
        albumArt.setImageDrawable(artworkManager.createPlaceholder(playlist.getName()));
    }
}
