package de.zalriza.android.fritzappcam;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FritzAppCamTest {

    @Test
    public void onCreateSetsUpTheTitleBar() {
        FritzAppCam activity = Robolectric.buildActivity(FritzAppCam.class).create().get();

        TextView title = activity.findViewById(R.id.textTitle);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageAppIcon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageBack).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSubTitle).getVisibility());
    }
}
