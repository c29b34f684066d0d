package com.dralalix.lagudjremixpalingviral;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links and the app's share intent.
 */
final class ShareIntents {

    /**
     * Build settings: this build links to Google Play. With amazonAppstore, links go to the
     * Amazon Appstore; with an alternateStoreLink format, whose %s takes the package name, to
     * that store.
     */
    static boolean amazonAppstore = false;
    static String alternateStoreLink = null;

    private ShareIntents() {
    }

    static boolean useAmazonAppstore() {
        return amazonAppstore;
    }

    static boolean useAlternateStore() {
        return alternateStoreLink != null;
    }

    /**
     * The id= value of a details link, or "" where it has none.
     */
    static String extractPackageName(String subLink) {
        int start = subLink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        start += 3;
        int end = subLink.indexOf('&', start);
        return end < 0 ? subLink.substring(start) : subLink.substring(start, end);
    }

    static String getAlternateStoreLink(Context context, String subLink) {
        if (!useAlternateStore()) {
            return null;
        }
        return String.format(alternateStoreLink, extractPackageName(subLink));
    }

    /**
     * Opens the market link, or the web link where no app takes the first.
     */
    static void openMarketLink(Context context, String marketUri, String webUrl) {
        if (!startView(context, marketUri) && !startView(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * A chooser for sending the app's name and its store link as text.
     */
    static Intent createShareIntent(Context context) {
        String packageName = context.getPackageName();
        String link;
        if (useAmazonAppstore()) {
            link = "http://www.amazon.com/gp/mas/dl/" + packageName;
        } else if (useAlternateStore()) {
            link = getAlternateStoreLink(context, "details?id=" + packageName);
        } else {
            link = "http://play.google.com/store/apps/details?id=" + packageName;
        }
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, appName, link));
        return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
    }
}
