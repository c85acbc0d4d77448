/*
 * Tests the two voice sources in Robolectric: text-to-speech and a device recording, each with
 * echo on or off. Each test opens a screen through the main screen's voice chooser and then plays
 * the outside party itself. For speech it writes audio into the requested file and reports
 * completion. For a recording it writes the file and returns the result. It then waits for the
 * asynchronous echo work and checks which file plays or ends up in MainActivity.music2Path. Both
 * screens read that static path and EchoSettings, so each test checks the state it leaves behind.
 */
package com.pelnotra.musicmedia.djnamemixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class VoiceTest extends AppTestBase {
    /**
     * Parallel arrays indexed in gain, out gain, delay, decay; index i opens the parameter screen
     * with extra "pp" equal to i + 1.
     */
    private static final int[] PARAM_ROWS = {R.id.ingain_rel, R.id.outgain_rel, R.id.delay_rel, R.id.decay_rel};
    private static final int[] PARAM_TEXTS = {R.id.ingain_tv, R.id.outgain_tv, R.id.delay_tv, R.id.decay_tv};

    /**
     * Expected target of the engine's synthesizeToFile call, checked in engineSpeaks.
     */
    private final File speech = new File(appDir(), ".TextToSpeech/SpeechAudio.mp3");
    /**
     * Expected EXTRA_OUTPUT of the recorder intent, checked in record.
     */
    private final File recording = new File(appDir(), ".Recordings/RecordedAudio.mp3");

    /**
     * Returns the controller rather than the activity so callers can pause and resume the screen
     * to make it reread chosen echo values.
     */
    private ActivityController<TextToSpeechActivity> openTextToSpeech(String text) {
        launch();
        chooseVoice(1);
        ActivityController<TextToSpeechActivity> controller = follow(TextToSpeechActivity.class);
        ((EditText) controller.get().findViewById(R.id.speech_text)).setText(text);
        return controller;
    }

    /** The speech engine's part: real audio in the file it was asked for, then onDone. */
    private void engineSpeaks(TextToSpeechActivity screen) throws Exception {
        // The file must hold audio before onDone fires, because the screen's work after onDone
        // reads it to build the echo or hand it on.
        assertEquals(speech, shadowOf(screen.tts).getLastSynthesizeToFile());
        tone(speech, 1, 300);
        shadowOf(screen.tts).getUtteranceProgressListener().onDone("utteranceId");
    }

    private static void idleUntilProgressEnds() throws Exception {
        // Relies on the latest dialog being the progress dialog shown while the echo is built.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String playing(MediaPlayer player) {
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        // The shadow's DataSource keeps the path only in a private field, so it is read by
        // reflection.
        return ReflectionHelpers.getField(shadow.getDataSource(), "dataSource");
    }

    private static void assertEchoOf(File input, File echo) throws Exception {
        // The echo adds delayed copies, so its output must run past the input by more than 0.05 s;
        // a 1.00 s input passes only if the echo measures above 1.05 s.
        assertTrue(echo + " is not longer than " + input, seconds(echo.getPath()) > seconds(input.getPath()) + 0.05);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nextWithEchoMakesTheEchoFileTheVoice() throws Exception {
        final TextToSpeechActivity screen = openTextToSpeech("Hello DJ").get();
        screen.findViewById(R.id.nextTV).performClick();
        engineSpeaks(screen);
        // The echo is built off the main thread, so the screen finishes only after it completes.
        idleUntil(() -> screen.isFinishing());
        File echo = new File(appDir(), ".TextToSpeech/EchoTextToSpeech.mp3");
        assertEchoOf(speech, echo);
        backToMain();
        // The label shows just the file name while the static path keeps the full path.
        assertEquals("EchoTextToSpeech.mp3", text(main, R.id.music2));
        assertEquals(echo.getPath(), MainActivity.music2Path);
    }

    @Test
    public void nextWithoutEchoUsesTheSpeechAndRowZeroClearsIt() throws Exception {
        TextToSpeechActivity screen = openTextToSpeech("Hello DJ").get();
        ((CompoundButton) screen.findViewById(R.id.echoswitch)).setChecked(false);
        screen.findViewById(R.id.nextTV).performClick();
        engineSpeaks(screen);
        // With echo off nothing is built, so the screen finishes right after onDone with no wait.
        assertTrue(screen.isFinishing());
        backToMain();
        assertEquals("SpeechAudio.mp3", text(main, R.id.music2));

        // Row 0 of the chooser clears the voice: null path and the label "None".
        chooseVoice(0);
        assertNull(MainActivity.music2Path);
        assertEquals("None", text(main, R.id.music2));
    }

    @Test
    public void speakWithEchoPlaysTheEchoFile() throws Exception {
        final TextToSpeechActivity screen = openTextToSpeech("Hello DJ").get();
        screen.findViewById(R.id.speakbtn).performClick();
        engineSpeaks(screen);
        final File echo = new File(appDir(), ".TextToSpeech/EchoTextToSpeech.mp3");
        // Playback starts only once the echo file exists, hence the wait.
        idleUntil(() -> shadowOf(screen.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(echo.getPath(), playing(screen.mediaPlayer));
        assertEchoOf(speech, echo);
        // Speak only plays; unlike Next it leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void failedEchoOfTheSpeechPlaysNothingAndHandsOnNoVoice() throws Exception {
        TextToSpeechActivity screen = openTextToSpeech("Hello DJ").get();
        screen.findViewById(R.id.nextTV).performClick();
        // The engine wrote an empty file, which ffmpeg cannot read.
        Files.write(speech.toPath(), new byte[0]);
        // onDone is fired directly instead of through engineSpeaks, which would overwrite the
        // empty file with a tone.
        shadowOf(screen.tts).getUtteranceProgressListener().onDone("utteranceId");
        idleUntilProgressEnds();
        // On a failed echo the screen stays open and hands on no voice.
        assertFalse(screen.isFinishing());
        assertNull(MainActivity.music2Path);
    }

    @Test
    public void speechRateAndPitchReachTheEngineOfAReopenedScreen() {
        TextToSpeechActivity screen = openTextToSpeech("Hello DJ").get();
        ((SeekBar) screen.findViewById(R.id.speechRateSB)).setProgress(15);
        ((SeekBar) screen.findViewById(R.id.pitchSB)).setProgress(8);
        // Leaving and reopening shows the values outlive the screen instance.
        screen.onBackPressed();
        backToMain();
        chooseVoice(1);
        screen = follow(TextToSpeechActivity.class).get();
        // Init is reported by hand so the new screen's init handling runs before the parameters
        // are read.
        shadowOf(screen.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // mParams is TextToSpeech's private bundle holding the rate and pitch last set.
        Bundle params = ReflectionHelpers.getField(screen.tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void speakWithoutEchoSpeaksAndBlankTextIsRefused() {
        // Whitespace-only text counts as blank: both Speak and Next must set an error and
        // synthesize nothing.
        TextToSpeechActivity screen = openTextToSpeech("  ").get();
        screen.findViewById(R.id.speakbtn).performClick();
        screen.findViewById(R.id.nextTV).performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.speech_text)).getError());
        assertNull(shadowOf(screen.tts).getLastSynthesizeToFile());

        ((EditText) screen.findViewById(R.id.speech_text)).setText("Hello DJ");
        ((CompoundButton) screen.findViewById(R.id.echoswitch)).setChecked(false);
        // With echo off, Speak calls speak() directly, so no file is synthesized.
        screen.findViewById(R.id.speakbtn).performClick();
        assertEquals("Hello DJ", shadowOf(screen.tts).getLastSpokenText());
        assertNull(shadowOf(screen.tts).getLastSynthesizeToFile());
    }

    @Test
    public void echoParametersOpenWithTheDefaultsAndAreChosenShownAndUsed() {
        // Default values in PARAM_ROWS order.
        String[] defaults = {"0.6", "0.6", "110", "0.5"};
        ActivityController<TextToSpeechActivity> controller = openTextToSpeech("Hello DJ");
        for (int i = 0; i < 4; i++) {
            assertEquals(defaults[i], text(controller.get(), PARAM_TEXTS[i]));
            controller.get().findViewById(PARAM_ROWS[i]).performClick();
            ActivityController<EchoParamActivity> param = follow(EchoParamActivity.class);
            assertEquals(i + 1, param.get().getIntent().getIntExtra("pp", 0));
            RecyclerView list = (RecyclerView) param.get().findViewById(R.id.listRV);
            // Only the delay row lists DELAYS; the three gain and decay rows share LEVELS.
            String[] values = i == 2 ? EchoParamActivity.DELAYS : EchoParamActivity.LEVELS;
            assertEquals(values.length, list.getAdapter().getItemCount());
            int current = Arrays.asList(values).indexOf(defaults[i]);
            // The current value's row is ticked and row 0 is not, which holds only because no
            // default sits at index 0.
            assertEquals(View.VISIBLE, MainScreenTest.row(list, current).findViewById(R.id.ticked).getVisibility());
            assertEquals(View.GONE, MainScreenTest.row(list, 0).findViewById(R.id.ticked).getVisibility());
            MainScreenTest.row(list, 0).performClick();
            assertTrue(param.get().isFinishing());
            // Pausing and resuming makes the screen show the value picked on the parameter screen.
            controller.pause().resume();
            assertEquals(values[0], text(controller.get(), PARAM_TEXTS[i]));
        }
        // After picking row 0 for all four, the filter is in:out:delay:decay of LEVELS[0],
        // LEVELS[0], DELAYS[0] and LEVELS[0].
        assertEquals("aecho=0.1:0.1:20:0.1", controller.get().echoFilter);
    }

    /** Row 2 starts the recorder; the device records and reports back, and the screen opens. */
    private ActivityController<RecordedAudioActivity> record() throws Exception {
        launch();
        chooseVoice(2);
        ShadowActivity.IntentForResult recorder = shadowOf(main).getNextStartedActivityForResult();
        // Asks the platform sound recorder to write into the recording file.
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.intent.getAction());
        assertEquals(Uri.fromFile(recording), recorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Plays the device: writes audio where asked, then returns RESULT_OK to the main screen.
        tone(recording, 1, 500);
        shadowOf(main).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent());
        ActivityController<RecordedAudioActivity> controller = follow(RecordedAudioActivity.class);
        // The main screen hands the recording on through the "path" extra.
        assertEquals(recording.getPath(), controller.get().getIntent().getStringExtra("path"));
        return controller;
    }

    @Test
    public void recordingPlaysWithAndWithoutEcho() throws Exception {
        final RecordedAudioActivity screen = record().get();
        final File echo = new File(appDir(), ".Recordings/EchoAudio.mp3");
        screen.findViewById(R.id.playbtn).performClick();
        // As with speech, playback waits for the echo file to be built.
        idleUntil(() -> shadowOf(screen.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(echo.getPath(), playing(screen.mediaPlayer));
        assertEchoOf(recording, echo);

        ((CompoundButton) screen.findViewById(R.id.echoswitch)).setChecked(false);
        // With echo off the original recording plays at once, without a wait.
        screen.findViewById(R.id.playbtn).performClick();
        assertEquals(recording.getPath(), playing(screen.mediaPlayer));
    }

    @Test
    public void nextWithEchoMakesTheEchoedRecordingTheVoice() throws Exception {
        final RecordedAudioActivity screen = record().get();
        screen.findViewById(R.id.nextTV).performClick();
        idleUntil(() -> screen.isFinishing());
        assertEchoOf(recording, new File(appDir(), ".Recordings/EchoAudio.mp3"));
        backToMain();
        assertEquals("EchoAudio.mp3", text(main, R.id.music2));
    }

    @Test
    public void nextWithoutEchoMakesTheRecordingTheVoice() throws Exception {
        RecordedAudioActivity screen = record().get();
        ((CompoundButton) screen.findViewById(R.id.echoswitch)).setChecked(false);
        screen.findViewById(R.id.nextTV).performClick();
        // With echo off the path is set and the screen finishes in the same click.
        assertTrue(screen.isFinishing());
        assertEquals(recording.getPath(), MainActivity.music2Path);
        backToMain();
        assertEquals("RecordedAudio.mp3", text(main, R.id.music2));
    }

    @Test
    public void failedEchoOfTheRecordingPlaysNothingAndHandsOnNoVoice() throws Exception {
        RecordedAudioActivity screen = record().get();
        // The recorder kept no sound, so ffmpeg cannot read the file.
        Files.write(recording.toPath(), new byte[0]);
        screen.findViewById(R.id.playbtn).performClick();
        idleUntilProgressEnds();
        // IDLE means the player was never started on the unreadable file.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(screen.mediaPlayer).getState());
        screen.findViewById(R.id.nextTV).performClick();
        idleUntilProgressEnds();
        assertFalse(screen.isFinishing());
        assertNull(MainActivity.music2Path);
    }

    @Test
    public void recordingScreenUsesTheChosenEchoAndBackRestoresTheDefaults() throws Exception {
        ActivityController<RecordedAudioActivity> controller = record();
        controller.get().findViewById(R.id.ingain_rel).performClick();
        // LEVELS row 2 is "0.3", as the label check below shows.
        MainScreenTest.row((RecyclerView) follow(EchoParamActivity.class).get().findViewById(R.id.listRV), 2).performClick();
        controller.pause().resume();
        assertEquals("0.3", text(controller.get(), R.id.ingain_tv));
        // Only in gain changed; the other three parts keep their defaults.
        assertEquals("aecho=0.3:0.6:110:0.5", controller.get().echoFilter);

        // Sets a voice so that going back can be seen clearing it.
        MainActivity.music2Path = recording.getPath();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertNull(MainActivity.music2Path);
        // Back also resets the shared echo settings, here in gain to its default "0.6".
        assertEquals("0.6", EchoSettings.inGain);
    }
}
