/*
 * Maps each supported operation code to a request class, a response class and one shared handler
 * instance, and exposes lookups over that table. The table is filled once while the class
 * initializes and is only read by the methods here. A typical inbound path is newRequest to build
 * and decode a request from an RPCBuffer, then getHandler for the same code to find the handler
 * that processes it. getCode reverses that lookup, going from a decoded request object back to its
 * code, and newResponse builds and decodes a response the same way newRequest builds a request.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.ACCESSRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.CLOSERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.COMMITRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.CREATERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.GETATTRRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.GETFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.LOOKUPRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.OPENCONFIRMRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.OperationRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.PUTFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.PUTROOTFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.READDIRRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.READRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.REMOVERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.RENAMERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.RENEWRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.RESTOREFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.SAVEFHRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.SETATTRRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.SETCLIENTIDCONFIRMRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.SETCLIENTIDRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.WRITERequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.ACCESSResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.CLOSEResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.COMMITResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.CREATEResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.GETATTRResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.GETFHResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.LOOKUPResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.OPENCONFIRMResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.OPENResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.OperationResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.PUTFHResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.PUTROOTFHResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.READDIRResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.READResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.REMOVEResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.RENAMEResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.RENEWResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.RESTOREFHResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.SAVEFHResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.SETATTRResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.SETCLIENTIDCONFIRMResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.SETCLIENTIDResponse;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.WRITEResponse;
import com.cloudera.hadoop.hdfs.nfs.rpc.RPCBuffer;
import com.ralreza.server.listener.nfs.compound.NfsOpenRequest;
import com.ralreza.server.listener.nfs.AccessHandler;
import com.ralreza.server.listener.nfs.CloseHandler;
import com.ralreza.server.listener.nfs.CommitHandler;
import com.ralreza.server.listener.nfs.CreateHandler;
import com.ralreza.server.listener.nfs.GetAttrHandler;
import com.ralreza.server.listener.nfs.GetFhHandler;
import com.ralreza.server.listener.nfs.handler.LookupHandler;
import com.ralreza.server.listener.nfs.OpenConfirmHandler;
import com.ralreza.server.listener.nfs.OpenHandler;
import com.ralreza.server.listener.nfs.handler.OperationHandler;
import com.ralreza.server.listener.nfs.PutFhHandler;
import com.ralreza.server.listener.nfs.PutRootFhHandler;
import com.ralreza.server.listener.nfs.ReadDirHandler;
import com.ralreza.server.listener.nfs.ReadHandler;
import com.ralreza.server.listener.nfs.RemoveHandler;
import com.ralreza.server.listener.nfs.RenameHandler;
import com.ralreza.server.listener.nfs.RenewHandler;
import com.ralreza.server.listener.nfs.handler.RestoreFhHandler;
import com.ralreza.server.listener.nfs.SaveFhHandler;
import com.ralreza.server.listener.nfs.SetAttrHandler;
import com.ralreza.server.listener.nfs.SetClientIdConfirmHandler;
import com.ralreza.server.listener.nfs.SetClientIdHandler;
import com.ralreza.server.listener.nfs.WriteHandler;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of info about operation handlers
 *
 *
 *         This class is responsible for maintaining a mapping from NFS operation codes to
 *         the OperationRequest and OperationResponse classes and the operation handlers.
 */
public final class NfsOperationRegistry {

