/*
 * Shows one artist header followed by Song rows, built on SectionedAdapter, which puts the header
 * at position 0 and the songs after it. Preferences, the theme flags and the current song id are
 * read in the constructor. Only compact mode and the song id are read again, in reloadSettings.
 * Header holders get the artist and both header listeners when they are created. Track holders get
 * the track listener at creation and again at every bind, along with the current song id, the
 * details flag, compact mode and the artwork manager. getFilter snapshots the shown songs into the
 * inherited originalItems on its first run. Each search then matches against that snapshot and
 * replaces items.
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

import us.music.listeners.AlbumClickListener;
import us.music.listeners.TrackClickListener;
import us.music.model.Artist;
import us.music.model.Song;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.holder.ArtistHeaderViewHolder;
import us.zalmenix.tubeplayer.holder.TrackViewHolder;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

/**
 * Sectioned adapter: one artist header followed by Song rows, with search over title or artist.
 */
public final class ArtistTrackAdapter extends SectionedAdapter<RecyclerView.ViewHolder,
        Boolean, Song, Boolean> implements Filterable {

    /**
     * Shared artwork manager passed to every header and track bind. pauseArtwork and resumeArtwork
     * forward to it.
     */
    protected ArtworkManager controller;
    /**
     * Read once in the constructor. reloadSettings does not refresh it.
     */
    protected boolean showDetails = false;

    /**
     * Taken from MusicUtils at construction and in reloadSettings, then passed to every
     * track bind.
     */
    private long currentSongId;

    /**
     * Refreshed by reloadSettings and passed to every track bind.
     */
    private boolean compactMode = false;

    private TrackClickListener trackListener;
    private AlbumClickListener headerListener;
    private View.OnClickListener clickListener;

    /**
     * Kept for building header holders, which take the activity as their first argument.
     */
    private AppCompatActivity activity;
    private Artist headerSong;
    private int sortOrder = 0;
    /**
     * Chosen once in the constructor, so a theme or layout change needs a new adapter.
     */
    private int layoutResId;

    public ArtistTrackAdapter(AppCompatActivity activity, List<Song> songs,
                         Artist headerSong, TrackClickListener trackListener) {
        super();
        // The caller's list becomes items, so clearItems from SectionedAdapter empties the
        // caller's list too.
        this.items = songs;
        this.headerSong = headerSong;
        this.trackListener = trackListener;

        compactMode = Preferences.getInstance(activity).isCompactMode();
        // This is the playing song's id at construction time; it stays fixed until reloadSettings
        // runs.
        currentSongId = MusicUtils.getCurrentSongId();

        this.activity = activity;
        // Taken from ArtworkManager.getInstance, the same call ArtistAlbumAdapter and SongAdapter
        // use.
        controller = ArtworkManager.getInstance(activity);

        // Read once here and handed to every track bind.
        showDetails = Preferences.getInstance(activity).isDetailsEnabled();

        // A stored value of 0 gives plain track rows; any other value gives cards. The dark
        // variant is used if either theme source says dark.
        layoutResId = Preferences.getInstance(activity).getInt("song_layout", 0) == 0 ?
                (ThemeManager.getInstance().dark || ThemeUtils.isDarkTheme() ?
                        R.layout.track_list_item_dark : R.layout.track_list_item) :
                (ThemeManager.getInstance().dark || ThemeUtils.isDarkTheme() ?
                        R.layout.card_list_item_dark : R.layout.card_list_item);
    }

    /**
     * Refreshes compact mode and currentSongId only. The row layout stays as chosen in the
     * constructor.
     */
    public void reloadSettings(Context context) {
        compactMode = Preferences.getInstance(context).isCompactMode();
        currentSongId = MusicUtils.getCurrentSongId();
        notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        // Only the ThemeManager flag decides here, unlike track rows, which also check ThemeUtils.
        final int layout = ThemeManager.getInstance().dark ?
                R.layout.header_dark : R.layout.header_light;
        // headerListener and clickListener are handed over at creation. Setting them after the
        // header holder exists does not reach it.
        return new ArtistHeaderViewHolder(activity, LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false), headerSong, headerListener, clickListener);
    }

    @Override
    protected RecyclerView.ViewHolder createTrackViewHolder(ViewGroup parent) {
        // Track rows get the listener at creation for their own clicks, and bindTrack passes it
        // again.
        return new TrackViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false), trackListener);
    }

    @Override
    protected RecyclerView.ViewHolder createPlaceholderViewHolder() {
        // Built with no inflated view and a new Artist of id 0 rather than headerSong.
        return new ArtistHeaderViewHolder(activity, null, new Artist(0L),
                headerListener, clickListener);
    }

    @Override
    protected void bindHeader(RecyclerView.ViewHolder holder) {
        // headerSong must be non-null here, or the getId call throws.
        ArtistHeaderViewHolder headerHolder = (ArtistHeaderViewHolder) holder;
        headerSong.getId();
        // The header is bound again on each rebind, so a headerSong set by setHeaderSong shows up
        // after the next notify.
        headerHolder.bind(headerSong, controller);
    }

    @Override
    protected void bindTrack(RecyclerView.ViewHolder holder, int position) {
        // getItem subtracts one for the header, so adapter position 1 is the first song.
        Song track = getItem(position);
        ((TrackViewHolder) holder)
                .bind(track, currentSongId, showDetails, compactMode, controller, trackListener);
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from songs, so this serves only item positions of 1 or more.
        return getItem(position).getId();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; all of them share the single originalItems snapshot.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With an empty constraint this becomes the snapshot object itself.
                items = (List<Song>)results.values; // has the filtered values
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                // A new result list on each run, so earlier results stay unchanged.
                List<Song> filteredList = new ArrayList<Song>();

                // Snapshot taken once from the songs displayed at the first search.
                if (originalItems == null) {
                    // saves the original data in originalItems
                    originalItems = new ArrayList<Song>(items);
                }

                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = originalItems.size();
                    results.values = originalItems;
                } else {
                    // For example "Queen" becomes "queen" before the loop compares it with each
                    // lowercased title and artist.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        Song data = originalItems.get(i);
                        // Matches title or artist case-insensitively, e.g. "queen" finds title
                        // "Killer Queen" and artist "Queen".
                        if (data.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                data.getArtist().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(data);
                        }
                    }
                    // An empty match list still counts as a result, and publishing it leaves only
                    // the header row showing.
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }
        };
    }

    /**
     * Does not notify. An existing header shows the new album at its next bind.
     */
    public void setHeaderSong(Artist headerSong) {
        // May be null at this point, but bindHeader then fails at its next run.
        this.headerSong = headerSong;
    }

    public void setSortOrder(int order) {
        sortOrder = order;
    }

    public void setHeaderListener(AlbumClickListener headerListener) {
        // Only header holders created after this call receive the new listener.
        this.headerListener = headerListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        // As with setHeaderListener, only header holders created later receive it.
        this.clickListener = clickListener;
    }
    /**
     * Counts only songs currently shown. A null list gives 0.
     */
    public int countSelected() {
        // Selection state is read from the Song objects, so it holds across filtering.
        int count = 0;
        if (items != null) {
            for (Song item : items) {
                if (item.isSelected()) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * The controller may be null, so it is checked before pausing or resuming.
     */
    public void pauseArtwork() {
        // Pausing and resuming act on the shared manager, which other adapters use as well.
        if (controller != null)
            controller.pauseLoading();
    }

    public void resumeArtwork() {
        if (controller != null)
            controller.resumeLoading();
    }
}
