/*
 * Turns a throwable and its chain of causes into text and writes it to the Android log. It can be
 * called directly through the static handlers or installed as an uncaught-exception handler. The
 * constructor also stores the context in a static field, which the static device-info helper reads
 * to get the app version.
 */
package lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil implements Thread.UncaughtExceptionHandler {

    private Context context;
    private static Context staticContext;

    public ExceptionUtil(Context context) {
        this.context = context;
        staticContext = context;
    }

    /**
     * The text is read before the finally block closes the writer.
     */
    private static String getStackTrace(Throwable th) {
        final StringWriter result = new StringWriter();
        try{
            getStackTrace(th, result);
            return result.toString();
        }finally {
            try{
                result.close();
            }catch (IOException ioe){}
        }
    }

    private static void getStackTrace(Throwable th, StringWriter str) {
        PrintWriter pw = null;

        try {
            pw = new PrintWriter(str);
            // Walks the cause chain. For A caused by B, it prints A and its frames, then "Caused
            // by:" between blank lines, then B and its frames. It stops when getCause returns
            // null.
            while (th != null) {
                pw.println(th);
                StackTraceElement[] trace = th.getStackTrace();
                for (int i = 0; i < trace.length; i++)
                    pw.println("\tat " + trace[i]);
                th = th.getCause();
                if (th != null)
                    pw.println("\nCaused by:\n");
            }
        }finally {
            if(pw != null){
                pw.close();
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            handleErrorReport(exception);
            // Logs the report and ends the process with status 0; any Throwable raised while doing
            // so is caught and dropped.
            System.exit(0);
        } catch (Throwable e) {
        }
    }

    /** Makes a log in the LogCat */
    public static void handleErrorReport(Throwable e) {
        Log.e("Error Occurred", getStackTrace(e));
    }

    /** Makes a log in the LogCat */
    public static void handleError(String tag, Throwable e) {
        Log.e(tag, getStackTrace(e));
    }

    public static void handleError(Throwable e){
        try{
            // Uses the exception message as the log tag; if that call throws, it logs again under
            // the fixed tag "Error".
            Log.e(e.getMessage(), getStackTrace(e));
        }catch (Exception ohoh){
            Log.e("Error", getStackTrace(e));
        }
    }

    private static String getErrorReport(Throwable e){
        String erroReport = getDeviceInfo() + "\n" + "\n" + "Error Report:" + "\n";
        erroReport += getStackTrace(e);
        return  erroReport;
    }

    /**
     * The Build fields are always added; the app version line is left out when the package manager
     * cannot find this package.
     */
    private static String getDeviceInfo(){
        String deviceInfo = "Device Info:" + "\n" + "\n";

        deviceInfo += "Android Version:\t\t" + Build.VERSION.RELEASE + "\n";
        deviceInfo += "Brand:\t\t\t\t\t" + Build.BRAND + "\n";
        deviceInfo += "Phone Model:\t\t\t" + Build.MODEL + "\n";
        try {
            PackageInfo pInfo = staticContext.getPackageManager().getPackageInfo(staticContext.getPackageName(), 0);
            deviceInfo += "App Version:\t\t\t" + pInfo.versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {
        }

        return deviceInfo;
    }
}
