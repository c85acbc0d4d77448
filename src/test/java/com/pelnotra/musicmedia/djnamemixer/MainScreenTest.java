/*
 * Robolectric tests that drive the main screen and its choosers by clicks: launching checks the
 * start state and the default silence copy, the built-in and device-file pickers set the music
 * track, the delay screen copies its clip, and the volume bar and back buttons act on the system
 * and on shared state. Each test starts from launch or openPicker, opens started screens with
 * follow, and reads rows through row, which binds them fresh instead of relying on laid-out views.
 */
package com.pelnotra.musicmedia.djnamemixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import fonts.FontHelper;

public class MainScreenTest extends AppTestBase {

    @Test
    public void launcherOpensTheMixingScreen() throws Exception {
        MainActivity activity = launch();

        assertEquals("None", ((TextView) activity.findViewById(R.id.music1)).getText().toString());
        assertEquals("None", ((TextView) activity.findViewById(R.id.music2)).getText().toString());
        assertEquals(DelaytimeActivity.delayNames[0], ((TextView) activity.findViewById(R.id.delaytime)).getText().toString());
        for (int id : new int[]{R.id.volumeSB, R.id.save, R.id.play}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // assertSame holds because FontHelper caches one Typeface, so the view must carry that
        // exact object.
        assertSame(FontHelper.getTypeface(activity), ((TextView) activity.findViewById(R.id.tvSave)).getTypeface());
        // The clip is named after its raw resource id, so the expected path and bytes both derive
        // from silenceRawIds[0].
        File silence = new File(appDir(), ".Silence/" + DelaytimeActivity.silenceRawIds[0] + ".mp3");
        assertEquals(silence.getPath(), MainActivity.silencePath);
        // Byte equality with the raw resource proves a full copy, not just an existing file.
        assertArrayEquals(raw(DelaytimeActivity.silenceRawIds[0]), Files.readAllBytes(silence.toPath()));
    }

    @Test
    public void builtInToneBecomesTheMusicTrackAndNoneClearsIt() throws Exception {
        launch();
        main.findViewById(R.id.music1Lay).performClick();
        MusicFilesActivity files = follow(MusicFilesActivity.class).get();
        RecyclerView list = (RecyclerView) files.findViewById(R.id.musicListRV);
        // 18 rows, with Techno at row 15; row 0 is the None row used below to clear the track.
        assertEquals(18, list.getAdapter().getItemCount());
        assertEquals("Techno", ((TextView) row(list, 15).findViewById(R.id.pretv)).getText().toString());
        int tint = RuntimeEnvironment.getApplication().getResources().getColor(R.color.AquaGreenTrans);
        // Row 1 carries the tint and row 2 plain white, and with no track chosen the tick sits on
        // row 0.
        assertEquals(tint, ((ColorDrawable) row(list, 1).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row(list, 2).getBackground()).getColor());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ticked).getVisibility());