    /**
     * Keyed by operation code; a code that is absent here is rejected by assertSupported in every
     * public lookup, so adding an operation means adding one put below.
     */
    private static final Map<Integer, OperationEntry> operations = new HashMap<>();
    /**
     * Shared system logger, used only for fine-level tracing in getHandler.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    static {
        // Each put creates a single handler instance, and every caller of getHandler for that code
        // receives that same instance. Insertion order does not matter, but a repeated key would
        // silently replace the earlier entry. All 22 keys here are distinct.
        operations.put(3, new OperationEntry(ACCESSRequest.class, ACCESSResponse.class, new AccessHandler()));
        operations.put(4, new OperationEntry(CLOSERequest.class, CLOSEResponse.class, new CloseHandler()));
        operations.put(6, new OperationEntry(CREATERequest.class, CREATEResponse.class, new CreateHandler()));
        operations.put(5, new OperationEntry(COMMITRequest.class, COMMITResponse.class, new CommitHandler()));
        operations.put(9, new OperationEntry(GETATTRRequest.class, GETATTRResponse.class, new GetAttrHandler()));
        operations.put(10, new OperationEntry(GETFHRequest.class, GETFHResponse.class, new GetFhHandler()));
        operations.put(15, new OperationEntry(LOOKUPRequest.class, LOOKUPResponse.class, new LookupHandler()));
        // The request class here is NfsOpenRequest rather than a class from the library's requests
        // package. getCode matches that exact class, so a request built by newRequest(18, b) maps
        // back to 18.
        operations.put(18, new OperationEntry(NfsOpenRequest.class, OPENResponse.class, new OpenHandler()));
        operations.put(20, new OperationEntry(OPENCONFIRMRequest.class, OPENCONFIRMResponse.class, new OpenConfirmHandler()));
        operations.put(25, new OperationEntry(READRequest.class, READResponse.class, new ReadHandler()));
        operations.put(28, new OperationEntry(REMOVERequest.class, REMOVEResponse.class, new RemoveHandler()));
        operations.put(29, new OperationEntry(RENAMERequest.class, RENAMEResponse.class, new RenameHandler()));
        operations.put(30, new OperationEntry(RENEWRequest.class, RENEWResponse.class, new RenewHandler()));
        operations.put(26, new OperationEntry(READDIRRequest.class, READDIRResponse.class, new ReadDirHandler()));
        operations.put(31, new OperationEntry(RESTOREFHRequest.class, RESTOREFHResponse.class, new RestoreFhHandler()));
        operations.put(34, new OperationEntry(SETATTRRequest.class, SETATTRResponse.class, new SetAttrHandler()));
        operations.put(32, new OperationEntry(SAVEFHRequest.class, SAVEFHResponse.class, new SaveFhHandler()));
        operations.put(24, new OperationEntry(PUTROOTFHRequest.class, PUTROOTFHResponse.class, new PutRootFhHandler()));
        operations.put(22, new OperationEntry(PUTFHRequest.class, PUTFHResponse.class, new PutFhHandler()));

        // Every request class in the table is distinct, which keeps getCode's reverse lookup
        // unambiguous whatever order the map iterates in.
        operations.put(35, new OperationEntry(SETCLIENTIDRequest.class, SETCLIENTIDResponse.class, new SetClientIdHandler()));
        operations.put(36, new OperationEntry(SETCLIENTIDCONFIRMRequest.class, SETCLIENTIDCONFIRMResponse.class, new SetClientIdConfirmHandler()));

        operations.put(38, new OperationEntry(WRITERequest.class, WRITEResponse.class, new WriteHandler()));
    }

    /**
     * Ensure that the given utility code associated with either an OperationRequest or an OperationResponse
     * is indeed supported.
     *
     * @param uitlityCode - utility code of operation
     */
    protected static void assertSupported(int uitlityCode) {
        // Takes its answer from isSupported, so it accepts exactly the keys put in the static
        // block. For example, 25 passes and 7 fails.
        if (!isSupported(uitlityCode)) {
            // The message comes from the NFS_OPERATION resource bundle entry, formatted with the
            // rejected code. The exception is unchecked, so callers need no throws clause.
            throw new UnsupportedOperationException(ResourceBundleWrapper.LOGGING.getString("NFS_OPERATION",uitlityCode));
        }
    }

    /**
     * Given the id associated with an inbound OperationRequest, return
     * the corresponding operation handler
     *
     * @param <IN>         The OperationRequest type
     * @param <OUT>        The OperationResponse type
     * @param uitlityCode - utility code of operation
     * @return the operation handler
     */
    public <IN extends OperationRequest, OUT extends OperationResponse> OperationHandler<IN, OUT> getHandler(final int uitlityCode) {
        // This must run before the map lookup below. Without it, an unknown code would give a null
        // entry and a NullPointerException instead of a clear UnsupportedOperationException.
        assertSupported(uitlityCode);
        // The guard skips building the log call when fine logging is off, because this runs on
        // every dispatched operation.
        if (logger.isFineEnabled()) {
            logger.fine("NFS_OPERATION",uitlityCode);
        }
        // The cast to the caller's IN and OUT types is unchecked. A caller that picks types not
        // matching the stored handler gets a ClassCastException later, where the handler is used,
        // not here. For example, code 25 returns the ReadHandler, which expects a READRequest.
        return (OperationHandler<IN, OUT>) operations.get(uitlityCode).handler;
    }

