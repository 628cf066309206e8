/*
 * Turns a CRL lookup into an XKMS LocateRequest. engineGetCRLs copies the CRL policy's signing and
 * verification settings into an Xkms task and builds the request for the checked certificate. It
 * sends the request through RequestProcessor to the remote policy and path, then parses the CRLs
 * out of the response. Nothing is cached, so each call makes one request.
 */
package com.ralreza.server.security.crl;

import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.task.Xkms;
import com.ralreza.server.security.xkms.XkmsEngine;
import com.ralreza.server.security.xkms.XkmsMessage;
import com.ralreza.util.MultiMap;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A CRL store that asks an XKMS service for the CRLs of the checked certificate: it sends a
 * LocateRequest for the certificate through the CRL policy's XKMS remote policy and path, signed
 * and verified as the policy says, and takes the CRLs of the located key binding.
 */
public final class XkmsCertStoreSpi extends CertStoreSpi {

    /** The SOAP 1.1 envelope the request is sent in. */
    private static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Supplies the XKMS settings and the remote policy; its values are read again on every call.
     */
    private final CRLPolicy policy;

    public XkmsCertStoreSpi(final CRLPolicy policy) throws InvalidAlgorithmParameterException {
        // No CertStoreParameters are used; the policy passed here configures the store.
        super(null);
        this.policy = policy;
    }

    /**
     * The store holds no certificates.
     */
    @Override
    public Collection<? extends Certificate> engineGetCertificates(final CertSelector selector) {
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(final CRLSelector selector) throws CertStoreException {
        if (!(selector instanceof X509CRLSelector)
                || ((X509CRLSelector) selector).getCertificateChecking() == null) {
            // With no certificate to check there is nothing to locate, so no request is sent.
            return Collections.emptyList();
        }
        final X509Certificate certificate = ((X509CRLSelector) selector).getCertificateChecking();
        final Xkms xkms = new Xkms();
        xkms.setSign(policy.isXkmsSign());
        xkms.setSignaturePolicy(policy.getXkmsSignaturePolicy());
        xkms.setSignatureRequired(policy.isXkmsSignatureRequired());
        xkms.setVerificationPolicy(policy.getXkmsVerificationPolicy());
        String path = policy.getXkmsRemotePath();
        // Example: null and "" give no path, "xkms" gives "/xkms", and "/xkms" stays as it is.
        if (path == null) {
            path = "";
        }
        if (!path.isEmpty() && !path.startsWith("/")) {
            path = "/" + path;
        }
        try {
            final DataFunnel funnel = new DataFunnel(null, null);
            final ProcessState state = new ProcessState();
            final XkmsMessage request = XkmsEngine.getInstance().createRequestWithCertificates(
                    XkmsEngine.LOCATE_REQUEST, new X509Certificate[] {certificate}, xkms, null, SOAP_ENVELOPE_NS,
                    funnel);
            final MultiMap parameters = new MultiMap();
            // SOAP 1.1 headers: a text/xml body and an empty SOAPAction.
            parameters.add("Content-Type", "text/xml; charset=\"utf-8\"");
            parameters.add("SOAPAction", "");
            // The remote policy name selects where the request goes, and the normalized path is
            // passed as the name.
            final ProcessState resultState = RequestProcessor.getInstance().processRequest(
                    new ListenerSettings.Builder().setRemotePolicyName(policy.getXkmsRemotePolicy())
                            .setName(path)
                            .setFunnel(funnel)
                            .setParameters(parameters)
                            .setRequestState(state)
                            .build());
            if (resultState.isErrorPhase()) {
                // The message names the remote policy and the path the request was sent to.
                throw new CertStoreException(policy.getXkmsRemotePolicy() + path);
            }
            final DataFunnel responseFunnel = new DataFunnel(resultState.getResponseBytes(), null);
            final List<X509CRL> crls = XkmsEngine.getInstance().parseResponseCertificates(
                    XkmsEngine.LOCATE_RESULT, xkms, request, responseFunnel);
            final List<CRL> matching = new ArrayList<>();
            for (final X509CRL crl : crls) {
                // Only CRLs the caller's selector accepts are returned.
                if (selector.match(crl)) {
                    matching.add(crl);
                }
            }
            return matching;
        } catch (CertStoreException e) {
            // Rethrown as is, so the error-phase exception is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Any other failure in building, sending or parsing is wrapped in the
            // CertStoreException the CertStoreSpi contract allows.
            throw new CertStoreException(e);
        }
    }
}
