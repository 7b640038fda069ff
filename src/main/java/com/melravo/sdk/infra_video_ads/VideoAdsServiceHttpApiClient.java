/*
 * Wraps a JSON-over-HTTP API for video ad views. Each call builds a relative path, and sendRequest
 * joins it to the base URL and the "public/v1/" prefix, sends the session token as a header, and
 * returns the response body only when the status equals the one the caller expects. startView then
 * reads the "viewToken" field from that body; completeView, cancelView and reportViewError expect
 * 204 and discard the body. Encoding, I/O, unexpected-status and parse failures all surface as
 * VideoAdsException, with -1 as the code when there is no HTTP status.
 */
package com.melravo.sdk.infra_video_ads;

import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StreamUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class VideoAdsServiceHttpApiClient {
    private String apiPrefix;
    private String baseUrl;

    private enum Method {
        GET,
        POST
    }

    VideoAdsServiceHttpApiClient(String baseUrl) {
        this.apiPrefix = "public/v1/";
        this.baseUrl = baseUrl;
    }

    /**
     * A body that is not a JSON object, or that lacks the key, becomes a VideoAdsException with
     * code -1 carrying the whole body.
     */
    private String parseField(String keyToParse, String jsonData) throws VideoAdsException {
        try {
            JSONObject responseJson = new JSONObject(jsonData);
            return responseJson.getString(keyToParse);
        } catch (JSONException e) {
            throw new VideoAdsException(-1, "Invalid response: " + jsonData);
        }
    }

    /**
     * Each type becomes its own repeated parameter, so {"a", "b c"} gives
     * "placements?&types=a&types=b+c", because URLEncoder turns a space into '+'. An empty array
     * gives "placements?".
     */
    String getPlacements(String sessionToken, String[] types) throws VideoAdsException {
        StringBuilder typesQueryParam = new StringBuilder();
        for (String type : types) {
            try {
                typesQueryParam.append("&types=").append(URLEncoder.encode(type, "UTF-8"));
            } catch (UnsupportedEncodingException urlException) {
                throw new VideoAdsException(-1, urlException.getMessage());
            }
        }
        return sendRequest(sessionToken, "placements?" + typesQueryParam.toString(), Method.GET, HttpURLConnection.HTTP_OK);
    }

    /**
     * Success is signalled only by not throwing; the 204 response has no body to return.
     */
    void completeView(String sessionToken, String viewToken) throws VideoAdsException {
        sendRequest(sessionToken, "views/" + viewToken + "/complete", Method.POST, HttpURLConnection.HTTP_NO_CONTENT);
    }

    void reportViewError(String sessionToken, String viewToken) throws VideoAdsException {
        sendRequest(sessionToken, "views/" + viewToken + "/error", Method.POST, HttpURLConnection.HTTP_NO_CONTENT);
    }

    /**
     * The placement id is URL-encoded into the path, and the returned token is the path segment
     * the complete, cancel and error calls use.
     */
    String startView(String sessionToken, String placementId) throws VideoAdsException {
        try {
            return parseField("viewToken", sendRequest(sessionToken, "placements/" + URLEncoder.encode(placementId, "UTF-8") + "/view", Method.POST, HttpURLConnection.HTTP_OK));
        } catch (UnsupportedEncodingException urlException) {
            throw new VideoAdsException(-1, urlException.getMessage());
        }
    }

    void cancelView(String sessionToken, String viewToken) throws VideoAdsException {
        sendRequest(sessionToken, "views/" + viewToken + "/cancel", Method.POST, HttpURLConnection.HTTP_NO_CONTENT);
    }

    /**
     * The base URL gets a '/' only when it lacks one, so base "x" and base "x/" both give
     * "x/public/v1/views/T/complete".
     */
    private String sendRequest(String sessionToken, String queryString, Method httpMethod, int expectedStatusCode) throws VideoAdsException {
        HttpURLConnection httpURLConnection = null;
        try {
            String url = (this.baseUrl.endsWith("/") ? this.baseUrl : this.baseUrl + "/") + this.apiPrefix + queryString;
            Logger.trace(url);
            try {
                httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                // Only connecting is bounded at 60 seconds; no read timeout is set here.
                httpURLConnection.setConnectTimeout(60000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("sessionToken", sessionToken);
                // GET and POST differ here only by the doOutput flag; no request body is written.
                if (httpMethod == Method.POST) {
                    httpURLConnection.setDoOutput(true);
                }
                // This sends the request and waits for the status, so connection failures surface
                // here and land in the IOException handler.
                int responseCode = httpURLConnection.getResponseCode();
                Logger.debug("RESPONSE: " + responseCode + " REQUEST: " + url);
                // Success statuses read the normal stream, which is empty for a 204; error
                // statuses read the error stream.
                BufferedInputStream in = new BufferedInputStream(responseCode < 400 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream());
                String responseData = StreamUtil.readToString(in, new byte[1024]);
                in.close();
                // Any other status counts as an error, including a different 2xx, such as 200 for
                // a call that expects 204.
                if (responseCode == expectedStatusCode) {
                    return responseData;
                }
                String errorMessage;
                // The crash report is sent before the message is parsed, so each unexpected status
                // produces one report carrying the path and the raw body.
                CrashReporter.getInstance().report(HandledExceptionKeys.IVAS_ILLEGAL_STATE, new IllegalStateException(String.format(Locale.ENGLISH, "UNEXPECTED IVAS RESPONSE|%s|%s", queryString, responseData)));
                // A body without a string "message" field falls back to the raw text with double
                // quotes removed, so {"error":"bad"} becomes "could not parse IVAS response:
                // {error:bad}".
                try {
                    errorMessage = new JSONObject(responseData).getString("message");
                } catch (Throwable parseError) {
                    errorMessage = "could not parse IVAS response: " + responseData.replaceAll("\"", "");
                }
                throw new VideoAdsException(responseCode, errorMessage);
            } catch (IOException ioException) {
                throw new VideoAdsException(-1, ioException.getClass().getSimpleName() + ": " + ioException.getMessage());
            }
        } finally {
            // The connection is null only when openConnection itself failed; otherwise it is
            // disconnected on every exit path.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
