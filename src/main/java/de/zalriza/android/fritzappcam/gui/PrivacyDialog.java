/*
 * Shows the privacy statement from an asset page in a dialog together with a checkbox for
 * analytics consent. The checkbox starts as the inverse of the current opt-out state and writes
 * every change straight back, so consent changes take effect immediately, not on OK.
 */
package de.zalriza.android.fritzappcam.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.zalriza.android.fritzappcam.R;
import de.zalriza.fundamentals.analytics.Analytics;

/**
 * Helper class to show the privacy statement together with the analytics consent option
 */
public class PrivacyDialog {
    private Activity activity;

    public PrivacyDialog(Activity activity) {
        this.activity = activity;
    }

    public void showPrivacyDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(R.string.privacy_statement_title);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.analytics_dialog, null);

        view.setBackgroundResource(R.color.bg);

        CheckBox allowAnalyticsCheckbox = (CheckBox) view.findViewById(R.id.analytics_checkbox);
        boolean enabled = !Analytics.isOptedOut();
        allowAnalyticsCheckbox.setChecked(enabled);
        allowAnalyticsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means allowed, so the opt-out flag is the negation of the checkbox
                // state.
                Analytics.setOptedOut(!isChecked);
            }
        });


        WebView privacyPage = (WebView) view.findViewById(R.id.privacy_webview);
        String privacyFile =
                activity.getApplication().getString(R.string.privacy_file);
        // The asset file name comes from a string resource, so it can differ per resource
        // configuration such as locale.
        privacyPage.loadUrl("file:///android_asset/" + privacyFile);
        builder.setView(view);
        // A null listener still closes the dialog on OK; nothing else happens.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();

        // Tracked after the dialog is shown, on every call.
        Analytics.trackScreen(activity.getString(R.string.screen_name_data_privacy_statement));
    }
}
