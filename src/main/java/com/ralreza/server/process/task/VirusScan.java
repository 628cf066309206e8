package com.ralreza.server.process.task;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task that scans the document and its attachments for viruses.
 */
@ObjectType(displayKey = "TL_TYPE")
@TaskLink(url = VirusScan.LINK_URL)
@TaskIcon(file = "tasks/virusScan.png")
public class VirusScan extends AbstractTask {

    /**
     * Action to take towards a virus.
     */
    public enum Action {
        /**
         * Block the transaction.
         */
        BLOCK,
        /**
         * Replace the infected nodes with some text.
         */
        REPLACE,
        /**
         * Remove the infected node.
         */
        REMOVE,
        /**
         * Flag the infected node.
         */
        FLAG
    }

    /**
     * Binary data encoding.
     */
    public enum Encoding {
        /**
         * Base64
         */
        BASE64,
        /**
         * Hex
         */
        HEX_BINARY
    }

    private boolean _scanDocument;
    private boolean _scanAttachments;
    private List<XPath> _xpaths;
    /**
     * A task that is never configured blocks on detection and treats binary data as BASE64.
     */
    private Action _action = Action.BLOCK;
    private String _replaceContent;
    private Encoding _encoding = Encoding.BASE64;
    private boolean _addScannedHeader;
    public static final String LINK_URL = "/showTaskVirus.do?taskListReferenceName=%s&index=%s";

    /**
     * Constructor.
     */
    public VirusScan() {
        _xpaths = new ArrayList<>();
        _scanDocument        = true;
        _scanAttachments     = true;
        // Empty rather than null, so the display map always has a value. It is only used when the
        // action is REPLACE.
        _replaceContent      = "";
    }

    /**
     * Returns true if document is to be scanned.
     * @return true if document is scanned.
     */

    public final boolean isScanDocument() {
        return _scanDocument;
    }

    /**
     * Set true if document is to be scanned.
     * @param scanDocument true to scan the document.
     */
    public final void setScanDocument( final boolean scanDocument ) {
        _scanDocument = scanDocument;
    }

    /**
     * Returns true if attachments are to be scanned.
     * @return true if attachments are to be scanned.
     */

    public final boolean isScanAttachments() {
        return _scanAttachments;
    }

    /**
     * Set true if attachments are to be scanned.
     * @param scanAttachments scanAttachments parameter.
     */
    public final void setScanAttachments( final boolean scanAttachments ) {
        _scanAttachments = scanAttachments;
    }

    /**
     * gets the list of xpaths.
     * @return list of xpaths
     */

    public List<XPath> getXPaths() {
        // Returns the stored list, so changes made by callers affect this task.
        return _xpaths;
    }

    /**
     * sets the list of xpaths.
     * @param xpaths xpaths parameter.
     */
    public void setXPaths(final List<XPath> xpaths) {
        // Stored without copying, so this task and the caller share later changes to the list.
        _xpaths = xpaths;
    }

    /**
     * Returns the action to perform when a virus is detected.
     * @return action
     */

    public final Action getAction() {
        return _action;
    }

    /**
     * @param action action
     */
    public final void setAction(final Action action) {
        _action = action;
    }

    /**
     * Returns the encoding of binary data.
     * @return encoding
     */

    public Encoding getEncoding() {
        return _encoding;
    }

    /**
     * @param encoding encoding
     */
    public void setEncoding(final Encoding encoding) {
        _encoding = encoding;
    }

    /**
     * Returns the virus replacement content. Only used when action=REPLACE.
     * @return the replacement content
     */

    public final String getReplaceContent() {
        return _replaceContent;
    }

    /**
     * @param content content
     */
    public final void setReplaceContent(final String content) {
        _replaceContent = content;
    }

    /**
     * Returns true if a scanned header is to be added.
     * @return true if a scanned header is to be added
     */

    public boolean isAddScannedHeader() {
        return _addScannedHeader;
    }

    /**
     * Sets true if a scanned header is to be added.
     * @param add  true if a scanned header is to be added
     */
    public void setAddScannedHeader(final boolean add) {
        _addScannedHeader = add;
    }

