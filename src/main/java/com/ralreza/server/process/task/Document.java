/*
 * Holds a stored XML document as raw bytes and supplies ready-made template documents. Three
 * templates are built in memory when the class loads: a SOAP 1.1 envelope, a SOAP 1.2 envelope and
 * a WS-Trust 1.3 issue request. Two more are read once from files in the server's config
 * directory. Every template is named by its file-name constant and flagged as a system default.
 * Each public accessor returns a clone, so changes to the returned document's bytes never reach
 * the shared template.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.XmlServer;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.xml.bind.ByteAdapter;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@TaskLink(url = Document.LINK_URL)
@ListLink(url = Document.LIST_LINK_URL)
@ObjectType(displayKey = "DOCUMENT_TYPE")
@TaskIcon(file = "document.png")
@XmlRootElement(name = "document")
@XmlType(name = "")
@PolicyAccess(resourceName = "documents")
@XmlAccessorType(XmlAccessType.NONE)
public class Document extends AbstractManagedObject {

    public static final String DEFAULT_DOCUMENT_NAME = "SoapDocument.xml";
    public static final String SOAP12_DOCUMENT_NAME = "Soap12Document.xml";
    public static final String WS_TRUST_1_3_NAME_OLD = "WSTrust13Document.xml";
    public static final String WS_TRUST_1_3_NAME = "WSTrustSoap11Request.xml";
    public static final String WS_TRUST_UT_NAME = "WSTrustUsernameToken.xml";
    public static final String WS_TRUST_SAML_NAME = "WSTrustSaml.xml";
    /**
     * Static fields initialize in textual order when the class loads, so these three templates are
     * built before the config-file templates declared further down.
     */
    private static final Document DEFAULT = getDocument(getSoapDocument(Namespace.SOAP),
            DEFAULT_DOCUMENT_NAME);
    private static final Document SOAP12_DOCUMENT = getDocument(getSoapDocument(Namespace.SOAP12),
            SOAP12_DOCUMENT_NAME);
    private static final Document WS_TRUST_DOCUMENT = getDocument(getWsTrustDocument(),
            WS_TRUST_1_3_NAME);
    public static final String LINK_URL = "/showDocument.do?name=%s";
    public static final String LIST_LINK_URL = "/showDocumentList.do";
    /**
     * Raw content bytes; for the built-in templates this is the UTF-8 encoding of the generated
     * XML string.
     */
    private byte[] _document;

    /**
     * Converts the XML text to UTF-8 bytes and passes them to the byte overload; note that the two
     * overloads take name and content in opposite order.
     */
    private static Document getDocument(final String doc, final String name) {
        return getDocument(name, StringUtils.getUtf8Bytes(doc));
    }

    private static Document getDocument(final String name, byte[] content) {
        Document doc = new Document();
        doc.setDocument(content);
        // Any exception from the naming or flag setters is discarded, so the document is still
        // returned with its content but may lack its names or default flag.
        try {
            doc.setReferenceName(name);
            doc.setDisplayName(name);
            doc.setSystemDefault(true);
        } catch (Exception e) {
        }
        return doc;
    }

    /**
     * Output is a declaration line, then an Envelope open tag that carries the namespace
     * declaration, then an empty Body on an indented line, then the Envelope end tag, all in the
     * one given namespace.
     */
    public static String getSoapDocument(final Namespace namespace) {
        final StringBuilder sb = new StringBuilder();
        sb.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE).append("\n");
        XmlUtils.appendOpenTagWithNamespace(sb, "Envelope", namespace);
        // The open-tag helper leaves the Envelope tag unclosed here, so '>' is appended here,
        // followed by a newline and a two-space indent for Body.
        sb.append(">\n  ");
        XmlUtils.appendOpenTagNamespaced(sb, "Body", namespace, false);
        XmlUtils.appendEndTagNamespaced(sb, "Body", namespace);
        sb.append("\n");
        XmlUtils.appendEndTagNamespaced(sb, "Envelope", namespace);
        return sb.toString();
    }

    /**
     * Same envelope shape as the SOAP 1.1 template, but the Body holds a RequestSecurityToken in
     * the WS-Trust 1.3 namespace with TokenType and RequestType children; the literal indents give
     * 2, 4 and 6 spaces per nesting level.
     */
    private static String getWsTrustDocument() {
        final StringBuilder sb = new StringBuilder();
        sb.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE).append("\n");
        XmlUtils.appendOpenTagWithNamespace(sb, "Envelope", Namespace.SOAP);
        sb.append(">\n  ");
        XmlUtils.appendOpenTagNamespaced(sb, "Body", Namespace.SOAP, false);
        sb.append("\n    ");
        XmlUtils.appendOpenTagWithNamespace(sb, "RequestSecurityToken", Namespace.WST13);
        sb.append(">\n      ");
        XmlUtils.appendOpenTagNamespaced(sb, "TokenType", Namespace.WST13, false);
        sb.append("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1");
        XmlUtils.appendEndTagNamespaced(sb, "TokenType", Namespace.WST13);
        sb.append("\n      ");
        XmlUtils.appendOpenTagNamespaced(sb, "RequestType", Namespace.WST13, false);
        sb.append(StsPolicy.RequestType.ISSUE_1_3);
        XmlUtils.appendEndTagNamespaced(sb, "RequestType", Namespace.WST13);
        sb.append("\n    ");
        XmlUtils.appendEndTagNamespaced(sb, "RequestSecurityToken", Namespace.WST13);
        sb.append("\n  ");
        XmlUtils.appendEndTagNamespaced(sb, "Body", Namespace.SOAP);
        sb.append("\n");
        XmlUtils.appendEndTagNamespaced(sb, "Envelope", Namespace.SOAP);
        return sb.toString();
    }

    /**
     * Resolves the file as config/<name> under the server base directory; any failure, including a
     * missing file, yields null rather than an exception.
     */
    private static Document readConfigFile(final String name) {
        final File fhirFolder = new File(XmlServer.getBaseDirectory(), "config");
        final File schemaZip = new File(fhirFolder, name);
        try {
            return getDocument(name, FileUtils2.readBytes(schemaZip));
        } catch (final Exception e) {
            return null;
        }
    }

    @XmlJavaTypeAdapter(ByteAdapter.class)
    @ApiModelProperty(dataType = "array")
    @XmlElement
    public final byte[] getDocument() {
        return _document;
    }

    public final void setDocument(final byte[] document) {
        _document = document;
    }

    /**
     * Clones so that callers can edit the result without altering the shared template (see clone).
     */
    public static Document getDefaultDocument() {
        return DEFAULT.clone();
    }

    public static Document getSoap12Document() {
        return SOAP12_DOCUMENT.clone();
    }

    public static Document getWsTrust13Document() {
        return WS_TRUST_DOCUMENT.clone();
    }
    /**
     * Read once at class initialization; if the file is absent or unreadable at that moment, the
     * getter returns null until the class is loaded again, and later edits to the file are not
     * seen.
     */
    private static final Document WS_TRUST_UT_DOCUMENT = readConfigFile(WS_TRUST_UT_NAME);

    public static Document getWsTrustUtDocument() {
        return WS_TRUST_UT_DOCUMENT == null ? null : WS_TRUST_UT_DOCUMENT.clone();
    }
    private static final Document WS_TRUST_SAML_DOCUMENT = readConfigFile(WS_TRUST_SAML_NAME);

    public static Document getWsTrustSamlDocument() {
        return WS_TRUST_SAML_DOCUMENT == null ? null : WS_TRUST_SAML_DOCUMENT.clone();
    }

    /**
     * A stored document named like the SOAP 1.1 template but not yet flagged is promoted to system
     * default and marked to be saved, so the flag persists.
     */
    @Override
    public final void upgrade() {
        if (!isSystemDefault() && DEFAULT_DOCUMENT_NAME.equals(getReferenceName())) {
            // mark the default SOAP document as a system default
            setSystemDefault(true);
            setMarkedToBeSaved(true);
        }
    }

    @Override
    public final Document clone() {
        // The byte array is then deep-copied, so the clone and its source never share content; a
        // null array stays null in the clone.
        final Document doc = (Document) super.clone();
        if (_document != null) {
            doc._document = _document.clone();
        }
        return doc;
    }
}
