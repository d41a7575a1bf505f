/*
 * Builds the about dialog. Its message is formatted with the versionName that the package manager
 * reports for the app's own package.
 */
package il.co.sytemex.minitasker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import il.co.sytemex.minitasker.R;

/**
 * About box: the app's name and installed version.
 */
public class AboutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // The version stays empty when the lookup throws, so the message is still formatted and
        // shown.
        String version = "";

        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.about_title);
        builder.setMessage(getString(R.string.about_message, version));
        // The OK button gets an ActivityDismissListener built with this fragment.
        builder.setPositiveButton(R.string.ok, new ActivityDismissListener(this));

        return builder.create();
    }
}
