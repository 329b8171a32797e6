/*
 * Stand-in for the home router that the app's TR-064 link talks to. On its host it answers the
 * SSDP search on UDP 1900; serves /jason_boxinfo.xml, the TR-064 description /tr64desc.xml and the
 * unauthenticated actions (GetSecurityPort, X_AVM-DE_GetAnonymousLogin) over HTTP on port 80, and
 * every other action over HTTPS on SECURITY_PORT with HTTP digest authentication (HTTP 401 for a
 * wrong password) and a fixed self-signed certificate (default.p12 or other.p12 beside this file).
 * The remote-access services and the port mappings are kept in memory. main() runs it alone.
 */
package de.zalriza.stubs.router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Router {

	public static final int SECURITY_PORT = 49443;

	/** Only handed out as the router's internet address, never contacted. */
	public static final String WAN_ADDRESS = "203.0.113.7";

	public static final String DYNDNS_NAME = "home.dyndns.example";

	private static final String DEVICE_TYPE = "urn:dslforum-org:device:InternetGatewayDevice:1";

	private static final String REALM = "TR-064 stand-in";

	/** Control URL and service type of each service the description lists. */
	private static final String[][] SERVICES = {
		{ "/upnp/control/deviceinfo", "urn:dslforum-org:service:DeviceInfo:1" },
		{ "/upnp/control/lanconfigsecurity", "urn:dslforum-org:service:LANConfigSecurity:1" },
		{ "/upnp/control/wlanconfig1", "urn:dslforum-org:service:WLANConfiguration:1" },
		{ "/upnp/control/wanpppconn1", "urn:dslforum-org:service:WANPPPConnection:1" },
		{ "/upnp/control/wanipconnection1", "urn:dslforum-org:service:WANIPConnection:1" },
		{ "/upnp/control/x_myfritz", "urn:dslforum-org:service:X_AVM-DE_MyFritz:1" },
		{ "/upnp/control/x_contact", "urn:dslforum-org:service:X_AVM-DE_OnTel:1" },
	};

	/** GetServiceByIndex answers these from what SetServiceByIndex stored under the second name. */
	private static final String[][] SERVICE_FIELDS = {
		{ "NewEnabled", "NewEnabled" }, { "NewName", "NewName" }, { "NewScheme", "NewScheme" },
		{ "NewPort", "NewPort" }, { "NewURLPath", "NewURLPath" }, { "NewType", "NewType" },
		{ "NewIPv4Addresses", "NewIPv4Address" }, { "NewIPv6Addresses", "NewIPv6Address" },
		{ "NewIPv6InterfaceIDs", "NewIPv6InterfaceID" }, { "NewMACAddress", "NewMACAddress" },
		{ "NewHostName", "NewHostName" }, { "NewDynDnsLabel", "NewDynDnsLabel" },
	};

	private final String host;
	private final String password;
	private final String certificate;
	private final String udn;
	private final String name;
	private final List<Map<String, String>> services = new ArrayList<>();
	private final List<Map<String, String>> portMappings = new ArrayList<>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private boolean remoteAccessEnabled = true;
	private boolean remoteAccessRegistered = true;
	private final SecureRandom random = new SecureRandom();
	private ExecutorService executor;
	private HttpServer http;
	private HttpsServer https;
	private DatagramSocket ssdp;

	/**
	 * certificate: "default" or "other".
	 */
	public Router(String host, String password, String certificate) {
		this.host = host;
		this.password = password;
		this.certificate = certificate;
		this.udn = "uuid:" + UUID.nameUUIDFromBytes(host.getBytes(StandardCharsets.UTF_8));
		this.name = "Router " + host;
	}

	public String getName() {
		return name;
	}

	public String getUdn() {
		return udn;
	}

	/** The stored remote-access services in index order, each by its SetServiceByIndex arguments. */
	public synchronized List<Map<String, String>> getServices() {
		return new ArrayList<>(services);
	}

	/** The router's own remote access: switched on or off, registered or not. */
	public synchronized void setRemoteAccess(boolean enabled, boolean registered) {
		remoteAccessEnabled = enabled;
		remoteAccessRegistered = registered;
	}

	public synchronized void addPortMapping(int externalPort, String internalClient, String description) {
		Map<String, String> mapping = new LinkedHashMap<>();
		mapping.put("NewRemoteHost", "");
		mapping.put("NewExternalPort", Integer.toString(externalPort));
		mapping.put("NewProtocol", "TCP");
		mapping.put("NewInternalPort", Integer.toString(externalPort));
		mapping.put("NewInternalClient", internalClient);
		mapping.put("NewEnabled", "1");
		mapping.put("NewPortMappingDescription", description);
		mapping.put("NewLeaseDuration", "0");
		portMappings.add(mapping);
	}

	public void start() throws IOException, GeneralSecurityException {
		executor = Executors.newCachedThreadPool();
		http = HttpServer.create(new InetSocketAddress(host, 80), 0);
		http.createContext("/", exchange -> serve(exchange, false));
		http.setExecutor(executor);
		https = HttpsServer.create(new InetSocketAddress(host, SECURITY_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", exchange -> serve(exchange, true));
		https.setExecutor(executor);
		ssdp = new DatagramSocket(new InetSocketAddress(host, 1900));
		http.start();
		https.start();
		executor.execute(this::answerSearches);
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
	}

	private SSLContext sslContext() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream("stubs/de/zalriza/stubs/router/" + certificate + ".p12")) {
			keyStore.load(input, "router".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "router".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		Pattern searchTarget = Pattern.compile("(?im)^ST:\\s*(\\S+)");
		while (!ssdp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				ssdp.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
				Matcher target = searchTarget.matcher(request);
				// This stub answers at once and only for its own device type or ssdp:all, with a
				// single answer. A UPnP device waits a random time of up to the search's MX
				// seconds, also answers upnp:rootdevice, and for ssdp:all sends one answer for
				// each of its devices, services and UUIDs.
				if (request.startsWith("M-SEARCH") && target.find() && (DEVICE_TYPE.equals(target.group(1)) || "ssdp:all".equals(target.group(1)))) {
					byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + host + ":80/tr64desc.xml\r\n"
							+ "SERVER: Linux UPnP/1.0 Stand-in Router 1.0\r\nST: " + DEVICE_TYPE + "\r\nUSN: " + udn + "::" + DEVICE_TYPE + "\r\n\r\n")
							.getBytes(StandardCharsets.US_ASCII);
					ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(HttpExchange exchange, boolean secure) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!secure && path.equals("/jason_boxinfo.xml")) {
				reply(exchange, 200, "<BoxInfo><Name>" + name + "</Name><Version>100.07.50</Version></BoxInfo>");
			} else if (!secure && path.equals("/tr64desc.xml")) {
				reply(exchange, 200, description());
			} else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/upnp/control/")) {
				soap(exchange, path, secure);
			} else {
				reply(exchange, 404, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "");
		} finally {
			exchange.close();
		}
	}

	/**
	 * Every service is listed under the root device, with only a type and a control URL. A UPnP
	 * description also gives each service a serviceId, SCPDURL and eventSubURL. TR-064 places the
	 * WAN connection services in embedded WANDevice and WANConnectionDevice entries.
	 */
	private String description() {
		StringBuilder list = new StringBuilder();
		for (String[] service : SERVICES) {
			list.append("<service><serviceType>").append(service[1]).append("</serviceType><controlURL>").append(service[0]).append("</controlURL></service>");
		}
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:dslforum-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + name + "</friendlyName><modelName>Stand-in Router</modelName>"
				+ "<UDN>" + udn + "</UDN><serviceList>" + list + "</serviceList></device></root>";
	}

	private void soap(HttpExchange exchange, String path, boolean secure) throws Exception {
		String serviceType = null;
		for (String[] service : SERVICES) {
			if (service[0].equals(path)) {
				serviceType = service[1];
			}
		}
		String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
		String actionName = soapAction.substring(soapAction.indexOf('#') + 1);
		boolean open = actionName.equals("GetSecurityPort") || actionName.equals("X_AVM-DE_GetAnonymousLogin");
		if (!open && !secure) {
			fault(exchange, 606, "Action Not Authorized");
		} else if (!open && !authorized(exchange)) {
			String nonce = Long.toHexString(random.nextLong());
			nonces.add(nonce);
			exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5, qop=\"auth\"");
			reply(exchange, 401, "");
		} else if (serviceType == null) {
			fault(exchange, 401, "Invalid Action");
		} else {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
			Map<String, String> arguments = new HashMap<>();
			for (Element argument = firstElement(firstElement(body.getFirstChild()).getFirstChild()); argument != null; argument = firstElement(argument.getNextSibling())) {
				arguments.put(argument.getLocalName(), argument.getTextContent());
			}
			Map<String, String> result;
			try {
				result = answer(path, actionName, arguments);
			} catch (Fault f) {
				fault(exchange, f.code, f.getMessage());
				return;
			}
			StringBuilder values = new StringBuilder();
			for (Map.Entry<String, String> value : result.entrySet()) {
				values.append('<').append(value.getKey()).append('>').append(escape(value.getValue())).append("</").append(value.getKey()).append('>');
			}
			reply(exchange, 200, envelope("<u:" + actionName + "Response xmlns:u=\"" + serviceType + "\">" + values + "</u:" + actionName + "Response>"));
		}
	}

	private synchronized Map<String, String> answer(String path, String action, Map<String, String> arguments) throws Fault {
		Map<String, String> result = new LinkedHashMap<>();
		String service = path.substring("/upnp/control/".length());
		boolean wan = service.equals("wanpppconn1") || service.equals("wanipconnection1");
		// GetSecurityPort and X_AVM-DE_GetAnonymousLogin are answered at any of the control URLs
		// in SERVICES, whereas in TR-064 GetSecurityPort is an action of the DeviceInfo service.
		if (action.equals("GetSecurityPort")) {
			result.put("NewSecurityPort", Integer.toString(SECURITY_PORT));
		} else if (action.equals("X_AVM-DE_GetAnonymousLogin")) {
			result.put("NewX_AVM-DE_AnonymousLoginEnabled", "0");
		} else if (action.equals("GetPhonebookList")) {
			result.put("NewPhonebookList", "0");
		} else if (wan && action.equals("GetExternalIPAddress")) {
			result.put("NewExternalIPAddress", WAN_ADDRESS);
		} else if (wan && action.equals("GetPortMappingNumberOfEntries")) {
			result.put("NewPortMappingNumberOfEntries", Integer.toString(portMappings.size()));
		} else if (wan && action.equals("GetGenericPortMappingEntry")) {
			result.putAll(portMappings.get(index(arguments.get("NewPortMappingIndex"), portMappings.size())));
		} else if (action.equals("GetInfo")) {
			result.put("NewEnabled", remoteAccessEnabled ? "1" : "0");
			result.put("NewDynDNSName", DYNDNS_NAME);
			result.put("NewPort", "443");
			result.put("NewDeviceRegistered", remoteAccessRegistered ? "1" : "0");
		} else if (action.equals("GetNumberOfServices")) {
			result.put("NewNumberOfServices", Integer.toString(services.size()));
		} else if (action.equals("GetServiceByIndex")) {
			Map<String, String> stored = services.get(index(arguments.get("NewIndex"), services.size()));
			for (String[] field : SERVICE_FIELDS) {
				result.put(field[0], stored.getOrDefault(field[1], ""));
			}
			result.put("NewIPv4ForwardingWarning", "1");
			result.put("NewStatus", "1");
		} else if (action.equals("SetServiceByIndex")) {
			int index = index(arguments.get("NewIndex"), services.size() + 1);
			for (int i = 0; i < services.size(); i++) {
				if (i != index && services.get(i).get("NewPort").equals(arguments.get("NewPort"))) {
					throw new Fault(718, "ConflictInMappingEntry");
				}
			}
			arguments.put("NewDynDnsLabel", "service" + index);
			if (index == services.size()) {
				services.add(arguments);
			} else {
				services.set(index, arguments);
			}
			System.out.println(name + ": service " + index + " set: " + arguments.get("NewName") + " at " + arguments.get("NewIPv4Address") + ":" + arguments.get("NewPort"));
		} else if (action.equals("DeleteServiceByIndex")) {
			services.remove(index(arguments.get("NewIndex"), services.size()));
			System.out.println(name + ": service " + arguments.get("NewIndex") + " removed");
		} else {
			throw new Fault(401, "Invalid Action");
		}
		return result;
	}

	private static int index(String value, int limit) throws Fault {
		try {
			int index = Integer.parseInt(value);
			if (index >= 0 && index < limit) {
				return index;
			}
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new Fault(713, "SpecifiedArrayIndexInvalid");
	}

	/**
	 * Checks an Authorization header of the digest scheme (RFC 2617, qop auth) against a nonce
	 * handed out before.
	 */
	private boolean authorized(HttpExchange exchange) throws GeneralSecurityException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> fields = new HashMap<>();
		Matcher field = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(header);
		while (field.find()) {
			fields.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
		}
		String secret = md5(fields.get("username") + ":" + REALM + ":" + password);
		String request = md5(exchange.getRequestMethod() + ":" + fields.get("uri"));
		String expected = md5(secret + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":" + fields.get("qop") + ":" + request);
		return nonces.contains(fields.get("nonce")) && expected.equals(fields.get("response"));
	}

	private static String md5(String text) throws GeneralSecurityException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static void fault(HttpExchange exchange, int code, String description) throws IOException {
		reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:dslforum-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>" + description
				+ "</errorDescription></UPnPError></detail></s:Fault>"));
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
	}

	private static class Fault extends Exception {
		private static final long serialVersionUID = 1L;

		final int code;

		Fault(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	/**
	 * Options: --host ADDRESS (127.0.0.1), --password PASSWORD (secret), --cert default|other,
	 * --remote-access on|off|unregistered, --port-taken PORT (forwarded to another client).
	 */
	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		String password = "secret";
		String certificate = "default";
		String remoteAccess = "on";
		int portTaken = 0;
		for (int i = 0; i < args.length; i += 2) {
			String value = i + 1 < args.length ? args[i + 1] : null;
			if (args[i].equals("--host") && value != null) {
				host = value;
			} else if (args[i].equals("--password") && value != null) {
				password = value;
			} else if (args[i].equals("--cert") && value != null) {
				certificate = value;
			} else if (args[i].equals("--remote-access") && value != null) {
				remoteAccess = value;
			} else if (args[i].equals("--port-taken") && value != null) {
				portTaken = Integer.parseInt(value);
			} else {
				System.err.println("usage: Router [--host 127.0.0.1] [--password secret] [--cert default|other] [--remote-access on|off|unregistered] [--port-taken PORT]");
				System.exit(2);
			}
		}
		Router router = new Router(host, password, certificate);
		router.setRemoteAccess(!remoteAccess.equals("off"), !remoteAccess.equals("unregistered"));
		if (portTaken > 0) {
			router.addPortMapping(portTaken, "127.0.0.9", "another device");
		}
		router.start();
		System.out.println(router.getName() + " (" + router.getUdn() + "): SSDP on UDP 1900, HTTP on port 80, HTTPS on port "
				+ SECURITY_PORT + " with the " + certificate + " certificate");
	}
}
