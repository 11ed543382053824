/*
 * Shows the recently played songs in a RecyclerView, loaded by a RecentlyPlayedLoader under loader
 * id 7, and reacts to player broadcasts, row taps and menus. initViews ties the pieces together:
 * it stores the hosting activity, starts the loader, sets the layout and registers PlayerReceiver,
 * and onDestroyView undoes the loader and receiver. Loaded lists arrive in onLoadFinished, which
 * fills a single SongAdapter or shows an empty message. Broadcasts either restart the loader or
 * redraw only the rows whose current-track state changed. Long clicks switch rows into a selection
 * mode run by ActionModeHelper, and each row's options popup acts on one song, including resetting
 * its play count in the database.
 */
package us.zalmenix.tubeplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import us.music.base.BaseFragment;
import us.music.database.MusicDatabase;
import us.music.listeners.OnSongClickListener;
import us.music.listeners.TrackClickListener;
import us.music.loaders.RecentlyPlayedLoader;
import us.music.model.Song;
import us.music.utils.DialogUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.PlayQueueActivity;
import us.zalmenix.tubeplayer.adapter.SongAdapter;
import us.zalmenix.tubeplayer.notification.ActionModeHelper;
import us.zalmenix.tubeplayer.utils.MusicUtils;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;

public class BrowseTracksFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, OnSongClickListener,TrackClickListener {

