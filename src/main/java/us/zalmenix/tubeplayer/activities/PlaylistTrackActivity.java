/*
 * Shows the tracks of one playlist, or every song or favorites depending on the "playlist_id"
 * extra, in a RecyclerView that supports drag-to-reorder, swipe-to-remove, multi-select action
 * mode and per-row popup menus. onCreate builds the touch, drag and swipe managers, wraps the
 * adapter through them and starts a loader; onCreateLoader picks the loader from playlistId and
 * onLoadFinished fills the adapter or shows empty-state buttons. Edits go straight to the
 * MediaStore playlist members table, followed by PlaylistUtils.notifyChanged and a title refresh.
 * A registered receiver restarts the same loader on update broadcasts, and onDestroy releases the
 * managers, adapter chain and receiver.
 */
package us.zalmenix.tubeplayer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.music.listeners.TrackClickListener;
import us.music.listeners.TrackScrollListener;
import us.music.loaders.FavoritesLoader;
import us.music.loaders.SongLoader;
import us.music.model.Song;
import us.music.utils.AppUtils;
import us.music.utils.DialogUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.ThemeManager;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.notification.ActionModeHelper;
import us.zalmenix.tubeplayer.adapter.QueueAdapter;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.DrawerHelper;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

@SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
public class PlaylistTrackActivity extends PlayQueueActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, TrackClickListener {

	// Null when the extra was absent (default -3) or below -2; -1 selects the all-songs loader, -2
	// the favorites loader, and any other value is passed to SongLoader as a playlist id.
	Long playlistId;

	private RecyclerViewDragDropManager dragDropManager;
	private RecyclerView.Adapter wrappedAdapter;
	private RecyclerViewSwipeManager swipeManager;
	private RecyclerViewTouchActionGuardManager touchGuardManager;
	private ActionModeHelper actionModeHelper;
	QueueAdapter adapter;
	// Fixed at 0 so initLoader, restartLoader in reloadTracks and restartLoader in setSortOrder
	// all address the same single loader.
	private int loaderId = 0;

	private RecyclerView recyclerView;

	private BroadcastReceiver updateReceiver;


	// The title gets the track count first, 0 for a null result, so the header is right in both
	// the filled and the empty branch.
	@Override
	public void onLoadFinished(Loader loader, Object obj) {

		final List<Song> tracks = (List<Song>) obj;
		int size = tracks != null ? tracks.size() : 0;
		updateTitle(size);
		final TextView emptyTextView = (TextView) findViewById(R.id.empty);
		final AppCompatButton deleteButton = (AppCompatButton) findViewById(R.id.btn_delete);
		final AppCompatButton addTrackButton = (AppCompatButton) findViewById(R.id.btn_add_tracks);
		if (tracks != null && !tracks.isEmpty()) {
			emptyTextView.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			addTrackButton.setVisibility(View.GONE);
			// When no adapter exists, a new one is wrapped by attachAdapter and the outer wrapper
			// is set; otherwise the existing adapter just swaps its items, keeping the wrapper
			// chain and managers intact.
			if (adapter == null) {
				adapter = new QueueAdapter(this, tracks, PlaylistTrackActivity.this);

				attachAdapter(adapter);
				recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter

			} else {
				adapter.setItems(tracks);
			}
		} else {
			// A null or empty result empties the adapter already on the list and shows the buttons
			// to add tracks or delete the playlist.
			adapter.setItems(new ArrayList<Song>());
			emptyTextView.setText(getString(R.string.no_tracks_found));
			emptyTextView.setTextColor(ThemeManager.getInstance().getAccentColor());
			emptyTextView.setVisibility(View.VISIBLE);

			deleteButton.setSupportBackgroundTintList(ColorStateList.valueOf(ThemeManager.getInstance()
					.getAccentColor()));
			addTrackButton.setSupportBackgroundTintList(ColorStateList.valueOf(ThemeManager.getInstance()
					.getAccentColor()));
			addTrackButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			addTrackButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
		}
	}



