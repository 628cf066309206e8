/*
 * Struts action for the page that edits the single default SunAuthPolicy. execute fetches or
 * creates that policy first and then dispatches on the mapping parameter. "save" validates the
 * form, copies it onto the policy and hands it to modifySunAuthPolicy. "test" applies the form the
 * same way, then initializes a fresh SunAuthenticator and reports its error message. Both share
 * applyFormToPolicy, which leaves the policy untouched if any error is present. Every path then
 * refills the form from the policy and loads the dropdowns, and shows a message page instead when
 * no HTTP remote policy exists.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.sun.SunAuthManager;
import com.ralreza.auth.sun.SunAuthPolicy;
import com.ralreza.auth.sun.SunAuthenticator;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SunAuthConfigForm;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public final class SunAuthConfigAction extends Action {
	
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);

        SunAuthConfigForm sunAuthConfigForm = (SunAuthConfigForm)form;

        // The mapping parameter selects the sub-action; any other value, such as a plain show
        // request, skips straight to populating the form.
        String action = mapping.getParameter();
        String forward = "success";

        SunAuthManager sunMgr = SunAuthManager.getInstance();
        
        // Make sure policy is initialized
        SunAuthPolicy policy = sunMgr.getOrCreateDefaultPolicy();
        if("save".equals(action)){
        	save(sunAuthConfigForm, policy, errors);
        	// The status string comes from the manager's adapter name for the policy and is
        	// classified by checkErrors.
        	checkErrors(errors, messages, sunMgr.getAdapterName(policy));
        } 
        else if("test".equals(action)){
        	SunAuthConfigAction.test(sunAuthConfigForm, policy, errors, messages);
        }
        
        // Populate form and dropdowns
        populate(sunAuthConfigForm, policy);
        populateDropdowns(sunAuthConfigForm);
        
        // The check runs after populateDropdowns, so the remote policy list reflects the current
        // CommunicationManager state.
        if(sunAuthConfigForm.getRemotePolicyList().isEmpty()) {
            return WebUtils.message(request, "sunAuthPolicy.title", "showSunAuth.do", null,
                                    "sunAuthPolicy.message.noRemotePolicies", null, mapping);
        }
        
        return WebUtils.findForward(request, mapping, forward, errors);
    }
    /**
     * Shared upper bound for every text field checked by check.
     */
    private static final int MAX_LENGTH = 128;
    
    private static void checkErrors(ActionErrors errors, ActionMessages messages, String status) {
        // There are three outcomes: a status equal to the logging bundle's no-adapter text gives a
        // dedicated error, any other non-empty status is shown as a test error, and an empty
        // status adds a success message.
        if (ResourceBundleWrapper.LOGGING.getString("SUNAUTH_INIT_NO_ADAPTER").equals(status)) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("sunauth.init.no.adapter"));
        } else if (!StringUtils.isEmpty(status)) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("sunAuthPolicy.test.error", status));
        } else {
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("sunauth.init.success"));
        }
    }
    
    /*
     * Actions( save, error check)
     */    
    private static void save( SunAuthConfigForm form, SunAuthPolicy policy, ActionErrors errors) {
        // Validation errors land in the same container as manager failures, and the policy is
        // still passed to modifySunAuthPolicy afterwards.
        applyFormToPolicy(form, policy, errors);
        try {
        	SunAuthManager mgr = SunAuthManager.getInstance();
        	mgr.modifySunAuthPolicy(policy);
        } catch (ManagerException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }
    
    private static void applyFormToPolicy(SunAuthConfigForm form, SunAuthPolicy policy, ActionErrors errors) {
    	
    	String ss = form.getRemotePath();
        long cacheLife = form.getCacheTimeout();

        // Remote Path
        check("remotePath", ss, errors);
        // AmAdmin
        check("username", form.getUsername(), errors);
        // Am Administrator Password
        check("password", form.getPassword(), errors);
        // Realm
        check("realm", form.getRealm(), errors);
        // Admin resource
        check("adminResource", form.getAdminResource(), errors);
        
        // The inclusive range is 1 to 120, so 0 and 121 are both rejected while 1 and 120 pass.
        if (cacheLife < 1 || cacheLife > 120)
            errors.add("cacheTimeout", new ActionMessage("sunAuthPolicy.error.cacheTimeoutOutOfBounds"));
        
        // The container may already hold errors from earlier in the request; any entry, not only
        // those added here, prevents every policy change below.
        if (!errors.isEmpty())
            return;
        
        // Non-superusers cannot change this flag, so the policy keeps its previous superuser
        // setting.
        if (AccessManager.getInstance().isCurrentUserSuperUser())
            policy.setSuperuserpolicy(form.isSuperUserPolicy());
        policy.setRestrictMenus(form.isRestrictMenus());
        // When menus are not restricted, the stored role policy name is cleared to an empty string
        // rather than kept.
        if (policy.isRestrictMenus())
            policy.setRolePolicyReferenceName(form.getRolePolicy());
        else policy.setRolePolicyReferenceName("");
            ss = WebUtils.normalizeUrlPath(ss,false);
        // One trailing slash is dropped after normalizing, for example "/am/" becomes "/am", but a
        // lone "/" is kept.
        if (ss.endsWith("/") && ss.length() > 1)
            ss = ss.substring(0, ss.length() - 1);
        
        policy.setRemotePolicyName(form.getRemotePolicyName());
        policy.setContextRoot(ss);
        policy.setAmAdmin(form.getUsername());
        // populate sends this placeholder when a password is stored, so submitting it back
        // unchanged keeps the existing password.
        if (!"HIDDEN_PASSWORD".equals(form.getPassword()))
                 policy.setAmPassword(form.getPassword());
        
        policy.setRealm(form.getRealm());
        
        policy.setCacheTimeout(cacheLife);
        
        policy.setAdminResource(form.getAdminResource());
        
        policy.setEnabled(form.isEnabled());
    }
    
    /**
     * An empty value gives a required error; a value over 128 characters gives a length error with
     * bounds 0 and 128.
     */
    private static void check(String name, String value, ActionErrors errors) {
        if (StringUtils.isEmpty(value))
            errors.add(name, new ActionMessage("common.error.required"));
        else if (value.length() > MAX_LENGTH)
            errors.add(name,
                new ActionMessage("common.error.length", new Object[] {Integer.valueOf(0), Integer.valueOf(MAX_LENGTH)}));
    }
    

    /**
     * The test builds a throwaway authenticator from the form-updated policy but never calls
     * modifySunAuthPolicy.
     */
    private static void test(SunAuthConfigForm form, SunAuthPolicy policy, ActionErrors errors, ActionMessages messages) {
        applyFormToPolicy(form, policy, errors);
        if (errors.isEmpty()) {
        	SunAuthenticator sunAuth = new SunAuthenticator();
            sunAuth.initialize(policy);
            
            // The authenticator's error message serves as the status, so an empty message counts
            // as a successful initialization.
            checkErrors(errors, messages, sunAuth.getErrorMessage());
            
            // Cached state is cleared only after the error message has been read.
            sunAuth.clearCachedState();
        }
    }    

    
    /* 
     * Form Populate
     */
    private static void populate(SunAuthConfigForm form, SunAuthPolicy policy) {
        // The serialized descriptor identifies the policy object for the page.
        form.setDescriptor(ManagedObjectDescriptor.create(policy).toSerializedString());        
        
        form.setSuperUserPolicy(policy.isSuperuserpolicy());
        form.setRestrictMenus(policy.isRestrictMenus());
        form.setRolePolicy(policy.getRolePolicyReferenceName());

        form.setRemotePolicyName(policy.getRemotePolicyName());
        form.setRemotePath(policy.getContextRoot());
        
        // Administrator user
        form.setUsername(policy.getAmAdmin());
        // Administrator password, shown as a placeholder when set
        if (!StringUtils.isEmpty(policy.getAmPassword()))
            form.setPassword("HIDDEN_PASSWORD");
        else form.setPassword("");
        
        
        form.setRealm(policy.getRealm());
        form.setCacheTimeout(policy.getCacheTimeout());
        form.setAdminResource(policy.getAdminResource());
        form.setEnabled(policy.isEnabled());        
    }
    
    private static void populateDropdowns(SunAuthConfigForm form) {
        // The role policy choices are the same list the SOAP auth policy page uses.
        form.setRolePolicies(SoapAuthPolicyAction.getRolePolicies());
        form.setRemotePolicyList(getRemotePolicies());
    }    
    
    private static List<UiAbstractRemotePolicy> getRemotePolicies() {
        // Only HTTP remote policies are offered, and each is wrapped as a UI object through the
        // factory and cast to the remote-policy UI type.
        AbstractRemotePolicy[] policies = CommunicationManager.getInstance().listPoliciesOfType(HttpRemotePolicy.class); 
        List<UiAbstractRemotePolicy> list = new ArrayList<UiAbstractRemotePolicy>();
        for (AbstractRemotePolicy policy : policies) {
            UiAbstractRemotePolicy p = (UiAbstractRemotePolicy)
                UiManagedObjectFactory.createUiManagedObject(policy);
            list.add(p);
        }
        return list;
    }
}
