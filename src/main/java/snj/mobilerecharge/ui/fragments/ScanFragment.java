package snj.mobilerecharge.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.firebase.analytics.FirebaseAnalytics;

import db.entities.MobileNumber;

import java.io.IOException;
import java.util.List;

import lib.ocr.BoundaryGraphic;
import lib.ocr.OcrDetectorProcessor;
import lib.ui.camera.CameraSource;
import lib.ui.camera.CameraSourcePreview;
import lib.ui.camera.GraphicOverlay;
import lib.utils.ExceptionUtil;
import lib.utils.PermissionUtils;

import pref.Preference;

import snj.mobilerecharge.App;
import snj.mobilerecharge.R;
import snj.mobilerecharge.ui.NumberSelectionActivity;
import snj.mobilerecharge.ui.PrivacyPolicyActivity;
import snj.mobilerecharge.ui.Settings;

public class ScanFragment extends Fragment {

    Toolbar toolbar;

    LinearLayout numContainer;
    LinearLayout btnFlash;

    TextView tvCardNum;
    TextView tvNetwork;
    TextView tvSelNum;

    TextView tvFlash;
    ImageView ivFlash;

    // intent request code to handle updating play services if needed.
    static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    static final int RC_HANDLE_CAMERA_PERM = 2;
    static final int RC_HANDLE_CALL_PERM = 3;
    /**
     * This code is used with startActivityForResult for the number picker, and onActivityResult
     * matches on it.
     */
    static final int RC_HANDLE_NUMBER_SELECT = 4;

    MobileNumber selectedMobileNum;

    // firebase analytics
    FirebaseAnalytics mFirebaseAnalytics;

    // graphics
    CameraSourcePreview mPreview;
    GraphicOverlay<BoundaryGraphic> mGraphicOverlay;
    GraphicOverlay<BoundaryGraphic> mBoundaryGraphicOverlay;

    // text recognition
    OcrDetectorProcessor ocrDetectorProcessor;
    TextRecognizer textRecognizer;

    // scaling and flash
    CameraSource mCameraSource;
    ScaleGestureDetector scaleGestureDetector;
    /**
     * Mirrors the torch state last applied through toggleFlash.
     */
    boolean flash = false;

    // recharge card
    String currentRechargeCardNumber = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        setupToolBar(view);

        setupPreview(view);

        setupScaleDetector(view);
        // This runs before setupCameraView, so mCameraSource is still null here and toggleFlash
        // only updates the button. The camera picks up the saved flash state through the builder's
        // setFlashMode instead.
        setupFlashToggleListener(view);

        setupCameraView();

        setupDetails(view);

