package de.zalriza.android.fritzappcam.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangelogDialogTest {

    @Test
    public void changelogDialogListsTheReleasesOfTheChangelogResource() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ChangelogDialog(activity).showChangelog();

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("1.2 (2018-09-14)\n"
                + "- Remote access through the router can be switched on in the settings.\n"
                + "- Audio from the camera can be heard in the browser.\n\n"
                + "1.1 (2018-04-20)\n"
                + "- Triggers: timer, sound and motion store, upload or mail pictures and videos.\n\n"
                + "1.0 (2017-11-30)\n"
                + "- First release: live camera picture in the browser.", message.getText().toString());
    }
}
