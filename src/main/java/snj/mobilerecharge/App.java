/*
 * App is the application object that sets up shared services and the recharge-by-call flow.
 * onCreate installs a crash handler, Firebase analytics, a Room database, the Preference store and
 * the network operator name, and it reduces that name to a short provider key. Most static helpers
 * read the static fields that onCreate fills in, so they only work after the application has been
 * created. A recharge goes from getDetectedRechargeCardNumber, which checks the card length for
 * the provider, to doRecharge, which checks the CALL_PHONE permission. It then goes to
 * getCallingIntent, which picks a provider format and logs an event, and to getCallIntent, which
 * builds the tel: URI.
 */
package snj.mobilerecharge;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import db.AppDatabase;
import db.entities.MobileNumber;

import lib.utils.ExceptionUtil;
import lib.utils.PermissionUtils;

import pref.Preference;

public class App extends Application{
    /**
     * Static copy of the analytics instance, used by the static logEvent(String); it stays null
     * until onCreate runs.
     */
    static FirebaseAnalytics sFirebaseAnalytics;
    private static App ourInstance;
    /**
     * Application context set in onCreate; every static helper that loads strings or system
     * services dereferences it, so calling one earlier throws NullPointerException.
     */
    private static Context context;
    FirebaseAnalytics mFirebaseAnalytics;
    public static String networkProvider;
    /**
     * Holds one of "digi", "voda", "inkk" or "smile", or "" when no provider is recognised; the
     * switches in this class select on it.
     */
    public static String shortenedNetworkProvider;
    /**
     * Global gate checked by logEvent(FirebaseAnalytics, ...); it works apart from the consent
     * flags kept in Preference.
     */
    public static boolean enableAnalytics = true;
    public static boolean enableAds;

    public AppDatabase db;

    public Preference pref;

    /**
     * Lazily set to the own-number placeholder by getSelectedNumber when nothing has been chosen.
     */
    public static MobileNumber selectedNumber;

    public static App getInstance(){
        return ourInstance;
    }

