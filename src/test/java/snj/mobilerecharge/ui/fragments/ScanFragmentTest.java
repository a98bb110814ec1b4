/*
 * Robolectric tests that drive MainActivity's scan screen end to end. Setup fakes a back camera,
 * grants camera and call permissions and fires the preview surface callbacks, so the fragment's
 * camera source opens; it then keeps that source's camera. Tests feed mocked text blocks straight
 * to the fragment's detector processor, click views and menu items, and check started intents,
 * view text, camera parameters and stored preferences. getNextStartedActivity consumes each
 * started intent, so a later null means nothing new was started.
 */
package snj.mobilerecharge.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;

import db.DBMgr;
import db.entities.MobileNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import pref.Preference;

import snj.mobilerecharge.R;
import snj.mobilerecharge.ui.MainActivity;
import snj.mobilerecharge.ui.NumberSelectionActivity;
import snj.mobilerecharge.ui.PrivacyPolicyActivity;
import snj.mobilerecharge.ui.Settings;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
    MainActivity activity;
    ScanFragment scan;
    Camera camera;

    /** The phone has a back camera, the user granted camera and calls; the preview's surface is made. */
    @Before
    public void startScanScreen() {
        // A back-facing camera with orientation 90 is registered at id 0, so the fragment's camera
        // source has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        activity = Robolectric.setupActivity(MainActivity.class);
        scan = (ScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Robolectric never makes a real surface, so each callback registered on the preview's
        // SurfaceView, the preview container's first child, is told the surface exists; that is
        // what starts the preview.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The camera is read from the private mCamera field by reflection; later tests reach its
        // shadow and parameters through it.
        camera = ReflectionHelpers.getField(scan.mCameraSource, "mCamera");
    }

    /** What the recognizer reports for a frame: one block, in upright frame coordinates (480 x 640). */
    void recognize(String text, Rect box) {
        TextBlock block = mock(TextBlock.class);
        when(block.getValue()).thenReturn(text);
        when(block.getBoundingBox()).thenReturn(box);
        SparseArray<TextBlock> blocks = new SparseArray<>();
        blocks.put(0, block);
        // The detections carry empty metadata and true for an operational detector. They are
        // handed to the processor directly, bypassing camera frames entirely.
        scan.ocrDetectorProcessor.receiveDetections(new Detector.Detections<>(blocks, new Frame.Metadata(), true));
    }

    /**
     * This 200 x 20 box is centred in the 480 x 640 frame: (140 + 340) / 2 = 240 and (310 + 330) /
     * 2 = 320. The tests treat it as inside the scan window.
     */
    static final Rect CENTRE = new Rect(140, 310, 340, 330);

    @Test
    public void scannedCardDialsTheRechargeCode() {
        assertTrue(shadowOf(camera).isPreviewing());
        // The spaces in the recognized text do not reach the dial string. The 13 digits go between
        // *101* and a trailing #, which the tel: URI holds encoded as %23.
        recognize("1234 5678 90123", CENTRE);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*101*1234567890123%23", call.getData().toString());
        assertEquals("1234567890123", ((TextView) activity.findViewById(R.id.tvCardNum)).getText().toString());
        assertEquals("Digicel Fiji", ((TextView) activity.findViewById(R.id.tvNetwork)).getText().toString());

        // The same card held in view does not dial again.
        recognize("1234567890123", CENTRE);
        // The same 13 digits, now without spaces, start no second call.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void chosenNumberIsShownAndRecharged() {
        // The save callback is ignored; the list below expects this number as its second entry.
        DBMgr.saveNumber(new MobileNumber("Mum", "+6797654321"), saved -> { });
        activity.findViewById(R.id.numContainer).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        NumberSelectionActivity selection = Robolectric.buildActivity(NumberSelectionActivity.class, choose).setup().get();
        ListView list = selection.findViewById(R.id.listSelectNumbers);
        // "Your number" is always listed first, ahead of the one saved number.
        assertEquals(2, list.getCount());
        assertEquals("Your number", list.getItemAtPosition(0));
        assertEquals("Mum\n+6797654321", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        // The selection's result is handed back to the main activity as the answer to the choose
        // request.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        assertEquals("Mum", ((TextView) activity.findViewById(R.id.tvSelNum)).getText().toString());
        recognize("1234567890123", CENTRE);
        // With a number chosen, its digits after +679 (7654321 here) sit between *101* and the
        // card digits.
        assertEquals("tel:*101*7654321*1234567890123%23", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void cardOutsideTheWindowOrInvalidStartsNothing() {
        // The first block has 13 good digits but lies in the frame's top-left corner. The second
        // has only 12 digits, and the third has letters and just 9 digits.
        recognize("1234567890123", new Rect(0, 0, 200, 20));
        recognize("123456789012", CENTRE);
        recognize("CARD 123456789", CENTRE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void callPermissionIsAskedFirstThenTheCardDials() {
        // The call permission is withdrawn after setup, so the camera is already running when the
        // card is seen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        recognize("1234567890123", CENTRE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        // Reading it here clears the way for the dial intent below.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A grant result of 0 is PERMISSION_GRANTED. The call follows without the card being
        // recognized again, so the card number must have been kept while the request was open.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals("tel:*101*1234567890123%23", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void flashButtonSwitchesLabelIconTorchAndIsRemembered() {
        Camera.Parameters parameters = camera.getParameters();
        // Torch must be listed as supported before the flash button is pressed.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        TextView tvFlash = activity.findViewById(R.id.tvFlash);
        assertEquals("Flash off", tvFlash.getText().toString());

        activity.findViewById(R.id.btnFlash).performClick();
        assertEquals("Flash on", tvFlash.getText().toString());
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_flash_on, shadowOf(scan.ivFlash.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // The flash state is stored in Preference as well as applied to the camera.
        assertTrue(Preference.getFlash());

        activity.findViewById(R.id.btnFlash).performClick();
        assertEquals("Flash off", tvFlash.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(Preference.getFlash());
    }

    @Test
    public void pinchZoomsTheCameraWhenTheFingersLift() {
        Camera.Parameters parameters = camera.getParameters();
        // Zoom support and its range are set through the raw parameter keys.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        // Two fingers go down 200 px apart, spread to 260 and then to 320, and lift.
        touch(MotionEvent.ACTION_DOWN, 60);
        // Pointer index 1 is packed into the action's index bits, so the second finger goes down
        // at x = 260, 200 px from the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260);
        touch(MotionEvent.ACTION_MOVE, 30, 290);
        touch(MotionEvent.ACTION_MOVE, 0, 320);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 320);
        // After the fingers move from 200 px to 320 px apart and the second lifts, the camera zoom
        // is 2 of a maximum of 10. It is set before the final ACTION_UP.
        assertEquals(2, camera.getParameters().getZoom());
        // The last finger lifts to end the gesture.
        touch(MotionEvent.ACTION_UP, 0);
    }

    /**
     * Builds one multi-pointer event with pointer ids 0 to n-1 at the given x values, all at y =
     * 200, and dispatches it to the fragment's root view. The trailing arguments give precisions
     * of 1 and zero for meta state, buttons, device, edges, source and flags.
     */
    void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        scan.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void menuOpensPrivacySettingsAndShare() {
        // Menu items are fired directly on the toolbar's menu, without opening it.
        scan.toolbar.getMenu().performIdentifierAction(R.id.action_privacy, 0);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        policy.findViewById(R.id.btnAccept).performClick();
        assertTrue(Preference.getPrivacyAccept());
        // Accepting stores the privacy choice and finishes the policy screen.
        assertTrue(policy.isFinishing());

        scan.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
        ((TextView) settings.findViewById(R.id.switchShareData)).performClick();
        assertTrue(Preference.shareData());
        assertTrue(Preference.collectUsageData());
        ((TextView) settings.findViewById(R.id.switchShareData)).performClick();
        // A second click turns shareData off again; collectUsageData is not checked afterwards.
        assertFalse(Preference.shareData());

        scan.toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Mobile Recharge with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a share intent whose text is the app URL string resource.
        assertEquals(activity.getString(R.string.appurl), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cameraPermissionIsAskedAfterTheRationale() {
        // The camera is denied and a rationale is requested before a new MainActivity is built, so
        // it starts in the rationale path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs posted work, such as showing the rationale dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the phone while the rationale shows neither finishes the screen nor asks yet.
        MainActivity second = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isFinishing());
        assertNull(shadowOf(second).getLastRequestedPermission());
        // After recreation the rationale is found again under the "dialog" tag.
        DialogFragment rationale = (DialogFragment) second.getSupportFragmentManager().findFragmentByTag("dialog");
        ((android.app.AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the positive button is the camera permission requested.
        assertEquals(Manifest.permission.CAMERA, shadowOf(second).getLastRequestedPermission().requestedPermissions[0]);
    }
}
