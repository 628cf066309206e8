/*
 * Tapestry wizard page that builds a GroupListenerPolicy: the wizard base class gets a new policy
 * from createManagedObject, then stores and reads it through setManagedObject and
 * getManagedObject. Each step edits the one persisted policy, and the summaries read it back at
 * the end. getPolicyNames and setPolicyNames convert between the form's set of names and the
 * policy's list. getPolicyModel offers as choices the non-group listener policies whose protocol
 * matches the group's, so the protocol step must run before the policies step.
 */
package com.ralreza.web.tapestry.pages.group;

import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.group.GroupListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.tapestry5.SelectModel;

import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;

public class GroupListenerWizard extends AbstractNetworkPolicyWizard<GroupListenerPolicy>
{
    /**
     * Persisted so the same policy instance survives across the separate requests of each step;
     * the summary, policy-name and select-model methods all dereference it.
     */
    @Property
    @Persist
    private GroupListenerPolicy _groupListenerPolicy;

    @Override
    public GroupListenerPolicy createManagedObject()
    {
        return new GroupListenerPolicy();
    }

    @Override
    public GroupListenerPolicy getManagedObject()
    {
        return _groupListenerPolicy;
    }

    @Override
    public void setManagedObject( GroupListenerPolicy dnat )
    {
        _groupListenerPolicy = dnat;
    }

    @Override
    public Class<GroupListenerPolicy> getManagedObjectClass()
    {
        return GroupListenerPolicy.class;
    }

    @Override
    public void registerSteps( StepModel<GroupListenerPolicy> stepModel )
    {
        // Steps run in this order: name, network protocol, listener policies, then finish.
        stepModel.registerSteps( Step.POLICY_NAME, Step.PROTOCOLS, Step.POLICIES, Step.FINISH );
    }

    @Override
    public void registerSummaries( SummaryModel summaryModel )
    {
        summaryModel.add( SummaryFactory.createPolicyNameSummary( _groupListenerPolicy ));
        // This dereferences _groupListenerPolicy, so the persisted policy must be set before
        // summaries are built.
        summaryModel.add( SummaryFactory.createProtocolSummary( _groupListenerPolicy.getNetworkProtocol()));
        summaryModel.add( SummaryFactory.createListenerPoliciesSummary( _groupListenerPolicy.getListenerPolicies()));
    }

    /** The listener policies of the group, chosen in the policies step. */
    public Set<String> getPolicyNames()
    {
        // A LinkedHashSet keeps the list's order but drops repeats, so a list of [a, b, a] is
        // shown as {a, b}.
        return new LinkedHashSet<>( _groupListenerPolicy.getListenerPolicies());
    }

    public void setPolicyNames( Set<String> names )
    {
        // The new list follows the set's iteration order, so the policy's member order is the
        // order the form supplied.
        _groupListenerPolicy.setListenerPolicies( new ArrayList<>( names ));
    }

    /** The listener policies of the group's protocol, other groups left out. */
    public SelectModel getPolicyModel()
    {
        List<AbstractListenerPolicy> policies = new ArrayList<>();
        for ( AbstractListenerPolicy policy : CommunicationManager.getInstance().listPoliciesOfType( AbstractListenerPolicy.class )) {
            // Group policies are never offered, so a group cannot pick another group as a member;
            // a policy is kept only when its protocol is == to the group's.
            if ( !( policy instanceof GroupListenerPolicy ) && policy.getNetworkProtocol() == _groupListenerPolicy.getNetworkProtocol()) {
                policies.add( policy );
            }
        }
        // If no policy matches, the select model is empty and the policies step offers no choices.
        return new ManagedObjectSelectModel( policies.toArray( new AbstractListenerPolicy[0] ));
    }
}
