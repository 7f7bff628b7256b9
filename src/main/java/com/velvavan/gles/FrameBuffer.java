/*
 * Gives GLES 2 drawing an offscreen target: the constructor allocates an empty RGBA texture and a
 * 16-bit depth renderbuffer of one size, attaches both to a new framebuffer and checks that it is
 * complete. Callers bind() it to draw into the texture, bind framebuffer 0 to go back, read the
 * result through getAttachedTexId(), and release() it while the same context is current.
 */
package com.velvavan.gles;

import android.opengl.GLES20;

/**
 * Offscreen framebuffer with a colour texture and a depth buffer of the given size attached.
 */
public class FrameBuffer {
    private final int mFrameBufferId;
    private final int mTextureId;
    private final int mDepthBufferId;

    public FrameBuffer(int width, int height) {
        // One scratch slot serves every glGen call; each id is copied out before the next call
        // overwrites it.
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTextureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        // A null pixel pointer only reserves width by height storage; nothing is uploaded.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Without mipmaps and with edge clamping, a texture of any size, not just powers of two,
        // stays complete in GLES 2.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGenRenderbuffers(1, ids, 0);
        mDepthBufferId = ids[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mDepthBufferId);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTextureId, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, mDepthBufferId);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("framebuffer not complete: 0x" + Integer.toHexString(status));
        }
        // Unbinding leaves the default framebuffer current, so drawing after construction does not
        // land here unless bind() is called.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkGlError("FrameBuffer");
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
    }

    public int getAttachedTexId() {
        return mTextureId;
    }

    /** Deletes the framebuffer, its texture and its depth buffer. */
    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{mFrameBufferId}, 0);
        GlUtil.deleteTexture(mTextureId);
        GLES20.glDeleteRenderbuffers(1, new int[]{mDepthBufferId}, 0);
    }
}
