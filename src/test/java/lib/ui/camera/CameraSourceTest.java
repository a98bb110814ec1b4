/*
 * Exercises CameraSource against Robolectric's shadow camera. The first test registers a back
 * camera mounted at 90 degrees and starts a source on a SurfaceView holder. It then pushes one
 * preview buffer through the shadow, checks the Frame the mocked Detector receives, and checks
 * that release frees both the camera and the detector. The second test asks for a front camera,
 * for which no info is registered, and expects start to throw an IOException.
 */
package lib.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraSourceTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void previewFramesReachTheDetector() throws IOException {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Detector<Object> detector = mock(Detector.class);
        // Asking for 300x200 gives a preview 320 wide. The size is chosen from what the camera
        // offers rather than taken as requested.
        CameraSource source = new CameraSource.Builder(context, detector).setRequestedPreviewSize(300, 200).build();
        source.start(new SurfaceView(context).getHolder());
        // mCamera is private, so reflection is the only way to reach the Camera the source opened.
        Camera camera = ReflectionHelpers.getField(source, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(320, source.getPreviewSize().width);

        // A 320x240 frame at 12 bits per pixel is 320 * 240 * 3 / 2 = 115200 bytes. The buffer
        // passed here is one byte larger.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2 + 1]);
        ArgumentCaptor<Frame> frame = ArgumentCaptor.forClass(Frame.class);
        // The frame reaches the detector asynchronously, so verify waits up to 5 seconds instead
        // of checking at once.
        verify(detector, timeout(5000)).receiveFrame(frame.capture());
        assertEquals(320, frame.getValue().getMetadata().getWidth());
        assertEquals(240, frame.getValue().getMetadata().getHeight());
        // The 90-degree mounting shows up twice: as the display orientation and as ROTATION_90 in
        // the frame metadata.
        assertEquals(Frame.ROTATION_90, frame.getValue().getMetadata().getRotation());

        source.release();
        assertTrue(shadowOf(camera).isReleased());
        verify(detector).release();
    }

    @Test
    public void missingCameraFailsToStart() {
        CameraSource source = new CameraSource.Builder(context, mock(Detector.class))
                .setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT).build();
        try {
            source.start(new SurfaceView(context).getHolder());
            fail();
        } catch (IOException expected) {
            // Only a non-empty message is required, not any particular wording.
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
