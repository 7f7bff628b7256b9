/*
 * Hands encoder draining to a worker thread that the constructor starts. Callers signal under one
 * lock, and the worker sleeps until signalled. The worker then drains outside the lock, so
 * signalling threads do not wait on the codec.
 */
package com.velvavan.mediaUtil;

import android.util.Log;

/**
 * Drains a VideoEncoderCore on its own thread: each frameAvailableSoon() wakes it, and
 * stopRecording() makes it end the stream, release the encoder and finish the file.
 */
public class TextureMovieEncoder2 implements Runnable {
    private static final String TAG = "TextureMovieEncoder2";

    private final VideoEncoderCore mVideoEncoder;
    private final Object mLock = new Object();
    private boolean mFrameAvailable;
    private boolean mStopRequested;
    private volatile boolean mIsRecording = true;

    public TextureMovieEncoder2(VideoEncoderCore encoderCore) {
        mVideoEncoder = encoderCore;
        new Thread(this, TAG).start();
    }

    public void frameAvailableSoon() {
        synchronized (mLock) {
            mFrameAvailable = true;
            mLock.notifyAll();
        }
    }

    public void stopRecording() {
        synchronized (mLock) {
            mStopRequested = true;
            mLock.notifyAll();
        }
    }

    /**
     * True until the file is finished after stopRecording().
     */
    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public void run() {
        try {
            while (true) {
                boolean stop;
                synchronized (mLock) {
                    // Signals are flags, not counts: several frameAvailableSoon calls before the
                    // worker wakes give one drain.
                    while (!mFrameAvailable && !mStopRequested) {
                        mLock.wait();
                    }
                    // A stop seen together with a pending frame still drains only once, in the
                    // end-of-stream pass.
                    stop = mStopRequested;
                    mFrameAvailable = false;
                }
                mVideoEncoder.drainEncoder(stop);
                if (stop) {
                    break;
                }
            }
            mVideoEncoder.release();
        } catch (Exception e) {
            Log.e(TAG, "encoding failed", e);
        } finally {
            // This is cleared even when encoding throws or the wait is interrupted, so a caller
            // polling isRecording() stops waiting.
            mIsRecording = false;
        }
    }
}
