/*
 * Turns a SOAP fault response body from a box into a SoapFaultException that holds a UPnP error
 * code and message, or into null when no code is found. fromResponse parses the HTTP entity into a
 * namespace-aware DOM and hands each SOAP envelope Fault element to readFault, which fills a
 * shared FaultInfo holder. The loop stops at the first Fault that yields a non-empty code. The
 * static checks let callers test a caught Throwable for this type or for one specific code.
 */
package de.zalriza.android.tr064.errors;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;
import de.zalriza.android.tr064.util.StringUtil;
import de.zalriza.android.tr064.util.XmlUtil;

/**
 * Represents an exceptional state when calling a remote action using the SOAP protocol.
 * An Exception of this class is created, if the box sends an UPnP error code.
 * The error code can be accessed via getSoapErrorCode().
 */
public class SoapFaultException extends ServiceFaultException {

    private static final long serialVersionUID = -5776510833030353384L;
    private static final LogTag logCategory = LogTag.Soap;

    /**
     * Mutable result holder passed from fromResponse into readFault; a non-empty code is what
     * marks a fault as found.
     */
    private static class FaultInfo {
        String code = null;
        String message = null;
    }

    // static methods

    public static boolean isSoapFault(Throwable e) {
        return (e instanceof SoapFaultException);
    }

    public static boolean isSoapFaultWithCode(Throwable e, String code) {
        // A null or empty code gives false, so this check never matches an exception whose stored
        // code is itself null.
        return !StringUtil.isEmpty(code) && isSoapFault(e)
                && (code.equals(((SoapFaultException) e).mSoapErrorCode));
    }

    // static private methods

    private static void readFault(Node node, FaultInfo faultInfo) {
        if (node == null) return;
        NodeList children = node.getChildNodes();
        Node detailNode = null;
        boolean codeError = false;
        // Scans the fault's children until it has seen both a faultstring with the text UPnPError
        // and a detail element, in either order; if the children run out first, the fault is
        // skipped and faultInfo stays unchanged.
        for (int i = 0; !codeError || detailNode == null; ++i) {
            if (i >= children.getLength()) return;
            Node child = children.item(i);
            if (XmlUtil.isElement(child, null, "faultstring")) {
                if ("UPnPError".equals(XmlUtil.getText(child))) {
                    codeError = true;
                }
            } else if (XmlUtil.isElement(child, null, "detail")) {
                detailNode = child;
            }
        }

        // Reached only once both markers have been found, so detailNode is non-null here.
        NodeList errors = detailNode.getChildNodes();

        for (int i = 0; i < errors.getLength(); ++i) {
            Node child = errors.item(i);

            // upnperror is accepted under either the dslforum or the UPnP control namespace, and
            // the same holds for errorCode and errorDescription inside it.
            if (XmlUtil.isElement(child, "urn:dslforum-org:control-1-0", "upnperror")
                    || XmlUtil.isElement(child, "urn:schemas-upnp-org:control-1-0", "upnperror")) {
                // Parse error code and text
                NodeList upnpErrors = child.getChildNodes();

                for (int j = 0; j < upnpErrors.getLength(); ++j) {
                    Node errorChild = upnpErrors.item(j);

                    if (XmlUtil.isElement(errorChild, "urn:dslforum-org:control-1-0", "errorCode")
                            || XmlUtil.isElement(errorChild, "urn:schemas-upnp-org:control-1-0", "errorCode")) {
                        faultInfo.code = XmlUtil.getText(errorChild);
                    } else if (XmlUtil.isElement(errorChild, "urn:dslforum-org:control-1-0", "errorDescription")
                            || XmlUtil.isElement(errorChild, "urn:schemas-upnp-org:control-1-0", "errorDescription")) {
                        faultInfo.message = XmlUtil.getText(errorChild);
                    }
                }

                // found valid error code?
                if (!StringUtil.isEmpty(faultInfo.code)) {
                    return;
                }
                faultInfo.message = null;
            }
        }
    }

    public static SoapFaultException fromResponse(HttpEntity response) {
        FaultInfo faultInfo = new FaultInfo();

        InputStream input = null;
        try {
            DocumentBuilderFactory factory;
            factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the getElementsByTagNameNS lookup of Fault
            // elements below.
            factory.setNamespaceAware(true);
            try {
                // Refuses DOCTYPE declarations where the parser supports this feature; a parser
                // that does not support it still parses the body normally.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support this feature
            }
            input = response.getContent();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(input);
            NodeList faultNodes = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault");

            // Read SOAP Fault
            for (int i = 0; StringUtil.isEmpty(faultInfo.code) && i < faultNodes.getLength(); ++i) {
                readFault(faultNodes.item(i), faultInfo);
            }
        } catch (Exception e) {
            // Any parse or read failure is logged at debug level and reported as null, the same
            // result as a body without a fault.
            Tr064Log.debug(logCategory, "No SOAP error code in HttpEntity", e);
            return null;
        } finally {
            // The entity stream is closed on every path; a failure while closing is ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        if (!StringUtil.isEmpty(faultInfo.code)) {
            // A code without a description gets a generated message, e.g. code 402 gives the
            // message UPnPError: 402.
            if (StringUtil.isEmpty(faultInfo.message)) {
                faultInfo.message = "UPnPError: " + faultInfo.code;
            }
            return new SoapFaultException(faultInfo.code, faultInfo.message);
        }

        Tr064Log.debug(logCategory, "No SOAP error code in HttpEntity");
        return null;
    }

    // non static
    private final String mSoapErrorCode;

    public SoapFaultException(String soapErrorCode, String message) {
        super(message);
        mSoapErrorCode = soapErrorCode;

    }

    /** Getter for the underlying UPnP error code. */
    public String getSoapErrorCode() {
        return mSoapErrorCode;
    }

}
