/*
 * Renders a GLSurfaceView frame by asking a delegate to draw. On GLES 2 and later the delegate
 * draws into an offscreen framebuffer, whose texture is then drawn to the screen. A frame can also
 * be saved to a file, with an overlay texture on top, and each frame is handed to a recording
 * delegate. Frames are throttled to at least 33 ms. onSurfaceChanged must run before drawing
 * works: it records the size, makes the EglCore current on the surface GLSurfaceView created, and
 * builds the framebuffer and sprite. Capture requests may come from any thread through a volatile
 * flag that only the GL thread consumes.
 */
package com.velvavan.glView;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.velvavan.gles.EglCore;
import com.velvavan.gles.FrameBuffer;
import com.velvavan.gles.GlUtil;
import com.velvavan.gles.Sprite2d;
import com.velvavan.mpLib.MpVideoRecorder2;
import com.velvavan.utils.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MPRender implements GLSurfaceView.Renderer {
    private final static String TAG = "MPRender";

    /**
     * Volatile because startCapture sets it from the caller's thread while onDrawFrame reads and
     * clears it on the GL thread.
     */
    private volatile boolean mIsStartedCapture;
    private OnMPCaptureListener mOnMPCaptureListener;
    private String mCapturePath;

    private int mWidth;
    private int mHeight;
    /**
     * Minimum frame time in milliseconds, about 30 frames per second; a frame that took 10 ms
     * sleeps 23 ms more.
     */
    private int mFrameInterval = 33;

    private Sprite2d mSprite2d;
    private FrameBuffer mFrameBuffer;
    private EGLSurface mEglSurface;

    private EglCore mEglCore;
    private int mGlVersion;

    /**
     * Zero means no overlay; drawOverlay draws only when this is above zero.
     */
    private int mOverlayTextureId;
    private boolean mIsContextReady = false;

    private boolean mEnableRecording;

    private MPRenderDelegate mRenderDelegate;
    private MpVideoRecorder2.MpVideoRecordingDelegate mRecordingDelegate;

    public interface MPRenderDelegate {
        void onDraw(int width, int height);
    }

    public interface OnMPCaptureListener {
        void onCompleted(boolean isSucceeded);
    }

    /**
     * Only sets up the EglCore wrapper; no surface exists until onSurfaceChanged.
     */
    public MPRender(int version) {
        mGlVersion = version;
        mEglCore = new EglCore(mGlVersion);
    }

    public void setRenderDelegate(MPRenderDelegate renderDelegate) {
        mRenderDelegate = renderDelegate;
    }

    /**
     * The old texture is deleted, and the renderer owns the new one from then on; the GL delete
     * needs a current context, so call this on the GL thread.
     */
    public void setOverlayTexture(int textureId) {
        GlUtil.deleteTexture(mOverlayTextureId);
        mOverlayTextureId = textureId;
    }

    public void setRecordingDelegate(MpVideoRecorder2.MpVideoRecordingDelegate delegate) {
        mRecordingDelegate = delegate;
    }

    public void enableRecording(boolean enable) {
        mEnableRecording = enable;
    }

    /**
     * The frame is saved on the next onDrawFrame; a second call before then replaces the path and
     * listener, and the first listener is never called.
     */
    public void startCapture(String path, OnMPCaptureListener listener) {
        mCapturePath = path;
        mOnMPCaptureListener = listener;
        mIsStartedCapture = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged");

        boolean isSizeChanged = width != mWidth || height != mHeight;
        mWidth = width;
        mHeight = height;

        if (mEglCore == null) mEglCore = new EglCore(mGlVersion);
        // Uses the draw surface GLSurfaceView has made current, so EglCore works on the on-screen
        // surface rather than one of its own.
        mEglSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mEglCore.makeCurrent(mEglSurface);

        // The offscreen framebuffer is only used with GLES 2 or later; it is made anew whenever
        // the size changes, so it always matches the viewport.
        if (mGlVersion > 1 && mFrameBuffer != null && isSizeChanged) {
            mFrameBuffer.release();
            mFrameBuffer = null;
        }
        if (mGlVersion > 1 && mFrameBuffer == null)
            mFrameBuffer = new FrameBuffer(mWidth, mHeight);
        // The sprite is made once and kept across size changes.
        if (mSprite2d == null) {
            mSprite2d = new Sprite2d(false);
            mSprite2d.setScale(1, 1);
        }

        mIsContextReady = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        mIsContextReady = true;
        long startTime = System.currentTimeMillis();

        // The delegate then draws into the framebuffer texture instead of the screen.
        if (mGlVersion > 1 && mFrameBuffer != null) mFrameBuffer.bind();

        if (mRenderDelegate != null) mRenderDelegate.onDraw(mWidth, mHeight);

        if (mGlVersion > 1 && mFrameBuffer != null) {
            // Rebinding framebuffer 0 sends the next draw to the window; draw() then copies the
            // offscreen texture full-screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            draw(mWidth, mHeight);
        }

        // Runs after the scene is on screen; the overlay goes on top and the default framebuffer
        // is read, so the saved image includes the overlay.
        if (mIsStartedCapture) {
            mIsStartedCapture = false;
            drawOverlay(mWidth, mHeight);
            boolean isSucceeded = saveFrame(mCapturePath);
            if (mOnMPCaptureListener != null) {
                mOnMPCaptureListener.onCompleted(isSucceeded);
                mOnMPCaptureListener = null;
            }
        }

        if (mRecordingDelegate != null && mEnableRecording) {
            mRecordingDelegate.onDrawForRecording();
        }

        long endTime = System.currentTimeMillis();
        if ((endTime - startTime) < mFrameInterval) {
            try {
                Thread.sleep(mFrameInterval - (endTime - startTime));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Makes the view's surface current again in case a delegate switched surfaces, so the next
        // frame draws to the screen.
        mEglCore.makeCurrent(mEglSurface);
    }

    // draw canvas
    public synchronized void draw(int width, int height) {

        // null check
        if (mFrameBuffer != null && mSprite2d != null) {
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, width, height);

            mSprite2d.setTexture(mFrameBuffer.getAttachedTexId());
            mSprite2d.draw();
        }
    }

    /**
     * A new Sprite2d is built on every call.
     */
    public synchronized void drawOverlay(int width, int height) {

        if (mOverlayTextureId > 0) {
            GLES20.glViewport(0, 0, width, height);
            Sprite2d spriteForOverlay = new Sprite2d(false);
            spriteForOverlay.setTexture(mOverlayTextureId);
            spriteForOverlay.draw();
        }
    }

    public EglCore getEglCore() {
        return mEglCore;
    }

    public boolean isContextReady() {
        return mIsContextReady;
    }

    public void needUpdateContext() {
        mIsContextReady = false;
    }

    /**
     * Reads the current framebuffer as 4 bytes per RGBA pixel, e.g. 1080×1920 gives 8,294,400
     * bytes; returns false only when writing the file throws IOException.
     */
    private boolean saveFrame(String filename) {

        ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GlUtil.checkGlError("glReadPixels");

        // Rewinds so saveBitmap reads from the first pixel.
        buffer.rewind();

        try {
            FileUtils.saveBitmap(filename, buffer, mWidth, mHeight, true);
            buffer.clear();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }

        return true;
    }
}
