package com.velvavan.gles;

import android.opengl.GLES20;

public class GlUtil {

    /**
     * Throws when GL reports an error, naming the operation that was checked.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Texture id 0 means none, and nothing is deleted.
     */
    public static void deleteTexture(int textureId) {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }
}
