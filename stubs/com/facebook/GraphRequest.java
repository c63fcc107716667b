// Stand-in for the Facebook SDK's GraphRequest: an HTTP GET of a Graph path with its parameters (and the
// current token as access_token) on the base URL set by the system property "facebook.graph.url"
// (default https://graph.facebook.com). The answer comes back as a GraphResponse.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

public class GraphRequest {
    public static final String BASE_URL_PROPERTY = "facebook.graph.url";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback == null ? null : new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public GraphRequestAsyncTask executeAsync() {
        return new GraphRequestBatch(Collections.singletonList(this)).executeAsync();
    }

    Callback getCallback() {
        return callback;
    }

    String getUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY, "https://graph.facebook.com");
        // The SDK also puts its API version before the path and adds format and sdk parameters;
        // this stub sends only the bare path and the given parameters.
        Uri.Builder builder = Uri.parse(base.replaceAll("/+$", "") + "/" + graphPath.replaceAll("^/+", "")).buildUpon();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            builder.appendQueryParameter(key, value == null ? "" : value.toString());
        }
        if (accessToken != null) {
            builder.appendQueryParameter("access_token", accessToken.getToken());
        }
        return builder.build().toString();
    }

    /** Sends the GET on the calling thread. */
    GraphResponse send() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            JSONObject json = null;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                if (status < 400) {
                    return new GraphResponse(this, null, new FacebookRequestError(status, "Unparsable response: " + e.getMessage(), e));
                }
            }
            if (status >= 400 || (json != null && json.has("error"))) {
                JSONObject error = json == null ? null : json.optJSONObject("error");
                String message = error != null ? error.optString("message", "HTTP " + status) : "HTTP " + status;
                return new GraphResponse(this, null, new FacebookRequestError(status, message, null));
            }
            return new GraphResponse(this, json, null);
        } catch (IOException e) {
            return new GraphResponse(this, null, new FacebookRequestError(-1, String.valueOf(e), e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + graphPath + ", parameters: " + parameters + "}";
    }
}
