/*
 * Binds search results of several kinds into one RecyclerView. getItemViewType sends String and
 * Playlist2 items to view type 1, which inflates the section-header layout, and everything else to
 * type 2, which inflates the light or dark row layout chosen once in the constructor. On each
 * bind, the item's runtime type decides which views are filled, artwork goes through the
 * ArtworkManager, and the upper-cased query from setHighlightQuery goes to the highlighter. A new
 * query therefore shows only in rows bound after it is set.
 */
package us.zalmenix.tubeplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import us.music.adapter.BaseListAdapter;
import us.music.model.Album;
import us.music.model.Artist;
import us.music.model.Playlist2;
import us.music.model.Song;
import us.music.util.ArtUtils;
import us.music.utils.AppUtils;
import us.music.utils.QueueUtils;
import us.music.util.SwipeHelper;
import us.music.utils.ThemeManager;
import us.music.viewholder.BaseViewHolder;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.utils.ThemeUtils;
import us.zalmenix.tubeplayer.text.TextHighlighter;

/**
 * Rows are a mixed list: String section titles, Song, Artist, Album and Playlist2. Each row type
 * is bound from its own fields, and the query text is highlighted in the first line.
 */
public final class SearchResultsAdapter extends BaseListAdapter {

	private final ArtworkManager artworkLoader;
	private final TextHighlighter highlighter;
	/**
	 * Query upper-cased in the default locale, or null when no query is set; read on every bind.
	 */
	private char[] upperQuery;
	/**
	 * Row layout fixed in the constructor from the theme flags at that moment; a later theme
	 * change does not alter it.
	 */
	private int layoutRes;

