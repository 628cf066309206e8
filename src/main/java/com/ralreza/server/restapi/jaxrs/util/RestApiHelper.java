package com.ralreza.server.restapi.jaxrs.util;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.UserPreferences;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedMachinePolicy;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.restapi.jaxrs.SuccessMessage;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * RestApiHelper is collection of common methods.
 */

/*
Methods in this file:
privilegedAccessResponse()
isExcludedType()
toBytes()
splitCommaList()
fillDisplayNameFromReference()
successEntity()
resolveAgent()
 */
public final class RestApiHelper
{
    private RestApiHelper()
    {
    }

    /**
     * Returns null when access is allowed. Callers must treat null as "no error" and abort only on
     * a non-null response.
     */
    public static final Response privilegedAccessResponse()
    {
        Response errorResponse;
        if (AccessManager.getInstance().isCurrentUserSuperUser())
        {
            errorResponse = null;
        }
        else
        {
            errorResponse = Response.status(Response.Status.FORBIDDEN).
                type(MediaType.TEXT_PLAIN).
                entity(LOGGING.getString("REST_API_PRIVILEGED_ACCESS_REQUIRED")).
                build();
        }
        return errorResponse;
    }

    /**
     * Matching is by exact class, so subclasses of these types are not excluded.
     */
    public static boolean isExcludedType(Class<?> type)
    {
        Set<Class<?>> excludedTypes = new HashSet<>();
        excludedTypes.add(UserPolicy.class);
        excludedTypes.add(TaskListGroup.class);
        excludedTypes.add(LoggingConfiguration.class);

        return excludedTypes.contains(type);
    }

    /**
     * Null in gives null out, not an empty array.
     */
    public static byte[] toBytes(String str)
    {
        if (str != null)
        {
            return StringUtils.getUtf8Bytes(str);
        }
        return null;
    }

    /**
     * @param commaSeparatedList Comma separated list of strings.
     * @return An array of manually trimmed values. (I.e. like <code>str.split(", ")</code>).
     */
    public static String[] splitCommaList(String commaSeparatedList)
    {
        // Null in gives null out. An empty string gives a one-element array holding "".
        if (commaSeparatedList == null)
        {
            return null;
        }

        // Split doesn't do a very good job at handling extra whitespace, so we do it ourselves.
        final List<String> elements = Arrays.asList(commaSeparatedList.split(","));
        final String[] result = new String[elements.size()];
        for (int i = 0; i < result.length; ++i)
        {
            result[i] = elements.get(i).trim();
        }
        return result;
    }

    /**
     * Only ManagedObjects that are not BaseNodes are changed. An existing display name is never
     * overwritten. Other objects are ignored.
     */
    public static void fillDisplayNameFromReference(final Object instance)
    {
        if (instance instanceof ManagedObject)
        {
            final ManagedObject managedObject = (ManagedObject)instance;
            if (StringUtils.isEmpty(managedObject.getDisplayName()) &&
                !StringUtils.isEmpty(managedObject.getReferenceName()) &&
                !(managedObject instanceof BaseNode))
            {
                try
                {
                    managedObject.setDisplayName(managedObject.getReferenceName());
                }
                catch (ValidationException error)
                {
                    // We've already verified that the name is not empty...
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a <code>GenericEntity</code> for the given success message. 
     * Clients should return the output of this method from their service method.
     * @param successMessage Success message.
     * @return <code>GenericEntity</code> instance.
     */
    public static GenericEntity<SuccessMessage> successEntity(final String successMessage)
    {
        SuccessMessage message = new SuccessMessage(successMessage);
        // The entity carries SuccessMessage as its explicit type, and writers are chosen by that
        // type.
        return new GenericEntity<>(message, new GenericType<SuccessMessage>() {}.getType());
    }

    /**
     * Returns null when no agent is given, none is configured as default, and none is required.
     */
    @Nullable
    public static String resolveAgent(final String requestAgent) throws ValidationException
    {
        // If the agent isn't provided, and a default agent is, use that.
        final UserPreferences userPreferences =
            UserPreferencesManager.getInstance().getUserPreferences("UserPreferences");
        final String defaultAgent = userPreferences.getDefaultAgent();
        // An empty request agent counts as absent, so the default applies. A non-empty request
        // agent always wins over the default.
        final String effectiveAgent = StringUtils.isEmpty(requestAgent) ? defaultAgent : requestAgent;

        // Throws when agents are required but neither the request nor the preferences supply one.
        if (userPreferences.isAgentRequired() && StringUtils.isEmpty(effectiveAgent))
        {
            final String errorMessage = LOGGING.getString("REST_API_AGENT_REQUIRED");
            throw new ValidationException(errorMessage);
        }

        // If an agent is given, check it and resolve its reference name.
        final String agent;
        if (!StringUtils.isEmpty(effectiveAgent))
        {
            ManagedObjectUtil.checkExists(ManagedMachinePolicy.class, effectiveAgent);
            // Returns the reference name resolved from the agent that was given, not the given
            // value itself.
            agent = ManagedObjectUtil.resolveReferenceName(ManagedMachinePolicy.class, effectiveAgent);
        }
        else
        {
            agent = null;
        }

        return agent;
    }
}
