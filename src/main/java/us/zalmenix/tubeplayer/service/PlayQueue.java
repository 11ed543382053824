/*
 * Keeps a playback queue as an array of long track ids whose first count entries are live, a
 * current position into it, and, while shuffle is on, backupIds holding the unshuffled order.
 * Edits such as insert, removeRange and moveTrack shift entries in place and adjust position so it
 * stays on the same track or on the one that took its place. removeRange can also stop, restart or
 * prepare playback through the MusicService it is given. applyShuffle with mode 1 copies the order
 * into backupIds and permutes trackIds; any other mode copies it back and moves position to follow
 * the current track. saveState and restoreState keep the ids in SharedPreferences as hex strings,
 * and restoreState reads them back only when the stored cardid matches.
 */
package us.zalmenix.tubeplayer.service;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Random;

public final class PlayQueue {
    /**
     * Indexed by a 4-bit value in encode to give that value's lowercase hex digit.
     */
    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    private Random random;
    /**
     * trackIds may be longer than count after growth, and entries from index count upward are not
     * part of the queue. backupIds is null unless it holds the pre-shuffle order.
     */
    private long[] trackIds = new long[0], backupIds = null;
    /**
     * position is -1 until a track is chosen; getPosition and getNextId clamp it before using it
     * as an index.
     */
    private int count = 0, position = -1;

    /**
     * Adopts the caller's array as the queue (the reference is kept, not copied) and drops any
     * shuffle backup. position is left as it was, and a null argument changes nothing.
     */
    public final void setQueue(long[] queue) {
        if (queue != null) {
            trackIds = queue;
            count = queue.length;
            backupIds = null;
        }
    }

    /**
     * Same as setQueue, but also makes the first entry current.
     */
    public final void setQueueFromStart(long[] queue) {
        if (queue != null) {
            trackIds = queue;
            count = queue.length;
            backupIds = null;
            position = 0;
        }
    }

    /**
     * Removes the inclusive index range first..last and returns how many entries went. When force
     * is set and the current track was inside the range, playback moves to the track that now sits
     * at position.
     */
    final int removeRange(MusicService service, int first, int last,
                          boolean force) {
        if (trackIds == null || count == 0) {
            return 0;
        }
        synchronized (this) {
            // An inverted range removes nothing. Otherwise a negative first is raised to 0, or, in
            // the else branch, a last past the end is cut to count - 1.
            if (last < first) {
                return 0;
            } else if (first < 0) {
                first = 0;
            } else if (last >= count) {
                last = count - 1;
            }

            boolean gotonext = false;
            // The current track is being removed, so position goes to first, which after the shift
            // below holds the first track after the range. Example: with count 5 and position 2,
            // removing 1..3 leaves position 1, which now holds what was index 4.
            if (first <= position && position <= last) {
                position = first;
                gotonext = true;
            } else if (position > last) {
                position -= last - first + 1;
            }
            // num is the number of entries after the range. They are copied down over the gap
            // front to back, which works because each destination index is lower than its source.
            int num = count - last - 1;
            for (int i = 0; i < num; i++) {
                trackIds[first + i] = trackIds[last + 1 + i];
            }
            count -= last - first + 1;

            if (gotonext && force) {
                // The queue is now empty, so playback is stopped with both flags set before
                // position is reset.
                if (count == 0) {
                    service.stopPlayback(true, true);
                    position = 0;
                } else {
                    // The range ran to the end of the queue, so playback wraps to the first track.
                    if (position >= count) {
                        position = 0;
                    }
                }
                // The playing state is read before stopPlayback so the new current track is played
                // only if the old one was playing; otherwise it is only prepared.
                boolean wasPlaying = service.isPlaying();
                service.stopPlayback(false, false);
                if (wasPlaying) {
                    service.play(false);
                } else {
                    service.prepareTrack(0,
                            false);
                }
            }
            return last - first + 1;
        }
    }

    /**
     * Removes every occurrence of id from the queue, walking backwards so that indices still to be
     * checked are not shifted by a removal, then removes matching entries from the shuffle backup.
     * Returns the number of queue entries removed.
     */
    public final int removeTrack(MusicService service, long id,
                                 boolean force) {
        int numremoved = 0;
        if (trackIds != null) {
            for (int i = count - 1; i >= 0; i--) {
                if (trackIds[i] == id) {
                    numremoved += removeRange(service, i, i, force);
                }
            }
        }
        if (backupIds != null) {
            // count + numremoved is the queue length before the removals above, which is the
            // number of live entries backupIds still holds.
            for (int i = count + numremoved - 1; i >= 0; i--) {
                if (backupIds[i] == id) {
                    removeBackupRange(i, i, numremoved);
                }
            }
        }
        return numremoved;
    }

