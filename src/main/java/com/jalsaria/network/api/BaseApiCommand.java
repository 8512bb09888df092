/*
 * Sends one API request over HttpURLConnection and hands back either the reply body or an
 * ApiError. executeSyncWithError builds the URL from the shared host and the command's name. It
 * then appends or posts the form-encoded parameters, adds subclass headers and the auth token, and
 * reads the body. execute runs the same steps on an AsyncTask and routes the outcome to a
 * Callback. Bodies of successful GET calls go into one static map keyed by full URL, shared by
 * every command in the process. setHost must run before any command, or the URL's host is the text
 * "null".
 */
package com.jalsaria.network.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP call to the API: GET with the parameters in the query, POST as a form. GET answers are
 * cached in memory by URL, and a cached answer is used when the parameters ask for it.
 */
public abstract class BaseApiCommand {

    /**
     * Used for both the connect and the read timeout when ApiParams leaves them at 0 or below:
     * 15000 ms, which is 15 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 15000;
    /**
     * Maps a full request URL to the body of a successful GET, for the life of the process. Calls
     * run on background threads, so every access synchronizes on this map.
     */
    private static final Map<String, String> cache = new HashMap<String, String>();
    /**
     * Static, so every command built after setHost uses the same host.
     */
    private static String host;

    private final String apiName;
    private final ApiParams params;
    private final boolean isGetRequest;

    protected BaseApiCommand(String apiName, ApiParams params, boolean isGetRequest) {
        this.apiName = apiName;
        // A null params becomes an empty ApiParams, so later reads need no null checks and the
        // query is empty.
        this.params = params != null ? params : new ApiParams();
        this.isGetRequest = isGetRequest;
    }

    /**
     * The API host ("name:port") that the start sets from its setting.
     */
    public static void setHost(String apiHost) {
        host = apiHost;
    }

    protected static String getHost() {
        return host;
    }

    protected String getApiUri(String apiName) {
        return "http://" + getHost() + "/" + apiName;
    }

    /**
     * Hook for per-request headers. A null map is allowed, and entries with a null value are
     * skipped when applied.
     */
    protected Map<String, String> customHeader(Context context) {
        return new HashMap<String, String>();
    }

    /**
     * After executeSyncWithError exactly one of the two is set: result on success or a cache hit,
     * error otherwise.
     */
    public static class ResponseData {
        public String result;
        public ApiError error;
    }

    /**
     * Both methods receive the command's api name, so one callback can serve several commands.
     */
    public interface Callback {
        void onNetworkDone(String apiName, String responseData);

        void onNetworkFail(String apiName, ApiError error);
    }

    /**
     * Blocks; gives the answer's text, or null when there is none.
     */
    public String executeSync(Context context) {
        return executeSyncWithError(context).result;
    }

    /**
     * Blocks; gives the answer's text, or the error when there is none.
     */
    public ResponseData executeSyncWithError(Context context) {
        ResponseData data = new ResponseData();
        String query = encode(params.getParams());
        String uri = getApiUri(apiName);
        // For GET the query joins the URL with "&" if the URL already holds "?", else with "?".
        // For example, params city=a and from=0 give ".../Item.root/?city=a&from=0". POST keeps
        // the URL bare and sends the same text as the body.
        if (isGetRequest && query.length() > 0) {
            uri += (uri.contains("?") ? "&" : "?") + query;
        }
        // The key is the full URL with its query, and ApiParams keeps insertion order. So the same
        // parameters added in another order miss the cache.
        synchronized (cache) {
            if (isGetRequest && params.useCache && cache.containsKey(uri)) {
                data.result = cache.get(uri);
                return data;
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(params.connectTimeout > 0 ? params.connectTimeout : DEFAULT_TIMEOUT);
            conn.setReadTimeout(params.readTimeout > 0 ? params.readTimeout : DEFAULT_TIMEOUT);
            // Custom headers are set before the auth token, so AUTH-TOKEN from the params replaces
            // a custom header of the same name.
            Map<String, String> headers = customHeader(context);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (params.getAuthToken() != null) {
                conn.setRequestProperty("AUTH-TOKEN", params.getAuthToken());
            }
            // The body has to be written before getResponseCode, which sends the request.
            // setDoOutput(true) is what allows getOutputStream.
            if (!isGetRequest) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // Any status but 200, including other 2xx codes, becomes an error such as "404 Not
            // Found" and is never cached.
            if (status != HttpURLConnection.HTTP_OK) {
                data.error = new ApiError(status + " " + conn.getResponseMessage());
                return data;
            }
            data.result = read(conn.getInputStream());
            // The body is stored whether or not useCache was set, so a later call that asks for
            // the cache gets the latest body.
            if (isGetRequest) {
                synchronized (cache) {
                    cache.put(uri, data.result);
                }
            }
        } catch (IOException e) {
            // Connection and read failures are returned as an error carrying the exception's text
            // rather than thrown.
            data.error = new ApiError(e.toString());
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }

    /**
     * Runs the call in the background and reports to the callback, if any, on the main thread.
     */
    public void execute(final Context context, final Callback callback) {
        // doInBackground runs off the main thread and onPostExecute runs on it, so callbacks may
        // touch views.
        new AsyncTask<Void, Void, ResponseData>() {
            @Override
            protected ResponseData doInBackground(Void... voids) {
                return executeSyncWithError(context);
            }

            @Override
            protected void onPostExecute(ResponseData data) {
                // The request still runs without a callback, which is how Tracker sends and
                // forgets.
                if (callback == null) {
                    return;
                }
                if (data.error != null) {
                    callback.onNetworkFail(apiName, data.error);
                } else {
                    callback.onNetworkDone(apiName, data.result);
                }
            }
        }.execute();
    }

    /**
     * Joins key=value pairs with "&" in the map's order, each side URL-encoded as UTF-8. A null
     * value is sent empty: {a:null, b:"x y"} gives "a=&b=x+y".
     */
    private static String encode(Map<String, String> map) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * Buffers the whole body in memory in 4096-byte reads, closes the stream, then decodes the
     * bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
