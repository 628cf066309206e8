package com.ralreza.server.license;

import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.http.HttpMethodName;
import com.ralreza.license.LicenseLease;
import com.ralreza.license.LicenseType;
import com.ralreza.license.LicensingModel;
import com.ralreza.server.listener.s3.S3RequestSigner;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.OAuthServer;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.PolicySocketFactory;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.HttpRequest;
import com.ralreza.web.HttpResult;
import com.ralreza.web.WebUtils;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseServerClient {
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    private static final String SSL_POLICY_NAME = "licenseSslPolicy";
    /**
     * Tolerance for a lease start time ahead of the local clock. With now at 12:00, a start of
     * 12:04 passes and 12:06 is rejected.
     */
    private static final long LEASE_CLOCK_SKEW_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private LicenseServerClient() {
    }


    /**
     * Tries the configured servers first. On an IOException it retries the DR servers only when
     * useDrServer is set. If the DR attempt fails, the original primary IOException is rethrown. A
     * JSONException from the primary attempt is never retried.
     */
    public static LicenseLease acquireFloatingLease(LicenseServerConfig licenseConfig, boolean useDrServer) throws IOException, JSONException {
        LicenseLease lease = new LicenseLease();
        lease.setLicensingModel(LicensingModel.FLOATING);
        boolean usingDR = false;
        try {
            fetchLease(licenseConfig, lease, usingDR);
        } catch (IOException e) {
            LOGGER.warning("LICENSE_SERVER_UNABLE_TO_CONTACT_SERVER", e);
            // if we get a connection error, retry with our DR server
            usingDR = true;
            if (useDrServer) {
                try {
                    fetchLease(licenseConfig, lease, usingDR);
                    if (LOGGER.isFineEnabled()) {
                        LOGGER.fine("LICENSE_SERVER_SWITCH_TO_DR");
                    }
                } catch (Throwable t){
                    throw e;
                }
            } else {
                throw e;
            }
        }
        return lease;
    }

    /**
     * Fetch a lease from the response body of the request and set the necessary fields on the Lease object
     * @param licenseConfig The configuration of the license servers
     * @param lease The lease to fill in
     * @param useDrServer Whether to request the lease from the DR server
     */
    private static void fetchLease(LicenseServerConfig licenseConfig, LicenseLease lease, boolean useDrServer) throws JSONException, IOException {
        // A lease fetched from the DR server is always typed DR, whatever the config says.
        LicenseType licenseType = useDrServer ? LicenseType.DR : licenseConfig.getLicenseType();
        String requestBody = buildLeaseRequestBody(licenseConfig, licenseType);

        byte[] licenseBytes = StringUtils.getUtf8Bytes(requestBody);
        byte[] license = sendToServers(licenseConfig, useDrServer, HttpMethodName.POST, licenseBytes);
        lease.setBytes(license);

        lease.setLicenseType(licenseType);
    }

    /**
     * This method contacts the configured license servers and releases a license lease.  The license servers
     * are tried in the order in which they are specified in the "license servers" property of the configuration.
     * This method will contact all servers in the list in the specified order until it is successful or exhausts all
     * of the available servers.
     * @param licenseConfig The configuration of the license servers
     * @param useDrServer Whether to use the DR server in the release request
     * @throws IOException thrown if the delete request fails
     * @throws JSONException thrown if an error response cannot be parsed
     */
    public static void releaseLease(LicenseServerConfig licenseConfig, boolean useDrServer) throws IOException, JSONException {
        // Sends a DELETE with an empty body, with this server's UUID appended as a path segment.
        sendToServers(licenseConfig, useDrServer, HttpMethodName.DELETE, new byte[0], SystemUtil.getUuid());
    }

    public static LicenseLease getLease(LicenseServerConfig licenseConfig, boolean useDrServer) throws IOException, JSONException {
        return requestLease(licenseConfig, HttpMethodName.GET, useDrServer);
    }

    public static LicenseLease renewLease(LicenseServerConfig licenseConfig, boolean useDrServer) throws IOException, JSONException {
        return requestLease(licenseConfig, HttpMethodName.PUT, useDrServer);
    }

    /**
     * The server UUID is added to the URL as in releaseLease. The lease is validated before its
     * type and model are set locally.
     */
    private static LicenseLease requestLease(LicenseServerConfig licenseConfig, HttpMethodName method, boolean useDrServer) throws JSONException, IOException {
        String serverUuid = SystemUtil.getUuid();
        byte[] response = sendToServers(licenseConfig, useDrServer, method, new byte[0], serverUuid);
        LicenseLease license = LeaseParser.parse(response);

        validateLease(license);

        // fetching a lease returns a response without the licenseType field,
        // so we need to add it back in from the config or the DR flag
        license.setLicenseType(useDrServer ? LicenseType.DR : licenseConfig.getLicenseType());
        license.setLicensingModel(LicensingModel.FLOATING);
        return license;
    }

    /**
     * Validate the information in the lease matches expectations
     *
     * @param lease the lease
     * @throws IOException if lease is invalid
     */
    public static void validateLease(LicenseLease lease) throws IOException {
        validateLeaseAt(lease, new Date());
    }

    /**
     * Takes the current time as an argument; validateLease passes the system clock.
     */
    static void validateLeaseAt(LicenseLease lease, Date now) throws IOException {

        Date creationTime = lease.getLeaseStartTimeAsDate();
        Date creationLimit = new Date(now.getTime() + LEASE_CLOCK_SKEW_MILLIS);
        if (creationTime.after(creationLimit)) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("LICENSE_API_INVALID_START_TIME", new Object[] {creationTime, now}));
        }

        Date expiration = lease.getLeaseExpirationAsDate();
        if (expiration.before(now)) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("LICENSE_API_INVALID_EXPIRATION_TIME", new Object[] {expiration, now}));
        }

        long secondsLeft = lease.getTimeRemaining();
        // machine should not be able to request a lease over our maximum lease time of 1 day
        if (secondsLeft > TimeUnit.DAYS.toMinutes(1)) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("LICENSE_API_INVALID_OVER_LEASE_LIMIT", TimeUnit.SECONDS.toHours(secondsLeft)));
        }
    }

    /**
     * This method will look through all of the configured license servers and make the request
     * against each one in the specified order, until either the request is successful or it has attempted
     * to contact every server available.
     * @param licenseConfig The license configuration
     * @param useDrServer Whether or not the request is done against the DR server
     * @param method The HTTP method used for the request
     * @param body The body of the request
     * @param params Any parameters that need to be appended to the request url
     * @return The response body
     * @throws JSONException If there is trouble parsing the response body
     * @throws IOException If any exceptions occurred during the request or the process of
     * contacting each license server
     */
    private static byte[] sendToServers(LicenseServerConfig licenseConfig, boolean useDrServer, HttpMethodName method, byte[] body, String ... params) throws JSONException, IOException {
        // The list is split on commas without trimming, so "a:443,b:443" gives two entries. An
        // empty string still gives one empty entry, so the loop always has a server to try.
        String[] licenseServers = getServerAddresses(useDrServer, licenseConfig);

        byte[] response = new byte[0];
        // The index only advances in the catch block. Success leaves the loop by break.
        for (int i = 0; ; ) {
            String server = licenseServers[i];
            String url = buildLeaseUrl(server, params);

            try {
                response = sendToServer(method, body, url);
                break;
            } catch (JSONException | IOException e) {
                // The last server's exception is propagated to the caller. Failures from earlier
                // servers are only logged.
                if (i + 1 == licenseServers.length) {
                    throw e;
                }
                LOGGER.warning("LICENSE_SERVER_ERROR_CONTACTING", server, e);
                if (++i >= licenseServers.length) {
                    break;
                }
            }
        }

        return response;
    }

    /**
     * Builds a new SSL policy from the named policy on every call.
     */
    private static byte[] sendToServer(HttpMethodName method, byte[] body, String url) throws JSONException, IOException {

        SslInitiationPolicy policy = PolicySocketFactory.createPolicy(SSL_POLICY_NAME);
        HttpRequest request = new HttpRequest(url, body, "application/json", policy, method.name(), new LinkedHashMap<String, String>());

        addRequestHeaders(request);

        HttpResult result = new HttpResult();
        try {
            WebUtils.getHttpResultFromURL(request, result);
        } catch (IOException e) {
            // if the request returned a response we may be able to parse it for an error
            if (ContentTypeUtils.isJsonType(result.getHeaderField("Content-Type"))) {
                byte[] responseBytes = result.getBytes();
                JSONObject jsonResult = new JSONObject(StringUtils.newStringUtf8(responseBytes));
                throw new IOException(jsonResult.getString("error"));
            }
            throw e;
        }

        return verifyResponse(method, result);
    }

    private static byte[] verifyResponse(HttpMethodName method, HttpResult result) throws IOException {
        // Runs before the signature check, so the check and the caller both see the same body. For
        // an empty DELETE response, that body is "{}".
        ensureResponseBody(result, method);
        if (!S3RequestSigner.isAuthenticated(createSignatureRequest(result))) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("LICENSE_API_INVALID_SIGNATURE"));
        }
        return result.getBytes();
    }

    private static String[] getServerAddresses(boolean useDrServer, LicenseServerConfig licenseConfig) {
        String licenseServers;
        if (useDrServer) {
            // The DR target is always a single "host:port" entry, so only one attempt is made.
            licenseServers = licenseConfig.getDisasterRecoveryServer() + ":" + licenseConfig.getDisasterRecoveryPort();
        } else {
            licenseServers = licenseConfig.getLicenseServers();
        }
        return licenseServers.split(",");
    }

    private static void ensureResponseBody(HttpResult result, HttpMethodName method) {
        // if we get an empty body on a delete, treat that as a valid response
        if (HttpMethodName.DELETE == method) {
            byte[] bytes = result.getBytes();
            if (bytes == null || bytes.length == 0) {
                result.setBytes("{}".getBytes());
            }
        }
    }

    private static Request<?> createSignatureRequest(HttpResult result) {
        // The signature check always uses GET as the method, whatever method the request was sent
        // with. It covers the final URL, the headers and the body.
        return S3RequestSigner.buildRequestFromBytes(result.getFinalUrl().toString(), HttpMethodName.GET.name(), result.getHeaders(), new LinkedHashMap<>(), result.getBytes());
    }

    /**
     * Adds the JSON content type, a random nonce and the request signature headers to the request.
     *
     * @param request the request to add headers to
     */
    private static void addRequestHeaders(HttpRequest request) {
        Map<String, String> headers = request.getHeaders();
        // Content type and nonce are added before the signing request is built, so they are part
        // of what it is derived from. The signed headers are then copied back onto the outgoing
        // request.
        headers.put("Content-Type", "application/json");
        headers.put("x-nonce", OAuthServer.generateToken());
        DefaultRequest signRequest = S3RequestSigner.fromHttpRequest(request);
        S3RequestSigner.getAuthorization(signRequest);
        headers.putAll(signRequest.getHeaders());
    }

    private static String buildLeaseUrl(String licenseServer, String ... params) {
        StringBuilder result = new StringBuilder("https").append("://");
        result.append(licenseServer);
        result.append("/license/api/v1/leases");
        for (String param : params) {
            result.append("/").append(param);
        }
        return result.toString();
    }

    /**
     * The lease time comes from the config, and the server is identified by its UUID and system
     * name.
     */
    private static String buildLeaseRequestBody(LicenseServerConfig licenseConfig, LicenseType licenseType) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("licenseType", licenseType.name());
        result.put("leaseTime", licenseConfig.getLeaseTime());
        result.put("serverUniqueId", SystemUtil.getUuid());
        result.put("serverName", SystemUtil.getSystemName());
        return result.toString();
    }
}
