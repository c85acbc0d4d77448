/*
 * Combines two audio tracks with a silence gap between repeats, and lets the user preview or save
 * the mix. The chosen paths, names and delay live in static fields, so they outlive this screen
 * while other screens are open; onResume shows them again on the labels. A list overlay picks the
 * second source: clearing it, opening another screen, or recording from the microphone, with the
 * recording coming back through onActivityResult. Play starts both tracks together and loops the
 * shorter one with the silence clip until the longer ends. Save works out the same repeat count
 * and hands it, with the chosen name, to MixSaveTask.
 */
package com.pelnotra.musicmedia.djnamemixer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;
import com.pelnotra.musicmedia.splashexit.activity.BaseActivity;
import fonts.FontHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Row labels for the overlay list, loaded in onCreate. getItemCount reads the length, so this
     * must be set before the list first lays out.
     */
    public static String[] postfixes;
    /**
     * Label of the chosen silence gap, shown by onResume; null shows the "none" text.
     */
    public static String delayTime=null;
    /**
     * File path of the silence clip used between repeats; save and play refuse to run while it is
     * null.
     */
    public static String silencePath;
    /**
     * Paths of the two tracks; both must be non-null before save or play do anything beyond
     * showing the missing-path dialog.
     */
    public static String music1Path=null, music2Path=null;
    public static String music1Name = null, music2Name = null;
    ImageView backButton;
    RelativeLayout preLayout;
    TextView heading, music1Text, music2Text, delayText, headingMain;
    RelativeLayout music1Layout, music2Layout, delayLayout;
    /**
     * Index of the ticked row in the overlay list; it falls back to 0 when the second track is
     * cleared, fails to resolve or has no name on resume.
     */
    public static int selectedPosition=0;
    RecyclerView musicList;
    MusicListAdapter adapter;
    /**
     * Set in initViews to the running screen and never cleared here.
     */
    @SuppressLint("StaticFieldLeak")
    public static MainActivity instance;
    /**
     * The three players are replaced with new objects on every play, and the play completion
     * handlers release them and set the fields to null, which is why every caller checks for null
     * first.
     */
    MediaPlayer music1Player;
    MediaPlayer music2Player;
    MediaPlayer silencePlayer;
    Uri selectedUri;
    String recordPath;
    LinearLayout saveButton, playButton;
    /**
     * True when the second track is the longer one; calculateRepeatCount sets it and the save
     * dialog passes it to MixSaveTask.
     */
    boolean swapped = false;
    SeekBar volumeBar;

    /**
     * Copies a raw resource into the given file through a 1 KB buffer; an id of 0 copies nothing
     * and creates no file.
     */
    void copyRawResource(int id, String filename) throws IOException {
        final byte buffer[] = new byte[1024];
        if (id != 0) {

            InputStream raw = getResources().openRawResource(id);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(filename);
                // Stops on the first read that returns 0 or less, which includes -1 at the end of
                // the stream.
                while (true) {
                    int numRead = raw.read(buffer);
                    if (numRead <= 0) {
                        break;
                    }
                    out.write(buffer, 0, numRead);
                }
            } catch (IOException e) {
                // A partial copy would pass the exists check later and never be copied again.
                new File(filename).delete();
                throw e;
            } finally {
                // Both streams are closed whether the copy finished or threw; the output is closed
                // only if it was opened.
                raw.close();
                if (out != null) out.close();
            }
        }
    }

    private boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Reads a file's length in milliseconds from its metadata. If the duration key is absent,
     * extractMetadata gives null and parseInt throws.
     */
    private int getDuration(String path) {
        Uri uri = Uri.parse(path);
        Log.d("pathofm1andm2", "m1: " + music1Path);
        Log.d("pathofm1andm2", "m2: " + music2Path);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(getApplicationContext(), uri);
        // The metadata value is a decimal string, so it has to be parsed before it can be used in
        // arithmetic.
        return Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    // How often the shorter track plus the silence gap must repeat to cover the longer track
    private int calculateRepeatCount() {
        int m1 = getDuration(music1Path);
        int m2 = getDuration(music2Path);
        int s1 = getDuration(silencePath);
        int repetition;
        // Equal lengths take this branch, so the second track counts as the shorter one and
        // swapped stays false.
        if (m1 >= m2) {
            // Integer division rounds down, and the +1 covers the remainder. Example: m1 = 200000,
            // m2 = 60000, s1 = 5000 gives 200000 / 65000 = 3, plus 1 = 4 repeats.
            repetition = m1 / (m2 + s1) + 1;
            swapped = false;
        } else {
            // Same rule with the roles reversed. Example: m1 = 30000, m2 = 100000, s1 = 5000 gives
            // 100000 / 35000 = 2, plus 1 = 3 repeats.
            repetition = m2 / (m1 + s1) + 1;
            swapped = true;
        }
        return repetition;
    }

    /**
     * Binds the views, applies the shared typeface to every label, creates idle players and the
     * list adapter, and makes sure the recordings folder exists. It must run before anything in
     * onCreate that touches these fields.
     */
    private void initViews() {

        backButton = (ImageView) findViewById(R.id.back);
        headingMain = (TextView)findViewById(R.id.headingMain);
        headingMain.setTypeface(FontHelper.getTypeface(this));
        heading = (TextView)findViewById(R.id.heading1);
        heading.setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.trackTitle)).setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.music1)).setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.musicTitle)).setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.music2)).setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.timeTitle)).setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.delaytime)).setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.tv)).setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.tvSave)).setTypeface(FontHelper.getTypeface(this));
        ((TextView)findViewById(R.id.tvPlay)).setTypeface(FontHelper.getTypeface(this));
        music1Layout = (RelativeLayout) findViewById(R.id.music1Lay);
        music2Layout = (RelativeLayout) findViewById(R.id.music2Lay);
        delayLayout = (RelativeLayout) findViewById(R.id.delayLay);
        music1Text = (TextView) findViewById(R.id.music1);
        music2Text = (TextView) findViewById(R.id.music2);
        delayText = (TextView) findViewById(R.id.delaytime);
        preLayout = (RelativeLayout) findViewById(R.id.preReLay);
        musicList = (RecyclerView) findViewById(R.id.musiclistRecyclerView);
        saveButton = (LinearLayout) findViewById(R.id.save);
        playButton = (LinearLayout) findViewById(R.id.play);
        volumeBar = (SeekBar) findViewById(R.id.volumeSB);
        music1Player = new MediaPlayer();
        music2Player = new MediaPlayer();
        silencePlayer = new MediaPlayer();
        adapter = new MusicListAdapter();
        // Publishes this screen through the static field once its views are bound.
        instance = this;

        // mkdirs creates the app folder and the hidden recordings folder together when either is
        // missing.
        File rFile = new File(Environment.getExternalStorageDirectory(),
                "/" + getResources().getString(R.string.app_name) + "/.Recordings");
        if (!rFile.exists()) {
            rFile.mkdirs();
        }
        // Every recording is written to this one fixed file name under the recordings folder and
        // passed by this path to the next screen.
        recordPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                getResources().getString(R.string.app_name) + "/.Recordings/" + "RecordedAudio.mp3";
        music1Layout.setOnClickListener(this);
        music2Layout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result shows the overlay first. onResume runs after onActivityResult and hides it
        // again, so it stays visible only while this screen is not resumed.
        preLayout.setVisibility(View.VISIBLE);
        if (requestCode == 1) {
            if (data != null) {
                try {
                    selectedUri = data.getData();
                    // Turns the picked content Uri into a file path. Any failure, including a null
                    // result that makes substring throw, is caught and only resets the ticked row
                    // to 0.
                    music2Path = UriPathResolver.getPath(getApplicationContext(), data.getData());
                    music2Name = music2Path.substring(music2Path.lastIndexOf("/") + 1);
                    music2Text.setText(music2Name);
                } catch (Exception e) {
                    e.printStackTrace();
                    selectedPosition = 0;
                }
            }
        }
        // Request 0 is the recorder's: a finished recording opens its screen.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, RecordedAudioActivity.class).putExtra("path", recordPath));
        }
        // A result with this code closes this screen too and reports success to whatever started
        // it.
        if (requestCode == 111) {
            preLayout.setVisibility(View.GONE);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is two-step: with the overlay open it only closes the overlay and stops playback.
        // Otherwise it clears every choice and leaves.
        if (preLayout.getVisibility() == View.VISIBLE) {
            preLayout.setVisibility(View.GONE);
            if (music1Player != null) {
                music1Player.stop();
            }
            if (music2Player != null) {
                music2Player.stop();
            }
            if (silencePlayer != null) {
                silencePlayer.stop();
            }
        } else {
            // The selections are static, so they must be nulled here or the next launch would show
            // the old tracks and delay.
            music1Path = null;
            music2Path = null;
            music1Name = null;
            music2Name = null;
            silencePath = null;
            delayTime = null;
            // The echo choices kept in EchoSettings also go back to their first entries, so the
            // next session starts clean.
            EchoSettings.echoPosition=0;
            EchoSettings.voicePosition=0;

            delayText.setText(R.string.none);
            music1Text.setText(R.string.none);
            music2Text.setText(R.string.none);
            if (music1Player != null) {
                music1Player.stop();
                music1Player.reset();
                // Players are released here because the screen is finishing; they cannot be used
                // again after release.
                music1Player.release();
            }
            if (music2Player != null) {
                music2Player.stop();
                music2Player.reset();
                music2Player.release();
            }
            if (silencePlayer != null) {
                silencePlayer.stop();
                silencePlayer.reset();
                silencePlayer.release();
            }
            finish();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onClick(View view) {
        // Each branch that leaves or changes the selection stops and resets the players first, so
        // no preview keeps sounding behind another screen.
        switch (view.getId()) {
            // Same two-step behaviour as the system back key in onBackPressed.
            case R.id.back:
                if (preLayout.getVisibility() == View.VISIBLE) {
                    preLayout.setVisibility(View.GONE);
                    if (music1Player != null) {
                        music1Player.stop();
                    }
                    if (music2Player != null) {
                        music2Player.stop();
                    }
                    if (silencePlayer != null) {
                        silencePlayer.stop();
                    }
                } else {
                    music1Path = null;
                    music2Path = null;
                    music1Name = null;
                    music2Name = null;
                    silencePath = null;
                    delayTime = null;
                    EchoSettings.echoPosition=0;
                    EchoSettings.voicePosition=0;

                    delayText.setText(R.string.none);
                    music1Text.setText(R.string.none);
                    music2Text.setText(R.string.none);
                    if (music1Player != null) {
                        music1Player.stop();
                        music1Player.reset();
                        music1Player.release();
                    }
                    if (music2Player != null) {
                        music2Player.stop();
                        music2Player.reset();
                        music2Player.release();
                    }
                    if (silencePlayer != null) {
                        silencePlayer.stop();
                        silencePlayer.reset();
                        silencePlayer.release();
                    }
                    finish();
                }
                break;

            // reset puts the players back in their idle state without releasing them, so a later
            // play can still release and replace them.
            case R.id.music1Lay:
                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                }
                startActivity(new Intent(this, MusicFilesActivity.class));
                // The interstitial is requested right after the file-list screen is started.
                showInterstitialAd();
                break;
            case R.id.music2Lay:
                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                }
                // Opens the second-source overlay instead of another screen; rows picked there set
                // the second track.
                preLayout.setVisibility(View.VISIBLE);
                // Rebinds every row so the tick follows the current selectedPosition.
                adapter.notifyDataSetChanged();
                break;
            case R.id.delayLay:
                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                }
                startActivity(new Intent(MainActivity.this, DelaytimeActivity.class));
                break;
            case R.id.save:
                // All three paths must be set. Otherwise the else branch shows a message and
                // nothing is mixed.
                if (music2Path != null && music1Path != null && silencePath != null) {
                    // The count is worked out before the dialog opens; this call also sets
                    // swapped, which the OK handler reads when it is clicked.
                    final int repetition = calculateRepeatCount();
                    if (music1Player != null) {
                        music1Player.stop();
                        music1Player.reset();
                    }
                    if (music2Player != null) {
                        music2Player.stop();
                        music2Player.reset();
                    }
                    if (silencePlayer != null) {
                        silencePlayer.stop();
                        silencePlayer.reset();
                    }
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.name_rename_d);
                    final EditText nameEdit = (EditText) dialog.findViewById(R.id.editText);
                    nameEdit.setTypeface(FontHelper.getTypeface(this));
                    final Button okay = (Button) dialog.findViewById(R.id.okay);
                    Button cancel = (Button) dialog.findViewById(R.id.cancel);
                    ((TextView)dialog.findViewById(R.id.heading)).setText(R.string.save);
                    ((TextView)dialog.findViewById(R.id.heading)).setTypeface(FontHelper.getTypeface(this));
                    // The name is prefilled with the current time in milliseconds, so two saves in
                    // a row get different default names.
                    nameEdit.setText("Djmusic-"+System.currentTimeMillis());

                    okay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           // A name that is empty after trimming keeps the dialog open with an
                           // error on the field. The trimmed text is what gets passed on.
                           if (nameEdit.getText().toString().trim().isEmpty()){
                               nameEdit.setError(getString(R.string.error_name));
                           } else {
                               dialog.dismiss();
                               // The task object is created with the application context and is
                               // not kept here.
                               new MixSaveTask(getApplicationContext(), repetition, swapped, nameEdit.getText().toString().trim());
                           }
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                } else {
                    // The button handler is empty, so OK just closes the dialog through the
                    // builder's default dismiss.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.dlg_confm_title1));
                    builder.setMessage(getResources().getString(R.string.music_path_empty));
                    builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
                break;
            case R.id.play:
                // Old players are fully released and new ones created, because the completion
                // handlers of a previous preview may already have released or nulled them.
                if (music1Player != null) {
                    music1Player.stop();
                    music1Player.reset();
                    music1Player.release();
                }
                if (music2Player != null) {
                    music2Player.stop();
                    music2Player.reset();
                    music2Player.release();
                }
                if (silencePlayer != null) {
                    silencePlayer.stop();
                    silencePlayer.reset();
                    silencePlayer.release();
                }
                music1Player = new MediaPlayer();
                music2Player = new MediaPlayer();
                silencePlayer = new MediaPlayer();

                if (music1Path != null && music2Path != null && silencePath != null) {
                    // The count is only logged here; the preview loops by completion callbacks,
                    // not by a fixed number of repeats.
                    Log.d("repetition", ": " + calculateRepeatCount());
                    try {
                        music1Player.setDataSource(music1Path);
                        music2Player.setDataSource(music2Path);
                        silencePlayer.setDataSource(silencePath);
                        // The second track is prepared and started before the first, so the two
                        // begin almost together. The silence player is prepared but not started
                        // until the shorter track ends.
                        music2Player.prepare();
                        music2Player.start();
                        music1Player.prepare();
                        music1Player.start();
                        silencePlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The longer track plays once; ties go to the else branch, where the first
                    // track is treated as the shorter one that loops.
                    if (music1Player.getDuration() > music2Player.getDuration()) {
                        // The shorter track and the silence start each other in turn: end of track
                        // starts the gap, end of gap restarts the track.
                        music2Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                silencePlayer.start();
                            }
                        });
                        silencePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                music2Player.start();
                            }
                        });
                        // When the longer track ends, the loop is torn down: both looping players
                        // are stopped, released and nulled, which ends the alternation.
                        music1Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                music2Player.stop();
                                music2Player.reset();
                                music2Player.release();
                                music2Player = null;
                                silencePlayer.stop();
                                silencePlayer.reset();
                                silencePlayer.release();
                                silencePlayer = null;

                                // The finished player needs no stop; it is only reset, released
                                // and nulled.
                                music1Player.reset();
                                music1Player.release();
                                music1Player = null;
                            }
                        });
                    } else {
                        // Mirror of the branch above, with the first track looping and the second
                        // track ending the preview.
                        music1Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                silencePlayer.start();
                            }
                        });
                        silencePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                music1Player.start();
                            }
                        });
                        music2Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                music1Player.stop();
                                music1Player.reset();
                                music1Player.release();
                                music1Player = null;
                                silencePlayer.stop();
                                silencePlayer.reset();
                                silencePlayer.release();
                                silencePlayer = null;

                                music2Player.reset();
                                music2Player.release();
                                music2Player = null;
                            }
                        });
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.dlg_confm_title1));
                    builder.setMessage(getResources().getString(R.string.music_path_empty));
                    builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base and ad setup run first, then initViews, which must come before the list and volume
        // setup that use its fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_main);

        initBaseSetup();
        initAdSetup();
        showNativeAd((LinearLayout)findViewById(R.id.native_ad_container));

        initViews();
        // Loaded before the adapter is attached, since the adapter's item count reads this array.
        postfixes = getResources().getStringArray(R.array.postfix);
        musicList.setHasFixedSize(true);
        musicList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        musicList.setAdapter(adapter);

        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // The bar's range matches the music stream's own steps and starts at the current
                // volume.
                volumeBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                volumeBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            }

            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                     @Override
                                                     public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                                         // Moving the bar sets the music stream volume
                                                         // directly; flag 0 shows no system volume UI.
                                                         am.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                                                     }

                                                     @Override
                                                     public void onStartTrackingTouch(SeekBar seekBar) {

                                                     }

                                                     @Override
                                                     public void onStopTrackingTouch(SeekBar seekBar) {

                                                     }
                                                 }
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The default gap is the first entry of the delay lists, and its file is named after that
        // raw resource id with an .mp3 ending.
        silencePath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)
                + "/.Silence" + File.separator + DelaytimeActivity.silenceRawIds[0] + ".mp3";
        delayTime = DelaytimeActivity.delayNames[0];
        // Copy the default silence clip from the raw resources on first start
        if (!fileExists(silencePath)) {
            // mkdir creates one level only, so the app folder is made before the hidden silence
            // folder inside it.
            File extStore = Environment.getExternalStorageDirectory();
            if (!new File(extStore + "/" + getString(R.string.app_name)).exists()) {
                new File(extStore + "/" + getString(R.string.app_name)).mkdir();
            }
            if (!new File(extStore + "/" + getString(R.string.app_name)
                    + "/.Silence").exists()) {
                new File(extStore + "/" + getString(R.string.app_name)
                        + "/.Silence").mkdir();
            }
            File silenceDir = new File(extStore + "/"
                    + getString(R.string.app_name) + "/.Silence");
            try {
                // If copying fails, no gap is chosen, as after leaving the screen.
                copyRawResource(DelaytimeActivity.silenceRawIds[0],
                        silenceDir.getAbsolutePath() + File.separator + DelaytimeActivity.silenceRawIds[0] + ".mp3");
            } catch (IOException e) {
                e.printStackTrace();
                silencePath = null;
                delayTime = null;
            }
        }

    }


    /**
     * Feeds the overlay list: one row per label in postfixes, with the tick on selectedPosition.
     */
    private class MusicListAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return postfixes.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public void bindItem(ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Rows in this list never show the play/pause control.
            holder.playPauseLayout.setVisibility(View.GONE);
            holder.prefixText.setText(postfixes[position]);
            // Only the row matching selectedPosition shows the tick; the others hide it.
            holder.tickedIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first three rows have actions; a click on any later row does
                    // nothing.
                    switch (position) {
                        // The first row clears the second track, closes the overlay and shows that
                        // row's label in place of a file name.
                        case 0:
                            preLayout.setVisibility(View.GONE);
                            selectedPosition = 0;
                            music2Path = null;
                            music2Name = null;
                            music2Text.setText(postfixes[0]);
                            break;
                        case 1:
                            selectedPosition = 1;
                            // Rows 1 and 2 both reset the echo settings to the same starting
                            // values before leaving this screen.
                            EchoSettings.inGain = "0.6";
                            EchoSettings.outGain = "0.6";
                            EchoSettings.delay = "110";
                            EchoSettings.decay = "0.5";
                            startActivity(new Intent(getApplicationContext(), TextToSpeechActivity.class));
                            break;
                        case 2:
                            selectedPosition = 2;
                            EchoSettings.inGain = "0.6";
                            EchoSettings.outGain = "0.6";
                            EchoSettings.delay = "110";
                            EchoSettings.decay = "0.5";
                            // The recorder writes to recordPath and reports back with request code
                            // 0, which onActivityResult turns into the recorded-audio screen;
                            // recording waits for the user to start it.
                            AndroidAudioRecorder.with(MainActivity.this)
                                    .setFilePath(recordPath)
                                    .setColor(getResources().getColor(R.color.colorPrimary))
                                    .setRequestCode(0)
                                    .setSource(AudioSource.MIC)
                                    .setChannel(AudioChannel.STEREO)
                                    .setSampleRate(AudioSampleRate.HZ_48000)
                                    .setAutoStart(false)
                                    .setKeepDisplayOn(true)
                                    .record();
                            break;
                    }
                }
            });
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from the same item layout, and its views are looked up once in
            // the holder.
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.name_recycle_items, null));
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView prefixText;
            ImageView tickedIcon;
            RelativeLayout itemLayout, playPauseLayout;

            /**
             * The view lookups and the typeface are done once per holder, not on every bind.
             */
            ItemViewHolder(View view) {
                super(view);
                itemLayout = (RelativeLayout) view.findViewById(R.id.rel);
                playPauseLayout = (RelativeLayout) view.findViewById(R.id.playPause);
                prefixText = (TextView) view.findViewById(R.id.pretv);
                prefixText.setTypeface(FontHelper.getTypeface(MainActivity.this));
                tickedIcon = (ImageView) view.findViewById(R.id.ticked);
            }
        }
    }

    @Override
    protected void onResume() {
        // Restores the labels from the static selections, which other screens may have changed
        // while this one was paused.
        preLayout.setVisibility(View.GONE);
        music1Text.setText(music1Name);
        music2Text.setText(music2Name);
        delayText.setText(delayTime);

        if (music1Name==null){
            music1Text.setText(R.string.none);
        }
        if (music2Name==null){
            music2Text.setText(R.string.none);
            // With no second track the first row, meaning "none", becomes the ticked one again.
            selectedPosition = 0;
        }
        if (delayTime==null){
            delayText.setText(R.string.none);
        }

        super.onResume();
    }
}
