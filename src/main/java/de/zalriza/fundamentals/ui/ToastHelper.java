package de.zalriza.fundamentals.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.zalriza.fundamentals.utils.ContextProvider;

/**
 * Shows long toasts from any thread, with the context from ContextProvider.
 */
public final class ToastHelper {
    private ToastHelper() {
    }

    public static void show(int resId) {
        showFormatted(resId, (Object[]) null);
    }

    /**
     * With null args the string is shown as it is, without formatting.
     */
    public static void showFormatted(final int resId, final Object... args) {
        final Context context = ContextProvider.getContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String text = args == null ? context.getString(resId) : context.getString(resId, args);
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