        return view;
    }

    void setupDetails(View mainView) {
        tvNetwork = mainView.findViewById(R.id.tvNetwork);
        tvSelNum = mainView.findViewById(R.id.tvSelNum);
        tvCardNum = mainView.findViewById(R.id.tvCardNum);

        numContainer = mainView.findViewById(R.id.numContainer);

        // The selection must be in place before any detection, because onDetect reads
        // selectedMobileNum.number.
        selectedMobileNum = App.getSelectedNumber();
        numContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        // Hands the network label to App so it can fill the label in itself.
        App.setTvNetwork(tvNetwork);

        showSelectedNum();
    }

    /**
     * Requires selectedMobileNum to be set, because it reads the name directly.
     */
    void showSelectedNum() {
        tvSelNum.setText(selectedMobileNum.name);
    }

    boolean dialogShown = false;

    void showDialog() {
        Intent i = new Intent(getActivity(), NumberSelectionActivity.class);
        startActivityForResult(i, RC_HANDLE_NUMBER_SELECT);
    }

    AlertDialog.Builder getMessageDialogBuilder() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.no_numbers);
        dialog.setMessage(R.string.add_numbers);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        return dialog;
    }

    /**
     * This inserts the user's own number at index 0 of the caller's list, so the caller's list is
     * changed. The dialog rows then line up one to one with list indices, which the click handler
     * relies on.
     */
    AlertDialog.Builder getNumberChooserDialogBuilder(final List<MobileNumber> mobileNumbers) {
        MobileNumber myMobileNum = App.getMyMobileNum();
        mobileNumbers.add(0, myMobileNum);
        String[] items = new String[mobileNumbers.size()];
        int i = 0;
        for (MobileNumber m : mobileNumbers) {
            items[i++] = m.name;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.change_number);
        dialog.setSingleChoiceItems(items, getSelectedIndex(mobileNumbers), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedMobileNum = mobileNumbers.get(i);
                // The choice is stored app-wide as well, so other screens and later launches see
                // the same number.
                App.setSelectedNumber(selectedMobileNum);
                showSelectedNum();
                dialogInterface.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Returns the position of the first entry whose id matches the current selection. If nothing
     * matches, it returns items.size().
     */
    int getSelectedIndex(List<MobileNumber> items) {
        int i =0;
        for (MobileNumber m : items) {
            if (selectedMobileNum.id == m.id) {
                break;
            }
            i++;
        }
        return i;
    }

    void setupToolBar(View view) {
        toolbar = view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.title_scan);
        toolbar.inflateMenu(R.menu.share);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_privacy:
                        openPrivacyPolicy();
                        break;

                    case R.id.action_settings:
                        openSettings();
                        break;

                    case R.id.action_share:
                        shareApp();
                        break;
                }
                return true;
            }
        });
    }

    void openPrivacyPolicy() {
        Intent i = new Intent(getActivity(), PrivacyPolicyActivity.class);
        startActivity(i);
    }

    void openSettings() {
        Intent i = new Intent(getActivity(), Settings.class);
        startActivity(i);
    }

    void shareApp() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Opens the chooser as its own task in recents rather than stacking it on this screen.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.appurl));

        // The chooser title is the share_title format with the app name filled in.
        startActivity(Intent.createChooser(sendIntent, String.format(getString(R.string.share_title), getString(R.string.app_name))));

        App.logEvent(mFirebaseAnalytics, FirebaseAnalytics.Event.SHARE, new Bundle());
    }

    void setupCameraView() {
       // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        if (App.cameraPermissionGranted((AppCompatActivity) getActivity())) {
            createCameraSource();
        } else {
            App.requestCameraPermission((AppCompatActivity) getActivity(), this, RC_HANDLE_CAMERA_PERM);
        }
    }

    void setupPreview(View view) {
        mPreview = view.findViewById(R.id.preview);
        mGraphicOverlay = view.findViewById(R.id.graphicOverlay);
        mBoundaryGraphicOverlay = view.findViewById(R.id.boundaryGraphicOverlay);
    }

    void setupScaleDetector(View view) {
        scaleGestureDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleListener());
        // Touches on the whole fragment view drive pinch-to-zoom.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event, pointers going down and up included, is passed to the scale
                // detector. Returning true consumes every touch on the root view.
                scaleGestureDetector.onTouchEvent(motionEvent);

                return true;
            }
        });
    }

    void setupFlashToggleListener(View view) {
        btnFlash = view.findViewById(R.id.btnFlash);
        tvFlash = view.findViewById(R.id.tvFlash);
        ivFlash = view.findViewById(R.id.ivFlash);

        toggleFlash(Preference.getFlash());
        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is applied first, then saved, so the next launch opens with the
                // same flash setting.
                toggleFlash(!flash);
                Preference.saveFlash(flash);
            }
        });
    }

    void toggleFlash(boolean turnOn) {
        if (turnOn) {
            tvFlash.setText(R.string.flash_on);
            ivFlash.setImageResource(R.drawable.ic_flash_on);
        } else {
            tvFlash.setText(R.string.flash_off);
            ivFlash.setImageResource(R.drawable.ic_flash_off);
        }

        // A null camera source is allowed. This happens before it is created, and after
        // startCameraSource drops it on an IOException. In both cases only the label, icon and
        // field change.
        if (mCameraSource != null)
            mCameraSource.setFlashMode(turnOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);

        flash = turnOn;
    }

    /**
     * Creates the camera source.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the ocr detector to detect small text samples
     * at long distances.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        Context context = getActivity().getApplicationContext();

        // A text recognizer is created to find text.  An associated processor instance
        // is set to receive the text recognition results and display graphics for each text block
        // on screen.
        BoundaryGraphic boundaryGraphic = new BoundaryGraphic(mGraphicOverlay);
        // The boundary graphic lives on its own overlay. The preview is started with
        // mGraphicOverlay.
        mBoundaryGraphicOverlay.add(boundaryGraphic);

        textRecognizer = new TextRecognizer.Builder(context).build();
        ocrDetectorProcessor = new OcrDetectorProcessor(boundaryGraphic);
        textRecognizer.setProcessor(ocrDetectorProcessor);

        if (!textRecognizer.isOperational()) {
            // Note: The first time that an app using a Vision API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any text,
            // barcodes, or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w("detector", "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky broadcast. A non-null
            // result means the low-storage state is in effect right now, and nothing is left
            // registered.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }

        // Creates the camera.  Note that this uses a higher resolution in comparison
        // to other detection examples to enable the ocr detector to detect small text samples
        // at long distances.
        mCameraSource = new CameraSource.Builder(getActivity().getApplicationContext(), textRecognizer)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .setFlashMode(Preference.getFlash() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();

        ocrDetectorProcessor.setTextOnDetectListener(new OcrDetectorProcessor.onDetectListener() {
            @Override
            public void onDetect(final String text) {
                // The listener may be called off the main thread, and this block touches views and
                // starts an activity flow, so it is posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same recognised text arriving again is ignored, so one card held in
                        // view starts one recharge rather than one per frame. A different text
                        // replaces it and starts another.
                        if (!dialogShown && !currentRechargeCardNumber.equals(text)) {
                            currentRechargeCardNumber = text;
                            tvCardNum.setText(currentRechargeCardNumber);
                            App.doRecharge((AppCompatActivity) getActivity(), ScanFragment.this, RC_HANDLE_CALL_PERM, currentRechargeCardNumber, selectedMobileNum.number);
                            App.logEvent(mFirebaseAnalytics, "scan_recharge_" + App.shortenedNetworkProvider, new Bundle());
                        }
                    }
                });
            }
        });
    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stopping the preview here, and starting it again in onResume, keeps the camera free
        // while the fragment is not visible.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the preview on destroy frees the camera and the detection pipeline tied to it.
        if (mPreview != null) {
            mPreview.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The number picker is expected to return "name" and "number" extras with RESULT_OK. Only
        // those two values are carried into the new selection.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_HANDLE_NUMBER_SELECT) {
            String name = data.getStringExtra("name");
            String number = data.getStringExtra("number");

            selectedMobileNum = new MobileNumber(name, number);
            App.setSelectedNumber(selectedMobileNum);

            showSelectedNum();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case RC_HANDLE_CAMERA_PERM:
                // On a grant, the source is created here, and it is started when the fragment
                // resumes after the permission prompt. On a denial, the host activity is finished.
                if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.CAMERA)) {
                    createCameraSource();
                    break;
                } else {
                    getActivity().finish();
                }
            case RC_HANDLE_CALL_PERM:
                // The recharge is retried with the card number and selected number held at the
                // time of the request.
                if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.CALL_PHONE)) {
                    App.doRecharge((AppCompatActivity) getActivity(), this, RC_HANDLE_CALL_PERM, currentRechargeCardNumber, selectedMobileNum.number);
                } else {
                    getActivity().finish();
                }
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        // When Play Services is unavailable, the error dialog is shown, but the camera start below
        // is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, RC_HANDLE_GMS);
            dlg.show();
        }

        // The camera source is null until the camera permission is granted, or after a failed
        // start. In those cases resuming shows no preview.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                ExceptionUtil.handleError(e);
                // The failed source is released and cleared, so later resumes skip it and zoom and
                // flash calls become no-ops.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * The detector's onScale returns false on every event, so the scale factor keeps accumulating
     * from the start of the pinch instead of resetting per event. By onScaleEnd it spans the whole
     * gesture: a pinch from a 200 px span to 300 px hands 1.5 to doZoom, once per gesture.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mCameraSource != null)
                mCameraSource.doZoom(detector.getScaleFactor());
        }
    }
}
