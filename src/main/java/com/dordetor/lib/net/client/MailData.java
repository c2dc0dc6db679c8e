package com.dordetor.lib.net.client;

/**
 * Reads the fields of a message one after another.
 */
public class MailData {
    /** Joins the fields of a message: a control character that no text of the game holds. */
    public static final char SEPARATOR = '\u001f';

    private final String data;
    private int position = 0;

    public MailData(String data) {
        this.data = data;
    }

    public String next() {
        int end = data.indexOf(SEPARATOR, position);
        if (end == -1)
            end = data.length();
        String field = data.substring(position, end);
        position = end + 1;
        return field;
    }
}
