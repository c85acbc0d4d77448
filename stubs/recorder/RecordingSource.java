package recorder;

/** Stand-in for the recorder library's audio source setting (see AndroidAudioRecorder). */
public enum RecordingSource {
    MIC
}
