/*
 * Ties a Camera to a SurfaceView's holder and drives the preview through surface callbacks.
 * setCamera hands the camera the holder; a created surface repeats that, a changed surface starts
 * the preview and a destroyed one stops it.
 */
package com.obrelio;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera's preview on the given SurfaceView, which stays in its own layout.
 */
class Preview extends ViewGroup implements SurfaceHolder.Callback {
    SurfaceHolder mHolder;
    /**
     * Stays null until setCamera is given one, and every callback checks for that.
     */
    Camera mCamera;

    Preview(Context context, SurfaceView surfaceView) {
        super(context);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty, because the surface view belongs to its own layout and this group positions no
     * children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Re-sends the holder once the surface exists, for a camera that was set before the
        // surface was ready.
        setCamera(mCamera);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) mCamera.stopPreview();
    }
}
