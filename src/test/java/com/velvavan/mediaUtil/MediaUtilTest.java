/*
 * Tests AudioUtil's WAV writing and merging by reading the results back with the JDK's javax.sound
 * reader rather than the app's own code. pcm packs samples into little-endian 16-bit bytes, and
 * read unpacks them after asserting mono, 16 bits and the expected rate. MediaEncoder's WAV-to-AAC
 * output is checked by walking its ADTS frame headers from the start of the file to its exact end.
 */
package com.velvavan.mediaUtil;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two bytes per sample, low byte first, as 16-bit WAV data is stored. For example, 1 becomes
     * 01 00 and -2 becomes FE FF.
     */
    private static byte[] pcm(short... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }

    /** The samples as the JDK's own WAV reader sees them. */
    private static short[] read(File wav, int sampleRate) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat format = in.getFormat();
            assertEquals(sampleRate, (int) format.getSampleRate());
            assertEquals(1, format.getChannels());
            assertEquals(16, format.getSampleSizeInBits());
            byte[] data = in.readAllBytes();
            // An odd trailing byte, if there were one, would be dropped by the division.
            short[] samples = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }

    @Test
    public void savedAndMergedWavsReadBackSampleForSample() throws Exception {
        File a = folder.newFile("a.wav");
        File b = folder.newFile("b.wav");
        File merged = folder.newFile("merged.wav");
        // The second argument is a byte count. Here 8 bytes keeps only the first four of the five
        // samples, so 99 is never written, as the assertion below shows. For b, 6 bytes keeps all
        // three samples.
        AudioUtil.saveToWAV(pcm((short) 1, (short) -2, (short) 3, (short) 30000, (short) 99), 8, 8000, a.getPath());
        AudioUtil.saveToWAV(pcm((short) 20000, (short) 5, (short) -30), 6, 8000, b.getPath());
        assertEquals(Arrays.toString(new short[]{1, -2, 3, 30000}), Arrays.toString(read(a, 8000)));

        // b starts at 375 microseconds, the fourth sample at 8 kHz; where they overlap samples are summed and clipped
        AudioUtil.mergeWAVs(Arrays.asList(a.getPath(), b.getPath()), Arrays.asList(0L, 375L), 8000, merged.getPath());
        // Trace: a gives 1, -2, 3, 30000. b starts at sample 3, since 375 µs at 8000 Hz is 3
        // samples. There 30000 + 20000 = 50000, which is clipped to 32767. b's 5 and -30 run past
        // a's end, so the merged file is six samples long.
        assertEquals(Arrays.toString(new short[]{1, -2, 3, 32767, 5, -30}), Arrays.toString(read(merged, 8000)));
    }

    @Test
    public void aWavBecomesAacFramesWithAdtsHeaders() throws Exception {
        File wav = folder.newFile("voice.wav");
        File aac = folder.newFile("voice.aac");
        // One second of a sine wave at 44.1 kHz, peaking at 3000.
        short[] samples = new short[44100];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (3000 * Math.sin(i * 0.05));
        // The byte count is twice the sample count, so every sample is written.
        AudioUtil.saveToWAV(pcm(samples), samples.length * 2, 44100, wav.getPath());

        new MediaEncoder().convertWAVToAAC2(wav.getPath(), aac.getPath());

        byte[] data = Files.readAllBytes(aac.toPath());
        int frames = 0;
        int position = 0;
        while (position < data.length) {
            // Each ADTS header starts with the 12-bit sync word 0xFFF. A second byte of 0xF1 also
            // marks MPEG-4 with no CRC.
            assertEquals(0xFF, data[position] & 0xFF);
            assertEquals(0xF1, data[position + 1] & 0xFF);
            assertEquals(4, (data[position + 2] >> 2) & 0xF); // 44.1 kHz
            // The 13-bit frame length spans bytes 3 to 5 and includes the header, so adding it
            // lands on the next header.
            int length = ((data[position + 3] & 3) << 11) | ((data[position + 4] & 0xFF) << 3) | ((data[position + 5] & 0xFF) >> 5);
            position += length;
            frames++;
        }
        // Landing exactly on the file's end shows there is no partial frame or stray data after
        // the last header.
        assertEquals(data.length, position);
        assertEquals(true, frames > 0);
    }
}
