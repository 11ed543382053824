/*
 * Runs the whole app once in Robolectric and records what the main screen shows. It indexes a
 * music folder, stands up the playback service by hand and answers the splash screen's permission
 * request. It then launches the main screen from the intent the splash started and pumps service
 * starts, the main looper and drawing for twenty frames. Finally it dumps the view tree and saves
 * the last frame as a PNG. main runs all this outside a test runner and turns the outcome into the
 * exit code.
 */
package us.zalmenix.tubeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import us.zalmenix.tubeplayer.activities.MainActivity;
import us.zalmenix.tubeplayer.activities.SplashScreenActivity;
import us.zalmenix.tubeplayer.service.MusicService;
import us.zalmenix.tubeplayer.testing.MediaFixture;

/**
 * Starts the app headless: mvn -q test-compile exec:java -Dmusic.dir=/path/to/music. The launcher
 * screen asks for storage, which is granted as a user would; the main screen follows with the
 * folder's audio indexed; the folder is the device's storage. Robolectric is the host: it gets the media store stand-in and, for the
 * bound playback service, Android's part. Prints the view tree and writes
 * target/screenshots/MainActivity.png. Surefire's default includes skip this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dir = System.getProperty("music.dir");
        // Without the music.dir property, an empty temporary folder is used instead.
        File music = dir != null ? new File(dir) : Files.createTempDirectory("music").toFile();
        ShadowEnvironment.setExternalStorageDirectory(music.toPath());   // a phone's music lies under its storage
        MediaFixture.index(music);
        System.out.println("music: " + music.getAbsolutePath());

        // Robolectric does not run a real service for bindService. So the service is created here
        // and its binder is registered for its component name, and the app's bind calls then
        // receive this instance.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().visible().get();
        // One second of looper time lets the splash's posted and delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // A null request means the splash asked for nothing, so there is no answer to give.
        if (request != null) {
            // The grant is recorded first, so later permission checks agree with the result
            // delivered next, as if the user had tapped allow.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // The intent the splash started is reused, so MainActivity gets whatever extras the splash
        // set.
        Intent main = shadowOf(splash).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        // Sized once from the laid-out decor view. Each frame redraws into it, so the file holds
        // the last one.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        int startId = 0;
        for (int i = 0; i < 20; i++) {
            Intent started;
            // Robolectric only queues startService calls, so each one is handed to the service
            // here with a rising start id.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(started, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(new Canvas(bitmap));   // a frame, as Android draws: what slides moves on
            // A short real sleep gives background threads time to post their results before the
            // next idle.
            Thread.sleep(20);
        }

        dump(root, "");
        File out = new File("target/screenshots/MainActivity.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * Prints one line per view, indented two spaces per level. Each line shows the class, the id
     * name (or the raw id when the resource has none), a TextView's text, and a gone or invisible
     * mark. Views without a positive id show no id.
     */
    private static void dump(View view, String indent) {
        String id = "";
        if (view.getId() > 0) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hidden = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + hidden);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    public static void main(String[] args) {
        // Failures print their stack traces, and exit status 0 means the launch test passed.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
