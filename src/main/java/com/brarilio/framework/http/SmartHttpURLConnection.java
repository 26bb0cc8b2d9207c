package com.brarilio.framework.http;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP connection used for uploads on the 1.3 and 1.4 runtimes. It writes the request on a
 * socket itself: the body is handed in with setSourceStream, and the request is sent when
 * the response code is asked for.
 */
public class SmartHttpURLConnection extends HttpURLConnection {
    private Socket socket = null;
    private boolean proxied = false;
    private InputStream source = null;
    private int length = 0;
    private byte[] preamble = new byte[0];
    private byte[] epilogue = new byte[0];

    protected SmartHttpURLConnection(URL url) {
        super(url);
    }

    /**
     * @return a new connection to the given URL, not yet connected.
     */
    public static SmartHttpURLConnection openConnection(URL url) {
        return new SmartHttpURLConnection(url);
    }

    /**
     * Sets the request body: the preamble, then length bytes of source, then the epilogue.
     */
    public void setSourceStream(InputStream source, int length, byte[] preamble, byte[] epilogue) {
        this.source = source;
        this.length = length;
        this.preamble = preamble;
        this.epilogue = epilogue;
    }

    /**
     * Opens the socket: a TLS socket to the URL's host and port for https, the socket to the
     * http.proxyHost and http.proxyPort system properties for http while a proxy host is set,
     * else a socket to the URL's host and port.
     */
    public void connect() throws IOException {
        if (this.connected) {
            return;
        }
        int port = (this.url.getPort() == -1) ? this.url.getDefaultPort() : this.url.getPort();
        String proxyHost = System.getProperty("http.proxyHost");
        if ("https".equalsIgnoreCase(this.url.getProtocol())) {
            this.socket = SSLSocketFactory.getDefault().createSocket(this.url.getHost(), port);
        } else if (proxyHost != null && proxyHost.length() > 0) {
            this.socket = new Socket(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
            this.proxied = true;
        } else {
            this.socket = new Socket(this.url.getHost(), port);
        }
        this.connected = true;
    }

    /**
     * Sends the request, once, and returns the status code of the reply's status line.
     */
    public int getResponseCode() throws IOException {
        if (this.responseCode != -1) {
            return this.responseCode;
        }
        Map properties = getRequestProperties();
        connect();

        StringBuffer head = new StringBuffer();
        String target = this.url.getFile().length() == 0 ? "/" : this.url.getFile();
        head.append(this.method).append(' ').append(this.proxied ? this.url.toExternalForm() : target).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(this.url.getHost()).append(this.url.getPort() == -1 ? "" : ":" + this.url.getPort()).append("\r\n");
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry property = (Map.Entry) it.next();
            for (Iterator values = ((List) property.getValue()).iterator(); values.hasNext();) {
                String value = (String) values.next();
                if (value != null) {
                    head.append(property.getKey()).append(": ").append(value).append("\r\n");
                }
            }
        }
        head.append("\r\n");

        OutputStream out = new BufferedOutputStream(this.socket.getOutputStream());
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.write(this.preamble);
        byte[] buffer = new byte[8192];
        int remaining = this.length;
        while (remaining > 0 && this.source != null) {
            int bytesRead = this.source.read(buffer, 0, Math.min(buffer.length, remaining));
            if (bytesRead == -1) {
                break;
            }
            out.write(buffer, 0, bytesRead);
            remaining -= bytesRead;
        }
        out.write(this.epilogue);
        out.flush();

        BufferedReader reply = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "ISO-8859-1"));
        String statusLine = reply.readLine();
        if (statusLine == null) {
            throw new IOException("No reply from " + this.url);
        }
        // HTTP/1.1 200 OK
        String[] status = statusLine.split(" ", 3);
        this.responseCode = Integer.parseInt(status[1]);
        this.responseMessage = (status.length > 2) ? status[2] : "";
        return this.responseCode;
    }

    /**
     * Closes the socket.
     */
    public void disconnect() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
        }
        this.connected = false;
    }

    public boolean usingProxy() {
        return this.proxied;
    }
}
