/*
 * Shows and saves one domain's access policy: which non-system groups may read or write it,
 * whether its menus are restricted, and the role policy used for that restriction. Each request
 * loads the DomainPolicy named on the form. A save request rebuilds the group permissions from the
 * submitted strings, checks the web admin domain for lockout, and stores the policy through
 * AccessManager. The form is then filled again from the same policy object.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.Permissions;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.DomainForm;
import com.ralreza.web.uiobjects.UiGroupPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

public class DomainAction extends Action {
   
	/**
	 * Each access entry is this prefix followed by the group's escaped full name, so save strips
	 * exactly two characters.
	 */
	private static final String WRITE_ACCESS_PREFIX = "w-";
	private static final String READ_ACCESS_PREFIX = "r-";

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public final ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DomainForm df = (DomainForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		ActionForward forward = null;

		AccessManager mgr = AccessManager.getInstance();
		String domainName = df.getName();
		DomainPolicy policy = mgr.getDomainPolicy(domainName);
      // An unknown domain goes straight to the failure forward, and the form is not filled.
      if (policy == null) {
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("domainList.error.domainDoesNotExist", domainName));

			forward = WebUtils.findForward(request, mapping, "failure", errors);
			return forward;
      } else if ("save".equals(mapping.getParameter())) {
			save(request, policy, df, mgr, errors, messages);
		}

		
		// This runs after a save whether or not it succeeded, and it reads the policy object that
		// save changed in memory.
		populateForm(df, policy, mgr);
		populateDropdowns(df, mgr);
      
		return WebUtils.findForward(request, mapping, errors);
	}

	/**
	 * Lists groups already assigned to the domain first, in the map's key order, then the
	 * remaining groups in natural name order. System groups and group names with no policy are
	 * left out. Only assigned groups produce "w-" or "r-" entries.
	 */
	private void populateForm(DomainForm form, DomainPolicy policy, AccessManager mgr) {
		form.setName(policy.getReferenceName());
        form.setRestrictMenus(policy.isRestrictMenus());
        form.setSystemDefault(policy.isSystemDefault());

		form.setRolePolicy(policy.getRolePolicyReferenceName());
		List<UiGroupPolicy> groups = new ArrayList<UiGroupPolicy>();
		form.setGroups(groups);

		Map groupsPermissions = policy.getGroupsPermissions();
		Set keys = groupsPermissions.keySet();
		List<String> rw = new ArrayList<String>();

		for (Iterator it = keys.iterator(); it.hasNext();) {
			String groupName = (String) it.next();
			GroupPolicy gp = mgr.getGroupPolicy(groupName);
			if (gp == null) {
				continue;
			}

			Permissions permissions = (Permissions) groupsPermissions.get(groupName);
			UiGroupPolicy group = (UiGroupPolicy) UiManagedObjectFactory.createUiManagedObject(gp);
			if (!group.isSystemGroup()) {
				groups.add(group);
	         
				if (permissions.isWriteAccess()) {
					rw.add(DomainAction.WRITE_ACCESS_PREFIX + group.getEscapedFullName());
				}
				if (permissions.isReadAccess()) {
					rw.add(DomainAction.READ_ACCESS_PREFIX + group.getEscapedFullName());
				}
			}

		}
		
		//Now go through all groups that are NOT assigned to the domain yet
		String[] allNames = mgr.getGroupPolicyNames();
		Arrays.sort(allNames, NaturalOrderComparator.NATURAL);

		for (String name : allNames) {
			if(keys.contains(name)) {
				continue;
			}
			
			GroupPolicy gp = mgr.getGroupPolicy(name);
			UiGroupPolicy group = (UiGroupPolicy) UiManagedObjectFactory.createUiManagedObject(gp);
			if (!group.isSystemGroup()) {
				groups.add(group);				
			}
		}

		
      // A group with both rights gives two entries, one with each prefix.
      form.setReadWriteAccess(rw.toArray(new String[0]));
   }


	private void populateDropdowns(DomainForm form, AccessManager mgr) {
		form.setRolePolicies(WebUtils.getDropdown(mgr.getRolePolicies()));
	}

	/**
	 * Entries of the read/write access list carry a "w-" or "r-" prefix and use '%' in place of '.'.
	 */
	private void save(HttpServletRequest request, DomainPolicy policy, DomainForm form, AccessManager mgr, ActionErrors errors, ActionMessages messages) {

		// A new empty map replaces all earlier grants, so any group missing from the submitted
		// list loses its access.
		String[] rw = form.getReadWriteAccess();
		String escapedName;
		Permissions permissions;
		Map<String, Permissions> groupPermissions = new LinkedHashMap<String, Permissions>();
		policy.setGroupsPermissions(groupPermissions);
		for (int i = 0; i < rw.length; i++) {
			// The replacement string "\\." puts a literal dot in place of each '%'; for example,
			// "r-a%b" becomes "r-a.b", and the name is "a.b".
			escapedName = rw[i].replaceAll("%", "\\.");
			String name = escapedName.substring(2);
			if (!mgr.isSystemGroupName(name)) {
				// A name already in the map reuses its Permissions object, so a later entry with
				// the other prefix adds that right to the same object.
				if (groupPermissions.containsKey(name)) {
					permissions = (Permissions) groupPermissions.get(name);
				} else {
					permissions = new Permissions();
				}
				
				if (escapedName.startsWith(DomainAction.WRITE_ACCESS_PREFIX)) {
					permissions.setWriteAccess(true);
				} else if (escapedName.startsWith(DomainAction.READ_ACCESS_PREFIX)) {
					permissions.setReadAccess(true);
				}
	         
				// updateGroupPermissions is called only the first time a name is seen in this map,
				// and a ValidationException becomes a form error.
				if (!groupPermissions.containsKey(name)) {
					try {
                  policy.updateGroupPermissions(name, permissions);
					} catch (ValidationException e) {
						WebUtils.addError(errors, e);
					}
				}
			}
		}

		policy.setRestrictMenus(form.isRestrictMenus());
      if (policy.isRestrictMenus()) {
         policy.setRolePolicyReferenceName(form.getRolePolicy());
      } else {
         // When menus are not restricted, the role policy is cleared.
         policy.setRolePolicyReferenceName("");
      }
		String srw = SystemManager.getInstance().getSystemPolicy().getWebAdminDomain();
		// These checks apply only when the edited domain is the system's web admin domain. A
		// lockout is an error that blocks the save, while having no local group only adds a
		// warning.
		if (!StringUtils.isEmpty(srw) && srw.equals(form.getName())) {
			if (SystemAction.isLockedOut(policy)) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.domainLocks"));
			} else if (!SystemAction.hasLocalGroup(policy)) {
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.warning.noLocalGroups"));
			}
		}
      
      // The policy is stored only when no error was recorded, and then the domain list is
      // refreshed.
      if (errors.isEmpty()) {
         try {
            mgr.modifyDomainPolicy(policy);

            WebUtils.updateDomainList(request);
         } catch (ManagerException e) {
            WebUtils.addError(errors, e);
         }
      }
	}

	
 

}
