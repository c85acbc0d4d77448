package cafe.adriel.androidaudiorecorder.model;

/** Stand-in for the recorder library's channel setting (see AndroidAudioRecorder). */
public enum AudioChannel {
    /**
     * Only STEREO here. The library also has MONO.
     */
    STEREO
}
