package com.ralreza.web.actions;

import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.IpAcl;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.IpAclPolicyForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts action that shows, creates and saves IP ACL policies. When the policy being saved is the
 * one guarding web admin access, it restores the previous settings if they would no longer admit
 * the requesting client.
 */
public class IpAclPolicyAction extends Action
{

    /**
     * The audit logger.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Executes the Struts Action. If the action is "new" then the form is populated with a fresh policy. If the action
     * is "create" or "save" then the form information is saved. Otherwise the form is populated with the information
     * for the policy whose name is enclosed in the form.
     * @param mapping The <code>ActionMapping</code> used to select this instance.
     * @param form The optional <code>ActionForm</code> bean for this request (if any).
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are producing.
     * @return The <code>ActionForward</code> instance describing where and how control should be forwarded, or
     * <code>null</code> if the response has already been completed.
     */
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form,
                                 final HttpServletRequest request, final HttpServletResponse response
    )
    {
        final IpAclPolicyForm ipAclForm = (IpAclPolicyForm) form;
        final ActionErrors errors = WebUtils.getOrCreateErrors(request);
        final String action = mapping.getParameter();
        final AclManager aclManager = AclManager.getInstance();

        // The mapping parameter selects the mode. "new" and "create" both start from a fresh
        // policy supplied by the manager, while every other mode needs an existing policy looked
        // up by the form name.
        if ("new".equals(action))
        {
            ipAclForm.setNewPolicy(true);
            populateForm(ipAclForm, aclManager.createIpAclPolicy());
        }
        else if ("create".equals(action))
        {
            save(ipAclForm, aclManager.createIpAclPolicy(), errors, request);
        }
        else
        {
            // For "save" and display, an unknown name leads to a message page, and nothing is
            // saved or populated.
            final IpAclPolicy policy = aclManager.getIpAclPolicy(ipAclForm.getName());

            if (policy == null)
            {
                return WebUtils.message(request, "ipAclList.title", "showIpAclList.do",
                                        "ipAclPolicy.title", "ipAclPolicy.error.missingPolicy",
                                        new Object[] {ipAclForm.getName()}, mapping
                );
            }
            else if ("save".equals(action))
            {
                save(ipAclForm, policy, errors, request);
            }
            else
            {
                ipAclForm.setNewPolicy(false);
                populateForm(ipAclForm, policy);
            }
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populates the <code>IpAclPolicyForm</code> with the information from the <code>IpAclPolicy</code>.
     * @param form The <code>IpAclPolicyForm</code>.
     * @param policy The <code>IpAclPolicy</code>.
     */
    private void populateForm(final IpAclPolicyForm form, final IpAclPolicy policy)
    {
        form.setSystemDefault(policy.isSystemDefault());
        form.setName(policy.getReferenceName());
        // Ranges are shown one per line using the platform separator; save splits the text back
        // into lines with IpAcl.splitLines.
        form.setIpRanges(StringUtils.join(policy.getIpRanges(), System.getProperty("line.separator")));
        form.setIpRangeMeansDeny(policy.getIpRangeMeansDeny());
    }

    /**
     * Populates the <code>IpAclPolicy</code> with the information from the <code>IpAclPolicyForm</code> and then persists
     * this <code>IpAclPolicy</code> in the store.  If the modification is blocking access upon completion then it is
     * reverted.
     * @param form The <code>IpAclPolicyForm</code> that contains the user input.
     * @param policy The <code>IpAclPolicy</code> that is being modified.
     * @param errors The <code>ActionErrors</code> instance for the request.
     * @param request The request whose data needs to be saved.
     */
    private void save(final IpAclPolicyForm form, final IpAclPolicy policy, final ActionErrors errors,
                      final HttpServletRequest request
    )
    {
        // The clone is taken before any setter runs, so it holds the state to restore if the admin
        // access check below fails.
        final IpAclPolicy backup = policy.clone();
        final String ipRanges = form.getIpRanges();
        final String[] ipArray;

        // Blank input passes a null array to setIpRanges rather than an empty one.
        if (StringUtils.isEmpty(ipRanges))
        {
            ipArray = null;
        }
        else
        {
            ipArray = com.ralreza.server.listener.IpAcl.splitLines(ipRanges);
        }

        policy.setIpRangeMeansDeny(form.getIpRangeMeansDeny());

        try
        {
            // Reference and display name both take the form name. A ValidationException is
            // recorded against the "name" field and processing continues, so range errors are
            // reported in the same pass.
            policy.setReferenceName(form.getName());
            policy.setDisplayName(form.getName());
        }
        catch (final ValidationException ve)
        {
            errors.add("name", new ActionMessage("common.error.invalidCharacters", ve.getMessage()));
        }

        try
        {
            policy.setIpRanges(ipArray);
        }
        catch (final ValidationException ve)
        {
            errors.add("ipRanges", new ActionMessage("common.msg", ve.getMessage()));
        }

        final AclManager manager = AclManager.getInstance();

        // The policy is persisted only when both validations passed. Whether it is added or
        // modified follows the form flag set when the page was first shown.
        if (errors.isEmpty())
        {
            try
            {
                if (form.isNewPolicy())
                {
                    manager.addIpAclPolicy(policy);
                }
                else
                {
                    manager.modifyIpAclPolicy(policy);
                }
            }
            catch (final Exception e)
            {
                WebUtils.addError(errors, ActionMessages.GLOBAL_MESSAGE, e);
            }
        }

        // This check runs whether or not persisting succeeded, and it matches the policy by the
        // submitted form name.
        final String warnPolicy = SystemManager.getInstance().getSystemPolicy().getWebAdminIpAclPolicy();

        // Revert the change if the web admin policy would no longer admit the current client.
        if (warnPolicy.equals(form.getName()) && !manager.matchesIpAcl(warnPolicy, HttpUtil.getClientIp(request)))
        {
            // The pre-save clone is written back. A failure while restoring is added as a global
            // error, and the blocking error on ipRanges is reported either way.
            try
            {
                manager.modifyIpAclPolicy(backup);
            }
            catch (final Exception e)
            {
                WebUtils.addError(errors, ActionMessages.GLOBAL_MESSAGE, e);
            }

            errors.add("ipRanges", new ActionMessage("common.error.ipAclBlocks"));
        }
    }
}
