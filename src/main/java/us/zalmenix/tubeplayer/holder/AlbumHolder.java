/*
 * Fills one album, artist or genre row in a RecyclerView and passes its touches on. Each bind
 * overload sets the three text lines and the artwork through the ArtworkManager, and replaces the
 * options button's listener. Album and artist binds share showArtwork, which either loads the
 * artwork plainly or also recolours the text and its background from it. On every bind the holder
 * restores the text background it found at construction, because a reused holder may still show
 * the last item's selection tint. Taps and long presses on the whole row reach the
 * AlbumClickHandler as adapter positions.
 */
package us.zalmenix.tubeplayer.holder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import us.music.listeners.AlbumClickHandler;
import us.music.listeners.AlbumClickListener;
import us.music.listeners.ArtistClickListener;
import us.music.listeners.GenreClickListener;
import us.music.model.Album;
import us.music.model.Artist;
import us.music.model.Genre;
import us.music.util.ArtUtils;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;

/**
 * One album, artist or genre in a list or grid: artwork, name, two lines of details and an options
 * button. A tap or long press goes to the click handler with the position; the options button to
 * the item's listener. Selected items get a tinted text background, and the palette layout styles
 * (2 and 4) colour it from the artwork.
 */
public final class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

    private final ImageView albumArt;
    private final TextView lineOne;
    private final TextView lineTwo;
    private final TextView lineThree;
    private final ImageButton optionButton;
    private final View textBackground;
    /**
     * Read after the transparent override in the constructor, so restoring it gives the row's
     * unselected look in either mode.
     */
    private final Drawable defaultBackground;
    /**
     * May be null; the click callbacks then do nothing, and a long press is not consumed.
     */
    private final AlbumClickHandler clickHandler;

    /**
     * With transparent set, the text background is cleared so the theme background shows through.
     */
    public AlbumHolder(View view, AlbumClickHandler clickHandler, boolean transparent) {
        super(view);
        this.clickHandler = clickHandler;
        albumArt = (ImageView) view.findViewById(R.id.albumart);
        lineOne = (TextView) view.findViewById(R.id.line_one);
        lineTwo = (TextView) view.findViewById(R.id.line_two);
        lineThree = (TextView) view.findViewById(R.id.time);
        optionButton = (ImageButton) view.findViewById(R.id.optionbutton);
        textBackground = view.findViewById(R.id.text_background);
        // Must come before getBackground below, so the cleared background becomes the default that
        // later binds restore.
        if (transparent) {
            textBackground.setBackgroundColor(Color.TRANSPARENT);
        }
        defaultBackground = textBackground.getBackground();
        // The whole row takes taps and long presses; the options button gets its own listener on
        // each bind.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    /**
     * layoutMode is the stored layout style as text, e.g. "2".
     */
    public void bind(Album album, Long currentAlbumId, boolean showPlayingIndicator, String layoutMode,
            ArtworkManager artworkManager, AlbumClickListener listener) {
        // Integer.parseInt throws NumberFormatException on text that is not a whole number; "2"
        // gives style 2.
        bind(album, currentAlbumId, showPlayingIndicator, Integer.parseInt(layoutMode), artworkManager, listener);
    }

    public void bind(final Album album, Long currentAlbumId, boolean showPlayingIndicator, int layoutStyle,
            ArtworkManager artworkManager, final AlbumClickListener listener) {
        lineOne.setText(album.getTitle());
        // Normal weight is set whenever the check fails, which also undoes bold left on a reused
        // holder by an earlier album.
        lineOne.setTypeface(showPlayingIndicator && currentAlbumId == album.getId() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        lineTwo.setText(album.getArtist());
        // Albums have no third line; clearing it keeps an artist's song count from an earlier bind
        // off this row.
        lineThree.setText("");
        showArtwork(artworkManager, ArtUtils.getAlbumArt(album), album.getTitle(), layoutStyle, album.isSelected());
        // A new listener on each bind captures this album, so the menu opens for the item now
        // shown and not for one bound before.
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showItemMenu(v, album);
            }
        });
    }

    public void bind(final Artist artist, ArtworkManager artworkManager, boolean showDetails, int layoutStyle,
            final ArtistClickListener listener) {
        lineOne.setText(artist.getName());
        // With showDetails off both detail lines are blanked, not left as they were. E.g. an
        // artist with 1 album and 12 songs gets each plural form chosen for 1 and for 12.
        lineTwo.setText(showDetails ? QueueUtils.formatCount(itemView.getContext(), R.plurals.Nalbums, artist.getAlbumCount()) : "");
        lineThree.setText(showDetails ? QueueUtils.formatCount(itemView.getContext(), R.plurals.Nsongs, artist.getSongCount()) : "");
        showArtwork(artworkManager, ArtUtils.getArtistArt(artist), artist.getName(), layoutStyle, artist.isSelected());
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOverflowClick(v, artist);
            }
        });
    }

    /**
     * Genres have no artwork of their own: the tile shows the name's first letter.
     */
    public void bind(final Genre genre, ArtworkManager artworkManager, boolean showDetails, int layoutStyle,
            final GenreClickListener listener) {
        lineOne.setText(genre.getName());
        lineTwo.setText("");
        lineThree.setText("");
        // Genres skip showArtwork, so the default background is restored here instead; a genre row
        // is never tinted as selected.
        textBackground.setBackground(defaultBackground);
        albumArt.setImageDrawable(artworkManager.createPlaceholder(genre.getName()));
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOverflowClick(v, genre);
            }
        });
    }

    private void showArtwork(ArtworkManager artworkManager, String path, String name, int layoutStyle, boolean selected) {
        // The background is set first, so the tint is what stays on screen unless the palette path
        // below restyles it.
        if (selected) {
            textBackground.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent_little));
        } else {
            textBackground.setBackground(defaultBackground);
        }
        // E.g. style 4 unselected takes the palette path; style 4 selected, or style 1 either way,
        // takes the plain load, so the palette never covers a selection tint.
        if (!selected && (layoutStyle == 2 || layoutStyle == 4)) {
            artworkManager.loadWithTextColors(albumArt, path, name, lineOne, lineTwo, lineThree, textBackground, true);
        } else {
            artworkManager.loadArtwork(albumArt, path, name);
        }
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition is NO_POSITION while the item is being removed or adapter updates are
        // pending; such taps are dropped.
        if (clickHandler != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
            clickHandler.onItemClick(getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no tap follows it; false leaves the event to
        // the view's default handling.
        if (clickHandler != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
            clickHandler.onItemLongClick(getAdapterPosition());
            return true;
        }
        return false;
    }
}
