/*
 * Stand-in for the recording library that no registry serves: the AudioRecord format a
 * WaveRecorder records in (sample rate, AudioFormat channel mask and encoding).
 */
package wave;

public class WaveFormat {
    final int sampleRate;
    final int channelConfig;
    final int encoding;

    public WaveFormat(int sampleRate, int channelConfig, int encoding) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.encoding = encoding;
    }
}
