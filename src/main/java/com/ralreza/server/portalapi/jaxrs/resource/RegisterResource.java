package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.auth.LoginCredentials;
import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;

import javax.servlet.http.HttpServletRequest;
import com.ralreza.annotation.ManagedOperation;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Portal API register resource. Supports user registration and authentication per API.
 */
@ManagedOperation
@Path(RegisterResource.PATH)
public final class RegisterResource implements AdminResource {
	/** Resource path; public, as registering needs no login. */
	public static final String PATH = "/users/register";

	/** Current HTTP request. */
	@Context
	private HttpServletRequest httpServletRequest;
	
	/**
	 * Constructor.
	 */
	public RegisterResource() {
		// zero-arg constructor
	}
	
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
		return ResourceBundleWrapper.WEBADMIN.getString("PORTAL_API_REGISTER");
	}
	
	/**
	 * Logs in with the request's username and password and returns a register response,
	 * or an unauthorized status if the login fails.
	 * 
	 * @param request register request
	 * @return a register response
	 */
	@ApiOperation(value = "PORTAL_API_REGISTER", response = Response.class)
	@POST
	@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response register(final RegisterRequest request) {
		final String username = request.getUsername();
		final String password = request.getPassword();
		final LoginCredentials credentials = new LoginCredentials("forum", username, password, "", "");
		final AccessManager accessManager = AccessManager.getInstance();
		AccessUser user = null;
		
		try {
			accessManager.login(credentials, null, ConnectionInterface.PORTAL_API, 
					HttpUtil.getClientIp(httpServletRequest), httpServletRequest.getRemotePort());
			user = credentials.getUser();
		}
		catch (final LoginException ex) {
			// login failed -- respond with unauthorized
		}
		
		final Response.ResponseBuilder builder = (user == null)
				? Response.status(Response.Status.UNAUTHORIZED)
				: Response.accepted(RegisterResponse.create(request));
		
		return builder.build();
	}
}
