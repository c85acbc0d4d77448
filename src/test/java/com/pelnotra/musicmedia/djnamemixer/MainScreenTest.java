package com.pelnotra.musicmedia.djnamemixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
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
        assertSame(FontHelper.getTypeface(activity), ((TextView) activity.findViewById(R.id.tvSave)).getTypeface());
        File silence = new File(appDir(), ".Silence/" + DelaytimeActivity.silenceRawIds[0] + ".mp3");
        assertEquals(silence.getPath(), MainActivity.silencePath);
        assertArrayEquals(raw(DelaytimeActivity.silenceRawIds[0]), Files.readAllBytes(silence.toPath()));
    }

    static byte[] raw(int id) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }
}
