package com.dordetor.lib.net.client;

/**
 * Joins the fields of a request, the request's code first.
 */
public class RequestBuilder {
    private StringBuffer request;

    public void add(String field) {
        if (request == null)
            request = new StringBuffer(field);
        else
            request.append(MailData.SEPARATOR).append(field);
    }

    public String build() {
        return request.toString();
    }
}
