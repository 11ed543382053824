/*
 * Shows Song rows in a RecyclerView from a list that can be filtered, selected and shrunk. The
 * constructor reads preferences, the current song id and the theme flags once, and picks the row
 * layout. onBindViewHolder writes title, duration and artist, bolds the current track, colours the
 * row by selection and theme, wires the options button and loads artwork when enabled. getFilter
 * copies the shown list into originalTracks on its first run and searches that copy. The removal
 * methods keep tracks, and where it exists originalTracks, in step. Selection is kept on each
 * Song.
 */
package us.zalmenix.tubeplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.turingtechnologies.materialscrollbar.d;

import java.util.ArrayList;
import java.util.List;

import us.music.listeners.TrackClickListener;
import us.music.model.Song;
import us.music.utils.AppUtils;
import us.music.util.ArtUtils;
import us.music.utils.Preferences;
import us.music.util.SwipeHelper;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

/**
 * Song list with bolding of the current track, selection flags kept on the Song objects, a title
 * or artist filter and optional artwork loading.
 */
public final class SongAdapter extends RecyclerView.Adapter implements Filterable, d {

    /**
     * The list that positions index. Filtering and setTracks replace it, and removal and clearing
     * change it in place.
     */
    private List<Song> tracks;
    // full list kept as the source for filtering
    private List<Song> originalTracks;
    /**
     * Package-visible so TrackHolder and the bind code can call it; bind calls it without a null
     * check.
     */
    TrackClickListener trackListener;

    /**
     * Passed to ArtUtils with each song to derive the artwork key; refreshPreferences updates it.
     */
    private boolean showArt = false;
    private boolean artworkLoadingEnabled = false;
    /**
     * Compared with each song's id at bind time to choose the bold typeface.
     */
    private long currentTrackId;

    /**
     * Read once in the constructor and used at bind time for unselected rows.
     */
    private boolean transparentTheme = false;

    private ArtworkManager imageLoader;
    private int layoutResId;

    /**
     * Resolved once from resources so each bind does not look up the colour again.
     */
    private int lightColor;
    private int darkColor;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        // The transparent-theme flag is read at each holder creation, so holders made after a
        // theme switch follow the new setting.
        return new TrackHolder(v, ThemeUtils.isTransparentTheme());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TrackHolder trackHolder = (TrackHolder) holder;
        // Positions map straight to tracks, with no header offset.
        final Song track = getTrack(position);
        trackHolder.title.setText(track.getTitle());
        trackHolder.duration.setText(track.getDuration());

        // The current track shows in bold. currentTrackId changes only through the refresh
        // methods, not by itself when playback moves on.
        if (currentTrackId == track.getId()) {
            trackHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            trackHolder.title.setTypeface(Typeface.DEFAULT);
        }

        trackHolder.subtitle.setText(track.getArtist());

        // Selection lives on the Song, so it survives filtering and view recycling.
        if (track.isSelected()) {
            trackHolder.background.setBackgroundColor(ContextCompat.getColor(trackHolder.background.getContext(), R.color.transparent_little));
        } else {
            // On the transparent theme, unselected rows stay clear and
            // show the theme background.
            if (transparentTheme) {
                trackHolder.background.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // Every branch sets a colour, so a recycled row never keeps an old selection
                // colour.
                trackHolder.background.setBackgroundColor(ThemeManager.getInstance().dark ? darkColor : lightColor);
            }
        }

