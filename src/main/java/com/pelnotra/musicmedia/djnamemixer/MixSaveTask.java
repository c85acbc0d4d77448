package com.pelnotra.musicmedia.djnamemixer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saves the mix of MainActivity's tracks with ffmpeg; creating it starts the work. The shorter
 * track, each time followed by the silence clip, is played repetition times over the longer one,
 * which sets the length. swapped means the second track is the longer one.
 */
public class MixSaveTask extends ExecuteBinaryResponseHandler {
    private final Context context;
    private final File output;

    public MixSaveTask(Context context, int repetition, boolean swapped, String name) {
        this.context = context;
        // The name gets ".mp3" added, and "-y" overwrites a file already there.
        output = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name),
                name + ".mp3");
        String longer = swapped ? MainActivity.music2Path : MainActivity.music1Path;
        String shorter = swapped ? MainActivity.music1Path : MainActivity.music2Path;
        // Input 0 is the longer track, then the shorter track and the silence clip once per repeat.
        List<String> cmd = new ArrayList<>(Arrays.asList("-y", "-i", longer));
        StringBuilder filter = new StringBuilder();
        // Each repeat adds two inputs: the shorter track at index 2i-1 and silence at 2i. With
        // repetition 2, inputs 1 to 4 become "[1:a][2:a][3:a][4:a]concat=n=4". repetition must be
        // at least 1, or concat has no inputs.
        for (int i = 1; i <= repetition; i++) {
            cmd.addAll(Arrays.asList("-i", shorter, "-i", MainActivity.silencePath));
            filter.append('[').append(2 * i - 1).append(":a][").append(2 * i).append(":a]");
        }
        filter.append("concat=n=").append(2 * repetition).append(":v=0:a=1[repeats];")
                .append("[0:a][repeats]amix=inputs=2:duration=first[mix]");
        cmd.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[mix]", output.getAbsolutePath()));

        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            // A refused load is only logged, and execute still runs whatever binary is already in
            // place.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
        try {
            ffmpeg.execute(cmd.toArray(new String[0]), this);
        } catch (FFmpegCommandAlreadyRunningException e) {
            // An already-running command is reported to the user as a failed save.
            onFailure(e.getMessage());
        }
    }

    @Override
    public void onSuccess(String message) {
        // The scan makes the new file visible to other media apps.
        MediaScannerConnection.scanFile(context, new String[]{output.getAbsolutePath()}, null, null);
        Toast.makeText(context, context.getString(R.string.mix_saved, output.getAbsolutePath()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(String message) {
        Toast.makeText(context, R.string.mix_failed, Toast.LENGTH_LONG).show();
    }
}
