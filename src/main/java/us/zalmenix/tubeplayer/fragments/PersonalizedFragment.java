/*
 * Shows three song lists (most played, recently added, recently played), each filled by its own
 * loader with ids 8, 9 and 10. The fragment itself serves as the callbacks for loader 8, and
 * anonymous callbacks serve 9 and 10. initViews runs once per view, either from onCreateView or
 * from onActivityCreated. It sets the activity field, starts the loaders, sets up the lists and
 * registers a broadcast receiver that reloads or redraws rows on playback and library events.
 * onDestroyView reverses this: it unregisters the receiver, destroys all three loaders and nulls
 * activity. Header buttons open a full list in BrowseTrackActivity, and row option buttons open
 * one shared popup menu.
 */
package us.zalmenix.tubeplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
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

import java.util.ArrayList;
import java.util.List;

import us.music.base.BaseFragment;
import us.music.listeners.OnSongClickListener;
import us.music.listeners.TrackClickListener;
import us.music.loaders.MostPlayedLoader;
import us.music.loaders.RecentlyAddedLoader;
import us.music.loaders.RecentlyPlayedLoader;
import us.music.model.Song;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.activities.BrowseTrackActivity;
import us.zalmenix.tubeplayer.activities.PlayQueueActivity;
import us.zalmenix.tubeplayer.adapter.SongAdapter;
import us.zalmenix.tubeplayer.utils.IntentUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public final class PersonalizedFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks, View.OnClickListener, OnSongClickListener, TrackClickListener {
	/**
	 * Adapter of the most-played list only. It is created lazily by onLoadFinished or
	 * rebuildAdapter and read by item clicks, the options menu, image pausing and the receiver, so
	 * each of them checks it for null.
	 */
	private SongAdapter songAdapter;
	protected RecyclerView mostPlayedRecycler;
	protected RecyclerView recentRecycler;
	protected RecyclerView recentlyAddedRecycler;
	/**
	 * One receiver per fragment. initViews registers it and onDestroyView unregisters it, so the
	 * two calls stay paired per view.
	 */
	private PlaybackReceiver playbackReceiver = new PlaybackReceiver();



	/**
	 * Receives results for loader 8. A non-empty list reuses or creates songAdapter, shows the
	 * header and attaches the adapter if the list has none. A null or empty list clears the tracks
	 * and hides the header, but the recycler itself stays visible.
	 */
	@Override
	public final void onLoadFinished(final Loader loader, final Object data) {
		// The loader is built by onCreateLoader as a MostPlayedLoader typed List<Song>, so the
		// unchecked cast matches.
		final List<Song> songList = (List<Song>) data;
		if (songList != null && !songList.isEmpty()) {
			if (songAdapter == null) {
				songAdapter = new SongAdapter(activity, songList, this);
			} else {
				songAdapter.setTracks(songList);
			}
			// getView is null once the view is gone; the header is only changed when it is
			// currently hidden.
			if (getView() != null)
				if (getView().findViewById(R.id.txt_most_played)
						.getVisibility() != View.VISIBLE) {
					getView().findViewById(R.id.txt_most_played)
							.setVisibility(View.VISIBLE);
					getView().findViewById(R.id.img_btn_most_played)
							.setVisibility(View.VISIBLE);
				}

			if (mostPlayedRecycler.getAdapter() == null) {
				mostPlayedRecycler.setAdapter(songAdapter);
			}
			songAdapter.notifyDataSetChanged();

			// A fresh layout manager is set on every load, replacing the one that initRecyclerView
			// installed.
			mostPlayedRecycler.setLayoutManager(new LinearLayoutManager(activity));
			if (mostPlayedRecycler.getVisibility() != View.VISIBLE)
				mostPlayedRecycler.setVisibility(View.VISIBLE);

		} else {
			if (songAdapter != null)
				songAdapter.clearTracks();
			if (getView() != null) {
				getView().findViewById(R.id.txt_most_played)
						.setVisibility(View.GONE);
				getView().findViewById(R.id.img_btn_most_played)
						.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
								   Bundle savedInstanceState) {
		// rootView is kept in a field so that refreshTints can find the headers later.
		rootView = inflater.inflate(R.layout.fragment_personalized,
				container, false);

		mostPlayedRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview_most_played);

		recentRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview_recent);
		recentlyAddedRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview_recently_added);


		View imgBtnMostPlayed = rootView.findViewById(R.id.img_btn_most_played);
		imgBtnMostPlayed.setOnClickListener(this);

		View imgBtnRecentlyAdded = rootView
				.findViewById(R.id.img_btn_recently_added);
		imgBtnRecentlyAdded.setOnClickListener(this);

		View imgBtnRecentlyPlayed = rootView
				.findViewById(R.id.img_btn_recently_played);
		imgBtnRecentlyPlayed.setOnClickListener(this);

		// tintViews reads exactly six views, so this call must pass all six.
		tintViews(ThemeManager.getInstance().getPrimaryColor(), imgBtnMostPlayed, imgBtnRecentlyAdded, imgBtnRecentlyPlayed, rootView.findViewById(R.id.txt_most_played), rootView.findViewById(R.id.txt_recently_added), rootView.findViewById(R.id.txt_recently_played));

		refreshTints();

		// If the activity is attached already, set up now; otherwise onActivityCreated does it
		// because activity is still null.
		if (getActivity() != null)
			initViews();

		return rootView;
	}

	/**
	 * Looks up the three header buttons and three titles from rootView again and tints them with
	 * the current primary color. It does nothing before onCreateView has set rootView.
	 */
	public final void refreshTints() {
		if (rootView != null) {
			tintViews(ThemeManager.getInstance().getPrimaryColor(), rootView.findViewById(R.id.img_btn_most_played), rootView.findViewById(R.id.img_btn_recently_added), rootView.findViewById(R.id.img_btn_recently_played), rootView.findViewById(R.id.txt_most_played), rootView.findViewById(R.id.txt_recently_added), rootView.findViewById(R.id.txt_recently_played));
		}
	}

	/**
	 * Loops over exactly six entries: fewer views throws ArrayIndexOutOfBoundsException and extras
	 * are ignored. AppCompatButton extends TextView, so the button test must come first to get a
	 * background tint rather than a text color. Views of other types are skipped.
	 */
	private static void tintViews(int color, View... views) {
		for (int i = 0; i < 6; ++i) {
			final View v = views[i];
			if (v instanceof AppCompatButton) {
				((AppCompatButton) v).setSupportBackgroundTintList(ColorStateList.valueOf(color));
			} else if (v instanceof TextView) {
				((TextView) v).setTextColor(color);
			}
		}
	}

	/**
	 * Runs once per view. It stores the host activity, which every other method then uses, and
	 * starts the three loaders; initLoader reuses an existing loader with the same id instead of
	 * creating a new one.
	 */
	@Override
	protected final void initViews() {
		activity = (AppCompatActivity) getActivity();

		// Initialize the action bar
		if (activity.getSupportActionBar() != null)
			activity.getSupportActionBar().setTitle(R.string.menu_personalized);

		setHasOptionsMenu(true);
		mostPlayedRecycler.setNestedScrollingEnabled(false);
		// Id 8 is served by this fragment's own onCreateLoader and onLoadFinished.
		activity.getSupportLoaderManager().initLoader(
				8, null, this);

		// Recently added list. Its click listener reads recentlyAddedRecycler's current adapter at
		// click time, so it always acts on the latest track list.
		activity.getSupportLoaderManager().initLoader(
				9, null, new LoaderManager.LoaderCallbacks() {
					@Override
					public Loader<List<Song>> onCreateLoader(int id,
													Bundle args) {
						return new RecentlyAddedLoader(
								activity);
					}

					@Override
					public void onLoadFinished(Loader loader, Object data) {
						final List<Song> songList = (List<Song>) data;
						if (songList != null && !songList.isEmpty()) {
							if (recentlyAddedRecycler.getAdapter() == null) {
								SongAdapter adapter = new SongAdapter(activity, songList, new TrackClickListener() {
									@Override
									public void onOptionsClick(View view, Song song, int position) {
										// The adapter is passed so that blacklisting a song
										// removes its row from this list.
										showSongMenu(view, song, position, (SongAdapter) recentlyAddedRecycler.getAdapter());
									}

									// Plays this list from the clicked row, passing the row's item
									// id; the host must be a PlayQueueActivity or the cast throws.
									@Override
									public void onItemClick(int position) {
										((PlayQueueActivity) activity).playSongsFromQueue(position, ((SongAdapter) recentlyAddedRecycler.getAdapter()).getTracks(), recentlyAddedRecycler.getAdapter().getItemId(position));
									}

									@Override
									public boolean onItemLongClick(int position) {
										return false;
									}
								});
								recentlyAddedRecycler.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							} else {
								((SongAdapter) recentlyAddedRecycler.getAdapter()).setTracks(songList);
								recentlyAddedRecycler.getAdapter().notifyDataSetChanged();
							}

						} else {
							// An empty result hides this card's title and button and clears any
							// existing rows.
							if (getView() != null) {
								getView().findViewById(R.id.txt_recently_added)
										.setVisibility(View.GONE);
								getView().findViewById(R.id.img_btn_recently_added)
										.setVisibility(View.GONE);
							}
							if (recentlyAddedRecycler.getAdapter() != null) {
								((SongAdapter) recentlyAddedRecycler.getAdapter()).clearTracks();
							}
						}
					}

					@Override
					public void onLoaderReset(Loader loader) {
					}
				});

		// Recently played list, built the same way as the recently added one but bound to
		// recentRecycler and the recently played header.
		activity.getSupportLoaderManager().initLoader(
				10, null, new LoaderManager.LoaderCallbacks() {
					@Override
					public Loader<List<Song>> onCreateLoader(int id,
													Bundle args) {
						return new RecentlyPlayedLoader(
								activity, 3);
					}

					@Override
					public void onLoadFinished(Loader loader, Object data) {
						final List<Song> songList = (List<Song>) data;
						if (songList != null && !songList.isEmpty()) {
							if (recentRecycler.getAdapter() == null) {
								SongAdapter adapter = new SongAdapter(activity, songList, new TrackClickListener() {
									@Override
									public void onOptionsClick(View view, Song song, int position) {
										showSongMenu(view, song, position, (SongAdapter) recentRecycler.getAdapter());
									}

									@Override
									public void onItemClick(int position) {
										((PlayQueueActivity) activity).playSongsFromQueue(position, ((SongAdapter) recentRecycler.getAdapter()).getTracks(), recentRecycler.getAdapter().getItemId(position));
									}

									@Override
									public boolean onItemLongClick(int position) {
										return false;
									}
								});
								recentRecycler.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							} else {
								((SongAdapter) recentRecycler.getAdapter()).setTracks(songList);
								recentRecycler.getAdapter().notifyDataSetChanged();
							}

						} else {
							if (getView() != null) {
								getView().findViewById(R.id.txt_recently_played)
										.setVisibility(View.GONE);
								getView().findViewById(R.id.img_btn_recently_played)
										.setVisibility(View.GONE);
							}
							if (recentRecycler.getAdapter() != null) {
								((SongAdapter) recentRecycler.getAdapter()).clearTracks();
							}
						}
					}

					@Override
					public void onLoaderReset(Loader loader) {
					}
				});

		// These two lists get their vertical layout managers once here, unlike the most-played
		// list, whose manager is replaced on each load.
		recentRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
		recentRecycler.setNestedScrollingEnabled(false);
		recentlyAddedRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
		recentlyAddedRecycler.setNestedScrollingEnabled(false);
		// The base class sets up the most-played list; the receiver calls this again on
		// Main1.LIST_CHANGED when the scroll extra is true.
		initRecyclerView(mostPlayedRecycler, activity, this);

		// Every action added here is handled by PlaybackReceiver.onReceive.
		final IntentFilter filter = new IntentFilter("player.refresh");
		filter.addAction("MusicService.REFRESH");
		filter.addAction("MusicService.META_CHANGED");
		filter.addAction("Main1.LIST_CHANGED");
		filter.addAction(".FOLDER_EXCLUDED");

		// Paired with unregisterReceiver in onDestroyView; since initViews runs once per view, the
		// receiver is never registered twice.
		activity.registerReceiver(playbackReceiver, filter);
	}

	/**
	 * A null activity here means onCreateView ran before the fragment was attached, so setup is
	 * still pending.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (activity == null)
			initViews();
	}

	/**
	 * Most-played rows use the shared menu with songAdapter, so a blacklisted song leaves this
	 * list.
	 */
	@Override
	public final void onOptionsClick(final View v, final Song song,
						final int position) {
		showSongMenu(v, song, position, songAdapter);
	}

	/**
	 * Builds a popup whose item ids equal their title string resources, so the switch below
	 * matches on the same R.string values. The adapter is used only to remove a blacklisted row.
	 */
	private void showSongMenu(final View v, final Song song, final int position, final SongAdapter adapter) {
		final PopupMenu popup = new PopupMenu(activity, v);
		final Menu menu = popup.getMenu();
		menu.add(0, R.string.play, 1, R.string.play);
		menu.add(0, R.string.play_next, 1, R.string.play_next);
		menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
		menu.add(0, R.string.add_to_playlist, 1,
				R.string.add_to_playlist);
		menu.add(0, R.string.add_to_blacklist, 1,
				R.string.add_to_blacklist);
		menu.add(0, R.string.share, 1, R.string.share);
		menu.add(0, R.string.delete, 1, R.string.delete);
		menu.add(0, R.string.details, 1, R.string.details);
		menu.add(0, R.string.go_album, 1, R.string.go_album);
		menu.add(0, R.string.go_artist, 1, R.string.go_artist);
		menu.add(0, R.string.ringtone, 1, R.string.ringtone);
		menu.add(0, R.string.action_search, 1, R.string.action_search);

		// The click listener is attached only when preparePopupMenu reports that the menu was shown.
		if (us.music.utils.DialogUtils.preparePopupMenu(activity, popup)) {
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(final MenuItem item) {
					// Most actions go through the host, cast to PlayQueueActivity; play next and
					// add to queue both use playTrackAt with different argument pairs.
					switch (item.getItemId()) {
						case R.string.play_next:
							PlayQueueActivity.playTrackAt(song,
									1, 1);
							break;
						case R.string.add_to_playlist:
							us.zalmenix.tubeplayer.utils.PlaylistUtils.addToPlaylist(activity,
									song.getId());
							break;
						case R.string.play:
							PlayQueueActivity.playTrack(song);
							break;
						case R.string.add_to_blacklist:
							Preferences.getInstance(activity);
							Preferences.addToBlacklist(song, activity, "free".equalsIgnoreCase("pluto"));
							adapter.removeTrack(song);
							break;
						case R.string.details:
							((PlayQueueActivity)activity).editTrackInfo(song);
							break;
						case R.string.go_album:
							((PlayQueueActivity)activity).browseAlbum(song);
							break;
						case R.string.go_artist:
							((PlayQueueActivity)activity).browseArtist(song);
							break;
						case R.string.share:
							((PlayQueueActivity)activity).shareTrack(song);
							break;
						case R.string.ringtone:
							((PlayQueueActivity)activity).setAsRingtone(activity, song);
							break;
						case R.string.delete:
							((PlayQueueActivity)activity).confirmDelete(song);
							break;
						case R.string.add_to_queue:
							PlayQueueActivity.playTrackAt(song,
									2, 2);
							break;
						case R.string.action_search:
							((PlayQueueActivity)activity).searchMedia(song);
							break;
					}
					// False is returned for every item, whether or not it was handled.
					return false;
				}
			});
		}
	}

	/**
	 * The receiver must be unregistered before activity is nulled, because that call needs it.
	 * Destroying loaders 8 to 10 makes the next initViews create fresh ones, and a null activity
	 * is what tells onActivityCreated to run initViews again.
	 */
	@Override
	public final void onDestroyView() {
		activity.unregisterReceiver(playbackReceiver);
		activity.getSupportLoaderManager().destroyLoader(8);
		activity.getSupportLoaderManager().destroyLoader(9);
		activity.getSupportLoaderManager().destroyLoader(10);
		activity = null;
		Log.e("destroy", "called");
		super.onDestroyView();
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Each header button opens BrowseTrackActivity with its own negative playlist id and title: -4
	 * for recently played, -2 for last added and -3 for most played.
	 */
	@Override
	public final void onClick(final View v) {
		switch (v.getId()) {
			case R.id.img_btn_recently_played:
				final Intent recentlyPlayedIntent = new Intent(activity,
						BrowseTrackActivity.class);
				recentlyPlayedIntent.putExtra("playlist_id",
						-4L);
				recentlyPlayedIntent.putExtra("playlist",
						activity.getString(R.string.playlist_recently_played));
				IntentUtils.launch(activity,
						recentlyPlayedIntent, R.string.no_app_found);
				break;
			case R.id.img_btn_recently_added:
				final Intent recentlyAddedIntent = new Intent(activity,
						BrowseTrackActivity.class);
				recentlyAddedIntent.putExtra("playlist_id",
						-2L);
				recentlyAddedIntent.putExtra("playlist",
						activity.getString(R.string.playlist_last_added));
				IntentUtils.launch(activity,
						recentlyAddedIntent, R.string.no_app_found);
				break;
			case R.id.img_btn_most_played:
				final Intent mostPlayedIntent = new Intent(activity,
						BrowseTrackActivity.class);
				mostPlayedIntent.putExtra("playlist_id",
						-3L);
				mostPlayedIntent.putExtra("playlist",
						activity.getString(R.string.playlist_most_played));
				IntentUtils.launch(activity,
						mostPlayedIntent, R.string.no_app_found);
				break;
		}

	}

	/**
	 * restartLoader drops loader 8 and builds a new MostPlayedLoader. Loaders 9 and 10 keep their
	 * callbacks; onContentChanged on a started loader makes it load again.
	 */
	public final void reloadMostPlayed() {
		activity.getSupportLoaderManager().restartLoader(
				8, null, this);
		// The recently added and played cards load again too, so a deleted or excluded song
		// leaves them.
		activity.getSupportLoaderManager().getLoader(9).onContentChanged();
		activity.getSupportLoaderManager().getLoader(10).onContentChanged();
	}

	/**
	 * No menu is inflated here; this only hides the search and up items when the menu already
	 * holds them.
	 */
	@Override
	public final void onCreateOptionsMenu(final Menu menu,
										  final MenuInflater inflater) {
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null)
			searchItem.setVisible(false);

		if (menu.findItem(R.id.up) != null) {
			menu.findItem(R.id.up).setVisible(false);
		}
	}

	@Override
	public final Loader<List<Song>> onCreateLoader(final int id,
													 final Bundle args) {
		return new MostPlayedLoader(activity,
				5);
	}

	@Override
	public final void onLoaderReset(final Loader loader) {
	}

	/**
	 * Each sort choice stores a MediaStore order string and reloads the most-played list. For
	 * example, Z-A stores DEFAULT_SORT_ORDER followed by " DESC". The two view choices store
	 * song_layout as 0 or 1 and rebuild the adapter. Unknown items go to the superclass.
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_sort_by_az:
				sortSongs(MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
				break;
			case R.id.menu_sort_by_za:
				sortSongs(MediaStore.Audio.Media.DEFAULT_SORT_ORDER
						+ " DESC");
				break;
			case R.id.menu_sort_by_duration:
				sortSongs(MediaStore.Audio.Media.DURATION + " DESC");
				break;
			case R.id.menu_sort_by_filename:
				sortSongs(MediaStore.Audio.Media.DATA);
				break;
			case R.id.menu_sort_by_year:
				sortSongs(MediaStore.Audio.Media.YEAR + " DESC");
				break;
			case R.id.menu_sort_by_artist:
				sortSongs(MediaStore.Audio.Media.ARTIST);
				break;
			case R.id.menu_sort_by_artist_za:
				sortSongs(MediaStore.Audio.Media.ARTIST + " DESC");
				break;
			case R.id.menu_sort_by_album:
				sortSongs(MediaStore.Audio.Media.ALBUM);
				break;
			case R.id.menu_sort_by_album_za:
				sortSongs(MediaStore.Audio.Media.ALBUM + " DESC");
				break;
			case R.id.menu_view_as_simple:
				Preferences.getInstance(activity)
						.putInt("song_layout", 0);
				rebuildAdapter();

				break;
			case R.id.menu_view_as_cards:
				Preferences.getInstance(activity)
						.putInt("song_layout", 1);
				rebuildAdapter();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Replaces songAdapter with a new instance holding the old tracks, or an empty list if none
	 * existed yet. The old adapter is detached before the new one is attached.
	 */
	private void rebuildAdapter() {
		if (songAdapter == null) {
			songAdapter = new SongAdapter(activity, new ArrayList<Song>(), this);
			if (mostPlayedRecycler.getAdapter() != null)
				mostPlayedRecycler.setAdapter(null);
			mostPlayedRecycler.setAdapter(songAdapter);
		} else {
			List<Song> items = songAdapter
					.getTracks();
			songAdapter = new SongAdapter(activity, items, this);
			if (mostPlayedRecycler.getAdapter() != null)
				mostPlayedRecycler.setAdapter(null);
			mostPlayedRecycler.setAdapter(songAdapter);
		}
	}

	/**
	 * Saves the sort string under song_sort_order, then restarts loader 8 so the list loads again.
	 */
	private void sortSongs(final String sortBy) {
		Preferences.getInstance(activity).putString("song_sort_order",
				sortBy);
		activity.getSupportLoaderManager().restartLoader(
				8, null, this);
	}

	/**
	 * Tapping the current song expands the player panel, starting playback first if it is paused.
	 * Any other row plays the whole list. For example, tapping row 2 of five songs passes all five
	 * ids and starts at position 2.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (songAdapter != null) {
			final long clickedId = songAdapter.getItemId(position);
			if (MusicUtils.getCurrentSongId() == clickedId) {
				if (MusicUtils.isPlaying()) {
					((PlayQueueActivity)activity).expandPanel();
				} else {
					MusicUtils.play();
					((PlayQueueActivity)activity).expandPanel();
				}
			} else {
				MusicUtils.playTracks(QueueUtils.toIds(songAdapter
								.getTracks()),
						0,
						position);
			}
		}
	}

	@Override
	public final boolean onItemLongClick(final int position) {
		return false;
	}

	/**
	 * Pausing and resuming images only affects the most-played adapter; the other two lists are
	 * untouched.
	 */
	@Override
	public final void pauseImageLoading() {
		if (songAdapter != null)
			songAdapter.pauseImages();
	}

	@Override
	public final void resumeImageLoading() {
		if (songAdapter != null)
			songAdapter.resumeImages();
	}

	/**
	 * An inner class, so it reaches the fragment's adapter, recycler and activity directly.
	 */
	private final class PlaybackReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(final Context context,
									final Intent intent) {
			Log.d("BrowseActivity",
					"AudioPlayerBroadCastReceiver.onReceive action=" + intent.getAction());
			final String action = intent.getAction();
			// A refresh or folder exclusion always reloads the lists. player.refresh reloads them
			// only when the card extra is true; otherwise it only reapplies adapter
			// preferences.
			if ("MusicService.REFRESH".equals(action)) {
				reloadMostPlayed();
			} else if (".FOLDER_EXCLUDED".equals(action)) {
				reloadMostPlayed();
			} else if ("player.refresh".equalsIgnoreCase(action)) {
				if (intent.getBooleanExtra("card", false)) {
					reloadMostPlayed();
				} else {
					if (songAdapter != null)
						songAdapter.refreshPreferences(context);
				}
			} else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
				// The previous current track id is read before refreshCurrentTrackId, so the row
				// of the old song and the row of the new song are both redrawn.
				if (songAdapter != null) {
					long id = songAdapter.getCurrentTrackId();
					songAdapter.refreshCurrentTrackId();
					final RecyclerView.LayoutManager lm = mostPlayedRecycler.getLayoutManager();
					// Without a LinearLayoutManager the visible range cannot be read, so only the
					// stored id is refreshed.
					if (lm == null || !(lm instanceof LinearLayoutManager)) {
						return;
					}
					final LinearLayoutManager layoutManager = (LinearLayoutManager) lm;

					int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

					// Three rows past the last visible one are also checked, clamped to the last
					// item. For example, rows 4 to 10 visible out of 12 items gives 13, which is
					// clamped to 11.
					int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition() + 3;
					if (lastVisibleItemPosition >= layoutManager.getItemCount()) {
						lastVisibleItemPosition = layoutManager.getItemCount() - 1;
					}

					long audioId = MusicUtils.getCurrentSongId();
					// The range must hold at least one row and start at zero or above; an empty
					// list skips the per-row redraw.
					if (firstVisibleItemPosition <= lastVisibleItemPosition
							&& firstVisibleItemPosition >= 0
							&& lastVisibleItemPosition >= 0) {
						// Only rows whose id matches the new or old current song are redrawn; the
						// rest keep their views.
						while (firstVisibleItemPosition <= lastVisibleItemPosition) {

							// If an index runs past the adapter's data, the whole list is redrawn
							// instead and the loop stops.
							try {
								if (songAdapter.getItemId(firstVisibleItemPosition) == audioId || songAdapter.getItemId(firstVisibleItemPosition) == id) {
									songAdapter.notifyItemChanged(firstVisibleItemPosition);
								}
								++firstVisibleItemPosition;
							} catch (ArrayIndexOutOfBoundsException exception) {
								songAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
			} else if ("Main1.LIST_CHANGED".equalsIgnoreCase(action)) {
				// The base class setup is rerun only when the broadcast asks for it with a true
				// scroll extra.
				if (intent.getBooleanExtra("scroll", false))
					initRecyclerView(mostPlayedRecycler, activity, PersonalizedFragment.this);
			}
		}
	}

}
