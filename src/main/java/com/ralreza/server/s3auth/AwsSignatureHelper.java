package com.ralreza.server.s3auth;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.s3.S3RequestSigner;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mortbay.util.UrlEncoded;

/**
 * Utility class for the policies that use an AWS signature to authenticate requests
 */
public final class AwsSignatureHelper
{
    private AwsSignatureHelper()
    {
        // This class is not meant to be instantiated
        // all methods are static and should be called
        // directly on the class using className.methodName
    }

    /**
     * Signs a connection for AWS V4 signature using the access key and secret key of the policy.
     * @param connection The connection to sign
     * @param state The ProcessState for the request
     * @param policy The policy to use
     * @param funnel The payload for the body of this request.
     * @throws DataFunnelExportException If a problem occurs while reading the request body
     * @throws IOException If a problem occurs while reading the request body
     */
    public static void signRequest(HttpURLConnection connection, ProcessState state, AbstractHttpRemotePolicy policy,
            DataFunnel funnel) throws DataFunnelExportException, IOException
    {
        // When the policy does not use the AWS signature, neither the connection nor the state is
        // changed, not even the content type.
        if (!policy.isUseAwsSignature())
        {
            // We don't do anything if we're not using the AWS signature.
            return;
        }

        // This runs before prepareSignatureHeaders reads the request headers, so the copy taken
        // for signing sees whatever it sets.
        HttpUtil.ensureContentType(state);

        // Start from the request headers without any earlier signature headers.
        MultiMap headers = prepareSignatureHeaders(state);

        // We need the bytes to know the Content-Length for signing.
        byte[] bytes = funnel.getBytes();
        // The byte array is read before the stream is opened. The stream stays open until signing
        // is done and is closed when this block ends.
        try (InputStream is = funnel.getStream())
        {
            // The Content-Length header is set to the length of the payload.
            state.addRequestHeader("Content-Length", Long.toString(bytes.length));

            // The query parameters come from the action and from the header values; see
            // buildQueryParams.
            DefaultRequest request = S3RequestSigner.fromConnection(
                    connection,
                    headers.toMap(),
                    is,
                    buildQueryParams(state));

            // Prepare and sign the request.
            BasicAWSCredentials credentials = new BasicAWSCredentials(policy.getAccessKey(), policy.getSecretKey());
            // This is the S3 variant of the V4 signer. Its service name is taken from the request
            // so the credential scope matches the target service.
            AWS4Signer signer = new AWSS3V4Signer();
            signer.setServiceName(request.getServiceName());

            // This should only be non-null during testing
            signer.setOverrideDate((Date)state.getStateValue(ProcessStateKey.TEST_AWS_OVERRIDE_DATE));
            // Signing adds the signature headers, such as Authorization and the X-Amz ones, to the
            // request's own header map and not to the MultiMap.
            signer.sign(request, credentials);

            // Copy any headers from the signing process that are not already present, because we can't pass
            // our MultiMap into the AWS Signer.
            Map<String, String> modified = request.getHeaders();
            modified.forEach((key, value) ->
            {
                // A key that is already in the MultiMap keeps its existing value, and the signer's
                // value for that key is dropped.
                if (!headers.contains(key))
                {
                    headers.add(key, value);
                }
            });
        }
    }

    /**
     * Prepares the headers for signing.  This method removes any "X-Amz" headers and the "Authorization" header,
     * because they are created by the signature process.
     *
     * @param state The ProcessState used to create this connection.
     * @return The request headers that should be used with this connection, without the signature headers.
     */
    public static MultiMap prepareSignatureHeaders(ProcessState state)
    {
        MultiMap headers = state.getRequestHeaders();
        // With no request headers, an empty MultiMap is returned. It is not stored back into the
        // state.
        if (headers == null)
        {
            headers = new MultiMap();
        }

        // Remove any headers that could cause this signature to fail
        List<String> keys = headers.keys();
        for (String key : keys)
        {
            // The match ignores case, so "x-amz-date", "X-Amz-Security-Token" and "authorization"
            // are all removed before a new signature is made.
            if (StringUtils.startsWithIgnoreCase(key, "X-Amz") || "Authorization".equalsIgnoreCase(key))
            {
                headers.remove(key);
            }
        }
        return headers;
    }

    // Helper methods to build the query parameters for the request (reads the provided Action and any header values)
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> buildQueryParams(ProcessState state)
    {
        String action = state.getAction();
        Map<String, List<String>> params = new LinkedHashMap<>();

        // Rebuild the query parameters based on the headers and action.
        Map<String, String[]> headers = state.getHeaderValues();

        // The action is parsed as a URL-encoded query string. For example, "a=1&b=x%20y" gives
        // {a:[1], b:["x y"]}.
        if (!StringUtils.isEmpty(action))
        {
            UrlEncoded qp = new UrlEncoded(action, "UTF-8");
            for (String k : (Set<String>)qp.keySet())
            {
                params.put(k, qp.getValues(k));
            }
        }
        // Header values are added after the action parameters, so a header whose name equals a
        // parameter name replaces that parameter's values. LinkedHashMap keeps insertion order.
        if (headers != null)
        {
            headers.keySet().forEach(key -> params.put(key, Arrays.asList(headers.get(key))));
        }
        return params;
    }
}
