package recorder;

/** Stand-in for the recorder library's sample rate setting (see AndroidAudioRecorder). */
public enum RecordingSampleRate {
    HZ_48000
}
