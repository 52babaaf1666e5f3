/*
 * Runs HttpSender.execute against a local MockWebServer under Robolectric, and checks both what
 * the server records and the returned HttpResponse. One test uses HTTPS with a PUT, query params
 * and a gzip content-encoding header, and expects a compressed request body and an inflated
 * gzipped reply. Another expects plain http to be refused until allowHttp is set. The last expects
 * HTTP errors, connection failures and an ftp URL to come back as responses, not exceptions.
 */
package io.privonor.protection.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server, shut down in
     * tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void useHttps() throws Exception {
        // Trusts only this localhost certificate for default HttpsURLConnection sockets; the
        // setting is global, so it must precede execute.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(InetAddress.getByName("localhost").getCanonicalHostName())
                .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    /**
     * Targets /p on the mock server; the URL is https only if useHttps ran first.
     */
    private HttpRequest request(final String method, final String body) {
        HttpRequest request = new HttpRequest();
        request.url = server.url("/p").toString();
        request.method = method;
        request.body = body;
        return request;
    }

    @Test
    public void httpsRequestSendsEverythingAndGzipsBothWays() throws Exception {
        useHttps();
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(new Buffer().write(gzip("ok"))));
        HttpRequest request = request("PUT", "hello");
        // Lowercase gzip header; the recorded body below must gunzip back to hello.
        request.headers.put("content-encoding", "gzip");
        request.params = new LinkedHashMap<>();
        request.params.put("a", "1");
        // The space must form-encode to "+", and LinkedHashMap keeps insertion order, giving
        // /p?a=1&b=x+y.
        request.params.put("b", "x y");

        HttpResponse response = HttpSender.execute(request);

        assertEquals(200, response.code);
        // The reply was gzipped, so a plain "ok" shows the sender inflated it.
        assertEquals("ok", response.body);
        assertNull(response.error);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("PUT", recorded.getMethod());
        assertEquals("/p?a=1&b=x+y", recorded.getPath());
        assertEquals("hello", new String(new GZIPInputStream(recorded.getBody().inputStream()).readAllBytes(), "UTF-8"));
    }

    @Test
    public void plainHttpRunsOnlyWhenAllowed() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        // Both responses stay queued while the refused call makes no request.
        server.enqueue(new MockResponse().setResponseCode(204));
        // Non-ASCII text checks UTF-8 encoding: ü is two bytes, € three.
        HttpRequest request = request("PUT", "hi \u00fc \u20ac");

        HttpResponse refused = HttpSender.execute(request);
        assertEquals(-998, refused.code);
        assertTrue(refused.error.exception instanceof IllegalStateException);
        assertEquals(0, server.getRequestCount());

        request.setAllowHttp(true);
        HttpResponse response = HttpSender.execute(request);
        assertEquals("done", response.body);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("PUT", recorded.getMethod());
        assertEquals("hi \u00fc \u20ac", recorded.getBody().readUtf8());

        request.method = "DELETE";
        request.body = null;
        HttpResponse noContent = HttpSender.execute(request);
        assertEquals(204, noContent.code);
        // A 204 still carries an error, with message "No Data".
        assertEquals("No Data", noContent.error.message);
        assertEquals("DELETE", server.takeRequest().getMethod());
    }

    @Test
    public void errorsComeBackAsResponses() throws Exception {
        useHttps();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        HttpRequest request = request("GET", null);

        HttpResponse notFound = HttpSender.execute(request);
        assertEquals(404, notFound.code);
        // For a 404 the server text lands in error.message, not in body.
        assertNull(notFound.body);
        assertEquals("Http Error", notFound.error.title);
        assertEquals("missing", notFound.error.message);
        assertEquals(404, notFound.error.code);

        server.shutdown();
        // With the server down, execute returns a response rather than throwing.
        HttpResponse refused = HttpSender.execute(request);
        assertEquals(-998, refused.code);
        assertEquals("Exception", refused.error.title);

        request.url = "ftp://localhost/";
        assertTrue(HttpSender.execute(request).error.exception instanceof IllegalArgumentException);
    }

    /**
     * Closing the stream writes the gzip trailer before the bytes are read.
     */
    private static byte[] gzip(final String text) throws Exception {
        Buffer buffer = new Buffer();
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(buffer.outputStream())) {
            out.write(text.getBytes("UTF-8"));
        }
        return buffer.readByteArray();
    }
}
