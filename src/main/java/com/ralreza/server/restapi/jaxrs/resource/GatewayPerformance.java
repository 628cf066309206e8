/*
 * Exposes three read-only GET endpoints under /diagnostics that return gateway, policy and
 * operation statistics from MonitoringManager for a chosen time window. Each endpoint takes an
 * optional display query parameter and runs it through toDisplay before calling the monitoring
 * layer. toDisplay maps a blank value to the last-hour window and rejects anything outside
 * ALLOWED_DISPLAYS with a 400 response, so no statistics are read for a bad window.
 */
package com.ralreza.server.restapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ValidationException;
import com.ralreza.server.monitoring.Gateway;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.Operation;
import com.ralreza.server.monitoring.Policy;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.restapi.jaxrs.Display;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.util.EnumLookup;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.web.menus.MenuId;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.EnumSet;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ManagedOperation
@Path("/diagnostics")
public class GatewayPerformance implements AdminResource {

	static final EnumSet<Display> ALLOWED_DISPLAYS = EnumSet.of(Display.LAST_MINUTE,
			Display.LAST_FIVE_MINUTES,
			Display.LAST_HOUR,
			Display.LAST_DAY);
	private static final String DISPLAY = "display";

	@Override
	public MenuId getMenuId() {
		return MenuId.PERFORMANCE_MONITOR;
	}

	@Override
	public boolean isPrivilegedAccessOnly() {
		// Returning false lets non-privileged callers read these statistics.
		return false;
	}

	@Override
	public String getDescription() {
		return ResourceBundleWrapper.WEBADMIN.getString("REST_API_RESOURCE_DIAGNOSTICS");
	}

	@ApiOperation(value = "REST_API_RESOURCE_PERFORMANCE_DESCRIPTION",
		  response = Gateway.class)
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/gateways")
	public final List<Gateway> getGateways(
		  @ApiParam(value = "REST_API_RESOURCE_PERFORMANCE_DISPLAY_PARAM",
			    defaultValue = "Last hour")
		  @EnumValue(value = Display.class,
			     displayMethodName = "getDisplayName",
			     caseSensitive = false,
			     legalValues = {"LAST_MINUTE", "LAST_FIVE_MINUTES", "LAST_HOUR", "LAST_DAY"})
		  @QueryParam(DISPLAY) String display)
		  throws ProcessException, ValidationException {
		// The string is converted first, so an invalid window fails with 400 before
		// MonitoringManager is called.
		return MonitoringManager.listGateways(toDisplay(display));
	}

	/**
	 * Package-private shortcut that fixes the allowed set to ALLOWED_DISPLAYS.
	 */
	static Display toDisplay(String displayAsString) {
		return toDisplay(displayAsString, ALLOWED_DISPLAYS);
	}

	/**
	 * Null, empty or blank input yields LAST_HOUR without a lookup. Other text goes to
	 * EnumLookup.findEnumMatching. A null result, or a Display not in allowed, throws
	 * FsRestException with BAD_REQUEST. The message is filled with the display names of LAST_DAY
	 * and LAST_HOUR.
	 */
	public static Display toDisplay(String displayAsString, EnumSet<Display> allowed) {
		Display display = StringUtils.isBlank(displayAsString) ? Display.LAST_HOUR : EnumLookup.findEnumMatching(Display.class, displayAsString, false);
		if (display == null || !allowed.contains(display)) {
			throw new FsRestException(
				  ResourceBundleWrapper.LOGGING.getString(
					    "REST_API_INVALID_DISPLAY_VALUE", new Object[]{Display.LAST_DAY.getDisplayName(),
					    Display.LAST_HOUR.getDisplayName()}),
				  Response.Status.BAD_REQUEST);
		}
		return display;
	}

	@ApiOperation("REST_API_RESOURCE_POLICY_STATS")
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/policies")
	public final List<Policy> getPolicyStats(
		  @ApiParam(value = "REST_API_RESOURCE_PERFORMANCE_DISPLAY_PARAM",
			    defaultValue = "Last hour")
		  @EnumValue(value = Display.class,
			     displayMethodName = "getDisplayName",
			     caseSensitive = false,
			     legalValues = {"LAST_MINUTE", "LAST_FIVE_MINUTES", "LAST_HOUR", "LAST_DAY"})
		  @QueryParam(DISPLAY) String display)
		  throws ProcessException {
		// Only the display string is converted; the other argument is passed to listPolicies as
		// written.
		return MonitoringManager.getInstance().listPolicies(0, toDisplay(display));
	}

	@ApiOperation("REST_API_RESOURCE_OPERATION_STATUS")
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
	@Path("/operations")
	public final List<Operation> getOperationStats(
		  @ApiParam(value = "REST_API_RESOURCE_PERFORMANCE_POLICY_PARAM",
			    defaultValue = "Last hour")
		  @EnumValue(value = Display.class,
			     displayMethodName = "getDisplayName",
			     caseSensitive = false,
			     legalValues = {"LAST_MINUTE", "LAST_FIVE_MINUTES", "LAST_HOUR", "LAST_DAY"})
		  @QueryParam(DISPLAY) String display,
		  @ApiParam(value = "REST_API_RESOURCE_PERFORMANCE_POLICY_PARAM",
			    required = true)
		  @QueryParam("policy") String policy)
		  throws ProcessException {
		// The policy query value is passed through unchanged; this method does not check it.
		return MonitoringManager.getInstance().listOperations(toDisplay(display), 0, policy);
	}
}