    /**
     * Removes only the last occurrence of id from backupIds. numremoved tells how far the backup's
     * live length exceeds count, and it is returned unchanged whether or not a match was found.
     */
    public final int removeFromBackup(long id, int numremoved) {
        if (backupIds != null) {
            for (int i = count + numremoved - 1; i >= 0; i--) {
                if (backupIds[i] == id) {
                    removeBackupRange(i, i, numremoved);
                    return numremoved;
                }
            }
        }
        return numremoved;
    }

    /**
     * A null trackIds forces count to 0, so the queue reads as empty.
     */
    public final int size() {
        if (trackIds == null) {
            count = 0;
        }
        return count;
    }

    /**
     * Inserts list before index last and leaves position unchanged. A negative last discards the
     * current queue first, and a last past the end appends. Example: [A, B, C] with list [X, Y] at
     * 1 becomes [A, X, Y, B, C]. A nonzero fromshuffle also inserts into backupIds when it exists.
     */
    final void insert(long[] list, int last, int fromshuffle) {
        if (list != null) {
            int length = list.length;
            if (last < 0) {
                last = 0;
                count = 0;
            }
            ensureCapacity(count + length, fromshuffle);
            if (last > count) {
                last = count;
            }
            // Copied from the back so the overlapping move to higher indices does not overwrite
            // entries that have not moved yet.
            for (int i = count - 1; i >= last; i--) {
                trackIds[length + i] = trackIds[i];
            }
            for (int i = 0; i < length; i++) {
                trackIds[last + i] = list[i];
            }
            if (fromshuffle != 0 && backupIds != null) {
                for (int i = count - 1; i >= last; i--) {
                    backupIds[length + i] = backupIds[i];
                }
                for (int i = 0; i < length; i++) {
                    backupIds[last + i] = list[i];
                }
            }
            count += length;
        }
    }

    /**
     * Grows trackIds to twice the requested capacity when it is too small, keeping its old
     * contents; capacity 5 on an array of length 4 gives length 10. backupIds is grown only when
     * fromshuffle is nonzero, and a null backupIds then becomes a new zero-filled array.
     */
    private void ensureCapacity(int capacity, int fromshuffle) {
        if (trackIds == null || capacity > trackIds.length) {
            long newlist[] = new long[capacity * 2];
            int freshlen = trackIds != null ? trackIds.length : count;
            if (trackIds != null) {
                System.arraycopy(trackIds, 0, newlist, 0, freshlen);
            }
            trackIds = newlist;
        }
        if (fromshuffle != 0
                && (backupIds == null || capacity > backupIds.length)) {
            long newlist[] = new long[capacity * 2];
            int freshlen = backupIds != null ? backupIds.length : count;
            if (backupIds != null) {
                for (int i = 0; i < freshlen; i++) {
                    newlist[i] = backupIds[i];
                }
            }
            backupIds = newlist;
        }
    }

    /**
     * Removes first..last from backupIds, whose live length is count + offset, without touching
     * count or position. Returns the number removed, or 0 when there is no backup.
     */
    private int removeBackupRange(int first, int last, int offset) {
        synchronized (this) {
            if (last < first) {
                return 0;
            } else if (first < 0) {
                first = 0;
            } else if (last >= count + offset) {
                last = count + offset - 1;
            }

            // The number of backup entries after last, which are moved down over the removed
            // range.
            int num = count - last - 1 + offset;
            if (backupIds != null) {
                for (int i = 0; i < num; i++) {
                    backupIds[first + i] = backupIds[last + 1 + i];
                }
                return last - first + 1;
            }
            return 0;
        }
    }

    /**
     * A shuffle value of 1 saves the current order and shuffles; any other value restores the
     * saved order, if there is one.
     */
    public final void applyShuffle(boolean fromprev, int shuffle) {
        if (shuffle == 1) {
            if (count == 0 || trackIds == null) {
                return;
            }
            // Only live entries are saved and shuffled.
            int tmplen = count < trackIds.length ? count : trackIds.length;
            if (backupIds == null) {
                backupIds = new long[tmplen];
            }
            System.arraycopy(trackIds, 0, backupIds, 0, tmplen);
            if (random == null) {
                random = new Random();
            }
            // Fisher–Yates: slot i - 1 is swapped with a uniformly chosen index in 0..i-1, so
            // every ordering is equally likely.
            for (int i = tmplen; i > 1; i--) {
                swap(trackIds, i - 1, random.nextInt(i));
            }
            // With fromprev, the track that was current before the shuffle is found in the new
            // order and swapped back to the current position, so the current track does not
            // change.
            if (fromprev) {
                for (int i = 0; i < tmplen; i++) {
                    if (trackIds[i] == backupIds[getPosition()]) {
                        swap(trackIds, i, getPosition());
                        break;
                    }
                }
            }
        } else {
            int newlen = count;
            if (backupIds == null || trackIds == null || newlen == 0
                    || backupIds.length == 0) {
                return;
            }
            // position moves to the first index in the saved order that holds the current id, so
            // the same track stays current after the copy.
            long cur = trackIds[getPosition()];
            for (int i = 0; i < newlen; i++) {
                if (backupIds[i] == cur) {
                    position = i;
                    break;
                }
            }
            System.arraycopy(backupIds, 0, trackIds, 0, newlen);
            backupIds = null;
        }
    }

