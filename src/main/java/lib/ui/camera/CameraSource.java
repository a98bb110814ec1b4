package lib.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import lib.utils.ExceptionUtil;

/**
 * Runs a camera and hands its preview frames (NV21) to a detector, on a processing thread of its
 * own. A frame that arrives while the last is still being processed replaces the waiting one, so
 * the detector always gets the newest frame.
 */
public class CameraSource {
    private final Context mContext;
    private final Detector<?> mDetector;
    private final Object mCameraLock = new Object();

    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFlashMode;
    private String mFocusMode;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private int mRotation;
    private Thread mProcessingThread;
    private volatile FrameProcessor mFrameProcessor;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context, detector);
        }

        /** {@link Camera.CameraInfo#CAMERA_FACING_BACK} or {@link Camera.CameraInfo#CAMERA_FACING_FRONT}. */
        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        /** The supported preview size nearest this one is taken. */
        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /** A {@link Camera.Parameters} flash mode, applied where the camera supports it. */
        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        /** A {@link Camera.Parameters} focus mode, applied where the camera supports it. */
        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Opens the camera, shows its preview on the holder's surface and starts handing frames to the
     * detector. Does nothing while already started.
     *
     * @throws IOException if no camera of the requested facing can be opened or shown
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return;
            }
            mCamera = createCamera();
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            mFrameProcessor = new FrameProcessor();
            mProcessingThread = new Thread(mFrameProcessor, "CameraSource");
            mProcessingThread.start();
        }
    }

    /**
     * Stops the preview and the processing thread, and frees the camera. It can be started again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mFrameProcessor != null) {
                mFrameProcessor.stop();
                mFrameProcessor = null;
            }
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mProcessingThread = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector. Not to be used again afterwards.
     */
    public void release() {
        stop();
        mDetector.release();
    }

    /** The preview size in use, or null before the camera first starts. */
    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /**
     * Switches the running camera's flash, where it supports the mode; remembered for the next
     * start in any case.
     */
    public void setFlashMode(String mode) {
        synchronized (mCameraLock) {
            mFlashMode = mode;
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                if (isSupported(parameters.getSupportedFlashModes(), mode)) {
                    parameters.setFlashMode(mode);
                    mCamera.setParameters(parameters);
                }
            }
        }
    }

    /**
     * Zooms by a pinch's scale factor: a factor of 1.5 adds half the camera's zoom range, 0.5
     * takes half away, within 0 and the camera's maximum.
     */
    public void doZoom(float scale) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            int maxZoom = parameters.getMaxZoom();
            int zoom = Math.round(parameters.getZoom() + (scale - 1) * maxZoom);
            parameters.setZoom(Math.max(0, Math.min(maxZoom, zoom)));
            mCamera.setParameters(parameters);
        }
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("No camera facing " + mFacing);
        }
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Cannot open camera " + cameraId, e);
        }

        Camera.Parameters parameters = camera.getParameters();
        mPreviewSize = nearestSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        if (isSupported(parameters.getSupportedFocusModes(), mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        if (isSupported(parameters.getSupportedFlashModes(), mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        setRotation(camera, info);
        camera.setParameters(parameters);

        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                FrameProcessor frameProcessor = mFrameProcessor;
                if (frameProcessor != null) {
                    frameProcessor.setNextFrame(data, camera);
                }
            }
        });
        // Two buffers: the camera fills one while the detector reads the other.
        int bufferSize = mPreviewSize.width * mPreviewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        return camera;
    }

    private static boolean isSupported(List<String> supported, String mode) {
        return mode != null && supported != null && supported.contains(mode);
    }

    private Camera.Size nearestSize(List<Camera.Size> sizes) {
        Camera.Size nearest = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight);
            if (diff < minDiff) {
                nearest = size;
                minDiff = diff;
            }
        }
        return nearest;
    }

    /** The supported range whose bounds lie nearest the requested rate; null if none is listed. */
    private int[] nearestFpsRange(List<int[]> ranges) {
        int fps = (int) (mRequestedFps * 1000.0f);
        int[] nearest = null;
        int minDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < minDiff) {
                    nearest = range;
                    minDiff = diff;
                }
            }
        }
        return nearest;
    }

    /**
     * Turns the preview upright for the display's rotation, and keeps the frames' rotation for the
     * detector.
     */
    private void setRotation(Camera camera, Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Frame's rotation constants count quarter turns.
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
    }

    /** Whether the frames reach the detector turned a quarter or three quarters. */
    boolean isPortrait() {
        return mRotation % 2 == 1;
    }

    private class FrameProcessor implements Runnable {
        private final Object mLock = new Object();
        private boolean mActive = true;
        private byte[] mPendingData;
        private Camera mPendingCamera;
        private int mFrameId;

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (mLock) {
                if (mPendingData != null) {
                    // The older frame was never processed: its buffer goes back to the camera.
                    camera.addCallbackBuffer(mPendingData);
                }
                mPendingData = data;
                mPendingCamera = camera;
                mLock.notifyAll();
            }
        }

        void stop() {
            synchronized (mLock) {
                mActive = false;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera camera;
                synchronized (mLock) {
                    while (mActive && mPendingData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }
                    data = mPendingData;
                    camera = mPendingCamera;
                    mPendingData = null;
                }
                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21)
                            .setId(mFrameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime())
                            .setRotation(mRotation)
                            .build();
                    mDetector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    ExceptionUtil.handleError(e);
                } finally {
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
