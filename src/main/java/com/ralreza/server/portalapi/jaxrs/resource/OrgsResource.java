package com.ralreza.server.portalapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ralreza.server.portalapi.jaxrs.resource.apps.Application;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

/**
 * Portal API REST resource. Supports Portal-based operations and entities.
 */
@ManagedOperation
@Path(OrgsResource.PATH)
public final class OrgsResource implements AdminResource {
	/** Resource path. */
	public static final String PATH = "/orgs";
	
	@Override
	public MenuId getMenuId() {
		return MenuId.GROUPS;
	}

	@Override
	public boolean isPrivilegedAccessOnly() {
		return false;
	}
	
	@Override
	public String getDescription() {
		return ResourceBundleWrapper.WEBADMIN.getString("PORTAL_API_ORGS");
	}

	/**
	 * Returns user's organizations.
	 * 
	 * @param name a name parameter
	 * @return the current user's organizations
	 */
	@ApiOperation(value = "PORTAL_API_ORGS_GET", response = Response.class)
	@GET 
	public Response getOrganizations(@ApiParam(value = "PORTAL_API_ORGS_NAME_PARAM") 
			@QueryParam("name") final String name) {
		final AccessManager accessManager = AccessManager.getInstance();
		final AccessUser user = accessManager.getCurrentSession().getUser();
		final Organization[] orgs = Organization.getUserOrganizations(user);
		final ResponseBuilder builder = Response.ok(orgs);

		return builder.build();
	}
	
	/**
	 * Returns all organizations for background sync. Always empty.
	 * 
	 * @return an empty organization array
	 */
	@ApiOperation(value = "PORTAL_API_ORGS_GET_PUBLIC", response = Response.class)
	@GET
	@Path("/bgsync")
	public Response getAllOrganizations() {
		final Organization[] orgs = new Organization[0];
		final ResponseBuilder builder = Response.ok(orgs);
		
		return builder.build();
	}
	
	/**
	 * Returns an organization's notification count.
	 * 
	 * @param orgId an organization identifier
	 * @return a notifications response
	 */
	@ApiOperation(value = "PORTAL_API_NOTIFICATIONS_COUNT_GET", response = Response.class)
	@Path("/{id}/notifications/count")
	@GET
	public Response getNotificationsCount(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId) {
		final ResponseBuilder builder = (Organization.getOrganization(orgId) == null)
				? Response.status(orgNotFound(orgId))
				: Response.ok(NotificationsCount.getOrganizationNotificationsCount(orgId));
		
		return builder.build();
	}
	
	/**
	 * Returns an organization's notifications. The paging and type parameters are not used.
	 * 
	 * @param orgId an organization identifier
	 * @param first first index
	 * @param max maximum number of results
	 * @param type notification type
	 * @return a notifications response
	 */
	@ApiOperation(value = "PORTAL_API_NOTIFICATIONS_GET", response = Response.class)
	@Path("/{id}/notifications")
	@GET
	public Response getNotifications(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId,
			@ApiParam(value = "PORTAL_API_ORGS_FIRST_PARAM") 
			@QueryParam("first") final int first,
			@ApiParam(value = "PORTAL_API_ORGS_MAX_PARAM") 
			@QueryParam("max") final int max,
			@ApiParam(value = "PORTAL_API_ORGS_TYPE_PARAM") 
			@QueryParam("type") final String type) {
		final ResponseBuilder builder = (Organization.getOrganization(orgId) == null)
				? Response.status(orgNotFound(orgId))
				: Response.ok(Notification.getOrganizationNotifications(orgId));

		return builder.build();
	}
	
	/**
	 * Returns an organization's members for a specific organization.
	 * 
	 * @param orgId an organization ID
	 * @return an organization member array entity
	 */
	@ApiOperation(value = "PORTAL_API_MEMBERS_GET", response = Response.class)
	@Path("/{id}/members")
	@GET
	public Response getMembers(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId) {
		final Organization org = Organization.getOrganization(orgId);
		final List<PortalUser> members = new ArrayList<PortalUser>();
		final ResponseBuilder builder;
		
		if (org == null) {
			builder = Response.status(orgNotFound(orgId));
		}
		else {
			final AccessManager accessManager = AccessManager.getInstance();
			final AccessUser user = accessManager.getCurrentSession().getUser();
			final String[] userAliases;
			
			// user policy -- list the group's members, otherwise only the current user
			if (user instanceof UserPolicy) {
				userAliases = accessManager.getGroupPolicy(orgId).getUserAliases();
			}
			else {
				userAliases = new String[] { user.getUsername() };
			}
			
			Arrays.sort(userAliases);

			for (String alias : userAliases) {
				final PortalUser member = PortalUser.createMember(org, alias);
				
				members.add(member);
			}
			
			builder = Response.ok(members.toArray(new PortalUser[members.size()]));
		}
		
		return builder.build();
	}
	
	/**
	 * Returns a specific organization member's settings. <em>A user can only view his or her own settings.
	 * The only supported detail in this type of response is the notification settings.</em>
	 * 
	 * @param orgId an organization ID
	 * @param memberId a member ID (i.e. alias)
	 * @return an organization member's settings entity
	 */
	@ApiOperation(value = "PORTAL_API_MEMBER_SETTINGS_GET", response = Response.class)
	@Path("/{id}/members/{memberId}/settings")
	@GET
	public Response getMemberSettings(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId,
			@ApiParam(value = "PORTAL_API_MEMBER_ID_PARAM") 
			@PathParam("memberId") final String memberId) {
		final AccessManager accessManager = AccessManager.getInstance();
		final AccessUser user = accessManager.getCurrentSession().getUser();
		final ResponseBuilder builder;
		
		if (Organization.getOrganization(orgId) == null || !user.getUsername().equals(memberId)) {
			// only a user can view his settings (alias)
			builder = Response.status(orgNotFound(orgId));
		}
		else {
			// only empty notification settings are returned
			final NotificationSettings notificationsSettings = new NotificationSettings();
			final Settings settings = new Settings();
			
			settings.setAppNotificationSettings(notificationsSettings);
			
			builder = Response.ok(settings);
		}
		
		return builder.build();
	}
	
