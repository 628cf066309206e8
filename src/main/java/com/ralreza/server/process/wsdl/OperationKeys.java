/*
 * Static helpers shared by the WSDL import. Operations are matched by the local name of their
 * input message, which both the key and the signature use. Policy names are checked against the
 * projects known to the NamespaceManager singleton before an import creates or upgrades anything.
 * The other helpers turn WSDL extension values into settings: whether a policy is required, a
 * remote service URL and a fault template name.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.ValidationException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.wsdl.BindingOperation;
import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.wsp.WSPolicy;
import javax.wsdl.extensions.wsp.WSPolicyReference;

/**
 * Helpers of the WSDL import: the keys that identify operations (an operation is keyed by its
 * name and the local name of its input message, "getOrder(GetOrder)"), the checks of policy names
 * before an import, and small settings derived from WSDL extensions.
 */
public final class OperationKeys
{
    private OperationKeys()
    {
    }

    /**
     * @return the local name of the operation's input message, or "" when it has none
     */
    public static String signatureOf(Operation operation)
    {
        // Any missing link in the chain from operation to input message to its QName gives "", so
        // an operation with no input still gets a key, e.g. "notify()" rather than a
        // NullPointerException.
        String signature = "";
        if (operation != null && operation.getInput() != null && operation.getInput().getMessage() != null
            && operation.getInput().getMessage().getQName() != null)
        {
            signature = operation.getInput().getMessage().getQName().getLocalPart();
        }
        return signature;
    }

    /**
     * @return the signature of the port type operation the binding operation binds
     */
    public static String signatureOf(BindingOperation operation)
    {
        return signatureOf(operation.getOperation());
    }

    /**
     * @return the key an existing operation node is found under among those of the same name
     */
    public static String operationKey(BindingOperation operation)
    {
        // Only the signature is used, so two operations sharing a name are told apart by their
        // input message alone, e.g. "GetOrder" versus "GetOrderById".
        return signatureOf(operation);
    }

    /**
     * @return the input, output and fault messages of the operation, in that order
     */
    public static List<Message> messagesOf(Operation operation)
    {
        List<Message> messages = new ArrayList<>();
        if (operation.getInput() != null && operation.getInput().getMessage() != null)
        {
            messages.add(operation.getInput().getMessage());
        }
        if (operation.getOutput() != null && operation.getOutput().getMessage() != null)
        {
            messages.add(operation.getOutput().getMessage());
        }
        // Faults come last, in the iteration order of the map the WSDL library returns, and a
        // fault without a message is skipped.
        Map<?, ?> faults = operation.getFaults();
        if (faults != null)
        {
            for (Object fault : faults.values())
            {
                Message message = ((Fault) fault).getMessage();
                if (message != null)
                {
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    /**
     * Checks the name of a WSDL policy: it must not be empty, and no other project may have it. On
     * an upgrade the project being upgraded (the given id) may keep its name.
     *
     * @param name the policy name
     * @param upgrade true if an existing policy is upgraded
     * @param id the id of the policy being upgraded, or null
     * @throws ValidationException if the name cannot be used
     */
    public static void validateName(String name, boolean upgrade, Integer id) throws ValidationException
    {
        if (StringUtils.isEmpty(name))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("WI_EMPTY_POLICY_NAME"));
        }
        FSProjectNode existing = NamespaceManager.getInstance().findProjectByName(name);
        // A name held by no project always passes. A held name passes only on an upgrade, and then
        // only when no id is given or the id is that project's id, e.g. upgrade with id 7 against
        // project 7 passes, against project 9 fails.
        if (existing != null && !(upgrade && (id == null || Objects.equals(id, existing.getId()))))
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("WI_POLICY_NAME_IN_USE", name));
        }
    }

    /**
     * Checks the name of a policy that an import is about to create, or to upgrade when upgrade is set.
     */
    public static void validateImport(String name, boolean upgrade) throws ValidationException
    {
        validateName(name, upgrade, null);
    }

    /**
     * Checks the name of an aggregate that an import creates or, when updating, replaces.
     */
    public static void validateImport(String name, boolean update, Integer aggregateId) throws ValidationException
    {
        validateName(name, update, aggregateId);
    }

    /**
     * Checks the policy name before an aggregate tree is built for it.
     */
    public static void prepare(String policyName, boolean upgrade) throws ValidationException
    {
        validateName(policyName, upgrade, null);
    }

    /**
     * @return true if the policy element is marked wsdl:required="true"
     */
    public static boolean isRequiredPolicy(WSPolicy policy)
    {
        return isRequired(policy);
    }

    /**
     * @return true if the policy reference element is marked wsdl:required="true"
     */
    public static boolean isRequiredPolicy(WSPolicyReference reference)
    {
        return isRequired(reference);
    }

    private static boolean isRequired(ExtensibilityElement element)
    {
        // getRequired returns a Boolean, so an attribute that is absent (null) counts as not
        // required.
        return Boolean.TRUE.equals(element.getRequired());
    }

    /**
     * Builds the address of a service from the endpoint extension of a port: the host, then the
     * prefix and the path as path segments.
     *
     * @return the URL, or null when no host is known
     */
    public static String buildRemoteUrl(String host, String path, String prefix)
    {
        if (StringUtils.isBlank(host))
        {
            return null;
        }
        StringBuilder url = new StringBuilder();
        if (!host.contains("://"))
        {
            url.append("http://");
        }
        url.append(host);
        appendSegment(url, prefix);
        appendSegment(url, path);
        return url.toString();
    }

    private static void appendSegment(StringBuilder url, String segment)
    {
        if (!StringUtils.isBlank(segment))
        {
            // A slash is added only when the URL does not end with one and the segment does not
            // start with one; a blank segment adds nothing.
            if (url.charAt(url.length() - 1) != '/' && !segment.startsWith("/"))
            {
                url.append('/');
            }
            url.append(segment);
        }
    }

    /**
     * Sets the fault template of a virtual directory to match its SOAP version. An upgrade keeps a
     * template the directory already has.
     */
    public static void applyFaultTemplate(FSVirtualDirectoryNode directory, String templateName, boolean isUpgrade)
    {
        // A new import always sets the template; an upgrade sets it only when the directory has
        // none, so a template chosen earlier survives.
        if (!isUpgrade || StringUtils.isEmpty(directory.getErrorTemplateName()))
        {
            directory.setErrorTemplateName(templateName);
        }
    }
}