	@Override
    protected final RecyclerView.ViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        // Any view type other than 1 falls back to the row layout, just as type 2 does.
        int layout = layoutRes;
        switch (viewType) {
            case 1:
                layout = R.layout.search_section_header;
                break;

            case 2:
                layout = layoutRes;
                break;
        }

        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), listener);
    }

    @Override
    protected final void bindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        // The item's runtime type picks the branch. Artist is tested before Album, and an item of
        // any other type leaves the recycled views unchanged.
        final Object item = getItem(position);
        final ArtworkManager artwork = artworkLoader;
        final TextHighlighter highlight = highlighter;
        final char[] query = upperQuery;

        if (item instanceof Song) {
            final Song song = (Song) item;
            itemHolder.albumArt.setScaleType(ImageView.ScaleType.FIT_XY);
            itemHolder.lineOne.setText(song.getTitle());
            // The listener is set on every bind, replacing the one left over from the item this
            // recycled view held before.
            itemHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // As in the album branches, a click with no listener or a -1 position is dropped.
                    if (itemHolder.listener != null && itemHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The clicked button is passed as the view, and the position is read at
                        // click time, not at bind time.
                        itemHolder.listener.onItemClick(view, itemHolder.getAdapterPosition());
                    }
                }
            });
            itemHolder.lineTwo.setText(song.getArtist());
            artwork.loadArtwork(itemHolder.albumArt, ArtUtils.getSongArtworkKey(false, song), song.getTitle());
            itemHolder.time.setText(song.getDuration());
            highlight.highlight(itemHolder.lineOne, song.getTitle(), query);
        } else if (item instanceof Artist) {
            final Artist album = (Artist) item;
            // Artist art is centre-cropped, while song and album art is stretched to fit.
            itemHolder.albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            itemHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (itemHolder.listener != null && itemHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        itemHolder.listener.onItemClick(view, itemHolder.getAdapterPosition());
                    }
                }
            });
            itemHolder.lineOne.setText(album.getName());
            // The Artist's album count goes to line two and its song count to the time slot, each
            // as a plural string.
            itemHolder.lineTwo.setText(QueueUtils.formatCount(itemHolder.lineTwo.getContext(), R.plurals.Nalbums, album.getAlbumCount()));
            itemHolder.time.setText(QueueUtils.formatCount(itemHolder.time.getContext(), R.plurals.Nsongs, album.getSongCount()));
            artwork.loadArtwork(itemHolder.albumArt, ArtUtils.getArtistArt(album), album.getName());
            highlight.highlight(itemHolder.lineOne, album.getName(), query);
        } else if (item instanceof Album) {
            final Album album = (Album) item;
            itemHolder.albumArt.setScaleType(ImageView.ScaleType.FIT_XY);
            itemHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if ((itemHolder.listener != null) && (itemHolder.getAdapterPosition() != RecyclerView.NO_POSITION)) {
                        itemHolder.listener.onItemClick(view, itemHolder.getAdapterPosition());
                    }
                }
            });
            itemHolder.lineOne.setText(album.getTitle());
            itemHolder.lineTwo.setText(album.getArtist());
            // Cleared so that a recycled row does not keep a song duration.
            itemHolder.time.setText("");
            artwork.loadArtwork(itemHolder.albumArt, ArtUtils.getAlbumArt(album), album.getTitle());
            highlight.highlight(itemHolder.lineOne, album.getTitle(), query);
        } else if (item instanceof Playlist2) {
            final Playlist2 playlist = (Playlist2) item;
            // Playlist2 rows use the section-header layout (view type 1), so only lineOne is
            // filled.
            itemHolder.lineOne.setText(playlist.getName());
            highlight.highlight(itemHolder.lineOne, playlist.getName(), query);
        } else if (item instanceof String) {
            final String section = (String) item;
            // Section titles get no highlight.
            itemHolder.lineOne.setText(section);
        }
    }

	public SearchResultsAdapter(final Context context, final List<Object> items,
			final BaseViewHolder.ItemClickListener listener) {
		super(items, listener);

		// Either dark flag selects the dark row layout.
		if (ThemeManager.getInstance().dark || ThemeUtils.isDarkTheme()) {
			layoutRes = R.layout.search_list_item_dark;
		} else {
			layoutRes = R.layout.search_list_item_light;
		}

		artworkLoader = ArtworkManager.getInstance(context);
		highlighter = new TextHighlighter(context);
	}

	public final void setArtworkPaused(final boolean paused) {
		if (artworkLoader != null) {
			// Skipped when the loader is null; otherwise it pauses or resumes loading on the
			// ArtworkManager instance.
			if (paused) {
				artworkLoader.pauseLoading();
			} else {
				artworkLoader.resumeLoading();
			}
		}
	}

	public final void setHighlightQuery(final String query) {
		if (!TextUtils.isEmpty(query)) {
			// Example: "abc" becomes the chars A, B, C; null or "" clears the query instead.
			upperQuery = query.toUpperCase(Locale.getDefault()).toCharArray();
		} else {
			upperQuery = null;
		}
	}

	@Override
	public final int getItemViewType(final int position) {
		// Example: a String or a Playlist2 gives 1; a Song, Artist or Album gives 2.
		if (!(this.items.get(position) instanceof String)) {
			if (!(this.items.get(position) instanceof Playlist2)) {
				return 2;
			}
		}
		return 1;
	}

	protected static final class ItemHolder extends BaseViewHolder<Object, BaseViewHolder.ItemClickListener> {
		public ImageButton optionButton;
		public ImageView albumArt;
		public TextView lineOne;
		public TextView lineTwo;
		public TextView time;

		public ItemHolder(final View view, final BaseViewHolder.ItemClickListener listener) {
			super(view, listener);
		}

		@Override
		protected final void bindViews(final View view) {
			this.optionButton = (ImageButton) view.findViewById(R.id.optionbutton);
			this.albumArt = (ImageView) view.findViewById(R.id.albumart);
			this.lineOne = (TextView) view.findViewById(R.id.line_one);
			this.lineTwo = (TextView) view.findViewById(R.id.line_two);
			this.time = (TextView) view.findViewById(R.id.time);

			if (this.optionButton != null) {
				// Tint for the option button: translucent white when ThemeManager is dark,
				// translucent black otherwise.
				final int color = ContextCompat.getColor(view.getContext(),
						ThemeManager.getInstance().dark ? R.color.transparent_white : R.color.transparent_black);

				SwipeHelper.applyTint(this.optionButton, AppUtils.getColorFilter(color));
			}

			// This check uses ThemeUtils rather than ThemeManager, so it can disagree with the
			// tint choice above.
			if (ThemeUtils.isDarkTheme()) {
				view.findViewById(R.id.text_background).setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
}
