/*
 * Proxies S3-style object requests to a remote store, encrypting object data and chosen path
 * segments, query parameters, headers and XML elements on the way out and decrypting them on the
 * way back. marshall finds the bucket and object from the Host header and URI, and stores that
 * location and the operation in the ProcessState. It then applies encryption and either signs the
 * request with AWS Signature V4 for a single send, or marks it uninitialized so that sendRequest
 * uploads the body as a multipart sequence. That sequence is the S3 initiate, part and complete
 * calls, or a resumable upload with Content-Range for the Google vendor. Each sub-request is a
 * fresh ProcessState sent through RequestProcessor with retries. The uninitialized marker is
 * checked again in prepare, log, getLength and unmarshall, so the outer request is never sent,
 * logged or counted itself; daily cleanup timers per policy and bucket are static and shared under
 * one lock.
 */
package com.ralreza.server.listener.s3;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.transform.RequestXmlFactory;
import com.amazonaws.services.s3.model.transform.XmlResponsesSaxParser;
import com.amazonaws.services.s3.request.S3HandlerContextKeys;
import com.amazonaws.util.SdkHttpUtils;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.RetryException;
import com.ralreza.server.listener.UnavailableException;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.HttpProcessor;
import com.ralreza.server.listener.http.HttpRemoteListener;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.CipherSettings;
import com.ralreza.server.process.task.ConvertXmlNode;
import com.ralreza.server.process.task.DecryptedRangeStream;
import com.ralreza.server.process.task.DecryptingInputStream;
import com.ralreza.server.process.task.DecryptionStream;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DateHelper;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.http.HttpServletRequest;

import org.mortbay.util.UrlEncoded;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A {@link HttpRemoteListener} that supports marshalling S3 requests using
 * multipart uploads and encrypting and decrypting S3 data and metadata.
 */
public final class S3MultipartListener extends HttpRemoteListener {

    /**
     * Header names that stripAmzHeaders removes from part and complete requests, plus the two
     * headers the V4 signer adds.
     */
    private static final String ACL_HEADER = "x-amz-acl";
    private static final String CONTENT_SHA256_HEADER = "x-amz-content-sha256";
    private static final String DATE_HEADER = "x-amz-date";
    private static final String GRANT_HEADER_PREFIX = "x-amz-grant";
    private static final String META_HEADER_PREFIX = "x-amz-meta";
    private static final String STORAGE_CLASS_HEADER = "x-amz-storage-class";

    private static final String S3_SERVICE_NAME = "s3";

    /**
     * Google resumable-upload values: the start header sent on initiation, and the query parameter
     * that carries the upload id both in the returned Location and in each part URL.
     */
    private static final String GOOG_RESUMABLE_HEADER = "x-goog-resumable";
    private static final String GOOG_RESUMABLE_START = "start";
    private static final String UPLOAD_ID_PARAM = "upload_id";

    /**
     * Compared against the value read from each non-last Google part response; any other value
     * fails that part.
     */
    private static final int HTTP_RESUME_INCOMPLETE = 308;

    /**
     * The request/response meta header containing the decrypted object content length.
     */
    static final String CONTENT_LENGTH_META_HEADER = "x-amz-meta-content-length";

    /**
     * The multipart state used before any aspect of the request has been initialized.
     */
    public static final String STATE_UNINITIALIZED = "uninitialized";

    /**
     * The multipart state used when a request has been inspected and is ready to send the multipart initialization request.
     */
    public static final String STATE_INITIALIZE = "initialize";

    /**
     * The multipart state used when a request is ready to send a file chunk.
     */
    public static final String STATE_PART = "part";

    /**
     * The multipart state used when a request is ready to send the multipart completion request.
     */
    public static final String STATE_COMPLETE = "complete";

    /**
     * Size of the copy buffer in copyBytes; each read asks for at most 8 KB, so a part of any size
     * is copied in pieces of this size.
     */
    private static final int MAX_CHUNK_BYTES = (int)BinaryDataUnit.KILOBYTES.toBytes(8);

    /**
     * The maximum supported parts for a multipart upload.
     */
    private static final int MAX_PARTS = 1000;

    /**
     * The memory pool resource key used to reserve Java heap space for S3 multipart operations.
     */
    private static final String CHUNKING_RESOURCE_KEY = "s3chunking";

    /**
     * The prefix of an encrypted object name segment. A segment starting with
     * this prefix is treated as encrypted when decoding.
     */
    static final String ENCRYPTED_PREFIX = "e-";

    /**
     * The S3 date format: "EEE, dd MMM yyyy HH:mm:ss z".
     */
    private static final SimpleDateFormat DATE_FORMAT;

    /**
     * Headers left out of the signed request: the hop-by-hop headers plus
     * User-Agent and Via.
     *
     * @see HttpProcessor#getHopByHopHeaders
     */
    private static final Set<String> PASSTHROUGH_HEADERS = new HashSet<>(HttpProcessor.getHopByHopHeaders());

    /**
     * The set of headers produced during AWS signature generation.
     */
    private static final Set<String> SIGNED_HEADERS = new HashSet<>();

    /**
     * Lowercase base32 without padding, so an encrypted segment holds only a-z and 2-7; it never
     * contains '/', '=' or '.', which lets decryptSegment split off a file extension at the first
     * dot.
     */
    private static final BaseEncoding BASE32_ENCODER = BaseEncoding.base32().lowerCase().omitPadding();

    /**
     * Guards both cleanupTimer and CLEANUP_TASKS; scheduleCleanup and cancelCleanup only touch
     * them inside this lock.
     */
    private static final Object CLEANUP_LOCK = new Object();

    /**
     * One scheduled cleaner per "reference/bucket" key, so repeated multipart uploads to one
     * bucket do not stack up timer tasks.
     */
    private static final Map<String, TimerTask> CLEANUP_TASKS = new HashMap<>();

    /**
     * Created lazily on the first multipart upload and then kept for the life of the class.
     */
    private static Timer cleanupTimer = null;

    static {
        // The format is pinned to UTC so formatted dates do not depend on the server's default
        // time zone.
        DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Entries are stored lowercase because every lookup in excludePassthroughHeaders and
        // applyAwsSignature lowercases the header name first.
        PASSTHROUGH_HEADERS.add("User-Agent".toLowerCase());
        PASSTHROUGH_HEADERS.add("Via".toLowerCase());

        // These four are removed from the request before signing and copied back from the signed
        // request afterwards, so stale signature values never enter the canonical request.
        SIGNED_HEADERS.add("Authorization".toLowerCase());
        SIGNED_HEADERS.add("Host".toLowerCase());
        SIGNED_HEADERS.add(CONTENT_SHA256_HEADER);
        SIGNED_HEADERS.add(DATE_HEADER);
    }

    /**
     * Creates an S3MultipartListener that uses the properties of {@code policy}.
     *
     * @param policy the policy defining this listener's behavior
     */
    public S3MultipartListener(final S3RemotePolicy policy) {
        super(policy);
    }

    /**
     * Marshall client data into a readable stream.
     * <p>
     * This marshall override inspects the request to produce an S3 resource.
     * An intermediate, uninitialized state is used so that sendRequest can
     * upload the content using a multipart upload.
     *
     * @param pstate the state of the client request
     * @param funnel the funnel containing the data being sent to the server
     * @exception LowMemoryException thrown when insufficient memory is
     *                                    available
     * @exception AbortException thrown when an error occurs preventing the
     *                                client request from continuing
     */
    @Override
    public void marshall(final ProcessState pstate, final DataFunnel funnel)
            throws AbortException, LowMemoryException, ConstraintException 
    {
        // A state that already holds S3_RESOURCE has been through here once, or was built as an
        // initiate, part or complete sub-request below. It skips location resolution, encryption
        // and the multipart decision, and only resolves the host and finishes marshalling.
        final S3RemotePolicy policy = getPolicy();
        S3ResourceLocation location;
        boolean initMultipart = false;

        if (pstate.hasState(ProcessStateKey.S3_RESOURCE)) {
            location = (S3ResourceLocation)pstate.getStateValue(ProcessStateKey.S3_RESOURCE);
        } else {
            initMultipart = true;
            location = resolveResourceLocation(policy, pstate);
            pstate.putState(ProcessStateKey.S3_RESOURCE, location);
        }

        // Query parameters from the action string, with header values laid over them; the same map
        // is later encrypted in place by encryptMetadata and handed to the signer.
        final Map<String, List<String>> params = collectRequestParams(pstate);
        final S3Operation operation = S3Operation.forRequest(location, params, pstate);
        boolean completeMarshall = true;

        // The first operation stored is kept, so a later pass cannot replace it.
        if (!pstate.hasState(ProcessStateKey.S3_OPERATION)) {
            pstate.putState(ProcessStateKey.S3_OPERATION, operation);
        }

        try {
            if (initMultipart) {
                // Data is encrypted before the multipart check, so shouldUseMultipart sees the
                // funnel after encryptData has set its new stream and length.
                encryptData(pstate, funnel, policy, operation);
                // May rewrite the context path, the Host header and the stored S3_RESOURCE, which
                // is why the location is read back from the state just below and not reused.
                encryptMetadata(pstate, funnel, policy, params, operation, location);

                if (shouldUseMultipart(pstate, funnel, policy, operation)) {
                    pstate.putState(ProcessStateKey.S3_MULTIPART, STATE_UNINITIALIZED);

                    // the content is sent in parts by sendRequest
                    completeMarshall = false;

                    // Registers a daily cleaner for this policy and bucket the first time a
                    // multipart upload targets it.
                    scheduleCleanup(policy.getReferenceName(), location.getBucket());
                }
            }

            // the remote host may change here for a dynamic bucket; the
            // resource path to sign is returned
            final String address = resolveDynamicHost(
                (S3ResourceLocation)pstate.getStateValue(ProcessStateKey.S3_RESOURCE),
                policy,
                pstate
            );

            // An uninitialized multipart request is neither signed nor passed to the superclass;
            // its body is sent later by the part requests in sendRequest.
            if (completeMarshall) {
                finishMarshall(pstate, funnel, params, operation, address);
            }
        } catch (AbortException ex) {
            // record the failed response, then re-throw the original exception
            S3RemoteStats.recordResponse(getPolicy(), pstate, funnel);

            // The original exception is re-thrown unchanged after the stats call, so callers still
            // see the AbortException.
            throw ex;
        }
    }

