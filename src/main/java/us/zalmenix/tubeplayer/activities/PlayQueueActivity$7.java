package us.zalmenix.tubeplayer.activities;

import us.music.utils.AudioFormatter;
import us.zalmenix.tubeplayer.utils.MusicUtils;

/**
 * The same position value feeds both the slider and the elapsed-time text. The slider's max must
 * use the units MusicUtils.getPosition returns.
 */
final class PlayQueueActivity$7 implements Runnable {
    @Override
    public final void run() {
        int pos = MusicUtils.getPosition();
        activity.progressSlider.setProgress(pos);
        activity.currentDurationText.setText(AudioFormatter.formatDuration(pos));
    }

    final PlayQueueActivity activity;

    PlayQueueActivity$7(PlayQueueActivity activity) {
        this.activity = activity;
    }
}
