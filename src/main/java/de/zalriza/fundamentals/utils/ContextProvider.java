package de.zalriza.fundamentals.utils;

import android.content.Context;

/**
 * Holds the application context for helpers that are called without one.
 */
public final class ContextProvider {
    private static Context context;

    private ContextProvider() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
