/*
 * Builds the web server settings screen from the editwebserver layout. The screen is prefilled
 * with the port, whether an admin password is set, the HTTP/HTTPS choice and two audio checkboxes.
 * createView stores its arguments, wires the help buttons and makes row taps toggle the
 * checkboxes. It also records in passwordEdited whether the user touched or typed in the password
 * field. Save reports a five-string list to the DialogCallback and pops the view; cancel reports
 * code 2 with no data.
 */
package de.zalriza.android.fritzappcam.gui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class WebServerSettingsView {

    private FritzAppCam app = null;
    private DialogCallback listener = null;
    private String port = "";
    private String adminPassword = "";
    private boolean httpsEnabled = true;
    private boolean audioSupportEnabled = true;
    private boolean audioCodecEnabled = true;
    /**
     * This flag is set by the password field's touch and key listeners and decides whether save
     * sends the field text or null.
     */
    private boolean passwordEdited = false;

    /**
     * constructor of the class
     */
    public WebServerSettingsView(FritzAppCam appArg) {
        this.app = appArg;
    }
    /**
     * creates the view
     */
    public View createView(DialogCallback _listener, int port, String adminPassword,
                           boolean useHTTPS, boolean audioSupport, boolean codec) {
        // Any exception inside the try is logged as a warning and yields null. A null
        // adminPassword is one such case, because its length() call throws.
        View view = null;
        this.listener = _listener;
        // The int port becomes its decimal string for the text field, for example 8080 becomes
        // "8080".
        this.port = port + "";
        this.adminPassword = adminPassword;
        this.httpsEnabled = useHTTPS;
        this.audioSupportEnabled = audioSupport;
        this.audioCodecEnabled = codec;
        try {
            view = this.app.getLayoutInflater().inflate(R.layout.editwebserver, null);
            // set help buttons
            final Button helpSecurity = (Button) view.findViewById(R.id.button_ws_help_security);
            final Button helpAdminPass = (Button) view.findViewById(R.id.button_ws_help_password);
            final Button helpPorts = (Button) view.findViewById(R.id.button_ws_help_port);
            helpSecurity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.showHelp("access_security");
                }
            });
            helpAdminPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.showHelp("access_password");
                }
            });
            helpPorts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.showHelp("access_port");
                }
            });
            // line for admin password and port
            final EditText etPort = (EditText)view.findViewById(R.id.field_ws_port);
            final EditText etAdminPass = (EditText)view.findViewById(R.id.field_ws_admin_passwd);
            etPort.setText(this.port);
            // The stored password is never shown. When one exists, only three spaces appear in the
            // field; when it is empty, the field stays empty.
            if (this.adminPassword.length() > 0) {
                etAdminPass.setText("   ");
            }
            etAdminPass.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    // Any touch clears the field, including the three spaces, and marks it edited.
                    // Returning false lets the EditText still handle the touch for focus and the
                    // cursor.
                    etAdminPass.setText("");
                    passwordEdited = true;
                    return false;
                }
            });
            etAdminPass.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Key events also mark the field edited, which covers input that reaches the
                    // field without a touch.
                    passwordEdited = true;
                    return false;
                }
            });
            // line for HTTP/HTTPS selection
            final RadioButton radioHTTP = (RadioButton) view.findViewById(R.id.radio_http);
            final RadioButton radioHTTPS = (RadioButton) view.findViewById(R.id.radio_https);
            // Only the radio button matching httpsEnabled is checked here.
            if (this.httpsEnabled) {
                radioHTTPS.setChecked(true);
            } else {
                radioHTTP.setChecked(true);
            }
            // line for audio support
            final CheckBox audioCB = (CheckBox) view.findViewById(R.id.checkBox_ws_audio_support);
            audioCB.setChecked(this.audioSupportEnabled);
            // line for audio codec
            final CheckBox codecCB = (CheckBox) view.findViewById(R.id.checkBox_ws_audio_codec);
            codecCB.setChecked(this.audioCodecEnabled);
            // action handler for touching the audio support layout
            RelativeLayout layoutAudioSupport = (RelativeLayout) view.findViewById(R.id.layoutAudioSupport);
            // Tapping anywhere on the row flips the checkbox, the same as tapping the box itself.
            layoutAudioSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean state = audioCB.isChecked();
                    audioCB.setChecked(!state);
                }
            });
            // action handler for touching the audio codec layout
            RelativeLayout layoutAudioCodec = (RelativeLayout) view.findViewById(R.id.layoutAudioCodec);
            layoutAudioCodec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean state = codecCB.isChecked();
                        codecCB.setChecked(!state);
                    }
                });
            // last line: save and cancel buttons
            final TextView okButton = (TextView) view.findViewById(R.id.text_save);
            final TextView cancelButton = (TextView) view.findViewById(R.id.text_cancel);
            // Without a listener, save and cancel get no handlers and stay inert.
            if (this.listener != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The receiver depends on a fixed list order: the port text, then the
                        // password or null, then "true"/"false" for HTTPS, audio support and audio
                        // codec. The port is passed exactly as typed.
                        List<String> result = new ArrayList<>();
                        result.add(etPort.getText().toString());
                        // Null marks an untouched password, so the three spaces are never returned
                        // as a password. A field that was edited and then emptied returns an empty
                        // string.
                        if (passwordEdited) {
                            result.add(etAdminPass.getText().toString());
                        } else {
                            result.add(null);
                        }
                        result.add((radioHTTPS.isChecked() ? "true" : "false"));
                        result.add((audioCB.isChecked() ? "true" : "false"));
                        result.add((codecCB.isChecked() ? "true" : "false"));
                        // Code 1 means save and code 2 means cancel; the callback always runs
                        // before the view is popped.
                        listener.onDialogResult(1, result);
                        app.popView();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDialogResult(2, null);
                        app.popView();
                    }
                });
            }
        } catch (Exception e) {
            Logger.warning("ViewSettingsWebServer", "problem occurred while setting up the web server settings view: " + e.getMessage());
            return null;
        }

        return view;
    }
}
