/*
 * Represents one operation of an OpenAPI policy as a node of the process tree. It holds the path,
 * method and summary as given, media-type maps that are copied on every get and set, and the names
 * of its messages.
 */
package com.ralreza.server.openapi;

import com.ralreza.server.process.node.FSOperationNode;

import java.util.HashMap;
import java.util.Map;

/**
 * An operation of an OpenAPI policy: its path and HTTP method, its summary, the media types it
 * consumes and produces, and the messages (request and responses) that belong to it.
 */
public class Operation extends FSOperationNode {
	private String path;
	private String method;
	private String summary;
	/**
	 * Null is kept distinct from an empty map; the getters return null, not an empty copy.
	 */
	private Map<String, Boolean> consumes;
	private Map<String, Boolean> produces;
	/**
	 * Never null: the setter turns null into an empty array, so getMessageReferenceNames can clone
	 * it without a check.
	 */
	private String[] messageReferenceNames = new String[0];

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @return the media types the operation accepts, or null for those of its policy
	 */
	public Map<String, Boolean> getConsumes() {
		// A new HashMap on each call, so a caller editing the result never changes the operation.
		return consumes == null ? null : new HashMap<>(consumes);
	}

	public void setConsumes(Map<String, Boolean> consumes) {
		this.consumes = consumes == null ? null : new HashMap<>(consumes);
	}

	/**
	 * @return the media types the operation returns, or null for those of its policy
	 */
	public Map<String, Boolean> getProduces() {
		return produces == null ? null : new HashMap<>(produces);
	}

	public void setProduces(Map<String, Boolean> produces) {
		this.produces = produces == null ? null : new HashMap<>(produces);
	}

	/**
	 * @return the reference names of the operation's messages
	 */
	public String[] getMessageReferenceNames() {
		return messageReferenceNames.clone();
	}

	public void setMessageReferenceNames(String[] messageReferenceNames) {
		// Stores a copy, so later changes to the caller's array do not reach the operation.
		this.messageReferenceNames = messageReferenceNames == null ? new String[0] : messageReferenceNames.clone();
	}
}