    private void finishMarshall(
        final ProcessState pstate,
        final DataFunnel funnel,
        final Map<String, List<String>> params,
        final S3Operation operation,
        final String address
    ) throws AbortException, LowMemoryException, ConstraintException {
        // The policy is read from the state, not from the listener, because resolveDynamicHost may
        // have replaced it with a per-bucket clone.
        final S3RemotePolicy policy = (S3RemotePolicy)pstate.getRemotePolicy();

        // The order matters: the vendor length header must be in place before signRequest so it is
        // covered by the signature. The Google zero length can only be set once super.marshall has
        // produced the connection.
        HttpUtil.ensureContentType(pstate);

        applyContentLengthHeader(operation, policy, pstate);
        signRequest(address, policy, params, pstate);

        super.marshall(pstate, funnel);

        setGoogleInitContentLength(policy, pstate);
    }

    private static void applyContentLengthHeader(
        final S3Operation operation,
        final S3RemotePolicy policy,
        final ProcessState pstate
    ) {
        // The vendor length header is only added for a single PUT_OBJECT, or for the multipart
        // initiate sub-request. Part and complete requests never get it.
        final boolean multipart = pstate.hasState(ProcessStateKey.S3_MULTIPART);
        final S3OperationType operationType = operation.getOperationType();
        final boolean putSingle = operationType == S3OperationType.PUT_OBJECT;
        final boolean putMultipartInit = multipart && (operationType == S3OperationType.POST_INITIATE_MULTIPART_UPLOAD);

        if (putSingle || putMultipartInit) {
            // copy the original content length into the vendor's header
            // before the request is signed
            final MultiMap headers = pstate.getRequestHeadersOrCreate();
            final String header = S3Vendor.getVendor(policy).getContentLengthHeader();

            // only set explicit content-length if the vendor has one
            if (!StringUtils.isEmpty(header) && !headers.contains(header)) {
                // A missing or unparsable Content-Length makes parseLongOrDefault return a
                // negative value here, so no vendor header is added; a length of zero is still
                // copied.
                final String contentLength = headers.get("Content-Length");

                if (HttpUtil.parseLongOrDefault(contentLength) >= 0) {
                    pstate.addRequestHeader(header, contentLength);
                }
            }
        }
    }

    private static void setGoogleInitContentLength(final S3RemotePolicy policy, final ProcessState pstate) {
        // On Google initiate multipart requests use zero Content-Length
        if (STATE_INITIALIZE.equals(pstate.getStateValue(ProcessStateKey.S3_MULTIPART))
                && S3Vendor.getVendor(policy) == S3Vendor.GOOGLE) {
            // Applied to the already created connection, overriding the length that super.marshall
            // set for the initiate request's empty body.
            final HttpURLConnection connection = pstate.getConnection();

            connection.setRequestProperty("Content-Length", "0");
        }
    }

    private static String resolveDynamicHost(
        final S3ResourceLocation location,
        final S3RemotePolicy policy,
        final ProcessState pstate
    ) throws AbortException {
        // A bucket counts as dynamic only if it is non-empty, already lowercase and a valid host
        // label. For example "photos" qualifies while "Photos" or "my_bucket" fall back to the
        // policy's own host.
        final String remoteHost = location.getBucket();
        String context = location.getPath();

        final boolean dynamicHost = !StringUtils.isEmpty(remoteHost)
                && remoteHost.equals(remoteHost.toLowerCase())
                && AddressValidator.isValidLabel(remoteHost);

        if (dynamicHost) {
            // For example, bucket "photos" and a normalized remote host "store.internal" give
            // "photos.store.internal", so the request goes to the bucket's own virtual host.
            final String address = remoteHost + "." + policy.getNormalizedRemoteServerIp();

            // The remote policy referenceName and host are updated for a dynamic bucket, so
            // any configuration lookups use the dynamic policy values.
            final S3RemotePolicy dynamicPolicy = (S3RemotePolicy)pstate.getRemotePolicy().clone();
            // For example "Dynamic-photos.store.internal-443", cut down to at most 80 characters
            // by abbreviate before it is set.
            final String referenceName = "Dynamic-" + address + "-" + dynamicPolicy.getRemoteServerPort();

            try {
                dynamicPolicy.setReferenceName(StringUtils.abbreviate(80, referenceName));
                dynamicPolicy.setRemoteServerIp(address);
            } catch (ValidationException vex) {
                throw new AbortException(vex);
            }

            pstate.setRemotePolicy(dynamicPolicy);
            pstate.setOriginalUri(address);

            // A path-style request sent to a virtual host keeps the full request path, with "/"
            // standing in for an empty one, as its context.
            if (location.isPathStyle()) {
                context = location.getFullPath();

                if (context.isEmpty()) {
                    context = "/";
                }

                pstate.setContextPath(context);
                pstate.setServletPath(location.getQuery());
            }
        }

        // The returned path is what gets signed: the location's path, or for a path-style dynamic
        // bucket the full path.
        return context;
    }

    /**
     * Additional marshalling which initializes multipart transfer.
     *
     * @param pstate the state of the client request
     * @param funnel the funnel containing the data to be sent to the server
     * @exception AbortException thrown when an error occurs preventing the
     *                                client request from continuing
     * @exception RetryException thrown when the request should be reprocessed
     *                                through a different resource
     * @exception ConstraintException thrown when a constraint is violated
     */
    @Override
    public void sendRequest(final ProcessState pstate, final DataFunnel funnel)
            throws AbortException, RetryException, ConstraintException {
        // Every failure from either branch is recorded in S3RemoteStats before it is re-thrown.
        try {
            if (STATE_UNINITIALIZED.equals(pstate.getStateValue(ProcessStateKey.S3_MULTIPART))) {
                try {
                    uploadMultipart(pstate, funnel);
                } catch (final AbortException ex) {
                    // A failed multipart upload also drops any connection already opened on the
                    // outer state.
                    disconnectConnection(pstate);

                    throw ex;
                }
            } else {
                super.sendRequest(pstate, funnel);
            }
        } catch (AbortException | RetryException | ConstraintException ex) {
            // record the failed response, then re-throw the original exception
            S3RemoteStats.recordResponse(getPolicy(), pstate, funnel);

            throw ex;
        }
    }

    private void uploadMultipart(final ProcessState pstate, final DataFunnel funnel)
            throws AbortException, ConstraintException {
        // The vendor is taken from the listener's policy, not from the state's possibly cloned
        // dynamic policy.
        if (S3Vendor.getVendor(getPolicy()) == S3Vendor.GOOGLE) {
            uploadGoogleParts(pstate, funnel);
        } else {
            uploadS3Parts(pstate, funnel);
        }
    }

