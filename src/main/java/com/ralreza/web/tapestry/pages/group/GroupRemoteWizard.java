/*
 * Wizard page that builds a group remote policy. It creates a new policy and keeps it in the
 * session between requests, then goes through a fixed list of steps, skipping some based on the
 * policy's protocol and server affinity. It adds a summary entry for each chosen value. The retry
 * delay entered on the form is held apart from the policy until validateStep passes it through the
 * policy's setter, so a value the policy refuses becomes a form error. The policies step offers
 * existing non-group remote policies that share the group's protocol.
 */
package com.ralreza.web.tapestry.pages.group;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;
import com.ralreza.web.tapestry.components.wizard.step.Protocols;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.tapestry5.SelectModel;

import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;

public class GroupRemoteWizard extends AbstractNetworkPolicyWizard<GroupRemotePolicy>
{
    /**
     * Persisted in the session so the policy under construction survives across the wizard's
     * requests; the accessors, summaries and step checks all read this one object.
     */
    @Property
    @Persist
    private GroupRemotePolicy _groupRemotePolicy;

    @Environmental
    private ValidationTracker _tracker;

    /** The retry delay as entered, set on the policy through its own check. */
    private Integer retryDelay;

    @Override
    public GroupRemotePolicy createManagedObject()
    {
        return new GroupRemotePolicy();
    }

    @Override
    public GroupRemotePolicy getManagedObject()
    {
        return _groupRemotePolicy;
    }

    @Override
    public void setManagedObject( GroupRemotePolicy groupRemotePolicy )
    {
        _groupRemotePolicy = groupRemotePolicy;
    }

    @Override
    public Class<GroupRemotePolicy> getManagedObjectClass()
    {
        return GroupRemotePolicy.class;
    }

    @Override
    public void registerSteps( StepModel<GroupRemotePolicy> stepModel )
    {
        // Steps are registered in this order; the header and cookie steps come after
        // SERVER_AFFINITY, whose chosen value isStepAllowed reads to decide whether to show them.
        stepModel.registerSteps( Step.POLICY_NAME, Step.STRATEGY, Step.PROTOCOLS, Step.HEALTH_CHECK,
                                 Step.RETRY_DELAY, Step.CONNECTION_LIMIT, Step.SERVER_AFFINITY,
                                 Step.SERVER_AFFINITY_HEADER, Step.SERVER_AFFINITY_COOKIE, Step.POLICIES, Step.FINISH );
    }

    @Override
    public void registerSummaries( SummaryModel summaryModel )
    {
        // Each summary reads from _groupRemotePolicy, which must already be set when this runs.
        summaryModel.add( SummaryFactory.createPolicyNameSummary( _groupRemotePolicy ));
        summaryModel.add( SummaryFactory.createStrategySummary( _groupRemotePolicy.getStrategy()));
        summaryModel.add( SummaryFactory.createProtocolSummary( _groupRemotePolicy.getProtocolType()));
        summaryModel.add( SummaryFactory.createHealthCheckSummary( _groupRemotePolicy.getHealthCheckMechanism(),
                                                                   _groupRemotePolicy.getHealthCheckUrl()));
        summaryModel.add( SummaryFactory.createRetryDelaySummary( _groupRemotePolicy.getRetryDelay()));
        summaryModel.add( SummaryFactory.createConnectionLimitSummary( _groupRemotePolicy.isLimitConnections(),
                                                                _groupRemotePolicy.getConnectionLimit()));
        summaryModel.add( SummaryFactory.createServerAffinitySummary( _groupRemotePolicy.getServerAffinity()));
        summaryModel.add( SummaryFactory.createServerAffinityHeaderSummary( _groupRemotePolicy.getServerAffinityHeader()));
        summaryModel.add( SummaryFactory.createServerAffinityCookieSummary( _groupRemotePolicy.getServerAffinityCookieName()));
        summaryModel.add( SummaryFactory.createRemotePoliciesSummary( _groupRemotePolicy.getRemoteDisplayNames()));
    }

    @Override
    public boolean isStepAllowed( Step step, GroupRemotePolicy policy )
    {
        // Read once up front; only the header and cookie cases use it.
        GroupRemotePolicy.ServerAffinity affinity = policy.getServerAffinity();
        switch ( step ) {
            case HEALTH_CHECK:
                // The health check step is shown only for HTTP policies; any other protocol skips
                // it.
                return policy.getProtocolType() == Protocol.HTTP;
            case SERVER_AFFINITY_HEADER:
                return GroupRemotePolicy.ServerAffinity.HEADER == affinity;
            case SERVER_AFFINITY_COOKIE:
                return GroupRemotePolicy.ServerAffinity.COOKIE == affinity;
            case PROTOCOLS:
                // When exactly one protocol is offered, the step is skipped and that protocol is
                // set on the session policy as a side effect, so the HEALTH_CHECK check and the
                // policy list see it; note it writes _groupRemotePolicy, not the policy argument.
                Set<Protocol> protocolChoices = Protocols.getProtocolChoices( false, true );
                if ( protocolChoices.size() == 1 ) {
                    _groupRemotePolicy.setProtocolType( protocolChoices.iterator().next());
                    return false;
                } else {
                    return true;
                }
            default:
                return true;
        }
    }

    public Integer getRetryDelay()
    {
        // Falls back to the policy's stored delay until the user enters one, so the field shows
        // the current value; once entered, the raw entry is shown even if the policy refused it.
        return retryDelay != null ? retryDelay : _groupRemotePolicy.getRetryDelay();
    }

    public void setRetryDelay( Integer retryDelay )
    {
        this.retryDelay = retryDelay;
    }

    /** The retry delay is set through the policy's check; a refused value is shown on the form. */
    @Override
    public void validateStep()
    {
        // Acts only on the retry delay step and only when a value was entered; a null entry leaves
        // the policy's delay unchanged.
        if ( getStep() == Step.RETRY_DELAY && retryDelay != null ) {
            try {
                _groupRemotePolicy.setRetryDelay( retryDelay );
            } catch ( ValidationException e ) {
                // Recorded as a form-level error with no field, and the policy keeps its previous
                // delay.
                _tracker.recordError( e.getMessage());
            }
        }
    }

    /** The remote policies of the group, chosen in the policies step. */
    public Set<String> getPolicyNames()
    {
        // Copied into a LinkedHashSet so the list's order is kept while duplicates collapse into
        // one entry.
        return new LinkedHashSet<>( _groupRemotePolicy.getRemotePolicyNames());
    }

    public void setPolicyNames( Set<String> names )
    {
        // Written back as a list in the set's iteration order.
        _groupRemotePolicy.setRemotePolicyNames( new ArrayList<>( names ));
    }

    /** The remote policies of the group's protocol, other groups left out. */
    public SelectModel getPolicyModel()
    {
        List<AbstractRemotePolicy> policies = new ArrayList<>();
        // Scans every remote policy the communication manager knows; group policies are left out,
        // so no group is offered as a member, and only those with the group's network protocol
        // remain, e.g. a group set to HTTP offers only HTTP remote policies.
        for ( AbstractRemotePolicy policy : CommunicationManager.getInstance().listPoliciesOfType( AbstractRemotePolicy.class )) {
            if ( !( policy instanceof GroupRemotePolicy ) && policy.getNetworkProtocol() == _groupRemotePolicy.getProtocolType()) {
                policies.add( policy );
            }
        }
        return new ManagedObjectSelectModel( policies.toArray( new AbstractRemotePolicy[0] ));
    }
}
