/*
 * Records what the surface view renders into a video file through a VideoEncoder, which calls back
 * to draw each frame at the given size. The mVideoEncoder field is the shared state: it is
 * non-null while recording, and isRecording, getCurrentPresentationSeconds and addAudio all act on
 * it. finish and cancel work on a background thread. They clear the field only if it still holds
 * the encoder they started with, so a recording started in the meantime stays in place.
 */
package com.velvavan.mpLib;

import com.velvavan.glView.MPSurfaceView;
import com.velvavan.mediaUtil.VideoEncoder;

public class MpVideoRecorder {
    /**
     * Volatile because background threads from finish and cancel clear it while callers read it.
     */
    private volatile VideoEncoder mVideoEncoder;
    private MPSurfaceView mSurfaceView;

    public interface OnVideoRecordingListener {
        void onCompleted(String videoFile);
    }

    private OnVideoRecordingListener mOnVideoRecordingListener;

    public void setOnVideoRecordingListener(OnVideoRecordingListener listener) {
        mOnVideoRecordingListener = listener;
    }

    public MpVideoRecorder(MPSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    public boolean isRecording() {
        return mVideoEncoder != null;
    }

    public int getCurrentPresentationSeconds() {
        if (mVideoEncoder != null) {
            // Integer division truncates, so 2999 ms reports 2 seconds.
            return mVideoEncoder.getCurrentPresentationTimeMilli() / 1000;
        } else {
            return 0;
        }
    }

    public void start(String outputFile, final int width, final int height) {
        // Built with the surface view's EGL core; each frame is drawn through mSurfaceView.draw at
        // the given size.
        VideoEncoder encoder = new VideoEncoder(outputFile, mSurfaceView.getEglCore(), width, height);
        synchronized (this) {
            // Stored before the encoder starts, so isRecording is already true once frames begin.
            mVideoEncoder = encoder;
        }
        encoder.setDelegate(new VideoEncoder.DrawPerFrameDelegate() {
            @Override
            public void onRender() {
                mSurfaceView.draw(width, height);
            }
        });
        encoder.start();
    }

    public void finish() {

        // Finishing runs on a new thread so the caller is not blocked; the listener is called on
        // that thread, not the caller's. The thread works on the encoder of the time of the call,
        // so a recording started meanwhile is left alone.
        final VideoEncoder encoder = mVideoEncoder;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (encoder != null) {
                    encoder.finish();
                    if (mOnVideoRecordingListener != null) {
                        mOnVideoRecordingListener.onCompleted(encoder.getVideoPath());
                    }
                    clearEncoder(encoder);
                }
            }
        });

        thread.start();
    }

    /**
     * Works like finish on its own thread, but the listener is not called.
     */
    public void cancel() {
        final VideoEncoder encoder = mVideoEncoder;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (encoder != null) {
                    encoder.cancel();
                    clearEncoder(encoder);
                }
            }
        });

        thread.start();
    }

    /** Drops the given encoder unless a newer recording has replaced it. */
    private synchronized void clearEncoder(VideoEncoder encoder) {
        if (mVideoEncoder == encoder) {
            mVideoEncoder = null;
        }
    }

    /**
     * Goes to the current encoder only; without a recording the call does nothing.
     */
    public void addAudio(String audioFile) {
        if (mVideoEncoder != null) {
            mVideoEncoder.addAudio(audioFile);
        }
    }
}
