/*
 * Struts action for the SSL policy list page, which shows initiation and termination policies in
 * separate paged tables and can delete or copy the selected ones. The mapping parameter picks
 * delete or copy, and any other value, or none, only lists. Selections arrive as serialized
 * managed object descriptors whose reference names identify policies in the security policy
 * manager. The tables are rebuilt after the operation so the page reflects removed and newly added
 * policies.
 */
package com.ralreza.web.actions;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SslListForm;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiSslInitiationPolicy;
import com.ralreza.web.uiobjects.UiSslTerminationPolicy;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class SslListAction extends Action
{
    @Override
    public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm,
                                 HttpServletRequest request, HttpServletResponse response)
    {
        SslListForm form = (SslListForm) actionForm;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        final String mapping = actionMapping.getParameter();
        // Switching on a null String would throw, so a missing parameter skips straight to
        // listing.
        if (mapping != null)
        {
            switch (mapping)
            {
                case "delete":
                    delete(form, errors);
                    break;
                case "copy":
                    copy(form, errors);
                    break;
                default:
                    break;
            }
        }

        // Runs after delete or copy so both tables show the updated set.
        populateList(form);

        return WebUtils.findForward(request, actionMapping, errors);
    }

    private final void populateList(SslListForm form)
    {
        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();

        SslInitiationPolicy[] initiationPolicies = securityPolicyManager.getSslInitiationPolicies();
        // Each policy array is wrapped as UI objects and passed through the form's pager, with
        // displayName given for both property arguments.
        UiSslInitiationPolicy[] uiInitiationPolicies =
                UiManagedObjectFactory.createUiManagedObjects(initiationPolicies, null, null, new UiSslInitiationPolicy[initiationPolicies.length]);

        form.setSslInitiationPolicyList(form.getUiSslInitiationPolicyPager().apply(Arrays.asList(uiInitiationPolicies), UiSslInitiationPolicy.class, "displayName", "displayName"));

        // Termination policies go through the same wrapping and paging, using the form's separate
        // pager.
        SslTerminationPolicy[] terminationPolicies = securityPolicyManager.getSslTerminationPolicies();
        UiSslTerminationPolicy[] uiTerminationPolicies =
                UiManagedObjectFactory.createUiManagedObjects(terminationPolicies, null, null, new UiSslTerminationPolicy[terminationPolicies.length]);

        form.setSslTerminationPolicyList(form.getUiSslTerminationPolicyPager().apply(Arrays.asList(uiTerminationPolicies), UiSslTerminationPolicy.class, "displayName", "displayName"));
    }

    private final void delete(SslListForm form, ActionErrors errors)
    {
        // Initiation selections are removed first, then termination ones. Each failure becomes a
        // page-level message and the loop moves on to the next id, so one policy that cannot be
        // removed does not stop the rest.
        for (String sslInitiationId : form.getSelectedInitiation())
        {
            try
            {
                ManagedObjectDescriptor descriptor =
                        ManagedObjectDescriptor.fromSerializedString(sslInitiationId);
                String referenceId = descriptor.getManagedObjectReferenceName();
                SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
                securityPolicyManager.removeSslInitiationPolicy(referenceId);
            }
            catch (DependencyException | ManagerException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
        // Termination ids use the same descriptor parsing and the same per-id error handling.
        for (String sslTerminationId : form.getSelectedTermination())
        {
            try
            {
                ManagedObjectDescriptor descriptor = ManagedObjectDescriptor.fromSerializedString(sslTerminationId);
                String referenceId = descriptor.getManagedObjectReferenceName();
                SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
                securityPolicyManager.removeSslTerminationPolicy(referenceId);
            }
            catch (DependencyException | ManagerException e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }

    private void copy(SslListForm form, ActionErrors errors)
    {
        // Copying hands each reference name to the manager's loadAndAdd method; ids with no
        // current policy are skipped without a message.
        final String[] selectedInit = form.getSelectedInitiation();
        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();
        for (String generalSslId : selectedInit)
        {
            try
            {
                ManagedObjectDescriptor descriptor =
                        ManagedObjectDescriptor.fromSerializedString(generalSslId);
                String referenceId = descriptor.getManagedObjectReferenceName();
                if (securityPolicyManager.getSslInitiationPolicy(referenceId) != null)
                {
                    securityPolicyManager.loadAndAddSslInitiationPolicy(referenceId);
                }
            }
            catch (Exception e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }

        final String[] selectedTerm = form.getSelectedTermination();
        // Termination selections follow the same existence check before being added.
        for (String generalSslId : selectedTerm)
        {
            try
            {
                ManagedObjectDescriptor descriptor =
                        ManagedObjectDescriptor.fromSerializedString(generalSslId);
                String referenceId = descriptor.getManagedObjectReferenceName();
                if (securityPolicyManager.getSslTerminationPolicy(referenceId) != null)
                {
                    securityPolicyManager.loadAndAddSslTerminationPolicy(referenceId);
                }
            }
            catch (Exception e)
            {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }
}
