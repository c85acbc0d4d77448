package com.pelnotra.musicmedia.splashexit.activity;

import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad module's base activity: the ad service is not part of this build, so the
 * setup calls do nothing and no ad is shown.
 */
public class BaseActivity extends AppCompatActivity {

    public void initBaseSetup() {
    }

    public void initAdSetup() {
    }

    public void showNativeAd(LinearLayout container) {
    }

    public void showInterstitialAd() {
    }
}
