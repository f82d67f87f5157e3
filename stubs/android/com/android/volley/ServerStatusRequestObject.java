/* Stand-in for the Volley fork's ServerStatusRequestObject: sends a JSON body and delivers the HTTP status code. */
package com.android.volley;

import java.nio.charset.StandardCharsets;

public class ServerStatusRequestObject extends Request<Integer> {

    private final String body;
    private final Response.Listener<Integer> listener;

    public ServerStatusRequestObject(int method, String url, Object params, String body, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.statusCode, null);
    }

    @Override
    protected void deliverResponse(Integer statusCode) {
        listener.onResponse(statusCode);
    }
}
