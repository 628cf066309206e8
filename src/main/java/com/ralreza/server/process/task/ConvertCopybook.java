/*
 * Converts between fixed-layout record data and XML or JSON, using a COBOL copybook held as raw
 * bytes. The copybook is parsed lazily into a CobolConverter for the configured record name, and
 * that converter is cached until the copybook or record changes. execute switches on the mode: it
 * decodes funnel bytes to an XML Document or a JSON object, encodes an XML or JSON body back to
 * record text, or decodes an empty byte array to produce a template. Each path puts its result
 * into the DataFunnel and sets the response content type on the ProcessState.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.cobol.CobolConverter;
import com.ralreza.cobol.CopybookParser;
import com.ralreza.cobol.XmlAdapterException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.HexCodec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

@TaskLink(url = ConvertCopybook.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
public class ConvertCopybook extends AbstractTask {

    public static final String LINK_URL
            = "/showTaskConvertCopybook.do?taskListReferenceName=%s&index=%s";

    private String _filename = "";
    /**
     * Raw copybook source. It is parsed only inside getParseRecord, so a new value must go through
     * setCopybook to drop the cached converter.
     */
    private byte[] _copybook = new byte[0];
    /**
     * Record name compared with CobolConverter.getName to choose one of the converters that the
     * copybook defines.
     */
    private String _record = "";
    private CopybookMode _mode = CopybookMode.DATA_TO_XML;

    /**
     * Converter cache built from _copybook and _record. Being transient, it is not serialized and
     * is rebuilt on the next getParseRecord call.
     */
    private transient CobolConverter _parseRecord;

    public String getFilename() {
        return _filename;
    }

    public void setFilename(String filename) {
        _filename = filename;
    }

    public byte[] getCopybook() {
        return _copybook;
    }

    public void setCopybook(byte[] copybook) {
        _copybook = copybook;
        // Clearing the cache makes the next execute reparse with the new copybook instead of
        // reusing the old layout.
        _parseRecord = null;
    }

    public String getRecord() {
        return _record;
    }

    public void setRecord(String record) {
        _record = record;
        // Same reset as in setCopybook, because a different record name can select a different
        // converter.
        _parseRecord = null;
    }

    public CopybookMode getMode() {
        return _mode;
    }

    public void setMode(CopybookMode mode) {
        _mode = mode;
    }

    @Override
    public void execute(DataFunnel dataFunnel, ProcessState threadCtx) throws ProcessException, ConstraintException {
        try {
            final CobolConverter conv = getParseRecord();
            final CopybookMode mode = getMode();
            switch (mode) {
                case DATA_TO_XML:
                    toXml(dataFunnel, threadCtx, conv, dataFunnel.getBytes());
                    break;
                case DATA_TO_JSON:
                    toJson(dataFunnel, threadCtx, conv, dataFunnel.getBytes());
                    break;
                case XML_OR_JSON_TO_DATA:
                    convertToData(dataFunnel, threadCtx, conv);
                    break;
                case TO_XML_TEMPLATE:
                    // Template modes decode an empty byte array instead of the funnel content, so
                    // the output comes from the copybook layout alone.
                    toXml(dataFunnel, threadCtx, conv, new byte[0]);
                    break;
                case TO_JSON_TEMPLATE:
                    toJson(dataFunnel, threadCtx, conv, new byte[0]);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + getMode());
            }
        } catch (IOException | DataFunnelExportException | JSONException | XmlAdapterException e) {
            throw new ProcessException(e.getMessage(), e);
        }
    }

    private void toJson(DataFunnel dataFunnel, ProcessState threadCtx, CobolConverter conv, byte[] data) throws JSONException, DataFunnelExportException {
        JSONObject json = conv.decodeToJson(data);
        dataFunnel.setJson(json);
        threadCtx.setContentTypeHeader("application/json; charset=\"utf-8\"");
    }

    private void toXml(DataFunnel dataFunnel, ProcessState threadCtx, CobolConverter conv, byte[] data) throws XmlAdapterException, DataFunnelExportException {
        final Document document = conv.decodeToXml(data);
        dataFunnel.setDocument(document);
        threadCtx.setContentTypeHeader("text/xml; charset=\"utf-8\"");
    }

    private void convertToData(DataFunnel dataFunnel, ProcessState threadCtx, CobolConverter conv) throws DataFunnelExportException, JSONException, XmlAdapterException {
        // The incoming content type, not the mode, decides whether the body is read as an XML
        // Document or a JSON object. Any other type ends in IllegalStateException.
        DataFunnel.Type type = DataFunnel.typeOfContentType(threadCtx.getContentType());
        String out;
        switch (type) {
            case XML:
                out = conv.encodeFromXml(dataFunnel.getDocument());
                break;
            case JSON:
                out = conv.encodeFromJson(dataFunnel.getJson());
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
        // The encoded record text is stored as UTF-8 bytes, and the content type is switched to
        // plain text.
        dataFunnel.setBytes(StringUtils.getUtf8Bytes(out));
        threadCtx.setContentType("text/plain");
    }

    private CobolConverter getParseRecord() throws IOException {
        if (_parseRecord == null) {
            try (InputStream is = new ByteArrayInputStream(_copybook)) {
                // Parses the whole copybook and keeps the first converter whose name exactly
                // equals _record. If none matches, the cache stays null and null is returned, so
                // the next call parses again.
                for (CobolConverter conv : CopybookParser.getInstance().parse(is)) {
                    if (conv.getName().equals(_record)) {
                        _parseRecord = conv;
                        break;
                    }
                }
            }
        }
        return _parseRecord;
    }

    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_CONVERT_COPYBOOK");
    }

    @Override
    public boolean supportsStreaming() {
        return false;
    }

    @Override
    public final Map<String, String> getDisplayParameterMap() {
        Map<String, String> paramMap = super.getDisplayParameterMap();
        paramMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR"),
                ResourceBundleWrapper.LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError()));
        paramMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_COPYBOOK_FILENAME"), StringUtils.toStringOrEmpty(_filename));
        paramMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_COPYBOOK_RECORD"), StringUtils.toStringOrEmpty(_record));
        // The mode's label comes from its message key. For example, DATA_TO_JSON shows the text
        // for TASK_CONVERT_COPYBOOK_MODE_DATA_TO_JSON.
        final CopybookMode mode = _mode;
        paramMap.put(ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_COPYBOOK_MODE"),
                ResourceBundleWrapper.LOGGING.getString(mode.getMessageKey()));
        return paramMap;
    }

    @Override
    public ConvertCopybook clone() {
        final ConvertCopybook clone = (ConvertCopybook) super.clone();
        // Replaces the copybook reference inherited from super.clone with the result of
        // HexCodec.copyOf.
        clone._copybook = HexCodec.copyOf(_copybook);
        return clone;
    }

}
