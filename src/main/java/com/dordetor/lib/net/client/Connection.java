package com.dordetor.lib.net.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The game's link to its servlet: each request is posted over HTTP on a
 * thread of its own, and the answer is handed to the request's handler.
 */
public class Connection {
    private final String url;

    public Connection(String url) {
        this.url = url;
    }

    /**
     * Opens the connection and returns at once; the request is posted and
     * its answer read on another thread.
     */
    public void send(final String request, final MessageHandler handler) throws IOException {
        final HttpConnection http = (HttpConnection) Connector.open(url);
        new Thread() {
            public void run() {
                try {
                    byte[] body = request.getBytes("UTF-8");
                    http.setRequestMethod(HttpConnection.POST);
                    http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    OutputStream out = http.openOutputStream();
                    out.write(body);
                    out.close();
                    if (http.getResponseCode() != HttpConnection.HTTP_OK)
                        throw new IOException("HTTP " + http.getResponseCode());
                    InputStream in = http.openInputStream();
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        answer.write(buffer, 0, count);
                    in.close();
                    http.close();
                    byte[] data = answer.toByteArray();
                    if (!handler.onBytesReceived(data))
                        handler.onResponse(new String(data, "UTF-8"));
                } catch (IOException e) {
                    handler.showError(e.toString());
                }
            }
        }.start();
    }
}
