/*
 * A minimal HTTP/1.1 server on one plain or TLS server socket, meant to be subclassed. A daemon
 * accept thread starts a daemon thread for each connection, and that thread runs handle. handle
 * reads the request line and headers, sends websocket upgrades to serveWebSocket and everything
 * else, with its query and form parameters parsed, to serve. It then writes the returned Response
 * with Connection: close and closes the socket. sendResponse and serveFile are shared helpers that
 * a subclass can use to stream parts and to serve static resources.
 */
package de.zalriza.android.fritzappcam.webserver;

import de.zalriza.android.fritzappcam.storage.ResourceContainer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * The app's small HTTP server: one thread accepts, and each connection gets a thread that reads
 * one request, hands it to serve or serveWebSocket and writes the answer.
 */
public abstract class HttpServer {

    /**
     * A status, a mime type, the body and extra headers. No body means no Content-Length.
     */
    public static class Response {
        /**
         * Thanks to these defaults a handler can build an empty Response and set only data. data
         * stays null until it is set, which keeps Content-Length out of the answer.
         */
        public String status = "200 OK";
        public String mimeType = "text/plain";
        public byte[] data;
        public Properties headers = new Properties();

        public Response() {
        }

        public Response(String status, String mimeType, String text) {
            this.status = status;
            this.mimeType = mimeType;
            // The text is sent as UTF-8 bytes, so Content-Length counts bytes, not characters. A
            // null text throws here.
            this.data = text.getBytes(StandardCharsets.UTF_8);
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }
    }

    protected ResourceContainer resources;
    private final ServerSocket serverSocket;

