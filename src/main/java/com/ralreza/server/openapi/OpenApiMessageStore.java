/*
 * Adapts the manager's message directory to the ManagedObjectStore interface, fetching the manager
 * singleton on every call. save is an upsert keyed by reference name: an unknown name gets a fresh
 * node id from the namespace manager and is added, and a known name is modified.
 */
package com.ralreza.server.openapi;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.NamespaceManager;

public final class OpenApiMessageStore implements ManagedObjectStore<Message> {

	@Override
	public Message get(String name) {
		OpenApiManager mngr = OpenApiManager.getInstance();
		return mngr.getMessage(name);
	}

	@Override
	public void save(Message message) throws ManagerException {
		OpenApiManager mngr = OpenApiManager.getInstance();
		// A new message always receives the next namespace node id before being added, replacing
		// any id the caller set. An existing one is modified with whatever id it already carries.
		if (mngr.getMessage(message.getReferenceName()) == null) {
			message.setId(NamespaceManager.getInstance().nextNodeId());
			mngr.addMessage(message);
		} else {
			mngr.modifyMessage(message);
		}
	}

	@Override
	public void remove(String name) throws ManagerException, DependencyException {
		OpenApiManager mngr = OpenApiManager.getInstance();
		mngr.removeMessage(name);
	}

	@Override
	public String[] getNames() {
		OpenApiManager mngr = OpenApiManager.getInstance();
		return mngr.getMessageNames();
	}

	@Override
	public Message[] getAll() {
		OpenApiManager mngr = OpenApiManager.getInstance();
		return mngr.getMessages();
	}

}
