package pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static-only holder for the app's "pref" SharedPreferences file. Every getter and setter throws a
 * NullPointerException until initialize has run, because sp stays null until then.
 */
public class Preference {
    private static Preference ourInstance;
    private static SharedPreferences sp;
    private static SharedPreferences.Editor spe;
    private static Context context;

    private Preference(Context context) {
        Preference.context = context;
        sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * This method should always be called once to initialize the preference {@link Preference}.
     *
     * @param context The context used to access the appropriate application preferences.
     */
    public static void initialize(Context context) {
        // Only the first call creates the instance and later contexts are ignored, so calling this
        // again cannot rebind sp to another file.
        if (ourInstance == null) {
            ourInstance = new Preference(context);
        }
    }

    /**
     * Key strings are what is stored on disk. Renaming one makes earlier saved values unreadable,
     * and the getter then falls back to false.
     */
    public static final String APP_INIT = "app_init";

    /**
     * Retrieve whether the app has already been initialized.
     *
     * @return <code>true</code> if the app has been initialized, <code>false</code> if otherwise
     */
    public static boolean isAppInit() {
        // A missing key reads as false, so a fresh install reports the app as not initialized.
        return sp.getBoolean(APP_INIT, false);
    }

    /**
     * Sets whether the app has initialized. First time app launch.
     *
     * @param b <code>true</code> to indicate that the app has been initialized, <code>false</code>
     *          if otherwise
     */
    public static void saveAppInit(boolean b) {
        // Each save takes a fresh editor. apply() updates the in-memory values at once and writes
        // to disk asynchronously, so a getter called right after already sees the new value.
        spe = sp.edit();
        spe.putBoolean(APP_INIT, b);
        spe.apply();
    }

    public static final String FLASH = "flash";

    public static boolean getFlash() {
        return sp.getBoolean(FLASH, false);
    }

    public static void saveFlash(boolean b) {
        spe = sp.edit();
        spe.putBoolean(FLASH, b);
        spe.apply();
    }

    public static final String CONTACT_READ = "contact_read";

    public static boolean getContactReadable() {
        return sp.getBoolean(CONTACT_READ, false);
    }

    public static void saveContactRead(boolean b) {
        spe = sp.edit();
        spe.putBoolean(CONTACT_READ, b);
        spe.apply();
    }

    /**
     * Checks if privacy terms has been accepted.
     *
     * @return <code>true</code> if the privacy terms is accepted, <code>false</code> if otherwise
     */
    public static boolean getPrivacyAccept() {
        return sp.getBoolean(ACCEPT_PRIVACY, false);
    }
    public static final String ACCEPT_PRIVACY = "accept_privacy";

    /**
     * Sets the flag whether the privacy terms has been accepted.
     *
     * @param b <code>true</code> to indicate privacy terms has been accepted, <code>false</code>
     *          if otherwise
     */
    public static void savePrivacyAccept(boolean b) {
        spe = sp.edit();
        spe.putBoolean(ACCEPT_PRIVACY, b);
        spe.apply();
    }

    /**
     * Checks if the user accepted enabling data sharing - GA analysis.
     *
     * @return <code>true</code> if the user accepted enabling data sharing, <code>false</code> if
     * otherwise
     */
    public static boolean acceptedShareData(){
        // This key is separate from DATA_SHARE, and collectUsageData does not read it.
        return sp.getBoolean(ACCEPT_DATA_SHARE, false);
    }
    public static final String ACCEPT_DATA_SHARE = "accept_data_share";

    /**
     * Sets the flag whether the user accepted enabling data sharing - GA analysis.
     *
     * @param b <code>true</code> to indicate the user accepted the enabling the data sharing, <code>
     *          false</code> if otherwise.
     */
    public static void acceptShareData(boolean b){
        spe = sp.edit();
        spe.putBoolean(ACCEPT_DATA_SHARE, b);
        spe.apply();
    }

    /**
     * Checks if the user opted in sharing anonymous usage data.
     *
     * @return <code>true</code> if the user opted in sharing anonymous usage data, <code>false</code>
     * if otherwise
     */
    public static boolean shareData(){
        return sp.getBoolean(DATA_SHARE, false);
    }
    public static final String DATA_SHARE = "data_share";

    /**
     * Sets whether the user opted in sharing anonymous usage data.
     *
     * @param b <code>true</code> the user to indicate that the user has opted in sharing anonymous
     *          data.
     */
    public static void saveShareData(boolean b){
        spe = sp.edit();
        spe.putBoolean(DATA_SHARE, b);
        spe.apply();
    }

    // FUNCTIONS

    /**
     * Checks if data usage is collected, i.e. the privacy terms are accepted and the user opted
     * in sharing usage data.
     *
     * @return <code>true</code> if data usage is collected, <code>false</code> if otherwise
     */
    public static boolean collectUsageData(){
        // Both flags must be true. If the privacy terms are not accepted, an opt-in to sharing
        // still gives false.
        return getPrivacyAccept() && shareData();
    }

}
