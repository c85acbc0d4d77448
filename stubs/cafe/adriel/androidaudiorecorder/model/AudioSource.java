package cafe.adriel.androidaudiorecorder.model;

/** Stand-in for the recorder library's audio source setting (see AndroidAudioRecorder). */
public enum AudioSource {
    /**
     * Only MIC here. The library also has CAMCORDER.
     */
    MIC
}
