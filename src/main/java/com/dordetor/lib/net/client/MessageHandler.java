package com.dordetor.lib.net.client;

/**
 * Receives the server's answer to a request sent through a Connection.
 */
public interface MessageHandler {
    /**
     * Offers the answer as raw data first.
     *
     * @return false when the answer is not taken as raw data; it then reaches onResponse as text
     */
    boolean onBytesReceived(byte[] data);

    void onResponse(String response);

    /** The request failed: the server could not be reached or did not answer. */
    void showError(String message);
}
