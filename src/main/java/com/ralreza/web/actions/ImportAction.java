/*
 * Drives the configuration-import page: a package import runs on a background daemon thread while
 * the browser polls separate "importLogs" requests for progress, and a bootstrap-file import runs
 * inline. The worker and the polling request share three session attributes (status buffer, error
 * text, done flag) and the static _webLogHandler, which is built with the session and the status
 * key and is registered with LoggingManager while the import runs. importPackage clears the error
 * and done flags before starting the worker, so a poll sees neither until the new run sets one.
 * The worker's finally block ensures that one of them is set, then removes the status buffer.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.gdm.GdmDatabaseAdapter;
import com.ralreza.server.gdm.bootstrap.BootstrapImporter;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ImportInfo;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.web.WebLogHandler;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ImportForm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.w3c.dom.Document;

/**
 * The Struts action class for the import page
 *
 */
public final class ImportAction extends Action {

    public ImportAction() {
        super();
    }
    
    @Override
    public ActionForward execute(final ActionMapping mapping, 
                                 final ActionForm form,
                                 final HttpServletRequest request, 
                                 final HttpServletResponse response) {
        final ImportForm importForm = (ImportForm)form;

        String action = mapping.getParameter();
        final ActionErrors errors = WebUtils.getOrCreateErrors(request);
        final ActionMessages messages = WebUtils.getOrCreateMessages(request);
        
        // Returns null so Struts does no forward; the reply has already been written to the
        // response.
        if ("importLogs".equals(action)) {
            updateLog(request, response, errors);
            // No forward action because we simply stream the updated logs to the browser
            return null;
        } else if ("fsb".equals(action)) {
            importBootstrapFile(importForm, messages, errors);
        }else {
            // Any other parameter starts an import and returns at once; the page shown afterwards
            // polls for its progress.
            importPackage(importForm, request);
        }

        return mapping.findForward("success");
    }

    /**
     * Imports GDM bootstrapping file 
     *
     */
    private void importBootstrapFile(ImportForm form, ActionMessages messages, ActionErrors errors) {
        // A missing or empty upload is reported as a required-field error before the appliance
        // check is made.
        final FormFile fsb = form.getFsbFile();
        if (fsb == null || fsb.getFileSize() == 0) {
            errors.add("fsbFile", new ActionMessage("common.error.required"));
            return;
        }
        
        // Appliance only
        if (!SystemUtil.isAppliance()) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.applianceOnly"));
            return;
        }

