/*
 * Sends an HttpRequest over HttpURLConnection and turns the outcome into an HttpResponse. execute
 * opens a connection to the request URL with URL-encoded query parameters, timeouts and cache
 * setting, then sets the method, copies headers, writes the body, connects and reads either the
 * success body or the error stream. Plain HTTP goes through executeConnection only when the
 * request allows it. Exceptions raised inside execute come back as a response with code -998
 * rather than being thrown.
 */
package io.privonor.protection.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpSender {

    /**
     * Does nothing when the body is null or empty. Compression is chosen by looking up the exact
     * lowercase key "content-encoding" in the request headers. Closing the stream in finally also
     * finishes the gzip trailer, which must happen before the response code is read.
     */
    static void writeBody(final HttpRequest request, final HttpURLConnection urlConnection) throws IOException {
        DataOutputStream wr = null;
        if (!TextUtils.isEmpty(request.body)) {
            try {
                urlConnection.setDoOutput(true);

                if ("gzip".equals(request.headers.get("content-encoding"))) {
                    wr = new DataOutputStream(new GZIPOutputStream(urlConnection.getOutputStream()));
                } else {
                    wr = new DataOutputStream(urlConnection.getOutputStream());
                }

                wr.write(request.body.getBytes("UTF-8"));
                wr.flush();
            } finally {
                closeQuietly(wr);
            }
        }
    }

    /**
     * setRequestProperty replaces any earlier value for the same key. It must run before
     * writeBody, because getOutputStream connects and request properties can no longer be set
     * after that.
     */
    static void applyHeaders(@NonNull final HttpRequest request, final HttpURLConnection urlConnection) {
        for (final Map.Entry<String, String> entry : request.headers.entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    public static HttpResponse execute(final HttpRequest request) throws IOException {
        URLConnection urlConnection = null;

        try {
            urlConnection = openConnection(request);

            // Any connection that is not HTTPS lands here, and executeConnection then checks that
            // it is HTTP at all.
            if (!(urlConnection instanceof HttpsURLConnection)) {
                if (request.isAllowHttp())
                    return executeConnection(urlConnection, request);
                // Caught by the catch below and returned as a -998 response.
                throw new IllegalStateException("Only Https connection allowed or set allowHttp in the HttpRequest");
            }

            HttpsURLConnection urlHttpsConnection = (HttpsURLConnection) urlConnection;
            urlHttpsConnection.setRequestMethod(request.method);
            applyHeaders(request, urlHttpsConnection);
            writeBody(request, urlHttpsConnection);

            urlHttpsConnection.connect();

            HttpResponse response;

            int responseCode = urlHttpsConnection.getResponseCode();
            // Only 200 counts as success. A 201 or 204 takes the error branch, where
            // getErrorStream is usually null, so the message becomes "No Data".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response = new HttpResponse(responseCode, readResponse(urlHttpsConnection), null);
            } else {
                String responseMessage = readStream(urlHttpsConnection.getErrorStream());
                response = new HttpResponse(responseCode, null, new ResponseError("Http Error", responseMessage, responseCode));
            }

            return response;
        } catch (Exception e) {
            return new HttpResponse(-998, null, new ResponseError("Exception", e));
        } finally {
            // Only the HTTPS path is disconnected here. executeConnection disconnects the plain
            // HTTP connection itself.
            if (urlConnection instanceof HttpsURLConnection)
                ((HttpsURLConnection) urlConnection).disconnect();
        }
    }

    static String readStream(final InputStream input) throws IOException {
        // A missing stream yields the placeholder text instead of an exception.
        if (input == null) return "No Data";

        BufferedReader reader = null;

        try {
            StringBuilder builder = new StringBuilder();
            // Decodes with the platform default charset, not the UTF-8 used for writing.
            reader = new BufferedReader(new InputStreamReader(input));

            String line;
            // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            return builder.toString();
        } finally {
            closeQuietly(reader);
            // Closing the reader already closes input, so this second close is harmless.
            closeQuietly(input);
        }
    }

    private static HttpResponse executeConnection(final URLConnection urlConnection, final HttpRequest request) throws IOException {
        // Returns an error response rather than throwing, matching execute's contract.
        if (!(urlConnection instanceof HttpURLConnection)) {
            return new HttpResponse(-998, null, new ResponseError(new IllegalStateException("Connection is not HTTP")));
        }

        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) urlConnection;
            httpURLConnection.setRequestMethod(request.method);
            applyHeaders(request, httpURLConnection);
            writeBody(request, httpURLConnection);
            httpURLConnection.connect();

            HttpResponse response;
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response = new HttpResponse(responseCode, readResponse(httpURLConnection), null);
            } else {
                String errorMessage = readStream(httpURLConnection.getErrorStream());
                response = new HttpResponse(responseCode, null, new ResponseError("Http Error", errorMessage, responseCode));
            }
            return response;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Close failures are swallowed so cleanup in finally blocks cannot mask the real result or
     * exception.
     */
    static void closeQuietly(@Nullable final Closeable closeable) {
        if (closeable == null) return;

        try {
            closeable.close();
        } catch (IOException ignored) {}
    }

    private static String readResponse(final HttpURLConnection urlConnection) throws IOException {
        String contentEncoding = urlConnection.getContentEncoding();
        // Decompresses only when the server declares the content encoding as exactly "gzip".
        if ("gzip".equals(contentEncoding))
            return readStream(new GZIPInputStream(urlConnection.getInputStream()));
        else
            return readStream(urlConnection.getInputStream());
    }

    private static URLConnection openConnection(final HttpRequest request) throws IOException {
        // The prefix check accepts both "http" and "https". Other URLs raise an exception, which
        // execute turns into a -998 response.
        if (!request.url.startsWith("http")) {
            throw new IllegalArgumentException("There is no HOST for the provided url: " + request.url);
        }

        StringBuilder url = new StringBuilder();
        url.append(request.url);

        if (request.params != null && !request.params.isEmpty()) {
            int pos = 0;
            for (Map.Entry<String, String> p : request.params.entrySet()) {
                try {
                    if (pos == 0) {
                        url.append("?");
                    } else {
                        url.append("&");
                    }

                    url.append(String.format("%s=%s", p.getKey(), URLEncoder.encode(p.getValue(), "UTF-8")));
                    // pos advances only after a successful append, so the first written parameter
                    // always gets "?" and later ones get "&".
                    pos++;
                } catch (UnsupportedEncodingException ignored) {}
            }
        }

        URL requestURL = new URL(url.toString());
        URLConnection urlConnection = requestURL.openConnection();
        urlConnection.setConnectTimeout(request.connectTimeout);
        urlConnection.setReadTimeout(request.readTimeout);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(request.useCaches);
        return urlConnection;
    }
}
