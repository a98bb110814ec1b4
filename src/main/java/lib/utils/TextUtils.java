/*
 * Static helpers that shorten text and turn HTML into styled text.
 */
package lib.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class TextUtils {
    public static String cropText(String text, int expectectLength){
       // "Hello world" with 5 gives "Hello...", eight characters; text within the limit is
       // returned unchanged.
       return text.length() > expectectLength ? text.substring(0, expectectLength) + "...":text;
    }

    public static Spanned htmlToText(String htmlDetails){
        // Empty input returns null, not an empty Spanned.
        if(htmlDetails.isEmpty()){ return null; }
        Spanned spannable;
        if (Build.VERSION.SDK_INT >= 24) {
            // for 24 api and more
            spannable = Html.fromHtml(htmlDetails, Html.FROM_HTML_MODE_COMPACT);
        } else {
            // or for older api
            spannable = Html.fromHtml(htmlDetails);
        }
        return spannable;
    }
}
