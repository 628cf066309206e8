/*
 * Handles the Struts requests for viewing, creating, restoring and saving an IDP rule, choosing
 * the branch from the mapping parameter. Each branch fills the form's dropdowns from the IDP
 * criteria, actions, schedules and group policies. It then either loads the stored rule into the
 * form, or validates the form and writes it back through IdpManager. Failures in every step are
 * added to the request's ActionErrors rather than thrown, and those errors are handed to
 * WebUtils.findForward with the forward name. The form's newIdpRule flag decides whether a rule is
 * created and added, or looked up by reference id and modified.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.IdpRule;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.IdpRuleForm;
import com.ralreza.web.uiobjects.UiGroupPolicy;
import com.ralreza.web.uiobjects.UiIdpAction;
import com.ralreza.web.uiobjects.UiIdpSchedule;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
 * The struts action for idp rules
 */
public class IdpRuleAction extends Action {
    
    /**
     * Criteria that cannot be combined with a group-policy restriction: populateDropdowns marks
     * them as not enforceable by group, and save rejects a rule that restricts to a group policy
     * while using one of them.
     */
    private static final Set<IdpCriterion> NOT_ENFORCEABLE_PER_GROUP = new LinkedHashSet<IdpCriterion>();
    static {
        NOT_ENFORCEABLE_PER_GROUP.add(IdpCriterion.MAX_USER_LOGIN_FAILURES);
        NOT_ENFORCEABLE_PER_GROUP.add(IdpCriterion.MAX_RESPONSE_TIME);
    }

    private static final TypedLogger errorLog = LoggingManager.getInstance().getAuditLogger();
    
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {

        final ActionErrors errors = WebUtils.getOrCreateErrors(request);
        final IdpRuleForm form = (IdpRuleForm)actionForm;
        
        // The forward name is never changed here; the collected errors travel with it to
        // WebUtils.findForward.
        String forward = "success";
        String parameter = mapping.getParameter();
      
        // action takes place before forward
        if ("new".equals(parameter)) {
            // The flag must be set before populateForm, which reads it to generate a fresh display
            // name instead of looking up a stored rule.
            form.setNewIdpRule(true);
            populateForm(form, errors);
 
        } else if ("restore".equals(parameter)) {
            // The reload runs first so that populateForm reads the reloaded rule; a failed reload
            // adds an error, but populateForm still runs.
            restoreIdpRule(form, errors);
            populateForm(form, errors);
            
        } else if ("apply".equals(parameter)) {
            // Only the dropdowns are refilled, so the page redisplays the submitted values; on
            // success save has already set the reference id, so later requests edit the stored
            // rule.
            save(form, errors);
            populateDropdowns(form, errors);
            
        } else if ("save".equals(parameter)) {
            // On success the dropdowns are not rebuilt.
            save(form, errors);
            // stay here on error
            if (! errors.isEmpty()) {
                populateDropdowns(form, errors);
            }       
            
        } else {
            // if no action specified, assume it is the equivalent of "view"
            populateForm(form, errors);
        }

        // find appropriate action forward
        return WebUtils.findForward(request, mapping, forward, errors);
    }
    
