/*
 * Static lookups that tie the running app and its screens to the app's resources. The app id is
 * read from the package name, and a screen's section is its position in the string array
 * activity_000_classes, which getActivityName reads in the other direction.
 */
package com.mivorio.dev459376.app636508;

import android.app.Activity;
import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The number in the package name (app636508), -1 when it has none.
     */
    public static int getAppId(Context context) {
        // The greedy regex strips everything up to the last non-digit, which leaves only the
        // trailing digits: "com.mivorio.dev459376.app636508" gives "636508". A name that ends in a
        // non-digit leaves an empty string, so the result is -1.
        String digits = context.getPackageName().replaceAll("^.*\\D", "");
        return digits.length() > 0 ? Integer.parseInt(digits) : -1;
    }

    /**
     * The app's label. Every screen belongs to this one app, so appId only picks it.
     */
    public static String getAppName(Context context, int appId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Entry index of activity_000_classes, "" when there is none.
     */
    public static String getActivityName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index outside the array, negative or too large, gives an empty string instead of
        // throwing.
        return index >= 0 && index < names.length ? names[index] : "";
    }

    /**
     * The screen's section: its index in activity_000_classes, -1 when it is not listed.
     */
    public static int getSectionId(Activity activity) {
        String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length; i++) {
            // Only the class's simple name is compared, without its package. If two entries are
            // the same, the first one wins.
            if (activity.getClass().getSimpleName().equals(names[i])) {
                return i;
            }
        }
        return -1;
    }
}
