/*
 * Shows the sound-effects screen. It sets up the toolbar, drawer background and status bar, routes
 * the hardware volume keys to the music stream and makes sure playback is bound. The effects pager
 * fragment is added only on the first creation.
 */
package us.zalmenix.tubeplayer.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.fragments.EffectsPagerFragment;
import us.zalmenix.tubeplayer.utils.DrawerHelper;

/**
 * Hosts the equalizer and sound effects pages. It binds the playback service itself, since the
 * effects live on the service's audio session.
 */
public class EqualizerActivity extends BaseMusicServiceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        initToolbar();
        getSupportActionBar().setTitle(R.string.equalizer);
        DrawerHelper.apply(this, getSupportActionBar(), findViewById(R.id.background));
        applyStatusBarTheme();
        // While this screen is in front, the volume keys adjust music volume instead of the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Called before the pager is added, so the playback binding has already been requested
        // when the effects pages are created.
        ensurePlayback();
        // A recreated activity gets its pager back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new EffectsPagerFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow simply finishes, returning to whatever screen started this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
