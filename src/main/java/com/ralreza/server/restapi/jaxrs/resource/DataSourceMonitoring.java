/*
 * Serves database statistics under /diagnostics: stats for every data source, per-project-node
 * policy stats for one data source, and per-task stats for one policy within a data source. The
 * two single-source endpoints go through getDataSources, which trims and checks the name, answers
 * 404 when DatabaseManager has no policy for it, and otherwise hands the manager and the trimmed
 * name to a lambda that builds the reply. Every list reply is built by createResponse, which
 * records the list's element class as the entity's generic type. Display text from the query is
 * converted by GatewayPerformance.toDisplay.
 */
package com.ralreza.server.restapi.jaxrs.resource;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.database.DBPeriodicStats;
import com.ralreza.server.database.DataSource;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.Policy;
import com.ralreza.server.database.Task;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.restapi.jaxrs.Display;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.web.menus.MenuId;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;

import org.glassfish.jersey.message.internal.OutboundJaxrsResponse;

@ManagedOperation
@Path("/diagnostics")
public class DataSourceMonitoring implements AdminResource
{
	private static final String DISPLAY = "display";

	@Override
	public MenuId getMenuId()
	{
		return MenuId.DATA_SOURCES_MONITORING;
	}

	@Override
	public boolean isPrivilegedAccessOnly()
	{
		return false;
	}

	@Override
	public String getDescription()
	{
		return ResourceBundleWrapper.WEBADMIN.getString("REST_API_RESOURCE_DATA_SOURCE_MONITORING");
	}

	@ApiOperation(value = "REST_API_RESOURCE_DATA_SOURCE_MONITORING_DESCRIPTION", response = DBPeriodicStats.class)
	@GET
	@Path("/dataSources")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getDataSourcesStats(@ApiParam(
			value = "REST_API_RESOURCE_PERFORMANCE_DISPLAY_PARAM",
			defaultValue = "Last hour")
		@EnumValue(
			value = Display.class,
			displayMethodName = "getDisplayName",
			caseSensitive = false)
		@QueryParam(DISPLAY)
		String display)
	{
		DatabaseManager dm = DatabaseManager.getInstance();

		// Produces one stats entry per name from getDatabasePolicyNames, in that order; this
		// overload of toDisplay is also given the full set of Display values.
		List<?> statsList = Arrays.stream(dm.getDatabasePolicyNames())
				.map(dataSource -> dm.getDataSourceStats(dataSource, GatewayPerformance.toDisplay(display, EnumSet.allOf(Display.class))))
				.collect(Collectors.toList());

		return createResponse(statsList, DataSource.class);
	}
	@Nonnull
	private Response createResponse(List<?> list, Class<?> reference)
	{
		Response response = Response.ok(list).build();
		// Response.ok(list) only records the erased raw List type; the cast to Jersey's own
		// response class exposes the context so the JSON/XML writers can be told the element type.
		// A response not built by Jersey would fail this cast with ClassCastException.
		OutboundJaxrsResponse internal = (OutboundJaxrsResponse)response;
		internal.getContext().setEntityType(createParameterType(reference));
		return response;
	}
	private Type createParameterType(Class<?> type)
	{
		// Builds List<type> by hand; the owner is null because List is a top-level interface.
		return new ParameterizedType()
		{
			@Override
			public Type[] getActualTypeArguments()
			{
				return new Type[]{type};
			}

			@Override
			public Type getOwnerType()
			{
				return null;
			}

			@Override
			public Type getRawType()
			{
				return List.class;
			}
		};
	}

