/*
 * Shows the changelog defined in the app's changelog XML resource as a dialog, built fresh on each
 * showChangelog call for the held activity.
 */
package de.zalriza.android.fritzappcam.gui;

import android.app.Activity;

import de.zalriza.android.fritzappcam.R;
import de.zalriza.fundamentals.views.ChangelogDialogBuilder;

/**
 * Dialog to show changelog view
 */

public class ChangelogDialog {
    private Activity activity;

    public ChangelogDialog(Activity activity) {
        this.activity = activity;
    }

    public void showChangelog() {
        new ChangelogDialogBuilder(activity, R.xml.changelog).create().show();
    }
}
