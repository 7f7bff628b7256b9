/*
 * Turns a WAV file into a raw AAC file. The samples come from AudioUtil.readSamples and the rate
 * from the header. One loop then feeds PCM into a MediaCodec AAC encoder and, on each pass, takes
 * out one encoded frame and writes it behind its own ADTS header. The loop ends when the encoder
 * returns the end-of-stream flag. The codec is stopped and released even when writing fails.
 */
package com.velvavan.mediaUtil;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes 16-bit mono WAV files into AAC LC files with ADTS headers, which MediaExtractor reads.
 */
public class MediaEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int BIT_RATE = 128000;
    private static final int TIMEOUT_USEC = 10000;
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    public void convertWAVToAAC2(String wavPath, String aacPath) throws IOException {
        short[] samples = AudioUtil.readSamples(wavPath);
        int sampleRate = readSampleRate(wavPath);
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);

        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        try (FileOutputStream out = new FileOutputStream(aacPath)) {
            while (true) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        int size = Math.min(input.remaining(), pcm.remaining());
                        // This is the presentation time of the chunk's first sample. Mono 16-bit
                        // audio has 2 bytes per sample, so byte 8192 at 44100 Hz is sample 4096,
                        // stamped 92879 µs.
                        long timeUs = (pcm.position() / 2) * 1000000L / sampleRate;
                        byte[] chunk = new byte[size];
                        pcm.get(chunk);
                        input.put(chunk);
                        // The chunk that empties the buffer carries the end-of-stream flag; an
                        // empty WAV sends it at once with size 0.
                        inputDone = !pcm.hasRemaining();
                        codec.queueInputBuffer(inIndex, 0, size, timeUs,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                // Negative results, such as try-again or a format change, are ignored, and the
                // loop polls again.
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (outIndex >= 0) {
                    // Codec config data is not written, since each ADTS header carries the
                    // profile, rate and channel count.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer output = codec.getOutputBuffer(outIndex);
                        byte[] frame = new byte[info.size];
                        output.position(info.offset);
                        output.get(frame);
                        out.write(adtsHeader(frame.length, sampleRate));
                        out.write(frame);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
        }
    }

    private static int readSampleRate(String wavPath) throws IOException {
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(wavPath, "r")) {
            // Byte 24 of the canonical 44-byte header holds the rate; readInt is big-endian, so
            // reverseBytes restores the little-endian value.
            file.seek(24);
            return Integer.reverseBytes(file.readInt());
        }
    }

    /**
     * The 7-byte ADTS header of one AAC LC frame, mono, no CRC.
     */
    private static byte[] adtsHeader(int frameLength, int sampleRate) {
        int length = frameLength + 7;
        // A rate missing from the table keeps index 4, the 44100 entry; 44100 itself also maps to
        // 4.
        int rateIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) rateIndex = i;
        }
        int profile = 2; // AAC LC
        int channels = 1;
        // For a 300-byte frame at 44100 Hz, length is 307, giving the bytes FF F1 50 40 26 7F FC.
        // The last two bytes also set buffer fullness to all ones and declare one raw block per
        // header.
        return new byte[]{
                (byte) 0xFF,
                (byte) 0xF1,
                (byte) (((profile - 1) << 6) | (rateIndex << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (length >> 11)),
                (byte) ((length & 0x7FF) >> 3),
                (byte) (((length & 7) << 5) | 0x1F),
                (byte) 0xFC
        };
    }
}
