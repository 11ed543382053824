/*
 * Binds a list of Playlist folder entries to RecyclerView rows. The constructor picks a list or
 * card layout, and a dark or light variant, from a preference and the current theme.
 * onCreateViewHolder inflates that layout into a FolderHolder, and onBindViewHolder fills in the
 * name, path, song count and type-dependent artwork. It sends artwork taps to playback and
 * option-button taps to the menu, while the holder sends row taps to openFolder; all three go
 * through the shared listener. On its first use, filtering copies the current list into
 * originalFolders, and every later filter searches that copy rather than the list on screen.
 */
package us.zalmenix.tubeplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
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

import java.util.ArrayList;
import java.util.List;

import us.music.adapter.BaseListAdapter;
import us.music.listeners.FolderClickListener;
import us.music.model.Playlist;
import us.music.utils.Preferences;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.ThemeUtils;

/**
 * Lists folders as Playlist rows and filters them by name. getSectionHeader supplies each row's first
 * letter.
 */
public final class FolderAdapter extends BaseListAdapter implements Filterable {
    /**
     * The list on screen: it is replaced by setFolders and by filter results, and changed in place
     * by clearFolders and removeFolder. While it is still the caller's list, those changes also
     * show in the caller's list.
     */
    private List<Playlist> folders;

    /**
     * Package-private so the inner FolderHolder can reach it; only the row click checks it for
     * null.
     */
    FolderClickListener listener;

    // full list kept as the source for filtering
    private List<Playlist> originalFolders;

    private Drawable defaultArtwork;
    private Drawable placeholderArtwork;

    public FolderAdapter(Context context, List<Playlist> folders,  FolderClickListener listener, Drawable placeholderArtwork){
        this.folders = folders;
        this.listener = listener;

        // A folder_layout of 0 selects track-style rows and any other value selects card rows. The
        // layout is fixed for the adapter's lifetime, so a changed preference takes effect only in
        // a new adapter.
        if (Preferences.getInstance(context).getInt("folder_layout", 0) == 0) {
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

        defaultArtwork = ContextCompat.getDrawable(context, R.drawable.default_artwork);
        // MULTIPLY tints the default artwork with the current accent colour.
        defaultArtwork.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY));

        this.placeholderArtwork = placeholderArtwork;
    }

    public void setFolders(List<Playlist> folders){
        this.folders = folders;
    }

    public List<Playlist> getFolders(){
        return folders;
    }

    /**
     * Reloads the default artwork with the accent colour current at this call; nothing is redrawn
     * until rows are bound again.
     */
    public void setArtwork(Context context, Drawable placeholderArtwork) {
        defaultArtwork = ContextCompat.getDrawable(context, R.drawable.default_artwork);
        defaultArtwork.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY));

        this.placeholderArtwork = placeholderArtwork;
    }

    public void clearFolders() {
        folders.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new FolderHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FolderHolder folderHolder = (FolderHolder) holder;
        final Playlist playlist = getFolder(position);
        folderHolder.title.setText(playlist.getName());
        folderHolder.artist.setText(playlist.getPath());
        // A song count of 12 gives "12 " followed by the songs string.
        folderHolder.duration.setText(String.format("%s %s", playlist.getSongCount(), folderHolder.duration.getContext().getString(R.string.songs)));

        // artwork depends on the folder type
        switch (playlist.getType()) {
            // Type 0 uses the placeholder passed in, type 1 the accent-tinted default and type 2 a
            // fixed icon; any other type keeps whatever image the recycled view showed last.
            case 0:
                folderHolder.albumArt.setImageDrawable(placeholderArtwork);
                break;
            case 1:
                folderHolder.albumArt.setImageDrawable(defaultArtwork);
                break;
            case 2:
                folderHolder.albumArt.setImageResource(R.drawable.icon_default);
                break;
        }

        folderHolder.albumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts playback of this folder's path from index 0.
                listener.playFolder(playlist.getPath(), 0);
            }
        });

        folderHolder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so it reflects any moves since
                // binding.
                listener.showFolderMenu(v, playlist, folderHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The id is the folder's type code, so different folders of the same type share an id.
        return folders.get(position).getType();
    }

    public Playlist getFolder(int i) {
        return folders.get(i);
    }


    @Override
    public int getItemCount() {
        return (folders == null) ? 0 : folders.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. With an empty constraint, folders becomes the
                // originalFolders copy itself, so later removals change that copy.
                folders = (List<Playlist>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Playlist> filteredArrList = new ArrayList<>();

                // The copy is taken only once, from whatever folders held at the first filter;
                // performFiltering runs on a worker thread.
                if (originalFolders == null) {
                    originalFolders = new ArrayList<>(folders);
                }

                if (constraint == null || constraint.length() == 0) {
                    results.count = originalFolders.size();
                    results.values = originalFolders;
                } else {
                    // Matching is case-insensitive and by substring, so "mus" matches both "My
                    // Music" and "music".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalFolders.size(); i++) {
                        Playlist folder = originalFolders.get(i);
                        if (folder.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredArrList.add(folder);
                        }
                    }

                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
            }
        };
    }

    public void removeFolder(int position) {
        // A null list, or a position at or past the end, is ignored.
        if (folders != null && folders.size() > position) {
            folders.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Declared as an inner class so its clicks can use the adapter's listener.
     */
    final class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        TextView artist;
        ImageView albumArt;
        ImageButton optionButton;
        TextView duration;

        public FolderHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.line_one);
            this.artist = (TextView) view.findViewById(R.id.line_two);
            this.albumArt = (ImageView) view.findViewById(R.id.albumart);
            this.optionButton = (ImageButton) view.findViewById(R.id.optionbutton);
            this.duration = (TextView) view.findViewById(R.id.time);

            // In the transparent theme the row background is cleared so the theme shows through.
            if (ThemeUtils.isTransparentTheme()) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.openFolder(getLayoutPosition());
            }
        }
    }

    @Override
    public Character getSectionHeader(int position) {
        String title = getFolder(position).getName();
        // An empty or null name gives 'U'; otherwise the first character is returned with its case
        // kept, so "music" gives 'm'.
        return TextUtils.isEmpty(title) ? 'U' : Character.valueOf(title.charAt(0));
    }
}
