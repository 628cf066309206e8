/*
 * Receives monitoring records as XML and archives them. The singleton's executeProcess parses the
 * request stream with a RecordXmlHandler, passes the parsed record to the shared
 * MonitoringManager, and logs any failure as a warning instead of rethrowing it. The funnel is
 * always left holding an empty byte array, and policy logging is set to OFF_LOGGING when a request
 * enters.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.XmlParserPool;

public final class MonitoringRequestHandler extends RequestProcessor {

    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static MonitoringRequestHandler instance;
    /**
     * Fetched once when the class initializes and shared by all requests.
     */
    private static final MonitoringManager manager =
            MonitoringManager.getInstance();

    private MonitoringRequestHandler() {
    }

    /**
     * Returns <code>MonitoringRequestHandler</code> singleton.
     *
     * @return <code>MonitoringRequestHandler</code> instance
     */
    public static synchronized RequestProcessor getInstance() {
        if (null == instance) {
            instance = new MonitoringRequestHandler();
        }
        return instance;
    }

    @Override
    protected void executeProcess(final ProcessState state,
                                  final DataFunnel funnel)
            throws ConstraintException, ProcessException {

        try {
            final RecordXmlHandler handler = new RecordXmlHandler();
            XmlParserPool.parseStream(funnel.getStream(), handler);

            manager.archive(handler.getRecord());
        } catch (Throwable e) {
            errorLog.warning("MON_FAILED_TO_HANDLE_REQUEST", e);
        } finally {
            // Runs on success and failure alike, so the funnel's bytes are always replaced by an
            // empty array.
            funnel.setBytes(new byte[0]);
        }
    }

    @Override
    protected void logDebugMessage(String key, String message) {
    }

    @Override
    public void enterRequest(RequestReceiver listener) {
        TypedLogger.setPolicyConfig(PolicyLogConfig.OFF_LOGGING);
    }
}
