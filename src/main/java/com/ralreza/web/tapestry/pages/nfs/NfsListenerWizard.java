/*
 * Builds an NFS listener policy. The policy is kept in nfsListenerPolicy for the base wizard,
 * which creates, holds, steps through and summarises it. The wizard visits the registered steps in
 * order, and each step edits the same policy. The final page lists one summary for each step
 * except IP_RANGES.
 */
package com.ralreza.web.tapestry.pages.nfs;

import com.ralreza.server.listener.nfs.NfsListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the NFS listener policies (/webadmin/nfs/nfsListenerWizard).
 */
public class NfsListenerWizard extends AbstractNetworkPolicyWizard<NfsListenerPolicy> {

    /**
     * The policy this wizard edits; all steps share it.
     */
    @Property
    private NfsListenerPolicy nfsListenerPolicy;

    @Override
    public NfsListenerPolicy createManagedObject() {
        // A fresh policy with the class's own defaults.
        return new NfsListenerPolicy();
    }

    @Override
    public NfsListenerPolicy getManagedObject() {
        return nfsListenerPolicy;
    }

    @Override
    public void setManagedObject(NfsListenerPolicy policy) {
        nfsListenerPolicy = policy;
    }

    @Override
    public Class<NfsListenerPolicy> getManagedObjectClass() {
        return NfsListenerPolicy.class;
    }

    @Override
    public void registerSteps(StepModel<NfsListenerPolicy> steps) {
        // COMMIT and IP_RANGES sit between authentication and error handling; the base wizard
        // decides whether each is shown.
        steps.registerSteps(Step.POLICY_NAME, Step.APPLIANCE_ADDRESS, Step.PASSWORD_AUTHENTICATION, Step.COMMIT,
                Step.IP_RANGES, Step.ERROR_HANDLING_DETAILS, Step.ACL, Step.FINISH);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createPolicyNameSummary(nfsListenerPolicy));
        // The appliance address summary is given the listener's IP.
        summaries.add(SummaryFactory.createApplianceAddressSummary(nfsListenerPolicy, nfsListenerPolicy.getListenerIp()));
        summaries.add(SummaryFactory.createPasswordAuthenticationSummary(nfsListenerPolicy));
        // The commit summary shows only whether close-on-commit is set.
        summaries.add(SummaryFactory.createCommitSummary(nfsListenerPolicy.isCloseOnCommit()));
        summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(nfsListenerPolicy));
        summaries.add(SummaryFactory.createAclSummary(nfsListenerPolicy));
    }
}
