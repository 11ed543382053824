/*
 * Drives the playback queue list. Each Song becomes a QueueViewHolder row with title, artist,
 * duration, optional artwork and a drag handle, and the current song's title is drawn bold.
 * Dragging and swiping come from the advrecyclerview library. The adapter only decides where a
 * drag or swipe may start and turns finished gestures into QueueActionListener calls; the list
 * itself is changed by moveItem, removeAt and deleteAt when the caller invokes them. Stable ids
 * are enabled, so getItemId must give each row a steady id, and a Filter searches title and artist
 * against a snapshot that setItems discards.
 */
package us.zalmenix.tubeplayer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crash.report.ErrorLogger;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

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

public final class QueueAdapter extends RecyclerView.Adapter implements Filterable, DraggableItemAdapter, SwipeableItemAdapter {

    /**
     * Snapshot of items taken on the first filter pass; setItems sets it back to null so the next
     * pass copies the new list.
     */
    private List<Song> originalItems;

    /**
     * Receives row clicks and finished drag and swipe gestures; each call site checks it for null,
     * so the adapter also runs without one.
     */
    private QueueActionListener itemListener;
    private boolean showNumbers = false;

    TrackClickListener clickHandler;
    private int itemLayout;

    private boolean showPlayingIndicator = false;
    /**
     * Set by setFromQueue and read only in the out-of-range log message of getItemId.
     */
    private boolean fromQueue = false;
    /**
     * Id of the song MusicUtils reports as playing; the row whose song id matches gets a bold
     * title. Updated by refreshVisibleItems.
     */
    private long currentSongId;
    private ArtworkManager artworkLoader;
    private List<Song> items;
    private View.OnClickListener rowClickListener;
    private View.OnClickListener optionClickListener;

