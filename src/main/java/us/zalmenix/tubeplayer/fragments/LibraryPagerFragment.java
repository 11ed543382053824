/*
 * Builds the library pager from the items Preferences returns, adding one page for each item whose
 * id is 0 to 6 and skipping any other id. Each page takes its id and title from the item, so the
 * tab order follows the preference list. initViews titles the action bar and asks the host to
 * update its panel when the queue is hidden. It also makes the floating button play every song.
 */
package us.zalmenix.tubeplayer.fragments;

import android.view.View;

import java.util.List;

import us.music.adapters.PageListBuilder;
import us.music.model.LibraryItem;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.activities.PlayQueueActivity;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public class LibraryPagerFragment extends FabTabFragment {

    @Override
    protected final void setPagerAdapter(PageListBuilder pager) {

        // The list order sets the tab order, and each item's id selects the fragment class in the
        // switch below; an id with no case adds no page.
        List<LibraryItem> libraryItems = Preferences.getInstance(activity).getLibraryItems(true);
        for (int itemNum = 0; itemNum < libraryItems.size(); itemNum++) {
            LibraryItem item = libraryItems.get(itemNum);
            switch (item.getId()) {
                case 0:
                    pager.addPage(PlaylistsFragment.class, item.getId(), item.getTitle());
                    break;
                case 1:
                    pager.addPage(BrowseTracksFragment.class, item.getId(), item.getTitle());
                    break;
                case 2:
                    pager.addPage(GenresFragment.class, item.getId(), item.getTitle());
                    break;
                case 3:
                    pager.addPage(ArtistsFragment.class, item.getId(), item.getTitle());
                    break;
                case 4:
                    pager.addPage(AlbumsFragment.class, item.getId(), item.getTitle());
                    break;
                case 5:
                    pager.addPage(SongListFragment.class, item.getId(), item.getTitle());
                    break;
                case 6:
                    pager.addPage(FoldersFragment.class, item.getId(), item.getTitle());
                    break;
            }
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.library);
        }
        // The host activity is cast to both MainActivity and PlayQueueActivity here and in the
        // button handler, so it must be both.
        if (!((MainActivity) activity).isQueueVisible()) {
            ((PlayQueueActivity) activity).updatePanelState();
        }

        getFab().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays all song ids that QueueUtils collects from the host; the 3 and 0 are
                // passed to MusicUtils.playTracks unchanged.
                MusicUtils.playTracks(QueueUtils.allSongIds((PlayQueueActivity) activity), 3, 0);
            }
        });

    }

    @Override
    protected final int getRestoredTabPosition() {
        return super.getRestoredTabPosition();
    }
}
