/*
 * Records the microphone on a worker thread and detects the start of speech from the amplitude of
 * each read block. An utterance ends after about 0.5 s of silence or when the 15-second buffer
 * would overflow. Each finished utterance may be resampled for speed and pitch-shifted natively,
 * then written as a WAV file to a temp path. That file is passed to the native speech functions
 * and played with a MediaPlayer, and the listener is then told about it. While playback runs,
 * mIsTalkingback makes the loop idle; onCompletion clears the flag and stops native speech.
 * start() and stop() must alternate; stop() joins the thread before releasing the recorder.
 */
package com.velvavan.mpLib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.velvavan.mediaUtil.AudioUtil;
import com.velvavan.utils.AssetsUtils;
import com.velvavan.utils.FileUtils;

import java.io.IOException;
import java.util.Arrays;

public class MpTalkBack implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "MpTalkBack";
    /**
     * Compared in isSilence against the sum of the last three block mean amplitudes, not against a
     * single block.
     */
    private static final int SILENCE_THRESHOLD = 420;

    // The size of buffer that stores the recorded talking
    private static final int MAX_SECONDS_RECORD = 15;
    /**
     * Together with MAX_SECONDS_RECORD this sizes the utterance buffer: 15 * 44100 * 2 = 1,323,000
     * bytes of mono 16-bit PCM.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int BYTE_PER_SAMPLE = 2;
    private static final float MAX_SECONDS_SILENCE_ACCEPT = 0.5f;
    private static final float MIN_SECONDS_RECORD = 0.25f;

    /**
     * Speed and pitch are only clamped to these ranges when they fall outside 0.95..1.05; inside
     * that band they are not applied at all.
     */
    private static final float MAX_SPEED = 1.7f;
    private static final float MIN_SPEED = 0.3f;
    private static final float MIN_PITCH = 0.3f;
    private static final float MAX_PITCH = 1.7f;

    private AudioRecord mAudioRecord;
    private int mAudioBufferSize;
    private boolean mIsStarted = false;
    /**
     * Volatile because stop() writes it on the caller's thread while the worker loop reads it.
     */
    private volatile boolean mIsStopped = false;
    private float mSpeed = 1.0f;
    private float mPitch = 1.0f;

    private MediaPlayer mMediaPlayer;

    /**
     * Set by the worker when playback starts and cleared by onCompletion and stop(); the worker
     * rereads it on every pass.
     */
    private volatile boolean mIsTalkingback = false;
    private Thread mThread;

    public interface OnMpTalkBackListener {
        void onTalkBack(String wavFile);
    }
    private OnMpTalkBackListener mListener;

    public void setMPTalkbackListener(OnMpTalkBackListener listener) {
        mListener = listener;
    }

    public MpTalkBack(Context context) {
        MpFaceJNI.setAudioInformation(SAMPLE_RATE, 1, BYTE_PER_SAMPLE);
        try {
            mTempPath = AssetsUtils.getTempRecordPath(context);
        } catch (AssetsUtils.NoSpaceLeft e) {
            e.printStackTrace();
        }
    }

    /**
     * Ring slot index for mTempBuffer; isSilence advances it only after a silent block.
     */
    private int mTempIndex;
    /**
     * Mean amplitudes of the last three blocks, summed by isSilence.
     */
    private float[] mTempBuffer;
    /**
     * True once a non-silent block has been seen; only then are blocks appended to mTotalBuffer.
     */
    private boolean mIsRecording;
    private byte[] mTotalBuffer;
    /**
     * Count of valid bytes at the front of mTotalBuffer, which may be shorter than the array.
     */
    private int mTotalReadBytes;
    private String mTempPath;

    /**
     * Reuses the utterance buffer when it still has the full 15-second size and zero-fills it. It
     * reallocates when the buffer is null (after stop) or when processSpeed or the pitch step
     * replaced it with a different length.
     */
    private void resetRecordBuffers() {
        mTempIndex = 0;
        mTempBuffer = new float[3];
        mTempBuffer[0] = 0;
        mTempBuffer[1] = 0;
        mTempBuffer[2] = 0;
        mIsRecording = false;
        mTotalReadBytes = 0;
        int totalBufferSize = MAX_SECONDS_RECORD * SAMPLE_RATE * BYTE_PER_SAMPLE;
        if (mTotalBuffer == null || totalBufferSize != mTotalBuffer.length) {
            mTotalBuffer = new byte[totalBufferSize];
        } else {
            // Clear data from previous run.
            Arrays.fill(mTotalBuffer, (byte) 0);
        }
    }

    /**
     * Clearing the flag lets the worker loop resume reading the microphone on its next pass.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion: start recording again after talkback");
        mIsTalkingback = false;
        MpFaceJNI.stopSpeech();
    }

    /**
     * A second call while started is ignored; stop() clears mIsStarted again.
     */
    public void start() {
        if (mIsStarted) return;
        mIsStarted = true;

        Log.d(TAG, "start recording");
        mIsStopped = false;
        resetRecordBuffers();

        // Each read fills one block of this minimum size, so silence detection works per block.
        mAudioBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                mAudioBufferSize);

        mAudioRecord.startRecording();

        // Set the default value
        mIsTalkingback = false;

        // With the constants, maxSilenceBytes = 44100 * 0.5 * 2 = 44100 bytes, and minRecordBytes
        // = 22050 bytes.
        final int maxSilenceBytes = (int) (SAMPLE_RATE * MAX_SECONDS_SILENCE_ACCEPT * BYTE_PER_SAMPLE);
        final int minRecordBytes = (int) (SAMPLE_RATE * MIN_SECONDS_RECORD * BYTE_PER_SAMPLE);
        // 66150 bytes, or 0.75 s; shorter utterances are discarded when they end in silence.
        final int minKeepBytes = minRecordBytes * 3;

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Silent bytes since the last non-silent block of the current utterance.
                int totalSilenceBytes = 0;

                while (!mIsStopped) {

                    // During playback the loop polls every 100 ms without reading, so nothing is
                    // recorded while the utterance plays.
                    if (mIsTalkingback) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    if (mAudioRecord == null) {
                        continue;
                    }

                    if (mTempBuffer == null || mTotalBuffer == null) {
                        continue;
                    }

                    boolean isStopRecord = false;
                    boolean isResetBuffer = false;
                    // A fresh array each pass; the copy into mTotalBuffer below reads from it.
                    byte[] buffer = new byte[mAudioBufferSize];

                    final int readBytes = mAudioRecord.read(buffer, 0, mAudioBufferSize);

                    if (readBytes <= 0) {
                        continue;
                    }

                    // Also updates the three-slot history that isSilence uses.
                    boolean isSilence = isSilence(buffer, mAudioBufferSize, readBytes);

                    // The first loud block starts an utterance and is copied below; silent blocks
                    // before it are never stored.
                    if (!isSilence && !mIsRecording) {
                        mIsRecording = true;
                        Log.d(TAG, "start read data from AudioRecord");
                    } else if (isSilence && mIsRecording) {
                        // Silent blocks inside an utterance are still appended, so the trailing
                        // silence is part of the recording.
                        totalSilenceBytes += readBytes;

                        // If silence is detected for max-silence-bytes
                        if (totalSilenceBytes > maxSilenceBytes) {

                            // Example: 1 s of audio is 88200 bytes, which is more than 66150, so
                            // 29400 bytes (14700 samples, one third of a second) are cut before
                            // playback. A shorter take is treated as noise and recording restarts
                            // from empty.
                            if (mTotalReadBytes > minKeepBytes) {
                                // Drop part of the trailing silence before playing back.
                                mTotalReadBytes -= 29400;
                                totalSilenceBytes = 0;
                                isResetBuffer = true;
                            } else {
                                // Reset recoding from beginning.
                                Log.d(TAG, "reset record buffers");
                                resetRecordBuffers();
                                totalSilenceBytes = 0;
                            }
                        }
                    }

                    if (mTotalBuffer != null) {
                        // If the resetting the buffer reached the maximum recording time.
                        if (isResetBuffer || mTotalReadBytes + readBytes > mTotalBuffer.length) {
                            isStopRecord = true;
                        }

                        // If silence is detected again or reset the buffer.
                        if (isStopRecord) {
                            Log.d(TAG, "stop recording with totalBytes: " + mTotalReadBytes);

                            // Process speed for changing speed
                            if (!(mSpeed > 0.95 && mSpeed < 1.05)) {
                                processSpeed(mSpeed, mTotalBuffer, mTotalReadBytes);
                            }

                            if (!(mPitch > 0.95 && mPitch < 1.05)) {
                                // Check range
                                if (mPitch < MIN_PITCH) {
                                    mPitch = MIN_PITCH;
                                } else if (mPitch > MAX_PITCH) {
                                    mPitch = MAX_PITCH;
                                }

                                // The native call returns a new array; the buffer is replaced by a
                                // copy of exactly that length, and resetRecordBuffers later
                                // restores the full size.
                                byte[] changeBuffer = MpFaceJNI.changePitch(mTotalBuffer, mTotalReadBytes, mPitch);
                                mTotalReadBytes = changeBuffer.length;
                                mTotalBuffer = new byte[mTotalReadBytes];
                                System.arraycopy(changeBuffer, 0, mTotalBuffer, 0, mTotalReadBytes);
                            }

                            // Remove previous file
                            FileUtils.delete(mTempPath);

                            // Generate a new one.
                            AudioUtil.saveToWAV(mTotalBuffer, mTotalReadBytes, SAMPLE_RATE, mTempPath);

                            // Native speech gets the same file that the MediaPlayer below plays.
                            MpFaceJNI.prepareSpeech(mTempPath);
                            MpFaceJNI.startSpeech();

                            try {
                                // The previous utterance's player is done with, so it is released.
                                if (mMediaPlayer != null) {
                                    // Releasing the old player first keeps at most one player
                                    // alive per instance.
                                    mMediaPlayer.release();
                                }
                                mMediaPlayer = new MediaPlayer();
                                // The completion callback clears mIsTalkingback, which resumes
                                // recording.
                                mMediaPlayer.setOnCompletionListener(MpTalkBack.this);
                                mMediaPlayer.setDataSource(mTempPath);
                                mMediaPlayer.prepare();
                                mMediaPlayer.start();
                                // Set only after playback starts; if prepare throws, the speech is
                                // stopped, nothing is reported and recording starts afresh.
                                mIsTalkingback = true;
                                resetRecordBuffers();
                            } catch (IOException e) {
                                e.printStackTrace();
                                MpFaceJNI.stopSpeech();
                                resetRecordBuffers();
                                continue;
                            }

                            // Called on the worker thread, after playback has started.
                            if (mListener != null) {
                                mListener.onTalkBack(mTempPath);
                            }
                            continue;
                        } else if (!isSilence) {
                            // Any loud block restarts the silence count, so only continuous
                            // silence ends an utterance.
                            totalSilenceBytes = 0;
                        }
                    }

                    if (mTotalBuffer != null && mIsRecording) {
                        // Copy the temp buffer to total buffer which stores the whole speech.
                        if (readBytes > 0) {
                            // Copies only as many bytes as fit, so mTotalReadBytes never exceeds
                            // the buffer length.
                            if (mTotalReadBytes + readBytes > mTotalBuffer.length) {
                                int remainBytes = mTotalBuffer.length - mTotalReadBytes;
                                System.arraycopy(buffer, 0, mTotalBuffer, mTotalReadBytes, remainBytes);
                                mTotalReadBytes += remainBytes;
                            } else {
                                System.arraycopy(buffer, 0, mTotalBuffer, mTotalReadBytes, readBytes);
                                mTotalReadBytes += readBytes;
                            }
                        }
                    }
                }
            }
        });
        mThread.start();
    }

    /**
     * Ends the worker thread through mIsStopped and waits for it, so the recorder and buffer are
     * released only once the thread no longer reads them.
     */
    public void stop() {
        if (!mIsStarted) return;
        mIsStarted = false;

        Log.d(TAG, "stop recording");
        mIsStopped = true;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Called only after join returns, so the worker is no longer reading from the recorder.
        mAudioRecord.stop();
        mAudioRecord.release();
        mIsTalkingback = false;
        mAudioRecord = null;

        // With the buffer null, the next start() allocates a fresh one in resetRecordBuffers.
        mTotalBuffer = null;
        System.gc();
    }

    /**
     * Read by the worker when an utterance ends, so a change applies to the next utterance played
     * back.
     */
    public void setVoicePitch(float pitch) {
        mPitch = pitch;
    }

    public void setVoiceSpeed(float speed) {
        mSpeed = speed;
    }

    /**
     * Decodes little-endian signed 16-bit samples and sums each absolute value divided by the
     * sample count, which gives the block's mean amplitude. The mean is stored in slot mTempIndex
     * % 3, and the block is silent when the three slots sum to at most 420. Example: slots 100,
     * 100, 150 sum to 350, which is silent, and the index moves on. A block of 500 makes the sum
     * at least 500, which is not silent, and the index stays, so the next block overwrites that
     * same slot.
     */
    private boolean isSilence(byte[] buffer, int bufferSize, int readBytes) {
        float power = 0;
        for (int i = 0; i < bufferSize; i += BYTE_PER_SAMPLE) {
            int sample = Math.abs((short) ((buffer[i] & 0x00FF) | (buffer[i + 1] << 8)));
            // readBytes / BYTE_PER_SAMPLE is the sample count, so power ends as the mean amplitude.
            power += (float) sample / (readBytes / BYTE_PER_SAMPLE);
        }

        mTempBuffer[mTempIndex % mTempBuffer.length] = power;
        float avg = mTempBuffer[0] + mTempBuffer[1] + mTempBuffer[2];

        if (avg >= 0 && avg <= SILENCE_THRESHOLD) {
            mTempIndex++;
            return true;
        } else if (avg > SILENCE_THRESHOLD) {
            return false;
        }

        return true;
    }

    // y[n] = x[nM]
    private void processSpeed(float speed, byte[] total, int totalReadBytes) {
        // Check range
        if (speed < MIN_SPEED) {
            speed = MIN_SPEED;
        } else if (speed > MAX_SPEED) {
            speed = MAX_SPEED;
        }
        // Example: speed 1.5 on 88200 bytes gives 58800 bytes (29400 samples); speed 0.5 gives
        // 176400 bytes. The source is the total parameter, since the fields are overwritten here.
        int newLength = (int) (totalReadBytes / speed);
        mTotalReadBytes = newLength;
        mTotalBuffer = new byte[mTotalReadBytes];
        int totalSamples = newLength / BYTE_PER_SAMPLE;

        if (totalReadBytes > newLength) {
            // Fast speed: Process average method for downsampling
            for (int i = 0; i < totalSamples; i+=1) {
                // Output sample i starts at input sample floor(speed * i); at 1.5 the inner loop
                // averages two inputs, j = 0 and 1.
                int sampleIndex = (int) (speed * i);
                int sum = 0;
                int count = 0;
                // Averages ceil(speed) neighbouring little-endian 16-bit samples.
                for (int j = 0; j < speed; j += 1) {
                    int index = sampleIndex + j;
                    sum += (short) ((total[2 * index] & 0x00FF) | (total[2 * index + 1] << 8));
                    count++;
                }
                mTotalBuffer[2 * i] = (byte) (sum / count);
                mTotalBuffer[2 * i + 1] = (byte) ((sum / count) >> 8);
            }
        } else {
            // Slow speed: repeat samples for upsampling
            for (int i=0; i<totalSamples; ++i) {
                // At speed 0.5, output samples 0 and 1 both copy input sample 0, so each input is
                // repeated twice.
                mTotalBuffer[i * 2] = total[(int) ((i) * speed) * 2];
                mTotalBuffer[i * 2 + 1] = total[(int) ((i) * speed) * 2 + 1];
            }
        }
    }
}
