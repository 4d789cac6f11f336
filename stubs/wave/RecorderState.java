/*
 * Stand-in for the recording library that no registry serves: the states WaveRecorder reports.
 */
package wave;

public enum RecorderState {
    RECORDING,
    PAUSE,
    STOP
}
