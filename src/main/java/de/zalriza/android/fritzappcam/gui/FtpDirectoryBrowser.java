/*
 * Lets the user walk the directory tree of an FTP server and pick a folder. browse clears the
 * entry list and starts an FTP listing of the current path; each directory found is added to
 * entries, and when the listing succeeds showDirectory posts a UI-thread list dialog of those
 * entries. Tapping an entry computes the next path and calls browse again, so each level is a new
 * listing and a new dialog, while OK and Cancel hand the current path to the BrowserCallback. The
 * fields path, entries and callback are shared by all these steps and rewritten on every round.
 */
package de.zalriza.android.fritzappcam.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.fundamentals.analytics.Analytics;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FtpDirectoryBrowser
{
    // the activity to be used for the browser dialog
    private Activity activity = null;

    /**
     * Filled by onDirectory during a listing and cleared at the start of every browse.
     */
    private List<String> entries = new ArrayList<>();
    /**
     * Kept across rounds so that each re-browse started from a list tap reports to the same
     * receiver.
     */
    private BrowserCallback callback = null;

    private String host = "";
    private String path = "";
    private String user = "";
    private String password = "";

    public interface BrowserCallback
    {
        /**
         * callback to check whether the browser has finished its results;
         *
         * @param ok   whether the user has chosen ok (true) or not (false);
         * @param path the currently selected directory path;
         */
        void onResult(boolean ok, String path);
    }

    public FtpDirectoryBrowser(Activity activity, String host, String user, String password, String path)
    {
        this.activity = activity;
        this.host = host;
        this.path = path;
        this.user = user;
        this.password = password;
    }

    private void showDirectory(final String newPath)
    {
        // The runnable below reads and may rewrite this field, not the parameter.
        this.path = newPath;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                // Sorting happens before ".." is inserted, so the parent entry stays first.
                Collections.sort(entries);

                // A leading slash is added here, e.g. an empty path becomes "/" and "cam" becomes
                // "/cam".
                if (!path.startsWith("/"))
                {
                    path = "/" + path;
                }

                // Only the root "/" has length 1, so every other directory gets a parent entry.
                if (path.length() > 1)
                {
                    entries.add(0, "..");
                }

                try
                {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    builder.setTitle(path);
                    builder.setCancelable(true);

                    // The array is copied after the parent entry is added, so the tapped index
                    // 'which' matches the same position in entries.
                    CharSequence[] entriesArray = new CharSequence[entries.size()];
                    entries.toArray(entriesArray);

                    builder.setItems(entriesArray, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String selected = entries.get(which);
                            String toBrowse;
                            if ("..".equalsIgnoreCase(selected))
                            {
                                // Going up cuts at the last slash: "/cam/img" becomes "/cam"; for
                                // "/cam" the slash is at 0, giving an empty path that is turned
                                // into "/" on the next display.
                                int lastSep = path.lastIndexOf("/");
                                if (lastSep > 0)
                                {
                                    toBrowse = path.substring(0, lastSep);
                                }
                                else
                                {
                                    toBrowse = "";
                                }
                            }
                            else
                            {
                                // No extra slash is added at the root: "img" under "/" gives
                                // "/img", under "/cam" gives "/cam/img".
                                toBrowse = path + ((path.length() > 1) ? "/" : "") + selected;
                            }
                            path = toBrowse;
                            // Starts a fresh listing of the new path; the result is a new dialog,
                            // not an update of this one.
                            browse(callback);
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (callback != null)
                            {
                                callback.onResult(false, path);
                            }
                        }
                    });
                    builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (callback != null)
                            {
                                callback.onResult(true, path);
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                catch (Exception e)
                {
                    // On failure the dialog is not shown and the callback is not told.
                    Logger.error("DialogFTPDirectoryBrowser", "could not create ftp browser dialog" +
                            ", reason: " + e.getMessage());
                }
            }
        });
    }

    /**
     * @param callback the callback to be notified about the browser result; @see {@link BrowserCallback};
     */
    public void browse(BrowserCallback callback)
    {
        this.callback = callback;
        // Entries from the previous directory are dropped before the new listing fills the list.
        entries.clear();
        Utilities.ftpListing(host, user, password, path, new Utilities.FtpResultsCallback()
        {
            @Override
            public void onResult(final boolean ok, Utilities.FtpResultsCallback.FtpStatus status, String statusMessage)
            {
                // Without an activity no dialog or popup can be shown, so the result is dropped
                // and the callback is not called.
                if (activity == null)
                {
                    return;
                }
                if (!ok)
                {
                    String statusName = status.name();
                    if (FtpDirectoryBrowser.this.callback != null)
                    {
                        // The failure is reported with the current path, the one whose listing
                        // failed.
                        FtpDirectoryBrowser.this.callback.onResult(false, path);
                    }
                    Analytics.trackEvent(activity.getString(R.string.category_error),
                            activity.getString(R.string.action_error_no_fritznas));
                    // Popup with no callback, shown for 5000 ms and then dismissed automatically;
                    // the FTP status name is appended in parentheses.
                    new PopupDialog(activity).showPopup(null
                            , activity.getString(R.string.notice)
                            , activity.getString(R.string.trigger_action_ftp_could_not_connect) + "\n(" + statusName + ")"
                            , activity.getString(R.string.button_ok), 5000L);
                }
                else
                {
                    showDirectory(path);
                }
            }

            @Override
            public void onDirectory(String name, Calendar date)
            {
                entries.add(name);
            }
        });
    }
}
