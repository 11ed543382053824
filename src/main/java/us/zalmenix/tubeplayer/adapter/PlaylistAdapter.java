/*
 * Shows Playlist2 rows in a RecyclerView using its own PlaylistViewHolder, with a title, a
 * song-count line and an options button per row. The constructor picks one of four layouts from
 * the "playlist_layout" preference and the dark-theme state. Row clicks report the adapter
 * position to PlaylistClickListener.openPlaylist, while the options button reports the bound
 * Playlist2 to showPlaylistMenu. playlists backs every position lookup. The Filter searches a copy
 * taken on its first run and publishes a new list into playlists.
 */
package us.zalmenix.tubeplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.music.adapter.BaseListAdapter;
import us.music.listeners.PlaylistClickListener;
import us.music.model.Playlist2;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

public final class PlaylistAdapter extends BaseListAdapter implements Filterable {

    private List<Playlist2> playlists;
    private List<Playlist2> originalPlaylists;

    /**
     * Any nonzero stored value selects the card layouts; zero, the default, selects the plain list
     * layouts.
     */
    private boolean cardLayout = true;
    /**
     * Package-private and read at click time, so a null listener just disables both row and menu
     * clicks.
     */
    PlaylistClickListener playlistListener;

    public PlaylistAdapter(Context context, List<Playlist2> playlists,
            PlaylistClickListener listener) {
        this.playlists = playlists;
        this.playlistListener = listener;

        cardLayout = Preferences.getInstance(context).getInt("playlist_layout", 0) != 0;

        if (!cardLayout) {
            // Dark variants are used if either ThemeManager or ThemeUtils reports a dark theme;
            // only one of the two needs to be set.
            layoutResId = ThemeManager.getInstance().dark || ThemeUtils.isDarkTheme() ?
                    R.layout.playlist_list_item_dark : R.layout.playlist_list_item;
        } else {
            layoutResId = ThemeManager.getInstance().dark || ThemeUtils.isDarkTheme() ?
                    R.layout.playlist_card_list_item_dark : R.layout.playlist_card_list_item;
        }
    }

    /**
     * Replaces the reference without notifying; the caller must call notifyDataSetChanged, and
     * originalPlaylists keeps the earlier copy if a filter already ran.
     */
    public void setPlaylists(List<Playlist2> playlists) {
        this.playlists = playlists;
    }

    public List<Playlist2> getPlaylists() {
        return playlists;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
        final Playlist2 playlist = getItem(position);
        viewHolder.titleView.setText(playlist.getName());
        // A negative id hides the count line; INVISIBLE keeps its space so row heights stay equal.
        if (playlist.getId() < 0) {
            viewHolder.subtitleView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.subtitleView.setVisibility(View.VISIBLE);
            // Picks the singular string only for exactly one song: 1 gives "1 " plus
            // R.string.song, while 0 or 5 use R.string.songs.
            String songCount = String.format("%d %s",
                    playlist.getSongCount(),
                    playlist.getSongCount() == 1 ?
                            viewHolder.subtitleView.getContext()
                                    .getString(R.string.song) :
                            viewHolder.subtitleView.getContext()
                                    .getString(R.string.songs)
            );
            viewHolder.subtitleView.setText(songCount);
        }
        // A new listener is set on each bind so it carries the playlist of this bind; the position
        // check drops clicks on a row that has been removed from the adapter.
        viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playlistListener != null
                        && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    viewHolder.getAdapterPosition();
                    playlistListener.showPlaylistMenu(v, playlist);
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return playlists.get(position).getId();
    }

    public Playlist2 getItem(int position) {
        return playlists.get(position);
    }

    @Override
    public int getItemCount() {
        return playlists == null ? 0 : playlists.size();
    }

    /**
     * Clears the list object in place; after an empty-query filter this is originalPlaylists, so
     * the search copy is cleared too.
     */
    public void clearPlaylists() {
        playlists.clear();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and keeps the result list itself instead of copying into
                // the old one.
                playlists = (List<Playlist2>)results.values; // has the filtered values
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
                List<Playlist2> filteredList = new ArrayList<Playlist2>();

                if (originalPlaylists == null) {
                    // saves the original data in originalPlaylists
                    originalPlaylists = new ArrayList<Playlist2>(playlists);
                }

                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = originalPlaylists.size();
                    results.values = originalPlaylists;
                } else {
                    // Case-insensitive contains test: "mix" matches "Road Mix" and "remixes";
                    // playlists with a null name are skipped.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalPlaylists.size(); i++) {
                        Playlist2 playlist = originalPlaylists.get(i);
                        if (playlist.getName() != null && playlist.getName().toLowerCase()
                                .contains(constraint.toString().toLowerCase())) {
                            filteredList.add(playlist);
                        }
                    }
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }
        };
    }

    @Override
    public Character getSectionHeader(int position) {
        // Null or empty names are grouped under 'U', others under their first character as stored.
        String name = getItem(position).getName();
        if (TextUtils.isEmpty(name)) {
            return 'U';
        }
        return name.charAt(0);
    }

    final class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView subtitleView;
        ImageButton optionsButton;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.line_one);
            subtitleView = (TextView) itemView.findViewById(R.id.line_two);
            optionsButton = (ImageButton) itemView.findViewById(R.id.optionbutton);
            // Dark themes drop the item background to transparent so the list's own background
            // shows.
            if (ThemeUtils.isDarkTheme()) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the current adapter position rather than the Playlist2, so it refers to the
            // current contents of playlists, which may be filtered.
            if (playlistListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                playlistListener.openPlaylist(getAdapterPosition());
            }
        }
    }
}