	/**
	 * Returns an organization's roles.
	 * 
	 * @param orgId an organization ID
	 * @return a role list entity
	 */
	@ApiOperation(value = "PORTAL_API_ROLES_GET", response = Response.class)
	@Path("/{id}/roles")
	@GET 
	public Response getRoles(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId) {
		final ResponseBuilder builder = (Organization.getOrganization(orgId) == null)
				? Response.status(orgNotFound(orgId))
				: Response.ok(Role.getOrganizationRoles(orgId));
				
		return builder.build();
	}
	
	/**
	 * Returns an organization's role.
	 * 
	 * @param orgId an organization ID
	 * @param roleId a role ID
	 * @return a role entity
	 */
	@ApiOperation(value = "PORTAL_API_ROLE_GET", response = Response.class)
	@Path("/{id}/roles/{roleId}")
	@GET
	public Response getRole(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId,
			@ApiParam(value = "PORTAL_API_ROLE_ID_PARAM") 
			@PathParam("roleId") final String roleId) {
		final ResponseBuilder builder;
		
		if (Organization.getOrganization(orgId) == null) {
			builder = Response.status(orgNotFound(orgId));
		}
		else {
			Role organizationRole = Role.getOrganizationRole(orgId, roleId);
			
			builder = (organizationRole == null) 
					? Response.status(Status.NOT_FOUND)
					: Response.ok(organizationRole);
		}
		
		return builder.build();
	}
	
	/**
	 * Returns an organization's applications.
	 * 
	 * @param orgId an organization ID
	 * @return an application array entity
	 */
	@ApiOperation(value = "PORTAL_API_APPS_GET", response = Response.class)
	@Path("/{id}/apps")
	@GET
	public Response getApplications(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId) {
		if (Organization.getOrganization(orgId) == null) {
			return Response.status(orgNotFound(orgId)).build();
		}
		final Application[] apps = Application.getOrganizationApplications(orgId);
		return (apps == null) ? Response.status(Status.SERVICE_UNAVAILABLE).build() : Response.ok(apps).build();
	}
	
	/**
	 * Creates an application of an organization, with its credentials.
	 * 
	 * @param orgId an organization ID
	 * @param app the application
	 * @return the created application entity
	 */
	@ApiOperation(value = "PORTAL_API_APPS_POST", response = Response.class)
	@Path("/{id}/apps")
	@POST
	@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response createApplication(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId, final Application app) {
		if (Organization.getOrganization(orgId) == null) {
			return Response.status(orgNotFound(orgId)).build();
		}
		return Application.createOrganizationApplication(orgId, app)
				? Response.status(Status.CREATED).entity(app).build() : Response.status(Status.SERVICE_UNAVAILABLE).build();
	}
	
	/**
	 * Returns an organization's application.
	 * 
	 * @param orgId an organization ID
	 * @param appId an application ID
	 * @return an application entity
	 */
	@ApiOperation(value = "PORTAL_API_APP_GET", response = Response.class)
	@Path("/{id}/apps/{appId}")
	@GET
	public Response getApplication(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId,
			@ApiParam(value = "PORTAL_API_APP_ID_PARAM") 
			@PathParam("appId") final String appId) {
		if (Organization.getOrganization(orgId) == null) {
			return Response.status(orgNotFound(orgId)).build();
		}
		final Application app = Application.getOrganizationApplication(orgId, appId);
		return (app == null) ? Response.status(Status.NOT_FOUND).build() : Response.ok(app).build();
	}
	
	/**
	 * Deletes an organization's application and its subscriptions.
	 * 
	 * @param orgId an organization ID
	 * @param appId an application ID
	 * @return no content, or not found
	 */
	@ApiOperation(value = "PORTAL_API_APP_DELETE", response = Response.class)
	@Path("/{id}/apps/{appId}")
	@DELETE
	public Response deleteApplication(@ApiParam(value = "PORTAL_API_ORGS_ID_PARAM") 
			@PathParam("id") final String orgId,
			@ApiParam(value = "PORTAL_API_APP_ID_PARAM") 
			@PathParam("appId") final String appId) {
		if (Organization.getOrganization(orgId) == null || Application.getOrganizationApplication(orgId, appId) == null) {
			return Response.status(Status.NOT_FOUND).build();
		}
		return Application.deleteApplication(appId) ? Response.noContent().build() : Response.status(Status.SERVICE_UNAVAILABLE).build();
	}
	
	/**
	 * Returns a <em>NOT_FOUND</em> or <em>FORBIDDEN</em> status, depending upon
	 * whether or not a group was not found or whether or not a group was found 
	 * but the current user does not have access to it.
	 * 
	 * @param name a group name
	 * @return a status to indicate organization was not found or forbidden
	 */
	public static Status orgNotFound(final String name) {
		final AccessManager accessManager = AccessManager.getInstance();
		return (accessManager.getGroupPolicy(name) == null) ? Status.NOT_FOUND : Status.FORBIDDEN;
	}
}
