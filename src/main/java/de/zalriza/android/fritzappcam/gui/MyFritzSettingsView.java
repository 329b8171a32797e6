/*
 * Builds the MyFRITZ! settings screen from the editmyfritz layout. createView stores its arguments
 * in fields and builds a status text from the external address, the box name and the extra info.
 * It then wires the help, box-search, clipboard and save/cancel handlers. Save hands the sharing
 * checkbox state to the caller's DialogCallback and pops the view through the app, while cancel
 * reports without data. The box-search button asks for confirmation in a TwoButtonDialog before
 * telling the app to reset its search and clearing the shown status and link.
 */
package de.zalriza.android.fritzappcam.gui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class MyFritzSettingsView {

    private FritzAppCam app = null;

    private DialogCallback listener = null;

    /**
     * These are defaults only; createView overwrites all five from its arguments before any of
     * them is read.
     */
    private boolean sharingEnabled = true;
    private boolean searchEnabled = true;
    private String fboxName = "";
    private String externalUrl = "";
    private String extraInfo = "";

    /**
     * constructor of the class
     */
    public MyFritzSettingsView(FritzAppCam appArg) {
        this.app = appArg;
    }
    /**
     * creates the view
     */
    public View createView(DialogCallback _listener, boolean _sharingStatus, boolean _searchStatus,
                           String _fboxName, String _extUrl, String _extraInfo) {
        // Any exception inside the try is logged and makes the method return null instead of a
        // view. A null string argument is one such case, because its length() call throws.
        View view = null;
        this.listener = _listener;
        this.sharingEnabled = _sharingStatus;
        this.searchEnabled = _searchStatus;
        this.fboxName = _fboxName;
        this.externalUrl = _extUrl;
        this.extraInfo = _extraInfo;
        try {
            // The layout is inflated with no parent, so the caller decides where the returned view
            // is attached.
            view = this.app.getLayoutInflater().inflate(R.layout.editmyfritz, null);
            final Button help = (Button) view.findViewById(R.id.button_myfritz_help);
            help.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.showHelp("myfritz");
                }
            });
            final Button searchHelp = (Button) view.findViewById(R.id.button_myfritz_fbox_search_help);
            searchHelp.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.showHelp("myfritz_search");
                }
            });
            final CheckBox ckBox = (CheckBox) view.findViewById(R.id.checkbox_myfritz);
            ckBox.setChecked(this.sharingEnabled);
            final TextView statusText = (TextView) view.findViewById(R.id.text_status);
            final TextView linkText = (TextView) view.findViewById(R.id.editText_myfritz_link);
            final LinearLayout searchFBoxLayout = (LinearLayout) view.findViewById(R.id.layout_search_fbox);
            final LinearLayout statusLayout = (LinearLayout) view.findViewById(R.id.layout_status);
            // The link field starts hidden and is made visible further down only when an external
            // URL is present.
            linkText.setVisibility(View.GONE);
            // status text, filled below
            String resultText = "";
            // With search disabled the search button gets no handler, and both the search row and
            // the status row are hidden.
            if (this.searchEnabled) {
                Button searchFBoxButton = (Button) view.findViewById(R.id.button_search_fbox);
                searchFBoxButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        TwoButtonDialog dialog = new TwoButtonDialog(app);
                        dialog.showTwoButtonDialog(new DialogCallback() {
                                                       @Override
                                                       public void onDialogResult(int result, List<String> data) {
                                                           // Result 6 from the confirmation dialog leaves the
                                                           // search and the displayed texts untouched; any
                                                           // other result resets them.
                                                           if (result == 6) {
                                                               return;
                                                           }
                                                           // reset the fbox search
                                                           app.resetFboxSearch();
                                                           // The captured final text views are cleared in
                                                           // place, so the open screen shows the reset without
                                                           // being rebuilt.
                                                           statusText.setText("");
                                                           linkText.setText("");
                                                       }
                                                   }, app.getString(R.string.myfritz_registry),
                                app.getString(R.string.fbox_choose_notice),
                                app.getString(R.string.button_yes), app.getString(R.string.button_no));
                    }
                });
            } else {
                searchFBoxLayout.setVisibility(View.GONE);
                statusLayout.setVisibility(View.GONE);
            }
            // if no external address is known, sharing is deactivated
            if (this.externalUrl.length() == 0) {
                resultText += this.app.getString(R.string.myfritz_status_no_sharing);
            } else {
                resultText += this.app.getString(R.string.myfritz_opened);
            }
            // Sections are joined by blank lines. For example, with an empty URL, box name X and
            // empty extra info, the text is the no-sharing message, a blank line, then the connect
            // phrase, a space, the box string, a colon, a space and X.
            if (this.fboxName.length() > 0) {
                resultText += "\n\n" + this.app.getString(R.string.fbox_connect) + " " +
                        this.app.getString(R.string.fritzbox) + ": " + this.fboxName;
            }
            // The separator is added only when the extra info is non-empty, so an empty string
            // adds nothing to the text.
            resultText += (this.extraInfo.length() > 0 ? "\n\n" : "") + this.extraInfo;
            statusText.setText(resultText);
            // With a URL, the status text gains a trailing label line ending in a colon and is set
            // again. The URL itself goes into the separate link field below it, which becomes
            // long-clickable.
            if (this.externalUrl.length() > 0) {
                resultText += "\n\n" + this.app.getString(R.string.address_extern) + ":";
                statusText.setText(resultText);
                linkText.setVisibility(View.VISIBLE);
                linkText.setText(this.externalUrl);
                linkText.setLongClickable(true);
                linkText.setFocusable(true);
                linkText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                        // Returning false for an empty field leaves the long press unconsumed, so
                        // default handling still applies.
                        if (linkText.getText().length() == 0) {
                            return false;
                        }
                        String url = linkText.getText().toString();
                        ClipboardManager clipboard = (ClipboardManager)app.getApplicationContext().
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        // The URL is put on the system clipboard as plain text under a fixed
                        // label.
                        ClipData clip = ClipData.newPlainText("MyFRITZ!-URL", url);
                        clipboard.setPrimaryClip(clip);
                        PopupDialog dialog = new PopupDialog(app);
                        // The confirmation popup is shown for 2000 ms.
                        dialog.showPopup(null, "", app.getString(R.string.myfritz_url_copied), "", 2000L);

                        return true;
                    }
                });
            }
            final TextView okButton = (TextView) view.findViewById(R.id.text_save);
            final TextView cancelButton = (TextView) view.findViewById(R.id.text_cancel);
            // Without a listener, the save and cancel texts get no click handlers and do nothing.
            if (this.listener != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> result = new ArrayList<>();
                        result.add((ckBox.isChecked() ? "true" : "false"));    // whether the MyFRITZ! option is checked or not
                        // Save reports code 1 with a one-element list holding "true" or "false",
                        // while cancel reports code 2 with null. Both call the listener before
                        // popping the view.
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
            Logger.error("ViewSettingsMyFRITZ", "could not create myfritz settings view, reason: " + e.getMessage());
            return null;
        }

        return view;
    }
}
