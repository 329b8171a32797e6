/*
 * Inflates the settings overview and fills it with summaries of access, MyFRITZ, camera, trigger
 * and storage settings, taken from the arguments and the activity. Each of the four sections is
 * clickable and hands control to the activity method for its detailed settings. The storage
 * checkboxes are set to their initial states but get no listeners here, so nothing is written back
 * from this method.
 */
package de.zalriza.android.fritzappcam.gui;

import android.graphics.Point;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.camera.CameraControl;

public class SettingsViewBuilder {
    private FritzAppCam activity;

    public SettingsViewBuilder(FritzAppCam activity) {
        this.activity = activity;
    }

    /**
     * The address strings and myFritzUrl must not be null because their length is read. An empty
     * address hides its row instead of showing a bare scheme.
     */
    public View buildSettingsView(boolean myfritzActivated, String myFritzUrl, String fboxName, String localAddress, String externalAddress, boolean httpsEnabled, boolean passwordExists, boolean audioSupported, String cameraName, CameraControl.ResolutionPreset resPreset, boolean timerTrigger, boolean audioTrigger, boolean imageMotionTrigger, boolean galleryImage, boolean galleryVideo, boolean ftpImage, boolean ftpVideo, boolean emailImage, boolean emailVideo) {
        // Inflating with a null parent returns an unattached view, which the caller must place in
        // a container.
        View view = activity.getLayoutInflater().inflate(R.layout.settings, null);

        TextView audioSupportText = (TextView) view.findViewById(R.id.text_audio_support);
        TextView keyIsSet = (TextView) view.findViewById(R.id.text_passwd_exists);
        TextView addr_local = (TextView) view.findViewById(R.id.text_addr_local);
        TextView addr_external = (TextView) view.findViewById(R.id.text_addr_external);
        TextView hint_addr_local = (TextView) view.findViewById(R.id.text_header_addr_local);
        TextView hint_addr_external = (TextView) view.findViewById(R.id.text_header_addr_external);
        TextView htmlmessage_connectfritz = (TextView) view.findViewById(R.id.textMyfritz);
        TextView camera_name = (TextView) view.findViewById(R.id.text_camera_name);
        TextView camera_res = (TextView) view.findViewById(R.id.text_camera_res);
        TextView triggerSelected = (TextView) view.findViewById(R.id.text_triggers);
        CheckBox cbox_gallery_image = (CheckBox) view.findViewById(R.id.checkbox_settings_gallery_image);
        CheckBox cbox_gallery_video = (CheckBox) view.findViewById(R.id.checkbox_settings_gallery_video);
        CheckBox cbox_ftp_image = (CheckBox) view.findViewById(R.id.checkbox_settings_ftp_image);
        CheckBox cbox_ftp_video = (CheckBox) view.findViewById(R.id.checkbox_settings_ftp_video);
        CheckBox cbox_email_image = (CheckBox) view.findViewById(R.id.checkbox_settings_email_image);
        CheckBox cbox_email_video = (CheckBox) view.findViewById(R.id.checkbox_settings_email_video);

        cbox_gallery_image.setChecked(galleryImage);
        cbox_gallery_video.setChecked(galleryVideo);
        cbox_ftp_image.setChecked(ftpImage);
        cbox_ftp_video.setChecked(ftpVideo);
        cbox_email_image.setChecked(emailImage);
        cbox_email_video.setChecked(emailVideo);

        // These yes/no facts appear as localized words from string resources, not as raw booleans.
        audioSupportText.setText(audioSupported ? activity.getString(R.string.active) : activity.getString(R.string.not_active));
        keyIsSet.setText(passwordExists ? activity.getString(R.string.yes) : activity.getString(R.string.no));

        if (localAddress.length() > 0) {
            addr_local.setText("http" + (httpsEnabled ? "s://" : "://") + localAddress);
        } else {
            hint_addr_local.setVisibility(View.GONE);
            addr_local.setVisibility(View.GONE);
        }

        // Same handling as the local address, with its own header.
        if (externalAddress.length() > 0) {
            addr_external.setText("http" + (httpsEnabled ? "s://" : "://") + externalAddress);
        } else {
            hint_addr_external.setVisibility(View.GONE);
            addr_external.setVisibility(View.GONE);
        }

        // With MyFRITZ active, the message depends only on whether a URL is present. When it is
        // off, the access_permission text is followed by not_active.
        if (myfritzActivated) {
            htmlmessage_connectfritz.setText(myFritzUrl.length() > 0 ? activity.getString(R.string.myfritz_status_successful) : activity.getString(R.string.myfritz_status_no_sharing));
        } else {
            htmlmessage_connectfritz.setText(activity.getString(R.string.access_permission) + " " + activity.getString(R.string.not_active));
        }

        camera_name.setText(cameraName);
        // LOW and HIGH show a fixed label. Any other preset, null included, shows the live preview
        // size from the activity, so a point of 1280 by 720 reads "1280 x 720".
        if (resPreset == CameraControl.ResolutionPreset.LOW) {
            camera_res.setText(activity.getString(R.string.cam_res_low));
        } else if (resPreset == CameraControl.ResolutionPreset.HIGH) {
            camera_res.setText(activity.getString(R.string.cam_res_high));
        } else {
            Point resolution = activity.getPreviewResolution();
            camera_res.setText(resolution.x + " x " + resolution.y);
        }

        // Trigger labels are joined with ", ", and the separator is added only once the string is
        // non-empty. Timer plus image motion gives the timer label, ", ", then the image motion
        // label.
        String s = "";
        if (timerTrigger) {
            s += activity.getString(R.string.trigger_timer);
        }
        if (audioTrigger) {
            s += (s.length() > 0 ? ", " : "") + activity.getString(R.string.trigger_audio);
        }
        if (imageMotionTrigger) {
            s += (s.length() > 0 ? ", " : "") + activity.getString(R.string.trigger_imagemotion);
        }
        // With no trigger chosen, s stays empty, so the no-selection text is shown instead of a
        // blank line.
        triggerSelected.setText(!timerTrigger && !audioTrigger && !imageMotionTrigger ? activity.getString(R.string.trigger_no_selection) : s);

        // Each section acts as a button whose click only delegates to the activity.
        LinearLayout layoutAccess = (LinearLayout) view.findViewById(R.id.layoutAccess);
        layoutAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showWebServerSettings(true, null);
            }
        });

        LinearLayout layoutCamera = (LinearLayout) view.findViewById(R.id.layoutCamera);
        layoutCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showCameraSettings();
            }
        });

        LinearLayout layoutMyFritz = (LinearLayout) view.findViewById(R.id.layoutMyfritz);
        layoutMyFritz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showMyFritzSettings();
            }
        });

        LinearLayout layoutTrigger = (LinearLayout) view.findViewById(R.id.layoutTrigger);
        layoutTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showTriggerSettings();
            }
        });

        return view;
    }
}
