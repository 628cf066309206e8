/*
 * Imports certificates for a named key pair and saves them as that pair's certificate chain. The
 * mapping parameter picks the source: an uploaded file, pasted text, an LDAP lookup, or an HTTP or
 * HTTPS URL. The imported certificates are merged with the pair's existing chain, ordered against
 * its private key, and stored through PKIManager. Failures become Struts error messages, and a
 * forward to /showKey.do is rewritten to carry the key name.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.pki.CertificateGenerator;
import com.ralreza.server.security.pki.CertificateImporter;
import com.ralreza.server.security.pki.FSTrustedCertificate;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.CertificateImportForm;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class CertificateImportAction extends Action {

    private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();
    /**
     * Passed to WebUtils.handleMultiFieldValidationException to decide where its errors are shown.
     * Entries 0 and 1 go to the page-wide message, and 6, 7 and 14 go to the host, port and
     * password fields.
     */
    private static final Map<Integer, String> IMPORT_FIELD_MAP = new TreeMap<Integer, String>();

    static {
        IMPORT_FIELD_MAP.put(0, ActionErrors.GLOBAL_MESSAGE);
        IMPORT_FIELD_MAP.put(1, ActionErrors.GLOBAL_MESSAGE);
        IMPORT_FIELD_MAP.put(6, "host");
        IMPORT_FIELD_MAP.put(7, "port");
        IMPORT_FIELD_MAP.put(14, "password");

    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        CertificateImportForm frm = (CertificateImportForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        PKIManager pkiManager = PKIManager.getInstance();
        CertificateImporter importer = pkiManager.getCrlManager();
        // The key pair is looked up before any import, because its existing chain and private key
        // are needed after the new certificates are parsed.
        FSTrustedKeyPair trustedKeyPair = pkiManager.getFSTrustedKeyPair(frm.getName());

        String param = mapping.getParameter();
        try {
            // Stays null for an unrecognised mapping parameter, or when the URL check below fails;
            // then nothing is imported and only the forward is computed.
            byte[] fileData = null;
            if ("file".equals(param)) {
                fileData = frm.getFile().getFileData();
            } else if ("paste".equals(param)) {
                // String.getBytes() with no argument encodes the pasted text with the platform
                // default charset.
                fileData = frm.getPastedCertificate().getBytes();
            } else if ("ldap".equals(param)) {
                fileData = KeyImportAction.importCertFromLdap(errors, frm.getName(),
                        frm.getLdapUser(), frm.getLdapPolicy());
            } else if ("http".equals(param)) {
                String protocol = "http://";
                if (frm.isUseSSL()) {
                    protocol = "https://";
                }
                String url = frm.getUrl();
                if (StringUtils.isEmpty((CharSequence) url)) {
                    errors.add("url", new ActionMessage("common.error.required"));
                }
                String sslInitiationPolicy = frm.getSslInitiationPolicy();

                // This checks every error in the request-scoped collection, including any added
                // before this action ran, not only the url check above.
                if (errors.isEmpty()) {
                    fileData = WebUtils.getBytesFromURL(protocol + url, frm.getUser(), frm.getPassword(), sslInitiationPolicy);
                }
            }

            if (fileData != null) {
                // CertificateGenerator.toCertName turns the form's key name into the name the
                // importer is given for the certificates.
                FSTrustedCertificate[] importedCerts = importer.importCertificates(
                        CertificateGenerator.toCertName(frm.getName()), fileData);
                List<Certificate> certList = new ArrayList<Certificate>();
                for (FSTrustedCertificate certificate : importedCerts) {
                    certList.add(certificate.getCertificate());
                }

                // Newly imported certificates are placed first, and an existing certificate is
                // appended only if no equivalent one is already in the list. When both hold the
                // same certificate, the imported copy is kept.
                Certificate[] existingCers = trustedKeyPair.getCertificateChain();
                if (existingCers !=null) {
                    for (Certificate existingCer : existingCers) {
                        if (!PKIKeyStoreUtils.containsEquivalentCertificate(certList, existingCer)) {
                            certList.add(existingCer);
                        }                            
                    }
                }

                // Order the combined certificate chain before storing it.
                Certificate[] certArray = PKIKeyStoreUtils.orderCertificateChain(
                        certList.toArray(new Certificate[0]), trustedKeyPair.getPrivateKey());

                trustedKeyPair.setCertificateChain(certArray);
                // Whenever a new chain is stored, the status is reset to 0 before the pair is
                // saved.
                trustedKeyPair.setStatus(0);
                pkiManager.modifyFSTrusted(trustedKeyPair);
            }
        } catch (MultiFieldValidationException e) {
            WebUtils.handleMultiFieldValidationException(e, errors, IMPORT_FIELD_MAP);
        } catch (ManagerException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        } catch (CertificateEncodingException cee) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", cee.getMessage()));
        } catch (IOException io) {
            AUDIT_LOG.finer("Error getting file data to import certificate "
                    + frm.getName(), io);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", io.getMessage()));
        }
        // The forward from findForward is copied before its path is changed, so the forward that
        // findForward returned keeps its own path.
        ActionForward af = WebUtils.findForward(request, mapping, errors);
        ActionForward fw = new ActionForward(af);
        String fwPath = fw.getPath();
        if (fwPath.equals("/showKey.do")) {
            fw.setPath("/showKey.do?name=" + frm.getName());
            af = fw;
        }
        return af;
    }
}
