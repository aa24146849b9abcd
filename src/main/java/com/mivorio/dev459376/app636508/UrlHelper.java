/*
 * Sends links to other apps through view intents. handleUrl takes the intent:, sms: and smsto:
 * links that canHandleUrl claims, and openStoreLink falls back from a store URI to a web URL and
 * then to a toast. The static store string picks which store helpers apply. The id helpers turn a
 * "details?id=" stub into each store's link form.
 */
package com.mivorio.dev459376.app636508;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * Opens links outside the app and builds the store links.
 */
public final class UrlHelper {

    /** The store this build is made for: "play" (the default), "amazon" or "samsung". */
    static String store = "play";

    private UrlHelper() {
    }

    /**
     * Opens the URL in the app that takes it; throws ActivityNotFoundException when none does.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as a service or
            // the application, requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The helper claims intent: and sms: links, which a web page cannot load itself.
     */
    public static boolean canHandleUrl(String url) {
        // A null url gives false. Callers should check here before handleUrl, which does not
        // accept null.
        return url != null && (url.startsWith("intent:") || url.startsWith("sms:") || url.startsWith("smsto:"));
    }

    /**
     * Starts the app a claimed link names; false when no app takes it.
     */
    public static boolean handleUrl(Activity activity, String url) {
        try {
            Intent intent;
            if (url.startsWith("intent:")) {
                // A page may only reach apps that accept links from the web, never a named one.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing both component and selector stops a link from naming a target app
                // directly, so only resolution by action and data remains.
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                // sms: and smsto: open a compose screen through SENDTO with the link's URI as
                // data.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            }
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean isAmazonStore() {
        return "amazon".equals(store);
    }

    public static boolean isSamsungStore() {
        return "samsung".equals(store);
    }

    /**
     * "android?p=<package>" for a "details?id=<package>" stub, "" for any other.
     */
    public static String getAmazonId(String stub) {
        String id = packageOf(stub);
        // An empty string, not null, signals an unusable stub here; getSamsungId uses null for the
        // same case.
        return id != null ? "android?p=" + id : "";
    }

    /**
     * The Samsung store link of a "details?id=<package>" stub, null for any other.
     */
    public static String getSamsungId(Context context, String stub) {
        String id = packageOf(stub);
        return id != null ? "samsungapps://ProductDetail/" + id : null;
    }

    private static String packageOf(String stub) {
        // 11 is the length of "details?id=". Example: "details?id=com.x" gives "com.x". A stub
        // that is only the prefix gives null, as does one with any other start.
        return stub != null && stub.startsWith("details?id=") && stub.length() > 11 ? stub.substring(11) : null;
    }

    /**
     * Opens the store link, or the web link when no app takes it, or says that neither opened.
     */
    public static void openStoreLink(Context context, String uri, String fallbackUrl) {
        try {
            openUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                // The fallback runs only when no app takes the store URI.
                openUrl(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither the store URI nor the fallback URL finds an app; the
                // failure is shown to the user instead of thrown.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
