package de.zalriza.fundamentals.feedback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.zalriza.android.fritzappcam.R;
import de.zalriza.fundamentals.activities.LogActivity;

/**
 * Feedback screen: the user's message goes out as an e-mail to the support address, and the log
 * screen can be opened from here. Subclasses add to the subject and the body.
 */
public abstract class FeedbackActivity extends Activity {
    private EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        setTitle(R.string.actionbar_title_feedback);

        messageField = (EditText) findViewById(R.id.feedback_message);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });
        findViewById(R.id.feedback_show_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FeedbackActivity.this, LogActivity.class));
            }
        });
    }

    /**
     * @return text added to the subject, or null
     */
    protected abstract String getAdditionalSubject();

    /**
     * @return text added to the body, or null
     */
    protected abstract String getAdditionalBody();

    /**
     * Appends "name (version)" and one line separator; nothing for an unknown (empty) name.
     */
    protected void appendDeviceInfo(StringBuilder builder, String name, String version) {
        if (name.length() > 0) {
            builder.append(name).append(" (").append(version).append(")\n");
        }
    }

    private void sendFeedback() {
        String subject = getApplicationInfo().loadLabel(getPackageManager()) + " " + getVersionName();
        String additionalSubject = getAdditionalSubject();
        if (additionalSubject != null) {
            subject += " " + additionalSubject;
        }

        StringBuilder body = new StringBuilder(messageField.getText()).append("\n\n");
        appendDeviceInfo(body, Build.MANUFACTURER + " " + Build.MODEL, "Android " + Build.VERSION.RELEASE);
        String additionalBody = getAdditionalBody();
        if (additionalBody != null) {
            body.append(additionalBody);
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_address) });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        startActivity(Intent.createChooser(intent, getString(R.string.feedback_send)));
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