    private static String getNetworkProvider(){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Lowercases the name and takes the first matching substring in the order digi, voda, inkk,
     * smile; for example "XVODAX" becomes "xvodax" and yields "voda". Null, empty or unmatched
     * names yield "".
     */
    private static String getNetworkProviderShorthand(String networkProvider){
        String networkShorthand = "";
        if(networkProvider!=null && !networkProvider.equals("")){
            networkProvider = networkProvider.toLowerCase();
            if(networkProvider.contains("digi")){
                networkShorthand = "digi";
            }else if(networkProvider.contains("voda")){
                networkShorthand = "voda";
            }else if(networkProvider.contains("inkk")){
                networkShorthand = "inkk";
            }else if(networkProvider.contains("smile")){
                networkShorthand = "smile";
            }
        }
        return networkShorthand;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These two assignments come first because getNetworkProvider and the other static helpers
        // read context.
        ourInstance = this;
        context = getApplicationContext();
        // Installed before the remaining setup, so failures later in onCreate already reach this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionUtil(context));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        sFirebaseAnalytics = mFirebaseAnalytics;
        db = Room.databaseBuilder(context, AppDatabase.class, "mobrecharge").build();

        // Must come before initialiseApp, because Preference.isAppInit reads the store that
        // initialize opens.
        Preference.initialize(getApplicationContext());

        networkProvider = getNetworkProvider();
        shortenedNetworkProvider = getNetworkProviderShorthand(networkProvider);

        initialiseApp();
    }

    /**
     * Runs only on first launch. It logs an event named after the provider key through the
     * enableAnalytics gate and not the consent check, then saves the flag so later launches skip
     * it.
     */
    void initialiseApp(){
        if(!Preference.isAppInit()){
            Bundle params = new Bundle();
            logEvent(mFirebaseAnalytics, getNetworkProviderShorthand(getNetworkProvider()), params);
            Preference.saveAppInit(true);
        }
    }

    /**
     * Strips all whitespace and requires digits only, then checks the length for the provider:
     * digi 13, voda and inkk 12, smile 14. For example, "1234 5678 9012" becomes a 12-digit
     * string, returned for voda or inkk and null for digi or an unknown provider.
     */
    public static String getDetectedRechargeCardNumber(String cardNumbers){
        // Remove all whitespace to detect card number
        cardNumbers = cardNumbers.trim().replaceAll("\\s","");
        if(cardNumbers.matches("[0-9]+")){
            int cardLength = cardNumbers.length();
            switch (shortenedNetworkProvider) {
                case "digi":
                    if (cardLength == 13) {
                        return cardNumbers;
                    } else {
                        return null;
                    }
                case "voda":
                    if (cardLength == 12) {
                        return cardNumbers;
                    } else {
                        return null;
                    }
                case "inkk":
                    if (cardLength == 12) {
                        return cardNumbers;
                    } else {
                        return null;
                    }
                case "smile":
                    if (cardLength == 14) {
                        return cardNumbers;
                    } else {
                        return null;
                    }
                default:
                    return null;
            }
        }else{
            return null;
        }
    }

    /**
     * The flag is saved first, and Firebase collection is switched to match. Disabling also clears
     * the stored analytics data. collectUsageData additionally needs privacy acceptance.
     */
    public void toggleAnalytics(boolean enabled){
        Preference.saveShareData(enabled);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        if(!enabled) {
            mFirebaseAnalytics.resetAnalyticsData();
        }
    }

    /**
     * Leaves the view's existing text in place when no operator name was detected.
     */
    public static void setTvNetwork(TextView textView){
        if(networkProvider!=null && !networkProvider.equals("")){
            textView.setText(networkProvider);
        }
    }

    /**
     * Placeholder entry for the user's own line, with id 0 and an empty number. Because the number
     * is empty, getCallingIntent treats it as a self recharge.
     */
    public static MobileNumber getMyMobileNum(){
        MobileNumber selfNum = new MobileNumber();
        selfNum.id = 0;
        selfNum.name = context.getString(R.string.your_number);
        selfNum.number = "";
        return selfNum;
    }

    /**
     * Falls back to the own-number placeholder, so callers never get null here.
     */
    public static MobileNumber getSelectedNumber() {
        if(selectedNumber==null){
            selectedNumber = getMyMobileNum();
        }
        return selectedNumber;
    }

    public static void setSelectedNumber(MobileNumber selectedNumber) {
        App.selectedNumber = selectedNumber;
    }

    public void showMsg(String msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static boolean contactPermissionGranted(AppCompatActivity activity){
        return PermissionUtils.isPermissionGranted(activity, android.Manifest.permission.READ_CONTACTS);
    }

    /**
     * This contact variant passes no fragment and false as the last argument, while the camera,
     * storage and calling variants pass a fragment and true.
     */
    public static void requestContactPermission(AppCompatActivity activity, int rc){
        PermissionUtils.requestPermission(activity, rc,
                android.Manifest.permission.READ_CONTACTS, context.getString(R.string.permission_contact_title),
                context.getString(R.string.permission_contact), context.getString(R.string.permission_contact_denied),false);
    }

    public static boolean cameraPermissionGranted(AppCompatActivity activity){
        return PermissionUtils.isPermissionGranted(activity, android.Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(AppCompatActivity activity, Fragment fragment, int rc){
        PermissionUtils.requestPermission(activity, fragment, rc,
                android.Manifest.permission.CAMERA, context.getString(R.string.permission_camera_title),
                context.getString(R.string.permission_camera), context.getString(R.string.permission_camera_denied), true);
    }

    public static boolean externalStoragePermissionGranted(AppCompatActivity activity){
        return PermissionUtils.isPermissionGranted(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestExternalStoragePermission(AppCompatActivity activity, Fragment fragment, int rc){
        PermissionUtils.requestPermission(activity, fragment, rc,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getString(R.string.permission_storage_title),
                context.getString(R.string.permission_storage), context.getString(R.string.permission_storage_denied), true);
    }

    public static boolean callingPermissionGranted(AppCompatActivity activity){
        return PermissionUtils.isPermissionGranted(activity, android.Manifest.permission.CALL_PHONE);
    }

    public static void requestCallingPermission(AppCompatActivity activity, Fragment fragment, int rc){
        PermissionUtils.requestPermission(activity, fragment, rc,
                android.Manifest.permission.CALL_PHONE, context.getString(R.string.permission_call_title),
                context.getString(R.string.permission_call), context.getString(R.string.permission_call_denied), true);
    }

    /**
     * Logs only while enableAnalytics is set; it does not check the user's consent.
     */
    public static void logEvent(FirebaseAnalytics firebaseAnalytics, String eventName, Bundle params){
        if(enableAnalytics){
            firebaseAnalytics.logEvent(eventName,params);
        }
    }

    /**
     * Requires both accepted privacy terms and the data-sharing opt-in before handing off to the
     * gated logEvent above.
     */
    static void logEvent(String eventName){
        if(Preference.collectUsageData()){
            logEvent(sFirebaseAnalytics, eventName, new Bundle());
        }
    }

    /**
     * Make recharge call
     * @param context AppCompatActivity context
     * @param requestCode Request code to be passed to {@link PermissionUtils} when the calling
     *                    permission has to be requested
     * @param rechargeCard Valid recharge card number
     * @param target Target number to recharge, including the country code
     */
    public static void doRecharge(AppCompatActivity context, Fragment fragment, int requestCode, String rechargeCard, String target){
        // The call activity always uses request code 1. The caller's requestCode is used only when
        // the permission has to be requested, and in that case no call is started.
        if(App.callingPermissionGranted(context)) {
            context.startActivityForResult(getCallingIntent(rechargeCard,target), 1);
        } else {
            App.requestCallingPermission(context, fragment, requestCode);
        }
    }

    /**
     *
     * @param rechargeCard Recharge card number
     * @param target Includes country code and number
     * @return The call intent for the detected network provider, or <code>null</code> if the
     * provider is unknown
     */
    public static Intent getCallingIntent(String rechargeCard, String target){
        // Removes every "+679" occurrence; for example, "+6791234567" becomes "1234567", and both
        // "" and "+679" become "", which counts as a self recharge.
        String truncatedTarget = target.replace("+679","");
        Intent callIntent = null;
        boolean isSelf = truncatedTarget.equals("");
        // There is no case for an unknown provider, so callIntent stays null and no event is logged.
        switch (shortenedNetworkProvider) {
            case "digi":
                    if (isSelf) {
                        logEvent("single_digi_recharge");
                        callIntent = getCallIntent(R.string.digi_num,rechargeCard);
                    } else {
                        logEvent("other_digi_recharge");
                        callIntent = getCallIntent(R.string.digi_num_other, truncatedTarget, rechargeCard);
                    }
                    break;
            case "voda":
                if (isSelf) {
                    logEvent("single_voda_recharge");
                    callIntent = getCallIntent(R.string.voda_num,rechargeCard);
                } else {
                    logEvent("other_voda_recharge");
                    callIntent = getCallIntent(R.string.voda_num_other,truncatedTarget,rechargeCard);
                }
                break;
            case "inkk":
                if (isSelf) {
                    logEvent("single_inkk_recharge");
                    callIntent = getCallIntent(R.string.inkk_num,rechargeCard);
                } else {
                    logEvent("other_inkk_recharge");
                    callIntent = getCallIntent(R.string.inkk_num_other,truncatedTarget,rechargeCard);
                }
                break;
            // The "smile" key maps to the tvl string resources and tvl event names.
            case "smile":
                if (isSelf) {
                    logEvent("single_tvl_recharge");
                    callIntent = getCallIntent(R.string.tvl_num,rechargeCard);
                } else {
                    logEvent("other_tvl_recharge");
                    callIntent = getCallIntent(R.string.tvl_num_other,truncatedTarget,rechargeCard);
                }
                break;
        }
        return callIntent;
    }

    /**
     * Fills the string resource with the parameters and encodes the result, so characters such as
     * # become percent escapes. For example, a format "*1*%s#" with card "42" gives
     * "tel:*1*42%23". If formatting throws, the error is reported and strCall stays "", which
     * yields "tel:".
     */
    private static Intent getCallIntent(int stringResourceId, Object... formatParam){
        String strCall = "";
        try {
            strCall = Uri.encode(String.format(context.getString(stringResourceId), formatParam));
        }catch (Exception e){
            ExceptionUtil.handleError(e);
        }
        return new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strCall));
    }

}
