/*
 * Exposes the native library "mpLib" to Java as static methods, loaded by the static block when
 * the class is first initialized. It covers viewport rendering, touch input, face-point editing,
 * accessories, speech, aging masks and avatar creation. The only Java logic is mpRender, which
 * pairs a viewport update with a render call. MpTalkBack drives the audio and speech calls: it
 * reports the audio format once, then for each utterance calls prepareSpeech, startSpeech and
 * later stopSpeech.
 */
package com.velvavan.mpLib;

import android.graphics.Bitmap;

public class MpFaceJNI {

    public static native int init(String libDir);

    private native static void updateViewport(int width, int height);
    private native static void render();
    /**
     * Synchronized on the class, so updateViewport and render run as a pair. Another caller of
     * mpRender cannot change the viewport size between the two calls. The other native methods are
     * not synchronized by this class.
     */
    public synchronized static void mpRender(int w, int h) {
        updateViewport(w, h); render();
    }

    public native static void touchBegin(float x, float y);
    public native static void touchMove(float x, float y);
    public native static void touchEnd(float x, float y);

    public native static void touchBeginEditFp(float x, float y);
    public native static void touchMoveEditFp(float x, float y);
    public native static void touchEndEditFp(float x, float y);

    public native static void unload();
    public native static void release();

    public native static void eyeEdit(int flag);
    public native static boolean isSelectedEyeEdit();

    public native static void setBackgroundColor(float[] bg);
    public native static void setEnabledDrawBackground(boolean e);
    public native static void setEnabledClearAlpha(boolean e);
    public native static void setSynthParamFillMargin(int size);

    public native static int setBackgroundImage(Bitmap bitmap);

    // The functions for EditFP class
    public native static void initEditFP(int w, int h);
    public native static void renderEditFP();
    public native static void finishEditFP();
    public native static void releaseEditFP();
    public native static boolean detectCurFP();
    public native static void setCurFaceRect(int ix, int iy, int ix2, int iy2);
    public native static void setCurFace(int index);

    // Functions about accessories
    public native static boolean putGlasses(String filename);
    public native static void putOffGlasses();
    public native static boolean putBeard(String name);
    public native static void putOffBeard();
    public native static boolean putHair(String name);
    public native static void putOffHair();

    // Function for background-image
    public native static int addFaceImage(Bitmap bitmap, int iFlag, int mvType);
    public native static void removeFaceImage(int index);

    /**
     * MpTalkBack takes the length of the returned array as the new byte count of its recording, so
     * the result may differ in length from size.
     */
    public native static byte[] changePitch(byte[] data, int size, float pitch);
    public native static void stopSpeech();
    public native static void startSpeech();
    /**
     * MpTalkBack calls this with the path of the WAV it just wrote, right before startSpeech, and
     * ignores the returned flag.
     */
    public native static boolean prepareSpeech(String filename);

    // Functions for aging mask
    public native static void updateAging(float age);
    public native static boolean loadAgingMask(String name);
    public native static void genAgingMask(String name);

    // Function for flag of face_ready
    public native static boolean isFaceReady();
    public native static int getNumFaces();
    public native static void setExpression(float[] data, int size);
    public native static void setExprData(String name);
    /**
     * MpTalkBack calls this from its constructor with 44100, 1 and 2, which is mono 16-bit PCM
     * matching the recorder settings.
     */
    public native static void setAudioInformation(int sample_rate, int num_channels, int byte_width);

    // Utility functions
    public native static void storeFaceThumb(String filename);
    public native static void storeFaceBin(String filename);
    public native static void lookAt(float yaw, float roll, float x);
    public native static void handlePinch(float delta);
    public native static void handleScroll(float distX, float distY);
    public native static void handleRotate(float degree);

    public native static int createAvatar();
    public native static int createAvatarModel(String filename);

    static{
        // Loading here, during class initialization, binds every native method before any of them
        // can be called; if the library cannot be found, the JVM throws UnsatisfiedLinkError.
        System.loadLibrary("mpLib");
    }

}