    /**
     * Clamps position into 0..size()-1, stores the clamped value and returns it. It returns -1
     * only for an empty queue. Example: with count 3, a position of 5 gives 2.
     */
    public final int getPosition() {
        synchronized (this) {
            if (size() == 0) {
                return -1;
            }
            if (position < 0) {
                position = 0;
            } else if (position >= size()) {
                position = size() - 1;
            }
            return position;
        }
    }

    private static void swap(long[] array, int first, int second) {
        long tmp = array[first];
        array[first] = array[second];
        array[second] = tmp;
    }

    /**
     * Clamps to 0..count-1; with an empty queue this stores -1.
     */
    public final void setPosition(int position) {
        if (position < 0) {
            position = 0;
        }
        this.position = position >= count ? count - 1 : position;
    }

    /**
     * Moves the entry at from to index to, shifts the entries between them by one, and returns the
     * new position, which stays on the same track. Example: [A, B, C, D] with position 2 (C),
     * moving 0 to 3, gives [B, C, D, A] and position 1.
     */
    public final int moveTrack(int from, int to) {
        synchronized (this) {
            if (from >= count) {
                from = count - 1;
            }
            if (to >= count) {
                to = count - 1;
            }
            if (from < to) {
                long tmp = trackIds[from];
                for (int i = from; i < to; i++) {
                    trackIds[i] = trackIds[i + 1];
                }
                trackIds[to] = tmp;
                if (position == from) {
                    position = to;
                } else if (position >= from && position <= to) {
                    position--;
                }
            } else if (to < from) {
                long tmp = trackIds[from];
                for (int i = from; i > to; i--) {
                    trackIds[i] = trackIds[i - 1];
                }
                trackIds[to] = tmp;
                if (position == from) {
                    position = to;
                } else if (position >= to && position <= from) {
                    position++;
                }
            }
        }
        return position;
    }

    /**
     * Turns the queue into the single track id, reusing the existing array unless it is empty;
     * backupIds is kept.
     */
    public final void replaceWithTrack(long id, int fromshuffle) {
        ensureCapacity(1, fromshuffle);
        count = 1;
        trackIds[0] = id;
        position = 0;
    }

    /**
     * Like replaceWithTrack, but always allocates a new one-entry array; backupIds is kept.
     */
    public final void resetToTrack(long id) {
        count = 1;
        trackIds = new long[1];
        trackIds[0] = id;
        position = 0;
    }

    /**
     * Loads the saved queue when the stored cardid equals cardid, or when no cardid is stored.
     * Returns the length of the saved queue string, or 0 on a mismatch. The fallback ~cardid can
     * never equal cardid. trackIds is sized from the saved length before parsing.
     */
    public final int restoreState(SharedPreferences preferences, int cardid) {
        String q = null;
        int id = cardid;
        if (preferences.contains("cardid")) {
            id = preferences.getInt("cardid", ~cardid);
        }
        if (id == cardid) {
            q = preferences.getString("queue", "");
        }
        int qlen = q != null ? q.length() : 0;
        ensureCapacity(preferences.getInt("length", 0) + 1, 0);
        // The shortest valid string, a single id of 0, is two characters long.
        if (qlen > 1) {
            // The unshuffled order, saved while shuffle was on, is parsed first and kept aside.
            String backup = preferences.getString("backup", "");
            backupIds = null;
            if (backup.length() > 1) {
                // parse fills trackIds, so count is set to the parsed size and getIds copies those
                // entries out before the queue parse below overwrites them.
                count = parse(backup);
                backupIds = getIds();
            }
            count = parse(q);
            // The position is not checked here; getPosition clamps it when it is used.
            position = preferences.getInt("curpos", 0);
        }
        return q != null ? q.length() : 0;
    }

