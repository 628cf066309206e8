package com.ralreza.web.forms;

import com.ralreza.util.ByteOrderMarks;
import com.ralreza.util.EncodingDetector;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.io.IOException;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Form used for uploading a WSDL.
 *
 */
public class DocumentForm extends ActionForm {
    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    // The document name specified by user
    private String _name;

    // The renamed document name
    private String _newName;

    // The document labels
    private String _labels;

    // The method of import.
    private String _sourceType;

    // The document URL.
    private String _url;

    // The document contents via a copy and paste.
    private String _paste;

    // The document upload.
    private FormFile _sampleXml;

    // The WSDL id.
    private Integer _wsdlId;

    // The WSDL message ID.
    private Integer _wsdlMessageId;

    // Whether the WSDL created will be the system default.
    private boolean _systemDefault;

    // Whether to import an "empty" WSDL.
    private boolean _emptyWsdl;

    // Whether this is a new document.
    private boolean _newDocument;

    // The document path.
    private String _documentPath;

    // The document encoding.
    private String _encoding;

    // Whether this document is a zip file.
    private boolean _zip;

    // Policies attached to the WSDL created.
    private String _wsdlPolicies;

    /**
     * Retrieve the source type.
     *
     * @return  The source type.
     */
    public final String getSourceType() {
        return _sourceType;
    }

    /**
     * Set the source type.
     *
     * @param sourceType  The source type.
     */
    public final void setSourceType(final String sourceType) {
        _sourceType = sourceType;
    }

    /**
     * Retrieve the uploaded document.
     *
     * @return  The uploaded document.
     */
    public final FormFile getSampleXml() {
        return _sampleXml;
    }

    /**
     * Set the uploaded document.
     *
     * @param sampleXml  The uploaded document.
     */
    public final void setSampleXml(final FormFile sampleXml) {
        // The uploaded file handle is stored as given, and nothing here checks whether it is a zip
        // or what its encoding is.
        _sampleXml = sampleXml;
    }

    /**
     * Retrieve the document name specified by user.
     *
     * @return  The document name specified by user.
     */
    public final String getName() {
        return _name;
    }

    /**
     * Set the document name specified by user.
     *
     * @param name  The document name.
     */
    public final void setName(final String name) {
        _name = name;
    }

    /**
     * Retrieve the document URL.
     *
     * @return  The document URL.
     */
    public final String getUrl() {
        return _url;
    }

    /**
     * Set the document URL.
     *
     * @param url  The document URL.
     */
    public final void setUrl(final String url) {
        _url = url;
    }

    /**
     * Retrieve the document contents.
     *
     * @return  The document contents.
     */
    public final String getPaste() {
        return _paste;
    }

    /**
     * Set the document contents.
     *
     * @param txt  The document contents.
     */
    public final void setPaste(final String txt) {
        // An empty string is stored as-is, without the encoding round trip.
        if ("".equals(txt)) {
            _paste = txt;
        } else {
            try {
                // The text is turned into UTF-8 bytes so the byte-level detector and BOM helper
                // can act on it, and the result is decoded back with UTF-8. For example, a leading
                // U+FEFF character encodes to EF BB BF, the UTF-8 byte order mark.
                byte[] bytes = StringUtils.getUtf8Bytes(txt);

                // strip BOM in the beginning of the document
                final String encoding = EncodingDetector.detect(bytes);
                // This is an exact, case-sensitive match on the detector's result. For any other
                // result the bytes pass to decoding unchanged.
                if ("UTF-8".equals(encoding)) {
                    bytes = ByteOrderMarks.stripBom(bytes);
                }

                _paste = StringUtils.newStringUtf8(bytes);
            } catch (IOException e) {
                // On IOException the error is only logged and _paste keeps its previous value,
                // which is null on a fresh form. No validation error is raised here.
                WebUtils.log(e);
            }
        }
    }

    /**
     * Retrieve the WSDL policies.
     *
     * @return  The WSDL policies.
     */
    public final String getWsdlPolicies() {
        return _wsdlPolicies;
    }

    /**
     * Set the WSDL policies.
     *
     * @param wsdlPolicies  The WSDL policies.
     */
    public final void setWsdlPolicies(final String wsdlPolicies) {
        _wsdlPolicies = wsdlPolicies;
    }

    /**
     * Retrieve the WSDL id.
     *
     * @return  The WSDL id.
     */
    public final Integer getWsdlId() {
        return _wsdlId;
    }

    /**
     * Set the WSDL id.
     *
     * @param wsdlId  The WSDL id.
     */
    public final void setWsdlId(final Integer wsdlId) {
        // Integer rather than int, so the id can be null when none has been bound.
        _wsdlId = wsdlId;
    }

    /**
     * Retrieve the WSDL message id.
     *
     * @return  The WSDL message id.
     */
    public final Integer getWsdlMessageId() {
        return _wsdlMessageId;
    }

    /**
     * Set the WSDL message id.
     *
     * @param wsdlMessageId  The WSDL message id.
     */
    public final void setWsdlMessageId(final Integer wsdlMessageId) {
        // Integer rather than int, so the message id can be null when none has been bound.
        _wsdlMessageId = wsdlMessageId;
    }

    public final boolean isSystemDefault() {
        return _systemDefault;
    }

    public final void setSystemDefault(final boolean systemDefault) {
        _systemDefault = systemDefault;
    }

    public boolean isEmptyWsdl() {
        return _emptyWsdl;
    }

    public void setEmptyWsdl(final boolean emptyWsdl) {
        _emptyWsdl = emptyWsdl;
    }

    public String getLabels() {
        return _labels;
    }

    public void setLabels(final String labels) {
        _labels = labels;
    }

    public boolean isNewDocument() {
        return _newDocument;
    }

    public void setNewDocument(final boolean newDocument) {
        _newDocument = newDocument;
    }

    public String getDocumentPath() {
        return _documentPath;
    }

    public void setDocumentPath(final String documentPath) {
        _documentPath = documentPath;
    }

    public void setEncoding(final String encoding) {
        _encoding = encoding;
    }

    public String getEncoding() {
        return _encoding;
    }

    public void setZip(final boolean isZip) {
        _zip = isZip;
    }

    public boolean isZip() {
        return _zip;
    }

    public String getNewName() {
        return _newName;
    }

    public void setNewName(final String newName) {
        _newName = newName;
    }
}
