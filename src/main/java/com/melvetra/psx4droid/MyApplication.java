/*
 * Sets up crash reporting for the whole app: ACRA is started when the application is created, and
 * the annotation sets how reports reach the user, as a status-bar notification that opens a
 * dialog.
 */
package com.melvetra.psx4droid;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "YOUR_FORM_KEY",
        mode = ReportingInteractionMode.NOTIFICATION,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resNotifText = R.string.crash_notif_text,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title
)
public class MyApplication extends Application
{
    @Override
    public void onCreate()
    {
        // ACRA is started before super.onCreate so its crash handler is already installed for the
        // rest of startup.
        ACRA.init(this);
        super.onCreate();
    }
}
