/*
 * Parses one XML monitoring record with SAX and builds the matching event object. Each element
 * below the root is flattened into a tag-to-text map as it closes. When the root closes, its tag
 * picks the reader for a snapshot, a transaction or a log record, and that reader pulls typed
 * values from the map. One handler serves one document, because the root name and the values are
 * never reset.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.logging.FSLogRecord;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Reads one record that a gateway sent to the central console, as its serialize method wrote it:
 * a snapshot ("gen"), a transaction ("tx") or a log record ("log").
 */
public class RecordXmlHandler extends DefaultHandler {
    /**
     * Set from the first element seen and never changed afterwards.
     */
    private String rootName;
    /**
     * Keyed by tag name only, so nesting is lost and a repeated tag keeps only its last text.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Text is buffered because SAX may deliver one element's characters across several characters
     * calls.
     */
    private final StringBuilder text = new StringBuilder();
    private MonitoringEvent record;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (rootName == null) {
            rootName = qName;
        }
        // Clearing here and at each end means a leaf's buffer holds exactly its own content. Text
        // before a child element is dropped.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Any closing tag other than the root only stores its text. The root's own text is never
        // stored.
        if (!qName.equals(rootName)) {
            values.put(qName, text.toString());
            text.setLength(0);
            return;
        }
        // NumberFormatException from the number helpers and IllegalArgumentException from
        // Level.parse are both IllegalArgumentExceptions, so bad values surface as SAXException.
        try {
            if (MonitoringSnapshot.KEY_GEN.equals(qName)) {
                record = readSnapshot();
            } else if (TransactionRecord.TRANSACTION_TAG.equals(qName)) {
                record = readTransaction();
            } else if (FSLogRecord.LOG_TAG.equals(qName)) {
                record = readLogRecord();
            } else {
                throw new SAXException("Unknown monitoring record: " + qName);
            }
        } catch (IllegalArgumentException e) {
            throw new SAXException("Invalid monitoring record: " + e.getMessage(), e);
        }
    }

    /**
     * @return the record read, or null when the document held none
     */
    public MonitoringEvent getRecord() {
        return record;
    }

    /**
     * Gives null for an element that was absent.
     */
    private String text(String key) {
        return values.get(key);
    }

    private long number(String key) {
        String value = values.get(key);
        // A missing or empty element reads as 0, and surrounding whitespace is trimmed, so " 42 "
        // gives 42. Whitespace-only text is not empty, so it trims to "" and fails to parse.
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    private double decimal(String key) {
        String value = values.get(key);
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value.trim());
    }

    private boolean flag(String key) {
        // Boolean.parseBoolean gives true only for "true" in any case; a missing element gives
        // false.
        return Boolean.parseBoolean(values.get(key));
    }

    private MonitoringSnapshot readSnapshot() {
        MonitoringSnapshot snapshot = new MonitoringSnapshot();
        snapshot.setTime(number(MonitoringSnapshot.KEY_TIME));
        snapshot.setGateway(text(MonitoringSnapshot.KEY_MACHINE));
        snapshot.setCpu(decimal(MonitoringSnapshot.KEY_CPU));
        snapshot.setMem(decimal(MonitoringSnapshot.KEY_MEM));
        // Counts are read as long and cast to int, so a value beyond the int range wraps.
        snapshot.setActiveThreads((int) number(MonitoringSnapshot.KEY_ACTIVE_THREADS));
        snapshot.setTotalThreads((int) number(MonitoringSnapshot.KEY_TOTAL_THREADS));
        snapshot.setConnEstablished((int) number(MonitoringSnapshot.KEY_CONN_ESTABLISHED));
        snapshot.setConnCloseWait((int) number(MonitoringSnapshot.KEY_CONN_CLOSE_WAIT));
        snapshot.setConnTimeWait((int) number(MonitoringSnapshot.KEY_CONN_TIME_WAIT));
        return snapshot;
    }

    private TransactionRecord readTransaction() {
        TransactionRecord tx = new TransactionRecord();
        tx.setTime(number(TransactionRecord.TIME_KEY));
        tx.setClientRequestLatency(number(TransactionRecord.CLIENT_REQUEST_LATENCY_KEY));
        tx.setSentryRequestLatency(number(TransactionRecord.SENTRY_REQUEST_LATENCY_KEY));
        tx.setServerRequestLatency(number(TransactionRecord.SERVER_REQUEST_LATENCY_KEY));
        tx.setServerResponseLatency(number(TransactionRecord.SERVER_RESPONSE_LATENCY_KEY));
        tx.setSentryResponseLatency(number(TransactionRecord.SENTRY_RESPONSE_LATENCY_KEY));
        tx.setClientResponseLatency(number(TransactionRecord.CLIENT_RESPONSE_LATENCY_KEY));
        tx.setTotalLatency(number(TransactionRecord.TOTAL_LATENCY_KEY));
        tx.setIdentityLatency(number(TransactionRecord.IDENTITY_LATENCY_KEY));
        tx.setDbLatency(number(TransactionRecord.DB_LATENCY_KEY));
        tx.setUser(text(TransactionRecord.USER_KEY));
        tx.setRequestSize(number(TransactionRecord.REQUEST_SIZE_KEY));
        tx.setResponseSize(number(TransactionRecord.RESPONSE_SIZE_KEY));
        tx.setResponseCode((int) number(TransactionRecord.RESPONSE_CODE_KEY));
        tx.setSentryResponseCode((int) number(TransactionRecord.SENTRY_RESPONSE_CODE_KEY));
        tx.setSession(text(TransactionRecord.SESSION_KEY));
        tx.setIdentitySuccess(flag(TransactionRecord.IDENTITY_SUCCESS_KEY));
        tx.setSrcIp(text(TransactionRecord.SRC_IP_KEY));
        tx.setDstIp(text(TransactionRecord.DST_IP_KEY));
        tx.setVirtualDir(text(TransactionRecord.VIRTUAL_DIR_KEY));
        tx.setVirtualHost(text(TransactionRecord.VIRTUAL_HOST_KEY));
        tx.setGateway(text(TransactionRecord.GATEWAY_KEY));
        tx.setPolicy(text(TransactionRecord.POLICY_KEY));
        tx.setOperation(text(TransactionRecord.OPERATION_KEY));
        tx.setProtocol(text(TransactionRecord.PROTOCOL_KEY));
        tx.setMethod(text(TransactionRecord.METHOD_KEY));
        return tx;
    }

    private FSLogRecord readLogRecord() {
        // The level and message are needed by the constructor. Level.parse accepts a level name
        // such as "INFO" or an integer string.
        FSLogRecord log = new FSLogRecord(Level.parse(text(FSLogRecord.LEVEL_KEY)), text(FSLogRecord.MESSAGE_KEY));
        log.setMillis(number(FSLogRecord.TIME_KEY));
        log.setGateway(text(FSLogRecord.GATEWAY_KEY));
        log.setSequenceNumber(number(FSLogRecord.SEQUENCE_KEY));
        log.setMessageCode(text(FSLogRecord.CODE_KEY));
        log.setSession(text(FSLogRecord.SESSION_KEY));
        log.setFipsMode(flag(FSLogRecord.FIPS_KEY));
        log.setPolicyName(text(FSLogRecord.POLICY_KEY));
        log.setAccessLog(flag(FSLogRecord.ACCESS_KEY));
        log.setAudit(flag(FSLogRecord.AUDIT_KEY));
        log.setAiLog(flag(FSLogRecord.AI_KEY));
        return log;
    }
}
