package com.pelnotra.musicmedia.djnamemixer;

import android.app.Activity;
import android.app.ProgressDialog;

/** One progress dialog at a time, shown while speech or ffmpeg is working. */
public class ProgressHelper {
    private static ProgressDialog dialog;

    public static void show(Activity activity) {
        // Closes any earlier dialog first, so only one dialog is ever referenced and none is left
        // on screen.
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.please_wait));
        // The user cannot dismiss it, so every show must be followed by a dismiss.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared whether or not it was showing, so dismiss can be called any number of times.
        dialog = null;
    }
}
