package com.ralreza.server.process;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;

import org.jaxen.JaxenException;
import org.xml.sax.SAXException;

/**
 * A task list or task list group resolved by name, ready to run on a document.
 */
public interface ProcessTarget
{
    /**
     * Runs the target on the document if it matches.
     *
     * @param mayBeMissing true if no match is not reported as a failure
     */
    void runTarget(DataFunnel funnel, ProcessState state, boolean mayBeMissing)
        throws DataFunnelExportException, JaxenException, SAXException, ProcessException, ConstraintException;

    /**
     * @return true if the target was not found or holds nothing to run
     */
    boolean isEmpty();
}
