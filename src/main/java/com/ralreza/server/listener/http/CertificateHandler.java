/*
 * Copies the client certificates of the TLS session into the request only when the attribute is
 * still unset and the connection's socket is an SSLSocket. Plain connections and clients without a
 * certificate pass through untouched, and the request is never marked handled here, so later
 * handlers still run.
 */
package com.ralreza.server.listener.http;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * First handler of a context served over TLS: puts the client's certificate chain of the TLS
 * session into the request attribute of the servlet specification, so that the servlets find it
 * on every request of the connection. The request is left for the next handlers.
 */
public class CertificateHandler extends AbstractHttpHandler
{
    private static final long serialVersionUID = 1L;

    /**
     * The request attribute of the client's certificate chain.
     */
    public static final String CERTIFICATE_ATTRIBUTE = "javax.servlet.request.X509Certificate";

    @Override
    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
        throws HttpException, IOException
    {
        // The null check on the connection covers requests that have none, and an attribute that
        // is already set is kept as it is.
        if ((request.getAttribute(CERTIFICATE_ATTRIBUTE) == null) && (request.getHttpConnection() != null)
            && (request.getHttpConnection().getConnection() instanceof SSLSocket))
        {
            SSLSocket socket = (SSLSocket) request.getHttpConnection().getConnection();
            try
            {
                Certificate[] peer = socket.getSession().getPeerCertificates();
                // getPeerCertificates lists the client's own certificate first, and the copy keeps
                // that order; each entry is cast, so only X.509 entries are expected.
                X509Certificate[] chain = new X509Certificate[peer.length];
                for (int i = 0; i < peer.length; i++)
                {
                    chain[i] = (X509Certificate) peer[i];
                }
                request.setAttribute(CERTIFICATE_ATTRIBUTE, chain);
            }
            catch (SSLPeerUnverifiedException e)
            {
                // the client sent no certificate
            }
        }
    }
}
