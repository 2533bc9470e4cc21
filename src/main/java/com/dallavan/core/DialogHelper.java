package com.dallavan.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.dallavan.musicplayer.R;

/**
 * Dialogs of the start flow: the storage permission explanation and the quit confirmation.
 */
public class DialogHelper {

    /**
     * Explains that the app needs storage access. Its positive button opens this app's settings
     * screen for result requestCode, so the caller can ask again on return; cancelListener is the
     * negative button. The dialog cannot be cancelled otherwise, so one of the two always runs.
     */
    public static void showPermissionDialog(final Activity activity, final int requestCode,
                                            DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission)
                .setMessage(R.string.core_permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.baoyue_rb, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }

    public static void showQuitDialog(FragmentManager fragmentManager) {
        new QuitDialog().show(fragmentManager, "quit_dialog");
    }

    /**
     * Asks whether to quit; OK finishes the activity that shows it. A DialogFragment, so it
     * survives rotation; it is public with a no-argument constructor so it can be recreated.
     */
    public static class QuitDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.exit_app)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requireActivity().finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
