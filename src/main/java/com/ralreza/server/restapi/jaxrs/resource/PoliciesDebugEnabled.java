/*
 * Lists every project node whose own log settings override the defaults and are enabled at FINE,
 * as name/URL pairs sorted in natural order. getPolicyList walks all project nodes from
 * NamespaceManager and builds a link for each match with getNameForFSProjectNodeUrl. That link is
 * resolved against the request's base URI by getUri, and the set is returned as a
 * PolicyReferenceListModel. Access is limited to privileged callers.
 */
package com.ralreza.server.restapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.policy.PolicyReferenceListModel;
import com.ralreza.server.restapi.jaxrs.model.policy.PolicyReferenceModel;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;
import com.wordnik.swagger.annotations.ApiOperation;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@ManagedOperation
@Path("/configuration/debugEnabled")
public class PoliciesDebugEnabled implements AdminResource {

	@Override
	public MenuId getMenuId() {
		return MenuId.GENERAL_INFO;
	}

	@Override
	public boolean isPrivilegedAccessOnly() {
		return true; // Requires privileged access
	}

	@Override
	public String getDescription() {
		return ResourceBundleWrapper.WEBADMIN.getString(
			  "REST_API_POLICY_HANDLER_GET_POLICY_DEBUG_ENABLED_LIST_OPERATIONS");
	}

	@ApiOperation(value = "REST_API_POLICY_HANDLER_GET_POLICY_DEBUG_ENABLED_LIST_DESCRIPTION",
		  response = PolicyReferenceListModel.class)
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@GET
	public final Response getPolicyList(
		  @Context UriInfo uriInfo) {
		List<FSProjectNode> projectList = NamespaceManager.getInstance().getAllProjectNodes();
		// The TreeSet sorts by display name with the natural comparator; two nodes whose names
		// compare equal count as one, and only the first is kept.
		Set<PolicyReferenceModel> modelSet = new TreeSet<>((o1, o2) -> NaturalOrderComparator.NATURAL.compare(o1.getName(), o2.getName()));
		for (FSProjectNode node : projectList) {
			if (node.isOverrideLogSettings()) {
				PolicyLogConfig logConfig = node.getPolicyLogConfig();
				// Only a level equal to FINE qualifies; FINER or FINEST do not.
				if (logConfig.isEnabled() && logConfig.getLevel().equals(Level.FINE)) {
					URI uri = getUri(uriInfo, getNameForFSProjectNodeUrl(node));
					PolicyReferenceModel model = new PolicyReferenceModel();
					model.setName(node.getDisplayName());
					model.setUrl(uri.toString());
					modelSet.add(model);
				}
			}
		}
		PolicyReferenceListModel model = new PolicyReferenceListModel();
		// The sorted set is copied to an array so the list keeps the name order.
		PolicyReferenceModel[] modelArray = modelSet.toArray(new PolicyReferenceModel[0]);
		List<PolicyReferenceModel> modelList = Arrays.asList(modelArray);
		model.setPolicy(modelList);
		return Response.ok(model).build();
	}

	protected String getNameForFSProjectNodeUrl(FSProjectNode node) {
		StringBuilder sb = new StringBuilder();
		sb.append("policies/");
		Class<? extends FSProjectNode> nodeClass = node.getClass();
		Annotation[] annotations = nodeClass.getAnnotations();
		PolicyAccess annotation = getAnnotation(PolicyAccess.class, annotations);
		if (annotation != null) {
			sb.append(annotation.resourceName()).append("/");
		}
		sb.append(node.getDisplayName());
		return sb.toString();
	}

	/**
	 * Resolves the given path against the base URI of the request
	 * @param uriInfo the request URI information
	 * @param path the path relative to the base URI
	 * @return the resolved URI
	 */
	protected final URI getUri(UriInfo uriInfo, String path) {
		return uriInfo.getBaseUriBuilder().path(path).build();
	}

	/**
	 * Matches annotation types by identity and returns the first match cast to T, or null when
	 * none is present.
	 */
	private static final <T extends Annotation> T getAnnotation(Class<T> annotationClass, Annotation[] annotations) {
		for (Annotation annotation : annotations) {
			if (annotationClass == annotation.annotationType()) {
				return annotationClass.cast(annotation);
			}
		}
		return null;
	}

}
