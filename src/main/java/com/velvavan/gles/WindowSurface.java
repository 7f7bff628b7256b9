package com.velvavan.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface, such as a video encoder's input, drawn with an EglCore's
 * context.
 */
public class WindowSurface {
    private final EglCore mEglCore;
    private final Object mSurface;
    private final boolean mReleaseSurface;
    private EGLSurface mEGLSurface;

    /**
     * With releaseSurface set, release() also releases the Surface it was given.
     */
    public WindowSurface(EglCore eglCore, Object surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        int[] attribs = {EGL14.EGL_NONE};
        mEGLSurface = EGL14.eglCreateWindowSurface(eglCore.mEGLDisplay, eglCore.mEGLConfig, surface, attribs, 0);
        if (mEGLSurface == null) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(mEglCore.mEGLDisplay, mEGLSurface);
    }

    /**
     * Stamps the next frame sent by swapBuffers, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(mEglCore.mEGLDisplay, mEGLSurface, nsecs);
    }

    public void release() {
        EGL14.eglDestroySurface(mEglCore.mEGLDisplay, mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        if (mReleaseSurface && mSurface instanceof Surface) {
            ((Surface) mSurface).release();
        }
    }
}