    /**
     * @param uitlityCode - utility code of operation
     * @return returns true if the operation is supported
     */
    public static boolean isSupported(final int uitlityCode) {
        // Pure membership test, with no logging and no exception. This makes it the non-throwing
        // way to check a code before calling the other methods.
        return operations.containsKey(uitlityCode);
    }

    /**
     * @param request a request read by {@link #newRequest(int, RPCBuffer)}
     * @return the utility code of its operation
     */
    public static int getCode(final OperationRequest request) {
        // Linear scan over all entries, so its cost grows with the table size. A match stops the
        // scan at once.
        for (final Map.Entry<Integer, OperationEntry> entry : operations.entrySet()) {
            // Uses reference equality on the runtime class, so a subclass of a registered request
            // class does not match and ends in the exception below.
            if (entry.getValue().requestClass == request.getClass()) {
                return entry.getKey();
            }
        }
        // Here the message is formatted with the request's simple class name instead of a number,
        // because no code was found.
        throw new UnsupportedOperationException(ResourceBundleWrapper.LOGGING.getString("NFS_OPERATION", request.getClass().getSimpleName()));
    }

    /**
     * Creates a new OperationRequest for the given utility and reads the given buffer
     * into it.  If the request class cannot be instantiated, a RuntimeException will be
     * thrown.
     *
     * @param uitlityCode - utility code of operation
     * @param b       request buffer
     * @return the newly created OperationRequest object.
     */
    public static OperationRequest newRequest(final int uitlityCode, final RPCBuffer b) {
        // Rejects unknown codes before reflection, so the try block only ever sees a registered
        // class.
        assertSupported(uitlityCode);
        try {
            // A new request object is created on each call through the class's no-argument
            // constructor. Unlike handlers, request objects are never shared.
            final OperationRequest req = operations.get(uitlityCode).requestClass.newInstance();
            // Decoding consumes bytes from b, so the buffer's read position moves past this
            // operation's arguments. Later reads from the same buffer continue from there.
            req.read(b);
            return req;
        } catch (final InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new OperationResponse for the given utility and reads the given buffer
     * into it.  If the response class cannot be instantiated, a RuntimeException will be
     * thrown.
     *
     * @param uitlityCode - utility code of operation
     * @param b       response buffer
     * @return the newly created OperationResponse object.
     */
    public static OperationResponse newResponse(final int uitlityCode, final RPCBuffer b) {
        // Same guard as newRequest, applied to the response side of the same entry.
        assertSupported(uitlityCode);
        try {
            // The variable is named req but holds the response instance built from the entry's
            // responseClass.
            final OperationResponse req = operations.get(uitlityCode).responseClass.newInstance();
            // Decodes the response from b, advancing its read position in the same way as
            // newRequest.
            req.read(b);
            return req;
        } catch (final InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Immutable triple that ties a request class, a response class and a handler to one table key.
     * It is only created inside this class.
     */
    private static final class OperationEntry {

        private final Class<? extends OperationRequest> requestClass;
        private final Class<? extends OperationResponse> responseClass;
        /**
         * The wildcards let a single map hold handlers of different request and response types.
         * getHandler recovers the concrete types through its unchecked cast.
         */
        private final OperationHandler<? extends OperationRequest, ? extends OperationResponse> handler;

        /**
         * Stores the references as given, without null checks. Every call in the static block
         * passes non-null class literals and freshly created handlers.
         */
        public OperationEntry(final Class<? extends OperationRequest> requestClass,
                              final Class<? extends OperationResponse> responseClass,
                              final OperationHandler<? extends OperationRequest, ? extends OperationResponse> handler) {
            this.requestClass = requestClass;
            this.responseClass = responseClass;
            this.handler = handler;
        }
    }
}
