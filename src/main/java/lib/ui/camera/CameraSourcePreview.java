/*
 * Holds a SurfaceView for the camera preview and lays every child over the full area. start
 * records a request, and the surface callback records that the surface exists; whichever comes
 * second runs startIfReady. That method starts the CameraSource once and then gives the overlay
 * the frame size and camera facing.
 */
package lib.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import lib.utils.ExceptionUtil;

/**
 * Shows a {@link CameraSource}'s preview on a surface of its own, under the overlay that is its
 * child in the layout. The camera starts once both a start is asked for and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceAvailable = true;
                try {
                    // surfaceCreated cannot throw, so a failed start is reported through
                    // ExceptionUtil and the start request stays pending.
                    startIfReady();
                } catch (IOException e) {
                    ExceptionUtil.handleError(e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared here; stopping the camera is left to stop or release.
                mSurfaceAvailable = false;
            }
        });
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable && mCameraSource != null) {
            // If this throws, mStartRequested stays true, so the next surfaceCreated tries again.
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                // The detector sees the frames upright: turned a quarter, width and height swap.
                Camera.Size size = mCameraSource.getPreviewSize();
                boolean portrait = mCameraSource.isPortrait();
                // For example, a 1024x768 preview whose frames are turned a quarter gives the
                // overlay 768 by 1024.
                mOverlay.setCameraInfo(portrait ? size.height : size.width, portrait ? size.width : size.height,
                        mCameraSource.getCameraFacing());
            }
            // Cleared so that a later new surface does not restart the camera without another call
            // to start.
            mStartRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child gets the whole view, so the overlay's width and height match the surface.
            // The overlay's frame-to-view mapping depends on that.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
