package lib.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Static helpers to check for and request a single runtime permission, showing a rationale dialog
 * first when the system says one is due.
 */
public abstract class PermissionUtils {
    /**
     * Checks if the given permission is granted by the system.
     *
     * @param activity Activity which is the context of the app, cannot be null.
     * @param permission Permission to check for, cannot be null.
     * @return {@code true} if the {@code permission} is granted by the user.
     */
    public static boolean isPermissionGranted(AppCompatActivity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(AppCompatActivity activity, int requestCode, String permission,
                                         String permissionTitle, String permissionRationale,
                                         String deniedMsg, boolean finishActivity) {
        // When a rationale is due, the permission is requested only after the user presses OK in
        // RationaleDialog. Otherwise it is requested at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a dialog with a button to request the missing permission.
            RationaleDialog.newInstance(requestCode, finishActivity, permission, permissionTitle, permissionRationale, deniedMsg)
                    .show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static void requestPermission(AppCompatActivity activity, Fragment fragment, int requestCode, String permission,
                                         String permissionTitle, String permissionRationale,
                                         String deniedMsg, boolean finishActivity) {
        // The rationale check still uses the activity, but the request goes through the fragment,
        // so the result is delivered to that fragment.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a dialog with a button to request the missing permission.
            RationaleDialog.newInstance(fragment, requestCode, finishActivity, permission, permissionTitle, permissionRationale, deniedMsg)
                    .show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // Permission has not been granted yet. Request it directly.

            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * Matches by name, not position, and expects both arrays in the same order. Returns false when
     * the permission is absent, for example when both arrays are empty.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults, String permission) {
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Settings travel in the arguments Bundle so they survive recreation. The fragment field is
     * not in the Bundle, so a recreated dialog has it null and requests through the activity.
     */
    public static class RationaleDialog extends DialogFragment {
        private static final String ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode";
        private static final String ARGUMENT_FINISH_ACTIVITY = "finish";
        private static final String ARGUMENT_PERMISSION_CODE = "permission";
        private static final String ARGUMENT_TITLE = "title";
        private static final String ARGUMENT_MESSAGE = "message";
        private static final String ARGUMENT_DENIED = "denied";

        /**
         * While true, any dismissal shows the denied message and finishes the activity.
         */
        private boolean mFinishActivity = false;

        private Fragment fragment = null;

        public static RationaleDialog newInstance(int requestCode, boolean finishActivity, String permission,
                                                  String permissionTitle, String permissionRationale, String denied) {
            Bundle arguments = new Bundle();
            arguments.putString(ARGUMENT_TITLE, permissionTitle);
            arguments.putString(ARGUMENT_MESSAGE, permissionRationale);
            arguments.putString(ARGUMENT_DENIED, denied);
            arguments.putString(ARGUMENT_PERMISSION_CODE, permission);
            arguments.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode);
            arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity);

            PermissionUtils.RationaleDialog dialog = new PermissionUtils.RationaleDialog();
            dialog.setArguments(arguments);

            return dialog;
        }

        public static RationaleDialog newInstance(Fragment fragment, int requestCode, boolean finishActivity, String permission,
                                                  String permissionTitle, String permissionRationale, String deniedMsg) {
            Bundle arguments = new Bundle();
            arguments.putString(ARGUMENT_TITLE, permissionTitle);
            arguments.putString(ARGUMENT_MESSAGE, permissionRationale);
            arguments.putString(ARGUMENT_DENIED, deniedMsg);
            arguments.putString(ARGUMENT_PERMISSION_CODE, permission);
            arguments.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode);
            arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity);

            PermissionUtils.RationaleDialog dialog = new PermissionUtils.RationaleDialog();
            dialog.fragment = fragment;
            dialog.setArguments(arguments);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final String permission = args.getString(ARGUMENT_PERMISSION_CODE);
            final int requestCode = args.getInt(ARGUMENT_PERMISSION_REQUEST_CODE);
            // Read again on every creation, so the flag is restored from the arguments after
            // recreation.
            mFinishActivity = args.getBoolean(ARGUMENT_FINISH_ACTIVITY);

            return new AlertDialog.Builder(getActivity()).setTitle(args.getString(ARGUMENT_TITLE))
                    .setMessage(args.getString(ARGUMENT_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After click on Ok, request the permission.
                            if (fragment != null) {
                                fragment.requestPermissions(new String[]{permission}, requestCode);
                            } else {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
                            }

                            // Do not finish the Activity while requesting permission.
                            mFinishActivity = false;
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Bundle args = getArguments();
            // Runs on every dismissal. It acts only when the dialog was left without pressing OK
            // and finishActivity was requested; a dismissal by the view's teardown, as on rotation,
            // arrives after the fragment is detached and is ignored.
            if (mFinishActivity && isAdded()) {
                Toast.makeText(getActivity(), args.getString(ARGUMENT_DENIED), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }
}
