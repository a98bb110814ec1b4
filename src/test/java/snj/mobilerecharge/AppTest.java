/*
 * Tests App's startup state and static helpers through MainActivity under Robolectric, on a phone
 * whose operator resolves to "digi". The tests cover tab switching, permission checks, the crash
 * log format, card-number length per carrier, and the dial string built for a recharge. They also
 * cover the two conditions on analytics events and small helpers from lib.utils. Some tests assign
 * App.shortenedNetworkProvider directly, so each such test sets the carrier it needs before using
 * it.
 */
package snj.mobilerecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import lib.utils.ExceptionUtil;
import lib.utils.PermissionUtils;
import lib.utils.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pref.Preference;

import snj.mobilerecharge.ui.MainActivity;
import snj.mobilerecharge.ui.fragments.NumbersFragment;
import snj.mobilerecharge.ui.fragments.PhotoFragment;
import snj.mobilerecharge.ui.fragments.ScanFragment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsOnScanAndSwitchesScreens() {
        // setupActivity takes the activity through create, start and resume. App.onCreate has
        // already run by then, so the asserts below see its startup work.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(App.getInstance().db);
        // "digi" is the short carrier code App derives from the operator name. The card length and
        // dial code below depend on it.
        assertEquals("digi", App.shortenedNetworkProvider);
        assertTrue(Preference.isAppInit());
        // App installs ExceptionUtil as the default uncaught exception handler during startup.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionUtil);
        assertTrue(shown(activity) instanceof ScanFragment);

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_photo);
        assertTrue(shown(activity) instanceof PhotoFragment);
        navigation.setSelectedItemId(R.id.navigation_numbers);
        assertTrue(shown(activity) instanceof NumbersFragment);
        navigation.setSelectedItemId(R.id.navigation_scan);
        assertTrue(shown(activity) instanceof ScanFragment);
    }

    /**
     * Fragment changes from the navigation are posted, so the main looper is idled before looking
     * up what fills R.id.content.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void permissionHelpersCheckAndAsk() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // READ_CONTACTS starts out not granted.
        assertFalse(App.contactPermissionGranted(activity));
        // 7 is only a request code. The shadow records the request without showing a dialog.
        App.requestContactPermission(activity, 7);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting through the application shadow is seen by the activity's checks. Storage and
        // calling, which are never granted, stay false.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        assertTrue(App.contactPermissionGranted(activity));
        assertTrue(App.cameraPermissionGranted(activity));
        assertFalse(App.externalStoragePermissionGranted(activity));
        assertFalse(App.callingPermissionGranted(activity));
    }

    @Test
    public void crashLogHoldsTheCauses() {
        ExceptionUtil.handleErrorReport(new RuntimeException("outer", new IOException("inner")));
        String log = ShadowLog.getLogsForTag("Error Occurred").get(0).msg;
        // The log begins with the outer exception's toString. Each cause follows a "Caused by:"
        // line and a blank line.
        assertTrue(log.startsWith("java.lang.RuntimeException: outer"));
        assertTrue(log.contains("Caused by:\n\njava.io.IOException: inner"));
    }

    @Test
    public void cardNumberLengthFollowsTheCarrier() {
        // Required card length per carrier: 13 digits for digi, 12 for voda and inkk, 14 for
        // smile.
        String[][] carriers = {{"digi", "1234567890123"}, {"voda", "123456789012"}, {"inkk", "123456789012"},
                {"smile", "12345678901234"}};
        for (String[] carrier : carriers) {
            App.shortenedNetworkProvider = carrier[0];
            // Exactly that length passes unchanged, while one digit more or one fewer gives null.
            assertEquals(carrier[1], App.getDetectedRechargeCardNumber(carrier[1]));
            assertNull(App.getDetectedRechargeCardNumber(carrier[1] + "5"));
            assertNull(App.getDetectedRechargeCardNumber(carrier[1].substring(1)));
        }
        App.shortenedNetworkProvider = "digi";
        // Spaces and tabs are removed before the length check, so this padded 13-digit input is
        // accepted. A letter in a digit's place, or an empty string, gives null.
        assertEquals("1234567890123", App.getDetectedRechargeCardNumber(" 1234 5678\t90123 "));
        assertNull(App.getDetectedRechargeCardNumber("12345678901A3"));
        assertNull(App.getDetectedRechargeCardNumber(""));
        App.shortenedNetworkProvider = "";
        // With no carrier code, even a 13-digit number is rejected.
        assertNull(App.getDetectedRechargeCardNumber("1234567890123"));
    }

    @Test
    public void callingIntentDialsTheCarrierCode() {
        // An empty target means recharging the phone itself, so the dial string is *101*card#,
        // with # encoded as %23 in the URI.
        Intent self = App.getCallingIntent("1234567890123", "");
        assertEquals(Intent.ACTION_CALL, self.getAction());
        assertEquals("tel:*101*1234567890123%23", self.getData().toString());
        // Once "+679" is dropped it leaves nothing, so it is treated like the own number. For
        // "+6797654321", the remaining 7654321 is placed between the code and the card.
        assertEquals("tel:*101*1234567890123%23", App.getCallingIntent("1234567890123", "+679").getData().toString());
        assertEquals("tel:*101*7654321*1234567890123%23",
                App.getCallingIntent("1234567890123", "+6797654321").getData().toString());
        App.shortenedNetworkProvider = "smile";
        // smile dials code 104, and a bare seven-digit number is used as given.
        assertEquals("tel:*104*7654321*12345678901234%23",
                App.getCallingIntent("12345678901234", "7654321").getData().toString());
        App.shortenedNetworkProvider = "";
        // An unknown carrier produces no intent at all.
        assertNull(App.getCallingIntent("1234567890123", ""));
    }

    @Test
    public void usageEventsNeedPrivacyAcceptAndOptIn() {
        FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
        // The static FirebaseAnalytics is replaced with a mock so that which events were actually
        // sent can be verified.
        App.sFirebaseAnalytics = analytics;
        App.getInstance().toggleAnalytics(true);
        // Opting in alone leaves collectUsageData false, so this event is dropped.
        App.logEvent("opted_in_only");
        assertFalse(Preference.collectUsageData());

        Preference.savePrivacyAccept(true);
        assertTrue(Preference.collectUsageData());
        App.logEvent("accepted");
        // Opting out afterwards closes the gate again, even though the policy stays accepted.
        App.getInstance().toggleAnalytics(false);
        App.logEvent("opted_out");
        assertFalse(Preference.collectUsageData());

        verify(analytics, never()).logEvent(eq("opted_in_only"), any());
        verify(analytics, times(1)).logEvent(eq("accepted"), any());
        verify(analytics, never()).logEvent(eq("opted_out"), any());
    }

    @Test
    public void helpers() {
        // Results are matched to permissions by index, so CAMERA is denied and CALL_PHONE granted.
        // A permission that was never asked counts as not granted.
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE};
        int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        assertTrue(PermissionUtils.isPermissionGranted(asked, results, Manifest.permission.CALL_PHONE));
        assertFalse(PermissionUtils.isPermissionGranted(asked, results, Manifest.permission.CAMERA));
        assertFalse(PermissionUtils.isPermissionGranted(asked, results, Manifest.permission.READ_CONTACTS));

        // cropText keeps the first 4 characters and adds "..." only when the text is longer.
        // htmlToText gives null for an empty string and strips the tags otherwise.
        assertEquals("abcd...", TextUtils.cropText("abcdef", 4));
        assertEquals("abcd", TextUtils.cropText("abcd", 4));
        assertNull(TextUtils.htmlToText(""));
        assertEquals("bold", TextUtils.htmlToText("<b>bold</b>").toString());
    }
}
