/*
 * Turns a launcher shortcut or a voice "play from search" intent into playback, then opens the
 * main screen and closes itself. onCreate binds to the music service and title-cases the "query"
 * extra; nothing else happens until onServiceConnected. A search action starts a SearchLoader
 * whose callback picks track ids from the first hit. Other intents carry a mime_type and id that
 * are resolved to track ids on AsyncRunner. Every path ends in launchAndFinish, which plays
 * trackIds if any, opens MainActivity unless open_audio is false, and finishes; onDestroy releases
 * the binding.
 */
package us.zalmenix.tubeplayer.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import us.music.model.Song;
import us.music.tasks.AsyncRunner;
import us.music.tasks.SearchLoader;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.service.IMusicService;
import us.zalmenix.tubeplayer.utils.MusicUtils;

public class ShortcutActivity extends AppCompatActivity implements
        ServiceConnection {


	/**
	 * Token returned by bindToService, kept so onDestroy can unbind exactly once.
	 */
	private MusicUtils.ServiceToken playbackHandle;
	/**
	 * Copy of the last search results, refilled by onLoadFinished and cleared on loader reset.
	 */
	private final ArrayList<Song> results = new ArrayList<Song>();
	protected IMusicService service;
	private Intent intent;
	/**
	 * Set true for artist, album and genre shortcuts and false for playlist, favorites and
	 * last-added ones.
	 */
	private boolean listMode;
	/**
	 * Stays null until a shortcut lookup or search result fills it; launchAndFinish plays it only
	 * when it is non-null and non-empty.
	 */
	private long[] trackIds;
	private String query;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		playbackHandle = MusicUtils.bindToService(this, this, getIntent());
		intent = getIntent();
		String queries = intent.getStringExtra("query");
		if (!TextUtils.isEmpty(queries)) {

			char[] array = queries.toCharArray();
			boolean capital = true;

			// The flag starts true and every whitespace sets it again, so "pink  floyd" becomes
			// "Pink  Floyd" and runs of spaces are harmless.
			for (int i = 0; i < array.length; i++) {

				// Title-case the first letter of each word
				if (Character.isWhitespace(array[i])) {
					capital = true;
				} else if (capital) {
					array[i] = Character.toTitleCase(array[i]);
					capital = false;
				}
			}
			queries = new String(array);
		}
		// Left null or empty when the extra is missing or blank, and passed to SearchLoader
		// unchanged in that case.
		query = queries;

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iService) {
		service = IMusicService.Stub.asInterface(iService);
		// Search intents are answered through the loader; the remaining branches handle shortcut
		// extras.
		if (intent.getAction() != null
				&& intent.getAction().equals(
						MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
			getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
		} else if (intent.getExtras() != null && service != null) {
			AsyncRunner.execute(new Runnable() {
				@Override
				public void run() {
					// A mime_type matching none of the branches leaves trackIds null, so
					// launchAndFinish only opens the main screen.
					String type = intent.getExtras().getString("mime_type");
					if ("vnd.android.cursor.dir/artists".equals(type)) {
						listMode = true;
						trackIds = QueueUtils.getSongIdsForArtist(ShortcutActivity.this,
								intent.getExtras().getLong("id"));
					} else if ("vnd.android.cursor.dir/albums".equals(type)) {
						listMode = true;
						trackIds = QueueUtils.getSongIdsForAlbum(ShortcutActivity.this,
								intent.getExtras().getLong("id"));
					} else if ("vnd.android.cursor.dir/genre".equals(type)) {
						listMode = true;
						trackIds = QueueUtils.getSongsForGenre(ShortcutActivity.this,
								intent.getExtras().getLong("id"));
					} else if ("vnd.android.cursor.dir/playlist".equals(type)) {
						listMode = false;
						trackIds = QueueUtils.getPlaylistSongIds(ShortcutActivity.this,
								intent.getExtras().getLong("id"));
					} else if (getString(R.string.playlist_favorites)
							.equals(type)) {
						listMode = false;
						trackIds = QueueUtils.getFavoriteSongs(ShortcutActivity.this);
					} else if (getString(R.string.playlist_last_added).equals(
							type)) {
						listMode = false;
						trackIds = QueueUtils.getLastAddedSongs(ShortcutActivity.this);
					}
					launchAndFinish();
				}
			});
		} else {
			// With no extras or no service there is nothing to resolve, so the activity just hands
			// off and closes.
			launchAndFinish();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleared after unbinding so a repeated onDestroy does not unbind twice.
		if (playbackHandle != null) {
			MusicUtils.unbindFromService(playbackHandle);
			playbackHandle = null;
		}

	}

	private void launchAndFinish() {
		// Defaults to true, so only an explicit false keeps the main screen closed.
		boolean openAudio = intent.getBooleanExtra("open_audio", true);
		if (trackIds != null && trackIds.length > 0) {
			MusicUtils.playTracks(trackIds, 0, 0);
		}
		if (openAudio) {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP makes an existing MainActivity in the task come forward with the
			// activities above it closed, instead of a second copy stacking up.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	private final LoaderManager.LoaderCallbacks<List<Song>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Song>>() {

		@Override
		public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
			// Searches with the title-cased query built in onCreate.
			return new SearchLoader(ShortcutActivity.this, query);
		}

		@Override
		public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
			if (data != null && !data.isEmpty()) {
				results.clear();
				for (Song object : data) {
					results.add(object);
				}
				// Only the first hit is used; the rest are kept in results but never played.
				String songName = results.get(0).getTitle();
				String albumName = results.get(0).getAlbum();
				String artistName = results.get(0).getArtist();
				long id = results.get(0).getId();
				// A non-null title wins and plays that single song; the album lookup runs only
				// when the title is null, and the artist lookup only when title and album are both
				// null.
				if (trackIds == null && songName != null) {
					trackIds = new long[] { id };
				} else if (trackIds == null && albumName != null) {
					trackIds = QueueUtils.getSongIdsForAlbum(ShortcutActivity.this, id);
				} else if (trackIds == null && artistName != null) {
					trackIds = QueueUtils.getSongIdsForArtist(ShortcutActivity.this, id);
				}
				launchAndFinish();
			} else {

				// No results: play the favorites when the query names that playlist
				boolean favorite = false;
				// Both favorites strings are compared exactly against the title-cased query, so a
				// match needs the resource text in that casing.
				String key = getString(R.string.playlist_favorites);
				if (key.equals(query)) {
					favorite = true;
				} else {
					String key2 = getString(R.string.playlist_favorite);
					if (key2.equals(query)) {
						favorite = true;
					}
				}

				if (favorite) {
					// Favorites are played directly here rather than through trackIds, which is
					// still null on this path, so the following launchAndFinish does not start
					// playback again.
					MusicUtils.playTracks(QueueUtils.getFavoriteSongs(ShortcutActivity.this),
							0, 0);
				}

				launchAndFinish();
			}
		}

		@Override
		public void onLoaderReset(Loader<List<Song>> loader) {
			results.clear();
		}
	};

}
