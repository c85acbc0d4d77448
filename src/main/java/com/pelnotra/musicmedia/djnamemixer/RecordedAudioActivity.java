/*
 * Lets the user hear a recording passed in the "path" extra and hand it on to MainActivity as the
 * second track, with or without an echo effect. The echo values are kept as strings in
 * EchoSettings, edited on EchoParamActivity, and read back into the labels and the aecho filter
 * text in onResume. With echo on, both Play and Next run FFmpeg on the recording through
 * EchoProcessTask, writing EchoAudio.mp3 under <app_name>/.Recordings. EchoProcessHandler then
 * plays that file for Play or closes the screen for Next, and playAfterProcessing tells the two
 * apart. Back, by button or system key, restores the default echo values and clears
 * MainActivity.music2Path and music2Name.
 */
package com.pelnotra.musicmedia.djnamemixer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.IOException;

import fonts.FontHelper;

public class RecordedAudioActivity extends AppCompatActivity implements View.OnClickListener {

    RelativeLayout backLayout, ingainLayout, outgainLayout, delayLayout, decayLayout;
    SwitchCompat echoSwitch;
    LinearLayout echoParamsLayout;
    TextView audioNameText, headingText, nextText, ingainText, outgainText, delayText, decayText;
    Button playButton;
    String recordedPath;
    /**
     * True while a run started by Play is pending, so the handler plays the result instead of
     * closing the screen; it is reset after every finished run.
     */
    boolean playAfterProcessing = false;
    MediaPlayer mediaPlayer;
    String echoOutputPath;
    /**
     * Mirrors the echo switch, which starts checked.
     */
    boolean echoEnabled = true;



