package com.brarilio.stubs;

import com.brarilio.framework.jutil.SmartUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * STAND-IN for the application server that receives the applets' uploads and serves their
 * downloads, which is not to be had. A small file server on loopback, written from what the
 * applets send and expect:
 * <ul>
 * <li>POST /upload: stores the multipart part named "thefile" under its filename, answers 200.</li>
 * <li>GET /download?name=NAME: answers the stored file NAME, or 404.</li>
 * <li>any other path: 404.</li>
 * </ul>
 * Start: java com.brarilio.stubs.SmartFileServer PORT FOLDER (port 0 lets the system pick).
 */
public class SmartFileServer implements HttpHandler {
    private final HttpServer server;
    private final File folder;

    /**
     * Starts the server on loopback at the given port, keeping its files in the given folder.
     */
    public SmartFileServer(int port, File folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    /**
     * @return the port the server listens at.
     */
    public int getPort() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(method + " " + path + " USID=" + exchange.getRequestHeaders().getFirst("USID")
                + " Cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
        byte[] body = readAll(exchange.getRequestBody());
        byte[] reply = new byte[0];
        int status = 404;

        if (method.equals("POST") && path.equals("/upload")) {
            status = storePart(exchange.getRequestHeaders().getFirst("Content-Type"), body) ? 200 : 400;
        } else if (method.equals("GET") && path.equals("/download") && query != null && query.startsWith("name=")) {
            File file = new File(this.folder, URLDecoder.decode(query.substring(5), "UTF-8"));
            if (file.isFile()) {
                reply = readAll(new FileInputStream(file));
                status = 200;
            }
        }

        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /**
     * Stores the bytes of the part named "thefile" under its filename.
     * @return false when the body holds no such part
     */
    private boolean storePart(String contentType, byte[] body) throws IOException {
        if (contentType == null || contentType.indexOf("boundary=") < 0) {
            return false;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // One char a byte, so that indexes in the text are indexes in the body.
        String text = new String(body, "ISO-8859-1");
        for (int start = text.indexOf(boundary); start >= 0; start = text.indexOf(boundary, start + 1)) {
            int headEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + boundary, start + 1);
            if (headEnd < 0 || end < 0) {
                return false;
            }
            String head = text.substring(start, headEnd);
            int name = head.indexOf("filename=\"");
            if (head.indexOf("name=\"thefile\"") >= 0 && name >= 0) {
                String fileName = head.substring(name + 10, head.indexOf('"', name + 10));
                FileOutputStream out = new FileOutputStream(new File(this.folder, fileName));
                out.write(body, headEnd + 4, end - headEnd - 4);
                out.close();
                return true;
            }
        }
        return false;
    }

    /**
     * @return every byte of the stream, which is closed.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SmartUtils.copyStream(in, bytes);
        in.close();
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        SmartFileServer server = new SmartFileServer(Integer.parseInt(args[0]), folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " at http://localhost:" + server.getPort() + "/");
    }
}
