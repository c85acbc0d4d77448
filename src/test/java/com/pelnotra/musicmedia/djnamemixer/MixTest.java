/*
 * End-to-end tests of saving and playing a mix: launchWith writes real tones of given lengths with
 * ffmpeg and registers their durations, save drives the name dialog and waits for the toast that
 * ends the ffmpeg run, and the saved file is decoded to PCM so level can check where the shorter
 * track sounds. Playback is checked by advancing the main looper's clock and reading the emulated
 * players' states.
 */
package com.pelnotra.musicmedia.djnamemixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class MixTest extends AppTestBase {
    /**
     * The two tones lie far apart so the level of one is not raised by the other.
     */
    private static final int MUSIC_HZ = 300;
    private static final int VOICE_HZ = 1200;

    /** The app started with both tracks chosen, each registered with its real length. */
    private void launchWith(double musicSeconds, double voiceSeconds) throws Exception {
        launch();
        MainActivity.music1Path = tone(new File(appDir(), "music.mp3"), musicSeconds, MUSIC_HZ).getPath();
        MainActivity.music2Path = tone(new File(appDir(), "voice.mp3"), voiceSeconds, VOICE_HZ).getPath();
        // The silence clip copied on launch is registered too, so the metadata reader returns a
        // real length for every file in the mix.
        for (String path : new String[]{MainActivity.music1Path, MainActivity.music2Path, MainActivity.silencePath}) {
            registerDuration(path);
        }
    }

    /** Saves under the given name through the dialog and waits for ffmpeg's answer. */
    private File save(String name) throws Exception {
        main.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText nameEdit = (EditText) dialog.findViewById(R.id.editText);
        // The dialog proposes a default name of Djmusic- followed by digits.
        assertTrue(nameEdit.getText().toString().matches("Djmusic-\\d+"));
        nameEdit.setText(name);
        dialog.findViewById(R.id.okay).performClick();
        assertFalse(dialog.isShowing());
        // The toast comes from the task's success or failure callback, so it marks the end of the
        // ffmpeg run.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return new File(appDir(), name + ".mp3");
    }

    /** Strength of one frequency between two times of the file (Goertzel over 8 kHz mono). */
    private static double level(byte[] pcm, double from, double to, int frequency) {
        // Goertzel coefficient 2cos(2πf/8000); for 1200 Hz it is 2cos(0.3π), about 1.18.
        double coeff = 2 * Math.cos(2 * Math.PI * frequency / 8000);
        double s1 = 0;
        double s2 = 0;
        // Indices count samples at 8000 per second, e.g. 0.25 to 0.75 s covers samples 2000 to
        // 5999.
        for (int i = (int) (from * 8000); i < (int) (to * 8000); i++) {
            // Each sample is two little-endian bytes: the low byte masked to unsigned, the high
            // byte shifted with its sign, then cast to short.
            double s0 = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) + coeff * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }

    /** The shorter track sounds at 0, 2 and 4 s and is silent in between, in a 6 s file. */
    private static void assertRepeatsEveryTwoSeconds(File mix, int shorterHz) throws Exception {
        // The longer track sets the length, so the 6 s input gives about 6 s.
        assertEquals(6.0, seconds(mix.getPath()), 0.3);
        Process decode = new ProcessBuilder("ffmpeg", "-v", "error", "-i", mix.getPath(),
                "-f", "s16le", "-ac", "1", "-ar", "8000", "-").start();
        byte[] pcm = decode.getInputStream().readAllBytes();
        assertEquals(0, decode.waitFor());
        for (double start : new double[]{0, 2, 4}) {
            // Windows sit inside each second of tone and the second of silence after it, away from
            // the edges; the tone must be over 100 times stronger.
            double on = level(pcm, start + 0.25, start + 0.75, shorterHz);
            double off = level(pcm, start + 1.25, start + 1.75, shorterHz);
            assertTrue("at " + start + " s: " + on + " vs " + off, on > 100 * off);
        }
    }

    @Test
    public void savedMixRepeatsTheShorterVoiceOverTheMusic() throws Exception {
        // 6 s of music and 1 s of voice with the 1 s silence give repeats at 0, 2 and 4 s.
        launchWith(6, 1);
        File mix = save("Party mix");
        assertEquals(main.getString(R.string.mix_saved, mix.getPath()), ShadowToast.getTextOfLatestToast());
        assertRepeatsEveryTwoSeconds(mix, VOICE_HZ);
    }

    @Test
    public void whenTheVoiceIsLongerTheMusicRepeats() throws Exception {
        // With the lengths reversed the music is the shorter track and is the one that repeats.
        launchWith(1, 6);
        assertRepeatsEveryTwoSeconds(save("Long voice"), MUSIC_HZ);
    }

    @Test
    public void blankNameIsRefusedAndFailedSaveSaysSo() throws Exception {
        launchWith(6, 1);
        File notAudio = new File(appDir(), "notes.mp3");
        Files.write(notAudio.toPath(), "not audio".getBytes());
        MainActivity.music1Path = notAudio.getPath();
        // The fake duration gives the unreadable file a length, so saving goes on to ffmpeg, which
        // cannot decode it.
        ShadowMediaMetadataRetriever.addMetadata(notAudio.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");

        main.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText nameEdit = (EditText) dialog.findViewById(R.id.editText);
        nameEdit.setText("   ");
        dialog.findViewById(R.id.okay).performClick();
        assertNotNull(nameEdit.getError());
        // A blank name sets an error on the field and keeps the dialog open.
        assertTrue(dialog.isShowing());

        save("Broken");
        assertEquals(main.getString(R.string.mix_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAndPlayWithoutBothTracksSayWhatIsMissing() {
        launch();
        String missing = main.getString(R.string.music_path_empty);
        main.findViewById(R.id.save).performClick();
        assertEquals(missing, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        main.findViewById(R.id.play).performClick();
        assertEquals(missing, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static ShadowMediaPlayer.State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void playRepeatsTheShorterTrackAfterTheSilenceUntilTheLongerEnds() throws Exception {
        launchWith(6, 1);
        main.findViewById(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(main.music1Player));
        assertEquals(ShadowMediaPlayer.State.STARTED, state(main.music2Player));
        // The silence player is only prepared while the 1 s voice plays.
        assertEquals(ShadowMediaPlayer.State.PREPARED, state(main.silencePlayer));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After 1.1 s the voice has finished and the silence is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, state(main.silencePlayer));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, state(main.music2Player));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After another 1.1 s the silence is over and the voice plays again.
        assertEquals(ShadowMediaPlayer.State.STARTED, state(main.music2Player));

        // Past the end of the 6 s music all three players are set to null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(main.music1Player);
        assertNull(main.music2Player);
        assertNull(main.silencePlayer);
    }
}
