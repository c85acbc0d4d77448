package com.pelnotra.musicmedia.djnamemixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * What the phone does around the app: a fresh process state, Debian's ffmpeg where the ffmpeg
 * library runs its binary, and the real lengths of the media files that players open.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> mainController;
    MainActivity main;

    @Before
    public void freshApp() throws Exception {
        // These statics outlive each test in the same JVM, so every test starts from the defaults.
        MainActivity.music1Path = null;
        MainActivity.music2Path = null;
        MainActivity.music1Name = null;
        MainActivity.music2Name = null;
        MainActivity.selectedPosition = 0;
        EchoSettings.selectedIndex = 0;
        TextToSpeechActivity.speechRate = 1.0f;
        TextToSpeechActivity.pitch = 1.0f;
        // Dropping the singleton ties the next instance to this test's application.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // The library's first getInstance masks the app's flags down to its debuggable bit, and the
        // emulated package manager then takes the app for uninstalled: made here, flags kept.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        int flags = info.flags;
        FFmpeg.getInstance(RuntimeEnvironment.getApplication());
        info.flags = flags;
        // No binary ships for this ABI, so loadBinary refuses and the linked one is run.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "riscv64");
        File binary = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
        // createSymbolicLink fails if the link already exists, so it is made only once.
        if (!binary.exists()) {
            Files.createSymbolicLink(binary.toPath(), new File("/usr/bin/ffmpeg").toPath());
        }
        System.setProperty("robolectric.enableShadowTtsSynthesisToFileCallbackSuppression", "true");
        // Players report the length ffprobe measures, so completion timing matches the real files.
        // Any lookup failure becomes an exception and fails the test.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    // dataSource is DataSource's private string form of the source.
                    return new ShadowMediaPlayer.MediaInfo(millis(ReflectionHelpers.<String>getField(source, "dataSource")), 0);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Starts the app as the launcher does. */
    MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start and resume, as a real launch does.
        mainController = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        main = mainController.get();
        return main;
    }

    /** Opens the screen that was started last, as the system would. */
    <T extends Activity> ActivityController<T> follow(Class<T> expected) {
        // The started intent is consumed here, so each follow needs its own new start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The main screen comes back after another screen closed. */
    void backToMain() {
        // Pause then resume runs the main screen's resume code, which shows the current choices
        // again.
        mainController.pause().resume();
    }

    static File appDir() {
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    /** Makes real audio with Debian's ffmpeg: a tone, or silence when frequency is 0. */
    static File tone(File file, double seconds, int frequency) throws Exception {
        file.getParentFile().mkdirs();
        String source = frequency > 0 ? "sine=frequency=" + frequency + ":duration=" + seconds
                : "anullsrc=r=22050:cl=mono:d=" + seconds;
        // "-f mp3" forces the format whatever the file is named.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-f", "mp3", file.getPath());
        return file;
    }

    /** Length in seconds, as ffprobe reads it. */
    static double seconds(String path) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path).trim());
    }

    static int millis(String path) throws Exception {
        // For example, 1.0449 s becomes 1045 ms.
        return (int) Math.round(seconds(path) * 1000);
    }

    /** Tells the emulated metadata reader the real length of a file. */
    static void registerDuration(String path) throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(millis(path)));
    }

    static String run(String... command) throws Exception {
        // stderr is merged so a failure shows ffmpeg's own message. Reading all output before
        // waitFor keeps a full pipe from stalling the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        // A nonzero exit fails the test with the command and its output.
        assertTrue(Arrays.toString(command) + ": " + out, process.waitFor() == 0);
        return out.toString();
    }

    /** The overlay's row, clicked as a person would. */
    void chooseVoice(int row) {
        main.findViewById(R.id.music2Lay).performClick();
        // The row is made by the adapter, not by the RecyclerView's layout pass.
        MainScreenTest.row((RecyclerView) main.findViewById(R.id.musiclistRecyclerView), row).performClick();
    }

    /** Lets the main looper run until the condition holds, while ffmpeg works on its own thread. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 600 rounds of 50 ms, about 30 seconds.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
