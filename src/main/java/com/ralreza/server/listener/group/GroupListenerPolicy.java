/*
 * Defines a listener policy that groups other listener policies by reference name under the
 * protocol string "lg" and builds a GroupListenerPeer to front them. validatePolicies resolves
 * each name through the CommunicationManager and collects every missing name or class mismatch
 * into one exception. The peer receives the name list plus a clone of this policy, and display
 * output substitutes each member's display name where the name resolves. The list is copied on set
 * and on clone, and exposed read-only.
 */
package com.ralreza.server.listener.group;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@TaskLink(url = "/webadmin/group/groupListenerWizard/%s")
@ObjectType(displayKey = "GLPOL_TYPE")
public class GroupListenerPolicy extends AbstractListenerPolicy
{
    static public final String PROTOCOL_STRING = "lg";

    /**
     * Creates a GroupListenerPolicy with no listener policies.
     */
    public GroupListenerPolicy()
    {
        setListenerPolicies(new ArrayList<>());
    }

    @Override
    public String getListenerProtocolString()
    {
        return PROTOCOL_STRING;
    }

    @Override
    public boolean canPairWithRemote(String nameOfRemote)
    {
        return true;
    }

    @Override
    public boolean isUp()
    {
        // Reports up unconditionally, without consulting any member.
        return true;
    }

    @Override
    protected final boolean isSocketUp()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }

    @Override
    public void doValidate(String listeningPort)
    {
    }

    public void validatePolicies() throws MultiFieldValidationException
    {
        // Errors are accumulated instead of thrown at the first problem, so one call reports every
        // faulty entry.
        MultiFieldValidationException multiError = new MultiFieldValidationException();
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        Class<?> type = null;

        for (String s : _listenerPolicies)
        {
            try
            {
                AbstractListenerPolicy p = communicationManager.requirePolicyOfType(s, AbstractListenerPolicy.class);
                // The class of the first policy that resolves becomes the reference; a missing
                // first name leaves type null, so the next one that resolves sets it. With names
                // a, b, c where b is missing and c's class differs from a's, two errors are added:
                // a bad-policy error naming b and a type mismatch for c.
                if (type == null)
                {
                    type = p.getClass();
                }
                else
                {
                    if (!DeepObjects.sameClass(type, p.getClass()))
                    {
                        multiError.addError(ERRCODE_TYPE_MISMATCH, ResourceBundleWrapper.LOGGING.getString("GRPOL_TYPE_MISMATCH"));
                    }
                }
            }
            catch (PolicyNotFoundException e)
            {
                multiError.addError(ERRCODE_BAD_POLICY, ResourceBundleWrapper.LOGGING.getString("GRPOL_BAD_POLICY", s));
            }
        }
        // Throws only when something was recorded; an empty member list passes.
        if (multiError.getErrCount() > 0)
        {
            throw multiError;
        }
    }

    @Override
    public ListenerPeer getPeer()
    {
        // The peer gets a clone, so the policy settings it reports are fixed at this call, while
        // the name list handed over is this object's current field.
        return new GroupListenerPeer(_listenerPolicies, clone());
    }

    /**
     * @return A map of names and values of the parameters. The names are localized for human readability.
     */
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> localePropsMap = super.getDisplayParameterMap();
        CommunicationManager communicationManager = CommunicationManager.getInstance();
        List<String> displayNames = new ArrayList<>();
        for (String s : _listenerPolicies)
        {
            String toListen = s;
            try
            {
                // A name that does not resolve keeps its reference name in the display list.
                toListen = communicationManager.getNetworkPolicy(s).getDisplayName();
            }
            catch (PolicyNotFoundException e)
            {
                // fall back to the policy's reference name
            }
            displayNames.add(toListen);
        }

        // The list renders through toString, for example as [Alpha, Beta].
        localePropsMap.put(ResourceBundleWrapper.LOGGING.getString("GLPOL_LISTENER_POLICIES"), displayNames.toString());
        localePropsMap.put(ResourceBundleWrapper.LOGGING.getString("GLPOL_ENABLED"), LogUtils.yesNo(getEnabled()));
        return localePropsMap;
    }

    @Override
    public GroupListenerPolicy clone()
    {
        GroupListenerPolicy cloned = (GroupListenerPolicy) super.clone();
        if (_listenerPolicies != null)
        {
            // The setter copies, so the clone holds its own ArrayList rather than sharing this
            // one's.
            cloned.setListenerPolicies(_listenerPolicies);
        }
        return cloned;
    }

    @DependsOn(type = AbstractNetworkPolicy.class)
    public List<String> getListenerPolicies()
    {
        // Callers get a read-only view and must go through setListenerPolicies to change members.
        return Collections.unmodifiableList(_listenerPolicies);
    }

    public void setListenerPolicies(List<String> listenerPolicies)
    {
        // Copies the argument, so later changes to the caller's list do not reach this policy; a
        // null argument throws NullPointerException from the ArrayList constructor.
        _listenerPolicies = new ArrayList<>(listenerPolicies);
    }

    public int getProtocol()
    {
        return _protocol;
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        // Maps the stored id back to a Protocol; the field starts at HTTP's id.
        return Protocol.getById(_protocol);
    }

    public void setProtocol(int _protocol)
    {
        this._protocol = _protocol;
    }

    // -- Below, Policy Fields --
    private List<String> _listenerPolicies;
    private int _protocol = Protocol.HTTP.getId();

    // -- Below, Constants --
    public static final int ERRCODE_BAD_POLICY = 701;
    /**
     * Codes passed with each error that validatePolicies adds to its
     * MultiFieldValidationException.
     */
    public static final int ERRCODE_TYPE_MISMATCH = 702;

    public static final String DEFAULT_NAME_PREFIX = "GroupListenerPolicy";
    public static final String LINK_URL = "/webadmin/group/groupListenerWizard/%s";



}
