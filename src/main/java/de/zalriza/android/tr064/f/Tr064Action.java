/*
 * Sends one TR-064 action as a SOAP POST to the router of a connection configuration and turns the
 * answer into typed values. A subclass supplies the service type, control URL, action name and
 * argument XML, and sendRequest builds the envelope from them. sendRequest makes a fresh
 * HttpClient for each call, returns the body of a 200 answer, and maps other statuses and TLS
 * failures to the library's exceptions. For HTTPS, the socket factory's trust manager pins the
 * router key through the configuration's SecurityPolicy. The caller then hands the returned text
 * to checkResponse and the get methods, and each of them parses it again.
 */
package de.zalriza.android.tr064.f;

import de.zalriza.android.tr064.Tr064Session;
import de.zalriza.android.tr064.errors.CertificateChainException;
import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.SoapFaultException;
import de.zalriza.android.tr064.errors.SslException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import de.zalriza.android.tr064.security.CertificateFingerprint;
import de.zalriza.android.tr064.security.FingerprintProvider;
import de.zalriza.android.tr064.security.SecurityPolicy;
import de.zalriza.android.tr064.soap.ConnectionConfig;
import de.zalriza.android.tr064.util.XmlUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

/**
 * Base of the TR-064 actions: sends the action with its arguments as a SOAP request to the router
 * of a connection configuration (see Tr064Session) and reads values from the answer.
 */
public abstract class Tr064Action<RESULT> {

    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout, so a silent
     * router fails a call after about 10 s in either stage.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Key looked up in Tr064Session on each send; an unknown key makes sendRequest throw before
     * any network access.
     */
    private final int configId;

    public Tr064Action(int configId) {
        this.configId = configId;
    }

    public abstract String getServiceType();

    public abstract String getControlUrl();

    public abstract String getActionName();

    /**
     * The argument elements; none unless overridden.
     */
    public String getArguments() {
        // Inserted verbatim between the action's opening and closing element, so overrides must
        // return ready XML with any values already escaped.
        return "";
    }

    protected String getErrorMessage() {
        return "TR-064 action " + getActionName() + " of " + getServiceType() + " failed";
    }

    /**
     * Sends over HTTPS with authentication.
     */
    protected String sendRequest() throws Tr064Exception, ServiceFaultException, IOException {
        return sendRequest(true);
    }

