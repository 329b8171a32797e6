/*
 * Holds the camera app's shared parts: the app object, a camera control, one audio sampler and a
 * trigger handler built on that same sampler. It can also build a TLS context whose key material
 * comes from a keystore in the app's raw resources. release tears these down and drops the app
 * reference, so createSslContext has to run before release.
 */
package de.zalriza.android.fritzappcam;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import de.zalriza.android.fritzappcam.audio.AudioSampler;
import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.fundamentals.logger.Logger;

public class CameraAppComponents {

    private FritzAppCam appCam;
    private CameraControl camera;
    private AudioSampler audioSampler;
    private TriggerHandler triggerHandler;


    public CameraAppComponents(FritzAppCam app, CameraControl camera) {
        this.appCam = app;
        this.camera = camera;
        this.audioSampler = new AudioSampler();
        // The trigger handler gets this holder and the same sampler instance that getAudioSampler
        // returns, so both work on shared state.
        this.triggerHandler = new TriggerHandler(this, audioSampler);
    }


    public void release() {
        triggerHandler.shutdown();
        audioSampler.clearAllCallbacks();
        // After this, getAppCam returns null, and createSslContext fails on the resource lookup;
        // it logs the error and returns a context that was never initialised.
        appCam = null;
    }
    public SSLContext createSslContext() {
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            final char[] keyStorePass = "KEYSTORE_PASSWORD".toCharArray();
            final InputStream keyStoreStream = appCam.getApplicationContext().getResources().openRawResource(R.raw.keystore);
            // The keystore itself is loaded without a password; the password array is used only to
            // unlock the keys in the key manager factory.
            keyStore.load(keyStoreStream, null);
            keyStoreStream.close();

            keyManagerFactory.init(keyStore, keyStorePass);
            // No trust managers are passed, so the platform default trust handling applies.
            sslcontext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
        } catch (Exception ex) {
            // Any exception is logged and swallowed: the result is null if getInstance failed, or
            // else an uninitialised context.
            Logger.error("Core", "problem occurred while setting up the ssl context, reason: " + ex.getMessage());
        }
        return sslcontext;
    }

    public FritzAppCam getAppCam() {
        return appCam;
    }

    public CameraControl getCamera() {
        return camera;
    }

    public AudioSampler getAudioSampler() {
        return audioSampler;
    }

    public TriggerHandler getTriggerHandler() {
        return triggerHandler;
    }
}
