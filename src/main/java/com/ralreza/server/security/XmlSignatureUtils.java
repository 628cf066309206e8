/*
 * Holds static helpers for creating and checking XML signatures over DOM documents and WS-Security
 * headers. ensureId gives an element an id and registers it with the caller's DomIdManager, and
 * resolveSamlReference builds on it to point a security token reference in the header at a SAML
 * assertion. Several helpers turn failures into SecurityException; when throwAbort is set, the
 * exception wraps an AbortException that carries an ErrorInfo fault. Keys and certificates come
 * from the XmlSignaturePolicy first and from PKIManager otherwise, and certificates are validated
 * in FIPS mode. The remaining helpers unpack a ralreza wrapper document into the ProcessState and
 * DataFunnel, manage attachment part flags and record signature counts with IdpManager.
 */
package com.ralreza.server.security;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.security.pki.KeyUsageEnum;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.security.replay.WsSecurityHeader;
import com.ralreza.server.security.saml.SamlAssertionProcessor;
import com.ralreza.server.security.saml.SamlSettings;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlSignatureUtils {

    private static final String XML_ID_ATTR = "xml:id";

    /**
     * Only static members exist, so the class has no instances.
     */
    private XmlSignatureUtils() {}

    public static String ensureId(final Element element, final DomIdManager idManager, final WsSecurityHeader header,
            final boolean useXmlId) {
        // An id that is already present is reused and registered again. Otherwise a new id is
        // created, and the attribute chosen depends on whether a header is given, whether the
        // element is in the signature or encryption namespace, and whether useXmlId is set.
        String id = idManager.findIdOf(element);
        // A missing id and an empty id are both treated as no id.
        if (id == null || "".equals(id)) {
            final String elementNs = element.getNamespaceURI();
            final boolean inSignatureNamespace = "http://www.w3.org/2000/09/xmldsig#".equals(elementNs) || "http://www.w3.org/2001/04/xmlenc#".equals(elementNs);
            final String idAttributeQname;
            final String idAttributeNs;
            // A header is used only for elements outside the xmldsig and xmlenc namespaces;
            // elements in those namespaces go to the else branch even when a header is given, and
            // receive a plain Id.
            if(header!=null && !inSignatureNamespace) {
                // xml:id is used only for elements outside the wsse, wsse11 and utility
                // namespaces; for those, the header assigns the id through setIdAndSign, and this
                // method does not register it.
                if(useXmlId && !header.isSecurityNamespaceElement(element) && !header.isWsse11Element(element) && !header.isUtilityElement(element)) {
                    idAttributeQname = XML_ID_ATTR;
                    idAttributeNs = "http://www.w3.org/XML/1998/namespace";
                    id = idManager.generateId(idAttributeQname);
                    element.setAttributeNS(idAttributeNs,idAttributeQname,id);
                    idManager.registerId(id,element);
                } else {
                    id = header.setIdAndSign(element,idManager);
                }
            }
            else {
                // xml:id only outside the signature and encryption namespaces, otherwise a plain Id attribute
                if(!inSignatureNamespace && useXmlId) {
                    idAttributeQname = XML_ID_ATTR;
                    idAttributeNs = "http://www.w3.org/XML/1998/namespace";
                } else {
                    idAttributeQname = "Id";
                    idAttributeNs = SecurityChecker.ANY_NAMESPACE;
                }
                id = idManager.generateId(idAttributeQname);
                element.setAttributeNS(idAttributeNs,idAttributeQname,id);
                idManager.registerId(id,element);
            }
        }
        else {
            // Registration keeps the idManager able to resolve an id the element already had.
            idManager.registerId(id,element);
        }

        return id;
    }

    static boolean isSamlAssertion(final Element element) {
        // Matches only the local name Assertion in the SAML 1.0 or SAML 2.0 assertion namespace.
        return ("urn:oasis:names:tc:SAML:1.0:assertion".equals(element.getNamespaceURI()) ||
                "urn:oasis:names:tc:SAML:2.0:assertion".equals(element.getNamespaceURI())) &&
                "Assertion".equals(element.getLocalName());
    }

    /*
     * Gives the assertion an id and adds a security token reference to it in the header.
     */
    static String resolveSamlReference(final Element element, final XmlSignaturePolicy policy, final WsSecurityHeader header,
            final DomIdManager idManager)
            throws SecurityProcessingException {

        // Mutual mode follows isValidateOnLoad. A SAML 1.0 assertion gets version 1 and profile 1,
        // and any other namespace is treated as version 2 with profile 0.
        final SamlSettings samlSettings = new SamlSettings(null, null);
        samlSettings.setMutual(policy.isValidateOnLoad());
        if ("urn:oasis:names:tc:SAML:1.0:assertion".equals(element.getNamespaceURI())) {
            samlSettings.setSamlVersion(1);
            samlSettings.setProfile(1);
        } else {
            samlSettings.setSamlVersion(2);
            samlSettings.setProfile(0);
        }

        // Whether xml:id is used depends on policy.isEnveloped().
        final String id = ensureId(element, idManager, header, policy.isEnveloped());
        final String valueType = SamlAssertionProcessor.getAssertionIdProfile(samlSettings);
        String keyIdentifierType = "";
        // The key identifier type is filled only for signature type 4; for any other type it stays
        // an empty string.
        if (policy.getSignatureType() == 4) {
            keyIdentifierType = SamlAssertionProcessor.getProfileVersionUri(samlSettings);
        }

        return header.addSecurityTokenReference(id, valueType, keyIdentifierType, idManager);
    }

    static void addCanonicalizationTransform(final Transforms transforms, final String canonicalizationAlgorithm, final Document document,
            final WsSecurityHeader header) throws TransformationException {
        // A CanonicalizationMethod element carries the algorithm as an Algorithm attribute with no
        // namespace, sits inside the header's transformation parameters, and is added as the
        // parameter of an STR-Transform.
        final Element transformParams = header.newTransformationParameters();
        final Element canonicalizationParam = XMLUtils.createElementInSignatureSpace(document, "CanonicalizationMethod");
        canonicalizationParam.setAttributeNS(null, "Algorithm", canonicalizationAlgorithm);
        transformParams.appendChild(canonicalizationParam);

        transforms.addTransform("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#STR-Transform",
                transformParams);
    }

    static void throwSecurityError(final String arg, final boolean throwAbort, final String messageId) throws SecurityException {
        // This method always throws. The messageId picks the localized text and arg fills it; in
        // abort mode the message is wrapped as an unsupported-algorithm fault.
        final String message = ResourceBundleWrapper.LOGGING.getString(messageId, arg);
        if (throwAbort) {
            final ErrorInfo errorInfo = ErrorInfo.unsupportedAlgorithmFault(message);
            throw new SecurityException(new AbortException(errorInfo));
        }
        throw new SecurityException(message);
    }

    public static void checkKeyUsage(final X509Certificate cert,
                                     final VerificationPolicy policy,
                                     final boolean throwAbort)
            throws SecurityException {
        boolean throwError = false;
        String nonrepudiationError = null;
        // Both key usage checks run. If both fail, the digital-signature message replaces the
        // non-repudiation message, because it is assigned last.
        if ( policy.isRequireNonRepudiationCert() &&
                !KeyUsageEnum.checkKeyUsage( cert, KeyUsageEnum.NONREPUDIATION ) ) {
            throwError = true;
            nonrepudiationError = ResourceBundleWrapper.LOGGING.getString("SE_NO_NON_REPUDIATION_KEY_USAGE");
        }

        if ( policy.isRequireDigitalSignatureCert() &&
                !KeyUsageEnum.checkKeyUsage( cert, KeyUsageEnum.DIGITAL_SIGNATURE )) {
            throwError = true;
            nonrepudiationError = ResourceBundleWrapper.LOGGING.getString("SE_NO_DIGITAL_SIGNATURE_KEY_USAGE");
        }

        if ( throwError ) {
            if ( throwAbort ) {
                // In abort mode the failure is reported as an invalid-security-token fault rather
                // than a plain message.
                ErrorInfo errorInfo = ErrorInfo.invalidSecurityTokenFault(nonrepudiationError);
                throw new SecurityException(new AbortException(errorInfo));
            } else {
                throw new SecurityException( nonrepudiationError );
            }
        }
    }

    static void checkCanonicalizationAlgorithm(final String canonAlgorithm, final boolean throwAbort) throws SecurityException {
        // This always throws; the algorithm value only fills the SE_C14N_ALG message and is not
        // checked.
        throwSecurityError(canonAlgorithm, throwAbort, "SE_C14N_ALG");
    }

    static void checkSignatureAlgorithm(final String signatureAlgorithm, final boolean throwAbort) throws SecurityException {
        // This always throws; the algorithm value only fills the SE_SIGNATURE_ALGO message and is
        // not checked.
        throwSecurityError(signatureAlgorithm, throwAbort, "SE_SIGNATURE_ALGO");
    }

    static void processWrapperDocument(final ProcessState state, final DataFunnel funnel) throws DataFunnelExportException {
        final Element root = funnel.getDocument().getDocumentElement();
        // Any root other than ralreza "wrapper" leaves the state and the funnel untouched.
        if (!"http://www.ralreza.com".equals(root.getNamespaceURI()) || !"wrapper".equals(root.getLocalName())) {
            return;
        }

        // The flag stays true only when neither a non-empty contentType nor a non-empty fileName
        // element is present.
        boolean needsFileName = true;

        final Element contentTypeEl = XmlUtils.firstChildNamespaced(root, "http://www.ralreza.com", "contentType");
        if (contentTypeEl != null) {
            final String contentTypeStr = XmlUtils.getNodeText(contentTypeEl);
            if (!StringUtils.isEmpty(contentTypeStr)) {
                state.setContentType(contentTypeStr);
                // The content type first yields a name from its extension; a non-empty fileName
                // element read afterwards replaces it. For example, contentType text/xml together
                // with fileName out.dat leaves the output target as out.dat.
                setFileNameFromContentType(state, contentTypeStr);
                needsFileName = false;
            }
        }

        final Element fileNameEl = XmlUtils.firstChildNamespaced(root, "http://www.ralreza.com", "fileName");
        if (fileNameEl != null) {
            final String fileNameStr = XmlUtils.getNodeText(fileNameEl);
            if (!StringUtils.isEmpty(fileNameStr)) {
                state.setOutputTarget(fileNameStr);
                needsFileName = false;
            }
        }

        final Element contentEl = XmlUtils.firstChildNamespaced(root, "http://www.ralreza.com", "content");
        if (contentEl != null) {
            final String base64Bytes = XmlUtils.getElementText(contentEl);
            // The element text is kept as UTF-8 bytes and placed in the funnel before the match.
            // The check reads the funnel, so setBytes must come before it, and the base64 decoding
            // runs only when the bytes do not match as XML.
            final byte[] buffer = StringUtils.getUtf8Bytes(base64Bytes);

            // If the incoming content was bare, use it as is. Otherwise decode the base64 content.
            funnel.setBytes(buffer);
            if (!ContentTypeUtils.matchesContentType(state, funnel, MimePart.XML_MATCHER)) {
                funnel.setBytes(Base64Codec.decode(base64Bytes));
            }

            // Neither content type nor file name was given, so derive the file name from the detected content type.
            if (needsFileName) {
                // Detection reads the final funnel bytes, which are the decoded content when the
                // text was not XML.
                setFileNameFromContentType(state, ContentTypeUtils.detectContentType(funnel.getStream()));
            }
        }
    }

    static void setFileNameFromContentType(final ProcessState state, final String contentType) {
        // With no known extension the output target is left unchanged. A null target becomes
        // "signedElement.<ext>", and an existing one keeps its base name with the new extension,
        // so "report.txt" with "xml" becomes "report.xml".
        final String ext = ContentTypeUtils.extensionFor(contentType);
        if (!StringUtils.isEmpty(ext)) {
            final String originalFile = state.getOutputTarget();
            if (originalFile == null) {
                state.setOutputTarget("signedElement." + ext);
            } else {
                final File originalFileObj = new File(originalFile);
                final String nameNoExt = FileUtils2.getNameWithoutExtension(originalFileObj);
                state.setOutputTarget(nameNoExt + "." + ext);
            }
        }
    }

    static Element findKeyInfoElement(final Element signatureElement) {
        Element keyInfoElement = null;

        // Only direct children of the signature element are searched; the first xmldsig KeyInfo
        // wins, and null is returned when none is found.
        Node signatureNode = signatureElement.getFirstChild();
        while (signatureNode != null) {
            if (signatureNode.getNodeType() == Node.ELEMENT_NODE &&
                    signatureNode.getLocalName().equals("KeyInfo") &&
                    "http://www.w3.org/2000/09/xmldsig#".equals(signatureNode.getNamespaceURI())) {
                keyInfoElement = (Element) signatureNode;
                break;
            }

            signatureNode = signatureNode.getNextSibling();
        }

        return keyInfoElement;
    }

    static void rethrowSecurityException(final XMLSecurityException e1, final boolean throwAbort)
            throws SecurityException {
        XMLSecurityException rootException = e1;
        Exception e = rootException.getOriginalException();
        // The loop walks the chain of original exceptions while they are XMLSecurityException. It
        // ends with rootException as the deepest such exception and e as what that one wraps,
        // which may be null.
        while (e instanceof XMLSecurityException) {
            rootException = (XMLSecurityException) e;
            e = rootException.getOriginalException();
        }

        if (throwAbort) {
            final ErrorInfo errorInfo = ErrorInfo.securityFailure(rootException);
            throw new SecurityException(new AbortException(errorInfo, rootException));
        }

        // For an invalid key, report only the text after the last colon of its message.
        if (e instanceof InvalidKeyException) {
            final String msg = e.getMessage();
            final int colonPos = msg.lastIndexOf(':');
            // The +2 skips the colon and the space after it. For example, "Invalid key: wrong
            // size" has its colon at 11, so the text from 13, "wrong size", is used; a message
            // that ends right after the colon falls through to the generic exception.
            if (colonPos != -1 && msg.length() > colonPos + 2) {
                throw new SecurityException(msg.substring(colonPos + 2), e);
            }
        }
        throw new SecurityException(rootException);
    }

    static Key resolveKey(final XmlSignaturePolicy policy) {
        // A private key supplied by the policy takes precedence over both fallbacks.
        Key privateKey = policy.getPrivateKey();
        if (privateKey == null) {
            // Symmetric: build the key from the policy's encoded key.
            if (policy.isSupportedSignatureAlgorithm()) {
                // The base64 text returned by getProviderName is decoded, and the signature
                // algorithm name is used as the algorithm of the SecretKeySpec.
                byte[] keyBytes = Base64Codec.decode(policy.getProviderName());
                privateKey = new SecretKeySpec(keyBytes, policy.getSignatureAlgorithm());
            } else {
                // Asymmetric: look the private key up in the PKI store.
                privateKey = PKIManager.getInstance().getPrivateKey(policy.getName());
            }
        }
        return privateKey;
    }

    static Certificate[] resolveCertificates(final XmlSignaturePolicy policy) throws SecurityException {
        final Certificate[] certs;
        final Certificate[] policyCerts = policy.getCertificates();
        final String name = policy.getName();

        // A non-null certificate array from the policy is used even when it is empty; in that case
        // the next check throws instead of falling back to PKIManager.
        if (policyCerts != null) {
            certs = policyCerts;
        } else {
            certs = PKIManager.getInstance().getCertificateChain(name);
        }

        if (certs == null || certs.length == 0) {
            throw new SecurityException(ResourceBundleWrapper.LOGGING.getString("SE_COULD_NOT_GET_CERT", (Object) name));
        }
        // In FIPS mode, validate each certificate.
        if (FipsManager.getInstance().isFipsMode()) {
            // Each certificate is cast to X509Certificate and validated, and the first failure
            // stops the loop, wrapped in SecurityException.
            for (final Certificate cert : certs) {
            	try {
            		PKIKeyStoreUtils.validateCertificate((X509Certificate) cert);
            	}catch (CertificateException e) {
            		throw new SecurityException(e);
				}
            }
        }

        return certs;
    }

    static void resetMimeParts(final AttachmentList attachmentList) {
        for (final MimePart part : attachmentList.getParts()) {
            // Clears the flag on every part so that a later hasIncompletePart check starts fresh.
            part.setFlagged(false);
        }
    }

    static boolean hasIncompletePart(final AttachmentList attachmentList) {
        boolean complete = true;
        // The loop stops at the first unflagged part. It returns true if any part is unflagged,
        // and false for an empty list.
        for (final Iterator<MimePart> iter = attachmentList.getParts().iterator(); iter.hasNext() && complete; ) {
            complete = iter.next().isFlagged();
        }
        return !complete;
    }

    static void reportIdpError(final ProcessState processState, final Integer xmlSigCount,
                               final Exception e, final Throwable abortException, final boolean throwAbort) throws SecurityException {
        try {
            if (processState != null) {
                // The signature count is recorded only when a process state is given; if recording
                // succeeds, the method returns without throwing.
                IdpManager.getInstance().recordNamedValue(xmlSigCount, "", "", processState);
            }
        } catch (LowMemoryException ee) {
            throw new SecurityException(ee);
        } catch (ConstraintException ee) {

            // HARD FAIL
            ErrorInfo errorInfo;
            // In abort mode, abortException must be an AbortException, whose ErrorInfo is reused;
            // otherwise the ErrorInfo is built from the constraint failure. Either way, e becomes
            // the cause.
            if (throwAbort) {
                errorInfo = ((AbortException) abortException).getErrorInfo();
            } else {
                errorInfo = ErrorInfo.fromConstraintException(ee);
            }
            throw new SecurityException(new AbortException(errorInfo, e));
        }
    }
}
