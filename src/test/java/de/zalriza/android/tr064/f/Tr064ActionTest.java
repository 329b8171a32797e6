package de.zalriza.android.tr064.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalriza.android.fritzappcam.service.com.ConnectionSettings;
import de.zalriza.android.fritzappcam.service.com.FritzBoxFinder;
import de.zalriza.android.tr064.Tr064Session;
import de.zalriza.android.tr064.errors.CertificateChainException;
import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.SslException;
import de.zalriza.android.tr064.f.c.GetInfoAction;
import de.zalriza.android.tr064.f.d.GetPhonebookListAction;
import de.zalriza.android.tr064.security.CertificateFingerprint;
import de.zalriza.android.tr064.security.FingerprintProvider;
import de.zalriza.android.tr064.security.SecurityPolicy;
import de.zalriza.stubs.router.Router;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SOAP transport against the stand-in router: digest authentication and certificate pinning.
 */
@RunWith(RobolectricTestRunner.class)
public class Tr064ActionTest {

    private final Router router = new Router("127.0.0.1", "secret", "default");

    /** A pin that the test sets; the transport reports the fingerprint it was shown. */
    private static class Pin implements FingerprintProvider {
        CertificateFingerprint stored;
        CertificateFingerprint shown;

        public boolean isCheckEnabled() {
            return true;
        }

        public CertificateFingerprint getFingerprint() {
            return shown;
        }

        public void setFingerprint(CertificateFingerprint fingerprint) {
            shown = fingerprint;
        }

        public CertificateFingerprint getStoredFingerprint() {
            return stored;
        }
    }

    @Before
    public void startRouter() throws Exception {
        router.start();
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    private static int open(String password, SecurityPolicy policy) {
        FritzBoxFinder selectedRouter = new FritzBoxFinder() {
            public String getHost2() {
                return "127.0.0.1";
            }

            public int getPort2() {
                return 80;
            }

            public int getApiLevel() {
                return Router.SECURITY_PORT;
            }
        };
        ConnectionSettings settings = new ConnectionSettings(selectedRouter, policy);
        settings.setPassword(password);
        return Tr064Session.open(settings);
    }

    @Test
    public void digestAuthenticationPassesTheRightPasswordOnly() throws Exception {
        SecurityPolicy unpinned = () -> false;
        assertTrue(new GetInfoAction(open("secret", unpinned)).getInfo().isRegistered());
        try {
            new GetInfoAction(open("wrong", unpinned)).getInfo();
            fail();
        } catch (ServiceFaultException e) {
            assertEquals(401, ((HttpResponseException) e.getCause()).getStatusCode());
        }
    }

    @Test
    public void pinnedKeyMustMatchTheRoutersKey() throws Exception {
        KeyStore otherKeyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/de/zalriza/stubs/router/other.p12")) {
            otherKeyStore.load(input, "router".toCharArray());
        }
        Pin pin = new Pin();
        pin.stored = new CertificateFingerprint(otherKeyStore.getCertificate("router").getPublicKey(), CertificateFingerprint.Algorithm.SHA1);
        int configId = open("secret", pin);
        try {
            new GetPhonebookListAction(configId).getPhonebookList();
            fail();
        } catch (SslException e) {
            assertTrue(SslException.hasCertificateError(e));
            X509Certificate routersCertificate = CertificateChainException.getChain(e)[0];
            pin.stored = new CertificateFingerprint(routersCertificate.getPublicKey(), CertificateFingerprint.Algorithm.SHA1);
            assertEquals(pin.stored, pin.shown);
        }
        new GetPhonebookListAction(configId).getPhonebookList();
    }
}
