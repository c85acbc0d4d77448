package cafe.adriel.androidaudiorecorder.model;

/** Stand-in for the recorder library's sample rate setting (see AndroidAudioRecorder). */
public enum AudioSampleRate {
    /**
     * Only one rate here. The library offers several.
     */
    HZ_48000
}
