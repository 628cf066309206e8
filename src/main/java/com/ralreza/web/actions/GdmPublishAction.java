/*
 * Handles publishing a tree selection of managed objects to the agents of an agent group. execute
 * checks access through GdmExportAction and publishes only when the mapping parameter is
 * "publish". validateAndPublish requires at least one agent. It can also package the objects and
 * save them to the configuration database, and it starts the push only if no error was recorded.
 * startPublishThread is public and runs any PublishAction on a daemon thread, reporting through
 * the gdmPublish session attributes. The dropdowns and default name are filled again on every pass
 * that gets past the access check.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.web.WebLogHandler;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.GdmPublishForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class GdmPublishAction extends Action {

	/**
	 * Runs on the publish thread; an implementation reports failure by adding messages to the
	 * list, and an empty list afterwards counts as success.
	 */
	public interface PublishAction {
		void publish(List<String> errors);
	}

	/**
	 * Any other mapping parameter only redisplays the form with the current selection.
	 */
	private static final String PUBLISH_PARAM = "publish";
	private static final String PUBLISH_DONE_ATTR = "gdmPublishDone";
	private static final String PUBLISH_ERROR_ATTR = "gdmPublishError";
	private static final String PUBLISH_STATUS_ATTR = "gdmPublishStatus";

	/**
	 * Fallback base passed to getConfigurationName when the default configuration name is built.
	 */
	private static final String DEFAULT_FILE_NAME = "policies";

	@Override
	public final ActionForward execute(final ActionMapping mapping,
			final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		final GdmPublishForm gdmPublishForm = (GdmPublishForm) form;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final String parameter = mapping.getParameter();
		final HttpSession session = request.getSession();

		// Get/reset the selected objects (available only after calling
		// processAndUpdateSelectedPolicyValues)
		GdmExportAction.processAndUpdateSelectedPolicyValues(gdmPublishForm);

		// Get the managed objects from the tree selection and check access
		final List mods = GdmExportAction
				.getManagedObjectDescriptorList(gdmPublishForm.getSelected());
		// An access failure returns at once and skips filling the dropdowns and the form.
		try {
			GdmExportAction.checkAccess(mods);
		} catch (Exception e) {
			WebUtils.addError(errors, e);
			return WebUtils.findForward(request, mapping, errors);
		}

		// An empty selection only adds an error; a non-empty one without the publish parameter
		// just repopulates.
		if (mods.isEmpty()) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
					"common.error.nothingSelected"));
		} else if (PUBLISH_PARAM.equals(parameter)) {
			validateAndPublish(
					GdmExportAction.getManagedObjectSet(mods),
					gdmPublishForm,
					errors,
					session);
		}

		populateDropdowns(gdmPublishForm);
		populateForm(gdmPublishForm, errors);

		return WebUtils.findForward(request, mapping, errors);
	}

	private static final void populateDropdowns(final GdmPublishForm form) {
		// Agent groups
		form.setAgentGroups(AgentGroupListAction.getAgentGroupList());
	}

	private static final void populateForm(final GdmPublishForm form,
			final ActionErrors errors) {
		// Can only publish to database if it is enabled.
		boolean enableDatabaseUi = !form.isDatabaseDisabled();
		
		// When there are errors, useDatabase and name keep the values the form was submitted with.
		if (errors.isEmpty()) {
			final String[] selectedObjects = form.getSelected();
			
			form.setUseDatabase(enableDatabaseUi);
			if (enableDatabaseUi && selectedObjects != null) {
				// Only set the default name if database is enabled in the ui
				// and no errors have occurred yet processing the current selection.
				form.setName(GdmExportAction.getConfigurationName(
					selectedObjects, DEFAULT_FILE_NAME));
			}
		}
	}

	private static final void validateAndPublish(final Set<ManagedObject> objects,
			final GdmPublishForm form, final ActionErrors errors, final HttpSession session) {
		// An empty set adds a publish error, and nothing is packaged or pushed.
		if (objects.isEmpty()) {
			errors.add(ActionErrors.GLOBAL_MESSAGE,
					new ActionMessage("gdmPublish.errorPublish"));
			return;
		}

		// Validate publishing requirements.
		String agentGroupName = form.getAgentGroup();
		GdmManager gdmManager = GdmManager.getInstance();
		String[] agents = gdmManager.getAgentGroup(agentGroupName).getAgents();
		// Guarantees agents[0] exists for packaging below.
		if (agents.length == 0) {
	    	// There must be an agent group to publish to.
			errors.add(ActionErrors.GLOBAL_MESSAGE,
					new ActionMessage("gdmPublish.noAgents"));
			return;
	    }
		
		// One array is reused for packaging, type and name lookup, and the push.
		ManagedObject[] mos = objects.toArray(new ManagedObject[0]);

		if (errors.isEmpty() && form.isUseDatabase()) {
			GdmExportAction.validatePassword(form, errors);
			GdmExportAction.validateDatabase(form, errors);
			if (errors.isEmpty()) {
				final DatabasePolicy dbPolicy = SystemManager.getConfigurationDatabasePolicy();
				// With no database policy, the save is skipped without an error and the push still
				// starts.
				if (dbPolicy != null) {
					try {
						// Packaged once for the first agent, while the record saved below lists
						// every agent in the group.
						byte[] packageBytes = gdmManager.packageObjectsFor(mos, agents[0],
								form.getPassword());
						GdmExportAction.saveToDatabase(
								GdmExportAction.getPolicyType(mos),
								form.getName().trim(), agents, agentGroupName,
								GdmExportAction.getPolicyNames(mos), packageBytes,
								dbPolicy);
					} catch (ManagerException | DatabaseException e) {
						// A recorded error also prevents the push thread from starting.
						WebUtils.addError(errors, e);
					}
				}
			}
		}

		if (errors.isEmpty()) {
			// The lambda captures agents and mos; pushObjectsToAgents receives the thread's error
			// list as l.
			startPublishThread(session, l -> GdmManager.pushObjectsToAgents(agents, mos, l));
		}
	}

	public static final void startPublishThread(final HttpSession session,
			final PublishAction action) {
		// Clear old errors
		session.removeAttribute(PUBLISH_DONE_ATTR);
		session.removeAttribute(PUBLISH_ERROR_ATTR);
		// Captured here because the new thread does not have it; the thread sets it before doing
		// any work.
		final String currentSessionId = AccessManager.getInstance().getCurrentSessionId();

		Thread publishThread = new Thread(() -> {
			AccessManager.getInstance().setCurrentSessionId(currentSessionId);
			WebLogHandler webLogHandler = new WebLogHandler(session, PUBLISH_STATUS_ATTR);
			final List<String> errors = new ArrayList<>();
			LoggingManager loggingManager = LoggingManager.getInstance();
			loggingManager.addHandler(webLogHandler);
			try {
				action.publish(errors);
			} catch (Exception e) {
				// A null message still makes the list non-empty, so the error path is taken and
				// appends "null".
				errors.add(e.getMessage());
			} finally {
				loggingManager.removeHandler(webLogHandler);
			}
			if (errors.isEmpty()) {
				session.setAttribute(PUBLISH_DONE_ATTR, Boolean.TRUE);
			} else {
				// For errors ["a", "b"] the stored value is <em class="inputErrorMessage">a, a
				// newline, b</em>.
				final StringBuilder message = new StringBuilder();
				final Iterator<?> i = errors.iterator();
				message.append("<em class=\"inputErrorMessage\">");
				while (i.hasNext()) {
					message.append((String) i.next());
					if (i.hasNext()) {
						message.append("\n");
					}
				}
				message.append("</em>");
				session.setAttribute(PUBLISH_ERROR_ATTR, message.toString());
			}
			// Removed at once, unlike the import, which waits up to five seconds first.
			session.removeAttribute(PUBLISH_STATUS_ATTR);
		}, Thread.currentThread().getName() + " GDM Publish");
		publishThread.setDaemon(true);
		publishThread.start();
	}
}
