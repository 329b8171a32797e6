package de.zalriza.fundamentals.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import de.zalriza.fundamentals.logger.Logger;

/**
 * Stands in for the tracking service, which is not rebuilt: events and screens are only logged
 * through Logger, unless the user opted out. The opt-out is kept in SharedPreferences.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final String KEY_OPTED_OUT = "opted_out";

    private static SharedPreferences preferences;

    private Analytics() {
    }

    public static void init(Context context, String trackingId, boolean dryRun) {
        preferences = context.getApplicationContext().getSharedPreferences("analytics", Context.MODE_PRIVATE);
        Logger.debug(TAG, "tracking id " + trackingId + (dryRun ? ", dry run" : ""));
    }

    public static void trackEvent(String category, String action) {
        trackLabeledEvent(category, action, null);
    }

    public static void trackLabeledEvent(String category, String action, String label) {
        if (!isOptedOut()) {
            Logger.info(TAG, "event " + category + " / " + action + (label != null ? " / " + label : ""));
        }
    }

    public static void trackScreen(String name) {
        if (!isOptedOut()) {
            Logger.info(TAG, "screen " + name);
        }
    }

    /**
     * Before init nothing is stored, so the user counts as not opted out.
     */
    public static boolean isOptedOut() {
        return preferences != null && preferences.getBoolean(KEY_OPTED_OUT, false);
    }

    public static void setOptedOut(boolean optedOut) {
        if (preferences != null) {
            preferences.edit().putBoolean(KEY_OPTED_OUT, optedOut).apply();
        }
    }
}
