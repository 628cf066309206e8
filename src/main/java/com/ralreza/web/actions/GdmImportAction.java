/*
 * Runs a package import on a background daemon thread and reports progress and outcome through
 * session attributes, not through the response. execute clears importDone and importError,
 * captures the caller's access session id and hands it with the form to a GdmImport runnable, then
 * returns the "success" forward without waiting. The runnable restores that session id on its own
 * thread, attaches a log handler tied to "importStatus", and calls importGdm while holding the
 * RunServer write lock. importGdm picks an uploaded file or stored database bytes as the package
 * source. When it ends, exactly one of importDone or importError is left set, and the status
 * buffer is removed.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.RunServer;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.gdm.GdmDatabaseAdapter;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.web.WebLogHandler;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.GdmImportForm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;
import org.mortbay.jetty.servlet.AbstractSessionManager;

public final class GdmImportAction extends Action {

	/**
	 * Audit logger that run uses to record import failures.
	 */
	private static final TypedLogger logger = LoggingManager.getInstance()
			.getAuditLogger();

	@Override
	public final ActionForward execute(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) {
		final GdmImportForm importForm = (GdmImportForm) form;
		final HttpSession session = request.getSession();
		final AccessManager accessManager = AccessManager.getInstance();
		
		// Clear old errors
		session.removeAttribute("importDone");
		session.removeAttribute("importError");
		
		// Read on the request thread because the import thread starts without this id; run sets it
		// again before importing.
		final String currentSessionId = accessManager.getCurrentSessionId();

		Thread importThread = new Thread(new GdmImport(
				session,
				accessManager,
				currentSessionId,
				importForm
			),
			Thread.currentThread().getName() + " GDM Import");
		// A daemon thread does not keep the JVM alive, so shutdown is not held up by an import in
		// progress.
		importThread.setDaemon(true);
		importThread.start();

		// The import outcome is not known yet here; it shows up later as session attributes.
		return mapping.findForward("success");
	}
	
	/**
	 * Throws ManagerException for a wrong extension, a missing stored configuration or an unknown
	 * source; each of these ends up as importError in run.
	 */
	private static final void importGdm(GdmImportForm importForm) throws ManagerException, IOException,
			DatabaseException, ValidationException {
		InputStream is;
		String gdmSource = importForm.getGdmSource();
		if (DeepObjects.deepEquals("file", gdmSource)) {
			final FormFile file = importForm.getGdmFile();
			final String fileName = file.getFileName();
			// The check ignores case, so "pkg.FSG" passes and "pkg.zip" is rejected before its
			// stream is opened.
			if (!fileName.toLowerCase().endsWith(".fsg")) {
				// Don't attempt import of files without fsg extension.
				throw new ManagerException(WebUtils.lookupMessage("wa.not.fsg.file", fileName));
			}
			is = file.getInputStream();
		} else if (DeepObjects.deepEquals("database", gdmSource)) {
			String gdmConfigurationId = importForm.getGdmConfigurationId();
			// A non-numeric id throws NumberFormatException, which run's catch of Exception
			// records as the error.
			byte[] packageBytes = GdmDatabaseAdapter.getData(Long
					.parseLong(gdmConfigurationId));
			if (packageBytes == null) {
				throw new ManagerException(WebUtils.lookupMessage(
						"import.error.configNotFound", gdmConfigurationId));
			}
			is = new ByteArrayInputStream(packageBytes);
		} else {
			throw new ManagerException(WebUtils.lookupMessage(
					"import.error.unrecognizedSource", gdmSource));
		}

		String password = importForm.getGdmImportPassword();

		boolean cleanImport = importForm.getGdmRemoveOrphans();

		GdmManager gdmManager = GdmManager.getInstance();
		// Stays null unless the current user is a super user, so other users cannot choose the
		// domain.
		String domainName = null;

		// Only super users can specify domains on import.
		final boolean currentUserSuperUser = AccessManager.getInstance().isCurrentUserSuperUser();
		if (currentUserSuperUser) {
			domainName = importForm.getDomain();
		}
		// try-with-resources closes the stream from either source even when importPackage throws.
		try (InputStream input = is) {
			gdmManager.importPackage(input, password.toCharArray(), domainName, cleanImport);
		}
	}
	
	private static class GdmImport implements Runnable {
		
		private final HttpSession _session;
		private final AccessManager _accessManager;
		private final String _sessionId;
		private final GdmImportForm _importForm;
	
		public GdmImport(HttpSession session, AccessManager accessManager,
				String sessionId, GdmImportForm importForm) {
			_session = session;
			_accessManager = accessManager;
			_sessionId = sessionId;
			_importForm = importForm;
		}
	
		@Override
		public void run() {
			WebLogHandler webLogHandler = new WebLogHandler(_session, "importStatus");
			ImportAction.setWebLogHandler(webLogHandler);
			LoggingManager loggingManager = LoggingManager.getInstance();
			loggingManager.addHandler(webLogHandler);
			try {
				// The write side of the shared read-write lock excludes every other holder of
				// either side for the whole import.
				final Lock lock = RunServer.rwLock.writeLock();
				lock.lock();
				try {
					_accessManager.setCurrentSessionId(_sessionId);
					importGdm(_importForm);
					// Set only when importGdm returns normally; any exception skips straight to
					// the catch.
					setSessionAttribute("importDone", Boolean.TRUE, _session);
				} finally {
					lock.unlock();
				}
	    	} catch (Exception e) {
	    		logger.warning("WA_IMPORT_ERROR", e.getMessage(), e);
	    		// If the exception has no message, setAttribute with a null value removes the
	    		// attribute, and the finally block then stores the generic message instead.
	    		setSessionAttribute("importError", e.getMessage(), _session);
	    	} finally {
	    		StringBuilder sb;
	    		// Locking on the session, as setSessionAttribute does, keeps this check and set
	    		// atomic with respect to this class's other writes.
	    		synchronized (_session) {
		    		if (isValidSession(_session)) {
		    			if (_session.getAttribute("importError") == null &&
		    					_session.getAttribute("importDone") == null) {
			    			// No done or error attributes set, so set a generic error messgage.
			    			_session.setAttribute("importError", WebUtils.lookupMessage("WA_IMPORT_ERROR"));
		    			}
		    		}
		    		sb = (StringBuilder) _session.getAttribute("importStatus");
	    		}
	    		if (sb != null) {
	    			synchronized (sb) {
	    				// The wait runs only when status text exists; it gives up the buffer's
	    				// monitor and returns after 5000 ms or sooner if notified.
	    				if (sb.length() > 0) {
	        				try {
		    					// Give the client a chance to view the message, then remove it
								sb.wait(TimeUnit.SECONDS.toMillis(5));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    				}
	    			}
		    		synchronized (_session) {
						_session.removeAttribute("importStatus");
		    		}
	    		}
	    		// Detached last, so log records from the import no longer reach this session.
	    		loggingManager.removeHandler(webLogHandler);
	    	}
		}
		
		/**
		 * Writes are skipped once the session has been invalidated.
		 */
		private void setSessionAttribute(String key, Object value, HttpSession session) {
			synchronized (session) {
				if (isValidSession(session)) {
					session.setAttribute(key, value);
				}
			}
		}
		
		private boolean isValidSession(HttpSession session) {
			// Only Jetty sessions expose validity; any other session type is treated as valid.
			if (session instanceof AbstractSessionManager.Session) {
				return ((AbstractSessionManager.Session) session).isValid();
			}
			return true;
		}
	}
}
