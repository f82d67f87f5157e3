/*
 * Builds Volley requests of several kinds and enqueues them on the shared queue owned by
 * ApplicationController, which delivers responses and failures to the caller's listeners. The
 * Authorized variants override getHeaders so each request sends ApplicationController's headers
 * plus its session cookie and a Referer equal to the request's own URL. The Unauthorized variants
 * keep Volley's default headers. makeLoginRequest feeds that shared state by handing the
 * response's Set-Cookie values to ApplicationController, which later authorized requests read.
 * Image loading uses the same queue through a lazily built ImageLoader backed by a small in-memory
 * cache.
 */
package com.dortavik.app.Business.ServerConnector;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Model.CustomMultiPartEntity;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerStatusRequestObject;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.MultipartRequest;
import com.android.volley.toolbox.StringRequest;
import com.dortavik.app.Business.ApplicationController;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyGet {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static VolleyGet instance;
    /**
     * Built once by getImageLoader and then shared; it reads and writes the cache through the
     * anonymous ImageCache.
     */
    private static ImageLoader imageLoader;
    private LruCache<String, Bitmap> cache = null;

    public static VolleyGet getInstance() {
        if (instance == null)
            instance = new VolleyGet();

        return instance;
    }

    /**
     * jsonRequest is parsed into the body here, and null sends no body. Malformed JSON throws
     * JSONException, which the catch only logs, so the request is never queued and neither
     * listener is called.
     */
    public void makeJsonObjectRequestAuthorized(int requestMethod, String url, String jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestMethod, url, jsonRequest == null ? null : new JSONObject(jsonRequest), listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // getHeaders runs when Volley dispatches the request, not when it is built, so
                    // it picks up whatever session cookie ApplicationController holds at dispatch
                    // time.
                    Map<String, String> headers = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(headers);
                    headers.put("Referer", getUrl());
                    return headers;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(jsonObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeJsonObjectRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Follows the same parsing and failure rule as the authorized variant, but getHeaders is not
     * overridden, so no session cookie or Referer is sent.
     */
    public void makeJsonObjectRequestUnauthorized(int requestMethod, String url, String jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestMethod, url, jsonRequest == null ? null : new JSONObject(jsonRequest), listener, errorListener);
            ApplicationController.getInstance().addToRequestQueue(jsonObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makePreLoginRequestForJSONObject()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Works like makeJsonObjectRequestAuthorized, except the body must parse as a JSON array and
     * the response arrives as a JSONArray.
     */
    public void makeJsonArrayRequestAuthorized(int requestMethod, String url, String jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        try {
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(requestMethod, url, jsonRequest == null ? null : new JSONArray(jsonRequest), listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(headers);
                    headers.put("Referer", getUrl());
                    return headers;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(jsonArrayRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeJsonArrayRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    public void makeJsonArrayRequestUnauthorized(int requestMethod, String url, String jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        try {
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(requestMethod, url, jsonRequest == null ? null : new JSONArray(jsonRequest), listener, errorListener);
            ApplicationController.getInstance().addToRequestQueue(jsonArrayRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makePreLoginRequestForString()", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Sends the same authorized headers as the other variants; the listener receives an Integer
     * result.
     */
    public void makeStatusCodeRequestAuthorized(int requestMethod, String url, String jsonPostData, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        try {
            ServerStatusRequestObject statusRequest = new ServerStatusRequestObject(requestMethod, url, null, jsonPostData, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(headers);
                    headers.put("Referer", getUrl());
                    return headers;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(statusRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeStatusCodeRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    public void makeStatusCodeRequestUnauthorized(int requestMethod, String url, String jsonPostData, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        try {
            ServerStatusRequestObject statusRequest = new ServerStatusRequestObject(requestMethod, url, null, jsonPostData, listener, errorListener);
            ApplicationController.getInstance().addToRequestQueue(statusRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makePreLoginStatusCodeRequest()", e.getMessage(), e.getStackTrace());
        }
    }

    public void makeLoginRequest(int requestMethod, String url, String jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        try {
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(requestMethod, url, jsonRequest == null ? null : new JSONObject(jsonRequest), listener, errorListener) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    String name;
                    String value;
                    Map<String, String> responseHeaders = new HashMap<>();
                    Map<String, String> responseCookies = new HashMap<>();
                    int cookieCounter = 0;
                    // Each header whose name contains "Set-Cookie" (a case-sensitive match) is
                    // stored under a counter key, so two cookies get keys "0" and "1". A header
                    // named in lowercase, such as set-cookie, is not collected.
                    for (int i = 0; i < response.allHeaders.size(); i++) {
                        name = response.allHeaders.get(i).getName();
                        value = response.allHeaders.get(i).getValue();
                        if (name.contains("Set-Cookie")) {
                            responseCookies.put(cookieCounter + "",  value);
                            cookieCounter++;
                        }
                    }

                    ApplicationController.getInstance().setHeaders(responseHeaders);
                    ApplicationController.getInstance().checkSessionCookie(responseCookies);
                    // JsonObjectRequest still parses the body, so a non-JSON body yields a
                    // ParseError even though the cookies were already stored.
                    return super.parseNetworkResponse(response);
                }
            };

            ApplicationController.getInstance().addToRequestQueue(jsonObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeLoginRequest()", e.getMessage(), e.getStackTrace());
        }

    }

    /**
     * Sends the same authorized headers as the JSON variants, for responses read as plain strings.
     */
    public void makeStringRequestAuthorized(int requestMethod, String url, Response.Listener listener, Response.ErrorListener errorListener) {
        try {
            StringRequest stringRequest = new StringRequest(requestMethod, url, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(headers);
                    headers.put("Referer", getUrl());
                    return headers;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(stringRequest);

        } catch (Exception ex) {
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeStringResponse()", ex.getMessage(), ex.getStackTrace());
        }
    }

    /**
     * Wraps the file, server key and progress listener in a MultipartRequest sent to serverUrl
     * with the authorized headers. The error listener comes before the success listener in this
     * parameter list.
     */
    public void uploadFile(String serverUrl, File file, String serverKey, Response.ErrorListener errorListener, Response.Listener<String> successListener, CustomMultiPartEntity.ProgressListener progressListener) {
        try {
            MultipartRequest multipartRequest = new MultipartRequest(serverUrl, errorListener, successListener, file, serverKey, progressListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = ApplicationController.getInstance().getHeaders();
                    ApplicationController.getInstance().addSessionCookie(headers);
                    headers.put("Referer", getUrl());
                    return headers;
                }
            };
            ApplicationController.getInstance().addToRequestQueue(multipartRequest);
        } catch (Exception ex) {
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeStringResponse()", ex.getMessage(), ex.getStackTrace());
        }
    }

    /**
     * Volley's ImageRequest decodes the response into a bitmap no larger than maxWidth by
     * maxHeight, fitted by scaleType, and a 0 for either bound leaves that side unconstrained.
     * These requests do not use the in-memory cache below.
     */
    public void makeImageRequest(String url, Response.Listener listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config bitmapConfig, Response.ErrorListener errorListener) {
        try {
            ImageRequest request = new ImageRequest(url, listener, maxWidth, maxHeight, scaleType, bitmapConfig, errorListener);
            ApplicationController.getInstance().addToRequestQueue(request);
        } catch (Exception ex) {
            Logger.getInstance().write(Logger.LogLevel.Error, getClass().getName(), "makeImageRequest", ex.getMessage(), ex.getStackTrace());
        }
    }


    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            if (cache == null) {
                // LruCache counts entries unless sizeOf is overridden, so this cache holds at most
                // 25 bitmaps whatever their byte size and evicts the least recently used one.
                cache = new LruCache<>(25);
            }
            // The loader looks up the cache by key before queuing a request and stores each
            // decoded bitmap through putBitmap.
            imageLoader = new ImageLoader(ApplicationController.getInstance().getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }

                @Override
                public void putBitmap(String key, Bitmap value) {
                    cache.put(key, value);
                }
            });
        }
        return imageLoader;
    }

}