        // Parse the uploaded bootstrap file and import its contents
        try (InputStream is = fsb.getInputStream()) {
            Document doc = BootstrapImporter.parseStream(is);
            
            BootstrapImporter importer = new BootstrapImporter();
            importer.importChildren(doc.getDocumentElement());
            
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("import.fsbImportSucceeded"));
        }
        catch (Exception e) {
            errors.add("fsbFile", new ActionMessage("common.msg", e.getMessage()));
            return;
        }
    }

    /**
     * Session attribute keys shared between the import worker and updateLog.
     */
    public static final String IMPORT_STATUS = "importStatus";
    public static final String IMPORT_ERROR = "importError";
    public static final String IMPORT_DONE = "importDone";

    /**
     * Builds a plain-text reply from any pending status text followed by at most one of
     * needsRedirect=, done= or error=. For example, a buffer holding "step1\n" with done set gives
     * "step1\ndone="; when there is nothing to report, nothing is streamed.
     */
    private final void updateLog(HttpServletRequest request, HttpServletResponse response, ActionErrors errors) {
        try {
            final HttpSession s = request.getSession();
            final String curError = (String) s.getAttribute(IMPORT_ERROR);
            final StringBuilder  statusBuf = (StringBuilder) s.getAttribute(IMPORT_STATUS);
            final Boolean done = (Boolean) s.getAttribute(IMPORT_DONE);
            final StringBuilder response_ = new StringBuilder();
            
            if (statusBuf != null) {
                // The copy and the clear happen under the buffer's lock, so each poll returns only
                // text added since the previous poll.
                synchronized (statusBuf) {
                    response_.append(statusBuf.toString());
                    statusBuf.delete(0, statusBuf.length());
                }
            }
            // A pending redirect takes precedence over completion, and an error is reported only
            // while the import is not marked done.
            if ( _webLogHandler != null && _webLogHandler.needsRedirect() ) {
                response_.append("needsRedirect=").append(_webLogHandler.getRedirectUrl());
            } else if (done != null && done) {
                response_.append("done=");
            } else {
                if (! StringUtils.isEmpty(curError)) {
                    response_.append("error=").append(curError);
                }
            }
            final String resp = response_.toString();
            if (!StringUtils.isEmpty(resp)) {
                WebUtils.streamToBrowser(StringUtils.getUtf8Bytes(resp), response, errors, null);
            }
        } catch (Exception e) {
            // A failure while building the reply is still sent to the poller as an error= line.
            WebUtils.streamToBrowser(StringUtils.getUtf8Bytes("error=" + e.getMessage()), response, errors, null);
        }
    }
    
    private final static TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();
    
    /**
     * Handler of the running import, set and cleared by the worker under the ImportAction.class
     * lock and read by updateLog for redirect requests.
     */
    private static WebLogHandler _webLogHandler = null;
    
    /**
     * The access manager's session id is read on the request thread and passed to the worker,
     * which sets it on its own thread before importing.
     */
    private final void importPackage(ImportForm form, HttpServletRequest r) {
        final AccessManager acm = AccessManager.getInstance();
        final String sid = acm.getCurrentSessionId();
        final HttpSession s = r.getSession();
        // Clearing these before the worker starts keeps a poll from reporting the previous
        // import's result.
        s.removeAttribute(IMPORT_ERROR);
        s.removeAttribute(IMPORT_DONE);
        
        final Thread t = new Thread(new Importer(s, acm, sid, form), Thread.currentThread().getName() + " Config Import");
        // As a daemon, the worker does not keep the JVM alive if the server shuts down mid-import.
        t.setDaemon(true);
        t.start();
    }
    
    private static class Importer implements Runnable
    {
        private final HttpSession _session;
        private final AccessManager _accessManager;
        private final String _sessionId;
        private final ImportForm  _importForm;
        
        public Importer(HttpSession session, AccessManager acm, String sessionId, ImportForm form) { _session = session; _accessManager = acm; _sessionId = sessionId; _importForm = form; }
        
            @Override
            public void run() {
                // The handler is built with the session and IMPORT_STATUS key, and it stays added
                // to LoggingManager only for the duration of this run.
                final WebLogHandler handler = new WebLogHandler(_session, IMPORT_STATUS);
                synchronized (ImportAction.class) {
                    _webLogHandler = handler;
                }

                final LoggingManager l = LoggingManager.getInstance();
                l.addHandler(handler);
                try {
                    _accessManager.setCurrentSessionId(_sessionId);
                    importConfig(_importForm);
                    _session.setAttribute(IMPORT_DONE, Boolean.TRUE);
                    
                } catch (ManagerException e) {
                    AUDIT_LOG.warning("WA_IMPORT_ERROR", e.getMessage(), e);
                    // Preformatted messages are wrapped in pre tags so the page keeps their
                    // layout.
                    if(e.isMessageFormatted()) {
                        _session.setAttribute(IMPORT_ERROR, "<pre>"+e.getMessage()+"</pre>");
                    }else {
                        _session.setAttribute(IMPORT_ERROR, e.getMessage());
                    }
                } catch (IllegalStateException e) {
                        // Good idea to ignore this if the client is gone
                } catch (Exception e) {
                    AUDIT_LOG.warning("WA_IMPORT_ERROR", e.getMessage(), e);
                    try {
                        _session.setAttribute(IMPORT_ERROR, e.getMessage());
                    } catch (IllegalStateException ise) {
                        // Good idea to ignore this if the client is gone
                    }
                } finally {
                    l.removeHandler(handler);
                    synchronized (ImportAction.class) {
                        // Only the worker's own handler is cleared, so a handler installed by a
                        // later import is left in place.
                        if (_webLogHandler == handler) {
                            _webLogHandler = null;
                        }
                    }
                    try {
                        // If the run ended without setting either flag, for example after an
                        // IllegalStateException from the import, a generic error is stored so the
                        // poller still sees an end state.
                        if (_session.getAttribute(IMPORT_ERROR) == null && _session.getAttribute(IMPORT_DONE) == null) {
                            /*
                             * Report an error thrown somewhere we missed.
                             */
                            _session.setAttribute(IMPORT_ERROR, WebUtils.lookupMessage("WA_IMPORT_ERROR"));
                        }
                        _session.removeAttribute(IMPORT_STATUS);
                    } catch (IllegalStateException e) {
                        // Good idea to ignore this if the client is gone
                    }
                }
            }
        }
        
    /**
     * A "file" source must have a name ending in .fsx, in any letter case. A "database" source
     * loads the stored bytes by the parsed configuration id, and a non-numeric id fails in
     * Long.parseLong. When no bytes are found, nothing is imported and the worker still marks the
     * import done.
     */
    private static final void importConfig(ImportForm importForm)
        throws ManagerException, ConfigurationManagerException, IOException, DatabaseException
    {
        final String source = importForm.getFsxSource();
        InputStream is;
        if(DeepObjects.deepEquals("file", source)) {
            final FormFile file = importForm.getImportFile();
            final String fileName = file.getFileName();
            if(!fileName.toLowerCase().endsWith(".fsx")) {
                throw new ManagerException(WebUtils.lookupMessage("wa.not.fsx.file", fileName));
            }
            is = file.getInputStream();            
        }else if(DeepObjects.deepEquals("database", source)){
            // Pull the file from the database
            byte[] configData = GdmDatabaseAdapter.getData(Long.parseLong(importForm.getFsxConfigurationId()));
            is = configData == null ? null : new ByteArrayInputStream(configData);
        }else {
            throw new IllegalArgumentException("Invalid fsx source: "+source);
        }
        if (is != null) {
            // The import password is passed to ConfigurationManager as a char array.
            final char[] password = importForm.getImportPassword().toCharArray();
            ConfigurationManager.getInstance().importConfiguration(is, password, new ImportInfo(importForm.isValidateSessions(), importForm.isExcludeGlobalVariables()));
        }
    }

    public static WebLogHandler getWebLogHandler() {
        return _webLogHandler;
    }

    /**
     * Replaces the handler that updateLog consults; a worker's finally block clears the field only
     * while it still holds that worker's own handler.
     */
    public static void setWebLogHandler(WebLogHandler webLogHandler) {
        _webLogHandler = webLogHandler;
    }
}
