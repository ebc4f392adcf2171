/*
 * Prompts the user to rate the app in the store, keeping its counters in one private
 * SharedPreferences file. Each showIfDue() call counts one launch and records when counting
 * started. The dialog is shown only after more than 10 launches and more than three days since
 * that start. Showing resets both counters. Rate and Never set a flag that stops all later prompts
 * from showIfDue(), while Later clears the counters so counting starts over.
 */
package telvetor.mobicar2.library.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import telvetor.mobicar2.library.R;

/**
 * Asks the user to rate the app once it has been launched often enough over several days.
 */
public class RateDialog extends android.support.v4.app.DialogFragment {

    public static void showIfDue(Context context, FragmentManager manager) {
        SharedPreferences sharedPref = getPreferences(context);

        // Once the flag is set, nothing is counted or written any more.
        if (sharedPref.getBoolean("rate_it_dialog_disabled", false))
            return;

        SharedPreferences.Editor editor = sharedPref.edit();
        long now = System.currentTimeMillis();
        long since = sharedPref
                .getLong("rate_it_dialog_last_prompt", 0L);
        // A missing timestamp reads as 0, meaning counting has not started. This call starts it at
        // now, so the time check cannot pass on the same call.
        if (since == 0) {
            since = now;
            editor.putLong("rate_it_dialog_last_prompt", now);
        }

        // Example: the eleventh call stores 11, and 11 > 10 passes the launch check, so calls 1 to
        // 10 can never show the dialog.
        int launchCount = sharedPref
                .getInt("rate_it_dialog_launches", 0) + 1;
        boolean overLaunch = launchCount > 10;
        // three days in milliseconds
        boolean overTime = now > since
                + 259200000L;

        boolean shouldShow = overLaunch && overTime;

        editor.putInt("rate_it_dialog_launches", launchCount);

        // When the dialog is due, this editor is never applied. Instead, forceShow() writes a
        // count of 0 and a new timestamp through its own editor.
        if (shouldShow) forceShow(context, manager);
        else editor.apply();
    }

    /**
     * Skips all checks, including the disabled flag, then restarts the counters and shows a new
     * dialog.
     */
    public static void forceShow(Context context, FragmentManager manager) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit()
                .putInt("rate_it_dialog_launches", 0)
                .putLong("rate_it_dialog_last_prompt", System
                        .currentTimeMillis());
        editor.apply();
        RateDialog dialog = new RateDialog();
        // Shown with a null tag through the overridden show(), which commits allowing state loss.
        dialog.show(manager, null);
    }

    /**
     * Every method uses this one file, so the keys read in showIfDue() are the ones the buttons
     * write.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("rate_it_dialog",
                        Context.MODE_PRIVATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_id_dialog_title)
                .setMessage(R.string.rate_id_dialog_message)
                .setPositiveButton(R.string.rate_id_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the store listing for this package, then disables future prompts,
                        // also when no app on the device opens store links.
                        try {
                            RateDialog.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getActivity()
                                            .getPackageName())));
                        } catch (ActivityNotFoundException e) {
                        }
                        SharedPreferences sharedPref = getPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("rate_it_dialog_disabled",
                                true);
                        editor.apply();
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.rate_id_dialog_remind_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences sharedPref = getPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Removing both keys makes the next showIfDue() call act like a first
                        // launch, with count 1 and a fresh start time.
                        editor.remove("rate_it_dialog_launches");
                        editor.remove("rate_it_dialog_last_prompt");
                        editor.apply();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_id_dialog_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences sharedPref = getPreferences(getActivity());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("rate_it_dialog_disabled", true);
                        editor.apply();
                        dismiss();
                    }
                })
                .create();
        return dialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Not cancelable, so the dialog closes only through one of the three buttons, each of
        // which stores a choice first.
        setCancelable(false);
        fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // The buttons call dismiss(), which here skips the state-loss check.
        dismissAllowingStateLoss();
    }
}
