/*
 * Binds a WS-Trust web-service definition to an STS task pipeline. The WSDL and schema getters
 * forward to the WsTrustVersion given to the constructor. configureOperation builds a task list
 * holding one Sts task configured from an StsPolicy and attaches it to the named task list group.
 * createTaskList registers the new list first, and addStsTask then creates the task, registers it
 * and appends its name to that list, so the list must exist before the task is added.
 */
package com.ralreza.server.process.webservice.sts;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.Sts;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.webservice.WebServiceDefinition;
import com.ralreza.server.process.wsdl.WsdlOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StsWebService implements WebServiceDefinition<StsPolicy> {
	public static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Each instance keeps its own version. The WSDL and schema getters return the version given to
	 * this instance's constructor.
	 */
	private final StsPolicy.WsTrustVersion version;

	public StsWebService(StsPolicy.WsTrustVersion version) {
		this.version = version;
	}

	@Override
	public final String getWsdlFileName() {
		return version.getWsdlFileName();
	}

	@Override
	public final byte[] getWsdlBytes() {
		return version.getWsdlBytes();
	}

	@Override
	public final Map<String, byte[]> getSchemaBytesMap() {
		return version.getSchemaBytesMap();
	}

	@Override
	public final void configureOperation(String taskListGroupReferenceName, WsdlOperation operation, StsPolicy policy) {
		try {
			TaskListManager taskListManager = TaskListManager.getInstance();
			TaskListGroup taskListGroup = taskListManager.getTaskListGroup(taskListGroupReferenceName);

			// If given operation is not supported by Sts task
			if (!policy.getWsTrustVersion().getRstOperation().equals(operation)) {
				throw new IllegalStateException("Do not know how to implement web-service operation: " + operation);
			}
			// The task list is created hidden; the group is then set to process all, given a
			// pseudo group built from the new list names, and saved back through the manager.
			String[] taskListReferenceNames = createTaskList(taskListGroupReferenceName, policy, true);
			taskListGroup.setProcessAll(true);
			taskListGroup.setPseudoTaskListGroup(TaskListGroup.convertToPseudoTaskListGroup(taskListReferenceNames));
			taskListManager.modifyTaskListGroup(taskListGroup);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Returns an array with a single reference name, that of the new list. The lock on the manager
	 * covers creating and registering the list, so callers that lock the same manager cannot
	 * interleave between those two steps; the Sts task is added after the lock is released.
	 */
	public static final String[] createTaskList(String groupReferenceName, StsPolicy taskPolicy, boolean hidden) throws ManagerException {
		TaskListManager manager = TaskListManager.getInstance();

		List<String> rtn = new ArrayList<String>();
		TaskList taskList;
		synchronized (manager) {
			taskList = manager.createTaskList(groupReferenceName);
			taskList.setHidden(hidden);
			manager.addTaskList(taskList);
		}
		rtn.add(taskList.getReferenceName());
		addStsTask(taskList.getReferenceName(), taskPolicy, hidden);
		return rtn.toArray(new String[rtn.size()]);
	}

	/**
	 * Looks the list up by reference name, so the list must already be registered with the
	 * manager; a ValidationException from naming surfaces as ManagerException.
	 */
	private static final void addStsTask(String taskListReferenceName, StsPolicy taskPolicy, boolean hidden) throws ManagerException {
		TaskListManager manager = TaskListManager.getInstance();
		TaskList taskList = manager.getTaskList(taskListReferenceName);

		// Create Sts task
		Sts sts = new Sts();
		try {
			sts.setDisplayName(sts.getTaskName());
			// The candidate name is the list name, a hyphen and the display name: a list L1 and
			// display name X give "L1-X", which uniqueTaskName may change if that name is taken.
			sts.setReferenceName(manager.uniqueTaskName(taskListReferenceName + "-" + sts.getDisplayName()));
		} catch (ValidationException e) {
			throw new ManagerException(e.getMessage(), e);
		}

		// Populate new sts task based on predefined policy
		sts.setAppliesToUriSet(taskPolicy.getAppliesToUriSet());
		sts.setEnableAppliesTo(taskPolicy.isEnableAppliesTo());
		sts.setLifetimeMillis(taskPolicy.getLifetimeMillis());
		sts.setEnableLifetime(taskPolicy.isEnableLifetime());
		sts.setRequestTypeSet(taskPolicy.getRequestTypeSet());
		sts.setTokenTypeSet(taskPolicy.getTokenTypeSet());
		sts.setSaml11TokenConfig(taskPolicy.getSaml11TokenConfig());
		sts.setSaml20TokenConfig(taskPolicy.getSaml20TokenConfig());
		sts.setSignaturePolicy(taskPolicy.getSignaturePolicy());
		sts.setSignKeyInfo(taskPolicy.isSignKeyInfo());
		sts.setVerify(taskPolicy.isVerify());
		sts.setVerificationPolicy(taskPolicy.getVerificationPolicy());
		sts.setEncrypt(taskPolicy.isEncrypt());
		sts.setEncryptionPolicy(taskPolicy.getEncryptionPolicy());
		sts.setRequestProcess(taskPolicy.getRequestProcess());
		sts.setResponseProcess(taskPolicy.getResponseProcess());
		sts.setEncodedRequestProcess(taskPolicy.getEncodedRequestProcess());
		sts.setEncodedResponseProcess(taskPolicy.getEncodedResponseProcess());
		sts.setRequestProcessType(taskPolicy.getRequestProcessType());
		sts.setResponseProcessType(taskPolicy.getResponseProcessType());
		sts.setEncodedRequestProcessType(taskPolicy.getEncodedRequestProcessType());
		sts.setEncodedResponseProcessType(taskPolicy.getEncodedResponseProcessType());
		sts.setLocalUrl(taskPolicy.getLocalUrl());
		sts.setSentry7Compatible(taskPolicy.isSentry7Compatible());
		// These settings do not come from the policy: the owning list, enabled, onError set to 0,
		// and the same hidden flag the list was given.
		sts.setTaskListReferenceName(taskList.getReferenceName());
		sts.setEnabled(true);
		sts.setOnError(0);
		sts.setHidden(hidden);
		// The task is registered before its name is added to the list and the list is saved, so
		// the saved list names only a task the manager already holds.
		manager.addTask(sts);

		taskList.addTaskReferenceName(sts.getReferenceName());
		manager.modifyTaskList(taskList);
	}
}