    /**
     * returns the display parameter map.
     * @return display parameter map.
     */
    @Override
    public final Map<String, String> getDisplayParameterMap() {

        Map<String, String> map = super.getDisplayParameterMap();


        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_SCAN_DOCUMENT"), LogUtils.yesNo(isScanDocument()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_SCAN_ATTACHMENTS"), LogUtils.yesNo(isScanAttachments()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_ADD_SCANNED_HEADER"), LogUtils.yesNo(isAddScannedHeader()));

// Virus Parameters
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_ACTION"),
                ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_" + _action.name()));
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_REPLACE_CONTENT"), getReplaceContent());
        // The resource keys are built from enum constant names, so HEX_BINARY looks up
        // TASK_VIRUS_HEX_BINARY. The action entry works the same way. Renaming a constant needs a
        // matching resource key.
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_ENCODING"),
                ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_" + _encoding.name()));

        // Virus XPaths parameters
        map.put(ResourceBundleWrapper.LOGGING.getString("TASK_VIRUS_NODES"), "");
        for (int i = 0; i < _xpaths.size(); i++) {
            // Numbering starts at 1. The prefix "1. " is trimmed to "1." and a single space is
            // added after it.
            Map<String, String> m = _xpaths.get(i).getDisplayParameterMap("" + (i + 1) + ". ");
            map.putAll(m);
        }

        return map;

    }

    /**
     * Inspects the data in the supplied <code>DataFunnel</code> for a
     * potential virus. If no virus is detected, no exception is thrown.
     *
     * @param   funnel the <code>DataFunnel</code> to be scanned.
     * @param   state  the status of the document while in process.
     * @throws ProcessException virus check failed
     * @throws ConstraintException constraint violation
     */
    @Override
    public void execute(DataFunnel funnel, ProcessState state)
          throws ProcessException, ConstraintException {

        // Obtain a local reference to the partner manager
        PartnerManager pMgr = PartnerManager.getInstance();

        if (pMgr.noVirusScannerEnabled()) {
            SYSTEM_LOG.severe("FSP_NO_VIRUS_SCANNERS");
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_NO_VIRUS_SCANNERS"));
        }

        // Null means nothing was found. Any non-null string is taken as the detection result and
        // ends the task.
        String result = pMgr.scanForVirus(funnel, state, this);

        if (result != null) {
            // The event must be recorded first, because failVirusScan always throws and nothing
            // after it runs.
            fireVirusScanIdp(state, result);
            failVirusScan(result);
        }
    }

    /**
     * Returns the nodeDisplayName
     * @return task name
     */
    @Override
    public String getTaskName() {
        return ResourceBundleWrapper.LOGGING.getString("TL_TASK_VIRUS_SCAN");
    }

    /**
     * Returns true, because streaming is supported.
     * @return true,
     */

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    private void fireVirusScanIdp(ProcessState state, String result)
          throws ProcessException, ConstraintException {
        // Obtain a local reference to the IdpManager
        IdpManager idmMgr = IdpManager.getInstance();

        try {
            // LowMemoryException is wrapped so that execute keeps its declared exceptions.
            idmMgr.recordNamedValue(IdpCriterion.EVT_VIRUS.getId(), result, "", state);
        } catch (LowMemoryException e) {
            throw new ProcessException(e);
        }

    }

    private static void failVirusScan(String result) throws ProcessException {

        // The detection is reported as a client fault carrying the scanner's result text, wrapped
        // in a ProcessException.
        AbortException abortException = new AbortException(ErrorInfo.clientFault(result));

        throw new ProcessException(abortException);
    }

    /**
     * clone for virusScan
     * @return clone object
     */
    @Override
    public VirusScan clone() {
        VirusScan cloned = (VirusScan) super.clone();

        if (_xpaths != null) {
            // A new list, so adding or removing paths in the clone leaves the original untouched.
            // The XPath elements are shared.
            cloned._xpaths = new ArrayList<>(_xpaths);
        }

        return cloned;
    }

}
