package de.zalriza.android.tr064.security;

/**
 * Whether the router's certificate is pinned.
 */
public interface SecurityPolicy {

	boolean isCheckEnabled();
}