        row(list, 15).performClick();
        // Ringtones are copied into the hidden .Ringtones folder under their resource id, as
        // silence clips are under .Silence.
        File copy = new File(appDir(), ".Ringtones/" + R.raw.techno + ".mp3");
        assertArrayEquals(raw(R.raw.techno), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), MainActivity.music1Path);
        // The chooser finishes itself; backToMain then resumes the main screen so the new label
        // can be read.
        assertTrue(files.isFinishing());
        backToMain();
        assertEquals("Techno", ((TextView) main.findViewById(R.id.music1)).getText().toString());

        main.findViewById(R.id.music1Lay).performClick();
        list = (RecyclerView) follow(MusicFilesActivity.class).get().findViewById(R.id.musicListRV);
        // Reopening the chooser shows the tick moved to the chosen row.
        assertEquals(View.VISIBLE, row(list, 15).findViewById(R.id.ticked).getVisibility());
        // Choosing None clears the path, and after resume the label falls back to None.
        row(list, 0).performClick();
        assertNull(MainActivity.music1Path);
        backToMain();
        assertEquals("None", ((TextView) main.findViewById(R.id.music1)).getText().toString());
    }

    @Test
    public void clipsThatCannotBeCopiedAreNotChosen() throws Exception {
        // Storage refuses the copies: files stand where their folders should be made.
        appDir().mkdirs();
        Files.write(new File(appDir(), ".Ringtones").toPath(), new byte[1]);
        Files.write(new File(appDir(), ".Silence").toPath(), new byte[1]);
        launch();
        // With .Silence blocked even the default clip cannot be copied on launch, so no silence
        // path is set.
        assertNull(MainActivity.silencePath);
        main.findViewById(R.id.music1Lay).performClick();
        MusicFilesActivity files = follow(MusicFilesActivity.class).get();
        row((RecyclerView) files.findViewById(R.id.musicListRV), 15).performClick();
        assertNull(MainActivity.music1Path);
        // A failed copy keeps each chooser open and leaves its shared field null.
        assertFalse(files.isFinishing());
        main.findViewById(R.id.delayLay).performClick();
        DelaytimeActivity delays = follow(DelaytimeActivity.class).get();
        row((RecyclerView) delays.findViewById(R.id.listRV), 2).performClick();
        assertNull(MainActivity.silencePath);
        assertFalse(delays.isFinishing());
    }

    @Test
    public void pickedDeviceFileBecomesTheMusicTrack() throws Exception {
        // A real one-second 440 Hz tone made by ffmpeg, so the picked file exists on disk.
        File song = tone(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), 1, 440);
        ShadowActivity.IntentForResult picker = openPicker();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        // A file: Uri keeps its own path, and the stored name is the file's name, song.mp3.
        Activity files = pick(picker, Uri.fromFile(song));
        assertEquals(song.getPath(), MainActivity.music1Path);
        assertEquals("song.mp3", MainActivity.music1Name);
        assertTrue(files.isFinishing());
    }

    @Test
    public void pickedFileThatTheDevicePlayerRefusesStillBecomesTheMusicTrack() throws Exception {
        File broken = new File(Environment.getExternalStorageDirectory(), "Music/broken.mp3");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), "not audio".getBytes());
        ShadowActivity.IntentForResult picker = openPicker();
        Uri uri = Uri.fromFile(broken);
        // The player refusing this Uri must not stop it being accepted; only the path matters.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri.toString()), new IOException("unsupported"));
        // Answered directly rather than through pick, so no media info is registered and the
        // player meets the exception.
        shadowOf(files).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(broken.getPath(), MainActivity.music1Path);
        assertTrue(files.isFinishing());
    }

    @Test
    public void mediaStoreUriIsResolvedToItsFile() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "track.mp3");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        // Inserting a MediaStore row and writing bytes to it gives a content: Uri that must be
        // resolved through the store.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        byte[] audio = Files.readAllBytes(tone(new File(Environment.getExternalStorageDirectory(), "t.mp3"), 1, 440).toPath());
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(audio);
        }
        pick(openPicker(), uri);
        // The resolved file must hold exactly the bytes written through the resolver.
        assertArrayEquals(audio, Files.readAllBytes(new File(MainActivity.music1Path).toPath()));
        assertTrue(MainActivity.music1Name.endsWith(".mp3"));
    }

    /**
     * Set by openPicker and read by pick and the refused-file test, so openPicker must run first.
     */
    private MusicFilesActivity files;

    private ShadowActivity.IntentForResult openPicker() {
        launch();
        main.findViewById(R.id.music1Lay).performClick();
        files = follow(MusicFilesActivity.class).get();
        // The chooser's floating button starts the system picker for a result.
        files.findViewById(R.id.fab).performClick();
        // Returns that request so callers can check its intent and answer it.
        return shadowOf(files).getNextStartedActivityForResult();
    }

    private Activity pick(ShadowActivity.IntentForResult picker, Uri uri) {
        // The device's player opens the picked Uri for its ringtone title.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(files).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return files;
    }

    @Test
    public void chosenDelayCopiesItsSilenceClip() throws Exception {
        launch();
        main.findViewById(R.id.delayLay).performClick();
        DelaytimeActivity delays = follow(DelaytimeActivity.class).get();
        RecyclerView list = (RecyclerView) delays.findViewById(R.id.listRV);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ticked).getVisibility());
        // Only the current delay, the default first one, is ticked.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.ticked).getVisibility());

        row(list, 2).performClick();
        File clip = new File(appDir(), ".Silence/" + DelaytimeActivity.silenceRawIds[2] + ".mp3");
        // The chosen delay's clip is copied next to the default one and becomes the silence path.
        assertArrayEquals(raw(DelaytimeActivity.silenceRawIds[2]), Files.readAllBytes(clip.toPath()));
        assertEquals(clip.getPath(), MainActivity.silencePath);
        assertTrue(delays.isFinishing());
        backToMain();
        assertEquals(DelaytimeActivity.delayNames[2], ((TextView) main.findViewById(R.id.delaytime)).getText().toString());
    }

    @Test
    public void volumeBarSetsTheMusicVolume() {
        launch();
        AudioManager audio = (AudioManager) main.getSystemService(Activity.AUDIO_SERVICE);
        SeekBar bar = (SeekBar) main.findViewById(R.id.volumeSB);
        // The bar's range is the music stream's maximum, and moving it sets that stream's volume
        // directly.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backClosesTheOverlayFirstThenClearsAndLeaves() {
        launch();
        View overlay = main.findViewById(R.id.preReLay);
        main.findViewById(R.id.music2Lay).performClick();
        // Tapping the voice track opens an overlay on this screen rather than a new screen.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        main.findViewById(R.id.music2Lay).performClick();
        // While the overlay is up, both system back and the header's back only close it.
        main.findViewById(R.id.back).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(main.isFinishing());

        // A non-zero echo position set here shows that leaving also resets the echo choice.
        EchoSettings.echoPosition = 2;
        main.findViewById(R.id.back).performClick();
        assertTrue(main.isFinishing());
        // Leaving clears the delay and silence path and shows None for the delay.
        assertNull(MainActivity.delayTime);
        assertNull(MainActivity.silencePath);
        assertEquals(0, EchoSettings.echoPosition);
        assertEquals("None", ((TextView) main.findViewById(R.id.delaytime)).getText().toString());

        // A fresh launch left at once by system back also clears the delay; main now refers to
        // this new launch.
        launch().onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(MainActivity.delayTime);
    }

    /** A row of the list as its adapter makes and binds it. */
    static View row(RecyclerView list, int position) {
        // createViewHolder and bindViewHolder run the adapter's own code on a detached holder, so
        // any position can be read and clicked without scrolling.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static byte[] raw(int id) throws Exception {
        // Reads the whole raw resource to compare with the copies on disk.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }
}
