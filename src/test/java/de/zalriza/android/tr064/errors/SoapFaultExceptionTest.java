/*
 * Checks SoapFaultException.fromResponse on SOAP fault envelopes built by fault(): a UPnPError
 * detail gives its error code and description, while a different faultstring, a missing errorCode
 * or text that is not XML gives null.
 */
package de.zalriza.android.tr064.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoapFaultExceptionTest {

    private static StringEntity fault(String faultString, String detail) {
        // Builds a SOAP envelope whose Fault holds the given faultstring and raw detail XML, both
        // inserted unescaped.
        return new StringEntity("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>" + faultString + "</faultstring><detail>" + detail
                + "</detail></s:Fault></s:Body></s:Envelope>", StandardCharsets.UTF_8);
    }

    @Test
    public void upnpErrorGivesItsCodeAndDescription() {
        SoapFaultException fault = SoapFaultException.fromResponse(fault("UPnPError", "<UPnPError xmlns=\"urn:dslforum-org:control-1-0\">"
                + "<errorCode>606</errorCode><errorDescription>Action Not Authorized</errorDescription></UPnPError>"));
        // The code stays a string, here "606", and the description becomes the message.
        assertEquals("606", fault.getSoapErrorCode());
        assertEquals("Action Not Authorized", fault.getMessage());

        // the UPnP control namespace counts too; without a description the code stands in
        fault = SoapFaultException.fromResponse(fault("UPnPError",
                "<upnperror xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>714</errorCode></upnperror>"));
        // The lower-case upnperror element in the other namespace is still found; with no
        // description the message is "UPnPError: " followed by the code.
        assertEquals("UPnPError: 714", fault.getMessage());
    }

    @Test
    public void answerWithoutAnUpnpErrorCodeGivesNoFault() {
        // The faultstring must read UPnPError; a different one gives null even with a valid code.
        assertNull(SoapFaultException.fromResponse(fault("Server busy",
                "<UPnPError xmlns=\"urn:dslforum-org:control-1-0\"><errorCode>501</errorCode></UPnPError>")));
        // A description without an errorCode also gives null.
        assertNull(SoapFaultException.fromResponse(fault("UPnPError",
                "<UPnPError xmlns=\"urn:dslforum-org:control-1-0\"><errorDescription>no code</errorDescription></UPnPError>")));
        // Text that is not XML gives null rather than an exception.
        assertNull(SoapFaultException.fromResponse(new StringEntity("no XML", StandardCharsets.UTF_8)));
    }
}