    /**
     * Secure: HTTPS to the security port with digest authentication and the certificate checked
     * by the configuration's SecurityPolicy; else plain HTTP to the description's port without
     * authentication. Returns the answer. HTTP 500 with a SOAP fault throws SoapFaultException,
     * any other bad status a ServiceFaultException caused by an HttpResponseException, and every
     * SSLException an SslException.
     */
    protected String sendRequest(boolean secure) throws Tr064Exception, ServiceFaultException, IOException {
        ConnectionConfig config = Tr064Session.get(configId);
        if (config == null) {
            throw new Tr064Exception(getErrorMessage() + ": no connection configuration " + configId);
        }
        HttpPost post = new HttpPost((secure ? "https://" : "http://") + config.getHost() + ":" + config.getPort(secure) + getControlUrl());
        // The value is the service type, then '#', then the action name; for example, service type
        // S and action GetInfo give S#GetInfo.
        post.setHeader("SOAPACTION", getServiceType() + "#" + getActionName());
        // The body holds one element named after the action, in the service type's namespace with
        // prefix u, wrapping the arguments; it is sent as UTF-8 text/xml.
        post.setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + getActionName() + " xmlns:u=\"" + getServiceType() + "\">" + getArguments()
                + "</u:" + getActionName() + "></s:Body></s:Envelope>", ContentType.create("text/xml", "utf-8")));

        // A new client and connection manager are made on each call and closed again at the end of
        // the try; https is registered even for plain calls but is only used by secure ones.
        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build())
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory(createSslContext(config.getSecurityPolicy())))
                        .build()));
        // Plain calls carry no credentials at all.
        if (secure) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // AuthScope.ANY offers the config name and password to whatever challenge comes back;
            // HttpClient picks the scheme from that challenge.
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.getConfigName(), config.getPassword()));
            builder.setDefaultCredentialsProvider(credentials);
        }

        // Resources close in reverse order, response first and then client, also when a return or
        // throw leaves the block.
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                // The body is decoded as UTF-8 and returned unparsed.
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            // A 500 without a readable SOAP fault (fromResponse gives null) falls through to the
            // generic ServiceFaultException below.
            if (status == 500) {
                SoapFaultException fault = SoapFaultException.fromResponse(response.getEntity());
                if (fault != null) {
                    throw fault;
                }
            }
            // Example: a 401 ends here as a ServiceFaultException wrapping
            // HttpResponseException(401, reason phrase).
            throw new ServiceFaultException(getErrorMessage(), new HttpResponseException(status, response.getStatusLine().getReasonPhrase()));
        } catch (SSLException e) {
            throw new SslException(e);
        }
    }

    /**
     * With the check enabled the router's key must match the stored fingerprint; a mismatch, or
     * no stored fingerprint, throws a CertificateChainException carrying the router's chain.
     */
    private static SSLContext createSslContext(final SecurityPolicy policy) throws IOException {
        // One trust manager per context; it holds the policy, so the pinning decision uses the
        // policy's state at each handshake.
        TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // This side never checks client certificates, so this call always throws.
                throw new CertificateException("no client certificates");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // With no policy, or with the check disabled, every chain is accepted.
                if (policy == null || !policy.isCheckEnabled()) {
                    return;
                }
                // chain[0] is the router's own certificate; the SHA-1 digest goes over the public
                // key's encoding, so a new certificate for the same key still matches.
                CertificateFingerprint shown = new CertificateFingerprint(chain[0].getPublicKey(), CertificateFingerprint.Algorithm.SHA1);
                CertificateFingerprint stored = null;
                // The shown fingerprint is set on the policy before the comparison, so it is
                // available even when the check throws; a policy that is not a FingerprintProvider
                // leaves stored null and so always fails the check.
                if (policy instanceof FingerprintProvider) {
                    ((FingerprintProvider) policy).setFingerprint(shown);
                    stored = ((FingerprintProvider) policy).getStoredFingerprint();
                }
                // equals compares the digest bytes and is false for null, which covers the case of
                // no stored fingerprint.
                if (!shown.equals(stored)) {
                    throw new CertificateChainException(chain);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Empty: no issuer list is offered.
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers means no client certificate; null randomness means the default
            // source.
            context.init(null, new TrustManager[] { trustManager }, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new SslException(e);
        }
    }

    /**
     * TLS over a plain socket, decided by the context's trust manager alone: the router's
     * self-signed certificate names no host. (HttpClient's own SSL socket factory clashes with the
     * older org.apache.http classes that Android carries.)
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        private final SSLContext context;

        TlsSocketFactory(SSLContext context) {
            this.context = context;
        }

        @Override
        public Socket createSocket(HttpContext httpContext) {
            // Returns an unconnected socket; connectSocket both connects it and adds TLS.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext httpContext) throws IOException {
            // Normally receives the socket from createSocket; it binds to the local address only
            // when one is given.
            Socket plain = socket != null ? socket : new Socket();
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the address, goes to the TLS layer as the peer host.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), httpContext);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext httpContext) throws IOException {
            // autoClose true: closing the TLS socket also closes the plain socket below it.
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, target, port, true);
            // Handshaking here makes trust failures surface inside client.execute, within
            // sendRequest's try and its SSLException catch.
            tls.startHandshake();
            return tls;
        }
    }

    /**
     * Throws unless the answer holds the action's response element.
     */
    protected void checkResponse(String responseText) throws Tr064Exception {
        // Example: action GetInfo needs an element with local name GetInfoResponse, in any
        // namespace; the answer is parsed anew for this check.
        if (XmlUtil.findText(parse(responseText), getActionName() + "Response") == null) {
            throw new Tr064Exception(getErrorMessage() + ": unexpected answer");
        }
    }

    /**
     * The value of an element of the answer; a missing element throws.
     */
    protected String getString(String name, String responseText) throws Tr064Exception {
        // Takes the first matching element in document order; its text is trimmed, and an empty
        // element yields "" rather than an error.
        String value = XmlUtil.findText(parse(responseText), name);
        if (value == null) {
            throw new Tr064Exception(getErrorMessage() + ": no " + name + " in the answer");
        }
        return value;
    }

    protected Integer getInteger(String name, String responseText) throws Tr064Exception {
        // A value that is not a decimal int throws NumberFormatException, which is not a
        // Tr064Exception.
        return Integer.valueOf(getString(name, responseText));
    }

    protected Long getLong(String name, String responseText) throws Tr064Exception {
        return Long.valueOf(getString(name, responseText));
    }

    protected Boolean getBoolean(String name, String responseText) throws Tr064Exception {
        String value = getString(name, responseText);
        // "1" and "true" in any case give true; "0", "yes" or "" give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private Document parse(String responseText) throws Tr064Exception {
        try {
            return XmlUtil.parse(responseText);
        } catch (IOException e) {
            // Malformed XML and refused DOCTYPEs arrive from XmlUtil as IOException and are
            // wrapped with the action's message.
            throw new Tr064Exception(getErrorMessage() + ": unreadable answer", e);
        }
    }
}
