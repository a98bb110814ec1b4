package snj.mobilerecharge;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

import pref.Preference;

/**
 * The app as the tests start it: on a phone whose network operator is Digicel. Statics outlive a
 * test in Robolectric's shared class loader, so the ones that hold the last test's preferences,
 * choice and file paths (each test has new folders) are cleared before App.onCreate runs.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Preference.class, "ourInstance", null);
        selectedNumber = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setNetworkOperatorName("Digicel Fiji");
        super.onCreate();
    }
}
