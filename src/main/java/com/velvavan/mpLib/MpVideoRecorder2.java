/*
 * Records what the renderer draws to an MP4 file and can lay recorded audio clips under the video.
 * start() makes an encoder core and a window surface on its input, then installs a delegate that
 * the renderer calls for each frame; every call draws into that surface and stamps the frame with
 * a time derived from a frame counter at 30 fps. addAudio() copies clips while recording and
 * stores each clip's start time from the same counter. finish() does its work on a worker thread:
 * it stops and drains the encoder, merges the clips into one WAV, converts it to AAC, muxes the
 * AAC with the video and replaces the output file. mLock guards the encoder and surface, which the
 * render thread and the stop workers share.
 */
package com.velvavan.mpLib;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import com.velvavan.glView.MPRender;
import com.velvavan.gles.WindowSurface;
import com.velvavan.mediaUtil.AudioUtil;
import com.velvavan.mediaUtil.MediaEncoder;
import com.velvavan.mediaUtil.TextureMovieEncoder2;
import com.velvavan.mediaUtil.VideoEncoderCore;
import com.velvavan.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MpVideoRecorder2 {

    private static final String TAG = "MpVideoRecorder2";

    public interface MpVideoRecordingDelegate {
        abstract public void onDrawForRecording();
    }

    /**
     * Both methods are called from a background worker thread, not from the thread that called
     * finish() or cancel().
     */
    public interface OnVideoRecordingListener {
        void onCompleted(String path);

        void onCanceled();
    }

    private MPRender mGLRender;
    private OnVideoRecordingListener mOnVideoRecordingListener;
    private TextureMovieEncoder2 mVideoEncoder;
    private String mOutputPath;
    private int mWidth;
    private int mHeight;
    private WindowSurface mInputWindowSurface;
    /**
     * Drives both the encoder setting and every presentation time, so frame count and timestamps
     * stay consistent.
     */
    private static final int FRAME_RATE = 30;               // 30fps
    private final int BIT_RATE = 4000000;   // 4Mb
    /**
     * Held by the per-frame delegate and by the stop workers, so the surface is never released
     * while a frame is being drawn into it.
     */
    private Object mLock = new Object();
    /**
     * Count of recorded frames, and the only clock here: both video timestamps and audio clip
     * start times come from it.
     */
    int mFrameIndex = 0;
    /**
     * Set by finish() so that addAudio() stops taking clips once a stop is requested; start()
     * clears it.
     */
    boolean mIsFinishing = false;
    /**
     * Parallel to mAudioPaths: entry i is the start time, in microseconds, of the clip at path i.
     */
    private List<Long> mAudioTimes;
    private List<String> mAudioPaths;
    private Thread mFinishThread;

    public MpVideoRecorder2(MPRender mpGLRender) {
        mGLRender = mpGLRender;
        mAudioPaths = new ArrayList<String>();
        mAudioTimes = new ArrayList<>();
    }

    public void setOnVideoRecordingListener(OnVideoRecordingListener listener) {
        mOnVideoRecordingListener = listener;
    }

    /**
     * Stays true after finish() until the worker has drained the encoder and cleared the field.
     */
    public boolean isRecording() {
        return (mVideoEncoder != null);
    }

    /**
     * Truncates toward zero; after 45 frames the time is 1.5 s, so this returns 1.
     */
    public int getCurrentPresentationSeconds() {
        long nsec = computePresentationTimeNsec(mFrameIndex);
        return (int) TimeUnit.NANOSECONDS.toSeconds(nsec);
    }

    /**
     * Starts recording
     */
    public void start(String outputPath, int width, int height) {
        // The previous recording's finish worker still reads the output path and the clip lists
        // while it muxes, so a new recording waits for it.
        if (mFinishThread != null) {
            try {
                mFinishThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mWidth = width;
        mHeight = height;
        mOutputPath = outputPath;

        VideoEncoderCore encoderCore;
        try {
            encoderCore = new VideoEncoderCore(
                    width, height, BIT_RATE, FRAME_RATE, new File(outputPath));
        } catch (IOException ioe) {
            // Wrapped so that callers get an unchecked exception instead of a declared
            // IOException.
            throw new RuntimeException(ioe);
        }

        // Built on the renderer's EGL core, so the renderer's GL context can draw straight into
        // the encoder's input surface.
        mInputWindowSurface = new WindowSurface(mGLRender.getEglCore(), encoderCore.getInputSurface(), true);
        mVideoEncoder = new TextureMovieEncoder2(encoderCore);
        // Reset for each recording, so timestamps restart at zero and the previous recording's
        // clips are not merged again.
        mIsFinishing = false;
        mFrameIndex = 0;
        mAudioPaths.clear();
        mAudioTimes.clear();

        mGLRender.setRecordingDelegate(new MpVideoRecordingDelegate() {
            @Override
            public void onDrawForRecording() {
                synchronized (mLock) {
                    if (mVideoEncoder != null && mInputWindowSurface != null) {
                        mVideoEncoder.frameAvailableSoon();
                        mInputWindowSurface.makeCurrent();
                        mGLRender.draw(mWidth, mHeight);
                        mGLRender.drawOverlay(mWidth, mHeight);
                        // Incremented before the time is computed, so the first frame is stamped
                        // 1/30 s (33,333,333 ns) instead of zero.
                        mFrameIndex++;
                        long nsec = computePresentationTimeNsec(mFrameIndex);
                        // The presentation time applies to the next buffer swap, so it has to be
                        // set before swapBuffers() submits the frame.
                        mInputWindowSurface.setPresentationTime(nsec);
                        mInputWindowSurface.swapBuffers();
                    }
                }
            }
        });
        // Turned on only after the delegate is in place, so the first recording callback already
        // has something to draw with.
        mGLRender.enableRecording(true);
    }

    /**
     * Stops recording.
     */
    public void finish() {
        // Set on the calling thread before the worker starts, so addAudio() rejects new clips at
        // once.
        mIsFinishing = true;
        mFinishThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mVideoEncoder != null) {
                        // The loop polls every 100 ms until the encoder reports it has stopped, so
                        // the MP4 is complete before processAudio() opens it with an extractor.
                        mVideoEncoder.stopRecording();
                        //NOTE: wait for video encoding to finish before proceeding
                        while (mVideoEncoder.isRecording()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        mVideoEncoder = null;
                    }
                    if (mInputWindowSurface != null) {
                        mInputWindowSurface.release();
                        mInputWindowSurface = null;
                    }
                }
                // Called outside the lock because it does not touch the encoder or the surface.
                mGLRender.enableRecording(false);

                processAudio();

                // Called even if muxing the audio failed, because processAudio() only logs its
                // errors.
                if (mOnVideoRecordingListener != null) {
                    mOnVideoRecordingListener.onCompleted(mOutputPath);
                }
            }
        });
        mFinishThread.start();
    }

    public void cancel() {
        // Acts only while the encoder is still running; no audio is processed, and the file the
        // encoder wrote stays at the output path.
        if (mVideoEncoder != null && mVideoEncoder.isRecording()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        // A finish() worker may have taken the encoder since the check above.
                        if (mVideoEncoder == null) {
                            return;
                        }
                        mVideoEncoder.stopRecording();
                        while (mVideoEncoder.isRecording()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        mVideoEncoder = null;
                        if (mInputWindowSurface != null) {
                            mInputWindowSurface.release();
                            mInputWindowSurface = null;
                        }
                    }
                    mGLRender.enableRecording(false);
                    if (mOnVideoRecordingListener != null) {
                        mOnVideoRecordingListener.onCanceled();
                    }
                }
            }).start();
        }
    }

    public void addAudio(String filepath) {
        // Clips are ignored when nothing is recording or a stop has been requested.
        if (mVideoEncoder != null && !mIsFinishing) {
            //Put the timestamp
            long nsec = computePresentationTimeNsec(mFrameIndex);
            // The clip starts at the current video time; for example, after 90 frames it is
            // 3,000,000 µs.
            long usec = TimeUnit.NANOSECONDS.toMicros(nsec);
            Log.d(TAG, "add audio at time " + usec + "micros");

            // copy to temp location
            String tmpPath = Environment.getExternalStorageDirectory() + File.separator + "temp"+mAudioPaths.size() + ".wav";
            try {
                FileUtils.copy(filepath, tmpPath);
                // Both lists grow only after the copy succeeds, so they keep the same length.
                mAudioPaths.add(tmpPath);
                mAudioTimes.add(usec);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void processAudio() {
        // With no clips, the video file is left exactly as the encoder wrote it.
        if (mAudioPaths.size() == 0 || mAudioTimes.size() == 0) return;
        //merge into one wav file
        String wavPath = Environment.getExternalStorageDirectory() + File.separator + "audioTemp.wav";
        try {
            // All clips are merged into one WAV at 44100 Hz, each placed at its recorded time; if
            // this fails, the video-only file is left as it is.
            AudioUtil.mergeWAVs(mAudioPaths, mAudioTimes, 44100, wavPath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        //delete unused recorded audios
        for (int i = 0; i < mAudioPaths.size(); i++) {
            // The copies are removed once merged, but the lists keep their entries until the next
            // start().
            FileUtils.delete(mAudioPaths.get(i));
        }

        // convert to AAC
        MediaEncoder encoder = new MediaEncoder();
        try{
            String aacPath = Environment.getExternalStorageDirectory() + File.separator + "audioTemp.aac";
            encoder.convertWAVToAAC2(wavPath, aacPath);
            Log.d(TAG, "finished generating voice file: " + aacPath);

            // Do Muxer
            {
                // Muxing goes to a separate file because the video extractor is still reading
                // mOutputPath.
                String movieTempPath = Environment.getExternalStorageDirectory() + File.separator + "mptemp.mp4";
                File mux = new File(movieTempPath);
                mux.createNewFile();
                MediaExtractor videoExtractor = new MediaExtractor();
                videoExtractor.setDataSource(mOutputPath);
                MediaExtractor audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(aacPath);

                Log.i(TAG, "Video Extractor Track Count " + videoExtractor.getTrackCount());
                Log.i(TAG, "Audio Extractor Track Count " + audioExtractor.getTrackCount());

                MediaMuxer muxer = new MediaMuxer(movieTempPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                // Track 0 is taken from each file: the encoder output and the AAC file are each
                // read as one-track sources.
                videoExtractor.selectTrack(0);
                MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
                int videoTrack = muxer.addTrack(videoFormat);

                audioExtractor.selectTrack(0);
                MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
                // Both tracks have to be added before muxer.start().
                int audioTrack = muxer.addTrack(audioFormat);

                Log.d(TAG, "Video Format " + videoFormat.toString() );
                Log.d(TAG, "Audio Format " + audioFormat.toString() );

                // One 256 KB buffer, always filled from offset 0, is reused for every sample of
                // both tracks, so it must hold the largest single sample.
                ByteBuffer inputBuffer = ByteBuffer.allocate(1024*256);

                boolean sawEOS = false;
                int offset = 0;

                MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

                // Starts at the first sync sample, so the muxed video begins on a key frame.
                videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);

                muxer.start();

                // Copies video samples until readSampleData() returns a negative size at the end
                // of the track; audioBufferInfo.size is still 0 here.
                while (!sawEOS)
                {
                    videoBufferInfo.offset = offset;
                    videoBufferInfo.size = videoExtractor.readSampleData(inputBuffer, offset);

                    if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0)
                    {
                        Log.d(TAG, "saw input EOS.");
                        sawEOS = true;
                        videoBufferInfo.size = 0;

                    }
                    else
                    {
                        videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                        // Copying each sample's time and flags keeps the original timing and key
                        // frames in the new file.
                        videoBufferInfo.flags = videoExtractor.getSampleFlags();
                        muxer.writeSampleData(videoTrack, inputBuffer, videoBufferInfo);
                        videoExtractor.advance();


                    }
                }
                videoExtractor.release();
                inputBuffer.clear();




                sawEOS = false;


                audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
                // Audio is written after all the video; the merged WAV begins at time zero, so the
                // AAC times line up with the video times.
                while (!sawEOS)
                {
                    audioBufferInfo.offset = offset;
                    audioBufferInfo.size = audioExtractor.readSampleData(inputBuffer, offset);

                    if (audioBufferInfo.size < 0)
                    {
                        Log.d(TAG, "saw input EOS2.");
                        sawEOS = true;
                        audioBufferInfo.size = 0;
                    }
                    else
                    {
                        audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                        audioBufferInfo.flags = audioExtractor.getSampleFlags();
                        muxer.writeSampleData(audioTrack, inputBuffer, audioBufferInfo);
                        audioExtractor.advance();
                    }
                }
                audioExtractor.release();
                inputBuffer.clear();


                // Stopping the muxer finishes the new file; the temp files and the old video are
                // then removed, and the muxed file is moved to the original path.
                muxer.stop();
                muxer.release();
                FileUtils.delete(wavPath);
                FileUtils.delete(aacPath);
                FileUtils.delete(mOutputPath);
                FileUtils.move(movieTempPath, mOutputPath);
            }
        }catch(IOException e) {
            Log.d(TAG, "Mixer Error 1 " + e.getMessage());
        }catch(Exception e) {
            Log.d(TAG, "Mixer Error 2 " + e.getMessage());
        }
    }

    /**
     * The int frame index is widened to long by the multiply; for example, frame 45 gives 45 ×
     * 10^9 / 30 = 1,500,000,000 ns.
     */
    private static long computePresentationTimeNsec(int frameIndex) {
        final long ONE_BILLION = 1000000000;
        return frameIndex * ONE_BILLION / FRAME_RATE;
    }
}
