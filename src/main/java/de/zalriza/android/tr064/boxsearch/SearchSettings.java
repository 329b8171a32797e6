package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.SearchProtocol;

public interface SearchSettings {

	/**
	 * Get default hosts to contact.
	 *
	 * @return array of hosts; this SHOULD NOT be null (i.e.
	 *         implementations should create an empty array or check for null
	 *         and return an empty or default array)
	 */
	public String[] getHosts();

	/**
	 * Get protocols we want to use for search.
	 *
	 * @return SearchProtocol
	 */
	public SearchProtocol getSearchProtocol();

	/**
	 * When false, BoxSearch skips box staging entirely and sends no box events.
	 */
	public boolean isStagingEnabled();

	/**
	 * Get wanted timeout.
	 *
	 * @return timeout in milliseconds
	 */
	public int getTimeout();
}
