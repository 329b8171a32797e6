package de.zalriza.android.tr064;

import de.zalriza.android.tr064.soap.ConnectionConfig;
import de.zalriza.android.tr064.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of connection configurations: open hands out the id that the actions are built with,
 * close releases it.
 */
public class Tr064Session {

	private static final Map<Integer, ConnectionConfig> configs = new HashMap<Integer, ConnectionConfig>();

	private static int lastId = 0;

	/**
	 * Throws IllegalArgumentException for a configuration without a host.
	 */
	public static synchronized int open(ConnectionConfig config) {
		if (config == null || StringUtil.isEmpty(config.getHost())) {
			throw new IllegalArgumentException("no router host");
		}
		configs.put(++lastId, config);
		return lastId;
	}

	public static synchronized void close(int id) {
		configs.remove(id);
	}

	/**
	 * Null when the id is not open.
	 */
	public static synchronized ConnectionConfig get(int id) {
		return configs.get(id);
	}
}
