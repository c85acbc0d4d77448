package com.pelnotra.musicmedia.djnamemixer;

/**
 * Choices shared by the screens: the four aecho parameters (kept as the strings that go into the
 * filter), the ticked rows and the chosen ringtone's index in MusicFilesActivity.
 */
public class EchoSettings {
    /**
     * Each default appears in LEVELS or DELAYS, so its row shows the tick.
     */
    public static String inGain = "0.6";
    public static String outGain = "0.6";
    public static String delay = "110";
    public static String decay = "0.5";
    public static int echoPosition = 0;
    public static int voicePosition = 0;
    public static int selectedIndex = 0;
}
