/*
 * Delay screen: lists the delay labels with MainActivity's current delay ticked, and on a tap
 * makes sure the matching silence clip exists on external storage before recording its path and
 * label in MainActivity's shared fields and closing.
 */
package com.pelnotra.musicmedia.djnamemixer;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/** Picks the silence played between repeats of the shorter track. */
public class DelaytimeActivity extends AppCompatActivity {

    public static String[] delayNames = {"1 Second", "2 Seconds", "3 Seconds", "5 Seconds"};

    /** Indexed in parallel with delayNames. */
    public static int[] silenceRawIds = {R.raw.silence1, R.raw.silence2, R.raw.silence3, R.raw.silence5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ChoiceList(delayNames, MainActivity.delayTime) {
            @Override
            void onChoose(int position) {
                // Same file name as the default clip that MainActivity copies on start.
                String path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)
                        + "/.Silence" + File.separator + silenceRawIds[position] + ".mp3";
                // A clip already copied is reused; otherwise its folder is made and the raw
                // resource is copied through MainActivity's instance, so that instance must exist.
                if (!new File(path).exists()) {
                    new File(path).getParentFile().mkdirs();
                    try {
                        MainActivity.instance.copyRawResource(silenceRawIds[position], path);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On a failed copy nothing is stored and the screen stays open, so the
                        // previous delay stays in effect.
                        return;
                    }
                }
                MainActivity.silencePath = path;
                MainActivity.delayTime = delayNames[position];
                finish();
            }
        }.show(this, R.string.delay_time);
    }
}
