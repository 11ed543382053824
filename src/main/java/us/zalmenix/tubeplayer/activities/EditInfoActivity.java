/*
 * Screen for editing one song's tags and album art. It reads the song id from the launching
 * intent, looks the song up and reads its tags with jaudiotagger on a background thread, then
 * fills the edit fields, showing a placeholder for empty values. Choices made in the album art
 * dialog only set artworkSource, artworkUri and artworkPath; applyArtwork acts on them later, on
 * the save task's background thread. Saving is gated by the pro preference and, where SD card
 * access is needed, by a stored tree URI. SaveTagsTask copies the field text on the UI thread,
 * writes the tags either straight to the file or through a temporary copy pushed back via a
 * DocumentFile, and reports through the shared saved flag. The activity-level tag strings hold the
 * values read from the file, while SaveTagsTask keeps its own copies of the edited values.
 */
package us.zalmenix.tubeplayer.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.NoSuchElementException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

import us.music.ProVersionPrompt;
import us.music.model.Song;
import us.music.util.ArtUtils;
import us.music.utils.AppUtils;
import us.music.utils.DensityUtil;
import us.music.utils.DialogUtils;
import us.music.utils.Preferences;
import us.music.utils.QueueUtils;
import us.music.utils.ThemeManager;
import us.music.utils.ToastUtils;
import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.utils.DrawerHelper;

public class EditInfoActivity extends BaseMusicActivity implements View.OnClickListener {

	/**
	 * Kept in a field because Picasso holds a Target only weakly; a Target held nowhere else could
	 * be collected before loadArtwork's image arrives, and its callbacks would then never run.
	 */
	private Target albumArtTarget;

	/**
	 * Audio tags to edit
	 */
	private String title, artist, album, albumArtist, genre, producer, year, track, trackTotal, comment, lyrics;

	/**
	 * Boolean to allow editing of tags depending on their availability
	 */
	private boolean titleEnabled = true, artistEnabled = true, albumEnabled = true, albumArtistEnabled = true,
	genreEnabled = true, producerEnabled = true, yearEnabled = true, trackEnabled = true, trackTotalEnabled = true;

	/**
	 * To check whether the changes have been saved to the file
	 */
	private boolean saved = false;

	/**
	 * EditText for values to be used to edit audio tags
	 */
	private EditText titleField, artistField, albumField, albumArtistField, genreField, producerField, yearField, trackField, trackTotalField, commentField, lyricsField;

	/**
	 * Audio file whose tag needs to be edited
	 */
	Song song;
	/**
	 * Id of the song whose tags are edited
	 */
	private Long itemId = 0L;

	private int type = 0;

	/**
	 * Album art
	 */
	ImageView albumArtView;
	/**
	 * Image chosen in the picker, set in onActivityResult. Each artwork choice clears the other
	 * pending source, so after any choice at most one of artworkUri and artworkPath is set.
	 */
	Uri artworkUri;
	/**
	 * Absolute path of the cached artwork file recorded by ArtworkFetchTask; clearArtwork deletes
	 * that file as well as forgetting the path.
	 */
	String artworkPath;

	/**
	 * Sets up the toolbar, theme, views and click listeners before starting LoadTagsTask, so every
	 * field exists by the time that task's onPostExecute fills them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_tags);

		initToolbar();

		setupActionBar();

		DrawerHelper.apply(this, getSupportActionBar(), findViewById(R.id.background));

		this.applyThemeColor(ThemeManager.getInstance().getPrimaryColor());

		// Switches jaudiotagger to its Android mode; this has to happen before LoadTagsTask,
		// started below, reads the file.
		TagOptionSingleton.getInstance().setAndroid(true);

        /*
         * Get the type and id of the song whose tags need to be edited
         */

		type = getIntent().getIntExtra("type", type);
		// Without an "id" extra itemId stays 0 and LoadTagsTask still looks that id up; if no song
		// comes back, the fields stay empty.
		itemId = getIntent().getLongExtra("id", itemId);

		albumArtView = (ImageView) findViewById(R.id.albumart);

		/*
		 * Look up the label views
		 */
		findViewById(R.id.edit_title_text);
		findViewById(R.id.edit_artist_text);
		findViewById(R.id.edit_album_text);
		findViewById(R.id.edit_album_artist_text);
		findViewById(R.id.edit_genre_text);
		findViewById(R.id.edit_producer_text);
		findViewById(R.id.edit_year_text);
		findViewById(R.id.edit_track_text);
		findViewById(R.id.text_of);

        /*
         * Assign EditText objects to their respective fields
         */
		titleField = (EditText) findViewById(R.id.edit_title_field);
		artistField = (EditText) findViewById(R.id.edit_artist_field);
		albumField = (EditText) findViewById(R.id.edit_album_field);
		albumArtistField = (EditText) findViewById(R.id.edit_album_artist_field);
		genreField = (EditText) findViewById(R.id.edit_genre_field);
		producerField = (EditText) findViewById(R.id.edit_producer_field);
		yearField = (EditText) findViewById(R.id.edit_year_field);
		trackField = (EditText) findViewById(R.id.edit_track_field);
		trackTotalField = (EditText) findViewById(R.id.edit_track_total_field);
		commentField = (EditText) findViewById(R.id.edit_comments_field);
		lyricsField = (EditText) findViewById(R.id.edit_lyrics_field);

