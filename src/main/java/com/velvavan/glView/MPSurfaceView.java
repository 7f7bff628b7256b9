/*
 * A GLSurfaceView that creates a single MPRender in initEgl and passes overlay, capture, delegate
 * and context calls on to it. It also turns touch events into OnMpTouchListener callbacks. initEgl
 * must be called before the forwarding methods, since they use mRenderer and it stays null until
 * then.
 */
package com.velvavan.glView;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.velvavan.gles.EglCore;

public class MPSurfaceView extends GLSurfaceView {
    private final static String TAG = "MPSurfaceView";

    public interface OnMpTouchListener {
        void touchBegin(float x, float y);

        void touchMove(float x, float y);

        void touchEnd(float x, float y);
    }

    public interface OnMpGestureListener {
        void pinch(float scaleRatio);

        void rotate(float z);

        void scroll(float x, float y);
    }

    private MPRender mRenderer;

    private OnMpTouchListener mTouchListener;
    private OnMpGestureListener mGestureListener;

    public MPSurfaceView(Context context) {
        super(context);
    }

    public MPSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the first call has an effect. It asks for 8-bit RGBA, 24-bit depth and 8-bit stencil,
     * and sets the client version before setRenderer as GLSurfaceView requires.
     */
    public void initEgl(int version) {
        if (mRenderer == null) {
            setEGLContextClientVersion(version);
            setEGLConfigChooser(8, 8, 8, 8, 24, 8);

            mRenderer = new MPRender(version);
            super.setRenderer(mRenderer);
        }
    }

    public void setRenderDelegate(MPRender.MPRenderDelegate delegate) {
        mRenderer.setRenderDelegate(delegate);
    }

    /**
     * Runs on the calling thread, so GL calls take effect only where that thread has the context
     * current.
     */
    public void draw(int width, int height) {
        mRenderer.draw(width, height);
    }

    public void setOverlayTexture(int textureId) {
        mRenderer.setOverlayTexture(textureId);
    }

    public void startCapture(String path, MPRender.OnMPCaptureListener listener) {
        mRenderer.startCapture(path, listener);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    public EglCore getEglCore() {
        return mRenderer.getEglCore();
    }

    public MPRender getRenderer() {
        return mRenderer;
    }

    public boolean isContextReady() {
        return mRenderer.isContextReady();
    }

    public void needUpdateContext() {
        mRenderer.needUpdateContext();
    }

    public void setOnTouchListener(OnMpTouchListener listener) {
        mTouchListener = listener;
    }

    public void setOnGestureListener(OnMpGestureListener listener) {
        mGestureListener = listener;
    }

    /**
     * Always returns true so the view receives the rest of the gesture; with no touch listener the
     * events are consumed and ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mTouchListener == null) return true;

        int pointerCount = event.getPointerCount();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchListener.touchBegin(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves with two or more fingers are not forwarded, though down and up always are.
                if (pointerCount == 1) {
                    mTouchListener.touchMove(event.getX(), event.getY());
                }
                break;

            case MotionEvent.ACTION_UP:
                mTouchListener.touchEnd(event.getX(), event.getY());
                break;

            default:
                break;
        }

        return true;
    }
}
