package de.zalriza.android.tr064.f;

/**
 * The argument elements of a SOAP request, added in order; toString gives the XML. Values are
 * escaped, booleans written as 1 and 0.
 */
public class SoapArguments {

    private final StringBuilder xml = new StringBuilder();

    public SoapArguments add(String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        return this;
    }

    public SoapArguments add(String name, int value) {
        return add(name, Integer.toString(value));
    }

    public SoapArguments add(String name, long value) {
        return add(name, Long.toString(value));
    }

    public SoapArguments add(String name, boolean value) {
        return add(name, value ? "1" : "0");
    }

    /**
     * Free text such as names and paths, escaped like every value.
     */
    public SoapArguments addText(String name, String text) {
        return add(name, text);
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public String toString() {
        return xml.toString();
    }
}
