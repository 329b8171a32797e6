/*
 * Reads a device's XML description with a namespace-aware SAX parser, takes the UDN the handler
 * finds for the device's URN and stores it on the device. The staging listener is then told
 * whether this worked. The description is fetched through a cache built for this run only. Both
 * the source and the cache are closed in finally whatever the outcome.
 */
package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;
import de.zalriza.android.tr064.cache.DescriptionCache;
import de.zalriza.android.tr064.cache.DescriptionCacheBuilder;
import de.zalriza.android.tr064.discovery.UpnpDevice;
import de.zalriza.android.tr064.xml.DescriptionSource;
import de.zalriza.android.tr064.xml.UdnHandler;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class UpnpStagingTask extends StagingTask {

	private static final LogTag logTag = LogTag.BoxFinder;

	private UpnpDevice device;

	public UpnpStagingTask(SearchSettings settings, UpnpDevice device, StagingListener listener) {
		super(settings, listener);

		if (device == null) {
			throw new IllegalArgumentException("Argument device must not be null");
		}

		this.device = device;
	}

	@Override
	public void run() {
		DescriptionCache cache = null;
		DescriptionSource source = null;

		try {
			// parse the XML description of the device to get its UDN

			cache = new DescriptionCacheBuilder().build();

			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();

			// device descriptions come from the network, don't resolve external entities
			try {
				// A parser that rejects either feature throws, and the empty catch lets parsing go
				// on with that parser's defaults.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// feature not supported by this parser
			}

			UdnHandler udnHandler = new UdnHandler(this.device.getUrn());
			reader.setContentHandler(udnHandler);

			source = new DescriptionSource(cache, this.device.getLocation().toURI(), this.settings.getTimeout());
			reader.parse(source);

			this.device.updateUdn(udnHandler.getUdn());

			// and notify on success
			this.notifyResult(true);

		} catch (Exception e) {
			// Errors from parser setup, URI conversion, fetching or parsing all report false.
			Tr064Log.warn(logTag, "staging UPnP device: no description with " + this.device.getLocation(), e);
			this.notifyResult(false);

		} finally {
			if (source != null) {
				source.close();
			}
			// The source was built on this cache, so the source is closed first.
			if (cache != null) {
				cache.release();
			}
		}
	}
}
