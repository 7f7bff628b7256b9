/*
 * Draws one texture as a quad that fills the viewport, optionally scaled about the centre. The
 * constructor builds the vertex buffer without any GL calls. The shader program is linked on the
 * first draw() in whatever GLES 2 context is current. Each draw then sets the texture and scale
 * uniforms, points both attributes into the interleaved buffer, draws the strip, and unbinds the
 * program and texture. setTexture and setScale only store values that the next draw reads.
 */
package com.velvavan.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A quad covering the viewport that draws one texture with a small GLES 2 program; flipY turns
 * the texture upside down.
 */
public class Sprite2d {
    /**
     * Positions come in as the unit quad from -1 to 1, so a uScale of 0.5, 1 draws a quad half the
     * viewport wide, centred.
     */
    private static final String VERTEX_SHADER =
            "uniform vec2 uScale;\n" +
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition * uScale, 0.0, 1.0);\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    private final FloatBuffer mVertices;
    private int mProgram;
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private int mTextureId;

    public Sprite2d(boolean flipY) {
        // With flipY, top gets t = 0 and bottom gets t = 1, so the t axis runs the other way and
        // the image appears upside down.
        float top = flipY ? 0.0f : 1.0f;
        float bottom = 1.0f - top;
        // x, y, s, t for a triangle strip: bottom left, bottom right, top left, top right
        float[] vertices = {
                -1, -1, 0, bottom,
                1, -1, 1, bottom,
                -1, 1, 0, top,
                1, 1, 1, top
        };
        // glVertexAttribPointer needs a direct buffer in native order; the 16 floats take 64
        // bytes.
        mVertices = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertices.put(vertices).position(0);
    }

    /**
     * Built at the first draw, so a sprite made in a context that never draws with it (GLES 1)
     * makes no GLES 2 calls.
     */
    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A link failure throws with GL's log instead of returning a program id.
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void setScale(float x, float y) {
        mScaleX = x;
        mScaleY = y;
    }

    public void setTexture(int textureId) {
        mTextureId = textureId;
    }

    public void draw() {
        // Id 0 means not yet built; after that the program stays with this sprite and belongs to
        // the context that was current at the first draw.
        if (mProgram == 0) mProgram = createProgram();
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sTexture"), 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgram, "uScale"), mScaleX, mScaleY);

        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        // Each vertex is 4 floats, so the stride is 16 bytes; position 0 feeds x and y, and
        // position 2 feeds s and t from the same buffer.
        mVertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mVertices);
        GLES20.glEnableVertexAttribArray(position);
        mVertices.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mVertices);
        GLES20.glEnableVertexAttribArray(texCoord);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disabling the arrays and unbinding leaves no client-memory pointers and no program bound
        // for later GL calls.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("Sprite2d.draw");
    }
}
