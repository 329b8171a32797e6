/*
 * Reads a changelog XML resource with a pull parser into plain text and shows it as the message of
 * a dark dialog with one OK button.
 */
package de.zalriza.fundamentals.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import de.zalriza.android.fritzappcam.R;
import de.zalriza.fundamentals.logger.Logger;

/**
 * Builds a dialog that lists the releases of a changelog XML resource:
 * {@code <changelog><release version="" date=""><change>text</change>...</release>...</changelog>}.
 */
public class ChangelogDialogBuilder {
    private final Activity activity;
    private final int xmlRes;

    public ChangelogDialogBuilder(Activity activity, int xmlRes) {
        this.activity = activity;
        this.xmlRes = xmlRes;
    }

    public Dialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(R.string.changelog_title);
        // The resource is read when create is called, on the calling thread.
        builder.setMessage(readChangelog());
        // With a null listener, OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * One paragraph a release: "version (date)" and a line for each change.
     */
    private String readChangelog() {
        StringBuilder text = new StringBuilder();
        XmlResourceParser parser = activity.getResources().getXml(xmlRes);
        try {
            // Only start tags matter; text and other tags between them are skipped, so unknown
            // elements are ignored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("release".equals(parser.getName())) {
                    // Releases after the first get an extra newline, which leaves a blank line
                    // between them, and a missing attribute appears as the text null. Example:
                    // version 2.1 with changes a and b gives the lines "2.1 (d)", "- a", "- b".
                    text.append(text.length() > 0 ? "\n" : "")
                            .append(parser.getAttributeValue(null, "version"))
                            .append(" (").append(parser.getAttributeValue(null, "date")).append(")\n");
                } else if ("change".equals(parser.getName())) {
                    // nextText reads up to the change's end tag and throws if the change holds a
                    // nested element.
                    text.append("- ").append(parser.nextText().trim()).append("\n");
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Text read before the error is still shown.
            Logger.error("ChangelogDialogBuilder", "could not read the changelog, reason: " + e.getMessage());
        } finally {
            parser.close();
        }
        // The trim drops the final newline.
        return text.toString().trim();
    }
}