    /**
     * With secure set, ssl must be non-null and supply the TLS socket factory; otherwise ssl is
     * not used. The accept thread starts at once, so the server is live when the constructor
     * returns. Both kinds of thread are daemons and do not keep the process alive.
     */
    public HttpServer(boolean secure, int port, ResourceContainer resources, SSLContext ssl) throws IOException {
        this.resources = resources;
        serverSocket = secure ? ssl.getServerSocketFactory().createServerSocket(port) : new ServerSocket(port);
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only once stop closes the server socket; any other accept failure
                // just leads to the next accept.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread connectionThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        });
                        connectionThread.setDaemon(true);
                        connectionThread.start();
                    } catch (IOException e) {
                        // closed by stop, or a failed handshake
                    }
                }
            }
        });
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Closing the server socket makes the pending accept throw and ends the accept loop.
     * Connections that are already being handled keep running.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * A null Response means the socket was taken over and is neither written nor closed.
     */
    public abstract Response serve(String uri, String method, Properties headers, Properties params, Properties files, Socket socket);

    /**
     * An answer whose status starts with 101 makes handle send only the status line and headers,
     * and the socket stays open for the frame exchange. Any other non-null answer is written as a
     * normal response, and then the socket is closed.
     */
    public abstract Response serveWebSocket(String uri, String method, Properties headers, Socket socket);

    private void handle(Socket socket) {
        Response response;
        try {
            InputStream in = socket.getInputStream();
            // The request line is split on single spaces, so request[0] is the method and
            // request[1] the target. A line with fewer parts throws and becomes a 400.
            String[] request = readLine(in).split(" ");
            Properties headers = new Properties();
            String line;
            // Headers are read until the empty line. Names are lowercased so that later lookups
            // such as content-length match any case, and a repeated header keeps only its last
            // value. A line without a colon makes substring throw, which gives a 400.
            while ((line = readLine(in)).length() > 0) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String method = request[0];
            int query = request[1].indexOf('?');
            // Plus signs are escaped to %2B first, so URLDecoder keeps them as '+' in the path
            // instead of turning them into spaces; for example /a+b%20c becomes /a+b c.
            String uri = URLDecoder.decode((query < 0 ? request[1] : request[1].substring(0, query)).replace("+", "%2B"), "UTF-8");
            if ("websocket".equalsIgnoreCase(headers.getProperty("upgrade"))) {
                response = serveWebSocket(uri, method, headers, socket);
                if (response != null && response.status.startsWith("101")) {
                    sendResponse(socket, response.status, null, "", response.headers, null);
                    return;
                }
            } else {
                Properties params = new Properties();
                if (query >= 0) {
                    parseParams(request[1].substring(query + 1), params);
                }
                // The whole body is read before serve is called, sized by Content-Length, and
                // without that header it is empty. A value that is not a number or is negative
                // throws, and so does a body shorter than announced (readFully); each of these
                // gives a 400.
                int length = Integer.parseInt(headers.getProperty("content-length", "0"));
                byte[] body = new byte[length];
                new DataInputStream(in).readFully(body);
                // Body parameters are put after the query ones, so a name that appears in both
                // takes the body's value.
                if (headers.getProperty("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                    parseParams(new String(body, StandardCharsets.UTF_8), params);
                }
                // The files argument is always an empty Properties here.
                response = serve(uri, method, headers, params, new Properties(), socket);
            }
        } catch (Exception e) {
            // a request that can't be read (no line, no header colon, a bad escape) or served
            response = new Response("400 Bad Request", "text/plain", "");
        }
        if (response == null) {
            return;
        }
        // Every response closes the connection, because handle serves exactly one request per
        // socket.
        response.addHeader("Connection", "close");
        // The empty boundary selects the form of sendResponse that starts with the HTTP status
        // line.
        sendResponse(socket, response.status, response.mimeType, "", response.headers, response.data);
        try {
            socket.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Reads byte by byte, so nothing past the header is taken from a socket a handler takes over.
     */
    private static String readLine(InputStream in) throws IOException {
        // Reading stops at LF and every CR is dropped, so both CRLF and bare LF line ends work.
        // The end of the stream before an LF throws, and handle answers that with a 400.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        return line.toString("UTF-8").replace("\r", "");
    }

    /**
     * Each pair is split on '&', and its name and value are decoded on their own, so an encoded &
     * or = inside them survives. Unlike the path, a '+' here decodes to a space. A pair without
     * '=' gets an empty value, and empty pairs are skipped; for example a=1&b&c=%26 yields a=1,
     * b="" and c=&.
     */
    private static void parseParams(String text, Properties params) throws IOException {
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (pair.length() > 0) {
                params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    /**
     * Writes a whole answer, or with a boundary one part of a multipart stream.
     *
     * @return false if the socket could not be written
     */
    public static boolean sendResponse(Socket socket, String status, String mimeType, String boundary, Properties headers, byte[] body) {
        // With an empty boundary the head starts with the status line. Otherwise it starts with
        // --boundary, so each call writes one part of a multipart stream and status is not used.
        StringBuilder head = new StringBuilder(boundary.length() == 0 ? "HTTP/1.1 " + status : "--" + boundary).append("\r\n");
        if (mimeType != null) {
            head.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        // A Content-Length that the caller put in headers wins. The lookup is case-sensitive, so
        // only the exact name Content-Length counts.
        if (body != null && headers.getProperty("Content-Length") == null) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        // stringPropertyNames has no set order, so extra headers may be written in any order.
        for (String name : headers.stringPropertyNames()) {
            head.append(name).append(": ").append(headers.getProperty(name)).append("\r\n");
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            // A part ends with an extra CRLF so that the next --boundary starts on its own line.
            if (boundary.length() > 0) {
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // A write failure, such as a client that has gone away, is reported through the false
            // return rather than thrown.
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serves uri from the resources below homeDir; a folder serves its index.html.
     */
    public Response serveFile(String uri, Properties headers, String homeDir, boolean allowDirListing) {
        // Runs of slashes are collapsed; for example homeDir www with uri /img//a.png gives
        // www/img/a.png.
        String path = (homeDir + "/" + uri).replaceAll("/+", "/");
        // Any path that holds '..' anywhere, even inside a name like a..b, is refused before the
        // resources are touched.
        if (path.contains("..")) {
            return new Response("403 Forbidden", "text/plain", "");
        }
        // A folder whose index.html has a negative size lists its entries one per line when
        // listing is allowed. Otherwise the code goes on to open the folder's index.html.
        if (resources.isDirectory(path)) {
            if (resources.getSize(path + "/index.html") < 0 && allowDirListing) {
                return new Response("200 OK", "text/plain", String.join("\n", resources.list(path)));
            }
            path = (path + "/index.html").replaceAll("/+", "/");
        }
        InputStream in = resources.open(path);
        if (in == null) {
            return new Response("404 Not Found", "text/plain", "");
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            try {
                // Reading stops at a count of zero or at the end of the stream, and the stream is
                // closed in every case. A failure to read or to close is answered as a 404.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new Response("404 Not Found", "text/plain", "");
        }
        Response response = new Response();
        // The mime type comes from the final path, so a folder served through its index.html is
        // sent as text/html.
        response.mimeType = mimeType(path);
        response.data = content.toByteArray();
        return response;
    }

    private static String mimeType(String path) {
        // The extension is everything after the last dot, lowercased. A path without a dot uses
        // the whole path, which matches only if the whole path is itself a listed extension.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        // The array holds pairs of extension and mime type and is scanned two entries at a time;
        // for example A.JPG gives jpg and then image/jpeg.
        String[] types = {"html", "text/html", "htm", "text/html", "css", "text/css", "js", "application/javascript",
                "json", "application/json", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
                "ico", "image/x-icon", "mp4", "video/mp4", "txt", "text/plain", "xml", "text/xml"};
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(extension)) {
                return types[i + 1];
            }
        }
        return "application/octet-stream";
    }
}
