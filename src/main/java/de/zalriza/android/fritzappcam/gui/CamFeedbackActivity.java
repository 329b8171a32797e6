/*
 * Feedback screen that reads the box name and OS from the starting intent's extras and, when both
 * are present, adds them to the feedback body through appendDeviceInfo; no extra subject is ever
 * added.
 */
package de.zalriza.android.fritzappcam.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import de.zalriza.fundamentals.feedback.FeedbackActivity;

public class CamFeedbackActivity extends FeedbackActivity
{
    private String boxName = null;
    private String boxOs = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent startI = getIntent();
        if (startI != null)
        {
            Bundle startExtras = startI.getExtras();
            if (startExtras != null)
            {
                // Both values stay null if the intent or its extras are missing, and
                // getAdditionalBody then returns null.
                boxName = startExtras.getString("EXTRA_BOX_NAME");
                boxOs = startExtras.getString("EXTRA_BOX_OS");
            }
        }
    }

    @Nullable
    @Override
    protected String getAdditionalSubject()
    {
        return null;
    }

    @Nullable
    @Override
    protected String getAdditionalBody()
    {
        StringBuilder result = new StringBuilder();
        if (boxName != null && boxOs != null)
        {
            appendDeviceInfo(result, boxName, boxOs);
        }
        // drop the trailing separator
        if (result.length() > 0)
        {
            // Exactly one character is cut off the end, e.g. a 12-character buffer is returned as
            // its first 11.
            return result.subSequence(0, result.length() - 1).toString();
        }
        return null;
    }
}
