package de.zalriza.android.fritzappcam.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import de.zalriza.fundamentals.logger.Logger;

/**
 * this allows to create a simple popup dialog quickly;
 */
public class PopupDialog
{
    private Activity activity = null;

    /**
     * Message gravity: left when true, centred otherwise.
     */
    private boolean leftAligned = true;

    /**
     * this will create a simple (and quick) popup dialog, e.g. to signalize an error to the user;
     *
     * @param activity the activity this dialog is created in;
     */
    public PopupDialog(Activity activity)
    {
        this.activity = activity;
    }

    private class PopupTask implements Runnable
    {
        String title = "";
        String message = "";
        String buttonText = "";
        long timeoutMillis = 0;
        DialogCallback callback = null;

        public PopupTask(DialogCallback callback, String title
                , String message, String buttonText, long timeoutMillis)
        {
            this.title = title;
            this.message = message;
            this.buttonText = buttonText;
            this.timeoutMillis = timeoutMillis;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            try
            {

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setMessage(message);

                // An empty button text means no button. With a button the dialog can only be
                // closed through it or by the timeout.
                if (buttonText.length() > 0)
                {
                    builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (callback != null)
                            {
                                // The button reports event 1 with null data.
                                callback.onDialogResult(1, null);
                            }
                        }
                    });
                    builder.setCancelable(false);
                }
                final AlertDialog dialog = builder.create();
                // A zero timeout means no auto-dismiss, so back key and outside taps are disabled
                // as well.
                if (timeoutMillis == 0)
                {
                    dialog.setCancelable(false);
                }

                if (title.length() > 0)
                {
                    dialog.setTitle(title);
                }

                dialog.show();
                // The message view exists only after show(). Looking it up earlier gives null.
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                if (textView != null)
                {
                    textView.setGravity(leftAligned ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
                }

                if (timeoutMillis > 0)
                {
                    // The handler is bound to the UI thread's looper, as this task runs there.
                    // Exceptions from the delayed dismiss are ignored.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                dialog.dismiss();
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                    }, timeoutMillis);
                }
            }
            catch (Exception e)
            {
                // Setup failures, such as null texts, are only logged.
                Logger.info("DialogPopup", e.getMessage());
            }
        }
    }

    /**
     * @param callback      a callback to get informed about the user input, if set to null no action will be taken in this sense;
     * @param title         the title text of the dialog, may be empty;
     * @param message       the message of the dialog (mandatory);
     * @param buttonText    the button text of the dialog;
     * @param timeoutMillis for values > 0 the dialog is dismissed automatically after this time;
     */
    public void showPopup(DialogCallback callback, String title
            , String message, String buttonText, long timeoutMillis)
    {
        this.activity.runOnUiThread(new PopupTask(callback, title
                , message, buttonText, timeoutMillis));
    }
}
