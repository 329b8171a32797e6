/*
 * Lists log lines and scrolls to the newest one. The lines are read from a file passed in the
 * launching intent, or taken from the logger's in-memory entries when no file is given. onCreate
 * sets the layout before populating, because the list view is looked up from it. It then
 * configures the action bar, whose home button closes the screen.
 */
package de.zalriza.fundamentals.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.zalriza.android.fritzappcam.R;
import de.zalriza.fundamentals.logger.Logger;

import java.io.File;

public class LogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_activity);
        populateLog();
        setupActionBar();
    }

    private void populateLog() {
        ListView logList = (ListView) findViewById(R.id.log_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.log_list_entry);

        File logFile = null;
        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            // The extra is optional; with no extras, or no file under this key, the in-memory
            // entries are shown instead.
            logFile = (File) extras.get("de.zalriza.fundamentals.EXTRA_FILE");
        }
        if( logFile != null ) {
            for(String logEntry : Logger.readLogFile(logFile)) {
                adapter.add(logEntry);
            }
        }
        else {
            for(String logEntry : Logger.getLogEntries()) {
                adapter.add(logEntry);
            }
        }
        logList.setAdapter(adapter);
        // Selects the last entry so the list opens at its end, e.g. 40 entries select position 39;
        // an empty list gives -1.
        logList.setSelection(adapter.getCount() -1);
    }

    private void setupActionBar() {
        // getActionBar only exists from Honeycomb on, so older devices skip this setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.actionbar_title_feedback);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



}