	/**
	 * Created with the fragment, registered in initViews and unregistered in onDestroyView, so the
	 * two calls must stay paired.
	 */
	private PlayerReceiver receiver = new PlayerReceiver();
	/**
	 * Null until the first non-empty load or a layout switch; most methods check it before use.
	 * switchLayout replaces it with a new instance.
	 */
	private SongAdapter adapter;
	/**
	 * Non-null only while selection mode is active: onItemClick reads it to choose between
	 * toggling a row and playing, and onDestroyActionMode sets it back to null.
	 */
	private ActionModeHelper actionModeHelper;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		List<Song> tracks = (List<Song>) data;
		if (tracks != null && !tracks.isEmpty()) {
			this.rootView.findViewById(R.id.empty)
					.setVisibility(View.GONE);

			if (this.adapter == null) {
				this.adapter = new SongAdapter(this.activity, tracks, this);
			} else {
				this.adapter.setTracks(tracks);
			}
			// The adapter is attached only once, and later loads update that same instance; the
			// notifyDataSetChanged after it redraws in both cases.
			if (this.recyclerView.getAdapter() == null)
				this.recyclerView.setAdapter(this.adapter);
			this.adapter.notifyDataSetChanged();

		} else {
			TextView emptyView = (TextView) this.rootView
					.findViewById(R.id.empty);
			emptyView.setText(this.activity.getString(R.string.empty_recent));
			emptyView.setVisibility(View.VISIBLE);

			// The adapter stays null when no non-empty list has loaded yet, so there are no rows
			// to clear.
			if (this.adapter != null)
				this.adapter.clearTracks();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		this.rootView = inflater.inflate(
				R.layout.fragment_recyclerview, container, false);
		this.recyclerView = ((RecyclerView) this.rootView
				.findViewById(R.id.songslist));
		// When the fragment is not yet attached, initViews is left to onActivityCreated, which
		// runs it only while activity is still null.
		if (getActivity() != null)
			initViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Undoes initViews: the loader and the receiver registered there are released before
		// activity is cleared.
		this.activity.getSupportLoaderManager().destroyLoader(7);
		// This needs initViews to have run, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		this.activity.unregisterReceiver(this.receiver);
		// Setting activity to null lets onActivityCreated run initViews again when the view is
		// recreated after the fragment is attached.
		this.activity = null;
		Log.e("destroy", "called");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final void initViews() {
		this.activity = ((AppCompatActivity) getActivity());
		// initLoader reuses an existing loader with id 7, so initViews running again does not
		// start a second load.
		this.activity.getSupportLoaderManager().initLoader(7, null, this);
		setHasOptionsMenu(true);
		initLayoutManager();
		super.initViews();
		initRecyclerView(recyclerView, activity,this);

		// Only these five actions reach PlayerReceiver.onReceive; each branch there needs its
		// action listed here.
		IntentFilter filter = new IntentFilter();
		filter.addAction("MusicService.REFRESH");
		filter.addAction("player.refresh");
		filter.addAction("MusicService.META_CHANGED");
		filter.addAction("MusicService.META_CHANGED_RECENT");
		filter.addAction("Main1.LIST_CHANGED");
		this.activity.registerReceiver(receiver, filter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Guards against registering the receiver twice when onCreateView already ran
		// initViews.
		if (activity == null) {
			initViews();
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (actionModeHelper != null) {
			// actionmode is working, select current item
			Song track = adapter.getTrack(position);
			track.setSelected(!track.isSelected());
			adapter.notifyItemChanged(position);
			actionModeHelper.update(activity, adapter.countSelected());
		} else {
			long itemid = adapter.getItemId(position);
			if (MusicUtils.getCurrentSongId() == itemid) {
				if (MusicUtils.isPlaying())
					((PlayQueueActivity) activity).expandPanel();
				else {
					MusicUtils.togglePlayback();
					((PlayQueueActivity) activity).expandPanel();
				}
			} else {
				MusicUtils.playTracks(QueueUtils.toIds(adapter.getTracks()), 0, position);
			}
		}
	}

	@Override
	public final boolean onItemLongClick(int position) {
		if (adapter != null) {
			Song track = adapter.getTrack(position);
			// select current item
			track.setSelected(true);
			adapter.notifyItemChanged(position);
			// turn on actionmode for selection
			if (actionModeHelper == null) {
				actionModeHelper = new ActionModeHelper(
						new ActionModeHelper.ActionCallback() {

							@Override
							public final boolean onActionItemClicked(MenuItem item) {
								// Every handled case sets this to true; an item id matching no
								// case returns false.
								boolean holdActionMode = false;
								long[] trackIDs = null;

								switch (item.getItemId()) {
								// It handles the selected menu items
								case R.string.add_to_queue:

									// With no rows selected a toast is shown instead of queueing,
									// and the mode is finished either way. This case passes 2, 2
									// and play_next passes 1, 1, the same pairs the row popup
									// gives to playTrackAt.
									if (adapter != null) {
										if (adapter.countSelected() == 0)
											ToastUtils.show(activity,
													R.string.select_one_song,
													Toast.LENGTH_LONG);
										else {
											trackIDs = QueueUtils.getSelectedTrackIds(activity,
													adapter.getTracks());
											if (trackIDs != null) {
												MusicUtils.playTracks(trackIDs, 2, 2);
											}
										}
									}

									if (actionModeHelper != null)
										actionModeHelper.finish();
									holdActionMode = true;
									break;
								case R.string.play_next:

									if (adapter != null) {
										if (adapter.countSelected() == 0)
											ToastUtils.show(activity,
													R.string.select_one_song,
													Toast.LENGTH_LONG);
										else {
											trackIDs = QueueUtils.getSelectedTrackIds(activity,
													adapter.getTracks());
											if (trackIDs != null) {
												MusicUtils.playTracks(trackIDs, 1, 1);
											}
										}
									}

									if (actionModeHelper != null)
										actionModeHelper.finish();
									holdActionMode = true;
									break;
								case R.string.add_to_playlist:

									// Unlike the other cases, this one passes the selected ids
									// straight to PlaylistUtils without checking for a zero
									// selection.
									if (adapter != null) {
										PlaylistUtils.addToPlaylist(activity, QueueUtils.getSelectedTrackIds(
												activity, adapter.getTracks()));
									}

									if (actionModeHelper != null)
										actionModeHelper.finish();
									holdActionMode = true;
									break;
								case R.string.delete:

									if (adapter != null) {
										if (adapter.countSelected() == 0)
											ToastUtils.show(activity,
													R.string.select_one_song,
													Toast.LENGTH_LONG);
										else {
											trackIDs = QueueUtils.getSelectedTrackIds(activity,
													adapter.getTracks());
											if (trackIDs != null)
												MusicUtils.deleteTracks(activity, trackIDs);
										}
									}

									if (actionModeHelper != null)
										actionModeHelper.finish();
									holdActionMode = true;
									break;
								case R.string.add_to_blacklist:
									holdActionMode = true;
									break;
								case R.string.select_all:

									// The mode stays open here because finish is not called; the
									// count shown becomes the full item count.
									adapter.selectAll();

									if (actionModeHelper != null)
										actionModeHelper.update(activity,
												adapter.getItemCount());
									holdActionMode = true;
									break;
								}

								return holdActionMode;
							}

							@Override
							public final void onDestroyActionMode() {
								if (adapter != null) {
									adapter.deselectAll();
								}
								actionModeHelper = null;
							}
						});
			}
			actionModeHelper.update(activity, adapter.countSelected());
		}
		return false;
	}

	/**
	 * restartLoader drops the current loader and queries again, unlike initLoader; the new list
	 * comes back through onLoadFinished.
	 */
	public final void reloadLoader() {
		activity.getSupportLoaderManager().restartLoader(7, null, this);
	}

	/**
	 * This is a non-static inner class so it can reach the fragment's adapter, recyclerView and
	 * activity.
	 */
	private final class PlayerReceiver extends BroadcastReceiver {
		private PlayerReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.d("BrowseTracks",
					"AudioPlayerBroadCastReceiver.onReceive " + "action=" + action);

			if ("MusicService.REFRESH".equals(action)) {
				reloadLoader();
			} else if ("player.refresh".equalsIgnoreCase(action)) {
				// The adapter rereads its preferences before the inherited refreshData runs.
				if (adapter != null) {
					adapter.refreshPreferences(context);
				}
				refreshData();
			} else if ("MusicService.META_CHANGED_RECENT".equals(action)) {
				reloadLoader();
			} else if ("Main1.LIST_CHANGED".equalsIgnoreCase(action)) {
				initRecyclerView(recyclerView, activity, BrowseTracksFragment.this);
			} else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
				if (adapter != null) {
					long previousCurrentTrackID = adapter.getCurrentTrackId();
					adapter.refreshCurrentTrackId();
					if (recyclerView.getLayoutManager() != null
							&& recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
						LinearLayoutManager lm = (LinearLayoutManager) recyclerView
								.getLayoutManager();
						// only refresh the rows around the visible range
						int first = lm.findFirstVisibleItemPosition() - 3;
						int last = lm.findLastVisibleItemPosition() + 3;
						if (last >= lm.getItemCount())
							last = lm.getItemCount() - 1;
						if (first < 0)
							first = 0;
						long unique = MusicUtils.getCurrentSongId();
						// Nothing is redrawn when the clamped window holds no row.
						if (first > last || first < 0 || last < 0) {
							return;
						}
						try {
							for (; first <= last; first++) {
								if (adapter.getItemId(first) == unique
										|| adapter.getItemId(first) == previousCurrentTrackID) {
									adapter.notifyItemChanged(first);
								}
							}
						} catch (ArrayIndexOutOfBoundsException e) {
							// If a row index is out of range for the adapter, the whole list is
							// redrawn instead.
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!((PlayQueueActivity) activity).isDrawerOpen() && !"free".equalsIgnoreCase("pluto"))
			inflater.inflate(R.menu.view_as, menu);
		menu.findItem(R.id.action_search);
		if (menu.findItem(R.id.up) != null) {
			menu.findItem(R.id.up).setVisible(false);
		}
	}

	@Override
	public Loader<List<Song>> onCreateLoader(int id, Bundle args) {

		return new RecentlyPlayedLoader(activity, 0);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (this.adapter != null) {
			this.adapter.clearTracks();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true; // This is a result flag, whether the event is
								// handling with success

		switch (item.getItemId()) {
		// It handles the selected menu items

		case R.id.menu_view_as_simple:
			Preferences.getInstance(activity).putInt("song_layout", 0);
			switchLayout();
			break;
		case R.id.menu_view_as_cards:
			Preferences.getInstance(activity).putInt("song_layout", 1);
			switchLayout();
			break;
		default:
			// if here is reached, there was no statement that handled the item
			// there needs to be called the superclass
			success = super.onOptionsItemSelected(item);
		}

		// else, the result flag is just returned
		return success;
	}

	/**
	 * This replaces the adapter instead of notifying it, and keeps the current track list. With no
	 * adapter yet it starts from an empty list, which the next onLoadFinished fills through
	 * setTracks.
	 */
	private void switchLayout() {
		initLayoutManager();
		if (adapter == null) {
			adapter = new SongAdapter(activity, new ArrayList<Song>(), this);

			if (recyclerView.getAdapter() != null)
				recyclerView.setAdapter(null);
			recyclerView.setAdapter(adapter);
		} else {
			List<Song> songsarray = adapter.getTracks();
			adapter = new SongAdapter(activity, songsarray, this);

			if (recyclerView.getAdapter() != null)
				recyclerView.setAdapter(null);
			recyclerView.setAdapter(adapter);
		}
	}

	private void initLayoutManager() {
		// A vertical LinearLayoutManager; the META_CHANGED handling only does its partial redraw
		// when the layout manager is of this type.
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
	}

	@Override
	public final void onOptionsClick(final View v, final Song song, int positionInAdapter) {
		// Create the popup menu for song-layout
		PopupMenu popupmenu = new PopupMenu(activity, v);
		Menu menu = popupmenu.getMenu();
		menu.add(Menu.NONE, R.string.play, Menu.FLAG_APPEND_TO_GROUP, R.string.play);
		menu.add(Menu.NONE, R.string.play_next, Menu.FLAG_APPEND_TO_GROUP,R.string.play_next);
		menu.add(Menu.NONE, R.string.add_to_queue, Menu.FLAG_APPEND_TO_GROUP, R.string.add_to_queue);
		menu.add(Menu.NONE, R.string.add_to_playlist, Menu.FLAG_APPEND_TO_GROUP, R.string.add_to_playlist);
		menu.add(Menu.NONE, R.string.remove_from_recent, Menu.FLAG_APPEND_TO_GROUP, R.string.remove_from_recent);
		menu.add(Menu.NONE, R.string.share, Menu.FLAG_APPEND_TO_GROUP, R.string.share);
		menu.add(Menu.NONE, R.string.delete, Menu.FLAG_APPEND_TO_GROUP, R.string.delete);
		menu.add(Menu.NONE, R.string.details, Menu.FLAG_APPEND_TO_GROUP, R.string.details);
		menu.add(Menu.NONE, R.string.go_album, Menu.FLAG_APPEND_TO_GROUP, R.string.go_album);
		menu.add(Menu.NONE, R.string.go_artist, Menu.FLAG_APPEND_TO_GROUP, R.string.go_artist);
		menu.add(Menu.NONE, R.string.ringtone, Menu.FLAG_APPEND_TO_GROUP, R.string.ringtone);
		menu.add(Menu.NONE, R.string.action_search, Menu.FLAG_APPEND_TO_GROUP, R.string.action_search);

		if (DialogUtils.preparePopupMenu(activity, popupmenu)) {
			// Implement a listener for the selected popup menu item click
			popupmenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public final boolean onMenuItemClick(MenuItem item) {
							// Only remove_from_recent returns true; every other case breaks and
							// returns false.
							switch (item.getItemId()) {
							case R.string.play:
								PlayQueueActivity.playTrack(song);
								break;
							case R.string.add_to_queue:
								PlayQueueActivity.playTrackAt(song, 2, 2);
								break;
							case R.string.play_next:
								PlayQueueActivity.playTrackAt(song, 1, 1);
								break;
							case R.string.delete:
								((PlayQueueActivity) activity).confirmDelete(song);
								break;
							case R.string.add_to_playlist:
								PlaylistUtils
										.addToPlaylist(activity, song.getId());
								break;
							case R.string.share:
								((PlayQueueActivity) activity).shareTrack(song);
								break;
							case R.string.details:
								((PlayQueueActivity) activity).editTrackInfo(song);
								break;
							case R.string.ringtone:
								((PlayQueueActivity) activity).setAsRingtone(
										activity, song);
								break;
							case R.string.go_album:
								((PlayQueueActivity) activity).browseAlbum(song);
								break;
							case R.string.go_artist:
								((PlayQueueActivity) activity).browseArtist(song);
								break;
							case R.string.action_search:
								((PlayQueueActivity) activity).searchMedia(song);
								break;
							// Inside a transaction, this sets timeplayed to 0 for the song's row
							// in the favourites table and then restarts the loader so the list is
							// queried again.
							case R.string.remove_from_recent: {
								// reset the play count so the song drops out of the recent list
								MusicDatabase database = MusicDatabase.getInstance(getActivity());
								long songId = song.getId();
								SQLiteDatabase writableDatabase = database.getWritableDatabase();
								ContentValues values = new ContentValues(2);
								writableDatabase.beginTransaction();
								values.put("songid", Long.valueOf(songId));
								values.put("timeplayed", Integer.valueOf(0));
								// update only changes an existing row; if no row matches the song
								// id, nothing is written.
								writableDatabase.update("favourites", values, "songid = ?",
										new String[] { String.valueOf(songId) });
								writableDatabase.setTransactionSuccessful();
								// endTransaction commits because setTransactionSuccessful ran just
								// before it.
								writableDatabase.endTransaction();
								reloadLoader();
								return true;
							}
							default:
								break;
							}
							return false;
						}
					});
		}
	}

	@Override
	public final void pauseImageLoading() {
		if (adapter != null) {
			adapter.pauseImages();
		}
	}

	@Override
	public final void resumeImageLoading() {
		if (adapter != null) {
			adapter.resumeImages();
		}
	}
}
