/*
 * Turns outgoing connections, custom HTTP requests and incoming servlet requests into AWS SDK
 * request objects, signs them with an S3 V4 signer helper and fixed credentials, and authenticates
 * incoming signed requests. buildRequest is the common path: the other builders gather URL,
 * method, headers, parameters and body and pass them to it. isAuthenticated first checks that the
 * Authorization header declares the required signed headers. It then re-signs the same request
 * with the client's date, keeping only SIGNED_HEADERS, and compares the result with the received
 * value. Last, it checks the nonce and date against ReplayGuard. Signing writes into the request's
 * own header map, so callers see their request altered.
 */
package com.ralreza.server.listener.s3;

import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.services.s3.request.S3HandlerContextKeys;
import com.amazonaws.util.SdkHttpUtils;
import com.ralreza.server.security.replay.ReplayGuard;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;
import com.ralreza.web.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class S3RequestSigner {
    // Date format in AWS - 20210531T123559Z
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'").withZoneUTC();
    /**
     * Lowercase names of the only headers copied into a request when it is re-signed for checking,
     * and the only headers collectSignedHeaders reads from a servlet request; it cannot be changed
     * once the static block has run.
     */
    public static final Set<String> SIGNED_HEADERS;
    public static final String AMZ_DATE_HEADER = "x-amz-date";
    public static final String NONCE_HEADER = "x-nonce";
    /**
     * Expected SHA-256 hex digest of the AWSS3V4Signer class file, compared in
     * isSignerClassModified.
     */
    private static final String SIGNER_CLASS_HASH = "cec2ef88b6d8b8009b7f26f6b2bc2e47b7b2440d0b9a3b9695cfa0fb8ba908fb";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String ACCESS_KEY = "sentry";
    static {
        // headers kept when a received request is signed again
        Set<String> requiredHeaders = new HashSet<>();
        requiredHeaders.add(NONCE_HEADER);
        requiredHeaders.add("content-type");
        SIGNED_HEADERS = Collections.unmodifiableSet(requiredHeaders);
    }

    private S3RequestSigner() {
        // utility
    }

    /////////////////////////////////////////////////////////////////////////////////
    ///////////  SIGNING
    /////////////////////////////////////////////////////////////////////////////////
    public static String getAuthorization(Request<?> request) {
        // sign writes the Authorization header into the request passed in, so the value is read
        // back from that same request afterwards.
        S3SignerHelper signer = newSigner();
        signer.sign(request, getCredentials());

        return request.getHeaders().get(AUTHORIZATION_HEADER);
    }

    public static AWSCredentials getCredentials() {
        return new BasicAWSCredentials("sentry", "YOUR_SECRET_KEY");
    }

    public static S3SignerHelper newSigner() {
        return new S3SignerHelper();
    }

    public static DefaultRequest<?> fromConnection(HttpURLConnection connection,
            Map<String, String> headers, InputStream content, Map<String, List<String>> parameters) {
        // Unlike buildRequestFromBytes, the service name here comes from the connection's host.
        return buildRequest(connection.getURL().toString(), connection.getRequestMethod(),
                headers, parameters, content, serviceNameFromUrl(connection.getURL()));
    }

    private static String serviceNameFromUrl(URL url) {
        String serviceName;
        String host = url.getHost();
        int i = host.indexOf('.');
        // Traced examples: "bucket.s3.example.com" gives "s3", "sts.example.com" gives "sts", and
        // "localhost" has no dot (i is -1), so the whole host is used; a leading dot (i is 0) also
        // falls through to the whole host.
        if (host.contains(".s3.")) {
            serviceName = "s3";
        } else if (i > 0) {
            serviceName = host.substring(0, i);
        } else {
            serviceName = host;
        }
        return serviceName.toLowerCase();
    }

    //build a request from a custom HTTP request
    public static DefaultRequest<?> fromHttpRequest(HttpRequest httpRequest) {
        // Query parameters are passed as an empty map; only URL, method, headers and body come
        // from the HttpRequest.
        return buildRequestFromBytes(httpRequest.getUrl(), httpRequest.getHttpMethod(),
                httpRequest.getHeaders(), new LinkedHashMap<>(), httpRequest.getContent());
    }

    //build a request from an HttpServletRequest.
    //this is useful for a filter that looks for S3 signed requests
    public static DefaultRequest<?> fromServletRequest(HttpServletRequest request) {
        byte[] bodyBytes;
        try {
            // Reading consumes the servlet input stream, so the body is also kept as a UTF-8
            // string in the "body" attribute for later readers; if reading fails the body becomes
            // empty and is hashed as zero bytes.
            bodyBytes = IOUtils.toByteArray(request.getInputStream());
            request.setAttribute("body", StringUtils.newStringUtf8(bodyBytes));
        } catch (IOException e) {
            bodyBytes = new byte[0];
            e.printStackTrace();
        }

        // Only headers named in SIGNED_HEADERS are collected, and each parameter array is copied
        // into its own list.
        return buildRequestFromBytes(request.getRequestURL().toString(), request.getMethod(),
                collectSignedHeaders(request), toParameterLists(request.getParameterMap()), bodyBytes);
    }

    public static DefaultRequest<?> buildRequestFromBytes(String request, String httpMethod,
            Map<String, String> headers, Map<String, List<String>> parameters, byte[] body) {
        // The service is always "license" here, so encodePath does not decode the path for these
        // requests.
        return buildRequest(request, httpMethod,
                headers, parameters, new ByteArrayInputStream(body),  "license");
    }

    public static DefaultRequest<?> buildRequest(String requestURL, String httpMethod,
            Map<String, String> headers, Map<String, List<String>> parameters, InputStream body,
            String service) {
        DefaultRequest<?> sdkRequest = new DefaultRequest<>(service);

        try {
            URL url = new URL(requestURL);
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();
            if (AddressValidator.isDefaultPort(protocol, port)) {
                port = -1;
            }
            // The endpoint keeps only scheme, host and port; the path becomes the resource path
            // and the query is carried by the parameters map instead.
            sdkRequest.setEndpoint(new URI(protocol, null, host, port, null, null, null));
            sdkRequest.setResourcePath(encodePath(url.getPath(), "s3".equals(service)));
        } catch (URISyntaxException | MalformedURLException e) {
            // endpoint and resource path stay unset
        }
        // HttpMethodName.valueOf throws IllegalArgumentException for a method name the SDK enum
        // does not define.
        sdkRequest.setHttpMethod(HttpMethodName.valueOf(httpMethod.toUpperCase()));
        sdkRequest.setHeaders(headers);
        // this is needed to calc the SHA-256 hash of content, which AWS SDK needs
        sdkRequest.addHandlerContext(S3HandlerContextKeys.IS_PAYLOAD_SIGNING_ENABLED, Boolean.TRUE);
        sdkRequest.setParameters(parameters);
        sdkRequest.setContent(body);

        return sdkRequest;
    }

    /////////////////////////////////////////////////////////////////////////////////
    ///////////  UTILITY
    /////////////////////////////////////////////////////////////////////////////////
    private static String encodePath(String path, boolean normalize) {
        String encodedPath = path;
        if (normalize) {
            // For S3 the path is decoded first so already-escaped characters are not escaped
            // twice, e.g. "/a%20b" becomes "/a b" and then "/a%20b" again rather than "/a%2520b".
            encodedPath = PathDecoder.decode(path);
        }
        return SdkHttpUtils.urlEncode(encodedPath, true);
    }

    private static Map<String, String> lowercaseSignedHeaders(Request<?> request) {
        Map<String, String> lower = new HashMap<>();
        // Names are matched in lowercase; if two names differ only in case, the later one in
        // iteration order overwrites the earlier.
        request.getHeaders().forEach((name, value) -> {
            String lcName = name.toLowerCase();
            if (SIGNED_HEADERS.contains(lcName)) {
                lower.put(lcName, value);
            }
        });
        return lower;
    }

    private static Map<String, List<String>> toParameterLists(Map<String, String[]> params) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        params.forEach((name, values) -> result.put(name, new ArrayList<>(Arrays.asList(values))));
        return result;
    }

    private static Map<String, String> collectSignedHeaders(HttpServletRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            // Repeated headers are joined with commas in arrival order, e.g. two values "a" and
            // "b" give "a,b".
            String name = headerNames.nextElement().toLowerCase();
            if (SIGNED_HEADERS.contains(name.toLowerCase())) {
                // there might be multiple headers with the same name
                StringBuilder values = new StringBuilder();
                Enumeration<String> h = request.getHeaders(name);
                while (h.hasMoreElements()) {
                    String value = h.nextElement();
                    if (values.length() > 0) {
                        values.append(",");
                    }
                    values.append(value);
                }
                headers.put(name, values.toString());
            }
        }
        return headers;
    }

    public static Set<String> getSignedHeaders(HttpServletRequest request) {
        String authHeader = request.getHeader(AUTHORIZATION_HEADER);
        return parseSignedHeaders(authHeader);
    }

    public static Set<String> parseSignedHeaders(String authHeader) {
        List<String> parts = StringUtils.splitToList(authHeader, ",");
        String SignedHeaders = null;
        for (String part : parts) {
            // If several parts start with "SignedHeaders", the last one wins; everything after its
            // first "=" is split on ";", e.g. "SignedHeaders=host;x-nonce" gives {"host",
            // "x-nonce"}.
            if (part.startsWith("SignedHeaders")) {
                SignedHeaders = part.substring(part.indexOf("=") + 1);
            }
        }
        return StringUtils.splitToSet(SignedHeaders, ";");
    }

    /////////////////////////////////////////////////////////////////////////////////
    ///////////  AUTHENTICATION
    /////////////////////////////////////////////////////////////////////////////////
    public static boolean isAuthenticated(Request<?> request) {
        // Checks run in order (Authorization present, required names declared, signature
        // recomputed, then nonce and time), and the first failure returns false.
        Map<String, String> h = request.getHeaders();
        String authorization = h.get(AUTHORIZATION_HEADER);
        if (authorization == null) {
            return false;
        }

        Set<String> signedHeaders = parseSignedHeaders(authorization);
        // Only the client's declared SignedHeaders list is checked here, not whether those headers
        // are actually present.
        if (missingRequiredHeaders(signedHeaders)) {
            return false;
        }

        String amzDate = h.get(AMZ_DATE_HEADER);
        // This call replaces the request's headers and Authorization value, so the request is
        // altered whichever way it returns.
        if (signatureMismatch(request, authorization, amzDate)) {
            return false;
        }

        String nonce = h.get(NONCE_HEADER);
        return isNonceAccepted(nonce, amzDate);
    }

    private static boolean missingRequiredHeaders(Set<String> signedHeaders) {
        // check required headers
        if (signedHeaders.isEmpty()) {
            return true;
        }
        // All five names must be declared; a list lacking x-nonce, for example, fails.
        return (!signedHeaders.contains("content-type")
                || !signedHeaders.contains("host")
                || !signedHeaders.contains("x-amz-content-sha256")
                || !signedHeaders.contains(AMZ_DATE_HEADER)
                || !signedHeaders.contains(NONCE_HEADER)
        );
    }

    /**
     * recvdSignature is the whole received Authorization value, compared as a string with the
     * recomputed header.
     */
    public static boolean signatureMismatch(Request<?> request, String recvdSignature, String amzDate) {
        // If the signer class has been modified, refuse to authenticate.
        if (isSignerClassModified()) {
            return true;
        }

        AWSCredentials creds = getCredentials();
        S3SignerHelper signer = newSigner();

        // The client's date is reused so the recomputed signature covers the same timestamp; a
        // value not shaped like "20210531T123559Z" makes parseMillis throw
        // IllegalArgumentException.
        if (amzDate != null) {
            // set date on the signer to have the same signature
            long timeMillis = DATE_FORMAT.parseMillis(amzDate);
            signer.setDate(new Date(timeMillis));
        }

        // set headers, in lowercase
        request.setHeaders(lowercaseSignedHeaders(request));

        // sign the request
        signer.sign(request, creds);

        // Signing overwrote Authorization in the header map, so this reads the recomputed value.
        return !request.getHeaders().get(AUTHORIZATION_HEADER).equals(recvdSignature);
    }

    // Checks the AWSS3V4Signer class file against a known SHA-256 hash
    public static boolean isSignerClassModified() {
        Class<AWSS3V4Signer> clazz = AWSS3V4Signer.class;
        // This gives "com/amazonaws/services/s3/internal/AWSS3V4Signer.class", looked up through
        // the loader that loaded the class.
        String resourceName = clazz.getName().replace('.', '/') + ".class";

        try (InputStream classInputStream = clazz.getClassLoader().getResourceAsStream(resourceName)) {
            if (classInputStream == null) {
                // A class file that cannot be found counts as modified.
                return true;
            }
            String sha256Hash = DigestUtils.sha256Hex(classInputStream);
            return !SIGNER_CLASS_HASH.equals(sha256Hash);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // the class could not be read: assume it's been modified
        return true;
    }

    private static boolean isNonceAccepted(String nonce, String amzDate) {
        if (amzDate == null) {
            return false;
        }
        if (StringUtils.isEmpty(nonce)) {
            return false;
        }

        ReplayGuard rg = ReplayGuard.getInstance();
        long timeMillis = DATE_FORMAT.parseMillis(amzDate);
        long nowMillis = System.currentTimeMillis();

        // is it expired?
        if (Math.abs(timeMillis - nowMillis) > rg.getTolerance()) {
            return false;
        }

        // valid time - have we seen it before?
        boolean result = false;
        try {
            String nonceString = nonce;
            // The nonce is accepted only when the guard's check returns false, and any exception
            // from the guard rejects it.
            result = !rg.checkReplayWithLengthCheck(nonceString, null, false);
        } catch (Exception dbe) {
            return false;
        }

        return result;
    }
}
