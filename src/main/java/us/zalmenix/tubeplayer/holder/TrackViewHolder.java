/*
 * Binds one song row and routes its touches. Whole-row taps and long presses go to the
 * constructor's listener as adapter positions, and the options button goes to the listener passed
 * to bind, with the song and its position. Each bind resets the title weight, the background and
 * the options listener, since the holder is reused across songs.
 */
package us.zalmenix.tubeplayer.holder;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import us.music.listeners.TrackClickListener;
import us.music.model.Song;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;

/**
 * One track below a list header: title, artist, duration, artwork and an options button. A tap or
 * long press reports the adapter position to the listener; a selected track gets a tinted
 * background.
 */
public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

    private final TextView title;
    private final TextView artist;
    private final TextView duration;
    private final ImageView albumArt;
    private final ImageButton optionButton;
    private final View background;
    /**
     * Read from the layout at construction, so a tinted row can be restored when it is rebound to
     * an unselected song.
     */
    private final Drawable defaultBackground;
    private final TrackClickListener listener;

    public TrackViewHolder(View view, TrackClickListener listener) {
        super(view);
        this.listener = listener;
        title = (TextView) view.findViewById(R.id.line_one);
        artist = (TextView) view.findViewById(R.id.line_two);
        duration = (TextView) view.findViewById(R.id.time);
        albumArt = (ImageView) view.findViewById(R.id.albumart);
        optionButton = (ImageButton) view.findViewById(R.id.optionbutton);
        background = view.findViewById(R.id.text_background);
        defaultBackground = background.getBackground();
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    /**
     * With markCurrent the current song's title is bold. With numbered the title starts with the
     * row's position, which below the header row is the track's number in the list.
     */
    public void bind(final Song song, long currentSongId, boolean markCurrent, boolean numbered,
            ArtworkManager artworkManager, final TrackClickListener trackListener) {
        // E.g. the row at adapter position 3 reads "3. " and the title. The number is read at bind
        // time, so it goes stale if rows move without a rebind.
        title.setText(numbered ? getAdapterPosition() + ". " + song.getTitle() : song.getTitle());
        // Normal weight is set whenever the check fails, so a recycled holder never keeps bold
        // from an earlier song.
        title.setTypeface(markCurrent && song.getId() == currentSongId ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        artist.setText(song.getArtist());
        duration.setText(song.getDuration());
        if (song.isSelected()) {
            background.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent_little));
        } else {
            background.setBackground(defaultBackground);
        }
        artworkManager.loadArtwork(albumArt, song.getArtworkName(), song.getTitle());
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind time, so it reflects moves made
                // since the bind.
                trackListener.onOptionsClick(v, song, getAdapterPosition());
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onItemClick(getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Short-circuits: with no listener or no position it returns false; otherwise the
        // listener's own answer decides whether the press is consumed.
        return listener != null && getAdapterPosition() != RecyclerView.NO_POSITION
                && listener.onItemLongClick(getAdapterPosition());
    }
}