    /**
     * Built from EchoSettings when the activity is created, and rebuilt in onResume and on back.
     * With the values set on back it reads "aecho=0.6:0.6:110:0.5", in the order in-gain,
     * out-gain, delay in ms, decay.
     */
    String echoFilter = "aecho=" + EchoSettings.inGain + ":" + EchoSettings.outGain + ":" + EchoSettings.delay + ":" + EchoSettings.decay;
    FFmpeg ffmpeg;
    /**
     * Asks the media scanner to index the given path; the completion callback does nothing.
     */
    private void scanMedia(File file) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.toString()}, null, new MediaScanListener());
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        nextText = (TextView) findViewById(R.id.nextTV);
        nextText.setTypeface(FontHelper.getTypeface(this));
        headingText = (TextView) findViewById(R.id.headingMain);
        headingText.setTypeface(FontHelper.getTypeface(this));
        audioNameText = (TextView) findViewById(R.id.audioName);
        ingainLayout = (RelativeLayout) findViewById(R.id.ingain_rel);
        ingainText = (TextView) findViewById(R.id.ingain_tv);
        outgainLayout = (RelativeLayout) findViewById(R.id.outgain_rel);
        outgainText = (TextView) findViewById(R.id.outgain_tv);
        delayLayout = (RelativeLayout) findViewById(R.id.delay_rel);
        delayText = (TextView) findViewById(R.id.delay_tv);
        decayLayout = (RelativeLayout) findViewById(R.id.decay_rel);
        decayText = (TextView) findViewById(R.id.decay_tv);
        playButton = (Button) findViewById(R.id.playbtn);
        // loadBinary prepares the FFmpeg executable for later execute calls. Its result handlers
        // are empty and any exception is dropped, so nothing here reports whether the load worked.
        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(RecordedAudioActivity.this);
            }
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {

                }
            });
        } catch (Exception e) {
            // ignored when the FFmpeg binary cannot be loaded
        }
        mediaPlayer = new MediaPlayer();
        echoSwitch = (SwitchCompat) findViewById(R.id.echoswitch);
        echoParamsLayout = (LinearLayout) findViewById(R.id.echoParams);
        // The output file name is fixed, so each echo run overwrites the previous result, which
        // the command allows with -y.
        echoOutputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/.Recordings/" + "EchoAudio.mp3";

        backLayout.setOnClickListener(this);
        nextText.setOnClickListener(this);
        playButton.setOnClickListener(this);
        ingainLayout.setOnClickListener(this);
        outgainLayout.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
        decayLayout.setOnClickListener(this);
        // Labels start from the current EchoSettings values, and onResume sets them again.
        ingainText.setText(EchoSettings.inGain);
        outgainText.setText(EchoSettings.outGain);
        delayText.setText(EchoSettings.delay);
        decayText.setText(EchoSettings.decay);


    }

    @Override
    public void onBackPressed() {
        // These are the same defaults as the back button in onClick, so the two blocks must be
        // changed together.
        EchoSettings.inGain = "0.6";
        EchoSettings.outGain = "0.6";
        EchoSettings.delay = "110";
        EchoSettings.decay = "0.5";
        echoFilter = "aecho=" + EchoSettings.inGain + ":" + EchoSettings.outGain + ":" + EchoSettings.delay + ":" + EchoSettings.decay;
        // After a reset() in onClick, stop() is an invalid call: the player reports an error and
        // goes to its Error state. It would throw only after release(), and this field never holds
        // a released player.
        mediaPlayer.stop();

        MainActivity.music2Path = null;
        MainActivity.music2Name = null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Every branch first stops and resets the player, so no sound keeps playing while the
        // screen changes or new audio is made.
        switch (v.getId()) {
            case R.id.back:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

                EchoSettings.inGain = "0.6";
                EchoSettings.outGain = "0.6";
                EchoSettings.delay = "110";
                EchoSettings.decay = "0.5";
                echoFilter = "aecho=" + EchoSettings.inGain + ":" + EchoSettings.outGain + ":" + EchoSettings.delay + ":" + EchoSettings.decay;
                MainActivity.music2Path = null;
                MainActivity.music2Name = null;
                finish();
                break;

            case R.id.ingain_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent intent1 = new Intent(this, EchoParamActivity.class);
                // Each parameter row sends its own number under "pp": 1 for in-gain, 2 for
                // out-gain, 3 for delay and 4 for decay. New values come back through onResume.
                intent1.putExtra("pp", 1);
                startActivity(intent1);
                break;


            case R.id.outgain_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent intent2 = new Intent(this, EchoParamActivity.class);
                intent2.putExtra("pp", 2);
                startActivity(intent2);
                break;


            case R.id.delay_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent intent3 = new Intent(this, EchoParamActivity.class);
                intent3.putExtra("pp", 3);
                startActivity(intent3);
                break;


            case R.id.decay_rel:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent intent4 = new Intent(this, EchoParamActivity.class);
                intent4.putExtra("pp", 4);
                startActivity(intent4);
                break;

            case R.id.playbtn:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

                Log.d("recordedPath", "" + recordedPath);
                if (echoEnabled) {
                    ProgressHelper.show(RecordedAudioActivity.this);
                    // Marks this run as a preview, so EchoProcessHandler plays the output instead
                    // of closing the screen.
                    playAfterProcessing = true;
                    new EchoProcessTask().execute();
                } else {

                    Log.d("recordedPath", "IN ELSE:>>" + recordedPath);
                    // Each play releases the old player and makes a new one.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    try {
                        // Plays the untouched recording; prepare is synchronous and returns once
                        // the file is ready to start.
                        mediaPlayer.setDataSource(recordedPath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
                break;


            case R.id.nextTV:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                if (echoEnabled) {


                    ProgressHelper.show(RecordedAudioActivity.this);
                    // The path is set before processing starts; a failed run clears it again.
                    MainActivity.music2Path = echoOutputPath;
                    // With the fixed output path this gives the name EchoAudio.mp3.
                    MainActivity.music2Name = MainActivity.music2Path.substring(MainActivity.music2Path.lastIndexOf("/") + 1);
                    new EchoProcessTask().execute();
                } else {
                    // Without echo the recording itself is handed on and nothing is processed.
                    MainActivity.music2Path = recordedPath;
                    MainActivity.music2Name = MainActivity.music2Path.substring(MainActivity.music2Path.lastIndexOf("/") + 1);
                    finish();
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_recorded_audio);
        initViews();

        recordedPath = getIntent().getStringExtra("path");
        // Shows only the file name, the part after the last '/'.
        audioNameText.setText(recordedPath.substring(recordedPath.lastIndexOf("/") + 1));
        Log.d("recordedPath", "" + recordedPath);

        // The switch is set before the listener is attached, so no callback fires here;
        // echoEnabled already starts true to match.
        echoSwitch.setChecked(true);
        echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // Only the flag changes here; the next Play or Next decides whether FFmpeg runs.
                echoEnabled = isChecked;

                if (echoEnabled) {

                    echoParamsLayout.setVisibility(View.VISIBLE);
                } else {
                    echoParamsLayout.setVisibility(View.GONE);

                }
            }
        });

    }

    @Override
    protected void onResume() {
        // This also runs on return from EchoParamActivity, so edited values reach both the labels
        // and echoFilter before the next run.
        ingainText.setText(EchoSettings.inGain);
        outgainText.setText(EchoSettings.outGain);
        delayText.setText(EchoSettings.delay);
        decayText.setText(EchoSettings.decay);
        echoFilter = "aecho=" + EchoSettings.inGain + ":" + EchoSettings.outGain + ":" + EchoSettings.delay + ":" + EchoSettings.decay;
        super.onResume();
    }

    private class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }

    @SuppressLint("StaticFieldLeak")
    private class EchoProcessTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d("ffmpegTesting", "" + echoFilter);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // -y overwrites the output, -map 0 keeps every stream of the input, -c:v copy passes
            // any video stream through unchanged, and -af applies the echo and then multiplies the
            // volume by 6.5. echoFilter is read at this moment, so later edits do not change a run
            // already built.
            String cmd[] = {"-y", "-i", recordedPath, "-map", "0", "-c:v", "copy", "-af", echoFilter+",volume=6.5", echoOutputPath};
            try {
                ffmpeg.execute(cmd, new EchoProcessHandler());
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


        }
    }

    /**
     * A new handler is made for each run, so failed starts out false for every command.
     */
    private class EchoProcessHandler extends ExecuteBinaryResponseHandler {
        boolean failed = false;

        @Override
        public void onSuccess(String message) {
            Log.d("ffmpegExecuting", "Succeed :>> " + message);
        }

        @Override
        public void onStart() {
            Log.d("ffmpegExecuting", "started");
        }

        @Override
        public void onFinish() {

            Log.d("ffmpegExecuting", "finished");
            // Closes the progress dialog that Play or Next opened.
            ProgressHelper.dismiss();
            // onFinish is called after both success and failure. A failed run wrote no new echo
            // file, so nothing is played and Next hands on no path.
            if (failed) {
                // Only a Next run clears the track fields; after a failed Play they keep whatever
                // they held.
                if (!playAfterProcessing) {
                    MainActivity.music2Path = null;
                    MainActivity.music2Name = null;
                }
                playAfterProcessing = false;
            } else if (playAfterProcessing) {
                try {

                    // The old player is released and a fresh one plays the new echo file, as the
                    // no-echo branch of onClick does.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(echoOutputPath);

                    Log.d("ffmpegExecuting", "finished>>" + echoOutputPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                playAfterProcessing = false;


            } else {
                // A successful Next run: music2Path already points at the echo file, so the screen
                // just closes.
                finish();
            }
            // Runs after every outcome and asks the media scanner about the app's folder.
            scanMedia(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name)));

        }

        @Override
        public void onProgress(String message) {

            Log.d("ffmpegExecuting", "onProgress :>> " + message);
        }

        @Override
        public void onFailure(String message) {

            // Stored for onFinish, which uses it to decide what to do with the result.
            failed = true;
            ProgressHelper.dismiss();
            Log.d("ffmpegExecuting", "Failed :>> " + message);
        }
    }
}
