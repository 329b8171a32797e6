/*
 * Builds a black view that fills its parent and asks the activity to close the screensaver when it
 * is tapped.
 */
package de.zalriza.android.fritzappcam.gui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;

public class BlackViewBuilder {
    private FritzAppCam activity;

    public BlackViewBuilder(FritzAppCam activity) {
        this.activity = activity;
    }

    public View createBlackView() {
        View view = new View(activity);
        Drawable d = activity.getResources().getDrawable(R.drawable.black_square);
        view.setBackgroundDrawable(d);
        // Matching the parent in both directions makes the whole area one tap target for the close
        // action below.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.closeScreensaver();
            }
        });

        return view;
    }
}
