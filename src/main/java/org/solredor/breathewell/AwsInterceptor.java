/*
 * OkHttp interceptor that signs each request passing through it with AWS Signature Version 4,
 * using the session credentials given at construction. sign copies the URL, query parameters,
 * method and body into an AWS DefaultRequest, and AWS4Signer computes the signing headers. Those
 * headers are then written back onto a copy of the OkHttp request. The URL is normalised before
 * signing and the same URL is set on the outgoing request, so the signed path is the sent path.
 */
package org.solredor.breathewell;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class AwsInterceptor implements Interceptor {

    @Nonnull
    private final AWSSessionCredentials credentials;
    @Nonnull
    private final AWS4Signer signer;
    @Nonnull
    private final String serviceName;


    public AwsInterceptor(
            @Nonnull AWSSessionCredentials credentials,
            @Nonnull String serviceName,
            @Nonnull String region) {
        this.credentials = credentials;
        this.serviceName = serviceName;

        this.signer = new AWS4Signer();
        this.signer.setServiceName(serviceName);
        this.signer.setRegionName(region);

    }


    @Override
    public Response intercept(@Nonnull Chain chain) throws IOException {
        return chain.proceed(sign(chain.request()));
    }

    @Nonnull
    private Request sign(@Nonnull Request request) throws IOException {
        final Request.Builder builder = request.newBuilder();
        final DefaultRequest awsRequest = new DefaultRequest(serviceName);
        HttpUrl httpUrl = setEndpoint(builder, awsRequest, request.url());
        this.setQueryParams(awsRequest, httpUrl);
        this.setHttpMethod(awsRequest, request.method());
        this.setBody(awsRequest, request.body());

        signer.sign(awsRequest, credentials);
        applyAwsHeaders(builder, awsRequest.getHeaders());

        return builder.build();
    }

    @Nonnull
    private HttpUrl setEndpoint(
            @Nonnull Request.Builder builder,
            @Nonnull DefaultRequest awsRequest,
            @Nonnull HttpUrl httpUrl) {
        final HttpUrl url = ensureTrailingSlash(builder, httpUrl);
        awsRequest.setEndpoint(url.uri());
        return url;
    }

    private void setQueryParams(@Nonnull DefaultRequest awsRequest, @Nonnull HttpUrl httpUrl) {
        for (String p : httpUrl.queryParameterNames()) {
            awsRequest.addParameter(p, httpUrl.queryParameter(p));
        }
    }

    private void setHttpMethod(@Nonnull DefaultRequest awsRequest, @Nonnull String method) {
        // Enum.valueOf throws IllegalArgumentException for a method name with no matching
        // HttpMethodName constant.
        awsRequest.setHttpMethod(HttpMethodName.valueOf(method));
    }

    private void setBody(@Nonnull DefaultRequest awsRequest, @Nullable RequestBody body)
            throws IOException {
        // The signer hashes the payload, so the bytes are copied out here, while the OkHttp
        // request keeps its own body and writes it again when sent. Content-Length comes from
        // contentLength(), for example "0" for the empty DELETE body.
        if (body != null) {
            final Buffer buf = new Buffer();
            body.writeTo(buf);
            awsRequest.setContent(new ByteArrayInputStream(buf.readByteArray()));
            awsRequest.addHeader("Content-Length", String.valueOf(body.contentLength()));
            buf.close();
        }
    }

    private void applyAwsHeaders(
            @Nonnull Request.Builder builder, @Nonnull Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // header() replaces any header of the same name, so the signer's values, such as
            // Authorization, X-Amz-Date and the session token header, override any the caller set.
            builder.header(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Appends an empty path segment (a trailing slash) when the URL path doesn't already end
     * with one, and applies the changed URL to the builder.
     */
    @Nonnull
    private HttpUrl ensureTrailingSlash(
            @Nonnull Request.Builder builder, @Nonnull HttpUrl httpUrl) {
        HttpUrl out = httpUrl;
        // Example: /prod/sessions ends with the segment "sessions", so it becomes /prod/sessions/,
        // while /prod/sessions/ already ends with an empty segment and is left as it is. Setting
        // the builder URL keeps the sent path equal to the signed one.
        if (!out.pathSegments().get(out.pathSize() - 1).isEmpty()) {
            out = out.newBuilder().addPathSegment("").build();
            builder.url(out);
        }
        return out;
    }
}
