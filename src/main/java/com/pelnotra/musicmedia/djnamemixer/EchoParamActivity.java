/*
 * Shared echo-parameter screen: the intent extra selects which EchoSettings field is listed,
 * ticked and overwritten, and the chosen label is stored as the string itself before the screen
 * closes.
 */
package com.pelnotra.musicmedia.djnamemixer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Picks one aecho parameter, chosen by the extra "pp": 1 in gain, 2 out gain, 3 delay in
 * milliseconds, 4 decay. The value goes to EchoSettings, which the voice screens read on resume.
 */
public class EchoParamActivity extends AppCompatActivity {

    static final String[] LEVELS = {"0.1", "0.2", "0.3", "0.4", "0.5", "0.6", "0.7", "0.8", "0.9", "1.0"};
    static final String[] DELAYS = {"20", "50", "110", "200", "300", "500", "750", "1000", "1500", "2000"};
    static final int[] HEADINGS = {R.string.in_gain, R.string.out_gain, R.string.delay_ms, R.string.decay};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be 1 to 4, since it also indexes HEADINGS at param - 1; when it is
        // missing, 1 (in gain) is used.
        final int param = getIntent().getIntExtra("pp", 1);
        // Only the delay uses millisecond values; both gains and the decay share the 0.1 to 1.0
        // steps.
        final String[] values = param == 3 ? DELAYS : LEVELS;
        // The current value ticks its row only when it equals a label exactly, e.g. the default
        // delay "110" ticks the third entry of DELAYS.
        String current = param == 1 ? EchoSettings.inGain : param == 2 ? EchoSettings.outGain
                : param == 3 ? EchoSettings.delay : EchoSettings.decay;
        new ChoiceList(values, current) {
            @Override
            void onChoose(int position) {
                switch (param) {
                    case 1:
                        EchoSettings.inGain = values[position];
                        break;
                    case 2:
                        EchoSettings.outGain = values[position];
                        break;
                    case 3:
                        EchoSettings.delay = values[position];
                        break;
                    case 4:
                        EchoSettings.decay = values[position];
                        break;
                }
                finish();
            }
        }.show(this, HEADINGS[param - 1]);
    }
}
