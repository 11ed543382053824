/*
 * Lists songs, optionally under a playlist header, on top of SectionedAdapter, which asks this
 * class for header, track and placeholder holders and binds them through bindHeader and bindTrack.
 * The track row layout is chosen once from the song_layout preference and the theme. Each row is
 * bound with the current song id, the number and indicator flags, the shared artwork loader and
 * the click listener. refreshPreferences updates the id and the number flag and rebinds
 * everything. A Filter searches title and artist against a snapshot kept in originalItems and
 * swaps the result into items.
 */
package us.zalmenix.tubeplayer.adapter;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import us.music.listeners.TrackClickListener;
import us.music.model.Playlist;
import us.music.model.Song;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.holder.HeaderViewHolder;
import us.zalmenix.tubeplayer.holder.TrackViewHolder;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

public final class TrackAdapter extends SectionedAdapter<RecyclerView.ViewHolder, Boolean, Song, Boolean> implements Filterable {

    protected boolean showPlayingIndicator = false;
    private boolean showNumbers = false;
    private long currentSongId;
    protected ArtworkManager artworkLoader;

    private int layoutResId;
    private Playlist playlist;

    private TrackClickListener trackClickListener;
    private View.OnClickListener headerClickListener;
    private long playlistId;

    public TrackAdapter(final AppCompatActivity context, List<Song> dataset, Playlist playlist, long id, TrackClickListener listener) {
        super();
        items = dataset;
        trackClickListener = listener;
        this.playlist = playlist;
        playlistId = id;

        showNumbers = Preferences.getInstance(context).isShowNumbers();
        currentSongId = MusicUtils.getCurrentSongId();
        artworkLoader = ArtworkManager.getInstance(context);
        showPlayingIndicator = Preferences.getInstance(context).isPlayingIndicatorEnabled();

        // A song_layout of 0 selects the plain track row and any other value the card row; a dark
        // theme or a tablet picks the dark variant of either, e.g. value 1 on a tablet with a
        // light theme gives card_list_item_dark.
        int layoutMode =  Preferences.getInstance(context).getInt("song_layout", 0);
        if(layoutMode == 0) {
            if(ThemeManager.getInstance().dark || ThemeUtils.isTablet()) {
                layoutResId = R.layout.track_list_item_dark;
            } else {
                layoutResId = R.layout.track_list_item;
            }
        } else {
            if(ThemeManager.getInstance().dark || ThemeUtils.isTablet()) {
                layoutResId = R.layout.card_list_item_dark;
            } else {
                layoutResId = R.layout.card_list_item;
            }
        }
    }

    /**
     * Call after the playing song or the number preference changes; the indicator flag and the row
     * layout keep the values set in the constructor.
     */
    public void refreshPreferences(Context c) {
        showNumbers = Preferences.getInstance(c).isShowNumbers();
        currentSongId = MusicUtils.getCurrentSongId();
        notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        final View itemView;
        if(ThemeManager.getInstance().dark) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_dark, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_light, parent, false);
        }
        // The header keeps whichever listener is in headerClickListener when it is created.
        return new HeaderViewHolder(itemView, headerClickListener);
    }

    @Override
    protected RecyclerView.ViewHolder createTrackViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new TrackViewHolder(itemView, trackClickListener);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    protected RecyclerView.ViewHolder createPlaceholderViewHolder() {
        return new HeaderViewHolder(null, headerClickListener);
    }

    @Override
    protected void bindHeader(RecyclerView.ViewHolder holder) {
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        // The header shows the playlist and id given to the constructor.
        viewHolder.bind(playlist, artworkLoader, playlistId);
    }

    @Override
    protected void bindTrack(RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder viewHolder = (TrackViewHolder) holder;

        // Every row gets the same current-song id and flags; the song comes from getItem for this
        // position.
        viewHolder.bind(getItem(position), currentSongId, showPlayingIndicator, showNumbers, artworkLoader, trackClickListener);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Song> filteredList = new ArrayList<Song>();
                // Store our original list
                if (originalItems == null) {
                    // The first filter pass copies items; every later constraint is matched
                    // against that copy.
                    originalItems = new ArrayList<Song>(items);
                }
                if (constraint != null && constraint.length() != 0) {
                    // Case-insensitive substring match on title or artist, e.g. "ROCK" matches the
                    // artist "The Rockers".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        Song song = originalItems.get(i);
                        if (song.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()) || song.getArtist().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(song);
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                } else {
                    // A null or empty constraint returns the snapshot, restoring the full list.
                    results.count = originalItems.size();
                    results.values = originalItems;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // items now refers to the filtered list, which countSelected, getItemId and the
                // bind methods then read.
                items = (List<Song>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public int countSelected() {
        int selected = 0;
        if (items != null) {
            for (Song song : items) {
                if (song.isSelected()) {
                    selected++;
                }
            }
        }
        return selected;
    }

    public void pauseArtwork() {
        // Both artwork methods skip the call when no loader is set.
        if (artworkLoader != null) {
            artworkLoader.pauseLoading();
        }
    }

    public void resumeArtwork() {
        if (artworkLoader != null) {
            artworkLoader.resumeLoading();
        }
    }

    /**
     * Only header holders created after this call receive the listener, because it is passed in
     * when the holder is built.
     */
    public void setHeaderClickListener(View.OnClickListener listener) {
        headerClickListener = listener;
    }
}
