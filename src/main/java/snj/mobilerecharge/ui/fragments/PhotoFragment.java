/*
 * Lets the user pick a photo of a recharge card, crop it, read the card number from it with
 * on-device text recognition and start a recharge for the selected mobile number. The flow runs
 * through callbacks. browsePhoto, or a later storage-permission grant, opens the picker.
 * onActivityResult then starts the crop and decodes the cropped image in the background at the
 * preview size measured in initDimensions, and detectText extracts the number. The selected number
 * is read from App at setup and can be replaced by the result of NumberSelectionActivity.
 */
package snj.mobilerecharge.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;

import db.entities.MobileNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import lib.image.picker.ImagePicker;
import lib.ui.image.RectangleImage;
import lib.utils.ExceptionUtil;
import lib.utils.PermissionUtils;

import snj.mobilerecharge.App;
import snj.mobilerecharge.R;
import snj.mobilerecharge.ui.NumberSelectionActivity;

public class PhotoFragment extends Fragment {

    private static final int RC_HANDLE_EXTERNAL_STORAGE_PERM = 4;
    static final int RC_HANDLE_CALL_PERM = 3;
    static final int RC_HANDLE_NUMBER_SELECT = 4;

    Toolbar toolbar;
    TextView tvPhotoHelper, tvSelNum, tvCardNum, tvNetwork;
    ConstraintLayout galleryPrev;
    RectangleImage ivCard;
    /**
     * Preview size in pixels, both 0 until the first layout pass; they set the size of the bitmap
     * decoded after cropping.
     */
    int width, height;
    LinearLayout numContainer;
    String currentRechargeCardNumber = "";
    /**
     * Must be non-null once setupDetails runs, since showSelectedNum and the recharge calls read
     * its fields.
     */
    MobileNumber selectedMobileNum;
    FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        setupToolBar(view);
        // initDimensions only registers a listener, so width and height are filled in later, once
        // the view has been laid out.
        initDimensions(view);
        setupDetails(view);
        setupGalleryItems(view);
        return view;
    }

    void setupGalleryItems(View view) {
        ivCard = view.findViewById(R.id.ivCard);
        tvPhotoHelper = view.findViewById(R.id.tvPhotoHelper);
        galleryPrev = view.findViewById(R.id.galleryPrev);
        galleryPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browsePhoto();
            }
        });
    }

    void browsePhoto() {
        // With storage permission already granted the picker opens now; otherwise the answer
        // arrives in onRequestPermissionsResult, which opens the picker on a grant.
        if (App.externalStoragePermissionGranted((AppCompatActivity) getActivity()))
            ImagePicker.pickImage(this);
        else
            App.requestExternalStoragePermission((AppCompatActivity)
                    getActivity(), this, RC_HANDLE_EXTERNAL_STORAGE_PERM);
    }

    void initDimensions(View parent) {
        // The listener is never removed, so the size is recomputed on every layout pass of the
        // parent.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // With a 1080-pixel-wide parent, height = round(1080 × 0.25) = 270.
                width = parent.getWidth();
                // card preview is four times as wide as it is high
                height = Math.round(width * 0.25F);
            }
        });

    }


    void setupToolBar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_photo);
    }

    void setupDetails(View view) {
        tvNetwork = view.findViewById(R.id.tvNetwork);
        tvSelNum = view.findViewById(R.id.tvSelNum);
        tvCardNum = view.findViewById(R.id.tvCardNum);
        numContainer = view.findViewById(R.id.numContainer);
        // Read from App each time the view is created; later choices are written back with
        // App.setSelectedNumber.
        selectedMobileNum = App.getSelectedNumber();
        numContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        App.setTvNetwork(tvNetwork);

        showSelectedNum();

    }

    void showSelectedNum() {
        tvSelNum.setText(selectedMobileNum.name);
    }

    void showDialog() {
        // The choice comes back in onActivityResult under RC_HANDLE_NUMBER_SELECT as name and
        // number extras.
        startActivityForResult(new Intent(getActivity(), NumberSelectionActivity.class), RC_HANDLE_NUMBER_SELECT);
    }


    AlertDialog.Builder getMessageDialogBuilder() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.no_numbers);
        alertDialogBuilder.setMessage(R.string.add_numbers);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return alertDialogBuilder;
    }

    AlertDialog.Builder getNumberChooserDialogBuilder(final List<MobileNumber> mobileNumbers) {
        MobileNumber myMobileNum = App.getMyMobileNum();
        mobileNumbers.add(0, myMobileNum);
        String[] numbers = new String[mobileNumbers.size()];
        int i = 0;
        for (MobileNumber num : mobileNumbers) {
            numbers[i++] = num.name;
        }
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.change_number);
        alertDialogBuilder.setSingleChoiceItems(numbers, getSelectedIndex(mobileNumbers), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedMobileNum = mobileNumbers.get(which);
                App.setSelectedNumber(selectedMobileNum);
                showSelectedNum();
                dialog.dismiss();
            }
        });
        return alertDialogBuilder;

    }

    int getSelectedIndex(List<MobileNumber> mobileNumbers) {
        int ind = 0;
        for (MobileNumber num : mobileNumbers) {
            if (selectedMobileNum.id == num.id) {
                break;
            }
            ind++;
        }
        return ind;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case RC_HANDLE_EXTERNAL_STORAGE_PERM:
                // A granted storage permission opens the picker that browsePhoto could not open
                // earlier.
                if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ImagePicker.pickImage(this);
                    break;
                }
            case RC_HANDLE_CALL_PERM:
                if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.CALL_PHONE)) {
                    // Repeats the recharge with the card number recognized earlier; detectText
                    // issues its recharge with this same request code.
                    App.doRecharge((AppCompatActivity) getActivity(), this, RC_HANDLE_CALL_PERM, currentRechargeCardNumber, selectedMobileNum.number);
                }
                break;
            default:
                // Request codes not issued by this fragment are ignored.
                return;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image is handed to ImagePicker.beginCrop, and the cropped result is handled in
        // the next branch.
        if (resultCode == Activity.RESULT_OK && requestCode == ImagePicker.REQUEST_PICK) {
            ImagePicker.beginCrop(getActivity(), getContext(), this, resultCode, data,
                    4, 1);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before checking resultCode so both the success and error
            // branches can use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                final Uri resultUri = result.getUri();
                // The application context outlives this fragment, which may be detached before
                // the decoding ends.
                final Context context = getContext().getApplicationContext();
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;
                        try {
                            // Glide loads the cropped image sized for width by height; get()
                            // blocks until decoding ends, so this must stay off the main thread.
                            FutureTarget<Bitmap> futureTarget = Glide.with(context)
                                    .asBitmap()
                                    .load(resultUri).submit(width, height);

                            bitmap = futureTarget.get();
                            Glide.with(context).clear(futureTarget);
                            return bitmap;
                        } catch (InterruptedException | ExecutionException e) {
                            ExceptionUtil.handleError(e);
                        }
                        // On failure null is returned, and onPostExecute then leaves the preview
                        // and helper text unchanged, as it does once the fragment is detached.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null && isAdded()) {
                            ivCard.setImageBitmap(bitmap);
                            ivCard.setVisibility(View.VISIBLE);
                            tvPhotoHelper.setVisibility(View.GONE);
                            // Text detection then runs on the main thread, after the preview is
                            // already shown.
                            detectText(bitmap);

                        }
                    }
                }.execute();

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A failed crop only reports the error; the previous preview stays.
                ExceptionUtil.handleError(result.getError());

            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RC_HANDLE_NUMBER_SELECT) {
            String name = data.getStringExtra("name");
            String num = data.getStringExtra("number");
            // The selection is rebuilt from just the name and number extras and stored back in
            // App, so the next setupDetails shows it too.
            selectedMobileNum = new MobileNumber(name, num);
            App.setSelectedNumber(selectedMobileNum);
            showSelectedNum();
        }
        // Every result, handled here or not, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    void detectText(Bitmap bitmap) {
        Frame frameImg = new Frame.Builder().setBitmap(bitmap).build();
        TextRecognizer textRecognizer = new TextRecognizer.Builder(getContext()).build();
        // detect returns all blocks at once, so the recognizer can be released before they are
        // read.
        SparseArray<TextBlock> textBlocks = textRecognizer.detect(frameImg);
        textRecognizer.release();

        List<String> cardNumbers = new ArrayList<>();
        String cardNumber = null;
        for (int i = 0; i < textBlocks.size(); i++) {
            TextBlock textBlock = textBlocks.valueAt(i);
            // Each block's text is passed to App.getDetectedRechargeCardNumber, and only non-null
            // results count as candidates.
            cardNumber = App.getDetectedRechargeCardNumber(textBlock.getValue());
            if (cardNumber != null) {
                cardNumbers.add(cardNumber);
            }
        }

        // Only exactly one candidate starts a recharge: with zero, or with two blocks that both
        // yield a card number, nothing changes and the previous card number stays on screen.
        switch (cardNumbers.size()) {
            case 1:
                currentRechargeCardNumber = cardNumbers.get(0);
                tvCardNum.setText(currentRechargeCardNumber);
                // The recharge uses the selected mobile number and RC_HANDLE_CALL_PERM, the code
                // whose permission result repeats this call.
                App.doRecharge((AppCompatActivity) getActivity(), this, RC_HANDLE_CALL_PERM, currentRechargeCardNumber, selectedMobileNum.number);

                Bundle params = new Bundle();
                App.logEvent(mFirebaseAnalytics,"gallery_recharge_"+App.shortenedNetworkProvider,params);
                break;

            default:
                break;
        }
    }


}
