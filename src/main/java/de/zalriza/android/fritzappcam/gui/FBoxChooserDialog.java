/*
 * Lets the user pick one box from a list in a modal radio-button dialog and reports the pick
 * through a DialogCallback. showChooser posts a ChooserTask to the activity's UI thread, which
 * builds the dialog, adds one radio button per box and marks the box whose IP address matches the
 * device's gateway as suggested. Each button's id is its index in the list, so a checked id maps
 * straight to the box identifier stored at the same index. Cancel reports -1 with null data; a
 * pick reports the index with a one-element list and closes the dialog.
 */
package de.zalriza.android.fritzappcam.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.android.fritzappcam.service.com.FBoxInfoSerialization;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class FBoxChooserDialog
{
    // the activity where the chooser dialog is used
    private Activity activity = null;

    /**
     * the chooser dialog must have an activity to give it a context
     *
     * @param activity the caller activity
     */
    public FBoxChooserDialog(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Runnable that builds and shows the chooser; it must run on the UI thread, which is why
     * showChooser posts it with runOnUiThread instead of calling it directly.
     */
    class ChooserTask implements Runnable
    {
        DialogCallback callback = null;
        List<FBoxInfoSerialization> serializations = null;

        public ChooserTask(DialogCallback callback, List<FBoxInfoSerialization> serializations)
        {
            this.serializations = serializations;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            try
            {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                LayoutInflater inflater = activity.getLayoutInflater();
                final View chooserView = inflater.inflate(R.layout.chooserdialog, null);

                builder.setTitle(activity.getString(R.string.fbox_choose));
                builder.setIcon(R.drawable.ic_dialog_menu_generic);
                builder.setView(chooserView);
                // The back key and outside taps cannot close the dialog, so it ends only through
                // Cancel or a choice.
                builder.setCancelable(false);
                builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (callback != null)
                        {
                            // -1 with null data marks cancellation; a chosen box reports an index
                            // of 0 or more.
                            callback.onDialogResult(-1, null);
                        }
                    }
                });
                final AlertDialog dialog = builder.create();
                final RadioGroup radioGroup = (RadioGroup) chooserView.findViewById(R.id.radioGroup);
                RadioGroup.LayoutParams radioOptions = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                radioOptions.setMargins(0, 10, 0, 10);

                // check gateway address;
                String gateway = Utilities.getGatewayAddress(activity.getApplicationContext());

                int radioID = 0;
                final List<String> values = new ArrayList<>();
                // Ids start at 0 and rise by one per box, so with three boxes the buttons get ids
                // 0, 1 and 2 and values holds their identifiers at the same indices.
                for (FBoxInfoSerialization next : serializations)
                {
                    RadioButton radioButton = new RadioButton(activity);
                    radioButton.setId(radioID);

                    // The comparison ignores case; only the label changes, the stored identifier
                    // is the same either way.
                    if (gateway.equalsIgnoreCase(next.getIpAddress()))
                    {
                        radioButton.setText(next.getName()
                                + " " + activity.getString(R.string.fbox_choose_suggest));
                    }
                    else
                    {
                        radioButton.setText(next.getName());
                    }

                    radioGroup.addView(radioButton, radioOptions);
                    values.add(next.getIdentifier());
                    ++radioID;
                }

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int id)
                    {
                        int radioButtonID = radioGroup.getCheckedRadioButtonId();
                        List<String> data = new ArrayList<>();
                        // A negative id means no button is checked; the callback gets that id and
                        // an empty list, and the dialog stays open.
                        if (radioButtonID < 0)
                        {
                            if (callback != null)
                            {
                                callback.onDialogResult(radioButtonID, data);
                            }
                        }
                        else
                        {
                            // The checked id is used directly as a list index, which holds only
                            // because of the ids assigned in the loop above.
                            data.add(values.get(radioButtonID));

                            if (callback != null)
                            {
                                callback.onDialogResult(radioButtonID, data);
                            }
                            // Checking a radio button does not close an AlertDialog by itself, so
                            // it is dismissed here after reporting.
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
            catch (Exception e)
            {
                // A failure while building the dialog is only logged, so the callback is not
                // called at all in that case.
                Logger.info("DialogFBoxChooser", "could not setup fritzbox choosing dialog" +
                        ", reason: " + e.getMessage());
            }
        }
    }

    /**
     * @param callback          the callback to be notified about the chooser dialog result; @see {@link DialogCallback};
     * @param boxSerializations the boxes to choose from;
     */
    public void showChooser(DialogCallback callback, List<FBoxInfoSerialization> boxSerializations)
    {
        // Without a callback nothing is shown, since the user's choice could not be delivered.
        if (callback == null)
        {
            Logger.info("DialogFBoxChooser"
                    , "callback not set!");
        }
        else
        {
            this.activity.runOnUiThread(new ChooserTask(callback, boxSerializations));
        }
    }
}
