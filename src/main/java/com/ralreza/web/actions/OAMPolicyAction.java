/*
 * Handles the OAM policy page, dispatching on the mapping parameter. A save copies form values and
 * uploaded files into the default policy and stores it only when validation found no errors, a
 * delete removes the policy stored under "OAMPolicy", and the three view actions stream one stored
 * file straight to the browser. Every action except the views ends by filling the form from the
 * default policy and the list of SSL initiation policies before forwarding.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.oam.OAMManager;
import com.ralreza.auth.oam.OAMPolicy;
import com.ralreza.auth.oam.OAMPolicy.SecurityMode;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.util.HexCodec;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.OAMPolicyForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.security.am.asdk.AccessClient.CompatibilityMode;
import oracle.security.am.asdk.AccessException;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * Handle the OAM Policy page actions.
 */
public class OAMPolicyAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        OAMPolicyForm pForm = (OAMPolicyForm)form;
        String action = mapping.getParameter();
        // Get the default policy
        OAMManager mgr = OAMManager.getInstance();
        // The same policy object is passed to save and to the file getters, so the view actions
        // stream whatever the default policy holds.
        OAMPolicy policy = mgr.getDefaultPolicy();
        // The view cases write the file bytes into the response and return null, so Struts does no
        // forward; the others, and any unknown parameter, fall through to populate.
        switch( action ) {
            case "save":
                save(pForm, policy, errors, messages);
                break;
            case "delete":
                delete(errors, messages);
                break;
            case "viewConfigFile":
                viewConfigFile(response, errors, policy.getConfigFile(), "ObAccessClient.xml", "text/xml");
                return null;
            case "viewPasswordFile":
                viewConfigFile(response, errors, policy.getPasswordFile(), "password.xml", "text/xml");
                return null;
            case "viewCwalletFile":
                viewConfigFile(response, errors, policy.getSecretKey(), "cwallet.sso", "application/octet-stream");
                return null;
            default:
                break;
        }

        populate(pForm);
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Deleting the stored policy
     */
    private void delete(ActionErrors errors, ActionMessages messages){
        OAMManager oamMgr = OAMManager.getInstance();
        try {
            // Removes the policy by the same name that populate uses to decide whether a stored
            // policy exists.
            oamMgr.removeOAMPolicy("OAMPolicy");
            messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("oamPolicy.deleteSucceeded"));
        } catch (ManagerException | DependencyException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
    }

    /**
     * View any of the stored files (config, passwd file, cwallet.sso)
     */
    private void viewConfigFile(HttpServletResponse resp, ActionErrors errors, byte[] fileData, String fileName, String fileType){
        WebUtils.setContentDisposition(resp, fileName);
        WebUtils.streamToBrowser(fileData, resp, errors, fileType);
    }

    /**
     * Save the form to the OAM Policy
     */
    private void save(OAMPolicyForm pForm, OAMPolicy policy, ActionErrors errors, ActionMessages msgs){
        // Setup the policy from the form values
        applyFormToPolicy(pForm, policy, errors);

        try {
            // Nothing is stored when any error was recorded, and no message is added either, so
            // only the field errors show.
            if( errors.isEmpty() ) {
                // Save the policy
                OAMManager mgr = OAMManager.getInstance();
                mgr.modifyOAMPolicy(policy);
                // Run diagnostics
                String diagnostics = null;
                // Diagnostics run only for an enabled policy, using the manager's client; their
                // text is added as a second message only when non-empty.
                if( policy.isEnabled() ) {
                    // If getDiagnosticInfo throws, the policy has already been stored, yet only
                    // errors and no success message are shown.
                    Map<String, String> info = mgr.getDiagnosticInfo(mgr.getClient());
                    diagnostics = StringUtils.formatDifferences(info, info);
                }
                // Success message
                msgs.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("oamPolicy.saveSucceeded"));
                if( !StringUtils.isEmpty((CharSequence) diagnostics) ){
                    msgs.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", diagnostics));
                }
            }
        } catch (ManagerException | AccessException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            if( e.getCause() != null ) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getCause().getMessage()));
            }
        }
    }

    /**
     * Apply the OAMPolicyForm to the active policy
     */
    private void applyFormToPolicy(OAMPolicyForm pForm, OAMPolicy policy, ActionErrors errors){
        // Each uploaded file follows the same rule: an empty upload with nothing stored adds a
        // required error, a non-empty upload replaces the stored bytes, and an empty upload keeps
        // what is stored, so a file need not be re-sent on every save.
        FormFile oamConfig = pForm.getConfigFile();
        byte[] bytes;
        try {
            bytes = oamConfig.getFileData();
            if( HexCodec.isEmpty(bytes) && HexCodec.isEmpty(policy.getConfigFile())){
                errors.add("configFile", new ActionMessage("common.error.required"));
            }else if( !HexCodec.isEmpty(bytes) ) {
                policy.setConfigFile(bytes);
            }
        } catch (IOException e) {
            // An IOException reading the upload is only printed; no error is added and the stored
            // file stays as it was.
            e.printStackTrace();
        }

        // valueOf throws IllegalArgumentException when the submitted name is not a
        // CompatibilityMode constant.
        CompatibilityMode agentMode = CompatibilityMode.valueOf(pForm.getAgentMode());
        policy.setAgentMode(agentMode);

        // The cwallet file is only read and required in OAM_11G mode; in other modes any stored
        // secret key is left untouched.
        if( agentMode == CompatibilityMode.OAM_11G ){
            // Get the oblix keystore - cwallet.sso if the compatibility is set to OAM11G
            oamConfig = pForm.getCwalletFile();
            try {
                bytes = oamConfig.getFileData();
                if( HexCodec.isEmpty(bytes) && HexCodec.isEmpty(policy.getSecretKey())){
                    errors.add("cwalletFile", new ActionMessage("common.error.required"));
                }else if( !HexCodec.isEmpty(bytes) ) {
                    policy.setSecretKey(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SecurityMode securityMode = SecurityMode.valueOf(pForm.getSecurityMode());
        policy.setSecurityMode(securityMode);

        // A security mode that needs an SSL initiation policy also requires a password file and a
        // non-empty policy reference name.
        if( securityMode.needsSslInitiationPolicy() ) {
            oamConfig = pForm.getPasswordFile();
            try {
                bytes = oamConfig.getFileData();
                if( HexCodec.isEmpty(bytes) && HexCodec.isEmpty(policy.getPasswordFile())){
                    errors.add("passwordFile", new ActionMessage("common.error.required"));
                }else if( !HexCodec.isEmpty(bytes) ) {
                    policy.setPasswordFile(bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String sslRef = pForm.getSslInitiationPolicy();
            if( StringUtils.isEmpty((CharSequence) sslRef) ){
                errors.add("sslInitiationPolicy", new ActionMessage("common.error.required"));
            }else{
                policy.setSslInitiationPolicy(sslRef);
            }
        }

        policy.setAdminResource(pForm.getAdminResource());
        policy.setSuperUserPolicy(pForm.isAdminPolicy());
        policy.setRestrictMenus(pForm.isRestrictMenus());
        // Reads back the flag set just above, so the role policy is only kept when menus are
        // restricted; otherwise the reference name is cleared to an empty string.
        if( policy.isRestrictMenus() ) {
            policy.setRolePolicyReferenceName(pForm.getRolePolicy());
        }else{
            policy.setRolePolicyReferenceName("");
        }
        policy.setEnabled(pForm.isEnabled());
        policy.setEnableDiagnostics(pForm.isEnableDiagnostics());
    }

    /**
     * Read the policy and set the form
     */
    private void populate(OAMPolicyForm pForm){
        OAMManager mgr = OAMManager.getInstance();
        OAMPolicy policy = mgr.getDefaultPolicy();
        // Check if the policy exists
        pForm.setPolicyExists( mgr.getOAMPolicy("OAMPolicy") != null );

        pForm.setEnabled(policy.isEnabled());
        pForm.setEnableDiagnostics(policy.isEnableDiagnostics());
        pForm.setHasConfigFile(!HexCodec.isEmpty(policy.getConfigFile()));
        CompatibilityMode agentMode = policy.getAgentMode();
        pForm.setAgentMode(agentMode.name());
        // The cwallet and password file flags are only set when the current modes use those files;
        // otherwise the form keeps its existing values.
        if( agentMode == CompatibilityMode.OAM_11G ){
            pForm.setHasCwalletFile(!HexCodec.isEmpty(policy.getSecretKey()));
        }
        SecurityMode securityMode = policy.getSecurityMode();
        pForm.setSecurityMode(securityMode.name());
        if( securityMode.needsSslInitiationPolicy() ) {
            pForm.setHasPasswordFile(!HexCodec.isEmpty(policy.getPasswordFile()));
        }
        pForm.setAdminResource(policy.getAdminResource());
        pForm.setAdminPolicy(policy.isSuperUserPolicy());
        pForm.setRestrictMenus(policy.isRestrictMenus());
        pForm.setRolePolicy(policy.getRolePolicyReferenceName());

        // Build up the policy selection control
        SecurityPolicyManager secMgr = SecurityPolicyManager.getInstance();
        SslInitiationPolicy[] policies = secMgr.getSslInitiationPolicies();
        // Dropdown of every SSL initiation policy reference name, sorted by
        // NaturalOrderComparator.NATURAL; the policy's own choice is set separately and is not
        // checked against the list.
        List<String> dropDnPolicies = new ArrayList<>(policies.length);
        for( SslInitiationPolicy sp: policies ) {
            dropDnPolicies.add(sp.getReferenceName());
        }
        dropDnPolicies.sort(NaturalOrderComparator.NATURAL);
        pForm.setSslInitiationPolicy(policy.getSslInitiationPolicy());
        pForm.setSslInitiationPolicyDropdown(dropDnPolicies);
    }

}
