package com.ralreza.web.actions;

import com.ralreza.server.XmlServer;
import com.ralreza.server.ServerNotInitializedException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.SoftwareUpgrader;
import com.ralreza.server.management.SoftwareUpgradeException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebLogHandler;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.UpgradeForm;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * An action for installing a new software upgrade.
 */
public class UpgradeAction extends Action {
    /**
     * The approximate maximum time the browser log buffer could last without being drained, in
     * millis.
     */
    private static final long TIMEOUT = 1000L * 1L / 2;

    /**
     * The name of the HTTP session attribute that holds the current status log for the upgrade.
     */
    private static final String UPGRADE_STATUS = "upgradeStatus";
    /**
     * The name of the HTTP session attribute that holds any error message thrown during the
     * upgrade.
     */
    private static final String UPGRADE_ERROR = "upgradeError";

    /**
     * The Logger for UpgradeAction
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Executes the action.
     * 
     * @param mapping the action mapping
     * @param form the action form
     * @param request the stupid Servlet API request object
     * @param response the stupid Servlet API response object
     * @return the forward to display
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        UpgradeForm upgradeForm = (UpgradeForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        // Get the log messages for ajax call
        String parameter = mapping.getParameter();
        // The log poll writes its answer straight to the response, so it returns null and skips
        // validation and the upgrade itself.
        if ("upgradeLogs".equals(parameter)) {
            updateLog(request, response, errors);
            return null;
        }

        // The upgrade starts only when validation added no errors. importUpgrade returns as soon
        // as the background thread starts, so "success" means started, not finished.
        validate(upgradeForm, errors);
        String forward;
        if (errors.isEmpty()) {
            importUpgrade(upgradeForm, request);
            forward = "success";
        } else {
            forward = "failure";
        }
        return mapping.findForward(forward);
    }
    /**
     * Sends and clears whatever log text has built up since the last poll. An error is reported
     * only once no pending text is left.
     */
    public void updateLog(HttpServletRequest request, HttpServletResponse response, ActionErrors errors) {
        try {
            HttpSession session = request.getSession();
            String error = (String)session.getAttribute(UPGRADE_ERROR);
            StringBuilder buffer = (StringBuilder)session.getAttribute(UPGRADE_STATUS);
            StringBuilder copy = new StringBuilder();
            if (buffer != null) {
                // Copying and clearing under one lock on the buffer means text added by a writer
                // that locks the same buffer goes either into this copy or to the next poll. It is
                // never dropped between the two steps.
                synchronized (buffer) {
                    copy.append(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
            }
            String copyC = copy.toString();
            // Pending log text takes priority over a stored error, so the last log lines reach the
            // browser before the 500 status does. With neither, nothing is written.
            if (!StringUtils.isEmpty(copyC)) {
                WebUtils.streamToBrowser(StringUtils.getUtf8Bytes(copyC), response, errors, "text/plain");
            } else if (!StringUtils.isEmpty(error)) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (Exception e) {
            // A failed poll is logged only at finer level. The browser simply gets no text for
            // that round.
            logger.finer("Error writing to browser", e);
        }
    }
    /**
     * Import the new software upgrade into the system. If a source URL was specified, then it is
     * used; otherwise, uses the image and fingerprint files uploaded into this action's form.
     * 
     * @param upgradeForm the form
     * @param req the servlet request
     */
    public void importUpgrade(final UpgradeForm upgradeForm, HttpServletRequest req) {
        FormFile imageFile = upgradeForm.getImageFile();
        URL imageURL = upgradeForm.getImageURL();
        FormFile fingerprintFile = upgradeForm.getFingerprintFile();
        HttpSession session = req.getSession();
        // Clears the previous run's error and log before starting, so the first poll cannot report
        // stale results.
        session.removeAttribute(UPGRADE_ERROR);
        session.removeAttribute(UPGRADE_STATUS);

        // Get the current session ID now; it is reinstated in the new upgrade Thread.
        AccessManager accessManager = AccessManager.getInstance();
        String sessionId = accessManager.getCurrentSessionId();

        // The daemon flag keeps this thread from holding the JVM open. The name reuses the request
        // thread's name with a suffix.
        Thread th = new Thread(new Installer(session, accessManager, sessionId, imageURL, imageFile, fingerprintFile), Thread.currentThread().getName() + " Upgrade Software");
        th.setDaemon(true);
        th.start();
    }
    /**
     * A class to package the current session and other variables to run the upgrade from
     * a the context of a new Thread.
     */
    private static class Installer implements Runnable {
        private final HttpSession      _session;
        private final AccessManager    _accessManager;
        private final String           _sessionId;
        private final URL              _imageURL;
        private final FormFile         _imageFile;
        private final FormFile         _fingerprintFile;

        public Installer(HttpSession session, AccessManager accessManager, String sessionId, URL imageURL, FormFile imageFile, FormFile fingerprintFile) {
            _session = session;
            _accessManager = accessManager;
            _sessionId = sessionId;
            _imageURL = imageURL;
            _imageFile = imageFile;
            _fingerprintFile = fingerprintFile;
        }

        @Override
        public void run() {
            // The handler is attached only for the duration of the upgrade, and the finally block
            // removes it. Log records from any thread during that window go into the session's
            // status buffer.
            WebLogHandler handler = new WebLogHandler(_session, UPGRADE_STATUS);
            LoggingManager lm = LoggingManager.getInstance();
            lm.addHandler(handler);
            boolean shutdom = false;

            try {
                _accessManager.setCurrentSessionId(_sessionId);
                // Called only for its ServerNotInitializedException, so an uninitialized server
                // stops the run before anything is installed.
                XmlServer.getInstance();
                // A URL takes precedence over uploaded files. validate allows only one of the two
                // sources.
                if (_imageURL != null) {
                    SoftwareUpgrader.upgradeFromUrl(_imageURL.getProtocol(), _imageURL.getAuthority(), _imageURL.getFile(), false, null);
                } else {
                    // Relies on validate having required a non-empty fingerprint file whenever a
                    // file is uploaded.
                    SoftwareUpgrader.upgradeFromStreams(_imageFile.getInputStream(), _fingerprintFile.getInputStream(), false, null);
                }
                // Set only when the upgrade returns normally. Each caught failure leaves it false
                // and stores its message for updateLog to report as a 500.
                shutdom = true;
            } catch (SoftwareUpgradeException e) {
                logger.info("WA_UPGRADE_UPGRADE_ERR", e);
                _session.setAttribute(UPGRADE_ERROR, e.getMessage());
            } catch (IOException e) {
                logger.info("WA_UPGRADE_IO_ERR", e);
                _session.setAttribute(UPGRADE_ERROR, e.getMessage());
            } catch (ServerNotInitializedException e) {
                logger.info("WA_UPGRADE_XMLSERVER_ERR", e);
                _session.setAttribute(UPGRADE_ERROR, e.getMessage());
            } finally {
                lm.removeHandler(handler);
            }

            if (shutdom) {
                try {
                    // Waits 1000 * 1 / 2 = 500 ms so the browser's poll can drain the final log
                    // lines before the server goes down.
                    Thread.sleep(TIMEOUT);
                } catch (InterruptedException ie) {
                    // ignore the sleep; just shutdown anyway
                }
                try {
                    // The server shuts down only after a successful upgrade.
                    XmlServer.getInstance().shutdown();
                } catch (ServerNotInitializedException e) {
                    // Shouldn't happen
                }
            }
        }
    }

    /**
     * Checks for errors in the given form.
     * @param upgradeForm the form being processed
     * @param errors where to add detected errors
     */
    public void validate(UpgradeForm upgradeForm, ActionErrors errors) {
        FormFile imageFile = upgradeForm.getImageFile();

        // A null file is reported as an oversize upload, and no other checks run.
        if (imageFile == null) {
            // We could not save the form file for some reason.  Probably larger than accepted file.
            errors.add("imageFile", new ActionMessage("upgradeSoftware.error.sizeExceeded"));
            return;
        }
        String imageURLString = upgradeForm.getImageURLString();
        // A blank file name means no file was chosen. A blank URL string means no URL was given.
        boolean uploadFile = !StringUtils.isBlank(imageFile.getFileName());
        boolean hasURL = !StringUtils.isBlank(imageURLString);

        // Giving both sources is an error reported on both fields, and nothing else is checked.
        if (uploadFile && hasURL) {
            errors.add("imageFile", new ActionMessage("upgradeSoftware.error.conflict"));
            errors.add("imageURLString", new ActionMessage("upgradeSoftware.error.conflict"));

        } else if (uploadFile) {
            // Check image file
            if (imageFile.getFileSize() == 0) errors.add("imageFile", new ActionMessage("upgradeSoftware.error.empty"));

            // Check fingerprint file
            FormFile fingerprintFile = upgradeForm.getFingerprintFile();
            // A fingerprint file is required only for an uploaded image. A missing or blank-named
            // file counts as absent.
            if (fingerprintFile == null || StringUtils.isBlank(fingerprintFile.getFileName())) {
                errors.add("fingerprintFile", new ActionMessage("common.error.required"));
            } else if (fingerprintFile.getFileSize() == 0) {
                errors.add("fingerprintFile", new ActionMessage("upgradeSoftware.error.empty"));
            }

        } else if (hasURL) {
            // Check whether the specified source URL makes sense.
            try {
                // This is the only place imageURL is set. Installer reads it to choose the URL
                // path.
                upgradeForm.setImageURL(new URL(imageURLString));
            } catch (MalformedURLException e) {
                // Clears any earlier parsed URL so a bad string cannot fall back to a previous
                // value.
                upgradeForm.setImageURL(null);
                errors.add("imageURLString", new ActionMessage("upgradeSoftware.error.badurl"));
            }

        } else {
            // no upgrade source specified
            errors.add("imageFile", new ActionMessage("upgradeSoftware.error.nosource"));
            // Neither source given: both fields are flagged.
            errors.add("imageURLString", new ActionMessage("upgradeSoftware.error.nosource"));
        }
    }
}
