/*
 * Shows and edits one user policy, named by the "name" request parameter. execute stops with the
 * "failure" forward when no such policy exists, then chooses a branch from the mapping parameter.
 * "save" applies the form to the policy, changes group membership and persists the policy only if
 * no error was recorded. "listDnAliases" pages through certificate subjects from the PKI store,
 * and "chooseDnAlias" shows the name of a picked subject. Any other value loads the form from the
 * policy. populateLists and populateTree rebuild the dropdowns and the group tree that the page
 * needs whenever the form is shown again.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.access.AbstractExternalGroupPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.server.security.pki.FSTrusted;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.FSTrustedX509Certificate;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.web.Pager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.UserForm;
import com.ralreza.web.taglib.TreeNode;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.ResponseUtils;

/**
 * Action to support editing User.
 */
public class UserAction extends Action {
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /**
     * Entry point for the action.
     * 
     * @param mapping the struts mapping object for this action
     * @param form the struts form for this action
     * @param request the http servlet request which is being procesed
     * @param response the http servlet response
     * @return the forward to display
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        UserForm userForm = (UserForm)form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        AccessManager accessManager = AccessManager.getInstance();

        String userName = (String)request.getParameter("name");
        UserPolicy up = accessManager.getUserPolicy(userName);
        String loggedUser = WebUtils.getLoggedUsername();

        String parameter = mapping.getParameter();

        // An unknown user ends the request here, before any form work is done.
        if (up == null) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("userList.error.userDoesNotExist", userName));
            return WebUtils.findForward(request, mapping, "failure", errors);
        }

        // Marks whether the logged-in user is editing their own account; save reads this flag to
        // leave the super-user setting unchanged.
        userForm.setCurrentUser(loggedUser.equals(up.getReferenceName()));

        if ("save".equals(parameter)) {
            // After a save the lists are rebuilt whether it succeeded or not, and the form keeps
            // the values as entered because populateForm is not called.
            save(userForm, up, errors, accessManager, request);
            populateLists(userForm, up, accessManager);
        } else if ("listDnAliases".equals(parameter)) {
            populateDnAliasList(userForm);
        } else if ("chooseDnAlias".equals(parameter)) {
            populateLists(userForm, up, accessManager);
            // The picked entry's subject arrives as base64 text; it is decoded to bytes for the
            // display name and stays in the form as dnEncoded for the next save.
            userForm.setDnAlias( CertificateUtils.getDisplayNameFromBytes(Base64Codec.decode(userForm.getDnEncoded())) );
        } else {
            // Any other parameter value opens the page with values read from the stored policy.
            populateForm(userForm, up, accessManager);
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Initialize form. Action is assumed to be "edit" in this case
     * 
     * @param userForm
     * @param up
     * @param accessManager
     */
    private void populateForm(UserForm userForm, UserPolicy up, AccessManager accessManager) {
        userForm.setName(up.getReferenceName());
        // The password fields start empty, and save treats an empty password as "keep the current
        // one".
        userForm.setPassword(null);
        userForm.setConfirmPassword(null);
        userForm.setStoreCleartextPassword(up.isStoreOriginalPassword());
        userForm.setLocked(up.isLocked());
        userForm.setResetPassword(up.isResetPassword());
        userForm.setSuperUser(up.isSuperUser());
        userForm.setRestrictMenus(up.isRestrictMenus());
        userForm.setRolePolicy(up.getRolePolicyReferenceName());
        userForm.setDnAlias(CertificateUtils.toDnString(up.getDnAlias()));
        if ( up.getDnEncoded() != null ) {
            // The encoded DN goes to the form as base64 text, which save decodes back to bytes.
            userForm.setDnEncoded( Base64Codec.encodeChunked( up.getDnEncoded(), 0 ) );
        }
        userForm.setEmail(up.getEmail());
        userForm.setSigningKey(up.getSigningKey());
        userForm.setDnPager( new Pager<>() );

        userForm.setSshPublicKey(up.getSshPublicKey());

        boolean passwordExpires = up.isPasswordExpires();
        userForm.setPasswordExpires(passwordExpires);
        if (passwordExpires) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            long expirationDate = up.getExpirationDate();
            // A stored value of 0 shows as an empty field; any other value is formatted with the
            // same "yyyy/MM/dd HH:mm" pattern that save parses, so seconds are dropped.
            userForm.setExpirationDate(expirationDate != 0 ? dateFormat.format(Long.valueOf(expirationDate)) : "");
        }
        populateLists(userForm, up, accessManager);
    }

    /**
     * Fill in the dropdowns and the group tree of the form.
     * 
     * @param userForm
     * @param up
     * @param accessManager
     */
    private void populateLists(UserForm userForm, UserPolicy up, AccessManager accessManager) {
        // The key-pair names from the PKI manager are extended with those from GlobalVariables and
        // sorted with the natural-order comparator before they become the signing-key dropdown.
        List<String> signingKeys = PKIManager.getInstance().findFSTrustedNames(FSTrustedKeyPair.class, null, 0);
        GlobalVariables.addTrustedKeyPairNames( signingKeys );
        Collections.sort( signingKeys, NaturalOrderComparator.NATURAL );
        String none = UserPolicy.NONE;
        WebUtils.addOptionIfInvalid(signingKeys, userForm.getSigningKey(), none);

        userForm.setSigningKeysDropdown(signingKeys);
        
        userForm.setRolePolicies( WebUtils.getDropdown(AccessManager.getInstance().getRolePolicies()) );

        userForm.setSshKeyDropdown(AuthSshKeysAction.getSshPublicKeyDropdown());

        populateTree(userForm, up, accessManager);
    }

    /**
     * Populate the list of all USER groups and check the membership of them for current user.
     * 
     * @param userForm
     *            the form to modify
     * @param up
     *            current user policy
     * @param accessManager
     */
    private void populateTree(UserForm userForm, UserPolicy up, AccessManager accessManager) {
        // The user's current group names become the form's selection, which marks their
        // memberships among the tree nodes built below.
        String[] pm = accessManager.getGroupNamesForUser(up);
        userForm.setSelected(pm);

        GroupPolicy[] gps = accessManager.getGroupPolicies();
        List<TreeNode> tree = new ArrayList<TreeNode>(gps.length);
        for (GroupPolicy gp : gps) {
            // Groups that are AbstractExternalGroupPolicy instances never appear in the tree.
            if (gp instanceof AbstractExternalGroupPolicy) continue;
            TreeNode node = buildTree(gp);
            tree.add(node);
        }
        // Sorting on contents compares the anchor markup, whose prefix is the same for every
        // group, so the order is set by the URL-encoded group name.
        WebUtils.sortByProperty(tree, TreeNode.class, "contents", true);
        userForm.setList(tree);
    }

    /**
     * Build a node of the tree for the given group.
     * 
     * @param group
     */
    private TreeNode buildTree(GroupPolicy group) {
        String name = group.getReferenceName();
        String path = group.getReferenceName();
        String getUrl = "showGroup.do?fullName=";
        // The name is filtered for HTML in the link text, so a group named "R&D" shows as
        // "R&amp;D" while its href carries the URL-encoded name.
        String contents = "<a href=\"" + getUrl + UrlEncoder.encodeUtf8(path) + "\">" + ResponseUtils.filter(name) + "</a>";
        return new TreeNode(contents, new LinkedList(), false, "selected", path, true);
    }

    /**
     * Update the user policy instance with the parameters of the current form.
     * 
     * @param userForm
     *            the active form
     * @param errors
     *            the errors tracking object
     * @param accessManager
     *            the access manager
     * @param request
     *            the servlet request
     */
    private void save(UserForm userForm, UserPolicy target, ActionErrors errors, AccessManager accessManager, HttpServletRequest request) {
        // Changes are applied to this freshly fetched policy; target is read only for its earlier
        // store-original-password setting.
        UserPolicy up = accessManager.getUserPolicy(target.getReferenceName());

        // Modify the password
        String password = userForm.getPassword();
        String confirmPassword = userForm.getConfirmPassword();
        // A mismatch records an error and skips setPassword; an empty password leaves the stored
        // one as it is.
        if (!StringUtils.isEmpty(password)) {
            if (!password.equals(confirmPassword)) {
                errors.add("confirmPassword", new ActionMessage("user.error.confirmPasswordWrong"));
            } else {
                try {
                    up.setPassword(userForm.getPassword());
                } catch (ValidationException ve) {
                    errors.add("password", new ActionMessage("common.msg", ve.getMessage()));
                }
            }
        }

        // Set the value of the locked/reset/passwordExpires checkboxes
        up.setLocked(userForm.isLocked());
        up.setResetPassword(userForm.isResetPassword());
        boolean pe = userForm.isPasswordExpires();
        up.setPasswordExpires(pe);
        if (pe) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            try {
                // A null or unparseable date ends in the catch as an invalid date. A past date is
                // still set, but its error stops the policy from being persisted.
                Date date = dateFormat.parse(userForm.getExpirationDate());
                if (date.before(new Date())) {
                    errors.add("expirationDate", new ActionMessage("user.error.pastDate"));
                }
                up.setExpirationDate(date.getTime());
            } catch (Exception e) {
                errors.add("expirationDate", new ActionMessage("user.error.invalidDate"));
            }
        }
        // Cleartext storage can be switched on for a policy that lacked it only in the same save
        // as a new password; otherwise an error is added and the flag keeps its old value.
        if (userForm.isStoreCleartextPassword() && !target.isStoreOriginalPassword() && StringUtils.isEmpty(password)) {
            errors.add("storeCleartextPassword", new ActionMessage("user.error.cannotStoreCleartextPassword"));
        } else {
            up.setStoreOriginalPassword(userForm.isStoreCleartextPassword());
        }

        // set restrict menus and rolepolicy if restrict menus
        up.setRestrictMenus(userForm.isRestrictMenus());
        // A role policy is kept only while menus are restricted; turning restriction off clears it
        // to "".
        if (up.isRestrictMenus()) {
            up.setRolePolicyReferenceName(userForm.getRolePolicy());
        } else {
            up.setRolePolicyReferenceName("");
        }

        try {
            String dnCanonical = userForm.getDnAlias();
            String dnEncoded = userForm.getDnEncoded();
            // When an encoded DN is present, it replaces the typed alias with the RFC 2253 form of
            // the decoded bytes.
            if ( !StringUtils.isBlank(dnEncoded) ) {
                dnCanonical = CertificateUtils.rfc2253FromBytes( Base64Codec.decode( dnEncoded ) );
            }
            up.setDnAlias(dnCanonical);
            up.setDnEncoded( Base64Codec.decode( userForm.getDnEncoded() ) );
        } catch (ValidationException ve) {
            errors.add("dnAlias", new ActionMessage("common.msg", ve.getMessage()));
        }

        try {
            // When users edit their own account, the super-user value from the form is ignored.
            if (!userForm.isCurrentUser()) {
                up.setSuperUser(userForm.isSuperUser());
            }
        } catch (ValidationException ve) {
            errors.add("superUser", new ActionMessage("common.msg", ve.getMessage()));
        }

        try {
            up.setEmail(userForm.getEmail());
        } catch (ValidationException ve) {
            errors.add("email", new ActionMessage("common.msg", ve.getMessage()));
        }

        up.setSigningKey(userForm.getSigningKey());

        up.setSshPublicKey(userForm.getSshPublicKey());

        List<String> selected;
        String[] sa = userForm.getSelected();
        if (sa == null || sa.length == 0) {
            selected = new ArrayList<String>();
        } else {
            // The selection is copied into an ArrayList because the list from Arrays.asList has a
            // fixed size and the remove call below would fail on it.
            selected = new ArrayList<String>(Arrays.asList(userForm.getSelected()));
        }

        //      remove user from unwanted groups
        for (String name : accessManager.getGroupNamesForUser(up)) {
            // Groups that the user already belongs to and that are still selected are dropped from
            // the list, so the add loop handles only new groups; groups that are no longer
            // selected lose the user.
            if (selected.contains(name)) {
                selected.remove(name);
                continue;
            }
            try {
                GroupPolicy group = accessManager.getGroupPolicy(name);
                group.removeUser(up.getReferenceName());
                // Each group change is persisted at once, separately from the user policy, so
                // membership changes remain even if a later error blocks the policy save.
                accessManager.modifyGroupPolicy(group);
            } catch (ValidationException ve) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", ve.getMessage()));
            } catch (ManagerException me) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", me.getMessage()));
            }
        }

        //      add it to current group(s)
        for (Iterator<String> i = selected.iterator(); i.hasNext();) {
            String name = i.next();
            try {
                GroupPolicy group = accessManager.getGroupPolicy(name);
                group.addUser(up);
                accessManager.modifyGroupPolicy(group);
            } catch (ValidationException ve) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", ve.getMessage()));
            } catch (ManagerException me) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", me.getMessage()));
            }
        }

        // The policy is persisted only when no error has been recorded, whether it came from this
        // save or was already on the request.
        if (errors.isEmpty()) {
            try {
                if (logger.isFinerEnabled()) logger.finer("modifying user policy " + userForm.getName());
                accessManager.modifyUserPolicy(up);
                WebUtils.updateDomainList(request);
            } catch (ManagerException me) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", me.getMessage()));
            }
        }
    }

    /**
     * Builds one alias row for each trusted PKI entry that yields an X.509 certificate:
     * certificate entries use their own certificate, key pairs use the first element of their
     * chain, and other entries are left out. Each row holds the entry name, the subject DN and the
     * base64-encoded subject. The form's pager is then applied to the full list, with
     * "certificate" as the property argument.
     */
    private void populateDnAliasList(UserForm userForm) {
        final PKIManager pkiManager = PKIManager.getInstance();
        final List<String> names = pkiManager.findFSTrustedNames(null, null, 0);
        final List<UserForm.DnAlias> values = new ArrayList<UserForm.DnAlias>(names.size());
        for ( final String name : names ) {
            final FSTrusted trusted = pkiManager.getFSTrusted(name);
            X509Certificate userCert = null;
            if ( trusted instanceof FSTrustedX509Certificate ) {
                userCert = ((FSTrustedX509Certificate)trusted).getX509Certificate();
            } else if ( trusted instanceof FSTrustedKeyPair ) {
                final Certificate[] chain = ((FSTrustedKeyPair)trusted).getCertificateChain();
                if (chain != null && chain[0] instanceof X509Certificate) {
                    userCert = (X509Certificate) chain[0];
                }
            }
            // Entries without a usable certificate are left out, so the list can be shorter than
            // the number of names.
            if ( userCert != null ) {
                final String dn = CertificateUtils.getSubjectDn(userCert);
                final String dnEnc = Base64Codec.encodeChunked( CertificateUtils.getSubjectEncoded(userCert), 0);
                values.add( new UserForm.DnAlias(name, dn, dnEnc) );
            }
        }

        // Apply the pager to the full list of values.
        userForm.setDnAliases( userForm.getDnPager().apply(values, UserForm.DnAlias.class, "certificate", "certificate"));
    }
}
