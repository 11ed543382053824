/*
 * Exposes the current play queue as a Cursor in queue order. The ids come from
 * MusicUtils.getQueue, the songs come from one media store query sorted by _id, and sortedIds
 * records that query's ids row by row. Moving to a queue position binary-searches that position's
 * id in sortedIds and moves the inner cursor to the matching row, so the getters read the right
 * song. Loading also removes queue entries no longer in the media store, and requery repeats the
 * whole load.
 */
package us.zalmenix.tubeplayer.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.Arrays;

import us.music.util.CursorUtils;
import us.music.utils.QueueUtils;
import us.zalmenix.tubeplayer.utils.MusicUtils;

@SuppressLint("NewApi")
public final class SongCursor extends AbstractCursor {
	/**
	 * Used both as the query projection and as the getColumnNames result, so column indexes agree:
	 * 0 is _id, 4 is duration, 7 is _data.
	 */
	private static final String[] SONG_COLUMNS = {"_id", "title", "artist", "album", "duration", "album_id", "artist_id", "_data"};
	private static final String[] PATH_COLUMNS = {"_id", "title", "_data"};
	private final Context context;
	/**
	 * ids is in queue order; sortedIds is ascending and parallel to the inner cursor's rows, which
	 * binarySearch relies on.
	 */
	private long[] ids;
	private Cursor cursor;
	private int count;
	private long[] sortedIds;
	private int position;

	public SongCursor(Context context) {
		this.context = context;
		loadIds();
	}

	public final int getCount() {
		return count;
	}

	// maps a queue position onto the matching row of the id-sorted cursor
	public final boolean onMove(int oldPosition, int newPosition) {
		if (oldPosition == newPosition) {
			return true;
		}
		// Out-of-range positions, or a queue with nothing loaded, refuse the move.
		if (ids == null || sortedIds == null || newPosition >= ids.length) {
			return false;
		}
		// Example: queue [30, 10, 20] with sortedIds [10, 20, 30]; position 0 looks up 30 and
		// moves to row 2.
		int row = Arrays.binarySearch(sortedIds, ids[newPosition]);
		cursor.moveToPosition(row);
		position = newPosition;
		return true;
	}

	public final String getString(int column) {
		// Failures notify observers through onChange(true) and return "" instead of throwing;
		// getInt and getLong do the same with 0.
		try {
			return cursor.getString(column);
		} catch (Exception e) {
			onChange(true);
			return "";
		}
	}

	public final short getShort(int column) {
		return cursor.getShort(column);
	}

	public final int getInt(final int column) {
		try {
			return cursor.getInt(column);
		} catch (Exception e) {
			onChange(true);
			return 0;
		}
	}

	public final long getLong(int column) {
		try {
			return cursor.getLong(column);
		} catch (Exception e) {
			onChange(true);
			return 0;
		}
	}

	public final float getFloat(final int column) {
		return cursor.getFloat(column);
	}

	public final double getDouble(final int column) {
		return cursor.getDouble(column);
	}

	public final int getType(int column) {
		return cursor.getType(column);
	}

	public final boolean isNull(final int column) {
		return cursor.isNull(column);
	}

	public final String[] getColumnNames() {
		return SONG_COLUMNS;
	}

	public final void deactivate() {
		if (cursor != null) {
			cursor.deactivate();
		}
	}

	/**
	 * Always reports success; the state is rebuilt from the current queue.
	 */
	public final boolean requery() {
		if (cursor != null) {
			cursor.close();
		}
		loadIds();
		return true;
	}

	public final void close() {
		// Errors while closing the inner cursor are ignored so super.close still runs.
		try {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
		}
		super.close();
	}

	private void loadIds() {
		cursor = null;
		ids = MusicUtils.getQueue();
		count = ids.length;
		// An empty queue runs no query, leaving the inner cursor null and count 0.
		if (count != 0) {
			// Example: queue [30, 10, 20] builds "_id IN (30,10,20)".
			StringBuilder cursorQuery = new StringBuilder();
			cursorQuery.append("_id IN (");
			for (int i = 0; i < count; i++) {
				cursorQuery.append(ids[i]);
				if (i < count - 1) {
					cursorQuery.append(",");
				}
			}
			cursorQuery.append(")");
			cursor = QueueUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, cursorQuery.toString(), null, "_id");
			// A failed query leaves the cursor looking empty.
			if (cursor == null) {
				count = 0;
				return;
			}
			int cursorCount = cursor.getCount();
			sortedIds = new long[cursorCount];
			cursor.moveToFirst();
			int idColumn = cursor.getColumnIndexOrThrow("_id");
			for (int i = 0; i < cursorCount; i++) {
				sortedIds[i] = CursorUtils.getLong(cursor, idColumn);
				cursor.moveToNext();
			}
			cursor.moveToFirst();
			position = -1;
			// queue entries that are no longer in the media store get removed
			int removed = 0;
			// Each queue id absent from the query result is removed, and the values removeTrack
			// returns are summed to tell whether the queue changed.
			for (int i = ids.length - 1; i >= 0; i--) {
				long id = ids[i];
				if (Arrays.binarySearch(sortedIds, id) < 0) {
					removed += MusicUtils.removeTrack(id, false);
				}
			}
			if (removed > 0) {
				// count follows the shortened queue, while sortedIds still describes the inner
				// cursor's rows.
				ids = MusicUtils.getQueue();
				count = ids.length;
				if (count == 0) {
					sortedIds = null;
				}
			}
		}
	}
}