    private void uploadS3Parts(final ProcessState pstate, final DataFunnel funnel)
            throws AbortException, ConstraintException {
        // Tracks the memory actually reserved, so the finally block releases exactly that amount
        // even when the reservation or a later step fails.
        long used = 0;
        InputStream stream = null;

        try {
            final S3RemotePolicy policy = getPolicy();
            final long length = funnel.getLength();
            // Dividing by MAX_PARTS - 1 keeps the count near the limit. For example,
            // 10,737,418,240 bytes / 999 gives 10,748,166 per part, which is 999 full parts and a
            // last part of 406 bytes, 1000 in all. Below that size the policy minimum part size
            // governs.
            final long average = length / (MAX_PARTS - 1);
            final long parttext = Math.max(policy.getMinPartSize(), average);
            final List<PartETag> parts = new ArrayList<>();

            // Bytes still to send; it counts down by each part's size until it reaches zero.
            long completed = length;
            int partNumber = 1;

            stream = funnel.getStream();

            // Memory is reserved before the upload is initiated, so a low-memory failure happens
            // before anything is created on the server.
            used = reserveChunkMemory(parttext);

            final String uploadId = initiateS3Upload(pstate, policy);

            while (true) {
                // Every part but the last is exactly the part size. For example, 12 MB with a 5 MB
                // part size sends parts 1 and 2 of 5 MB and part 3 of 2 MB.
                final long current = Math.min(parttext, completed);
                final String etag = uploadS3Part(pstate, policy, stream, current, uploadId, partNumber);

                // Part numbers start at 1 and are recorded with their ETags in upload order, which
                // is the list the completion XML is built from.
                parts.add(new PartETag(partNumber, etag));

                completed -= current;

                if (completed > 0) {
                    partNumber += 1;
                } else {
                    break;
                }
            }

            // end the upload
            completeS3Upload(uploadId, parts, pstate, policy);
        } catch (final DataFunnelExportException | LowMemoryException ex) {
            // Funnel export and memory failures are wrapped so callers only see AbortException;
            // the finally block still releases memory and closes the stream.
            throw new AbortException(ex);
        } finally {
            releaseChunkMemory(used);

            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException e) {
                    // Ignore
                }
            }
        }
    }

    private static String initiateS3Upload(final ProcessState pstate, final S3RemotePolicy policy) 
            throws AbortException, ConstraintException,
                DataFunnelExportException, LowMemoryException {
        // A fresh state carries the initiate request. setReady(true) keeps shouldEncryptData and
        // shouldUseMultipart false for it, and the empty funnel is read back afterwards for the
        // response body.
        final ProcessState initialize = new ProcessState();
        final DataFunnel idata = new DataFunnel(new byte[0], null);
        // Also sets the state's action to "uploads", which collectRequestParams reads as a signed
        // query parameter when this state is marshalled.
        final String url = uploadsUrl(pstate.getRequestUri(), initialize);
        final MultiMap headers = pstate.getRequestHeadersOrCreate().clone();
        final RetryCallback callback = () -> {
            logger.warning("S3RP_RETRYING_MULTIPART_INITIATE", pstate.getRequestUri());
        };

        initialize.setHttpMethod("POST");
        initialize.setReady(true);
        initialize.setContentType(pstate.getContentType());
        initialize.setRequestHeaders(headers);

        // The client's signature is dropped from the copied headers because each sub-request is
        // signed again for its own URL and method.
        headers.remove("Authorization");

        // Holding S3_RESOURCE makes marshall skip encryption and resolution for this state, and
        // the initialize marker triggers the Google zero-length rule.
        initialize.putState(ProcessStateKey.S3_MULTIPART, STATE_INITIALIZE);
        initialize.putState(ProcessStateKey.S3_RESOURCE, pstate.getStateValue(ProcessStateKey.S3_RESOURCE));

        sendWithRetry(policy, url, idata, headers, initialize, callback);

        if (isErrorResponse(initialize)) {
            throwLocalizedError("S3RP_INITIATE_UPLOAD_ERROR");
        }

        // The funnel passed to sendWithRetry holds the response body after the call, and the
        // upload id is parsed from it.
        final InputStream stream = idata.getStream();
        final XmlResponsesSaxParser parser = newXmlParser();
        InitiateMultipartUploadResult upload = null;

        try {
            // A response that parses to no result, like one that throws IOException, leads to the
            // same localized initiate error below.
            upload = parser.parseInitiateMultipartUploadResponse(stream).getInitiateMultipartUploadResult();
        } catch (IOException ex) {
            // an unparsable response leaves the result null
        }

        if (upload == null) {
            throwLocalizedError("S3RP_INITIATE_UPLOAD_ERROR");
        }

        return upload.getUploadId();
    }

    private static String uploadsUrl(final String url, final ProcessState pstate) {
        // Any query on the client URI is dropped. For example "/b/k?acl" becomes "/b/k?uploads",
        // and that action is stored on the given state.
        final String base = stripQuery(url);
        final StringBuilder query = new StringBuilder();

        appendQueryParam(query, "uploads", null);

        final String action = query.toString();

        pstate.setAction(action);

        return base + "?" + action;
    }

    private static void completeS3Upload(
        final String uploadId,
        final List<PartETag> parts,
        final ProcessState pstate,
        final S3RemotePolicy policy
    ) throws AbortException, ConstraintException, DataFunnelExportException, LowMemoryException {
        final ProcessState complete = new ProcessState();
        // The completion body lists every part number with its ETag, built by the SDK's XML
        // factory.
        final byte[] xml = RequestXmlFactory.convertToXmlByteArray(parts);
        final DataFunnel cdata = new DataFunnel(xml, null);
        final String url = uploadIdUrl(pstate.getRequestUri(), uploadId, complete);
        final MultiMap headers = pstate.getRequestHeadersOrCreate().clone();
        final RetryCallback callback = () -> {
            logger.warning("S3RP_RETRYING_MULTIPART_COMPLETE", uploadId);
        };

        complete.setHttpMethod("POST");
        // Unlike the initiate state this one is not marked ready; its body is the completion XML.
        complete.setReady(false);
        complete.setContentType("text/plain");
        complete.setRequestHeaders(headers);

        headers.remove("Authorization");
        // ACL, storage class, grant and meta headers only go with the initiate request, so they
        // are removed from the completion and part requests.
        stripAmzHeaders(headers);

        complete.putState(ProcessStateKey.S3_MULTIPART, STATE_COMPLETE);
        complete.putState(ProcessStateKey.S3_RESOURCE, pstate.getStateValue(ProcessStateKey.S3_RESOURCE));

        sendWithRetry(policy, url, cdata, headers, complete, callback);

        if (isErrorResponse(complete)) {
            throwLocalizedError("S3RP_COMPLETE_UPLOAD_ERROR");
        }

        // As with initiation, the funnel is read back for the response XML. A missing result and
        // an unparsable body give the same completion error.
        final InputStream stream = cdata.getStream();
        final XmlResponsesSaxParser parser = newXmlParser();
        CompleteMultipartUploadResult result = null;

        try {
            result = parser.parseCompleteMultipartUploadResponse(stream).getCompleteMultipartUploadResult();
        } catch (final IOException ex) {
            // an unparsable response leaves the result null
        }

        if (result == null) {
            throwLocalizedError("S3RP_COMPLETE_UPLOAD_ERROR");
        }
    }

    /**
     * For example "/b/k?x=1" with id "abc" gives "/b/k?uploadId=abc" and sets the state's action
     * to "uploadId=abc". The id is appended without URL encoding.
     */
    private static String uploadIdUrl(final String url, final String uploadId, final ProcessState pstate) {
        final String base = stripQuery(url);
        final StringBuilder query = new StringBuilder();

        appendQueryParam(query, "uploadId", uploadId);

        final String action = query.toString();

        pstate.setAction(action);

        return base + "?" + action;
    }

    private String uploadS3Part(
        final ProcessState pstate,
        final S3RemotePolicy policy, 
        final InputStream stream, 
        final long length,
        final String uploadId,
        final int partNumber
    ) throws AbortException, ConstraintException, LowMemoryException {
        // The whole part is buffered in memory, which is what reserveChunkMemory accounts for;
        // copyBytes closes this buffer when it finishes.
        final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

        try {
            // Reads exactly length bytes from the shared stream, so the next part starts where
            // this one stopped; a stream that ends early aborts the upload.
            copyBytes(stream, bufferStream, length);
        } catch (final IOException ex) {
            throw new AbortException(ex);
        }

        final ProcessState upload = new ProcessState();
        final byte[] buffer = bufferStream.toByteArray();
        final DataFunnel udata = new DataFunnel(buffer, null);
        // Each part clones the outer request's headers and then strips signature and per-object
        // headers, as for the completion request.
        final MultiMap headers = pstate.getRequestHeadersOrCreate().clone();
        final String url = partUrl(pstate.getRequestUri(), uploadId, partNumber, upload);
        final RetryCallback callback = () -> {
            logger.warning("S3RP_RETRYING_PART", new Object[]{uploadId, Integer.valueOf(partNumber)});
        };

        upload.setHttpMethod("PUT");
        upload.setContentType(pstate.getContentType());
        upload.setRequestHeaders(headers);

        headers.remove("Authorization");
        stripAmzHeaders(headers);

        upload.putState(ProcessStateKey.S3_MULTIPART, STATE_PART);
        upload.putState(ProcessStateKey.S3_RESOURCE, pstate.getStateValue(ProcessStateKey.S3_RESOURCE));

        sendWithRetry(policy, url, udata, headers, upload, callback);

        if (isErrorResponse(upload)) {
            throwLocalizedError("S3RP_UPLOAD_ERROR");
        }

        // retrieve the etag
        final MultiMap responseHeaders = upload.getResponseHeadersOrCreate();
        // The ETag is required because completeS3Upload lists it with the part number; an empty
        // one fails the upload.
        final String etag = responseHeaders.get("ETag");

        if (StringUtils.isEmpty(etag)) {
            throwLocalizedError("S3RP_UPLOAD_ERROR");
        }

        return etag;
    }

    /**
     * For example "/b/k" with id "abc" and part 3 gives "/b/k?uploadId=abc&partNumber=3".
     */
    private static String partUrl(
        final String url,
        final String uploadId,
        final int partNumber,
        final ProcessState pstate
    ) {
        final String base = stripQuery(url);
        final StringBuilder query = new StringBuilder();

        appendQueryParam(query, "uploadId", uploadId);
        appendQueryParam(query, "partNumber", Integer.toString(partNumber));

        final String action = query.toString();

        pstate.setAction(action);

        return base + "?" + action;
    }

    private void uploadGoogleParts(final ProcessState pstate, final DataFunnel funnel)
            throws AbortException, ConstraintException {
        long used = 0;
        InputStream stream = null;

        try {
            final S3RemotePolicy policy = getPolicy();
            final long length = funnel.getLength();
            // Part sizing follows the same rule as the S3 path, but no ETags are kept; each part
            // reports its place through Content-Range instead.
            final long average = length / (MAX_PARTS - 1);
            final long parttext = Math.max(policy.getMinPartSize(), average);

            long completed = length;
            int partNumber = 1;

            stream = funnel.getStream();

            used = reserveChunkMemory(parttext);

            final String uploadId = initiateGoogleUpload(pstate, policy);

            while (true) {
                final long current = Math.min(parttext, completed);

                // The offset is the number of bytes already sent: length minus what is left before
                // this part.
                uploadGooglePart(
                    pstate,
                    policy,
                    stream,
                    current,
                    uploadId, 
                    partNumber,
                    length - completed,
                    length
                );

                completed -= current;

                if (completed > 0) {
                    partNumber += 1;
                } else {
                    break;
                }
            }
        } catch (final DataFunnelExportException | LowMemoryException ex) {
            throw new AbortException(ex);
        } finally {
            releaseChunkMemory(used);

            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException e) {
                    // Ignore
                }
            }
        }
    }

    private static String initiateGoogleUpload(
        final ProcessState pstate,
        final S3RemotePolicy policy
    ) throws AbortException, ConstraintException, LowMemoryException {
        final ProcessState initialize = new ProcessState();
        final DataFunnel idata = new DataFunnel(new byte[0], null);
        // Google initiation posts to the object URI without a query and marks the request with the
        // resumable start header.
        final String url = stripQuery(pstate.getRequestUri());
        final MultiMap headers = pstate.getRequestHeadersOrCreate().clone();
        String uploadId = null;
        final RetryCallback callback = () -> {
            logger.warning("S3RP_RETRYING_MULTIPART_INITIATE", pstate.getRequestUri());
        };

        initialize.setHttpMethod("POST");
        initialize.setReady(true);
        initialize.setContentType(pstate.getContentType());
        initialize.setRequestHeaders(headers);

        headers.remove("Authorization");
        headers.add(GOOG_RESUMABLE_HEADER, GOOG_RESUMABLE_START);

        initialize.putState(ProcessStateKey.S3_MULTIPART, STATE_INITIALIZE);
        initialize.putState(ProcessStateKey.S3_RESOURCE, pstate.getStateValue(ProcessStateKey.S3_RESOURCE));

        sendWithRetry(policy, url, idata, headers, initialize, callback);

        if (isErrorResponse(initialize)) {
            throwLocalizedError("S3RP_INITIATE_UPLOAD_ERROR");
        }

        final MultiMap resp = initialize.getResponseHeadersOrCreate();
        // The upload id is everything after "upload_id=" in the Location header, to the end of the
        // string. For example "...?upload_id=XYZ" gives "XYZ". A missing header or key leaves it
        // null and aborts.
        final String location = resp.get("Location");

        if (!StringUtils.isEmpty(location)) {
            final String key = UPLOAD_ID_PARAM + "=";
            final int n = location.indexOf(key);

            uploadId = (n < 0) ? null : location.substring(n + key.length());
        }

        if (uploadId == null) {
            throwLocalizedError("S3RP_INITIATE_UPLOAD_ERROR");
        }

        return uploadId;
    }

    private void uploadGooglePart(
        final ProcessState pstate, 
        final S3RemotePolicy policy, 
        final InputStream stream, 
        final long length,
        final String uploadId, 
        final int partNumber, 
        final long offset,
        final long total
    ) throws AbortException, ConstraintException, LowMemoryException {
        final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

        try {
            copyBytes(stream, bufferStream, length);
        } catch (final IOException ex) {
            throw new AbortException(ex);
        }

        final ProcessState upload = new ProcessState();
        final byte[] buffer = bufferStream.toByteArray();
        final DataFunnel udata = new DataFunnel(buffer, null);
        final MultiMap headers = pstate.getRequestHeadersOrCreate().clone();
        // Each Google part goes to the same URL carrying the upload id; part numbers appear only
        // in the retry log message.
        final String url = googleUploadIdUrl(pstate.getRequestUri(), uploadId, upload);
        final String prefix;
        final String range;
        final boolean last;
        final RetryCallback callback = () -> {
            logger.warning("S3RP_RETRYING_PART", new Object[]{uploadId, Integer.valueOf(partNumber)});
        };

        // calculate Content-Range, which indicates the specific bytes of the
        // file being sent and the total number of bytes of the entire file
        prefix = "bytes " + offset + "-" + (offset + length - 1) + "/";
        last = ((offset + length) == total);
        range = last ? (prefix + Long.toString(total)) : (prefix + "*");

        upload.setHttpMethod("PUT");
        upload.setRequestHeaders(headers);

        headers.remove("Authorization");
        headers.add("Content-Range", range);
        stripAmzHeaders(headers);

        upload.putState(ProcessStateKey.S3_MULTIPART, STATE_PART);
        upload.putState(ProcessStateKey.S3_RESOURCE, pstate.getStateValue(ProcessStateKey.S3_RESOURCE));

        sendWithRetry(policy, url, udata, headers, upload, callback);

        // The value read from getContentLength is compared as a response code. A non-last part
        // must give exactly 308, and the last part fails on any value of 300 or above.
        final int status = upload.getContentLength();
        final boolean error;

        if (upload.isErrorPhase() || (last && status >= 300)
                || (!last && status != HTTP_RESUME_INCOMPLETE)) {
            error = true;
        } else {
            error = false;
        }

        if (error) {
            throwLocalizedError("S3RP_UPLOAD_ERROR");
        }
    }

    private static String googleUploadIdUrl(final String url, final String uploadId, final ProcessState pstate) {
        final String base = stripQuery(url);
        final StringBuilder query = new StringBuilder();

        appendQueryParam(query, UPLOAD_ID_PARAM, uploadId);

        final String action = query.toString();

        pstate.setAction(action);

        return base + "?" + action;
    }

    static void sendWithRetry(
        final S3RemotePolicy policy, 
        final String url, 
        final DataFunnel funnel,
        final MultiMap headers, 
        final ProcessState state,
        final RetryCallback callback
    ) throws AbortException, ConstraintException, LowMemoryException {
        // Only UnavailableException is retried; every other failure passes straight to the caller.
        final int maxRetries = policy.getMaxRetries();
        final int retryDelay = policy.getRetryDelay();

        // The count is compared before it is incremented. With maxRetries 2, failures at counts 0,
        // 1 and 2 sleep and retry, and the failure at count 3 throws, so there are four attempts
        // in all.
        int retries = 0;

        // The settings are built once and reused for each attempt, with the response written back
        // into the given state.
        final ListenerSettings request = new ListenerSettings.Builder()
            .setRemotePolicy(policy)
            .setName(url)
            .setFunnel(funnel)
            .setParameters(headers)
            .setResponseState(state)
            .build();

        while (true) {
            try {
                RequestProcessor.getInstance().processRequest(request);

                break;
            } catch (final UnavailableException ex) {
                if (retries++ > maxRetries) {
                    throw ex;
                } else {
                    // Interruption is checked before sleeping and again after an interrupted
                    // sleep, with the flag restored, so a cancelled thread stops retrying.
                    RequestProcessor.throwIfInterrupted();

                    try {
                        Thread.sleep(retryDelay);
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();

                        RequestProcessor.throwIfInterrupted();
                    }

                    // The callback only logs, so it is skipped when warnings are disabled.
                    if (logger.isWarningEnabled()) {
                        callback.run();
                    }
                }
            }
        }
    }

    private static void stripAmzHeaders(final MultiMap headers) {
        // The key list is taken before any removal, so removing headers does not disturb the loop
        // over them.
        final List<String> keys = headers.keys();

        headers.remove(ACL_HEADER);
        headers.remove(STORAGE_CLASS_HEADER);

        for (final String key : keys) {
            // Matching is by case-sensitive prefix, so for example "x-amz-meta-owner" and
            // "x-amz-grant-read" are removed.
            if (key.startsWith(GRANT_HEADER_PREFIX) || key.startsWith(META_HEADER_PREFIX)) {
                headers.remove(key);
            }
        }
    }

    private static boolean shouldUseMultipart(
        final ProcessState state,
        final DataFunnel funnel,
        final S3RemotePolicy policy, 
        final S3Operation operation
    ) throws AbortException {
        try {
            final long minSize = policy.getMinPartSize();
            final long length = funnel.getLength();

            // Multipart is chosen only for a PUT_OBJECT that is not already marked ready and whose
            // funnel length, measured after encryption, is strictly larger than the minimum part
            // size.
            return (operation.getOperationType() == S3OperationType.PUT_OBJECT) && !state.isReady() && (length > minSize);
        } catch (final DataFunnelExportException ex) {
            throw new AbortException(ex);
        }
    }

    private static long reserveChunkMemory(final long length) throws LowMemoryException {
        // Twice DEFAULT_MAX_XML_SIZE is treated as already covered, and only the part size above
        // that margin is reserved. A part within the margin reserves nothing and returns 0.
        final long margin = IdpManager.DEFAULT_MAX_XML_SIZE * 2;
        long used = Math.max(length - margin, 0);

        // The amount is passed with BinaryDataUnit.KILOBYTES under the chunking key; a refused
        // reservation becomes LowMemoryException and the upload never starts.
        if ((used > 0) && !SystemUtil.getSystemMemoryInfo().tryReserve(CHUNKING_RESOURCE_KEY, used, BinaryDataUnit.KILOBYTES)) {
            throw new LowMemoryException();
        }

        return used;
    }

    private static void releaseChunkMemory(final long length) {
        // nothing was reserved for a zero length
        if (length > 0) {
            // Released with the same key and unit as reserveChunkMemory, so the pool returns to
            // where it was.
            SystemUtil.getSystemMemoryInfo().release(CHUNKING_RESOURCE_KEY, length, BinaryDataUnit.KILOBYTES);
        }
    }

    private static void appendQueryParam(final StringBuilder query, final String name, final String value) {
        // For example, appending "uploadId"/"abc" and then "partNumber"/"3" gives
        // "uploadId=abc&partNumber=3", and a null value writes just the name, as in "uploads".
        if (query.length() > 0) {
            query.append("&");
        }

        query.append(name);

        if (value != null) {
            query.append("=");
            query.append(value);
        }
    }

    private static String stripQuery(final String uri) {
        final int n = uri.indexOf("?");
        return (n < 0) ? uri : uri.substring(0, n);
    }

    private static void disconnectConnection(final ProcessState pstate) {
        final HttpURLConnection connection = pstate.getConnection();

        if (connection != null) {
            connection.disconnect();
        }
    }

    private static void copyBytes(
        final InputStream stream, 
        final OutputStream output, 
        final long length
    ) throws IOException {
        // ensure output is always closed
        try {
            // used counts the bytes still wanted, and each read asks for at most that many, so the
            // stream is never read past this part.
            final byte[] buffer = new byte[MAX_CHUNK_BYTES];
            long used = length;

            while (used > 0) {
                final int n = stream.read(buffer, 0, (int)Math.min(MAX_CHUNK_BYTES, used));

                // read returns -1 when the stream ends and may return 0; either way the part
                // cannot be filled, and this check also keeps the loop from spinning.
                if (n <= 0) {
                    throw new IOException();
                }

                output.write(buffer, 0, n);

                used -= n;
            }

            output.flush();
        } finally {
            output.close();
        }
    }

    private static boolean isErrorResponse(final ProcessState state) {
        // Reads the value from getContentLength as a response code: the error phase or any value
        // of 300 or more counts as an error.
        return state.isErrorPhase() || (state.getContentLength() >= 300);
    }

    private static void throwLocalizedError(final String key) throws AbortException {
        // Client-fault error whose message comes from the logging resource bundle for the key.
        throw new AbortException(ErrorInfo.clientFault(ResourceBundleWrapper.LOGGING.getString(key)));
    }

    private static void throwAbort(final Exception exception) throws AbortException {
        // Wraps any exception with ErrorInfo built from it and keeps it as the cause.
        throw new AbortException(ErrorInfo.fromThrowable(exception), exception);
    }

    /**
     * Prepare a request to be processed with S3.
     *
     * @param pstate the state of the client request being prepared
     * @throws AbortException thrown when a request error occurs which should
     *                             abort all processing
     * @throws RetryException thrown when the request should be reprocessed
     *                             through a different resource
     */
    @Override
    public void prepare(final ProcessState pstate) throws AbortException, RetryException {
        // The uninitialized request never goes to the server itself; its content was sent by the
        // part requests in sendRequest, so there is nothing to prepare.
        if (!STATE_UNINITIALIZED.equals(pstate.getStateValue(ProcessStateKey.S3_MULTIPART))) {
            // A response value of 500 on a normal or sub-request becomes RetryException so the
            // request can be reprocessed through a different resource.
            super.prepare(pstate);

            if (pstate.getContentLength() == 500) {
                throw new RetryException(ResourceBundleWrapper.LOGGING.getString("S3RP_RETRYING_SERVER_ERROR"));
            }
        }
    }

    /**
     * Log information about the request.
     *
     * @param pstate the state to log
     */
    @Override
    public void log(final ProcessState pstate) {
        // uninitialized multipart requests are not logged
        if (!STATE_UNINITIALIZED.equals(pstate.getStateValue(ProcessStateKey.S3_MULTIPART))) {
            super.log(pstate);
        }
    }

    /**
     * Retrieve the content length of a request.
     * <p>
     * This is only used for logging metrics from the state object.
     *
     * @param pstate the state to retrieve the length
     * @return the length of the request
     */
    @Override
    public long getLength(final ProcessState pstate) {
        final long length;

        // The uninitialized outer request reports zero length because its bytes were counted by
        // the part requests.
        if (STATE_UNINITIALIZED.equals(pstate.getStateValue(ProcessStateKey.S3_MULTIPART))) {
            length = 0;
        } else {
            length = super.getLength(pstate);
        }

        return length;
    }

    /**
     * Unmarshall response data from a server.
     * <p>
     * This is responsible for decrypting / manipulating the server's response
     * where needed.
     *
     * @param state the state of the client request
     * @param funnel a funnel containing data to be processed
     * @param pfilter the response filter, passed to the superclass
     * @param rcontext the response context, passed to the superclass
     * @exception ConstraintException thrown when a constraint is violated
     * @exception AbortException thrown when a request error occurs which should
     *                                abort further processing
     */
    @Override
    public void unmarshall(
        final ProcessState state,
        final DataFunnel funnel,
        final RequestHandler pfilter,
        final RequestContext rcontext
    ) throws AbortException, ConstraintException {
        // Multipart and normal responses both go through the HEAD fixup, decryption and stats
        // below; only how the body is obtained differs.
        final S3RemotePolicy policy = getPolicy();
        final S3Operation operation = getOperation(state);
        final S3OperationType type = operation.getOperationType();

        try {
            if (STATE_UNINITIALIZED.equals(state.getStateValue(ProcessStateKey.S3_MULTIPART))) {
                // The outer multipart request got no response body of its own, so it unmarshalls
                // an empty body.
                funnel.setBytes(new byte[0]); // set empty bytes data; do not send data
            } else {
                super.unmarshall(state, funnel, pfilter, rcontext);
            }

            // For a successful HEAD without a Range request, Content-Length is replaced by the
            // vendor length header stored at upload. A ranged request keeps the server's length.
            if (!isErrorResponse(state) && (type == S3OperationType.HEAD_OBJECT) && !state.getRequestHeadersOrCreate().contains("Range")) {
                final MultiMap headers = state.getResponseHeadersOrCreate();
                final String vendorHeader = S3Vendor.getVendor(policy).getContentLengthHeader();
                String length = null;

                if (!StringUtils.isEmpty(vendorHeader)) {
                    length = headers.get(vendorHeader);
                }

                // length can be zero
                if (!StringUtils.isEmpty(length)) {
                    headers.replace("Content-Length", length);
                }
            }

            // Data is decrypted before metadata; each method checks its own policy flag and
            // operation type.
            decryptData(state, funnel, policy, operation);
            decryptMetadata(state, funnel, policy, operation);

            S3RemoteStats.recordRequest(getPolicy(), state, funnel);
        } catch (AbortException | ConstraintException ex) {
            // record the failed response, then re-throw the original exception
            S3RemoteStats.recordResponse(getPolicy(), state, funnel);

            throw ex;
        }
    }

    @Override
    protected void configureStreaming(
        final HttpURLConnection connection,
        final DataFunnel funnel,
        final boolean firstAttempt,
        final long length
    ) {
        // Only bodies larger than DEFAULT_MAX_XML_SIZE use fixed-length streaming; smaller ones
        // keep the connection's default mode. The funnel and attempt flag are not used here.
        if (length > IdpManager.DEFAULT_MAX_XML_SIZE) {
            connection.setFixedLengthStreamingMode(length);
        }
    }

    private static S3ResourceLocation resolveResourceLocation(
        final S3RemotePolicy policy,
        final ProcessState pstate
    ) {
        // For example, with local address "s3.local", Host "photos.s3.local:9000" and URI
        // "/a/b.jpg?x=1", the query is "?x=1", the port is dropped and the host ends with
        // ".s3.local", giving bucket "photos" and object path "/a/b.jpg".
        final String host = pstate.getRequestHeadersOrCreate().get("Host");
        final String localAddress = policy.getLocalAddress();
        final String prefix = "." + localAddress;
        String url = pstate.getRequestUri();
        String bucket = "";
        String objectPath = "";
        String hostName = "";
        String query = "";
        boolean pathStyle = false;

        // The query, including its "?", is kept apart so it can be restored as the servlet path.
        final int n = url.indexOf('?');

        if (n >= 0) {
            query = url.substring(n);
            url = url.substring(0, n);
        }

        if (!StringUtils.isEmpty(host)) {
            final int n1 = host.indexOf(':');

            if (n1 >= 0) {
                hostName = host.substring(0, n1);
            } else {
                hostName = host;
            }
        }

        if (StringUtils.isEmpty(hostName)
                || hostName.equals(localAddress)
                || !hostName.endsWith(prefix)) {
            // Path-style because the host is missing, is the local address or
            // is not a subdomain of it
            pathStyle = true;

            // build the bucket/bucket path using the request URI; bucket path
            // is the left side and file path is the right side
            if (url.length() > 1) {
                // For example "/photos/a/b.jpg" gives bucket "photos" and object path "/a/b.jpg",
                // "/photos" gives just the bucket, and "/" leaves both empty.
                final int n1 = url.indexOf('/', 1);

                if (n1 > 0) {
                    bucket = url.substring(1, n1);
                    objectPath = url.substring(n1);
                } else {
                    bucket = url.substring(1);
                }
            }
        } else {
            // Virtual-hosted style because the host ends with the local address
            final int hostBucketLength = hostName.length() - prefix.length();

            // The bucket is everything before ".local-address". For example "photos.s3.local"
            // minus ".s3.local" gives "photos".
            bucket = hostName.substring(0, hostBucketLength);

            // When the bucket is a single character, the object path stays empty.
            if (hostBucketLength > 1) {
                objectPath = url;
            }
        }

        return new S3ResourceLocation(bucket, objectPath, pathStyle, url, query);
    }

    private static Map<String, List<String>> collectRequestParams(final ProcessState pstate) {
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, String[]> headers = pstate.getHeaderValues();
        final String action = pstate.getAction();

        if (!StringUtils.isEmpty(action)) {
            // The action string is parsed as UTF-8 form data and each field keeps all its values.
            final UrlEncoded encoder = new UrlEncoded(action, "UTF-8");

            for (String field : (Set<String>)encoder.keySet()) {
                params.put(field, encoder.getValues(field));
            }
        }

        // Entries from getHeaderValues are added last, so they replace any action field with the
        // same name.
        if (headers != null) {
            for (String key : headers.keySet()) {
                params.put(key, Arrays.asList(headers.get(key)));
            }
        }

        return params;
    }

    private static void signRequest(
        final String url, 
        final S3RemotePolicy policy,
        final Map<String, List<String>> params, 
        final ProcessState pstate
    ) throws AbortException {
        try {
            final String method = pstate.getHttpMethod();
            final String protocol = policy.getRemoteProtocolString();
            final String host = policy.getNormalizedRemoteServerIp();
            int port = policy.getRemoteServerPort();

            // Leaving out a default port, for example 443 with https, keeps the endpoint host
            // without ":443".
            if (AddressValidator.isDefaultPort(protocol, port)) {
                port = -1;
            }

            final URI endpoint = new URI(protocol, null, host, port, null, null, null);
            final MultiMap headers = pstate.getRequestHeadersOrCreate();
            final String id = policy.getAwsAccessKeyId();
            final String key = policy.getAwsSecretKey();

            applyAwsSignature(method, endpoint, url, params, headers, id, key);

            // The new Authorization value becomes the state's route key.
            pstate.setRouteKey(headers.get("Authorization"));
        } catch (final URISyntaxException ex) {
            throw new AbortException(ex);
        }
    }

    private static void applyAwsSignature(
        final String method, 
        final URI endpoint,
        final String uri, 
        final Map<String, List<String>> params,
        final MultiMap headers,
        final String id,
        final String key
    ) {
        // Remove any headers that are produced by signing so only those set by
        // the request exist before signing
        for (final String signed : SIGNED_HEADERS) {
            // Signing output from the client or an earlier pass is removed, so the signer sees
            // only headers set by the request.
            headers.remove(signed);
        }

        // copy everything from the headers and exclude hop-by-hop headers
        final DefaultRequest<HttpServletRequest> request = buildSignableRequest(
            method,
            endpoint, 
            uri, 
            params, 
            excludePassthroughHeaders(headers.toMap())
        );

        final BasicAWSCredentials credentials = new BasicAWSCredentials(id, key);
        // Uses the SDK's S3 variant of the V4 signer with service name and endpoint prefix "s3",
        // and the policy's access key id and secret key.
        final AWS4Signer signer = new AWSS3V4Signer();

        signer.setServiceName(S3_SERVICE_NAME);
        signer.setEndpointPrefix(S3_SERVICE_NAME);
        signer.sign(request, credentials);

        // Only the headers the signer produces are copied back; other request headers are left as
        // they were.
        request.getHeaders().forEach((name, value) -> {
            if (SIGNED_HEADERS.contains(name.toLowerCase())) {
                headers.add(name, value);
            }
        });
    }

    private static DefaultRequest<HttpServletRequest> buildSignableRequest(
        final String method, 
        final URI endpoint, 
        final String uri,
        final Map<String, List<String>> params, 
        final Map<String, String> headers
    ) {
        final DefaultRequest<HttpServletRequest> request = new DefaultRequest<>(S3_SERVICE_NAME);

        // The method name is uppercased to match HttpMethodName, so for example "put" becomes PUT.
        request.setHttpMethod(HttpMethodName.valueOf(method.toUpperCase()));
        request.setEndpoint(endpoint);
        request.setResourcePath(encodeResourcePath(uri));
        request.setParameters(params);
        request.setHeaders(headers);
        // With payload signing turned off, the body is not hashed, so an empty stream can stand in
        // for content that may be large or already streaming.
        request.addHandlerContext(S3HandlerContextKeys.IS_PAYLOAD_SIGNING_ENABLED, Boolean.FALSE);

        // the payload is not signed, so the content is an empty stream
        request.setContent(new ByteArrayInputStream(new byte[0]));

        return request;
    }

    /**
     * Decodes a resource path and encodes it again, keeping path separators,
     * before the URL is signed.
     *
     * @param url the URL being given to AWS
     * @return the URL which has been encoded
     */
    private static String encodeResourcePath(final String url) {
        // Decoding first stops encoded characters from being encoded twice. For example "/a%20b/c"
        // decodes to "/a b/c" and encodes back to "/a%20b/c", not "/a%2520b/c"; the true flag
        // keeps "/" as it is.
        final String decoded = PathDecoder.decode(url);
        return SdkHttpUtils.urlEncode(decoded, true);
    }

    private static Map<String, String> excludePassthroughHeaders(final Map<String, String> headers) {
        // Returns a new map, so the caller's header map is not changed by the filtering.
        final Map<String, String> result = new HashMap<>();

        headers.forEach((k, v) -> {
            if (!PASSTHROUGH_HEADERS.contains(k.toLowerCase())) {
                result.put(k, v);
            }
        });

        return result;
    }

    public static XmlResponsesSaxParser newXmlParser() {
        // Each call returns a new parser, one per response.
        return new XmlResponsesSaxParser();
    }

    private static void scheduleCleanup(final String reference, final String bucket) {
        final String key = reference + "/" + bucket;

        synchronized (CLEANUP_LOCK) {
            if (cleanupTimer == null) {
                // A daemon timer, so pending cleanups do not keep the JVM running.
                cleanupTimer = new Timer("S3 Multipart Cleanup", true);
            }

            if (!CLEANUP_TASKS.containsKey(key)) {
                final S3MultipartUploadCleaner task = new S3MultipartUploadCleaner(reference, bucket);

                // The first run is at DateHelper.tomorrow() and then every 24 hours, until
                // cancelCleanup removes the task.
                cleanupTimer.schedule(task, DateHelper.tomorrow(), TimeUnit.DAYS.toMillis(1));
                CLEANUP_TASKS.put(key, task);
            }
        }
    }

    public static void cancelCleanup(final String reference, final String bucket) {
        final String key = reference + "/" + bucket;

        synchronized (CLEANUP_LOCK) {
            if ((cleanupTimer != null) && CLEANUP_TASKS.containsKey(key)) {
                // The task is removed from the map as well as cancelled, so a later multipart
                // upload to the same bucket schedules a new one; the timer itself is kept.
                CLEANUP_TASKS.remove(key).cancel();
            }
        }
    }

    private static String firstValue(final Map<String, List<String>> params, final String key) {
        final List<String> values = params.get(key);

        // Returns null when the parameter is absent, and only the first of several values
        // otherwise.
        return (values == null) ? null : values.get(0);
    }

    private static boolean shouldEncryptData(
        final ProcessState pstate,
        final S3RemotePolicy policy,
        final S3Operation operation
    ) {
        final S3OperationType type = operation.getOperationType();
        boolean encrypt = false;

        // only encrypt on PUT requests
        if (policy.isUseDataEncryption() && !pstate.isReady() && (type == S3OperationType.PUT_OBJECT)) {
            encrypt = true;
        }

        return encrypt;
    }

    /**
     * Encrypt the data in a request.
     *
     * @param state the state of the request being processed
     * @param funnel the funnel processed the request data
     * @param policy the remote policy for the request
     * @param operation the S3 operation performed on the data
     * @throws AbortException thrown if the data is unable to be encrypted
     */
    private static void encryptData(
        final ProcessState state,
        final DataFunnel funnel,
        final S3RemotePolicy policy,
        final S3Operation operation
    ) throws AbortException {
        try {
            if (shouldEncryptData(state, policy, operation)) {
                // Binary-content funnels are left as they are.
                if (!funnel.isBinaryContent()) {
                    final ByteArrayOutputStream header = new ByteArrayOutputStream();
                    int paddingSize = 0;

                    final CipherSettings settings = encryptionParams(policy.getDataEncryptionPolicy(),
                            false, state);
                    final Cipher cipher = settings.createCipher();
                    final int blockSize = cipher.getBlockSize();
                    final long length = funnel.getSize();
                    final long encryptedLength;

                    // With padding, the ciphertext is rounded up to the next block, and a full
                    // block is added when the length is an exact multiple. For 16-byte blocks, 30
                    // bytes give 32 and 32 bytes give 48.
                    if (blockSize > 0) {
                        // calculate the length of the block; data is padded so
                        // if the data size equals a block then another block
                        // must be added
                        encryptedLength = (length / blockSize) * blockSize + blockSize;
                    } else {
                        // without a block size, the ciphertext is as long as the data
                        encryptedLength = length;
                    }

                    // The cipher must be initialized before getIV is read just below.
                    settings.initCipher(cipher);

                    // prepend the settings' header bytes and the cipher IV to the ciphertext
                    header.write(settings.getIv());
                    header.write(cipher.getIV());

                    final byte[] prefix = header.toByteArray();
                    // The declared length is the ciphertext plus the prefix, and it is what later
                    // decides between single and multipart upload.
                    final long ciphertextLength = encryptedLength + prefix.length;
                    // The stream encrypts the funnel's data as it is read, emitting the prefix
                    // first; no ciphertext is buffered here.
                    final InputStream cstream = new DecryptedRangeStream(
                        funnel.getStream(), 
                        0, 
                        ciphertextLength, 
                        settings, 
                        prefix
                    );

                    setStream(funnel, cstream, ciphertextLength);
                }
            }
        } catch (final Exception ex) {
            throwAbort(ex);
        }
    }

    private static void encryptMetadata(
        final ProcessState pstate,
        final DataFunnel funnel,
        final S3RemotePolicy policy,
        final Map<String, List<String>> params,
        final S3Operation operation,
        final S3ResourceLocation location
    ) throws AbortException {
        if (policy.isUseMetadataEncryption()) {
            // The names of query parameters, request headers and XML elements to encrypt all come
            // from the operation.
            final Set<String> pnames = operation.getQueryParams();
            final Set<String> hnames = operation.getRequestHeaders();
            final Set<String> xnames = operation.getRequiredElements();
            String context = location.getPath();

            if (!location.isPathStyle()) {
                // target the local address
                pstate.getRequestHeadersOrCreate().replace("Host", policy.getLocalAddress());
                pstate.setOriginalUri(null);

                context = location.getVirtualPath();
            }

            // The context path is decoded first so the plain text is encrypted, not its
            // percent-encoding.
            pstate.setContextPath(encryptPath(PathDecoder.decode(context), pstate, policy));
            pstate.setServletPath(location.getQuery());
            // The stored location is replaced by one resolved from the updated state.
            pstate.removeState(ProcessStateKey.S3_RESOURCE);
            pstate.putState(ProcessStateKey.S3_RESOURCE, resolveResourceLocation(policy, pstate));

            for (String name : pnames) {
                // Parameters are encrypted in the params map that is later signed, and also
                // written back to the state.
                encryptQueryParam(name, params, pstate, policy);
            }

            if (!hnames.isEmpty()) {
                final MultiMap headers = pstate.getRequestHeadersOrCreate();

                for (String name : hnames) {
                    encryptHeader(name, headers, pstate, policy);
                }
            }

            // XML elements are only rewritten for non-binary bodies, and the changed document is
            // stored back into the funnel.
            if (!xnames.isEmpty() && !funnel.isBinaryContent()) {
                try {
                    final Document document = funnel.getDocument();

                    encryptXmlNodes(document.getDocumentElement(), pstate, policy, xnames);

                    funnel.setDocument(document);
                } catch (final DataFunnelExportException ex) {
                    throwAbort(ex);
                }
            }
        }
    }

    private static void encryptQueryParam(
        final String name,
        final Map<String, List<String>> params,
        final ProcessState pstate,
        final S3RemotePolicy policy
    ) throws AbortException {
        final String value = firstValue(params, name);

        // Absent parameters are skipped. The value is encrypted as given, without the decoding
        // used for headers.
        if (value != null) {
            final String encrypted = encryptPath(value, pstate, policy);

            pstate.setHeaderValue(name, encrypted);
            params.put(name, Arrays.asList(encrypted));
        }
    }

    private static void encryptHeader(
        final String name, 
        final MultiMap headers, 
        final ProcessState pstate,
        final S3RemotePolicy policy
    ) throws AbortException {
        final String value = headers.get(name);

        // Blank header values are left as they are; others are decoded before encryption.
        if (!StringUtils.isBlank(value)) {
            headers.replace(name, encryptPath(PathDecoder.decode(value), pstate, policy));
        }
    }

    private static String encryptPath(
        final String name,
        final ProcessState pstate,
        final S3RemotePolicy policy
    ) throws AbortException {
        final int n;
        String path = name;

        // query parameters in the path are not encrypted
        if ((n = name.indexOf('?')) >= 0) {
            path = name.substring(0, n);
        }

        // The -1 limit keeps empty segments, so leading, doubled and trailing slashes survive. For
        // example "/a/" splits into "", "a" and "", and rebuilds as "/", the encrypted "a", and
        // "/".
        final String[] segments = path.split("/", -1);
        final StringBuilder paths = new StringBuilder();

        for (String segment : segments) {
            paths.append(encryptSegment(segment, pstate, policy)).append('/');
        }

        // remove the trailing slash added after the last segment
        paths.setLength(paths.length() - 1);

        if (n >= 0) {
            // append query parameters back into path
            paths.append(name.substring(n));
        }

        return paths.toString();
    }

    private static String encryptSegment(
        final String name, 
        final ProcessState pstate,
        final S3RemotePolicy policy
    ) throws AbortException {
        String path = name;

        // Empty segments are returned as they are, which keeps the path's slashes.
        if (!name.isEmpty()) {
            try {
                // Each non-empty segment gets its own settings and cipher from the metadata
                // encryption policy. The result is the prefix "e-" plus base32 of the ciphertext
                // of its UTF-8 bytes.
                final CipherSettings settings = encryptionParams(policy.getMetadataEncryptionPolicy(), true, pstate);
                final Cipher cipher = settings.createCipher();

                // segments are encrypted as UTF-8 bytes
                final byte[] ubytes = StringUtils.getUtf8Bytes(name);

                settings.initCipher(cipher);

                final byte[] encrypted = cipher.doFinal(ubytes);

                path = ENCRYPTED_PREFIX + BASE32_ENCODER.encode(encrypted);
            } catch (final Exception ex) {
                throwAbort(ex);
            }
        }

        return path;
    }

    private static void encryptXmlNodes(
        final Element element, 
        final ProcessState pstate, 
        final S3RemotePolicy policy,
        final Set<String> xmlns
    ) throws AbortException {
        final String local = element.getLocalName();
        Element child = XmlUtils.firstChildElement(element);

        // Matching is by local name only, so the element is matched wherever it appears and
        // whatever its namespace. Its text is encrypted as a path, keeping slashes.
        if (xmlns.contains(local)) {
            // the element's text content is replaced with its encrypted form
            final String text = encryptPath(element.getTextContent(), pstate, policy);

            element.setTextContent(text);
        }

        // Children are visited even under an element that was encrypted.
        while (child != null) {
            encryptXmlNodes(child, pstate, policy, xmlns);

            child = XmlUtils.nextSiblingElement(child);
        }
    }

    private static CipherSettings encryptionParams(
        final String init,
        final boolean metadata,
        final ProcessState pstate
    ) throws ProcessException, InvalidKeyException,
            NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {
        final EncryptionPolicy policy = SecurityPolicyManager.getInstance().getEncryptionPolicy(init);

        // A missing policy for the given name stops here, before any algorithm is read.
        ConvertXmlNode.checkPolicyNull(policy, init);

        final String keyAlgorithm = policy.getKeyWrappingAlgorithm();
        final String tkeyAlgorithm = policy.getSymmetricKey();
        final String algorithm;

        // Metadata uses the key-wrapping algorithm as its cipher algorithm, while data uses the
        // policy's main algorithm.
        if (metadata) {
            algorithm = keyAlgorithm;
        } else {
            algorithm = policy.getAlgorithm();
        }

        return ConvertXmlNode.getEncryptionParams(policy, keyAlgorithm, algorithm, tkeyAlgorithm, metadata, pstate);
    }

    private static void setStream(
        final DataFunnel funnel, 
        final InputStream input, 
        final long length
    ) {
        funnel.setStream(input);
        funnel.setByteCount(length);
    }

    private static boolean shouldDecryptData(
        final ProcessState state,
        final S3RemotePolicy policy,
        final S3Operation operation
    ) {
        final S3OperationType type = operation.getOperationType();
        boolean decrypt = false;

        // successful responses can be decrypted
        if (policy.isUseDataEncryption() && !state.isErrorPhase() && (type == S3OperationType.GET_OBJECT)) {
            decrypt = true;
        }

        return decrypt;
    }

    /**
     * Decrypt the data of a data funnel.
     *
     * @param state the state of the request being processed
     * @param funnel the funnel processed the request data
     * @param policy the remote policy for the request
     * @param operation the S3 operation performed on the data
     * @throws AbortException thrown if some error occurs decrypting the data
     */
    private static void decryptData(
        final ProcessState state,
        final DataFunnel funnel,
        final S3RemotePolicy policy,
        final S3Operation operation
    ) throws AbortException {
        if (shouldDecryptData(state, policy, operation)) {
            if (!funnel.isBinaryContent()) {
                DecryptionStream dstream = null;

                try {
                    final InputStream stream = funnel.getStream();

                    // This first stream only reads the encryption header so decryptionParams can
                    // build the settings; it is closed in the finally block.
                    dstream = new DecryptingInputStream(stream);

                    final CipherSettings settings = decryptionParams(policy.getDataDecryptionPolicy(),
                            false, dstream);
                    // The header size is skipped, and the rest is decrypted from a second stream
                    // taken from the funnel. For example, a 100-byte body with a 32-byte header
                    // yields a 68-byte range.
                    final int length = settings.getHeaderSize();
                    final long clen = funnel.getSize() - length;
                    final InputStream sstream = new DecryptedRangeStream(funnel.getStream(),
                            length, clen, settings, null);

                    setStream(funnel, sstream, clen);
                } catch (final Exception ex) {
                    throwAbort(ex);
                } finally {
                    if (dstream != null) {
                        dstream.close();
                    }
                }
            }
        }
    }

    private static void decryptMetadata(
        final ProcessState pstate,
        final DataFunnel funnel,
        final S3RemotePolicy policy,
        final S3Operation operation
    ) throws AbortException {
        // error responses use their own sets of headers and elements
        if (policy.isUseMetadataEncryption()) {
            // Error responses take their header names from getOptionalElements and their element
            // names from getBucketKeyNames, not from the response sets.
            final boolean error = pstate.isErrorPhase();
            final Set<String> hnames;
            final Set<String> xnames;

            if (error) {
                hnames = operation.getOptionalElements();
                xnames = operation.getBucketKeyNames();
            } else {
                hnames = operation.getResponseHeaders();
                xnames = operation.getXmlElements();
            }

            if (!hnames.isEmpty()) {
                final MultiMap headers = pstate.getResponseHeadersOrCreate();

                for (String name : hnames) {
                    decryptHeader(name, headers, policy);
                }
            }

            if (!xnames.isEmpty() && !funnel.isBinaryContent()) {
                try {
                    final Document document = funnel.getDocument();
                    final List<Node> removals = new ArrayList<>();

                    decryptXmlNodes(
                        document.getDocumentElement(),
                        policy,
                        xnames,
                        operation,
                        error,
                        removals
                    );

                    // collected nodes are removed after the document is stored
                    funnel.setDocument(document);

                    // Nodes that the operation collected during the walk are detached afterwards,
                    // so the walk never changes the tree it is visiting.
                    for (final Node removal : removals) {
                        final Node parent = removal.getParentNode();

                        if (parent != null) {
                            parent.removeChild(removal);
                        }
                    }
                } catch (final DataFunnelExportException ex) {
                    throwAbort(ex);
                }
            }
        }
    }

    private static void decryptHeader(
        final String name,
        final MultiMap headers,
        final S3RemotePolicy policy
    ) throws AbortException {
        final String value = headers.get(name);

        // Blank values are skipped; padding and block-size failures become AbortException.
        if (!StringUtils.isBlank(value)) {
            try {
                headers.replace(name, decryptPath(value, policy));
            } catch (BadPaddingException | IllegalBlockSizeException ex) {
                throwAbort(ex);
            }
        }
    }

    /**
     * Decrypts element text contents.
     * <p>
     * A decryption error is thrown unless the operation collects the element.
     *
     * @param element the element to update with decrypted data
     * @param policy the remote policy used to decrypt data
     * @param xnames the element names to decrypt
     * @param operation the operation that may collect elements
     * @param error whether the response is an error response
     * @param removals the nodes to remove after decryption
     * @throws AbortException thrown if a decryption error is not handled by the operation
     */
    private static void decryptXmlNodes(
        final Element element, 
        final S3RemotePolicy policy, 
        final Set<String> xnames,
        final S3Operation operation,
        final boolean error,
        final List<Node> removals
    ) throws AbortException {
        // Only matched elements are decrypted, and once collected an element's children are not
        // visited.
        final String name = element.getLocalName();
        Element child = XmlUtils.firstChildElement(element);
        GeneralSecurityException decryptionException = null;

        if (xnames.contains(name)) {
            final String text = element.getTextContent();

            // values starting with a slash or the encrypted prefix are always
            // decrypted; others may be collected by the operation instead
            if (text.startsWith("/") || text.startsWith(ENCRYPTED_PREFIX)
                    || !operation.collectResult(element, error, removals)) {
                try {
                    element.setTextContent(decryptPath(text, policy));
                } catch (BadPaddingException | IllegalBlockSizeException ex) {
                    // The failure is kept rather than thrown, so the operation gets a second
                    // chance to collect the element below.
                    decryptionException = ex;
                }
            } else {
                child = null;
            }
        }

        if (decryptionException != null) {
            // collectResult is called again here, for an element whose decryption failed; only
            // when it declines is the error thrown.
            if (!operation.collectResult(element, error, removals)) {
                throwAbort(decryptionException);
            } else {
                child = null;
            }
        }

        while (child != null) {
            decryptXmlNodes(child, policy, xnames, operation, error, removals);

            child = XmlUtils.nextSiblingElement(child);
        }
    }

    private static String decryptPath(
        final String path,
        final S3RemotePolicy policy
    ) throws AbortException, BadPaddingException, IllegalBlockSizeException {
        // Splitting with -1 keeps empty segments, so the slashes of the path come out as they went
        // in.
        final String[] segments = path.split("/", -1);
        final StringBuilder paths = new StringBuilder();

        for (String segment : segments) {
            paths.append(decryptSegment(segment, policy)).append('/');
        }

        // remove the trailing slash added after the last segment
        paths.setLength(paths.length() - 1);

        return paths.toString();
    }

    private static String decryptSegment(
        final String segment,
        final S3RemotePolicy policy
    ) throws AbortException, BadPaddingException, IllegalBlockSizeException {
        String base = segment;
        String value = segment;

        // Segments without the "e-" prefix are returned unchanged, so plain and encrypted segments
        // can be mixed in one path.
        if (base.startsWith(ENCRYPTED_PREFIX)) {
            // The first dot marks an extension kept in clear. For example "e-abc.txt" decrypts
            // "abc" and then adds ".txt" back; encoded text never holds a dot.
            final int extension = segment.indexOf('.');

            if (extension >= 0) {
                base = segment.substring(0, extension);
            }

            try {
                final String encoded = base.substring(ENCRYPTED_PREFIX.length());
                final byte[] ebytes = BASE32_ENCODER.decode(encoded);
                // No stream is passed for metadata, so the settings come from the metadata
                // decryption policy alone.
                final CipherSettings settings = decryptionParams(policy.getMetadataDecryptionPolicy(), true, (DecryptionStream)null);
                final Cipher cipher = settings.createCipher();
                final byte[] dbytes;

                settings.initCipher(cipher);

                dbytes = cipher.doFinal(ebytes);

                // With the no-padding RSA transformation, the padding is stripped by
                // ConvertXmlNode.unpadRsa before the bytes are read as UTF-8.
                if (settings.getTransformation().equalsIgnoreCase("RSA/ECB/NOPADDING")) {
                    value = StringUtils.newStringUtf8(ConvertXmlNode.unpadRsa(dbytes));
                } else {
                    value = StringUtils.newStringUtf8(dbytes);
                }

                if (extension >= 0) {
                    value += segment.substring(extension);
                }
            } catch (final BadPaddingException | IllegalBlockSizeException bpex) {
                // re-throw padding and block size errors
                throw bpex;
            } catch (final Exception ex) {
                throwAbort(ex);
            }
        }

        return value;
    }

    private static CipherSettings decryptionParams(
        final String init, 
        final boolean metadata,
        final DecryptionStream stream
    ) throws InvalidKeyException, NoSuchAlgorithmException,
            IOException, NoSuchPaddingException,
            BadPaddingException, ProcessException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException {
        final DecryptionPolicy policy = SecurityPolicyManager.getInstance().getDecryptionPolicy(init);

        // As with encryption, a missing decryption policy fails here, and metadata uses the
        // key-wrapping algorithm.
        ConvertXmlNode.checkPolicyNull(policy, init);

        final String keyAlgorithm = policy.getKeyWrappingAlgorithm();
        final String tkeyAlgorithm = policy.getSymmetricKey();
        final String algorithm;

        if (metadata) {
            algorithm = keyAlgorithm;
        } else {
            algorithm = policy.getAlgorithm();
        }

        return ConvertXmlNode.getDecryptionParams(policy, keyAlgorithm, algorithm, tkeyAlgorithm, metadata, stream);
    }

    /**
     * Retrieve the S3 operation from the process state.
     * <p>
     * An empty operation is returned if none is stored in the state.
     *
     * @param state the state of the request being processed
     * @return the operation of the request
     */
    public static S3Operation getOperation(final ProcessState state) {
        // A state with no operation, or a value of another type, gives an UnknownOperation, so
        // callers never get null.
        final Object operation = state.getStateValue(ProcessStateKey.S3_OPERATION);
        final S3Operation result;

        if (operation instanceof S3Operation) {
            result = (S3Operation)operation;
        } else {
            result = new S3Operation.UnknownOperation();
        }

        return result;
    }

    private S3RemotePolicy getPolicy() {
        // The listener's network policy is cast to S3RemotePolicy; it is not the per-request
        // dynamic clone.
        return (S3RemotePolicy)getNetworkPolicy();
    }

    /**
     * Called by sendWithRetry after each retry delay, only when warning logging is enabled; the
     * lambdas here only log.
     */
    interface RetryCallback {
        void run();
    }
}
