/*
 * Sends DELETE requests that carry a body over its own HttpURLConnection, and leaves every other
 * request to HurlStack. It applies the timeouts, disables caching, merges headers, writes the
 * body, then gathers the status, headers and full response bytes into Volley's HttpResponse.
 */
package com.teltarel.rxpharmacy.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HurlStack that also sends the body of a DELETE request; HurlStack sends a DELETE without one.
 */
class RxHttpStack extends HurlStack {

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        byte[] body = request.getBody();
        // A DELETE without a body and every other method go through HurlStack unchanged.
        if (request.getMethod() != Request.Method.DELETE || body == null) {
            return super.executeRequest(request, additionalHeaders);
        }

        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        try {
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setUseCaches(false);
            // The additional headers are put in last, so they override request headers with the
            // same name.
            Map<String, String> headers = new HashMap<>(request.getHeaders());
            headers.putAll(additionalHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestMethod("DELETE");
            // setDoOutput must come before getOutputStream, or HttpURLConnection refuses to open a
            // stream for writing.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            List<Header> responseHeaders = new ArrayList<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, so it is skipped here
                // rather than turned into a header.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        responseHeaders.add(new Header(field.getKey(), value));
                    }
                }
            }
            // Status 400 and above reads the error stream, which may be null; the null check then
            // yields an empty body instead of an exception.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                content.write(buffer, 0, n);
            }
            return new HttpResponse(status, responseHeaders, content.toByteArray());
        } finally {
            // The connection is closed after the body has been read fully into memory, and also
            // when any step throws.
            connection.disconnect();
        }
    }
}
