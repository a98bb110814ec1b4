package snj.mobilerecharge;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.robolectric.util.ReflectionHelpers;

import pref.Preference;

/**
 * The app as the tests start it: on a phone whose network operator is Digicel. The app's statics
 * outlive a test in Robolectric's shared class loader, so the ones that hold the last test's
 * preferences and choice are cleared before App.onCreate runs.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Preference.class, "ourInstance", null);
        selectedNumber = null;
        shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setNetworkOperatorName("Digicel Fiji");
        super.onCreate();
    }
}
