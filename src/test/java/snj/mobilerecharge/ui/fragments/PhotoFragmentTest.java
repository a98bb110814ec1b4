/*
 * Tests the Photo tab's path from a picked image through cropping and text recognition to the
 * recharge call, plus the image helpers it uses. Every test starts from the same screen, with Mum
 * (+6797654321) as the recharge target. recognizerFinds makes each TextRecognizer constructed
 * while its handle is open report fixed text blocks, so the card number read from an image is set
 * by the test. CropImageActivity is built directly from the crop intent the fragment started, and
 * its result is fed back with receiveResult instead of user interaction.
 */
package snj.mobilerecharge.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import db.entities.MobileNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lib.image.picker.ImagePicker;
import lib.ui.image.GalleryIcon;
import lib.ui.image.RectangleImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import snj.mobilerecharge.App;
import snj.mobilerecharge.R;
import snj.mobilerecharge.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentTest {
    /**
     * activity and photo are shared by openPhotoScreen and every test in this class.
     */
    MainActivity activity;
    PhotoFragment photo;

    /** Camera, storage and calls granted, a gallery app installed, Mum chosen, the Photo tab open. */
    @Before
    public void openPhotoScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        // The chooser test below expects its inner intent to carry this package, so the fragment
        // addresses the gallery app it resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        // Set before the activity is created, so the tab starts with Mum as target. 7654321 is the
        // part that appears in the dial strings below.
        App.setSelectedNumber(new MobileNumber("Mum", "+6797654321"));
        activity = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_photo);
        shadowOf(Looper.getMainLooper()).idle();
        photo = (PhotoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Only the recognizer's output is supplied: the TextRecognizers made meanwhile find these texts. */
    static MockedConstruction<TextRecognizer> recognizerFinds(String... texts) {
        // Keys run 0, 1, 2 in the order given, because blocks.size() is always the next free key.
        final SparseArray<TextBlock> blocks = new SparseArray<>();
        for (String text : texts) {
            TextBlock block = mock(TextBlock.class);
            when(block.getValue()).thenReturn(text);
            blocks.put(blocks.size(), block);
        }
        // Only TextRecognizers constructed while the returned handle is open are mocked, which is
        // why callers close it with try-with-resources. Every detect call returns the same blocks.
        return mockConstruction(TextRecognizer.class, (recognizer, context) -> when(recognizer.detect(any())).thenReturn(blocks));
    }

    /**
     * Written into the app's cache dir so a file Uri to it can be handed to the picker result or
     * to the cropper.
     */
    File savePng(String name, Bitmap image) throws Exception {
        File picture = new File(activity.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    @Test
    public void pickedPhotoIsCroppedShownAndRecharged() throws Exception {
        // With storage granted, tapping the preview opens a chooser that wraps the gallery pick
        // intent instead of asking for a permission.
        photo.galleryPrev.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("org.example.gallery", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        // An 800x400 image is 2:1, so the cropper has to cut it to the 4:1 card shape checked
        // below.
        File picture = savePng("card.png", Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // create() alone is enough for the cropper to finish with RESULT_OK, so its result code
        // and intent can be passed back as if the user had confirmed the crop.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).create().get());
        assertEquals(Activity.RESULT_OK, cropper.getResultCode());

        // The recognizer mocks must be live while the crop result is delivered, because that
        // delivery is what leads to text detection.
        try (MockedConstruction<TextRecognizer> recognizers = recognizerFinds("Serial 88", "1234 5678 90123")) {
            shadowOf(activity).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
            // The result is processed off the main thread. The loop idles the looper and sleeps 10
            // ms per round, giving up after 500 rounds (about 5 s) if the card image never shows.
            for (int i = 0; i < 500 && photo.ivCard.getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        assertEquals(View.GONE, photo.tvPhotoHelper.getVisibility());
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) photo.ivCard.getDrawable()).getBitmap();
        // The shown image is 4:1 within 0.1, matching the crop ratio rather than the 2:1 source.
        assertEquals(4.0, shown.getWidth() / (double) shown.getHeight(), 0.1);
        // Of the two blocks, only the spaced one reaches 13 digits once its spaces are removed, so
        // 1234567890123 is taken as the card. "Serial 88" is ignored.
        assertEquals("1234567890123", ((TextView) activity.findViewById(R.id.tvCardNum)).getText().toString());
        // CALL_PHONE is granted, so the call to *101*7654321*card# starts without a further step.
        assertEquals("tel:*101*7654321*1234567890123%23", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void leavingThePhotoTabWhileTheCropDecodesDoesNotCrash() throws Exception {
        File picture = savePng("card.png", Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888));
        com.theartofdev.edmodo.cropper.CropImage.activity(Uri.fromFile(picture)).start(activity, photo);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).create().get());
        List<Runnable> decoding = new ArrayList<>();
        // overrideExecutor collects the decode task instead of running it, and reset restores the
        // normal executor right after the result is delivered.
        ShadowPausedAsyncTask.overrideExecutor(decoding::add);
        shadowOf(activity).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        ShadowPausedAsyncTask.reset();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_numbers);
        shadowOf(Looper.getMainLooper()).idle();

        Throwable[] crash = new Throwable[1];
        // The collected task runs on its own thread, with a handler that records any throwable.
        // Meanwhile the loop keeps idling the main looper in 10 ms join steps, so anything the
        // task posts back runs while it is alive.
        Thread worker = new Thread(decoding.get(0));
        worker.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the task thread nor the main looper may have thrown once the fragment is gone.
        assertNull(crash[0]);
    }

    @Test
    public void storagePermissionIsAskedBeforeThePicker() {
        // With storage denied, the tap asks for WRITE_EXTERNAL_STORAGE instead of opening the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo.galleryPrev.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED, and the granted result lets the fragment go on to open the
        // chooser it held back.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cropperCutsTheCentreOrReportsTheError() throws Exception {
        // The image is 600x100 and red, with one blue pixel at its centre, (300, 50).
        Bitmap image = Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        image.setPixel(300, 50, Color.BLUE);
        File picture = savePng("wide.png", image);
        // A 4:1 crop of a 600x100 image is at most 400x100. Centred, it spans x 100 to 500, so the
        // blue pixel moves to (300 - 100, 50) = (200, 50).
        com.theartofdev.edmodo.cropper.CropImage.activity(Uri.fromFile(picture)).setAspectRatio(4, 1).start(activity, photo);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The cropper's result intent carries the written output file under the "uri" extra.
        Uri cropped = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).create().get()).getResultIntent().getParcelableExtra("uri");
        Bitmap result = android.graphics.BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(400, result.getWidth());
        assertEquals(100, result.getHeight());
        assertEquals(Color.BLUE, result.getPixel(200, 50));

        // Pointing the same intent's source at a file that does not exist makes the cropper finish
        // with its error code and a non-null error.
        crop.putExtra("source", Uri.fromFile(new File(activity.getCacheDir(), "absent.png")));
        ShadowActivity failed = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).create().get());
        assertEquals(com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, failed.getResultCode());
        assertTrue(com.theartofdev.edmodo.cropper.CropImage.getActivityResult(failed.getResultIntent()).getError() != null);
    }

    @Test
    public void onlyASingleCardRecharges() {
        Bitmap bitmap = Bitmap.createBitmap(320, 80, Bitmap.Config.ARGB_8888);
        // Two 13-digit blocks in one image do not start a call, and neither does an image with no
        // card number.
        try (MockedConstruction<TextRecognizer> recognizers = recognizerFinds("1234567890123", "9876543210987")) {
            photo.detectText(bitmap);
        }
        try (MockedConstruction<TextRecognizer> recognizers = recognizerFinds("no card here")) {
            photo.detectText(bitmap);
        }
        // No activity was started by either detection.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void grantedCallPermissionRechargesTheSelectedNumber() {
        // With CALL_PHONE denied, finding a card leads to a permission request rather than a call.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        try (MockedConstruction<TextRecognizer> recognizers = recognizerFinds("1234567890123")) {
            photo.detectText(Bitmap.createBitmap(320, 80, Bitmap.Config.ARGB_8888));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Granting it places the call that was held back, to the selected number with the detected
        // card.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        assertEquals("tel:*101*7654321*1234567890123%23", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void imageUriIsTheCameraFileTheGalleryPickOrNoneOnCancel() {
        // getImageUri gives the camera's temp file when a RESULT_OK result carries no data Uri. It
        // gives the picked Uri when one is present, and null when the result is cancelled.
        Uri temp = Uri.fromFile(new File(activity.getExternalCacheDir(), "tempImage"));
        assertEquals(temp, ImagePicker.getImageUri(activity, Activity.RESULT_OK, null));
        assertEquals(temp, ImagePicker.getImageUri(activity, Activity.RESULT_OK, new Intent()));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        assertEquals(picked, ImagePicker.getImageUri(activity, Activity.RESULT_OK, new Intent().setData(picked)));
        assertNull(ImagePicker.getImageUri(activity, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void imagesMeasureFromTheirWidth() {
        // Given an exact 500 px width, GalleryIcon measures 100x100 and ignores the 40 px height
        // it was offered.
        GalleryIcon icon = new GalleryIcon(activity);
        icon.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(100, icon.getMeasuredWidth());
        assertEquals(100, icon.getMeasuredHeight());
        // RectangleImage keeps the full width and sets its height to a quarter of it, so 1080 / 4
        // = 270, the same 4:1 shape the crop produces.
        RectangleImage card = new RectangleImage(activity);
        card.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(1080, card.getMeasuredWidth());
        assertEquals(270, card.getMeasuredHeight());
    }
}
