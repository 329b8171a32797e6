package de.zalriza.android.fritzappcam.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import de.zalriza.fundamentals.logger.Logger;

public class TwoButtonDialog
{
    // the activity where the two-button dialog is used
    private Activity activity = null;

    /**
     * the two-button dialog must have an activity to give it a context
     *
     * @param activity the caller activity
     */
    public TwoButtonDialog(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs on the UI thread. A dialog with a button is not cancelable, so only a button closes it;
     * one without buttons is cancelable, so the back key closes it.
     */
    private class TwoButtonTask implements Runnable
    {
        DialogCallback callback = null;

        String title = "";
        String message = "";
        String negativeText = "";
        String positiveText = "";

        public TwoButtonTask(DialogCallback callback, String title
                , String message, String negativeText, String positiveText)
        {
            this.callback = callback;
            this.title = title;
            this.message = message;
            this.negativeText = negativeText;
            this.positiveText = positiveText;
        }

        @Override
        public void run()
        {
            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setMessage(message);
                builder.setTitle(title);

                builder.setCancelable(callback == null || negativeText.length() + positiveText.length() == 0);

                // Without a callback no buttons are added at all.
                if (callback != null)
                {

                    // An empty text leaves that button out. Negative reports event 5 and positive
                    // event 6, both with null data.
                    if (negativeText.length() > 0)
                    {
                        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                callback.onDialogResult(5, null);
                            }
                        });
                    }

                    if (positiveText.length() > 0)
                    {
                        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                callback.onDialogResult(6, null);
                            }
                        });
                    }
                }
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            catch (Exception e)
            {
                Logger.info("DialogTwoButtons"
                        , "problem occurred while setting up the two-button dialog: "
                + e.getMessage());
            }
        }
    }

    /**
     * this method will show a simple dialog with up to two buttons;
     *
     * @param callback     the callback to be notified about the dialog result; @see {@link DialogCallback};
     * @param title        the dialog title text;
     * @param message      the message to be displayed in the dialog;
     * @param negativeText the button text of the negative button;
     * @param positiveText the button text of the positive button;
     */
    public void showTwoButtonDialog(DialogCallback callback, String title
            , String message, String negativeText, String positiveText)
    {
        // Posted to the UI thread, so callers on any thread can use it.
        this.activity.runOnUiThread(new TwoButtonTask(callback
                , title, message, negativeText, positiveText));
    }
}