        // A new listener is set at every bind, so a recycled row never keeps the previous song.
        trackHolder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The song is captured at bind time, but the position is read when the click
                // happens.
                trackListener.onOptionsClick(v, track, trackHolder.getAdapterPosition());
            }
        });

        // The key depends on showArt as well as the track.
        String artPath = ArtUtils.getSongArtworkKey(showArt, track);
        // When artwork loading is off, nothing is loaded and a recycled row keeps the image it
        // had.
        if (artworkLoadingEnabled) {
            imageLoader.loadArtwork(trackHolder.albumArt, artPath, track.getTitle());
        }
    }

    public SongAdapter(AppCompatActivity context, List<Song> tracks, TrackClickListener listener){
        this.tracks = tracks;
        this.trackListener = listener;
        // Only this constructor sets the artwork flag, so refreshPreferences leaves it unchanged.
        artworkLoadingEnabled = Preferences.getInstance(context).isArtworkLoadingEnabled();
        showArt = Preferences.getInstance(context).isArtworkOptionEnabled();
        // Captured once. Call refreshCurrentTrackId or refreshPreferences to follow playback.
        currentTrackId = MusicUtils.getCurrentSongId();
        imageLoader = ArtworkManager.getInstance(context);
        // This is the flag bind checks. Holders read the theme again when each one is created.
        transparentTheme = ThemeUtils.isTransparentTheme();

        // A "song_layout" of 0 picks list rows, and any other value picks cards. The transparent
        // theme uses the dark layouts too.
        if (Preferences.getInstance(context).getInt("song_layout", 0) == 0) {
            if (ThemeManager.getInstance().dark || ThemeUtils.isTransparentTheme()) {
                layoutResId = R.layout.track_list_item_dark;
            } else {
                layoutResId = R.layout.track_list_item;
            }
        } else {
            if (ThemeManager.getInstance().dark || ThemeUtils.isTransparentTheme()) {
                layoutResId = R.layout.card_list_item_dark;
            } else {
                layoutResId = R.layout.card_list_item;
            }
        }

        // White and black row backgrounds for the light and dark themes, used at bind for
        // unselected rows.
        lightColor = ContextCompat.getColor(context, R.color.material_white);
        darkColor = ContextCompat.getColor(context, R.color.material_black);
    }

    /**
     * This is the id captured at the last refresh or at construction, not read live from playback.
     */
    public long getCurrentTrackId() {
        return currentTrackId;
    }

    /**
     * Updates showArt and the current id together, then rebinds every row so the bold row and the
     * artwork keys follow.
     */
    public void refreshPreferences(Context context) {
        showArt = Preferences.getInstance(context).isArtworkOptionEnabled();
        currentTrackId = MusicUtils.getCurrentSongId();
        notifyDataSetChanged();
    }

    public void refreshCurrentTrackId() {
        // Updates the id without notifying, so rows show the change only when next bound.
        currentTrackId = MusicUtils.getCurrentSongId();
    }

    /**
     * Forwards to the shared artwork manager, which other adapters also use.
     */
    public void pauseImages() {
        imageLoader.pauseLoading();
    }

    public void resumeImages() {
        imageLoader.resumeLoading();
    }

    /**
     * Does not notify and does not touch originalTracks, so callers must refresh the view
     * themselves.
     */
    public void setTracks(List<Song> tracks){
        this.tracks = tracks;
    }

    /**
     * Marks only the songs in the current, possibly filtered, list.
     */
    public void selectAll() {
        for (Song track : tracks) {
            track.setSelected(true);
        }

        notifyDataSetChanged();
    }

    /**
     * Row holder; an inner class so its click handlers can reach trackListener.
     */
    public final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView duration;
        TextView subtitle;
        ImageView albumArt;
        ImageButton optionButton;
        View background;

        /**
         * Finds the row's child views by id once, so bind does not search for them again.
         */
        public TrackHolder(View view, boolean trans) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.line_one);
            this.duration = (TextView) view.findViewById(R.id.time);
            this.subtitle = (TextView) view.findViewById(R.id.line_two);
            this.albumArt = (ImageView) view.findViewById(R.id.albumart);
            this.optionButton = (ImageButton) view.findViewById(R.id.optionbutton);
            this.background = view.findViewById(R.id.text_background);

            // Clears the row's outer background, while bind colours the inner text background
            // separately.
            if (trans) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            view.setOnClickListener(this);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener runs first. The press counts as handled only if the listener
                    // returns true and the holder still has a position (-1 means removed).
                    return trackListener != null &&
                            trackListener.onItemLongClick(getLayoutPosition()) &&
                            getAdapterPosition() != RecyclerView.NO_POSITION;
                }
            });

            // The option button gets translucent white on the dark theme and translucent black
            // otherwise, so it contrasts with the row.
            int backgroundColor = ContextCompat.getColor(view.getContext(),
                    ThemeManager.getInstance().dark ? R.color.transparent_white : R.color.transparent_black);

            // The tint is set once per holder, so a later theme change reaches only holders
            // created afterwards.
            SwipeHelper.tint(optionButton, AppUtils.toColorStateList(backgroundColor));
        }

        @Override
        public void onClick(View v) {
            // -1 means the row was removed or is not yet laid out, so such clicks are dropped.
            if (trackListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                trackListener.onItemClick(getAdapterPosition());
            }
        }
    }

    @Override
    public Character a(int position) {
        // Returns the first character of the title, or 'U' when the title is null or empty.
        String title = getTrack(position).getTitle();
        return TextUtils.isEmpty(title) ? 'U' : Character.valueOf(title.charAt(0));
    }

    /**
     * Empties the list in place. After an empty query this list is the snapshot, so the filter
     * source is emptied too.
     */
    public void clearTracks() {
        tracks.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The song's own id, so a row keeps its id when filtering moves it.
        return tracks.get(position).getId();
    }

    public Song getTrack(int i) {
        return tracks.get(i);
    }

    public void removeTrack(Song song){
        // Also removes the song from the filter source so it does not come back when the query is
        // cleared.
        if (originalTracks != null)
            originalTracks.remove(song);

        // Removes by equality, using Song.equals, and redraws every row.
        tracks.remove(song);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After an empty query this is originalTracks itself, so later changes to tracks
                // also change the snapshot.
                tracks = (List<Song>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A new list on each run, so a result published earlier stays as it was.
                List<Song> filteredArrList = new ArrayList<>();

                // The snapshot is taken on the first run only. Tracks set later through setTracks
                // are not searched.
                if (originalTracks == null) {
                    // Copies the list shown at the first search. Songs removed before then are
                    // left out of it.
                    originalTracks = new ArrayList<>(tracks);
                }

                // An empty query publishes the snapshot itself. Removals and clearTracks then
                // change the filter source as well.
                if (constraint == null || constraint.length() == 0) {
                    results.count = originalTracks.size();
                    results.values = originalTracks;
                } else {
                    // For example "Bohemian" becomes "bohemian" and matches a title containing
                    // that word in any case.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalTracks.size(); i++) {
                        Song data = originalTracks.get(i);
                        if (data.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())
                                || data.getArtist().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredArrList.add(data);
                        }
                    }

                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
            }
        };
    }

    public List<Song> getTracks(){
        return tracks;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, while most other methods assume tracks is not null.
        return (tracks == null) ? 0 : tracks.size();
    }

    /**
     * The argument is a list position, not a song id. Only this row is notified, so the removal
     * can animate.
     */
    public void removeTrackAt(int position) {
        // A position past the end removes nothing from the list.
        if (tracks != null && tracks.size() > position) {
            tracks.remove(position);
        }

        // Notifies only this position and does not touch originalTracks, unlike removeTrack.
        notifyItemRemoved(position);
    }

    public int countSelected() {
        // Counts only the current, possibly filtered, list. A null list counts 0.
        int result = 0;

        if (tracks != null) {
            for (Song track : tracks) {
                if (track.isSelected()) {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Clears selection only on the songs in the current list, then redraws every row.
     */
    public void deselectAll() {
        for (Song track : tracks) {
            track.setSelected(false);
        }

        notifyDataSetChanged();
    }
}
