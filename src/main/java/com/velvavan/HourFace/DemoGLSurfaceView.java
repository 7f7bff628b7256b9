package com.velvavan.HourFace;

import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The face view of the older screen: its renderer draws the working folder's MPFace.data at the
 * current age through the hourface engine.
 */
public class DemoGLSurfaceView extends GLSurfaceView {

    public final DemoRenderer mRenderer;

    public DemoGLSurfaceView(Context context) {
        super(context);
        mRenderer = new DemoRenderer(context.getFilesDir() + "/");
        setRenderer(mRenderer);
    }

    public void setDraw(boolean draw) {
        mRenderer.bDraw = draw;
    }

    public void closeMP() {
        nativeClose();
    }

    static native void nativeResize(int width, int height);
    static native void nativeRender(String facePath, int age, int flip);
    static native void nativeClose();

    /**
     * Draws while bDraw is set. The flags are set from other threads: a flip turns the face over
     * once, and playSound plays the sneeze once, with sekiMode set while it plays.
     */
    public static class DemoRenderer implements GLSurfaceView.Renderer {
        public volatile int age = 500;
        public volatile boolean bDraw;
        public volatile boolean hgEnable;
        public volatile boolean revFlip;
        public volatile boolean forFlip;
        public volatile boolean sekiMode;
        public volatile boolean playSound;
        public volatile boolean capJava;

        private final String mWorkDir;

        DemoRenderer(String workDir) {
            mWorkDir = workDir;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            nativeResize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (!bDraw) return;

            int flip = 0;
            if (revFlip) {
                flip = -1;
                revFlip = false;
            } else if (forFlip) {
                flip = 1;
                forFlip = false;
            }
            nativeRender(mWorkDir + "MPFace.data", age, flip);
            // the hourglass may move the age once a face is on screen
            hgEnable = true;

            if (playSound) {
                playSound = false;
                playSeki();
            }
        }

        private void playSeki() {
            sekiMode = true;
            MediaPlayer player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    sekiMode = false;
                }
            });
            try {
                player.setDataSource(mWorkDir + "seki_sound.wav");
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.e("DemoRenderer", "cannot play the sneeze", e);
                player.release();
                sekiMode = false;
            }
        }
    }
}
