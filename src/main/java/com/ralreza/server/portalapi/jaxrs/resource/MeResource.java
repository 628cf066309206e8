/*
 * Serves GET /me and returns the current session's user, wrapped as a PortalUser, with status 200.
 * The expand query parameter is accepted but never read. The other three methods give the
 * admin-resource metadata: the users menu, no privileged-only restriction, and a description taken
 * from the resource bundle.
 */
package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

/**
 * Portal API REST resource. Supports Portal-based operations and entities.
 */
@ManagedOperation
@Path(MeResource.PATH)
public final class MeResource implements AdminResource {
	/** Resource path. */
	public static final String PATH = "/me";
	
	@Override
	public MenuId getMenuId() {
		return MenuId.USERS;
	}

	@Override
	public boolean isPrivilegedAccessOnly() {
		return false;
	}
	
	@Override
	public String getDescription() {
		return ResourceBundleWrapper.WEBADMIN.getString("PORTAL_API_ME");
	}

	/**
	 * Returns authenticated user.
	 * 
	 * @param expand an expand parameter
	 * @return the current user
	 */
	@ApiOperation(value = "PORTAL_API_ME_GET", response = Response.class)
	@GET 
	public Response getMe(@ApiParam(value = "PORTAL_API_ME_EXPAND_PARAM") 
			@QueryParam("expand") final String expand) {
		final AccessManager accessManager = AccessManager.getInstance();
		// The user comes from the current session, not from the request, so the response always
		// describes the caller.
		final AccessUser user = accessManager.getCurrentSession().getUser();
		final PortalUser portalUser = PortalUser.create(user);
		// The PortalUser entity is serialized later. At fine level, the response filter also logs
		// it as JSON.
		final ResponseBuilder builder = Response.ok(portalUser);

		return builder.build();
	}
}
