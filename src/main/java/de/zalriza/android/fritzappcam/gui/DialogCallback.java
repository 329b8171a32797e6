package de.zalriza.android.fritzappcam.gui;

import java.util.List;

/**
 * a simple generic dialog callback to return the dialog result;
 */
public interface DialogCallback
{
    /**
     * callback to check whether the dialog has produced a result;
     * the list of returned strings should be given with following meaning:
     * null ... no data expected to be returned
     * [...] ... contains the data to be processed
     *
     * @param eventType the kind of result, e.g. the pressed button or the chosen index;
     * @param data      an argument list of string that contain the resulting data of the dialog. this can be null if no data was included;
     */
    void onDialogResult(int eventType, List<String> data);
}