    /**
     * Asks IdpManager to reload the rule named by the form's reference id; any failure is logged
     * at finer level and shown as a global message.
     */
    private void restoreIdpRule(IdpRuleForm form, ActionErrors errors) {
        final String referenceName = form.getReferenceId();
        try {
            final IdpManager m = IdpManager.getInstance();
            m.reloadRule(referenceName);
        } catch (Exception e) {
            errorLog.finer(e.getMessage(), e);
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }
    
    /**
     * Builds the four dropdown lists. Each manager lookup has its own try block, so one failing
     * source adds an error but does not stop the others from being filled.
     */
    private void populateDropdowns(IdpRuleForm form, ActionErrors errors) {
        // Create and set the criterion dropdown
        IdpCriterion[] c = IdpCriterion.getAllCriteria();
        List<IdpRuleForm.Criterion> criterion = new ArrayList<IdpRuleForm.Criterion>(c.length);
        for(IdpCriterion sc : c) {
            IdpRuleForm.Criterion tempCriterion = new IdpRuleForm.Criterion();
            tempCriterion.setId(sc.getId());
            tempCriterion.setDescription(sc.getDescription());
            tempCriterion.setValueNeeded(sc.hasValue());
            tempCriterion.setPeriodNeeded(sc.hasPeriod());
            tempCriterion.setMultiplierNeeded(sc.isMultiplied());
            // A criterion is enforceable by group exactly when it is absent from
            // NOT_ENFORCEABLE_PER_GROUP.
            tempCriterion.setEnforceableByGroup(! NOT_ENFORCEABLE_PER_GROUP.contains(sc));
                
            criterion.add(tempCriterion);
        }
        // Criteria are listed by their description text rather than in getAllCriteria order.
        WebUtils.sortByProperty(criterion, IdpRuleForm.Criterion.class, "description", true);
        form.setCriterionDropdown(criterion);

        // Set the idp actions
        final IdpManager manager = IdpManager.getInstance();
        try {
            // The manager's actions are wrapped as UI objects; the empty array only fixes the
            // element type of the returned array.
            final UiIdpAction[] ma = UiManagedObjectFactory.createUiManagedObjects(
                    manager.getIdpActions(), null, null, new UiIdpAction[0]);
            form.setIdpActionDropdown(Arrays.asList(ma));
        } catch(Exception e) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
        
        // Set the idp schedules
        try {
            final UiIdpSchedule[] ma = UiManagedObjectFactory.createUiManagedObjects(
                    manager.getIdpSchedules(), null, null, new UiIdpSchedule[0]);
            form.setIdpScheduleDropdown(Arrays.asList(ma));
        } catch(Exception e) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }

        // Set the group policies
        try {
            final UiGroupPolicy[] ma = UiManagedObjectFactory.createUiManagedObjects(
                    AccessManager.getInstance().getGroupPolicies(), null, null, new UiGroupPolicy[0]);
            // Of the three lists, only group policies are sorted here, using UiGroupPolicy's
            // natural ordering.
            Arrays.sort(ma);
            form.setGroupPolicyDropdown(Arrays.asList(ma));
        } catch(Exception e) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }
        
    /**
     * Refills the dropdowns, then either generates a default name for a new rule or copies every
     * stored field of the existing rule. An exception, for example from the rule lookup, becomes a
     * global message, and fields set before it stay on the form.
     */
    private void populateForm(IdpRuleForm form, ActionErrors errors) {
        try {
            populateDropdowns(form, errors);
            if (form.isNewIdpRule()) {
                form.setDisplayName(ManagedObjectSupport.generateName(IdpRule.class));
            } else {
                String referenceName = form.getReferenceId();
                // Now get the IDPRule according to the reference id passed in
                final IdpManager m = IdpManager.getInstance();
                final IdpRule idpRule = m.getIdpRule(referenceName);
                
                form.setDisplayName(idpRule.getDisplayName());
                form.setSystemDefault(idpRule.isSystemDefault());
                form.setDescription(idpRule.getDescription());
                
                Integer ca = idpRule.getCriterion();
                form.setCriterion(ca);

                // Here we also get the criterion description
                IdpCriterion ci = IdpCriterion.getCriterion(ca);
                // An unknown criterion id yields an empty description instead of a null.
                form.setCriterionDescription( ci == null ? "" : ci.getDescription() );

                // The form holds the value as text; save parses it back into an int.
                form.setValue(String.valueOf(idpRule.getValue()));
                form.setPeriod(idpRule.getPeriod());
                form.setMultiplier(idpRule.getMultiplier());
                form.setIdpSchedule(idpRule.getIdpSchedule());
                form.setIdpAction(idpRule.getIdpAction());
                form.setRestrictToGroupPolicy(idpRule.isRestrictToGroupPolicy());
                form.setGroupPolicy(idpRule.getGroupPolicy());
                form.setEnforceByIp(idpRule.isEnforceByIp());
                form.setEnforceByUser(idpRule.isEnforceByUser());
                form.setAbortMessage(idpRule.getAbortMessage());
            }
        } catch (Exception e) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }
    
