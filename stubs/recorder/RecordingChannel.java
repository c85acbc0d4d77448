package recorder;

/** Stand-in for the recorder library's channel setting (see AndroidAudioRecorder). */
public enum RecordingChannel {
    STEREO
}
