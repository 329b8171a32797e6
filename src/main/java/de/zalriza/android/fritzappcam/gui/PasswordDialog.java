package de.zalriza.android.fritzappcam.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.zalriza.android.fritzappcam.R;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class PasswordDialog
{
    // the activity where the password dialog is used
    private Activity activity = null;

    /**
     * the password dialog must have an activity to give it a context
     *
     * @param activity the caller activity
     */
    public PasswordDialog(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs on the UI thread and shows a dialog for user name and password, non-cancelable unless
     * it has no buttons.
     */
    private class PasswordTask implements Runnable
    {
        DialogCallback callback = null;
        String title = "";
        boolean hideUsername = false;

        public PasswordTask(DialogCallback callback, boolean hideUsername
                , String title)
        {
            this.callback = callback;
            this.hideUsername = hideUsername;
            this.title = title;
        }

        @Override
        public void run()
        {
            try
            {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                LayoutInflater inflater = activity.getLayoutInflater();
                final View passDialogView = inflater.inflate(R.layout.editpassword, null);

                builder.setTitle(title);
                builder.setView(passDialogView);
                builder.setCancelable(callback == null);

                // Only the label and field are hidden. The OK handler still reads the user name
                // field, so the data always holds two entries.
                if (hideUsername)
                {
                    TextView user_label = (TextView) passDialogView.findViewById(R.id.user_label);
                    user_label.setVisibility(View.GONE);
                    EditText user_edit = (EditText) passDialogView.findViewById(R.id.edit_username);
                    user_edit.setVisibility(View.GONE);
                }

                // prepare dialog callback buttons;
                if (callback != null)
                {
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            EditText userNameEdit = (EditText) passDialogView
                                    .findViewById(R.id.edit_username);
                            EditText passwordEdit = (EditText) passDialogView
                                    .findViewById(R.id.edit_passwd);
                            // OK reports event 1 with [username, password], and the user name may
                            // be empty. Only the password field is checked for null.
                            if (passwordEdit == null)
                            {
                                Logger.info("DialogPassword",
                                        "Internal Error Occurred!");
                            }
                            else
                            {
                                List<String> data = new ArrayList<>();
                                data.add(userNameEdit.getText().toString());
                                data.add(passwordEdit.getText().toString());
                                callback.onDialogResult(1, data);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel reports event 2 with null data.
                            callback.onDialogResult(2, null);
                        }
                    });
                }

                // display dialog now;
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
            catch (Exception e)
            {
                // Setup failures are only logged, and the callback is not called.
                Logger.error("DialogPassword", "could not "
                        + "setup fritzbox password dialog, reason: " + e.getMessage());
            }
        }
    }

    /**
     * this method will show a dialog to enter the user name and the password;
     *
     * @param callback     the callback to be notified about the user password dialog result; @see {@link DialogCallback};
     * @param hideUsername if the username may be hidden;
     * @param title        the dialog title text;
     */
    public void showPasswordDialog(DialogCallback callback, boolean hideUsername
            , String title)
    {
        // Posted to the UI thread. The callback may be null, in which case no buttons are added and
        // the back key closes the dialog.
        this.activity.runOnUiThread(new PasswordTask(callback, hideUsername, title));
    }
}
