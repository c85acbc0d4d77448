/*
 * Lets the user type text and turn it into speech, either heard at once or saved as an audio file
 * that can be run through ffmpeg's aecho filter with a volume boost. The Next action synthesizes
 * to a file, adds echo if the switch is on, stores the result's path and file name in
 * MainActivity's static music2Path and music2Name, and closes the screen; the speak button plays
 * the result here instead. Control passes from a click, through synthesizeSpeech and the utterance
 * listener's onDone, into FfmpegTask and ends in FfmpegCallback.onFinish, with playResult and
 * echoEnabled choosing the branch at each stop. Echo values live in EchoSettings statics: the four
 * echo rows open EchoParamActivity, onResume reloads labels and echoFilter from those statics, and
 * both back paths reset them to defaults.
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
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import fonts.FontHelper;

/**
 * Acts as its own click listener for the back row, the Next text, the speak button and the four
 * echo-parameter rows; onClick dispatches on the view id.
 */
public class TextToSpeechActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built once from the EchoSettings statics when the activity object is created; with the
     * defaults the back handlers restore it reads aecho=0.6:0.6:110:0.5. A change to EchoSettings
     * reaches ffmpeg only after this string is rebuilt, as onResume and the back handlers do.
     */
    String echoFilter = "aecho=" + EchoSettings.inGain + ":" + EchoSettings.outGain + ":" + EchoSettings.delay + ":" + EchoSettings.decay;
    TextToSpeech tts;
    EditText textInput;
    SeekBar speechRateBar, pitchBar;
    Button speakButton;
    String speechText;
    /**
     * Static, so the chosen rate and pitch outlive this activity and seed the seek bars next time;
     * 1.0 is the engine's normal rate and pitch.
     */
    public static float speechRate = 1.0f;
    public static float pitch = 1.0f;
    // true while the echo switch is on
    boolean echoEnabled = true;
    /**
     * Set by the click handlers before synthesis: true when the speak button started the run and
     * the result should play here, false when Next started it and the screen should close with the
     * saved path. The utterance listener and FfmpegCallback read it later, from their own
     * callbacks.
     */
    boolean playResult = false;
    RelativeLayout ingainLayout, outgainLayout, delayLayout, decayLayout;
    RelativeLayout backLayout;
    TextView nextText;
    TextView ingainText, outgainText, delayText, decayText;
    MediaPlayer mediaPlayer;
    SwitchCompat echoSwitch;
    LinearLayout echoParams;
    /**
     * Raw synthesized file, set by synthesizeSpeech and used as ffmpeg's input.
     */
    File outputFile;
    /**
     * Echo result path, first set in FfmpegTask.onPreExecute; null until an echo run starts.
     */
    String outputPath;
    FFmpeg ffmpeg;


    //    Scan File
    private void scanFile(final File f) {
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{f.toString()}, null,
                new MediaScanListener());
    }

    //    Check file exists
    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    private void bindViews() {
        backLayout = (RelativeLayout) findViewById(R.id.back);
        nextText = (TextView) findViewById(R.id.nextTV);
        textInput = (EditText) findViewById(R.id.speech_text);
        speechRateBar = (SeekBar) findViewById(R.id.speechRateSB);
        pitchBar = (SeekBar) findViewById(R.id.pitchSB);
        speakButton = (Button) findViewById(R.id.speakbtn);
        ingainLayout = (RelativeLayout) findViewById(R.id.ingain_rel);
        ingainText = (TextView) findViewById(R.id.ingain_tv);
        outgainLayout = (RelativeLayout) findViewById(R.id.outgain_rel);
        outgainText = (TextView) findViewById(R.id.outgain_tv);
        delayLayout = (RelativeLayout) findViewById(R.id.delay_rel);
        delayText = (TextView) findViewById(R.id.delay_tv);
        decayLayout = (RelativeLayout) findViewById(R.id.decay_rel);
        decayText = (TextView) findViewById(R.id.decay_tv);
        echoSwitch = (SwitchCompat) findViewById(R.id.echoswitch);
        echoParams = (LinearLayout) findViewById(R.id.echoParams);
        // A fresh player, so the stop and reset calls in the click handlers and onResume have an
        // object to act on before anything has been played.
        mediaPlayer = new MediaPlayer();
        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(this);
            }
            // The load result is ignored in both handlers, and any exception thrown here is
            // swallowed, so the listener and label setup below still runs.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {

                }
            });
        } catch (Exception e) {
            // do nothing
        }


        backLayout.setOnClickListener(this);
        nextText.setOnClickListener(this);
        speakButton.setOnClickListener(this);
        ingainLayout.setOnClickListener(this);
        outgainLayout.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
        decayLayout.setOnClickListener(this);

        // Labels start from the current EchoSettings strings; onResume sets them again on each
        // return to this screen.
        ingainText.setText(EchoSettings.inGain);
        outgainText.setText(EchoSettings.outGain);
        delayText.setText(EchoSettings.delay);
        decayText.setText(EchoSettings.decay);
    }

    private void synthesizeSpeech() {
        // Whitespace-only input is refused with a field error and nothing is synthesized; the
        // untrimmed text is what gets spoken.
        if (textInput.getText().toString().trim().isEmpty()) {
            textInput.setError(getString(R.string.error_text));
            return;
        }
        speechText = textInput.getText().toString();

        File storageDirectory = Environment.getExternalStorageDirectory();

        String appName = getResources().getString(R.string.app_name);
        // Creates external storage/app name/.TextToSpeech if absent; the result of mkdirs is not
        // checked.
        File dir = new File(storageDirectory, "/" + appName + "/" + ".TextToSpeech");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Same folder as dir, built again as a string; SpeechAudio.mp3 in it is reused by every
        // synthesis.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                getResources().getString(R.string.app_name) + "/" + ".TextToSpeech";
        outputFile = new File(root + "/", "SpeechAudio.mp3");

        // Dismissed in onError, in the no-echo Next branch of onDone, or by FfmpegCallback once
        // ffmpeg ends.
        ProgressHelper.show(this);
        // Set before synthesizeToFile so this utterance's completion is not missed. The listener
        // stays on the engine, so later tts.speak calls from the speak button also reach onDone,
        // where echo off with playResult true does nothing.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                Log.d("speechTest", "started");
            }

            @Override
            public void onDone(String s) {
                if (echoEnabled) {
                    Log.d("speechTest", "elseee");
                    // execute runs onPreExecute at once on this thread, which sets outputPath;
                    // that is why the next line can already read it, before ffmpeg has written the
                    // file.
                    new FfmpegTask().execute();
                    MainActivity.music2Path = outputPath;
                    // Keeps the text after the last slash, e.g. a path ending in
                    // /.TextToSpeech/EchoTextToSpeech.mp3 gives EchoTextToSpeech.mp3.
                    MainActivity.music2Name = MainActivity.music2Path.substring(MainActivity.music2Path.lastIndexOf("/") + 1);
                } else {
                    // Only the Next path acts here: the raw SpeechAudio.mp3 becomes music2Path and
                    // the screen closes. With playResult true nothing happens, since the speak
                    // button with echo off speaks through tts.speak instead.
                    if (!playResult) {
                        Log.d("speechTest", "ifff");
                        MainActivity.music2Path = outputFile.getAbsolutePath();
                        MainActivity.music2Name = MainActivity.music2Path.substring(MainActivity.music2Path.lastIndexOf("/") + 1);
                        ProgressHelper.dismiss();
                        tts.shutdown();
                        finish();
                    }
                }
                Log.d("speechTest", "done");
            }

            @Override
            public void onError(String s) {
                ProgressHelper.dismiss();
                Log.d("speechTest", "error");
            }
        });
        // The listener ignores the utterance id it receives, so every utterance on this engine is
        // handled the same way.
        tts.synthesizeToFile(speechText, null, outputFile, "utteranceId");
    }


    @Override
    public void onBackPressed() {
        EchoSettings.inGain = "0.6";
        EchoSettings.outGain = "0.6";
        EchoSettings.delay = "110";
        EchoSettings.decay = "0.5";
        echoFilter = "aecho=" + EchoSettings.inGain + ":" + EchoSettings.outGain + ":" + EchoSettings.delay + ":" + EchoSettings.decay;
        tts.stop();
        tts.shutdown();
        mediaPlayer.stop();
        mediaPlayer.release();
        MainActivity.music2Path = null;
        MainActivity.music2Name = null;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                EchoSettings.inGain = "0.6";
                EchoSettings.outGain = "0.6";
                EchoSettings.delay = "110";
                EchoSettings.decay = "0.5";
                echoFilter = "aecho=" + EchoSettings.inGain + ":" + EchoSettings.outGain + ":" + EchoSettings.delay + ":" + EchoSettings.decay;
                tts.stop();
                tts.shutdown();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
                MainActivity.music2Path = null;
                MainActivity.music2Name = null;
                finish();
                break;
            }

            case R.id.nextTV: {
                // Speech is stopped before the empty check, so even a refused Next silences the
                // engine.
                if (tts.isSpeaking()) {
                    tts.stop();
                }
                if (textInput.getText().toString().trim().isEmpty()) {
                    textInput.setError(getString(R.string.error_text));
                    return;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // Marks this run as Next, so onDone or FfmpegCallback.onFinish stores the path and
                // closes the screen instead of playing.
                playResult = false;
                synthesizeSpeech();
                break;
            }

            case R.id.speakbtn: {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                if (tts.isSpeaking()) {
                    tts.stop();
                }
                playResult = true;
                if (textInput.getText().toString().trim().isEmpty()) {
                    textInput.setError(getString(R.string.error_text));
                    return;
                }
                // With echo on, the audio must exist as a file for ffmpeg, so it is synthesized
                // and later played by FfmpegCallback; with echo off the engine speaks directly,
                // QUEUE_FLUSH drops anything still queued, and no file is written.
                if (echoEnabled) {
                    synthesizeSpeech();
                } else {
                    speechText = textInput.getText().toString();
                    tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, "utteranceId");
                }

                break;
            }

            case R.id.ingain_rel: {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // The pp extra tells EchoParamActivity which row was tapped: 1 for in gain, 2 out
                // gain, 3 delay, 4 decay.
                Intent in = new Intent(this, EchoParamActivity.class);
                in.putExtra("pp", 1);
                startActivity(in);
                break;
            }

            case R.id.outgain_rel: {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent in = new Intent(this, EchoParamActivity.class);
                in.putExtra("pp", 2);
                startActivity(in);
                break;
            }

            case R.id.delay_rel: {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent in = new Intent(this, EchoParamActivity.class);
                in.putExtra("pp", 3);
                startActivity(in);
                break;
            }

            case R.id.decay_rel: {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                Intent in = new Intent(this, EchoParamActivity.class);
                in.putExtra("pp", 4);
                startActivity(in);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs on first start and on each return from EchoParamActivity; reloading the labels and
        // rebuilding echoFilter here is what makes edited echo values reach the next ffmpeg
        // command.
        ingainText.setText(EchoSettings.inGain);
        outgainText.setText(EchoSettings.outGain);
        delayText.setText(EchoSettings.delay);
        decayText.setText(EchoSettings.decay);
        echoFilter = "aecho=" + EchoSettings.inGain + ":" + EchoSettings.outGain + ":" + EchoSettings.delay + ":" + EchoSettings.decay;
        mediaPlayer.stop();
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_tts);

        bindViews();