    /**
     * Parses a saved queue string into trackIds and returns the number of entries.
     */
    private int parse(String q) {
        int qlen = q.length();
        int shift = 0;
        long n = 0;
        int plen = 0;
        for (int i = 0; i < qlen; i++) {
            char c = q.charAt(i);
            // A semicolon ends one id, so it is stored, growing the array as needed, and the next
            // id starts.
            if (c == ';') {
                ensureCapacity(plen + 1, 0);
                trackIds[plen] = n;
                plen++;
                n = 0;
                shift = 0;
            } else {
                if (c >= '0' && c <= '9') {
                    // Hex digits come least significant first, each shifted as a long. "a1;"
                    // gives 10 + (1 << 4) = 26.
                    n += (long) (c - '0') << shift;
                } else {
                    if (c >= 'a' && c <= 'f') {
                        n += (long) (c - 'a' + 10) << shift;
                    } else {
                        // Any other character makes the whole string count as empty, and parse
                        // returns 0.
                        plen = 0;
                        break;
                    }
                }
                shift += 4;
            }
        }
        return plen;
    }

    /**
     * Writes the queue, backup, length and position into the caller's editor when the queue is not
     * empty. It does not commit, and an empty queue leaves earlier values in place.
     */
    public final void saveState(SharedPreferences.Editor editor) {
        if (size() > 0) {
            editor.putString("queue", encode(this.getIds(), this.size()));
            // The unshuffled order while shuffle is on; empty otherwise.
            editor.putString("backup", backupIds != null ? encode(backupIds, count) : "");
            editor.putInt("length", count);
            editor.putInt("curpos", position);
        }
    }

    /**
     * Writes each id as lowercase hex, lowest digit first, followed by a semicolon; parse reverses
     * this. Example: 300 is 0x12C, so it becomes "c21;".
     */
    private static String encode(long[] q, int len) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            long n = q[i];
            // Negative ids are left out, so the string may hold fewer entries than the saved
            // length.
            if (n < 0)
                continue;
            else if (n == 0) {
                // The digit loop would emit nothing for 0, so 0 is written explicitly.
                builder.append("0;");
            } else {
                while (n != 0) {
                    int digit = (int) (n & 0xf);
                    n >>>= 4;
                    builder.append(hexDigits[digit]);
                }
                builder.append(";");
            }
        }
        return builder.toString();
    }

    /**
     * Empties the queue logically; the arrays and any backup are kept.
     */
    public final void clear() {
        position = count = 0;
    }

    public final long getCurrentId() {
        // Returns 0 when position is before the start (-1 until one is set) or at or past the end.
        return trackIds != null && position >= 0 && position < count ? trackIds[position] : 0L;
    }

    /**
     * Returns a new array holding only the live entries.
     */
    public final long[] getIds() {
        long[] ids = null;
        if (trackIds == null) {
            ids = new long[0];
        } else {
            int len = count;
            ids = new long[len];
            System.arraycopy(trackIds, 0, ids, 0, len);
        }
        return ids;
    }

    /**
     * Steps back one track, wrapping to the last; an empty queue leaves -1.
     */
    public final void previous() {
        position--;
        if (position < 0) {
            position = size() - 1;
        }
    }

    /**
     * No bounds check here; advance decides what happens past the end.
     */
    public final void next() {
        position++;
    }

    public final int getIndex() {
        return position;
    }

    /**
     * With repmode 2, position is kept and only a negative value becomes 0. Otherwise, if position
     * has moved one past the end, repmode 1 wraps to 0, while other modes step back to the last
     * track and return false.
     */
    public final boolean advance(int repmode) {
        boolean hasNext = true;
        if (repmode == 2) {
            if (position < 0) {
                position = 0;
            }
        } else if (size() == position) {
            if (repmode == 1) {
                position = 0;
            } else {
                position--;
                hasNext = false;
            }
        }
        return hasNext;
    }

    /**
     * One-based, for example "3/10" at position 2 of 10; returns an empty string when simple is
     * false.
     */
    public final String getPositionText(boolean simple) {
        return simple ? (position + 1) + "/" + count : "";
    }

    /**
     * Returns the id that would play after the current one without moving position, or -1 when
     * there is none. Mode 2 gives the current track (clamped), mode 1 wraps from the last track to
     * the first, and other modes stop at the end. Example: with count 4, position 3 and mode 1, it
     * returns trackIds[0].
     */
    public final long getNextId(int repeatMode) {
        int pos = -1;
        if (repeatMode == 2) {
            pos = position >= 0 ? (position >= size() ? size() - 1 : position)
                    : 0;
        } else if (position >= (size() - 1)) {
            switch (repeatMode) {
                case 1:
                    pos = 0;
                    break;
                case 0:
                    pos = -1;
                    break;
                default:
                    pos = -1;
                    break;
            }
        } else {
            pos = position + 1;
        }
        Log.d("queue", "setNextTrack: next play position = " + pos);
        // An empty queue also gives -1, since pos is then -1 or not below size().
        return pos >= 0 ? size() > pos ? trackIds[pos] : -1 : -1;
    }
}
