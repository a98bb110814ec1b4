/*
 * Lets the user pick an image from gallery or camera apps and sends it to a crop screen. pickImage
 * builds one chooser from every app that can pick or capture an image and starts it with
 * REQUEST_PICK. The camera writes into a fixed temp file in the external cache. The caller passes
 * the returned result to getImageUri or beginCrop, which decide whether the image came from the
 * camera and keep that answer in static fields shared by all callers.
 */
package lib.image.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import snj.mobilerecharge.R;

public class ImagePicker {

    /**
     * The caller's onActivityResult must check for this code before it hands the result on.
     */
    public static final int REQUEST_PICK = 1;

    private static final String TEMP_IMAGE_NAME = "tempImage";
    private static final String TAG = "ImagePicker";
    private static Uri selectedImage;
    private static boolean isCamera = false;

    public static void pickImage(Activity activity) {
        Intent chooseImageIntent = ImagePicker.getPickImageIntent(activity);
        activity.startActivityForResult(chooseImageIntent, REQUEST_PICK);
    }

    public static void pickImage(Fragment fragment) {
        Intent chooseImageIntent = ImagePicker.getPickImageIntent(fragment.getContext());
        fragment.startActivityForResult(chooseImageIntent, REQUEST_PICK);
    }

    private static Intent getPickImageIntent(Context context) {
        List<Intent> intents = new ArrayList<>();

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("return-data", true);
        if (Build.VERSION.SDK_INT < 24)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));
        else
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", getTempFile(context)));
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intents = addIntentsToList(context, intents, galleryIntent);
        intents = addIntentsToList(context, intents, cameraIntent);

        Intent chooser = null;
        if (intents.size() > 0) {
            // The last intent found becomes the chooser's main target and the rest become extra
            // entries. For example, two gallery apps and one camera app give three intents: the
            // camera intent is the target and both gallery intents are added as extras. If no app
            // resolves, null is returned.
            chooser = Intent.createChooser(intents.remove(intents.size() - 1), context.getString(R.string.pick_image_intent_text));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
        }
        return chooser;
    }

    /**
     * Adds one copy of intent for each resolving activity, each copy limited to that activity's
     * package, so every app shows as its own chooser entry.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
            Log.d(TAG, "Intent: " + intent.getAction() + " package: " + packageName);
        }
        return list;
    }

    public static void beginCrop(Activity activity, Context context, Fragment fragment, int resultCode, Intent result, final int aspectRatioX, final int aspectRatioY) {
        Uri source = ImagePicker.getImageUri(activity, resultCode, result);

        // A cancelled pick gives a null source and no crop screen starts. Otherwise the crop
        // result goes to fragment, with the shape fixed at aspectRatioX:aspectRatioY; for example,
        // 1 and 1 gives a square.
        if (source != null) {
            CropImage.activity(source)
                    .setActivityTitle(context.getString(R.string.title_crop))
                    .setAllowFlipping(false)
                    .setAspectRatio(aspectRatioX, aspectRatioY)
                    .start(context, fragment);
        }
    }

    public static Uri getImageUri(Activity activity, int resultCode, Intent result) {
        Log.d(TAG, "getImageUri, resultCode: " + resultCode);

        // This is the same fixed path the camera intent wrote to, so each capture overwrites the
        // previous one.
        File imageFile = getTempFile(activity);
        // On any other result code, such as a cancelled pick, null is returned and stored.
        if (resultCode == Activity.RESULT_OK) {

            // No returned data (or the temp file itself) means the camera wrote the image
            if (result == null || (result.getData() == null) || result.getData().equals(Uri.fromFile(imageFile))) {
                isCamera = true;
            } else {
                isCamera = false;
            }

            // selectedImage and isCamera are static, so the latest result stays visible to every
            // caller until the next call.
            if (isCamera) {
                selectedImage = Uri.fromFile(imageFile);
            } else {
                selectedImage = result.getData();
            }

            Log.d(TAG, "selectedImage: " + selectedImage);
        } else {
            selectedImage = null;
        }
        return selectedImage;

    }

    private static File getTempFile(Context context) {
        File imageFile = new File(context.getExternalCacheDir(), TEMP_IMAGE_NAME);
        // Creates the cache directory if it is missing; only the file's path is returned, and the
        // file itself is not created here.
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

}
