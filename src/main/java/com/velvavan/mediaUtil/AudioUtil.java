/*
 * Handles 16-bit mono little-endian PCM WAV files through one fixed 44-byte header. saveToWAV
 * wraps raw bytes in that header. mergeWAVs reads each clip's data chunk with readSamples and
 * places the clip at a sample offset taken from its start time. It then sums the overlapping
 * samples as int and writes the clamped mix with the same header. MediaEncoder also uses
 * readSamples.
 */
package com.velvavan.mediaUtil;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 16-bit mono PCM WAV files: writing a recorded buffer, and mixing clips into one file.
 */
public class AudioUtil {
    private static final String TAG = "AudioUtil";
    private static final int HEADER_SIZE = 44;

    public static void saveToWAV(byte[] pcm, int length, int sampleRate, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(wavHeader(length, sampleRate));
            // Only the first length bytes of pcm are written, and the header declares exactly that
            // many; write errors are logged, not thrown.
            out.write(pcm, 0, length);
        } catch (IOException e) {
            Log.e(TAG, "saveToWAV: " + path, e);
        }
    }

    /**
     * Mixes the clips into one WAV, each starting at its time in microseconds; where clips
     * overlap their samples are added and clipped to 16 bits.
     */
    public static void mergeWAVs(List<String> paths, List<Long> times, int sampleRate, String out) throws IOException {
        short[][] clips = new short[paths.size()][];
        int[] starts = new int[paths.size()];
        int total = 0;
        for (int i = 0; i < clips.length; i++) {
            clips[i] = readSamples(paths.get(i));
            // Microseconds become samples: 1,500,000 µs at 44100 Hz starts the clip at sample
            // 66150. Times pair with paths by index and must not be negative.
            starts[i] = (int) (times.get(i) * sampleRate / 1000000L);
            total = Math.max(total, starts[i] + clips[i].length);
        }

        // Summing as int keeps overlaps from wrapping: 30000 + 10000 = 40000, which is later
        // clamped to 32767. An empty path list gives a total of 0 and a file with only a header.
        int[] mix = new int[total];
        for (int i = 0; i < clips.length; i++) {
            for (int j = 0; j < clips[i].length; j++) {
                mix[starts[i] + j] += clips[i][j];
            }
        }
        ByteBuffer pcm = ByteBuffer.allocate(total * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : mix) {
            pcm.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
        }
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(wavHeader(total * 2, sampleRate));
            stream.write(pcm.array());
        }
    }

    /**
     * The samples of a WAV file's data chunk.
     */
    static short[] readSamples(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] riff = new byte[12];
            in.readFully(riff);
            byte[] chunk = new byte[8];
            while (true) {
                in.readFully(chunk);
                // Each chunk is a 4-byte id and a little-endian size; a file with no data chunk
                // runs out, and readFully throws EOFException.
                int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (new String(chunk, 0, 4, "US-ASCII").equals("data")) {
                    byte[] data = new byte[size];
                    in.readFully(data);
                    short[] samples = new short[size / 2];
                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                    return samples;
                }
                // RIFF pads odd-sized chunks to an even length, so a size of 5 skips 6 bytes.
                in.skipBytes(size + (size & 1));
            }
        }
    }

    private static byte[] wavHeader(int dataLength, int sampleRate) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the other 36 header bytes plus
        // the data, so 1000 data bytes give 1036.
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1)            // PCM
                .putShort((short) 1)            // mono
                .putInt(sampleRate)
                .putInt(sampleRate * 2)         // bytes per second
                .putShort((short) 2)            // bytes per frame
                .putShort((short) 16);          // bits per sample
        header.put("data".getBytes()).putInt(dataLength);
        return header.array();
    }
}
