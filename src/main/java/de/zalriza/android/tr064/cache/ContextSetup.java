package de.zalriza.android.tr064.cache;

import android.content.Context;

/**
 * Holds the application context that the TR-064 library was set up with; the first setup stays.
 */
public class ContextSetup {

	private static final ContextSetup instance = new ContextSetup();

	private Context context;

	private boolean caching;

	public static ContextSetup getInstance() {
		return instance;
	}

	public synchronized void setup(Context context, boolean caching) {
		if (this.context == null) {
			this.context = context.getApplicationContext();
			this.caching = caching;
		}
	}
}
