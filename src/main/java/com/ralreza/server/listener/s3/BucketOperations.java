package com.ralreza.server.listener.s3;

import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.transform.XmlResponsesSaxParser;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class BucketOperations {

    private static final String ERROR_TAG = "Error";
    private static final String MESSAGE_TAG = "Message";

    private BucketOperations() {
    }

    /**
     * Sends a HEAD for the bucket path. It returns true when no error is detected and false on the
     * 404 branch. Any other error is thrown as a ProcessException.
     */
    public static boolean bucketExists(String remotePolicyName, String bucketName)
            throws ProcessException {

        CommunicationManager cm = CommunicationManager.getInstance();
        ProcessState state = new ProcessState();
        // The funnel receives the response body and is cleared in the finally block on every path,
        // including thrown errors.
        DataFunnel df = new DataFunnel(new byte[0], null);

        //If the request returns no error then the bucket exists,
        //otherwise if we get a 404 error then the bucket does NOT exist.
        //If some other kind of error happens, then throw a ProcessException.

        boolean result = false;
        try {

            state.setHttpMethod("HEAD");
            state.setReady(true);
            ListenerSettings settings = new ListenerSettings
                    .Builder()
                    .setRemotePolicy(cm.requirePolicyOfType(remotePolicyName, S3RemotePolicy.class))
                    .setName("/" + bucketName)
                    .setFunnel(df)
                    .setResponseState(state)
                    .build();

            RequestProcessor.getInstance().processRequest(settings);

            if (isErrorResponse(state)) {
                if (state.getContentLength() == 404) {
                    // 404 means bucket does not exist, we don't need to record the error.
                } else {
                    //This is an unexpected error, so we should throw a ProcessException
                    // showing the error.
                    throwRemoteError("S3RP_BUCKET_EXISTS_ERROR", df);
                }
            } else {
                //No error, so bucket was found
                result = true;
            }
        } catch (ProcessException e) {
            // Rethrown as-is so an error built by throwRemoteError is not wrapped a second time by
            // the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new ProcessException(e);
        } finally {
            df.clearContent();
        }
        return result;
    }

    /**
     * Succeeds silently. Any failure, remote or local, surfaces as a ProcessException.
     */
    public static void createBucket(String remotePolicyName, String bucketName)
            throws ProcessException {
        CommunicationManager cm = CommunicationManager.getInstance();
        ProcessState state = new ProcessState();
        DataFunnel df = new DataFunnel(new byte[0], null);

        try {
            //If this fails or returns a result code of 300 or above, then we throw a
            //ProcessException with an error message
            state.setHttpMethod("PUT");
            state.setReady(true);
            ListenerSettings settings;
            settings = new ListenerSettings.Builder()
                    .setRemotePolicy(cm.requirePolicyOfType(remotePolicyName, S3RemotePolicy.class))
                    .setName("/" + bucketName)
                    .setFunnel(df)
                    .setResponseState(state)
                    .build();

            RequestProcessor.getInstance().processRequest(settings);
            if (isErrorResponse(state)) {
                throwRemoteError("S3RP_CREATE_BUCKET_ERROR", df);
            }
        } catch (ProcessException e) {
            throw e;
        } catch (Exception e) {
            throw new ProcessException(e);
        } finally {
            df.clearContent();
        }

    }

    /**
     * Returns the names in the order the listing response gives them. The list is empty when the
     * response has no buckets.
     */
    public static List<String> listBuckets(S3RemotePolicy policy)
            throws ProcessException {

        List<String> bucketNames = new ArrayList<>();
        ProcessState state = new ProcessState();
        DataFunnel df = new DataFunnel(new byte[0], null);
        try {
            //Go get the full list of buckets
            state.setHttpMethod("GET");
            state.setReady(true);

            ListenerSettings settings;
            settings = new ListenerSettings.Builder()
                    .setRemotePolicy(policy)
                    .setName("/")
                    .setFunnel(df)
                    .setResponseState(state)
                    .build();
            RequestProcessor.getInstance().processRequest(settings);

            if (isErrorResponse(state)) {
                throwRemoteError("S3RP_LIST_BUCKETS_ERROR", df);
            }
            //ok, so it was a success! Meaning that all buckets are listed in the funnel...
            XmlResponsesSaxParser.ListAllMyBucketsHandler bucketHandler =
                    parseBucketList(df.getStream(), new XmlResponsesSaxParser());

            //Buckets that start with "e-" are only reported when the policy
            //uses metadata encryption.
            for (Bucket b : bucketHandler.getBuckets()) {
                String bucketName = b.getName();

                // With encryption off, "e-archive" is dropped and "archive" kept. With encryption
                // on, both are kept.
                if (!policy.isUseMetadataEncryption() && bucketName.startsWith("e-")) {
                    //skip this bucket!
                } else {
                    bucketNames.add(bucketName);
                }
            }
        } catch (ProcessException e) {
            throw e;
        } catch (Exception e) {
            throw new ProcessException(e);
        } finally {
            df.clearContent();
        }

        return bucketNames;
    }


    /**
     * Closes the stream whether parsing succeeds or throws. A failed close is ignored so it cannot
     * hide the parse result or the parse exception.
     */
    private static XmlResponsesSaxParser.ListAllMyBucketsHandler parseBucketList(
            InputStream stream, XmlResponsesSaxParser parser) throws IOException {
        try {
            return parser.parseListMyBucketsResponse(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Always throws. The message is the bundle text for the key, followed by a space and the
     * <Message> text when the body's root is <Error> and that text is not empty.
     */
    private static void throwRemoteError(String key, DataFunnel df)
            throws ProcessException {
        String message = ResourceBundleWrapper.LOGGING.getString(key);

        try {
            Document document = df.getDocument();
            Element documentElement = document.getDocumentElement();

            //Now, we want to look for an error message which looks like this:
            //<Error>
            //  <Code>...</Code>
            //  <Message>...</Message>
            //</Error>
            if (documentElement == null || !ERROR_TAG.equals(documentElement.getLocalName())) {
                //we did not find the ERROR tag, so we will just throw the default error message
            } else {
                //the root element is <Error>, so look for the message tag.
                Element messageElement = XmlUtils.firstChildNamespaced(documentElement, null, MESSAGE_TAG);
                if (messageElement != null) {
                    String s = messageElement.getTextContent();
                    if (!StringUtils.isEmpty(s)) {
                        message += " " + s;
                    }
                }
            }
        } catch (DataFunnelExportException ignore) {
        }

        throw new ProcessException(message);
    }

    private static boolean isErrorResponse(ProcessState responseState) {
        return responseState.isErrorPhase() || responseState.getContentLength() >= 300;
    }
}
