/*
 * Opens store pages and a share chooser from any context. Each store method first tries the market
 * scheme, and when no activity handles it, retries the same target as a web page, ignoring any
 * second failure. Sharing asks the package manager for send handlers that match six name fragments
 * and shows the ones it finds in a single chooser.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppLinkHelper {


    /**
     * Open an app in app store
     */
    public static void openAppStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity work from a non-activity context such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=com.sampledev.weather.today.app.forecast.radar.clock.widget"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.sampledev.weather.today.app.forecast.radar.clock.widget"));
                context.startActivity(intent);
            } catch (Exception e) {

            }
        }

    }

    public static void openDeveloperPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Same two-step order as openAppStorePage: market scheme first, web page only on
        // ActivityNotFoundException.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://developer?id=SampleDev"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=SampleDev"));
                context.startActivity(intent);
            } catch (Exception e) {

            }
        }
    }

    public static void openProApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=com.sampledev.weather.today.app.forecast.radar.clock.widget.pro"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.sampledev.weather.today.app.forecast.radar.clock.widget.pro"));
                context.startActivity(intent);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Share app with friends
     */
    public static void shareApp(Context context) {
        // A null context returns silently without building any intent.
        if (context == null) return;
        // Fragments are matched against lower-cased package and class names, so they must stay
        // lower case.
        String[] shareType = new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        for (String type : shareType) {
            Intent share = createShareIntent(context, type);
            if (share != null)
                targetedShareIntents.add(share);
        }

        // When no installed app matches any fragment, no chooser is shown.
        if (!targetedShareIntents.isEmpty()) {
            try {
                // The first matching intent becomes the chooser's base target and is removed
                // before the rest are listed, so it does not appear twice; e.g. three matches give
                // one base target plus two initial intents.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                context.startActivity(chooserIntent);
            } catch (Exception e) {
            }
        }
    }


    private static Intent createShareIntent(Context context, String typeName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        if (typeName.equals("gmail")) {
            // The "gmail" fragment is queried with a wildcard type; every other fragment uses
            // text/plain.
            share.setType("*/*");
        } else {
            share.setType("text/plain");
        }
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // The first handler whose package or class name contains the fragment wins, and
                // later matches are ignored.
                if (info.activityInfo.packageName.toLowerCase().contains(typeName) ||
                        info.activityInfo.name.toLowerCase().contains(typeName)) {
                    share.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.sampledev.weather.today.app.forecast.radar.clock.widget");
                    // Setting the package restricts the intent to that single app, so the chooser
                    // can list it directly.
                    share.setPackage(info.activityInfo.packageName);
                    return share;
                }
            }
            // Null tells shareApp to skip this fragment.
            return null;
        } else {
            return null;
        }
    }

}
