/*
 * Keeps a persistent count of feedback prompts in its own private preferences and shows a yes/no
 * dialog that can't be cancelled while the count is below maxTimes. The static volatile finished
 * flag lets other code poll whether the user has answered: showIfNeeded clears it and either
 * button sets it. sendEmail also works on its own for any prefilled message.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.utility.DebugLog;

/**
 * Feedback and report e-mails. showIfNeeded asks on exit, up to a number of times in all, whether
 * to send feedback; finished turns true once the user has answered.
 */
public class EmailSender {
    private static final String PREFS = "com.talmedex.weather.today.app.forecast.radar.clock.widget.EMAIL_SENDER";
    private static final String KEY_SHOWN_COUNT = "FEEDBACK_PROMPT_SHOWN";
    private static volatile boolean finished = false;

    public static boolean isFinished() {
        return finished;
    }

    public static void setFinished(boolean value) {
        finished = value;
    }

    /**
     * Shows the feedback prompt unless it was already shown maxTimes times. Returns true when it
     * is shown.
     */
    public static boolean showIfNeeded(final Activity activity, int maxTimes, final String email, final String subject) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int shown = preferences.getInt(KEY_SHOWN_COUNT, 0);
        // With maxTimes 3 the prompt appears at stored counts 0, 1 and 2 and never again; maxTimes
        // 0 never shows it.
        if (shown >= maxTimes) {
            return false;
        }
        // Counted before showing, so a prompt the app closes over still uses up one of the allowed
        // times.
        preferences.edit().putInt(KEY_SHOWN_COUNT, shown + 1).apply();
        finished = false;
        // Not cancelable, so back or an outside tap can't close it without finished being set.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.feedback_mail_sub_str)
                .setMessage(R.string.feedback_hint_str)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmail(activity, email, subject, activity.getString(R.string.feedback_hint_str));
                        // Set after sendEmail returns, even when no mail app was found.
                        finished = true;
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finished = true;
                    }
                })
                .show();
        return true;
    }

    /**
     * Opens the e-mail app with a new message to the address, with the subject and body filled.
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        // SENDTO with a mailto URI offers only apps that handle mail addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // NEW_TASK lets a context that is not an Activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When there is no mail app, the failure is only logged and the call returns normally.
            DebugLog.loge(e);
        }
    }
}