    /**
     * Validates the form first, collecting every problem, and writes the rule only if no error is
     * present at the end.
     */
    private void save(IdpRuleForm form, ActionErrors errors) {
        try {
            int ca = form.getCriterion();
            final IdpCriterion ci = IdpCriterion.getCriterion(ca);
            // Stays -1 when the criterion is unknown or takes no value; in those cases it is never
            // copied to the rule.
            int value = -1;
            String referenceName = null;
            String displayName = StringUtils.trimToNull(form.getDisplayName());
            if (ci != null && ci.hasValue()) {
                errorLog.finest("hasValue");
                try {
                    // For example "12" gives 12, "-3" parses but adds the positiveInt error, and
                    // "abc" or an empty string adds the int error; 0 is accepted.
                    value = Integer.parseInt(form.getValue());
                    if (value < 0) {
                        errors.add("value", new ActionMessage("common.error.positiveInt"));
                    }
                } catch (NumberFormatException e) {
                    errors.add("value", new ActionMessage("common.error.int"));
                }
            }
            
            final IdpManager m = IdpManager.getInstance();
            final IdpRule idpRule;
            if (form.isNewIdpRule()) {
                idpRule = new IdpRule();
                // verify name before use
                try {
                    // A failed check only records an error; the reference name is still assigned,
                    // but nothing is stored because the errors check below fails.
                    ManagedObjectUtil.validateDefaultName(displayName);
                } catch(ValidationException e) {
                    WebUtils.addError(errors, "displayName", e);
                }
                referenceName = displayName;
                idpRule.setReferenceName(referenceName);
            } else {
                referenceName = form.getReferenceId();
                idpRule = m.getIdpRule(referenceName);
                // An existing rule's name is revalidated only when it changed; a blank name trims
                // to null, never equals the stored name, and so is always checked.
                if (! idpRule.getDisplayName().equals(displayName)) {
                    try {
                        ManagedObjectUtil.validateDefaultName(displayName);
                    } catch(ValidationException e) {
                        WebUtils.addError(errors, "displayName", e);
                    }
                }
            }
            
            // A null criterion is not in the set, so an unknown criterion never triggers this
            // error.
            if (form.isRestrictToGroupPolicy() && NOT_ENFORCEABLE_PER_GROUP.contains(ci)) {
                errors.add("restrictToGroupPolicy", new ActionMessage("idpRule.error.notEnforceableByGroup"));
            }

            // Because errors is the request's shared collection, any error already in it also
            // blocks the write.
            if (errors.isEmpty()) {
                idpRule.setDisplayName(displayName);
                idpRule.setDescription(form.getDescription());
                idpRule.setCriterion(ca);
                // For an unknown criterion only its id is stored, and value, period and multiplier
                // keep whatever the rule already held.
                if (ci != null) {
                    // some methods only apply for certain criteria
                    if (ci.hasValue()) {
                        idpRule.setValue(value);
                    }
                    if (ci.hasPeriod()) {
                        idpRule.setPeriod(form.getPeriod());
                    }
                    if (ci.isMultiplied()) {
                        idpRule.setMultiplier(form.getMultiplier());
                    }
                }
                idpRule.setIdpSchedule(form.getIdpSchedule());
                idpRule.setIdpAction(form.getIdpAction());
                idpRule.setRestrictToGroupPolicy(form.isRestrictToGroupPolicy());
                idpRule.setGroupPolicy(form.getGroupPolicy());
                idpRule.setEnforceByIp(form.isEnforceByIp());
                idpRule.setEnforceByUser(form.isEnforceByUser());
                idpRule.setAbortMessage(form.getAbortMessage());
                
                // Save
                if (form.isNewIdpRule()) {
                    // Rules created through this page are never system defaults.
                    idpRule.setSystemDefault(false);
                    m.addIdpRule(idpRule);
                } else {
                    m.modifyIdpRule(idpRule);
                }
                // Copying the reference name back lets a following apply or view address the
                // stored rule.
                form.setReferenceId(idpRule.getReferenceName());
            }
        } catch (Exception e) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }
}
