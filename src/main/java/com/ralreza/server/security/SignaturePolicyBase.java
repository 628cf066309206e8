/*
 * Carries the inputs of a signing or encryption step together with the working document. The
 * XPaths, namespace maps, message and process state are fixed at construction. The document is
 * loaded lazily from the message and replaced as the step changes it, and getDocument and
 * setDocument keep the cached document and the message in step. Concrete policies extend this
 * class.
 */
package com.ralreza.server.security;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * What a signature or encryption step works on: the message, the XPaths of the parts to sign or
 * encrypt with their namespace maps, and the document as it is being changed.
 */
public abstract class SignaturePolicyBase {

    private final String[] xpaths;

    private final Map<String, String>[] namespaceMaps;

    private final DataFunnel funnel;

    private final ProcessState processState;

    /**
     * Null until first read or set; getDocument fills it from the message once and then reuses it.
     */
    private Document document;

    /**
     * @param xpaths the XPaths of the parts to sign or encrypt
     * @param namespaceMaps the namespace maps of the XPaths
     * @param funnel the message
     * @param processState the state of the process
     */
    protected SignaturePolicyBase(final String[] xpaths, final Map<String, String>[] namespaceMaps,
                                  final DataFunnel funnel, final ProcessState processState) {
        this.xpaths = xpaths;
        this.namespaceMaps = namespaceMaps;
        this.funnel = funnel;
        this.processState = processState;
    }

    public String[] getXPaths() {
        return xpaths;
    }

    public Map<String, String>[] getNamespaceMaps() {
        return namespaceMaps;
    }

    public DataFunnel getFunnel() {
        return funnel;
    }

    public ProcessState getProcessState() {
        return processState;
    }

    /**
     * @return the document set last, else the message as a document
     * @throws SecurityException if the message is not XML
     */
    public Document getDocument() throws SecurityException {
        if (document == null) {
            try {
                document = funnel.getDocument();
            } catch (DataFunnelExportException e) {
                throw new SecurityException(e.getMessage(), e);
            }
        }
        return document;
    }

    /**
     * Sets the document as changed by the step, in the message too.
     */
    public void setDocument(final Document document) {
        this.document = document;
        // The message is updated at the same time, so later readers of the funnel see the changed
        // document as well.
        funnel.setDocument(document);
    }
}
