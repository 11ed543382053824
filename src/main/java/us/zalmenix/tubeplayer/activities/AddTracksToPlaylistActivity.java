/*
 * Lists tracks loaded for a playlist id taken from the intent, and lets a tap or a long press
 * toggle each track in or out of that playlist. onCreate builds the views, reads the id, starts
 * the loader and registers a broadcast receiver. Each finished load installs a new adapter, and
 * the search box filters whichever adapter is current. Every toggle adds or removes the track
 * right away and broadcasts "Main1.UPDATE_PLAYLIST_TRACK", so leaving through the check icon has
 * nothing left to commit. A "MusicService.REFRESH" broadcast restarts the same loader id.
 */
package us.zalmenix.tubeplayer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import us.music.listeners.TrackClickListener;
import us.music.loader.PlaylistTracksLoader;
import us.music.model.Song;
import us.music.utils.Preferences;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.SongAdapter;
import us.zalmenix.tubeplayer.utils.PlaylistUtils;
import us.zalmenix.tubeplayer.utils.ThemeUtils;
import us.zalmenix.tubeplayer.utils.DrawerHelper;

public class AddTracksToPlaylistActivity extends BaseMusicServiceActivity
		implements LoaderManager.LoaderCallbacks, TrackClickListener {

	/**
	 * Id shared by initLoader in onCreate and restartLoader in reloadTracks, so a refresh replaces
	 * the same loader instead of starting a second one.
	 */
	private int loaderId;
	private SongAdapter adapter;
	private RecyclerView songsList;
	/**
	 * Null when the intent carried no id (see onCreate); otherwise passed to the loader and to
	 * every add or remove.
	 */
	private Long playlistId;
	/**
	 * Kept so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver refreshReceiver;

	public AddTracksToPlaylistActivity() {
		loaderId = 0;
	}

	@Override
	@SuppressLint({"InlinedApi", "NewApi"})
	@TargetApi(11)
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_song_playlist);

		initViews();
		initToolbar();

		DrawerHelper.apply(this, getSupportActionBar(), findViewById(R.id.background));

		// A solid background is set only when ThemeUtils reports a light theme; the colour then
		// follows this activity's own isDarkTheme, black when dark and white otherwise.
		if (!ThemeUtils.isDarkTheme()) {
			if (this.isDarkTheme()) {
				findViewById(R.id.background).setBackgroundColor(ContextCompat.getColor(this, R.color.black));
			} else {
				findViewById(R.id.background).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			}
		}

		applyStatusBarTheme();
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.add_tracks);
		// The up arrow is drawn as a check mark; tapping it reaches onOptionsItemSelected as
		// android.R.id.home, which finishes the activity.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_check);
		this.songsList = (RecyclerView) findViewById(R.id.songs_list);
		this.songsList.setLayoutManager(new LinearLayoutManager(this));
		// scrollListener is a field initializer, so it already exists by the time onCreate runs.
		this.songsList.addOnScrollListener(this.scrollListener);
		// The hardware volume keys control music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// values below -9 mean no playlist id was passed
		final long playlistId = this.getIntent().getLongExtra("playlist_id", -10L);
		// Example: with the extra missing, -10 is read and the field becomes null; any id of -9 or
		// more, such as 0 or 42, is kept as a Long.
		this.playlistId = ((playlistId < -9L) ? null : Long.valueOf(playlistId));

		// initLoader calls onCreateLoader only if no loader with this id exists yet; the result
		// arrives in onLoadFinished.
		this.getSupportLoaderManager().initLoader(this.loaderId, null, this);
 
		this.refreshReceiver = new UpdateReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MusicService.REFRESH");
        intentFilter.addAction("MusicService.META_CHANGED");
        // Both actions are handled by UpdateReceiver; this registration is paired with the
        // unregister in onDestroy.
        registerReceiver(this.refreshReceiver, intentFilter);
        
      EditText edtSearch = (EditText) findViewById(R.id.edt_search);
      edtSearch.addTextChangedListener(new TextWatcher () {
		@Override
		public void afterTextChanged(Editable arg0) {
		}
		@Override
		public void beforeTextChanged(CharSequence sequence,  int arg1, int arg2, int arg3) {
		}
		@Override
		public void onTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
			if (adapter != null) {
				// Filters whichever adapter the last load installed; until the first load finishes
				// the adapter is null and typing has no effect.
				adapter.getFilter().filter(sequence);
			}
		}
      });
    }

	@Override
    public final boolean onItemLongClick(final int position) {
		// Same toggle as onItemClick, but it reports true whenever an adapter exists so the long
		// press counts as handled; with no adapter it returns false.
		boolean handled = false;
		if (this.adapter != null) {
			handled = true;
			final Song track = this.adapter.getTrack(position);
			// The selection flag lives on the Song object, so it lasts only as long as the adapter
			// holding these objects.
			track.setSelected(!track.isSelected());
			this.adapter.notifyItemChanged(position);
			// The new flag decides the action: a track that becomes selected is added, and one
			// that becomes unselected is removed.
			if (track.isSelected()) {
				this.addToPlaylist(track);
			} else {
				this.removeFromPlaylist(track);
			}
		}
		return handled;
	}

	@Override
   public final void onItemClick(final int position) {
      // With no adapter yet (no load finished), the tap is ignored.
      if (this.adapter != null) {
         final Song track = this.adapter.getTrack(position);
         track.setSelected(!track.isSelected());
         this.adapter.notifyItemChanged(position);
         if (track.isSelected()) {
            addToPlaylist(track);
         } else {
            removeFromPlaylist(track);
         }
      }
	}

	@Override
	public final void onOptionsClick(final View view, final Song track, final int position) {
		final PopupMenu popupMenu = new PopupMenu(this, view);
		final Menu menu = popupMenu.getMenu();
		// Each item id is the string resource id itself, which is what the switch below matches
		// on.
		menu.add(0, R.string.play, 1, R.string.play);
		menu.add(0, R.string.play_next, 1, R.string.play_next);
		menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
		menu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
		menu.add(0, R.string.add_to_blacklist, 1, R.string.add_to_blacklist);
		menu.add(0, R.string.share, 1, R.string.share);
		menu.add(0, R.string.delete, 1, R.string.delete);
		menu.add(0, R.string.details, 1, R.string.details);
		menu.add(0, R.string.go_album, 1, R.string.go_album);
		menu.add(0, R.string.go_artist, 1, R.string.go_artist);
		menu.add(0, R.string.ringtone, 1, R.string.ringtone);
		menu.add(0, R.string.action_search, 1, R.string.action_search);
		popupMenu.show();
		// The listener is attached after show(); it only needs to be in place before the user
		// picks an item.
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public final boolean onMenuItemClick(final MenuItem item) {
				switch (item.getItemId()) {
				case R.string.go_album:
					browseAlbum(track);
					break;
				case R.string.share:
					shareTrack(track);
					break;
				case R.string.play_next:
					playTrackAt(track, 1, 1);
					break;
				case R.string.add_to_queue:
					playTrackAt(track, 2, 2);
					break;
				case R.string.ringtone:
					setAsRingtone(AddTracksToPlaylistActivity.this, track);
					break;
				case R.string.go_artist:
					browseArtist(track);
					break;
				case R.string.add_to_playlist:
					// Adds the track to this screen's playlist, by the same path a tap uses.
					addToPlaylist(track);
					break;
				case R.string.add_to_blacklist:
					Preferences.getInstance(AddTracksToPlaylistActivity.this);
					// The third argument evaluates to false.
					Preferences.addToBlacklist(track, AddTracksToPlaylistActivity.this, "free".equalsIgnoreCase("pluto"));
					// Drops the row at the position captured when the menu was opened.
					AddTracksToPlaylistActivity.this.adapter.removeTrackAt(position);
					break;
				case R.string.play:
					playTrack(track);
					break;
				case R.string.action_search:
					searchMedia(track);
					break;
				case R.string.delete:
					confirmDelete(track);
					break;
				case R.string.details:
					editTrackInfo(track);
					break;
				}
				// Reports the click as not consumed in every case.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ensurePlayback();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Pairs with the single registerReceiver call in onCreate.
		this.unregisterReceiver(this.refreshReceiver);
		super.onDestroy();
	}
 
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater();
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		switch (id) {
		// Reached through the check icon; toggles were already applied one by one, so finishing
		// only closes the screen.
		case android.R.id.home:
			handled = true;
			this.finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			
			break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
 
	@Override
	public Loader<List<Song>> onCreateLoader(final int id, final Bundle args) {
		// Called from initLoader and restartLoader; a null playlistId is passed on unchanged.
		return new PlaylistTracksLoader(this, this.playlistId);
	}

	@Override
    @TargetApi(11)
    public void onLoadFinished(final Loader loader, final Object objData) {
    	@SuppressWarnings("unchecked")
		List<Song> data = (List<Song>)objData;
        // A null or empty result still installs a fresh empty adapter, so the list and the search
        // box work on an empty set.
        if (data == null || data.isEmpty()) {
        	this.adapter = new SongAdapter(this, new ArrayList<Song>(), this);
            this.songsList.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
            return;
        }
        // Each load wraps the loaded list in a new adapter, which replaces the old one along with
        // its filter state.
        this.adapter = new SongAdapter(this, data, this);
        this.songsList.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
    }

	@Override
	public void onLoaderReset(final Loader loader) {
		// Clears the rows so the list stops showing data from the loader being reset.
		if (this.adapter != null) {
			this.adapter.clearTracks();
		}
	}

	private final class UpdateReceiver extends BroadcastReceiver {
	 
		  @Override
		  public final void onReceive(final Context context, final Intent intent) {
	            final String action = intent.getAction();
	            intent.getStringExtra("command");
	            // Defaults to -1 when absent; the id is only logged.
	            final long id = intent.getLongExtra("id", -1);

	            Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + id);

	            // REFRESH is matched exactly and reloads the tracks; META_CHANGED is matched
	            // ignoring case and only calls refreshPreferences on the current adapter.
	            if ("MusicService.REFRESH".equals(action)) {
	            	AddTracksToPlaylistActivity.this.reloadTracks();
	            } else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
	            	if (AddTracksToPlaylistActivity.this.adapter != null) {
	            		AddTracksToPlaylistActivity.this.adapter.refreshPreferences(context);
	            	}
	            }
		  }
	}

	public final void reloadTracks() {
	      // restartLoader drops the current load and runs onCreateLoader again under the same id,
	      // ending in a fresh adapter in onLoadFinished.
	      this.getSupportLoaderManager().restartLoader(this.loaderId, null, this);
	}

	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

	      @Override
	      public final void onScrolled(final RecyclerView view, final int dx, final int dy) {
	      }

	      @Override
	      public final void onScrollStateChanged(final RecyclerView view, final int newState) {
	            // Image loading resumes while the list is being dragged or is settling. Any other
	            // state, i.e. idle, resumes it too.
	            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
	            	if (AddTracksToPlaylistActivity.this.adapter != null) {
	                  AddTracksToPlaylistActivity.this.adapter.resumeImages();
	            	}
	            } else if (AddTracksToPlaylistActivity.this.adapter != null) {
	                  AddTracksToPlaylistActivity.this.adapter.resumeImages();
	            }
	      }
	 };
 
	 private void addToPlaylist(final Song track) {
	      final long id = track.getId();
	      final long playlistId = this.playlistId;
	      // Passes a one-element id array holding just the toggled track.
	      PlaylistUtils.addTracks(this, new long[] {id}, playlistId);
	      this.notifyPlaylistChanged();
       }
	 
	 private void removeFromPlaylist(final Song track) {
	      final long id = track.getId();
	      final long playlistId = this.playlistId;
	      // Members of this playlist on the external volume; the delete removes every member row
	      // whose audio_id equals this track's id.
	      final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
	      final int success = this.getContentResolver().delete(uri, "audio_id = ? ",
	                  new String[] {Long.toString(id)});
          // success is the number of deleted rows, e.g. 1 for one entry or 0 if the track was not
          // a member, and it is formatted into the toast text.
          ToastUtils.show(this, String.format(this.getString(R.string.song_removed_from_playlist), success), Toast.LENGTH_LONG);
          sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_TRACK"));
          this.notifyPlaylistChanged();
	 }

	 private void notifyPlaylistChanged() {
         // Tells listeners for this action that the playlist's tracks changed.
         sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_TRACK"));
    }
}
