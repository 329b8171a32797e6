/*
 * Supplies fixed search settings: one default host, the default search protocol, staging switched
 * on and a 4000 ms timeout. BoxSearch uses these when setSettings receives null.
 */
package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.SearchProtocol;

public class DefaultSearchSettings implements SearchSettings {

	private static final String[] defaultHosts = new String[] { "router.example" };

	public static DefaultSearchSettings create() {
		return new DefaultSearchSettings();
	}

	protected DefaultSearchSettings() {}

	@Override
	public String[] getHosts() {
		return defaultHosts;
	}

	@Override
	public SearchProtocol getSearchProtocol() {
		return SearchProtocol.DEFAULT;
	}

	@Override
	public boolean isStagingEnabled() {
		return true;
	}

	@Override
	public int getTimeout() {
		return 4000;
	}
}
