/*
 * Holds one imported OpenAPI specification as a managed object: the raw document bytes,
 * descriptive fields, media-type maps, the names of the listener, remote and ACL policies it
 * depends on, and the names of its operations. Arrays and maps are copied on every get and set, so
 * a caller never holds the instance stored here. The project node id is not stored; it is looked
 * up in the namespace on each call. clone gives the copy its own array of operation names.
 */
package com.ralreza.server.openapi;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A policy made from an OpenAPI (or Swagger) specification: the specification itself, its title,
 * version and virtual directory, the media types its operations consume and produce by default,
 * the listener, remote and ACL policies it is served with, and its operations.
 */
@ObjectType(displayKey = "OPENAPIPOLICY_TYPE")
public class OpenApiPolicy extends AbstractManagedObject {
	/**
	 * Raw bytes of the imported specification; null until setContents is called with a value.
	 */
	private byte[] contents;
	private String openApiVersion;
	private String title;
	private String version;
	private String virtualDirectory;
	/**
	 * Maps a media type to a flag. Null means not set, and the getter returns null rather than an
	 * empty map, so callers can tell the two apart.
	 */
	private Map<String, Boolean> consumes;
	private Map<String, Boolean> produces;
	private String listenerPolicy;
	private String remotePolicy;
	private String aclPolicy;
	/**
	 * Never null: the setter turns null into an empty array, so the getter and clone can call
	 * clone on it without a check.
	 */
	private String[] operationReferenceNames = new String[0];

	/**
	 * @return the specification as it was imported
	 */
	public byte[] getContents() {
		// Returns a copy, so changing the returned array never alters the stored bytes; null stays
		// null.
		return contents == null ? null : contents.clone();
	}

	public void setContents(byte[] contents) {
		this.contents = contents == null ? null : contents.clone();
	}

	/**
	 * @return the version of the specification format, for example "2.0" or "3.0.1"
	 */
	public String getOpenApiVersion() {
		return openApiVersion;
	}

	public void setOpenApiVersion(String openApiVersion) {
		this.openApiVersion = openApiVersion;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the version of the API
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVirtualDirectory() {
		return virtualDirectory;
	}

	public void setVirtualDirectory(String virtualDirectory) {
		this.virtualDirectory = virtualDirectory;
	}

	public Map<String, Boolean> getConsumes() {
		// A fresh HashMap on each call; edits to it are not written back.
		return consumes == null ? null : new HashMap<>(consumes);
	}

	public void setConsumes(Map<String, Boolean> consumes) {
		this.consumes = consumes == null ? null : new HashMap<>(consumes);
	}

	public Map<String, Boolean> getProduces() {
		return produces == null ? null : new HashMap<>(produces);
	}

	public void setProduces(Map<String, Boolean> produces) {
		this.produces = produces == null ? null : new HashMap<>(produces);
	}

	/**
	 * The DependsOn annotation marks this name as referring to an AbstractListenerPolicy; the
	 * remote and ACL names below are marked the same way for their types.
	 */
	@DependsOn(type = AbstractListenerPolicy.class)
	public String getListenerPolicy() {
		return listenerPolicy;
	}

	public void setListenerPolicy(String listenerPolicy) {
		this.listenerPolicy = listenerPolicy;
	}

	@DependsOn(type = AbstractRemotePolicy.class)
	public String getRemotePolicy() {
		return remotePolicy;
	}

	public void setRemotePolicy(String remotePolicy) {
		this.remotePolicy = remotePolicy;
	}

	@DependsOn(type = AclPolicy.class)
	public String getAclPolicy() {
		return aclPolicy;
	}

	public void setAclPolicy(String aclPolicy) {
		this.aclPolicy = aclPolicy;
	}

	/**
	 * @return the reference names of the policy's operations
	 */
	public String[] getOperationReferenceNames() {
		return operationReferenceNames.clone();
	}

	public void setOperationReferenceNames(String[] operationReferenceNames) {
		this.operationReferenceNames = operationReferenceNames == null ? new String[0] : operationReferenceNames.clone();
	}

	/**
	 * @return the id of the policy's project node, or null when the policy has none yet
	 */
	public String getProjectNodeId() {
		// The node is looked up by reference name through the NamespaceManager singleton on each
		// call, so the result follows the namespace rather than any field of this object.
		Node node = NamespaceManager.getInstance().findProjectNode(getReferenceName(), NodeType.OPENAPI_PROJECT_NODE);
		return node == null ? null : node.getId().toString();
	}

	@Override
	public OpenApiPolicy clone() {
		OpenApiPolicy clone = (OpenApiPolicy) super.clone();
		// Gives the copy its own operation-name array, so setting or changing names on one object
		// leaves the other's list intact.
		clone.operationReferenceNames = operationReferenceNames.clone();
		return clone;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		// Adds title, version, virtual directory, listener and remote policy under localized
		// labels to the parent's map. The ACL policy, media types and contents are not included.
		Map<String, String> map = super.getDisplayParameterMap();
		map.put(ResourceBundleWrapper.LOGGING.getString("OPENAPIPOLICY_KEY_TITLE"), title);
		map.put(ResourceBundleWrapper.LOGGING.getString("OPENAPIPOLICY_KEY_VERSION"), version);
		map.put(ResourceBundleWrapper.LOGGING.getString("OPENAPIPOLICY_KEY_VIRTUAL_DIRECTORY"), virtualDirectory);
		map.put(ResourceBundleWrapper.LOGGING.getString("OPENAPIPOLICY_KEY_LISTENER"), listenerPolicy);
		map.put(ResourceBundleWrapper.LOGGING.getString("OPENAPIPOLICY_KEY_REMOTE"), remotePolicy);
		return map;
	}
}