//        Typefaces Here
        ((TextView) findViewById(R.id.headingMain)).setTypeface(FontHelper.getTypeface(this));
        ((TextView) findViewById(R.id.nextTV)).setTypeface(FontHelper.getTypeface(this));
        ((TextView) findViewById(R.id.titleText)).setTypeface(FontHelper.getTypeface(this));
        ((TextView) findViewById(R.id.tv)).setTypeface(FontHelper.getTypeface(this));
        ((TextView) findViewById(R.id.tv1)).setTypeface(FontHelper.getTypeface(this));
        ((TextView) findViewById(R.id.echotv)).setTypeface(FontHelper.getTypeface(this));
        ((Button) findViewById(R.id.speakbtn)).setTypeface(FontHelper.getTypeface(this));


        Log.d("ffmpegTesting", "" + echoFilter);
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d("ttsStatus", "" + status);
                if (status != TextToSpeech.ERROR) {
                    // Locale.UK is set once, on a successful init. Until init completes, the seek
                    // bars can call into an engine that is not ready yet, so the new engine gets
                    // the saved rate and pitch here.
                    tts.setLanguage(Locale.UK);
                    tts.setSpeechRate(speechRate);
                    tts.setPitch(pitch);
                }
            }
        });
        // Bars run 0 to 20 and map to progress divided by 10, giving 0.0 to 2.0 in steps of 0.1;
        // the default 1.0 places the thumb at 10.
        speechRateBar.setMax(20);
        speechRateBar.setProgress((int) (speechRate * 10));
        speechRateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // E.g. progress 15 gives a rate of 1.5; progress 0 passes 0.0 to the engine.
                speechRate = (float) i / 10;
                tts.setSpeechRate(speechRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        pitchBar.setMax(20);
        pitchBar.setProgress((int) (pitch * 10));
        pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Same mapping as the rate bar: progress 7 gives pitch 0.7.
                pitch = (float) i / 10;
                tts.setPitch(pitch);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The switch starts checked to match echoEnabled being true. Setting it before the listener is
        // attached means the listener does not fire for this initial state.
        echoSwitch.setChecked(true);
        echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // echoEnabled steers both the speak button and onDone; the echo rows are hidden
                // while it is off.
                echoEnabled = isChecked;
                if (echoEnabled) {
                    echoParams.setVisibility(View.VISIBLE);
                } else {
                    echoParams.setVisibility(View.GONE);
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private class FfmpegTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d("ffmpegTesting", "" + echoFilter);
            // The echo result always goes to EchoTextToSpeech.mp3 beside SpeechAudio.mp3; an old
            // copy is deleted first because the command carries no overwrite flag.
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                    getResources().getString(R.string.app_name) + "/" + ".TextToSpeech/EchoTextToSpeech.mp3";
            if (fileExists(outputPath)) {
                new File(outputPath).delete();
            }
            super.onPreExecute();
        }

        /**
         * Builds the argument list: -map 0 keeps every input stream, -c:v copy passes any video
         * stream through, and -af applies the current echoFilter followed by volume=6.5, which
         * multiplies the level by 6.5.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            //							ffmpeg -i name.mp3 -map 0 -c:v copy -af "aecho= 0.6:0.6:110:0.5,volume=6.5" echo.mp3

            String cmd[] = {"-i", outputFile.getAbsolutePath(), "-map", "0", "-c:v", "copy", "-af", echoFilter + ",volume=6.5", outputPath};
            try {
                // The outcome arrives through FfmpegCallback, so returning null here says nothing
                // about success; if a command is already running, the exception is only printed.
                ffmpeg.execute(cmd, new FfmpegCallback());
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
     * Receives the library's callbacks for one ffmpeg run; a new instance per run keeps the failed
     * flag from carrying over.
     */
    private class FfmpegCallback extends ExecuteBinaryResponseHandler {
        /**
         * Set by onFailure and read by onFinish to choose between clearing the path, playing, or
         * closing the screen.
         */
        boolean failed = false;

        @Override
        public void onSuccess(String s) {
            Log.d("ffmpegExecuting", "Succeed :>> " + s);
        }

        @Override
        public void onFailure(String s) {
            failed = true;
            ProgressHelper.dismiss();
            Log.d("ffmpegExecuting", "Failed :>> " + s);
        }

        @Override
        public void onStart() {
            Log.d("ffmpegExecuting", "started");
        }

        @Override
        public void onProgress(String s) {
            Log.d("ffmpegExecuting", "onProgress :>> " + s);
        }

        /**
         * After a successful run, playback happens only when the run came from the speak button.
         * Otherwise the engine is shut down and the screen closes, leaving MainActivity.music2Path
         * pointing at the echo file. A failed run plays nothing and, for Next, clears that path.
         */
        @Override
        public void onFinish() {
            Log.d("ffmpegExecuting", "finished");
            ProgressHelper.dismiss();
            if (failed) {
                if (!playResult) {
                    MainActivity.music2Path = null;
                    MainActivity.music2Name = null;
                }
                playResult = false;
            } else if (playResult) {
                try {
                    // A new player replaces the released old one.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(outputPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                playResult = false;
            } else {
                tts.shutdown();
                finish();
            }
            // Runs on every branch, success or failure, asking the media scanner to scan the app's
            // top-level folder.
            scanFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + getString(R.string.app_name)));
        }
    }

    /**
     * Completion callback for scanFile; the scanned path and its content URI are received and not
     * used.
     */
    private class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String s, Uri uri) {

        }
    }
}