    public QueueAdapter(final AppCompatActivity context, List<Song> dataset, TrackClickListener clickHandler) {
        items = dataset;
        this.clickHandler = clickHandler;

        Preferences prefs = Preferences.getInstance(context);
        showPlayingIndicator = prefs.isPlayingIndicatorEnabled();
        refreshPreferences(context);
        currentSongId = MusicUtils.getCurrentSongId();
        artworkLoader = ArtworkManager.getInstance(context);

        // The row layout is picked once from the theme when the adapter is built.
        if (ThemeManager.getInstance().dark) {
            itemLayout = R.layout.queue_list_item_dark;
        } else {
            itemLayout = R.layout.queue_list_item_light;
        }

        rowClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onViewClick(v);
                }
            }
        };

        // Clicks on a row's container are reported with the enclosing item view, so the listener
        // gets the same kind of view as from rowClickListener.
        optionClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onViewClick(RecyclerViewAdapterUtils.getParentViewHolderItemView(v));
                }
            }
        };

        // Stable ids let RecyclerView follow rows across notifyDataSetChanged and drag moves;
        // getItemId supplies them.
        setHasStableIds(true);
    }

    public void selectAll() {
        for (Song item : items) {
            item.setSelected(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View itemView = inflater.inflate(itemLayout, viewGroup, false);
        return new QueueViewHolder(itemView);
    }

    public void setFromQueue() {
        fromQueue = true;
    }

    /**
     * Only the show-numbers flag is re-read; the playing-indicator flag keeps the value read in
     * the constructor.
     */
    private void refreshPreferences(Context c) {
        Preferences prefs = Preferences.getInstance(c);
        showNumbers = prefs.isShowNumbers();
    }

    /**
     * Call after the playing song changes. It updates currentSongId and rebinds only rows near the
     * screen whose song is the old or the new current song, so the bold title moves without
     * redrawing the whole list.
     */
    public void refreshVisibleItems(Context context, RecyclerView mRecyclerView) {
        long oldSong = currentSongId;
        currentSongId = MusicUtils.getCurrentSongId();
        long newSong = currentSongId;
        if (mRecyclerView.getLayoutManager() != null && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager lay = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            // Three rows of margin on each side also cover rows just off screen. Example: visible
            // rows 5 to 14 in a 12-item list give start 2 and end 17, which is clamped to 11.
            int start = lay.findFirstVisibleItemPosition() - 3;
            int end = lay.findLastVisibleItemPosition() + 3;
            start = start >= 0 ? start : 0;
            end = end < lay.getItemCount() ? end : lay.getItemCount() - 1;
            // An empty list (first visible -1 gives start 0, end -1) refreshes nothing.
            if (start <= end && start >= 0 && end >= 0) {
                for (int i = start; i <= end; i++) {
                    try {
                        // On an ArrayIndexOutOfBoundsException from a lookup, the whole list is
                        // refreshed instead and the scan stops.
                        if (getSongId(i) == newSong || getSongId(i) == oldSong) {
                            notifyItemChanged(i);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
            // Preferences are re-read only when the layout manager is linear; the new showNumbers
            // value is used by rows bound after this.
            refreshPreferences(context);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Negative positions are clamped to 0, e.g. -1 returns the first song's id; positions past the
     * end still reach List.get unchanged.
     */
    public long getSongId(int position) {
        if (position < 0) {
            position = 0;
        }
        return items.get(position).getId();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions are logged with the count and the fromQueue flag and answered
        // with NO_ID instead of throwing.
        if (position < 0 || position >= getItemCount()) {
            ErrorLogger.log("position is" + position + " count is" + getItemCount() + " from queue" + fromQueue);
            return RecyclerView.NO_ID;
        } else {
            // The row id is the song's stable id, not the id that currentSongId and getSongId work
            // with.
            return items.get(position).getStableId();
        }
    }

    public Song getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final QueueViewHolder viewHolder = (QueueViewHolder) holder;
        final Song song = getItem(position);
        viewHolder.itemView.setOnClickListener(rowClickListener);
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // NO_POSITION means the holder has no current adapter position, so the long click
                // is ignored and not consumed.
                return clickHandler != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION &&
                        clickHandler.onItemLongClick(viewHolder.getAdapterPosition());
            }
        });
        viewHolder.container.setOnClickListener(optionClickListener);
        viewHolder.titleView.setText(song.getTitle());
        viewHolder.timeView.setText(song.getDuration());
        // Both branches set the typeface because holders are recycled; without the else, a reused
        // row could stay bold.
        if (currentSongId == song.getId()) {
            viewHolder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            viewHolder.titleView.setTypeface(Typeface.DEFAULT);
        }
        viewHolder.subtitleView.setText(song.getArtist());
        viewHolder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickHandler != null &&
                        viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    clickHandler.onOptionsClick(v, song, viewHolder.getAdapterPosition());
                }
            }
        });
        final String artworkUri;
        // The show-numbers flag selects which artwork key ArtUtils builds for the song.
        if (showNumbers) {
            artworkUri = ArtUtils.getSongArtworkKey(true, items.get(position));
        } else {
            artworkUri = ArtUtils.getSongArtworkKey(false, items.get(position));
        }
        // Artwork is requested only while the playing-indicator preference is on; otherwise no
        // load starts for this row.
        if (showPlayingIndicator) {
            artworkLoader.loadArtwork(viewHolder.albumArtView, artworkUri, song.getTitle());
        }

        // set swiping properties
        viewHolder.setSwipeItemHorizontalSlideAmount(0);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("MyDSItemAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");
        // The list is not changed here. A real move is reported to the listener with the song at
        // the source position, and moveItem is what reorders items.
        if (fromPosition == toPosition) {
            return;
        }
        if (itemListener != null) {
            itemListener.onItemMove(items.get(fromPosition), fromPosition, toPosition);
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {

        // Any drop position is accepted.
        return true;
    }

    public void moveItem(Song song, int fromPosition, int toPosition) {
        // A target past the end is clamped to the last index. Example: with 5 songs, moving 1 to 7
        // sets toPosition to 4; removing index 1 leaves 4 items, and adding at 4 appends the song
        // at the end.
        if (toPosition >= items.size()) {
            toPosition = items.size() - 1;
        }
        items.remove(fromPosition);
        items.add(toPosition, song);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void removeAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void deleteAt(int position) {
        // Removes the song from the playback queue by id and position, then from this list; the id
        // is read before the removal shifts the later rows.
        MusicUtils.removeFromQueue(getSongId(position), position);
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final QueueViewHolder vh = (QueueViewHolder) holder;
        // A drag may start only when the touch falls inside the drag handle.
        return isInDragArea(vh, x, y);
    }

    public List<Song> getItems() {
        return items;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return null;
    }

    /**
     * x and y are relative to itemView, so the container's left/top plus its translation offsets are
     * subtracted before testing the handle. Adding 0.5f rounds a positive offset to the nearest
     * pixel, e.g. 12.6 becomes 13.
     */
    private static boolean isInDragArea(QueueViewHolder vh, int x, int y) {
        final View dragHandleView = vh.dragHandle;

        final View containerView = vh.container;

        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return SwipeHelper.isInside(dragHandleView, x - offsetX, y - offsetY);
    }

    public void setListener(QueueActionListener listener) {
        this.itemListener = listener;
    }

    /**
     * Replaces the list and drops the filter snapshot so the next filter pass copies the new
     * songs; all rows are rebound.
     */
    public void setItems(List<Song> songs) {
        items = songs;
        originalItems = null;
        notifyDataSetChanged();
    }

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        final QueueViewHolder vh = (QueueViewHolder) holder;

        // Touches on the drag handle block horizontal swipes so that they start a drag instead;
        // anywhere else a swipe in either horizontal direction is allowed.
        if (isInDragArea(vh, x, y)) {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H;
        } else {
            return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
        }
    }

    /**
     * No background is set behind a swiped row.
     */
    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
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
                    originalItems = new ArrayList<Song>(items);
                }
                if (constraint != null && constraint.length() != 0) {
                    // Case-insensitive substring test on title or artist against the snapshot,
                    // e.g. "lo" matches the title "Hello".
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
                    // A null or empty constraint returns the snapshot, restoring the full queue.
                    results.count = originalItems.size();
                    results.values = originalItems;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces items, so positions given to moveItem, removeAt and deleteAt
                // then refer to the filtered list.
                items = (List<Song>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, final int position, int result) {
        Log.d("MyDSItemAdapter", "onSwipeItem(result = " + result + ")");
        // A right swipe yields a removal action and a left swipe a move action; the position is
        // captured now and reported to the listener when the library performs the action. Any
        // other result returns no action.
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                return new RemoveSwipeAction(this, position);
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:

                return new MoveSwipeAction(this, position);
            // other --- do nothing
            default:
                return null;
        }
    }

    public void resumeArtwork() {
        artworkLoader.resumeLoading();
    }

    public void pauseArtwork() {
        artworkLoader.pauseLoading();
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

    public void deselectAll() {
        for (Song item : items) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Callbacks for queue gestures and clicks; the positions passed are adapter positions captured
     * when the gesture finished.
     */
    public interface QueueActionListener {
        void onSwipeRemoved(int position);

        void onViewClick(View v);

        void onItemMove(Song song, int fromPosition, int toPosition);

        void onSwipeMoved(int position);
    }

    private static final class MoveSwipeAction extends SwipeResultActionMoveToSwipedDirection {
        private QueueAdapter adapter;
        private final int position;

        MoveSwipeAction(QueueAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            // The listener decides what a left swipe does; items is not changed here.
            if (adapter.itemListener != null) {
                adapter.itemListener.onSwipeMoved(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }


        @Override
        protected void onCleanUp() {
            // Dropping the adapter reference once the action is done means the finished action no
            // longer keeps the adapter reachable.
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    private static final class RemoveSwipeAction extends SwipeResultActionRemoveItem {
        private QueueAdapter adapter;
        private final int position;

        RemoveSwipeAction(QueueAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            // items is not changed here; removeAt and deleteAt are the methods that remove a song
            // from the list.
            super.onPerformAction();
            if (adapter.itemListener != null) {
                adapter.itemListener.onSwipeRemoved(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }


        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            adapter = null;
        }
    }

    /**
     * Holds one row's views. container is the part that slides on a swipe, and its position is
     * used to map touches onto dragHandle.
     */
    public static final class QueueViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        public View dragHandle;
        TextView titleView;
        TextView subtitleView;
        TextView timeView;
        ImageView albumArtView;
        ImageButton optionButton;
        View container;

        public QueueViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.line_one);
            timeView = (TextView) itemView.findViewById(R.id.time);
            subtitleView = (TextView) itemView.findViewById(R.id.line_two);
            albumArtView = (ImageView) itemView.findViewById(R.id.albumart);
            optionButton = (ImageButton) itemView.findViewById(R.id.optionbutton);
            container = itemView.findViewById(R.id.container);
            dragHandle = itemView.findViewById(R.id.drag_handle);
            // On tablets the row background is cleared so the view behind it shows through.
            if (ThemeUtils.isTablet()) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            Context context = itemView.getContext();
            int colorRes;
            // The option button tint contrasts with the theme: translucent white on dark,
            // translucent black on light.
            if (ThemeManager.getInstance().dark) {
                colorRes = R.color.transparent_white;
            } else {
                colorRes = R.color.transparent_black;
            }
            SwipeHelper.tint(optionButton, AppUtils.toColorStateList(ContextCompat.getColor(context, colorRes)));
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }
}