	// Order matters here: the layout must be set before initViews and findViewById, both managers
	// must exist before attachAdapter wraps the adapter, and playlistId must be assigned before
	// initLoader because onCreateLoader reads it.
	@SuppressLint({"InlinedApi", "NewApi"})
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isDarkTheme())
			setContentView(R.layout.activity_browse_playlist_dark);
		else
			setContentView(R.layout.activity_browse_playlist);

		initViews();

		DrawerHelper.apply(this, getSupportActionBar(), findViewById(R.id.background));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setupActionBar();

		recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);

		// touch guard manager
		touchGuardManager = new RecyclerViewTouchActionGuardManager();
		// Blocks vertical scrolling while item animations run, so a drag or swipe animation is not
		// disturbed by a scroll.
		touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
		touchGuardManager.setEnabled(true);

		// drag & drop manager
		dragDropManager = new RecyclerViewDragDropManager();
		dragDropManager.setDraggingItemShadowDrawable(
				(NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));

		// swipe manager
		swipeManager = new RecyclerViewSwipeManager();


		// Starts empty; onLoadFinished later fills it with setItems, so the listener set here
		// stays in place across reloads.
		adapter = new QueueAdapter(this, new ArrayList<Song>(), PlaylistTrackActivity.this);
		adapter.setListener(new QueueAdapter.QueueActionListener() {
			@Override
			public void onSwipeRemoved(int position) {
				deleteTrack(position);
			}

			@Override
			public void onSwipeMoved(int position) {
				swipeDeleteTrack(position);
			}

			@Override
			public void onViewClick(View view) {
				onChildClick(view);
			}

			@Override
			public void onItemMove(Song item, int from, int to) {

				adapter.moveItem(item, from, to);

				MediaStore.Audio.Playlists.Members.moveItem(getContentResolver(),playlistId,from,to);
			}
		});

		// attachAdapter calls createWrappedAdapter on dragDropManager and swipeManager, so it has
		// to run after both are constructed.
		attachAdapter(adapter);

		final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

		// change animations are disabled
		animator.setSupportsChangeAnimations(false);

		final RecyclerView.LayoutManager layoutManager;
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
		recyclerView.setItemAnimator(animator);


	    // The item shadow decoration is added only off low-end devices; the divider decoration is
	    // always added.
	    if (!AppUtils.isLowEndDevice()) {
			NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat
					.getDrawable(this, R.drawable.material_shadow_z1);
			recyclerView.addItemDecoration(new ItemShadowDecorator(drawable));
		}
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat
				.getDrawable(this, R.drawable.list_divider), true));

		// The managers attach after the wrapped adapter is on the RecyclerView.
		touchGuardManager.attachRecyclerView(recyclerView);
		swipeManager.attachRecyclerView(recyclerView);
		dragDropManager.attachRecyclerView(recyclerView);


		initSlidingPanel();
		this.recyclerView.addOnScrollListener(new TrackScrollListener() {

			@Override
			public final void onIdle() {
				if (adapter != null) {
					// Artwork loads only while the list is idle and pauses while scrolling;
					// the null checks cover the adapter being cleared in onDestroy.
					adapter.resumeArtwork();
				}
			}

			@Override
			public final void onScrolling() {
				if (adapter != null) {
					adapter.pauseArtwork();
				}
			}
		});
		// Example: a missing extra gives -3 and becomes null, -1 and -2 stay as loader selectors,
		// and 42 is kept as a playlist id.
		long playlistId = getIntent().getLongExtra("playlist_id", -3);
		this.playlistId = playlistId < -2 ? null : playlistId;

		// Creates or reconnects loader 0; results arrive through onLoadFinished.
		getSupportLoaderManager().initLoader(loaderId, null, this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Registered here and unregistered in onDestroy; update and refresh actions restart the
		// loader, while meta changes only redraw visible rows without reloading.
		updateReceiver = new TrackUpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Main1.UPDATE_PLAYLIST_TRACK");
		filter.addAction("MusicService.REFRESH");
		filter.addAction("MusicService.META_CHANGED");
		registerReceiver(updateReceiver, filter);
	}

	// Runs on the main thread, so reloadTracks and refreshVisibleItems can touch the loader and
	// views directly.
	private final class TrackUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent i) {
			final String action = i.getAction();
			final String command = i.getStringExtra("command");
			final long id = i.getLongExtra("id", -1);
			Log.d("A", "Received intent for action " + i.getAction() + " for id: " + id);

			if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action)) {
				reloadTracks();
			} else if ("MusicService.REFRESH".equals(action)) {
				reloadTracks();
			} else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
				// The adapter is null after onDestroy, so the check keeps a late broadcast from
				// failing.
				if (adapter != null) {
					adapter.refreshVisibleItems(PlaylistTrackActivity.this, recyclerView);
				}
			}
		}
	}

	// Marks the pressed row selected and opens action mode; the helper is built once and reused
	// until onDestroyActionMode clears it, so later long clicks only update the selected count.
	// Returns false only when there is no adapter.
	@Override
	public final boolean onItemLongClick(int position) {
		boolean handled = false;

		final QueueAdapter adapter = this.adapter;
		if (adapter == null) return handled;

		adapter.getItem(position).setSelected(true);
		adapter.notifyItemChanged(position);

		if (actionModeHelper == null) {
			// Delete, add to queue, play next and add to playlist all finish the mode after
			// acting; select all keeps it open and reports the full item count as selected.
			actionModeHelper = new ActionModeHelper(new ActionModeHelper.ActionCallback() {
				@Override
				public final boolean onActionItemClicked(MenuItem menuItem) {

					boolean handled = true;
					QueueAdapter adapter = PlaylistTrackActivity.this.adapter;

					switch (menuItem.getItemId()) {

						case R.string.add_to_blacklist:


							break;


						case R.string.delete:
							if (adapter != null)
								deleteSelected(adapter.countSelected(), adapter.getItems());
							if (actionModeHelper != null)
								actionModeHelper.finish();
							break;
						case R.string.select_all:
							adapter.selectAll();
							if (actionModeHelper != null)
								actionModeHelper.update(PlaylistTrackActivity.this, adapter.getItemCount());

							break;
						case R.string.add_to_queue:
							// Queueing uses the same number pairs as elsewhere in this class: 2,2
							// for add to queue and 1,1 for play next.
							if (adapter != null)
								queueAlbumSongs(adapter.countSelected(), adapter.getItems(), 2, 2);
							if (actionModeHelper != null)
								actionModeHelper.finish();

							break;
						case R.string.play_next:
							if (adapter != null)
								queueAlbumSongs(adapter.countSelected(), adapter.getItems(), 1, 1);
							if (actionModeHelper != null)
								actionModeHelper.finish();
							break;
						case R.string.add_to_playlist:
							addToPlaylist();
							if (actionModeHelper != null)
								actionModeHelper.finish();
							break;
						default:
							handled = false;
							break;
					}
					return handled;
				}

				@Override
				public final void onDestroyActionMode() {
					QueueAdapter adapter = PlaylistTrackActivity.this.adapter;
					if (adapter != null)
						adapter.deselectAll();

					actionModeHelper = null;
				}
			});
		}

		actionModeHelper.update(this, adapter.countSelected());

		return true;
	}


	// Hands the adapter's whole item list to saveSongsToPlaylist.
	private void addToPlaylist() {
		final QueueAdapter adapter = this.adapter;
		if (adapter != null) saveSongsToPlaylist(adapter.getItems());
	}

	// With nothing selected a toast asks for a song; otherwise QueueUtils extracts the ids of the
	// selected tracks and MusicUtils deletes them.
	private void deleteSelected(int count, List<Song> tracks) {
		if (count == 0) {
			ToastUtils.show(this, R.string.select_one_song, Toast.LENGTH_LONG);
		} else {
			MusicUtils.deleteTracks(this, QueueUtils.getSelectedTrackIds(this, tracks));
		}
	}

	// The drag manager wraps the raw adapter and the swipe manager wraps that, so wrappedAdapter
	// is the outermost layer; the RecyclerView must get this outer one, and onDestroy releases the
	// whole chain through it.
	private void attachAdapter(final QueueAdapter adapter) {
		wrappedAdapter = dragDropManager.createWrappedAdapter(adapter); // wrap for dragging
		wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter); // wrap for swiping
	}


	// getChildAdapterPosition gives a negative value for a view with no adapter position, such as
	// a row being removed, so such clicks are ignored; otherwise the whole list plays starting at
	// the tapped row.
	protected final void onChildClick(View view) {
		QueueAdapter adpt = adapter;
		if (adpt == null) return;
		final int position = recyclerView.getChildAdapterPosition(view);
		if (position >= 0) {
			playSongsFromQueue(position, adpt.getItems(), adpt.getSongId(position));
		}
	}


	// The song is read before removeAt, because removal shifts later positions. The delete matches
	// AUDIO_ID, so every entry of that track in the playlist is removed, not just the one at this
	// position.
	public final void deleteTrack(int position) {
		final Song track = adapter.getItem(position);
		adapter.removeAt(position);
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

		this.getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" + track.getId(), null);

		PlaylistUtils.notifyChanged(this);
		updateTitle(adapter.getItemCount());
	}


	// Same steps as deleteTrack; it serves the swipe-moved callback while deleteTrack serves
	// swipe-removed.
	public final void swipeDeleteTrack(int position) {
		final Song track = adapter.getItem(position);
		adapter.removeAt(position);
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

		this.getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" + track.getId(), null);
		PlaylistUtils.notifyChanged(this);
		updateTitle(adapter.getItemCount());
	}


	@Override
	protected void onResume() {
		super.onResume();
		ensurePlayback();
	}

	// restartLoader discards the current result and loads again, while initLoader would just reuse
	// existing data.
	public final void reloadTracks() {
		getSupportLoaderManager().restartLoader(loaderId, null, this);
	}


	@Override
	protected void onPause() {

		// Cancels any drag in progress before the activity pauses so none is left half-finished.
		dragDropManager.cancelDrag();

		super.onPause();
	}


	// Menu item ids equal their string resource ids, so the click switch below matches on R.string
	// values.
	@Override
	public final void onOptionsClick(View view, final Song song, final int position) {
		final PopupMenu menu = new PopupMenu(this, view);

		android.view.Menu subMenu = menu.getMenu();
		subMenu.add(0, R.string.play, 1, R.string.play);
		subMenu.add(0, R.string.play_next, 1, R.string.play_next);
		subMenu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
		subMenu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
		subMenu.add(0, R.string.add_to_blacklist, 1, R.string.add_to_blacklist);
		subMenu.add(0, R.string.share, 1, R.string.share);
		subMenu.add(0, R.string.delete, 1, R.string.delete);
		subMenu.add(0, R.string.details, 1, R.string.details);
		subMenu.add(0, R.string.go_album, 1, R.string.go_album);
		subMenu.add(0, R.string.go_artist, 1, R.string.go_artist);
		subMenu.add(0, R.string.ringtone, 1, R.string.ringtone);
		subMenu.add(0, R.string.action_search, 1, R.string.action_search);

		// Click handling is installed only when preparePopupMenu shows the menu.
		if (DialogUtils.preparePopupMenu(this, menu)) {
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public final boolean onMenuItemClick(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
						case R.string.play_next:
							playTrackAt(song, 1, 1);
							break;

						case R.string.play:
							playTrack(song);
							break;

						case R.string.add_to_queue:
							playTrackAt(song, 2, 2);
							break;

						case R.string.add_to_playlist:
							PlaylistUtils.addToPlaylist(PlaylistTrackActivity.this, song.getId());
							break;

						case R.string.go_album:
							browseAlbum(song);
							break;

						case R.string.go_artist:
							browseArtist(song);
							break;

						case R.string.share:
							shareTrack(song);
							break;

						case R.string.details:
							editTrackInfo(song);
							break;

						case R.string.delete:
							confirmDelete(song);
							break;
						case R.string.add_to_blacklist:
							// The flag expression compares two fixed strings and so always
							// evaluates to false; the row is then removed from the adapter only,
							// while the playlist in MediaStore is left unchanged.
							Preferences.getInstance(PlaylistTrackActivity.this);
							Preferences.addToBlacklist(song, PlaylistTrackActivity.this,
									"free".equalsIgnoreCase("pluto"));
							adapter.removeAt(position);
							break;

						case R.string.ringtone:
							setAsRingtone(PlaylistTrackActivity.this, song);
							break;
						case R.string.action_search:
							searchMedia(song);
							break;

						default:
							break;
					}
					return false;
				}
			});
		}
	}


	// Left empty; taps on a row start playback through the adapter listener's onViewClick and then
	// onChildClick.
	@Override
	public final void onItemClick(int position) {
	}




	// Handles the empty-state buttons wired up in onLoadFinished; the delete dialog gets the
	// playlist id and the name from the "playlist" extra, and onDone closes the activity because
	// the playlist no longer exists.
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.btn_add_tracks:
				openAddTracks();
				break;

			case R.id.btn_delete:
				DialogUtils.show(PlaylistTrackActivity.this,
						PlaylistUtils.buildDeletePlaylistDialog(PlaylistTrackActivity.this, playlistId, getIntent().getStringExtra("playlist"),
								new PlaylistUtils.Callback() {
									@Override
									public final void onDone() {
										finish();
									}
								}));
				break;

			default:
				super.onClick(view);
				break;
		}
	}


	// The option button opens a popup acting on the whole list; the listener is set right after
	// show, on the same thread, so it is in place before any menu tap. Album art starts playback
	// at 0, and the play button passes 3.
	public void onclick(final View v) {
		switch (v.getId()) {

			case R.id.option: {
				final PopupMenu menu = new PopupMenu(this, v);
				menu.inflate(R.menu.activity_popup_menu);
				menu.show();
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public final boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {

							case R.id.add_to_playlist:
								if (adapter != null)
									PlaylistUtils.addToPlaylist(PlaylistTrackActivity.this, QueueUtils.toIds(adapter.getItems()));
								break;

							case R.id.add_to_queue:
								if (adapter != null) playSongsAt(2, adapter.getItems(), 2);
								break;

							case R.id.play_next:
								if (adapter != null) playSongsAt(1, adapter.getItems(), 1);
								break;

							case R.id.play:
								if (adapter != null) playSongsFromList(adapter.getItems(), 0);
								break;

							default:
								Log.e("BrowseActivity", "Unknown menu item pressed");
								break;
						}
						return false;
					}
				});
				break;
			}

			case R.id.albumart: {
				if (adapter != null) playSongsFromList(adapter.getItems(), 0);
				break;
			}

			case R.id.play: {
				if (adapter != null) playSongsFromList(adapter.getItems(), 3);
				break;
			}
		}
	}


	// Example: playlist "Road" with size 1 gives "Road - 1 " plus the song string, and size 0 or 2
	// uses the plural string. With no playlistId the title is left alone and false is returned.
	@SuppressLint("DefaultLocale")
	private boolean updateTitle(int size) {
		final Long playlistId = this.playlistId;
		if (playlistId != null) {
			getSupportActionBar().setTitle(
					getIntent().getStringExtra("playlist") + " - " + String.format("%d %s", size,
							size == 1 ? getString(R.string.song) : getString(R.string.songs)));
			return true;
		}
		return false;

	}


	@Override
	public void onDestroy() {
		// activity is being destroyed; release all managers and recycler view (including adapters).
		if (dragDropManager != null) {
			dragDropManager.release();
			dragDropManager = null;
		}

		if (swipeManager != null) {
			swipeManager.release();
			swipeManager = null;
		}

		if (touchGuardManager != null) {
			touchGuardManager.release();
			touchGuardManager = null;
		}

		// The RecyclerView lets go of the wrapped adapter before releaseAll tears the chain down.
		if (recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}

		if (wrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(wrappedAdapter);
			wrappedAdapter = null;
		}
		// Nulling the adapter makes the scroll listener, receiver and menu handlers skip their
		// work from here on.
		adapter = null;

		unregisterReceiver(updateReceiver);

		super.onDestroy();
	}


	// Four menu resources are merged into one options menu; their item ids are handled in
	// onOptionsItemSelected.
	@Override
	public boolean onCreateOptionsMenu(final android.view.Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.add_song, menu);
		inflater.inflate(R.menu.song_sort_by, menu);
		inflater.inflate(R.menu.playlist_fragment_menu2, menu);
		inflater.inflate(R.menu.remove_duplicate, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		return true;
	}


	@Override
	public void onBackPressed() {
		// Back first collapses an expanded or anchored sliding panel and only leaves the activity
		// when the panel is already collapsed.
		if (slidingPanel != null
				&& (slidingPanel.isPanelExpanded() || slidingPanel.isPanelAnchored())) {
			slidingPanel.collapsePanel();
		} else {
			super.onBackPressed();
		}
	}

	// The null checks come first so the Long is never unboxed when null; a null or ordinary id
	// falls through to the playlist SongLoader.
	@Override
	public Loader<List<Song>> onCreateLoader(final int id, final Bundle args) {
		if (playlistId != null && playlistId == -1) {
			return new SongLoader(this, null, null, null, null, null, null);
		} else if (playlistId != null && playlistId == -2) {
			return new FavoritesLoader(this);
		} else
			return new SongLoader(this, null, null, playlistId, null, null, null);
	}


	@Override
	public void onLoaderReset(Loader loader) {
	}

	// Converts the songs to ids and does nothing when toIds returns null; action and position are
	// passed through unchanged.
	private static void enqueueTracks(final List<Song> tracks, final int action, final int position) {
		final long[] ids = QueueUtils.toIds(tracks);
		if (ids != null) {
			MusicUtils.playTracks(ids, action, position);
		}
	}

	// Same as enqueueTracks but always passes position 0.
	private static void playTracks(final List<Song> tracks, final int action) {
		final long[] ids = QueueUtils.toIds(tracks);
		if (ids != null) {
			MusicUtils.playTracks(ids, action, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		QueueAdapter adpt = adapter;
		// Every item needs the adapter, so with none the selection is consumed without action,
		// home included.
		if (adpt == null) return true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.play: {
				playTracks(adpt.getItems(), 0);
				break;
			}

			case R.id.play_next: {
				enqueueTracks(adpt.getItems(), 1, 1);
				break;
			}

			case R.id.add_to_queue: {
				enqueueTracks(adpt.getItems(), 2, 2);
				break;
			}

			case R.id.add_to_playlist:
				PlaylistUtils.addToPlaylist(this, QueueUtils.toIds(adpt.getItems()));
				break;


			case R.id.menu_add_song:
				openAddTracks();
				break;
			case R.id.shuffle_all: {
				playTracks(adpt.getItems(), 3);
				break;
			}

			// Each sort choice stores a MediaStore column, with " DESC" for descending, and
			// reloads; year and duration sort only descending.
			case R.id.menu_sort_by_az:
				setSortOrder(MediaStore.Audio.AudioColumns.TITLE_KEY);
				break;

			case R.id.menu_sort_by_za:
				setSortOrder(MediaStore.Audio.AudioColumns.TITLE_KEY + " DESC");
				break;

			case R.id.menu_sort_by_artist:
				setSortOrder(MediaStore.Audio.AudioColumns.ARTIST);
				break;

			case R.id.menu_sort_by_artist_za:
				setSortOrder(MediaStore.Audio.AudioColumns.ARTIST + " DESC");
				break;

			case R.id.menu_sort_by_album:
				setSortOrder(MediaStore.Audio.AudioColumns.ALBUM);
				break;

			case R.id.menu_sort_by_album_za:
				setSortOrder(MediaStore.Audio.AudioColumns.ALBUM + " DESC");
				break;

			case R.id.menu_sort_by_filename:
				setSortOrder(MediaStore.Audio.AudioColumns.DATA);
				break;

			case R.id.menu_sort_by_year:
				setSortOrder(MediaStore.Audio.AudioColumns.YEAR + " DESC");
				break;

			case R.id.menu_sort_by_duration:
				setSortOrder(MediaStore.Audio.AudioColumns.DURATION + " DESC");
				break;

			case R.id.menu_sort_by_default:
				setSortOrder(MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
				break;
			case R.id.playall:
				playAll();


				break;
			case R.id.remove_duplicate:
				// Runs off the main thread: it reads each member's AUDIO_ID and row _ID, keeps the
				// first row seen for each audio id and deletes later ones by _ID, adding up the
				// deleted row counts. Example: audio ids 5, 7, 5, 5 delete the third and fourth
				// rows and return 2; a null cursor returns 0.
				AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... voids) {
						int temp = 0;
						String[] ccols = new String[]{

								MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members._ID};

						Context context = PlaylistTrackActivity.this;
						final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
						ContentResolver resolver = context.getContentResolver();
						Cursor cursor = resolver.query(uri, ccols, null, null, null);
						if (cursor == null) {
							temp = 0;
							Log.e("count", " " + temp);
						} else {
							Map<Long, Integer> map = new HashMap<>();
							while (cursor.moveToNext()) {

								long audioId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));

								if (map.containsKey(audioId)) {
									// later entries of an already seen track are duplicates
									temp += resolver.delete(uri, MediaStore.Audio.Playlists.Members._ID + " = ? ",
											new String[]{Long.toString(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID)))}

									);
								} else {
									map.put(audioId, 1);
								}
							}
							cursor.close();

							Log.e("count", " " + temp);
						}

						return temp;
					}

					@Override
					protected void onPostExecute(Integer removed) {
						super.onPostExecute(removed);
						ToastUtils.show(PlaylistTrackActivity.this, getString(R.string.dup_removed, removed), Toast.LENGTH_LONG);

						sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_TRACK"));
						PlaylistUtils.notifyChanged(PlaylistTrackActivity.this);
					}
				};
				task.execute();


				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}


	// Passes the current playlistId on to the add-tracks screen under the same "playlist_id" key
	// this activity reads.
	private void openAddTracks() {
		IntentUtils.launch(this,
				new Intent(this, AddTracksToPlaylistActivity.class).putExtra("playlist_id", playlistId),
				R.string.no_app_found);
	}

	// Stores the order under "playlist_song_sort_order" before restarting the loader, so the new
	// load runs after the new value is saved.
	private void setSortOrder(String sort) {
		Preferences.getInstance(this).putString("playlist_song_sort_order", sort);


		getSupportLoaderManager().restartLoader(loaderId, null, this);
	}


}
