package de.zalriza.android.tr064;

import de.zalriza.android.tr064.util.XmlUtil;

import java.io.IOException;
import java.net.URI;

import org.w3c.dom.Document;

/**
 * A router's name and firmware version from http://<host>/jason_boxinfo.xml.
 */
public class JasonBoxinfo implements Cloneable {

	private String name = "";

	/**
	 * e.g. "154.07.29": hardware, then major and minor version.
	 */
	private String firmware = "";

	public static JasonBoxinfo load(String host, int timeout) throws IOException {
		Document document = XmlUtil.load(URI.create("http://" + host + "/jason_boxinfo.xml"), timeout);
		JasonBoxinfo info = new JasonBoxinfo();
		info.firmware = XmlUtil.findText(document, "Version");
		if (info.firmware == null) {
			throw new IOException("no box information at " + host);
		}
		String name = XmlUtil.findText(document, "Name");
		info.name = name == null ? "" : name;
		return info;
	}

	public String getFirmware() {
		return firmware;
	}

	/**
	 * Compares the firmware's major and minor version with the given ones: below zero when the
	 * firmware is older. A version that does not parse throws.
	 */
	public int compareVersion(int major, int minor) {
		String[] parts = firmware.split("[.-]");
		int firmwareMajor = Integer.parseInt(parts[1]);
		int firmwareMinor = Integer.parseInt(parts[2]);
		return firmwareMajor != major ? Integer.compare(firmwareMajor, major) : Integer.compare(firmwareMinor, minor);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return name + " " + firmware;
	}
}