	@ApiOperation(value = "REST_API_RESOURCE_DATA_SOURCE_MONITORING_BY_POLICY_DESCRIPTION", response = DBPeriodicStats.class)
	@GET
	@Path("/dataSources/{dataSource}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getDataSourcesStats(@ApiParam(
			value = "REST_API_RESOURCE_PERFORMANCE_DISPLAY_PARAM",
			defaultValue = "Last hour")
		@EnumValue(
			value = Display.class,
			displayMethodName = "getDisplayName",
			caseSensitive = false)
		@QueryParam(DISPLAY)
		String display,
		@ApiParam(required = true)
		@Required
		@PathParam("dataSource")
		String dataSource)
	{
		return getDataSources(dataSource, (dm, ds) ->
		{
			NamespaceManager nm = NamespaceManager.getInstance();

			Display displayType = GatewayPerformance.toDisplay(display);
			// Asks for stats under each project node's display name, giving one entry per node in
			// the order getAllProjectNodes returns them.
			List<Policy> stats = nm.getAllProjectNodes().stream()
					.map(BaseNode::getDisplayName)
					.map(policyName -> dm.getPolicyStats(ds, policyName, displayType))
					.collect(Collectors.toList());

			// Stats not bound to any project node
			Policy systemPolicyStats = dm.getPolicyStats(ds, null, displayType);
			// A null policy name fetches stats not tied to any node; they are listed, under an
			// empty name, only when at least one request was counted.
			if (systemPolicyStats != null && systemPolicyStats.getRequests() > 0)
			{
				systemPolicyStats.setName("");
				stats.add(systemPolicyStats);
			}

			return createResponse(stats, Policy.class);
		});
	}

	@ApiOperation(value = "REST_API_RESOURCE_DATA_SOURCE_MONITORING_BY_POLICY_DESCRIPTION", response = DBPeriodicStats.class)
	@GET
	@Path("/dataSources/{dataSource}/{policyName}")
	@XmlElement(name = "stats")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getDataSourcesStats(@ApiParam(
			value = "REST_API_RESOURCE_PERFORMANCE_DISPLAY_PARAM",
			defaultValue = "Last hour")
		@EnumValue(
			value = Display.class,
			displayMethodName = "getDisplayName",
			caseSensitive = false)
		@QueryParam(DISPLAY)
		String display,
		@ApiParam(required = true)
		@Required
		@PathParam("dataSource")
		String dataSource,
		@ApiParam(required = true)
		@PathParam("policyName")
		String policyName)
	{
		return getDataSources(dataSource, (dm, ds) ->
		{
			// A blank or missing name becomes null so that checkRequiredParam rejects it with 400;
			// otherwise surrounding spaces are dropped.
			String pn = StringUtils.isBlank(policyName) ? null : policyName.trim();

			checkRequiredParam(pn, "policyName");

			// The match is exact and case-sensitive on the display name, and only the first match
			// is taken. The node is used only to decide between 404 and a reply.
			FSProjectNode policy = (FSProjectNode) NamespaceManager.getInstance().getAllProjectNodes().stream()
					.filter(p -> p.getDisplayName().equals(pn))
					.findFirst()
					.orElse(null);

			if (policy == null)
			{
				return Response.status(Response.Status.NOT_FOUND).build();
			}

			Display displayType = GatewayPerformance.toDisplay(display);
			// Each stats-map entry becomes one Task named from its key, then filled in for the
			// chosen display period.
			List<Task> stats = dm.getStatsMap(ds, pn).entrySet().stream()
					.map(entry ->
					{
						Task task = new Task();
						task.setName(getName(entry.getKey()));
						return entry.getValue().populate(displayType, task);
					})
					.collect(Collectors.toList());

			return createResponse(stats, Task.class);
		});
	}

	private Response getDataSources(String dataSource, BiFunction<DatabaseManager, String, Response> responder)
	{
		DatabaseManager dm = DatabaseManager.getInstance();
		
		// trimToNull turns whitespace-only input into null, which the next check rejects with 400.
		String ds = StringUtils.trimToNull(dataSource);
		checkRequiredParam(ds, "dataSource");

		if (dm.getDatabasePolicy(ds) == null)
		{
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		return responder.apply(dm, ds);
	}

	@Nonnull
	private static String getName(Pair<String, String> value)
	{
		// A null key stands for stats outside any named pair and is shown as "System"; a pair
		// ("a", "b") is shown as "a -> b".
		return value == null ? "System" : value.getFirst() + " -> " + value.getSecond();
	}

	private static void checkRequiredParam(String param, String description)
	{
		// Throws 400 for null or empty values, naming the parameter in the message.
		if (StringUtils.isEmpty((CharSequence) param))
		{
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_EMPTY_PARAM", description), Response.Status.BAD_REQUEST);
		}
	}
}