		final AppCompatButton paste = (AppCompatButton) findViewById(R.id.btn_paste);
		final AppCompatButton searchLyrics = (AppCompatButton) findViewById(R.id.btn_search_lyrics);

		paste.setSupportBackgroundTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));
		searchLyrics.setSupportBackgroundTintList(ColorStateList.valueOf(ThemeManager.getInstance().getAccentColor()));

		/*
		 * Set OnClickListener
		 */
		paste.setOnClickListener(this);
		searchLyrics.setOnClickListener(this);
		albumArtView.setOnClickListener(this);

	/*
	 * Launching Async task to extract tags from the audio file
	 */

		LoadTagsTask loadTagsTask = new LoadTagsTask();
		// Where supported, the task runs on the shared thread pool instead of the serial default
		// executor, so it doesn't wait behind other queued AsyncTasks.
		if (AppUtils.supportsThreadPoolExecutor()) {
			loadTagsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			loadTagsTask.execute();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		if (!"free".equalsIgnoreCase("musicplayer"))
			inflater.inflate(R.menu.edit_tags, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Saving checks pro status first, then SD card access, and only then starts
			// SaveTagsTask. A failed check shows its prompt and returns without saving, so the
			// user has to tap save again afterwards.
			case R.id.save:

				if (!Preferences.getInstance(this).isProVersion()) {
					ProVersionPrompt.show(this);
				} else {

					// When the storage needs SD card access and no tree URI has been stored yet,
					// access is requested instead. onActivityResult stores a granted URI under the
					// same "external_sd_uri" key for request code 100. The song's path is passed
					// when it is known, otherwise a generic label.
					if (AppUtils.needsSdCardAccess() && Preferences.getInstance(EditInfoActivity.this).getString("external_sd_uri", null) == null) {
						AppUtils.requestSdCardAccess(EditInfoActivity.this, song == null ? "External Sdcard" : song.getPath());
					} else {

						// The activity serves both as the Context for resources and toasts and as
						// the Activity that owns the progress dialog.
						EditInfoActivity.SaveTagsTask saveTagsTask = new EditInfoActivity.SaveTagsTask(this, this);
						if (AppUtils.supportsThreadPoolExecutor()) {
							saveTagsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							saveTagsTask.execute();
						}
					}
				}
				return true;

			// The up arrow behaves like the back key.
			case android.R.id.home:
				super.onBackPressed();
				return true;

		}

		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	@TargetApi(19)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are used only when the picker returned OK with an intent; a cancelled pick
		// leaves the current artwork choice untouched.
		if (resultCode == RESULT_OK && data != null) {


			// Request code 2 comes from the gallery pick in onClick; code 1 is handled the same
			// way.
			if (requestCode == 1 || requestCode == 2) {
				artworkUri = data.getData();

				DensityUtil.getInstance();
				// 200dp converted to pixels for the current density, e.g. 400 px at density 2.0.
				// This is the same size applyArtwork loads at when saving.
				int size = (int) DensityUtil.dpToPx(EditInfoActivity.this, 200.0F);
				if (artworkUri != null) {
					// The picked image is only previewed here. Nothing is written until save, when
					// applyArtwork sees artworkSource 1 and uses artworkUri.
					ArtworkManager.getInstance(this).getPicasso().load(artworkUri.toString()).resize(size, size)
							.into(albumArtView, new Callback() {

								@Override
								public void onSuccess() {
									// On success the tint left by the default artwork is removed
									// and the cached-file choice is dropped, so artworkUri becomes
									// the only pending artwork.
									albumArtView.clearColorFilter();
									artworkPath = null;
									artworkSource = 1;
								}

								// A failed load changes nothing, so artworkSource keeps whatever
								// choice was pending before.
								@Override
								public void onError() {

								}
							});
				}
			}

			if (requestCode == 100) {
				Uri treeUri = data.getData();

				// Only the read and write grant bits of the returned flags are passed on, since
				// takePersistableUriPermission accepts just those.
				final int takeFlags = data.getFlags();
				try {
					getContentResolver().takePersistableUriPermission(treeUri, takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

					// A null last segment becomes an empty string, so the split below still yields
					// one element.
					String path = treeUri.getLastPathSegment() != null ? treeUri.getLastPathSegment() : "";

					Log.e("URI", path);

					//selected root directory
					String rootDirectory = "";
					// String.split drops trailing empty strings. A segment like "ABCD-1234:"
					// splits to one element and its tree URI is stored. "ABCD-1234:Music" splits
					// to two, so only the error toast is shown and a folder below the root is
					// never stored.
					String[] rootArray = path.split(":");
					if (rootArray.length == 1)
						Preferences.getInstance(this).putString("external_sd_uri", treeUri.toString());
					else {

						Toast.makeText(this, R.string.error_root_directory_not_selected, Toast.LENGTH_LONG).show();

						rootDirectory = rootArray[1];
					}

					System.out.println(rootDirectory);

				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces the MediaStore album art for the song's album. It deletes the existing albumart
	 * row, writes largeIcon as a JPEG at quality 75 to albumthumbs/<albumId> on external storage,
	 * sends a refresh broadcast and inserts a new row pointing at that file. input is only checked
	 * for existence; the pixels written come from largeIcon. Returns the inserted row's URI;
	 * output unchanged when largeIcon is null or the folder can't be made; null when input is
	 * missing or an exception is caught.
	 */
	private Uri saveAlbumArt(String input, Uri output, Bitmap largeIcon) {
		if (largeIcon != null) {
			File inputFile = new File(input);
			if (inputFile.exists()) {
				try {
					ContentResolver resolver = getContentResolver();
					Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");  // Obtain the albumart uri destination
					// The row for this album id is deleted before the new one is inserted;
					// deletedRows is 0 when the album had none.
					int deletedRows = resolver.delete(ContentUris.withAppendedId(albumArtUri, song.getAlbumId()), null, null);

					System.out.println("deleted" + deletedRows);

					// For album id 42 the thumbnail goes to <external storage>/albumthumbs/42,
					// with no extension although JPEG data is written. applyArtwork's removal case
					// deletes the same path.
					String thumbPath = Environment.getExternalStorageDirectory().toString() + "/albumthumbs/" + String.valueOf(song.getAlbumId());

					String folderPath = Environment.getExternalStorageDirectory().toString() + "/albumthumbs";
					File dirs = new File(folderPath);
					// The thumbnail is written only if the folder already exists or can be
					// created.
					if (dirs.exists() || dirs.mkdirs()) {

						OutputStream outStream = new FileOutputStream(thumbPath);
						largeIcon.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
						outStream.flush();
						outStream.close();
						// The refresh broadcast goes out before the new MediaStore row is
						// inserted.
						notifyPlayerRefresh();

						//Set album art row with the album art path we just generated
						ContentValues values = new ContentValues();
						values.put("album_id", song.getAlbumId());
						values.put("_data", thumbPath);

						output = resolver.insert(albumArtUri, values);
						return output;
					} else {
						System.out.println("error");
						return output;
					}
				} catch (NullPointerException e) {
					System.out.println("error1");
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					System.out.println("error2");
					e.printStackTrace();
				} catch (IOException e) {
					System.out.println("error3");
					e.printStackTrace();
				}
			}
			// the album art could not be saved
			output = null;
		}
		return output;
	}

	/**
	 * Broadcasts the app-defined "player.refresh" action; whatever receives it decides what to
	 * reload.
	 */
	private void notifyPlayerRefresh() {
		sendBroadcast(new Intent("player.refresh"));
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * The artwork choice pending for the next save: 1 picked image, 2 cached artwork fetched by
	 * ArtworkFetchTask, 3 remove, 4 reset, 0 none. applyArtwork acts only on 1, 2 and 3, so 0 and
	 * 4 write nothing when saving.
	 */
	int artworkSource = 0;

	@Override
	@TargetApi(19)

	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_paste:

				// Only the first clip item is used, and only if it has text; an empty or non-text
				// clipboard leaves the lyrics field as it is.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				ClipData clipData = clipboard.getPrimaryClip();
				if (clipData != null && clipData.getItemCount() > 0) {
					ClipData.Item item = clipData.getItemAt(0);
					if (item.getText() != null) {
						lyricsField.setText(item.getText());
					}
				}

				break;

			case R.id.btn_search_lyrics:

				// The query is "<artist> <title> Lyrics", e.g. "Band Song Lyrics". Before the song
				// has loaded the button does nothing.
				if (song != null)
					startWebSearch(song.getArtist() + " " + song.getTitle() + " Lyrics");

				break;
			case R.id.albumart:
				// Artwork editing is gated on the "proversion" boolean preference, which defaults
				// to false.
				if (!Preferences.getInstance(EditInfoActivity.this).getBoolean("proversion", false)) {
					ProVersionPrompt.show(this);
				} else {
					if (song != null) {
						// The dialog lists R.array.albumartsource; the indexes handled below must
						// line up with that array's order.
						MaterialDialog dialog = new MaterialDialog.Builder(this)
								.title(song.getTitle())
								.items(R.array.albumartsource)
								.itemsCallback(new MaterialDialog.ListCallback() {
									@Override
									public void onSelection(MaterialDialog materialDialog, View itemView, int i, CharSequence text) {
										switch (i) {

											// Web search for "<album> <title>" through
											// searchSongOnWeb; nothing found that way comes back
											// to this screen.
											case 0:

												searchSongOnWeb();

												break;
											case 1:
												try {
													// Request code 2 brings the picked image back
													// through onActivityResult, which previews it and
													// sets artworkSource 1.
													Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
													startActivityForResult(intent, 2);
												} catch (ActivityNotFoundException e) {
													com.crash.report.ErrorLogger.logException(e);
													ToastUtils.show(EditInfoActivity.this, getString(R.string.no_image_picker_found), Toast.LENGTH_LONG);
												}

												break;
											case 2:

												if (song != null) {
													// Fetches the album's artwork in the background; on
													// success ArtworkFetchTask sets artworkSource 2 and
													// artworkPath.
													new ArtworkFetchTask(EditInfoActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
												}

												break;
											case 3:

												// Removal is only previewed here with the tinted
												// default image; applyArtwork deletes the stored art
												// when saving. Both pending sources are cleared, so
												// nothing picked earlier is applied.
												artworkSource = 3;
												albumArtView.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY));
												albumArtView.setImageResource(R.drawable.default_artwork);
												artworkUri = null;
												artworkPath = null;

												break;
											case 4:

												// Reset drops the pending pick and cached file
												// through clearArtwork, then reloads the current
												// artwork. applyArtwork has no case 4, so saving
												// writes no artwork.
												artworkSource = 4;
												clearArtwork();
												loadArtwork();

												break;
										}
									}
								})
								.build();

						DialogUtils.show(EditInfoActivity.this, dialog);

					}
				}
				break;
		}
	}

	final void clearArtwork() {
		if (artworkUri != null) {
			ArtworkManager.getInstance(this).invalidateArtwork(artworkUri.toString());
			artworkUri = null;
		}

		if (artworkPath != null) {
			ArtworkManager.getInstance(this).invalidateArtwork("file:///" + artworkPath);
			new File(artworkPath).delete();
			artworkPath = null;
		}

		ArtworkManager.getInstance(this).invalidateArtwork(ArtUtils.getSongArtworkKey(Preferences.getInstance(this).isArtworkOptionEnabled(), song));
	}

	/**
	 * Looks up the album artwork off the UI thread behind a non-cancelable progress dialog, then
	 * shows it on the UI thread and records it as the pending choice. activity.song must be
	 * non-null when the task starts; the dialog's case 2 checks that.
	 */
	final class ArtworkFetchTask extends AsyncTask<Void, Void, Void> {
		MaterialDialog dialog;
		Bitmap albumArt;
		final EditInfoActivity activity;

		ArtworkFetchTask(final EditInfoActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		protected final Void doInBackground(final Void... params) {

			DensityUtil.getInstance();

			// Runs on a worker thread, so a slow load doesn't freeze the screen; albumArt stays
			// null when nothing is found.
			albumArt = DensityUtil.loadBitmap(activity, ArtUtils.getAlbumArtworkKey(activity.song.getArtworkName(), activity.song.getAlbum(), activity.song.getArtist()), true);

			return null;
		}

		@Override
		protected final void onPostExecute(final Void result) {
			super.onPostExecute(result);

			if (albumArt != null) {
				albumArtView.setImageBitmap(albumArt);
				albumArtView.clearColorFilter();

				DensityUtil.getInstance();
				// The path is the album's artwork cache file, not something the load returned.
				// applyArtwork case 2 later reloads from it, and clearArtwork may delete it.
				artworkPath = DensityUtil.getArtworkCacheFile(EditInfoActivity.this, song.getAlbumId()).getAbsolutePath();
				artworkUri = null;
				artworkSource = 2;

			} else {
				ToastUtils.show(activity, R.string.no_image_found, Toast.LENGTH_LONG);
			}

			// The dialog is dismissed on both outcomes.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// cancelable(false) keeps the user from dismissing the dialog, and so from picking
			// another source, while the fetch runs.
			dialog = new MaterialDialog.Builder(activity).title(R.string.please_wait).content(R.string.fetching_image).progress(true, 0).limitIconToDefaultSize().cancelable(false).build();

			DialogUtils.show(EditInfoActivity.this, dialog);
		}
	}

	/**
	 * Carries out the pending artwork choice. It runs on SaveTagsTask's background thread, which
	 * is required because Picasso's get() loads synchronously and refuses the main thread. Every
	 * caller here passes artworkUri as art. Case 1 resolves the picked content URI to a file path
	 * and saves a 200dp bitmap of it. Case 2 does the same from the cached file. Case 3 deletes
	 * the album art row, cache entries and thumbnail.
	 */
	public final void applyArtwork(Uri art) {

		switch (artworkSource) {
			case 1: {
				String path = null;
				String[] proj = {MediaStore.Audio.Media.DATA};

				// The picked URI is asked for its DATA column; a URI that yields no row leaves
				// path null, and the save below is skipped.
				Cursor cursor = getContentResolver().query(art, proj, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndex(proj[0]);
					path = cursor.getString(column_index);
					cursor.close();
				} else if (cursor != null) {
					cursor.close();
				}

				Log.e("path", art.toString() + " is uri");
				Log.e("path", path + " is path");

				// The song's artwork key is evicted before loading, so views showing it reload the
				// new image.
				if (song != null) {
					ArtworkManager.getInstance(this).invalidateArtwork(ArtUtils.getSongArtworkKey(Preferences.getInstance(EditInfoActivity.this).isArtworkOptionEnabled(), song));

				}

				DensityUtil.getInstance();
				int size = (int) DensityUtil.dpToPx(EditInfoActivity.this, 200.0F);
				Bitmap bitmap = null;
				try {
					bitmap = ArtworkManager.getInstance(this).getPicasso().load(art.toString()).resize(size, size).get();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// All three are needed: with no song, no file path or a failed load, nothing is
				// written to MediaStore.
				if (song != null && path != null && bitmap != null) {
					saveAlbumArt(path, art, bitmap);
				}

				break;
			}
			case 2: {

				// Acts only when ArtworkFetchTask recorded a cached file; otherwise case 2 writes
				// nothing.
				if (artworkPath != null) {
					//cached artwork path
					String path = artworkPath;

					Log.e("path", path + " is path");

					if (song != null) {
						ArtworkManager.getInstance(this).invalidateArtwork(ArtUtils.getSongArtworkKey(Preferences.getInstance(EditInfoActivity.this).isArtworkOptionEnabled(), song));
					}
					// Unlike case 1, the album artwork key is evicted too; this case requires a
					// loaded song.
					ArtworkManager.getInstance(this).invalidateArtwork(ArtUtils.getAlbumArtworkKey(song.getArtworkName(), song.getAlbum(), song.getArtist()));

					DensityUtil.getInstance();
					int size = (int) DensityUtil.dpToPx(EditInfoActivity.this, 200.0F);
					Bitmap bitmap = null;
					try {
						bitmap = ArtworkManager.getInstance(this).getPicasso().load("file:///" + path).resize(size, size).get();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Only a loaded bitmap is written; the path itself is only checked for
					// existence inside saveAlbumArt.
					if (song != null && bitmap != null) {
						saveAlbumArt(path, Uri.EMPTY, bitmap);
					}
				}
				break;
			}
			case 3: {

				// Deletes the album's MediaStore art row through QueueUtils' URI; clearArtwork
				// then evicts the cache keys before the files are removed.
				int deletedRows = getContentResolver().delete(QueueUtils.getAlbumArtUri(song.getAlbumId()), null, null);


				clearArtwork();

				try {
					DensityUtil.getInstance();
					// Deletes both the artwork cache file and the albumthumbs/<albumId> thumbnail
					// written by saveAlbumArt. A failure here is only printed, so the refresh
					// below still goes out.
					File cacheFile = DensityUtil.getArtworkCacheFile(EditInfoActivity.this, song.getAlbumId());
					cacheFile.delete();

					File thumbFile = new File(Environment.getExternalStorageDirectory().toString() + "/albumthumbs/" + String.valueOf(song.getAlbumId()));
					thumbFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}

				notifyPlayerRefresh();
				System.out.println("deleted " + deletedRows);


				break;
			}
		}
	}

	/**
	 * The query is "<album> <title>"; nothing happens before the song has loaded.
	 */
	public final void searchSongOnWeb() {
		if (song != null)
			startWebSearch(song.getAlbum() + " " + song.getTitle());
	}

	/**
	 * Hands the query to whatever app handles ACTION_WEB_SEARCH; when there is none, the exception
	 * is logged and a toast is shown instead of crashing.
	 */
	private void startWebSearch(String query) {
		try {
			Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
			intent.putExtra(SearchManager.QUERY, query);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			com.crash.report.ErrorLogger.logException(e);
			ToastUtils.show(EditInfoActivity.this, R.string.no_browser_found, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Saves the edited tags. onPreExecute copies the field text on the UI thread, doInBackground
	 * writes the file and the pending artwork and sets the activity's saved flag, and
	 * onPostExecute reports the result. The task's own copies shadow the activity's tag strings,
	 * which still hold the values read from the file.
	 */
	final class SaveTagsTask extends AsyncTask<String, String, String> {

		private int attemptCount = 0;

		private ProgressDialog progressDialog;

		/**
		 * Extracted from EditText values
		 */
		private String title, artist, album, albumArtist, genre, producer, track, trackTotal, comment, year, lyrics;

		/**
		 * Reference to the activity from which asynctask has been called
		 */
		private Context context;
		private Activity activity;

		/**
		 * @param context  used for resources and toasts
		 * @param activity used as the owner of the progress dialog
		 */
		public SaveTagsTask(Context context, Activity activity) {
			this.context = context;
			this.activity = activity;
		}

		/**
		 * Before starting background task Show Progress Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Indeterminate spinner; onProgressUpdate fills in its message once the background
			// work starts.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(R.string.saving_track_info);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.show();

			/*
			 * Converting EditText values to string
			 */
			if (titleEnabled) {
				// EditText contents are copied here because views may only be read on the UI
				// thread. A disabled field leaves its copy null, and both write paths skip null
				// values.
				title = titleField.getText().toString();
			}

			if (artistEnabled) {
				artist = artistField.getText().toString();
			}

			if (albumEnabled) {
				album = albumField.getText().toString();
			}

			if (albumArtistEnabled) {
				albumArtist = albumArtistField.getText().toString();
			}

			if (genreEnabled) {
				genre = genreField.getText().toString();
			}

			if (producerEnabled) {
				producer = producerField.getText().toString();
			}

			if (trackEnabled) {
				track = trackField.getText().toString();
			}

			if (trackTotalEnabled) {
				trackTotal = trackTotalField.getText().toString();
			}

			if (yearEnabled) {
				year = yearField.getText().toString();
			}

			// Comment and lyrics are copied every time; they have no enabled flag.
			comment = commentField.getText().toString();

			lyrics = lyricsField.getText().toString();


		}

		/**
		 * Writing edited tags to the file
		 */
		protected String doInBackground(String... args) {

			// Called with no values, it only makes onProgressUpdate set the dialog message on the
			// UI thread.
			publishProgress();

            /*
             * Obtain an instance of AudioFile to read tags from
             */
			if (song != null) {

				try {

					File songFile = new File(song.getPath());

					// The indirect route is taken only when SD card access is needed, a tree URI
					// is stored and the file can't be written directly. Otherwise writeTags edits
					// the file in place.
					if (AppUtils.needsSdCardAccess() && Preferences.getInstance(EditInfoActivity.this).getString("external_sd_uri", null) != null && !songFile.canWrite()) {

						// Artwork is applied first, outside the tag write; an exception from it
						// skips the whole tag write and lands in the catch below.
						applyArtwork(artworkUri);

						// The extension is the text after the last dot, e.g. "/music/a.b.mp3"
						// gives "mp3"; a path with no dot gives the whole path. The temp copy
						// keeps the extension because jaudiotagger picks its reader from it.
						String[] parts = song.getPath().split("\\.");

						String ext =  parts[parts.length - 1];

						System.out.println(ext);

						File tempFile = AppUtils.createTempFile(EditInfoActivity.this, ext);

						Log.e("edit", tempFile == null ? "null" : tempFile.getAbsolutePath());

						// Each failure to set up the copy (no temp file, no DocumentFile, failed
						// copy) falls back to writing the original file directly.
						if (tempFile == null) {
							saved = writeTagsWithFallback(songFile);
						} else {

							android.support.v4.provider.DocumentFile doc = AppUtils.getDocumentFile(EditInfoActivity.this, songFile);
							Log.e("edit", doc == null ? "null" : doc.getName() + " " + doc.getUri());

							if (doc == null) {
								saved = writeTagsWithFallback(songFile);
							} else {
								boolean copied = AppUtils.copyToFile(EditInfoActivity.this, doc, tempFile);

								Log.e("edit", String.valueOf(copied));

								if (!copied) {
									saved = writeTagsWithFallback(songFile);
								} else {
									// saved needs both the write to the temp copy and the copy
									// back to the document.
									saved = writeTagsWithFallback(tempFile);

									// Reached only if the write above returned rather than threw.
									// A thrown CannotWriteException or FieldDataInvalidException
									// goes to the outer catch with saved unchanged.
									copied = AppUtils.copyToDocument(EditInfoActivity.this, tempFile, doc);

									Log.e("edit", String.valueOf(copied));
									saved = saved && copied;
								}

							}
						}
					} else {
						// writeTags sets saved itself; its null return carries nothing.
						writeTags(songFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		//writes the tags directly to the file and commits it
		private String writeTags(File file) {

			AudioFile audioFile = null;
			try {
				// Any read failure returns at once, before any field is touched and without
				// changing saved.
				audioFile = AudioFileIO.read(file);
			} catch (CannotReadException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (TagException e) {
				e.printStackTrace();
				return null;
			} catch (ReadOnlyFileException e) {
				e.printStackTrace();
				return null;
			} catch (InvalidAudioFrameException e) {
				e.printStackTrace();
				return null;
			}

            /*
             * Save each enabled tag unless its value is "unknown".
             */

			if (audioFile != null) {

				Tag tag = audioFile.getTag();
				// A file with no tag is left alone and saved keeps its previous value;
				// writeTagsWithFallback creates a default tag instead.
				if (tag != null) {

					// Each field is written only when it is enabled, non-null and not "Unknown" in
					// any letter case. "unknown" and "UNKNOWN" are both skipped, while an empty
					// string is written as empty. An existing field is overwritten and a missing
					// one added. A failure on one field is printed and the others still go
					// through.
					if (titleEnabled && title != null && !title.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.TITLE)) {
								tag.setField(FieldKey.TITLE, title);
							} else {
								tag.addField(FieldKey.TITLE, title);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (albumEnabled && album != null && !album.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.ALBUM)) {
								tag.setField(FieldKey.ALBUM, album);
							} else {
								tag.addField(FieldKey.ALBUM, album);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (artistEnabled && artist != null && !artist.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.ARTIST)) {
								tag.setField(FieldKey.ARTIST, artist);
							} else {
								tag.addField(FieldKey.ARTIST, artist);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (albumArtistEnabled && albumArtist != null && !albumArtist.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.ALBUM_ARTIST)) {
								tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
							} else {
								tag.addField(FieldKey.ALBUM_ARTIST, albumArtist);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (genreEnabled && genre != null && !genre.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.GENRE)) {
								tag.setField(FieldKey.GENRE, genre);
							} else {
								tag.addField(FieldKey.GENRE, genre);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (producerEnabled && producer != null && !producer.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.PRODUCER)) {
								tag.setField(FieldKey.PRODUCER, producer);
							} else {
								tag.addField(FieldKey.PRODUCER, producer);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (yearEnabled && year != null && !year.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.YEAR)) {
								tag.setField(FieldKey.YEAR, year);
							} else {
								tag.addField(FieldKey.YEAR, year);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (trackEnabled && track != null && !track.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.TRACK)) {
								tag.setField(FieldKey.TRACK, track);
							} else {
								tag.addField(FieldKey.TRACK, track);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (trackTotalEnabled && trackTotal != null && !trackTotal.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.TRACK_TOTAL)) {
								tag.setField(FieldKey.TRACK_TOTAL, trackTotal);
							} else {
								tag.addField(FieldKey.TRACK_TOTAL, trackTotal);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					// Comment and lyrics are not gated by any enabled flag.
					if (comment != null && !comment.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.COMMENT)) {
								tag.setField(FieldKey.COMMENT, comment);
							} else {
								tag.addField(FieldKey.COMMENT, comment);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					if (lyrics != null && !lyrics.equalsIgnoreCase("Unknown")) {
						try {
							if (tag.hasField(FieldKey.LYRICS)) {
								tag.setField(FieldKey.LYRICS, lyrics);
							} else {
								tag.addField(FieldKey.LYRICS, lyrics);
							}
						} catch (KeyNotFoundException e) {
							e.printStackTrace();
						} catch (FieldDataInvalidException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}

					try {
						// Artwork is applied just before commit inside the same try, so an
						// exception from applyArtwork also prevents the commit and marks the save
						// failed.
						applyArtwork(artworkUri);
						audioFile.commit();
						// saved becomes true only after commit returns.
						saved = true;
					} catch (Exception e1) {
						e1.printStackTrace();
						saved = false;
					}
				}

			}
			return null;
		}

		//returns true once the tags have been written to the file
		private boolean writeTagsWithFallback(File file) throws FieldDataInvalidException, CannotWriteException {
			// Returns false for a null file, an unreadable file or a file whose tag can't be
			// obtained. Write errors propagate to doInBackground as the declared exceptions
			// instead.
			if (file != null) {
				AudioFile audioFile;
				try {
					audioFile = AudioFileIO.read(file);
				} catch (Throwable ignored) {
					return false;
				}
				Tag tag;
				try {
					// getTagOrCreateAndSetDefault gives an untagged file a new default tag, so it
					// can still be written, unlike in writeTags.
					tag = audioFile.getTagOrCreateAndSetDefault();
				} catch (Throwable ignored) {
					return false;
				}
				if (tag == null) {
					return false;
				}
				// Enabled flags aren't rechecked here; disabled fields arrive as null and are
				// skipped.
				applyTagFields(tag);
				// Returns true once AudioFileIO.write returns without throwing.
				AudioFileIO.write(audioFile);
				return true;
			}
			return false;
		}

		/**
		 * Applies the same per-field rule as writeTags: set the field if present, add it if
		 * missing, skip null or "Unknown" in any case, print and continue on error. Unlike
		 * writeTags it has no enabled-flag checks and no artwork or commit step.
		 */
		private void applyTagFields(Tag tag) {
			if (title != null && !title.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.TITLE)) {
						tag.setField(FieldKey.TITLE, title);
					} else {
						tag.addField(FieldKey.TITLE, title);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}
			}

			if (artist != null && !artist.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.ARTIST)) {
						tag.setField(FieldKey.ARTIST, artist);
					} else {
						tag.addField(FieldKey.ARTIST, artist);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}
			}

			if (title != null && !title.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.TITLE)) {
						tag.setField(FieldKey.TITLE, title);
					} else {
						tag.addField(FieldKey.TITLE, title);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}
			}

			if (album != null && !album.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.ALBUM)) {
						tag.setField(FieldKey.ALBUM, album);
					} else {
						tag.addField(FieldKey.ALBUM, album);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();

				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (artist != null && !artist.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.ARTIST)) {
						tag.setField(FieldKey.ARTIST, artist);
					} else {
						tag.addField(FieldKey.ARTIST, artist);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (albumArtist != null && !albumArtist.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.ALBUM_ARTIST)) {
						tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
					} else {
						tag.addField(FieldKey.ALBUM_ARTIST, albumArtist);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (genre != null && !genre.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.GENRE)) {
						tag.setField(FieldKey.GENRE, genre);
					} else {
						tag.addField(FieldKey.GENRE, genre);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (producer != null && !producer.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.PRODUCER)) {
						tag.setField(FieldKey.PRODUCER, producer);
					} else {
						tag.addField(FieldKey.PRODUCER, producer);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (year != null && !year.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.YEAR)) {
						tag.setField(FieldKey.YEAR, year);
					} else {
						tag.addField(FieldKey.YEAR, year);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (track != null && !track.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.TRACK)) {
						tag.setField(FieldKey.TRACK, track);
					} else {
						tag.addField(FieldKey.TRACK, track);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (trackTotal != null && !trackTotal.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.TRACK_TOTAL)) {
						tag.setField(FieldKey.TRACK_TOTAL, trackTotal);
					} else {
						tag.addField(FieldKey.TRACK_TOTAL, trackTotal);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (comment != null && !comment.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.COMMENT)) {
						tag.setField(FieldKey.COMMENT, comment);
					} else {
						tag.addField(FieldKey.COMMENT, comment);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

			if (lyrics != null && !lyrics.equalsIgnoreCase("Unknown")) {
				try {
					if (tag.hasField(FieldKey.LYRICS)) {
						tag.setField(FieldKey.LYRICS, lyrics);
					} else {
						tag.addField(FieldKey.LYRICS, lyrics);
					}
				} catch (KeyNotFoundException e) {
					e.printStackTrace();
				} catch (FieldDataInvalidException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}

			}

		}

		/**
		 * Run OnUI Thread while publishing results
		 */
		protected void onProgressUpdate(String... args) {
			super.onProgressUpdate(args);

			// The message uses the activity's title, the one read from the file, not the edited
			// copy held by this task; with title "Song" it reads "<saving_song_info_for text>
			// Song.".
			String message = context.getResources().getString(R.string.saving_song_info_for) + " " + EditInfoActivity.this.title + ".";

			progressDialog.setMessage(message);

		}

		/**
		 * Shows the result: a toast and a media scan on success, otherwise an error dialog
		 * or an error toast.
		 */
		@Override
		protected void onPostExecute(String args) {
			super.onPostExecute(args);

			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// The screen was rotated or closed while saving, and its window went with it.
				e.printStackTrace();
			}

			// saved is read here on the UI thread, after doInBackground has finished.
			if (saved) {
				ToastUtils.show(EditInfoActivity.this, R.string.changes_saved, Toast.LENGTH_SHORT);

				// A media scan of the song's path lets MediaStore pick up the new tags.
				Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanFileIntent.setData(Uri.fromFile(new File(song.getPath())));
				EditInfoActivity.this.sendBroadcast(scanFileIntent);

			} else {


				// On KitKat the failure gets a dialog with the kitkat_edit_tag_error_msg text;
				// other versions only get a short toast.
				if (AppUtils.isKitKat()) {
					EditInfoActivity editInfo = EditInfoActivity.this;
					String message = editInfo.getString(R.string.kitkat_edit_tag_error_msg);
					MaterialDialog dialog = new MaterialDialog.Builder(editInfo)
							.title(R.string.unable_to_edit_song_tags)
							.content(message)
							.iconRes(editInfo.getApplicationInfo().icon)
							.negativeText(R.string.ok)
							.limitIconToDefaultSize()
							.build();

					DialogUtils.show(editInfo, dialog);

				} else {
					ToastUtils.show(context, R.string.unable_to_edit_song_tags, Toast.LENGTH_SHORT);
				}

			}

		}


	}

	/**
	 * Loads the song and its tags in the background, then fills the screen on the UI thread. song
	 * and the activity's tag strings are written off the UI thread and read only in onPostExecute,
	 * after doInBackground has finished.
	 */
	final class LoadTagsTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... args) {

			if (itemId != null) {

				// A lookup that finds nothing leaves song null, so neither tags nor artwork are
				// loaded and the screen stays unfilled.
				song = QueueUtils.getSong(EditInfoActivity.this, itemId);

				if (song != null) {
					loadTags(song);
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			super.onPostExecute(args);

			if (song != null) {

				// The artwork load starts first; the fields are filled while it is in flight.
				loadArtwork();

				// Missing or empty values are shown as R.string.unknown; when saving, writeTags
				// and applyTagFields skip a value that reads "Unknown" in any letter case.
				setTextOrUnknown(title, titleField);
				setTextOrUnknown(artist, artistField);
				setTextOrUnknown(album, albumField);
				setTextOrUnknown(albumArtist, albumArtistField);
				setTextOrUnknown(genre, genreField);
				setTextOrUnknown(producer, producerField);
				setTextOrUnknown(year, yearField);
				setTextOrUnknown(track, trackField);
				setTextOrUnknown(trackTotal, trackTotalField);
				setTextOrUnknown(comment, commentField);
				setTextOrUnknown(lyrics, lyricsField);

				// The toolbar shows the title from the song record, not the one read from the tag.
				if (song != null && getSupportActionBar() != null)
					getSupportActionBar().setTitle(song.getTitle());

			}
		}
	}

	/**
	 * Reads the current tag values from the song's file.
	 *
	 * @param song the song whose file is read
	 */
	public final void loadTags(Song song) {


		// Runs on LoadTagsTask's worker thread. Any exception is caught and printed. Fields
		// assigned before the failure keep their new values; the rest keep what they held, which
		// is null on the first load.
		try {
			AudioFile audioFile = AudioFileIO.read(new File(song.getPath()));

            /*
             * Reading tags from the file.
             */
			Tag mp3tag = audioFile.getTag();
			// getFirst gives the first value stored for each field.
			title = mp3tag.getFirst(FieldKey.TITLE);
			artist = mp3tag.getFirst(FieldKey.ARTIST);
			album = mp3tag.getFirst(FieldKey.ALBUM);
			albumArtist = audioFile.getTag().getFirst(FieldKey.ALBUM_ARTIST);
			genre = mp3tag.getFirst(FieldKey.GENRE);
			producer = mp3tag.getFirst(FieldKey.PRODUCER);
			year = mp3tag.getFirst(FieldKey.YEAR);
			track = mp3tag.getFirst(FieldKey.TRACK);
			trackTotal = mp3tag.getFirst(FieldKey.TRACK_TOTAL);
			comment = mp3tag.getFirst(FieldKey.COMMENT);
			lyrics = mp3tag.getFirst(FieldKey.LYRICS);

		} catch (CannotReadException | IOException | ReadOnlyFileException | InvalidAudioFrameException | TagException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the song's current artwork through ArtworkManager, keyed by getSongArtworkKey with
	 * false as its first argument. The Target's callbacks show a placeholder first, then the
	 * loaded bitmap.
	 */
	final void loadArtwork() {
		String uri = ArtUtils.getSongArtworkKey(false, song);
		albumArtTarget = new Target() {
			// A loaded bitmap replaces the placeholder; the tint is cleared only in
			// default-artwork mode, where onPrepareLoad applied it.
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

				albumArtView.setImageBitmap(bitmap);
				if (!ArtworkManager.getInstance(EditInfoActivity.this).isTextPlaceholderEnabled()) {
					albumArtView.clearColorFilter();
				}
			}

			// On failure the placeholder stays; in text-placeholder mode any colour filter is
			// cleared so that placeholder shows untinted.
			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				if (ArtworkManager.getInstance(EditInfoActivity.this).isTextPlaceholderEnabled()) {
					albumArtView.clearColorFilter();
				}
			}

			// While loading, the view shows either a text placeholder made from the song title or
			// the default artwork tinted with the accent colour, depending on the ArtworkManager
			// setting.
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {

				if (ArtworkManager.getInstance(EditInfoActivity.this).isTextPlaceholderEnabled()) {
					albumArtView.setImageDrawable(ArtworkManager.getInstance(EditInfoActivity.this).createPlaceholder(song.getTitle()));
				} else {
					albumArtView.setColorFilter(new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY));
					albumArtView.setImageResource(R.drawable.default_artwork);
				}

			}
		};

		ArtworkManager.getInstance(this).loadInto(albumArtTarget, uri);

	}

	/**
	 * Fills a field with value, or with R.string.unknown when value is null or empty. setText must
	 * run on the UI thread, as it does from LoadTagsTask.onPostExecute.
	 */
	public static void setTextOrUnknown(String value, EditText editText) {
		if (value == null || value.equalsIgnoreCase("") || value.equalsIgnoreCase(null)) {
			editText.setText(R.string.unknown);
		} else {
			editText.setText(value);
		}
	}

}
