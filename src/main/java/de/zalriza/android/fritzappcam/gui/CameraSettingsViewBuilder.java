/*
 * Inflates the camera settings form, fills it from the values passed to buildEditView, and keeps
 * an image period text field and a seek bar in step with each other. Save collects the form into a
 * list of strings and reports it through the DialogCallback with code 1. Cancel reports code 2
 * with no data. Both then call the activity's popView. The fields hold only the arguments of the
 * latest buildEditView call, and the form is filled from them.
 */
package de.zalriza.android.fritzappcam.gui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class CameraSettingsViewBuilder {
    private FritzAppCam activity;
    private DialogCallback listener;

    private String camName = "";
    private CameraControl.CameraFacing facing;
    private boolean backSelected;
    private boolean keepRatio;
    private boolean highResolution;
    private CameraControl.CameraRotation rotation;
    private boolean timestampsOn;
    private float imagePeriod;

    public CameraSettingsViewBuilder(FritzAppCam activity) {
        this.activity = activity;
    }

    /**
     * Returns the inflated form, or null if any step throws, in which case the error is only
     * logged. Without a listener, the save and cancel texts get no click handlers here.
     */
    public View buildEditView(DialogCallback listener, String camName, CameraControl.CameraFacing facing, boolean backFacingSelected,
            boolean keepRatio, boolean highRes, CameraControl.CameraRotation rotation, boolean timestampsOn, float imagePeriod) {
        this.listener = listener;
        this.camName = camName;
        this.backSelected = backFacingSelected;
        this.facing = facing;
        this.keepRatio = keepRatio;
        this.highResolution = highRes;
        this.rotation = rotation;
        this.timestampsOn = timestampsOn;
        this.imagePeriod = imagePeriod;

        try {
            View view = activity.getLayoutInflater().inflate(R.layout.editcamera, null);

            Button help_camera_rotation_button = (Button) view.findViewById(R.id.button_help_camera_rotation);
            help_camera_rotation_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showHelp("camera_rotation");
                }
            });

            final EditText name = (EditText) view.findViewById(R.id.cam_name);
            name.setText(this.camName);

            View sep = view.findViewById(R.id.cam_choose_sep);
            final TextView choose_text = (TextView) view.findViewById(R.id.cam_choose_text);
            final RadioGroup choose_radios = (RadioGroup) view.findViewById(R.id.cam_choose_radios);
            RadioButton radiots_off = (RadioButton) view.findViewById(R.id.radio_ts_off);
            final RadioButton radiots_on = (RadioButton) view.findViewById(R.id.radio_ts_on);
            final RadioButton radiob = (RadioButton) view.findViewById(R.id.radio_back);
            final RadioButton radiof = (RadioButton) view.findViewById(R.id.radio_front);

            // Only FRONT_AND_BACK gets the back/front choice. Otherwise the chooser, its label and
            // its separator are hidden, and this method checks neither radio.
            if (this.facing != CameraControl.CameraFacing.FRONT_AND_BACK) {
                // no selection
                choose_text.setVisibility(View.GONE);
                choose_radios.setVisibility(View.GONE);
                sep.setVisibility(View.GONE);
            } else {
                if (this.backSelected) {
                    radiob.setChecked(true);
                }
                else {
                    radiof.setChecked(true);
                }
            }

            final CheckBox keep_ratio = (CheckBox) view.findViewById(R.id.cam_keep_ratio);
            keep_ratio.setChecked(this.keepRatio);

            final RadioButton radio_res_h = (RadioButton) view.findViewById(R.id.radio_res_high);
            final RadioButton radio_res_l = (RadioButton) view.findViewById(R.id.radio_res_low);
            if (this.highResolution) {
                radio_res_h.setChecked(true);
            } else {
                radio_res_l.setChecked(true);
            }

            final RadioButton radio_cam_rot_none = (RadioButton) view.findViewById(R.id.radio_cam_rot_none);
            final RadioButton radio_cam_rot_plus90 = (RadioButton) view.findViewById(R.id.radio_cam_rot_plus90);
            final RadioButton radio_cam_rot_minus90 = (RadioButton) view.findViewById(R.id.radio_cam_rot_minus90);

            // Any rotation other than NONE or PLUS90, null included, falls through to the minus 90
            // button.
            if (this.rotation == CameraControl.CameraRotation.NONE) {
                radio_cam_rot_none.setChecked(true);
            } else if (this.rotation == CameraControl.CameraRotation.PLUS90) {
                radio_cam_rot_plus90.setChecked(true);
            } else {
                radio_cam_rot_minus90.setChecked(true);
            }

            if (this.timestampsOn) {
                radiots_on.setChecked(true);
            } else {
                radiots_off.setChecked(true);
            }

            final SeekBar seekbar = (SeekBar) view.findViewById(R.id.cam_seekbar_imageperiod);
            final EditText edit_fps = (EditText) view.findViewById(R.id.cam_edit_fps);

            // Raising values below 0.1 to 0.1 keeps the seek bar position computed below from
            // going negative.
            if (this.imagePeriod < 0.1f) {
                this.imagePeriod = 0.1f;
            }

            // Progress 0 to 100 spans periods 0.1 to 30.0, so 0.1 gives 0 and 30.0 gives 100. The
            // int cast truncates: 15.0 gives 49.83 and lands on 49. %.1f follows the default
            // locale and may write a comma, which the watcher and save handler turn back into a
            // dot.
            edit_fps.setText(String.format("%.1f", this.imagePeriod));
            seekbar.setProgress((int)(((this.imagePeriod - 0.1f) / 29.9f) * 100));

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags rewrite the text. setProgress calls from the text watcher
                    // arrive with fromUser false, so the two listeners don't feed each other in a
                    // loop. Example: progress 100 gives 0.1 + 29.9 = 30.0 and the text "30.0".
                    if (fromUser) {
                        float p = 0.1f + (29.9f * progress / 100f);
                        edit_fps.setText(String.format("%.1f", p));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            edit_fps.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Commas become dots so text written with a comma decimal still parses.
                    String s1 = s.toString().replace(",", ".");
                    float imagePeriod = 0.0f;
                    // Text that does not parse, such as an empty field, leaves the period at 0.0.
                    // The formula then gives -0.33, which the int cast truncates to progress 0.
                    try {
                        imagePeriod = Float.valueOf(s1);
                    } catch(NumberFormatException e) {}

                    seekbar.setProgress((int)(((imagePeriod - 0.1f) / 29.9f) * 100));
                }
            });

            TextView cancel = (TextView) view.findViewById(R.id.text_cancel);
            TextView save = (TextView) view.findViewById(R.id.text_save);
            if (this.listener != null) {
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Positions are fixed: name, back camera chosen, keep ratio, high
                        // resolution, rotation code, timestamps on, image period text. Booleans go
                        // out as "true" or "false" strings.
                        List<String> data = new ArrayList<>();
                        data.add(name.getText().toString());
                        data.add(radiob.isChecked() ? "true" : "false");
                        data.add(keep_ratio.isChecked() ? "true" : "false");
                        data.add(radio_res_h.isChecked() ? "true" : "false");
                        // Rotation is encoded as "1" for plus 90, "2" for minus 90 and "0"
                        // otherwise.
                        if (radio_cam_rot_plus90.isChecked()) {
                            data.add("1");
                        } else if (radio_cam_rot_minus90.isChecked()) {
                            data.add("2");
                        } else {
                            data.add("0");
                        }
                        data.add(radiots_on.isChecked() ? "true" : "false");
                        // The period is passed as typed, with only the comma replaced, so it can
                        // lie outside 0.1 to 30.0 or not be a number.
                        data.add(edit_fps.getText().toString().replace(",", "."));

                        // The callback receives the data before popView runs.
                        listener.onDialogResult(1, data);
                        activity.popView();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Code 2 marks cancel and carries null instead of a list.
                        listener.onDialogResult(2, null);
                        activity.popView();
                    }
                });
            }

            return view;
        } catch (Exception e) {
            Logger.error("ViewSettingsCamera", "problem occurred while setting up the camera settings view: " + e.getMessage());
        }

        return null;
    }
}
