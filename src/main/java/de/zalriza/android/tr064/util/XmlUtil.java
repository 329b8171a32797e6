package de.zalriza.android.tr064.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers. Element names are compared without regard to case, since routers write them in
 * varying case (UPnPError where the spec says upnperror).
 */
public class XmlUtil {

	/**
	 * Whether node is an element with that local name; a null namespace matches any namespace.
	 */
	public static boolean isElement(Node node, String namespace, String localName) {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
			return false;
		}
		String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
		return name.equalsIgnoreCase(localName) && (namespace == null || namespace.equals(node.getNamespaceURI()));
	}

	/**
	 * The trimmed text of a node, "" for null.
	 */
	public static String getText(Node node) {
		return node == null || node.getTextContent() == null ? "" : node.getTextContent().trim();
	}

	/**
	 * The text of the first element with that local name in any namespace, null if there is none.
	 */
	public static String findText(Document document, String localName) {
		NodeList nodes = document.getElementsByTagNameNS("*", localName);
		return nodes.getLength() > 0 ? getText(nodes.item(0)) : null;
	}

	/**
	 * Parses a namespace-aware document; a DOCTYPE is refused, so no external entity is read.
	 */
	public static Document parse(InputStream input) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(input);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("invalid XML: " + e.getMessage(), e);
		}
	}

	public static Document parse(String text) throws IOException {
		return parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Fetches and parses an XML document over HTTP.
	 */
	public static Document load(URI uri, int timeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		try (InputStream input = connection.getInputStream()) {
			return parse(input);
		} finally {
			connection.disconnect();
		}
	}
}
