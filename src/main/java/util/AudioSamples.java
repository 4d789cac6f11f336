package util;

/**
 * 16-bit little-endian PCM samples in a byte array.
 */
public abstract class AudioSamples {
    public static short getSample(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
    }

    public static void setSample(byte[] data, int offset, short sample) {
        data[offset] = (byte) sample;
        data[offset + 1] = (byte) (sample >> 8);
    }
}
