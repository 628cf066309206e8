/*
 * Loads an ACL policy by name and, when the mapping parameter is "save", rebuilds its group
 * permissions from the form's exec-access selections before refilling the form. The form lists the
 * policy's assigned groups first, then every other group policy, skipping system groups and
 * external groups whose licensable feature the license lacks. Exec-access names go out escaped,
 * and save replaces each "%" with "." before granting them. Errors gathered in the request's
 * ActionErrors decide whether the policy is stored and which forward is returned.
 */
package com.ralreza.web.actions;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.AbstractExternalGroupPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.Permissions;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.AclForm;
import com.ralreza.web.uiobjects.UiGroupPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Implmentation of the ACL modify/get action.
 */
public class AclAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    AclForm aForm = (AclForm) form;
    ActionErrors errors = WebUtils.getOrCreateErrors(request);
    AccessManager accessManager = AccessManager.getInstance();
    String name = aForm.getName();
    AclPolicy aclPolicy = accessManager.getAclPolicy(name);

    // An unknown name returns the "failure" forward at once, with the form left unpopulated.
    if (aclPolicy == null)
    {
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("aclList.error.aclDoesNotExist", name));
      return WebUtils.findForward(request, mapping, "failure", errors);
    }

    if ("save".equals(mapping.getParameter()))
      save(aForm, aclPolicy, accessManager, errors);
    // This runs after save even when save added errors, so the form shows the policy as changed in
    // memory, not as stored.
    populateForm(aForm, aclPolicy, accessManager);

    return WebUtils.findForward(request, mapping, errors);
  }

  private void populateForm(AclForm aForm, AclPolicy aclPolicy, AccessManager accessManager)
  {
    aForm.setName(aclPolicy.getReferenceName());
    aForm.setLocked(aclPolicy.isLocked());

    List<UiGroupPolicy> groups = new ArrayList<UiGroupPolicy>();
    aForm.setGroups(groups);

    Map<String, Permissions> groupPerms = aclPolicy.getGroupsPermissions();
    // This is the map's key set; the second loop uses it to avoid listing an assigned group twice.
    Set<String> assigned = groupPerms.keySet();
    List<String> execAccess = new ArrayList<String>();
    LicenseManager licMgr = LicenseManagerFactory.getLicenseManagerInstance();

    for (String group : assigned)
    {
      GroupPolicy groupPolicy = accessManager.getGroupPolicy(group);
      
      // A group name that has no policy counts as unlicensed here, so it is dropped from the form.
      if (isUnlicensed(licMgr, groupPolicy))
        continue;
      
      Permissions groupPermission = groupPerms.get(group);

      UiGroupPolicy uiGroupPolicy = (UiGroupPolicy) UiManagedObjectFactory.createUiManagedObject(groupPolicy);

      // A system group is left out of both the group list and the exec-access list.
      if (!uiGroupPolicy.isSystemGroup())
      {
        groups.add(uiGroupPolicy);
        if (groupPermission.isExecAccess())
          execAccess.add(uiGroupPolicy.getEscapedFullName());
      }
    }

    // Unassigned groups are added after the assigned ones, in NaturalOrderComparator.NATURAL
    // order.
    String[] assignable = accessManager.getGroupPolicyNames();
    Arrays.sort(assignable, NaturalOrderComparator.NATURAL);
    for (String group : assignable)
    {
      if (assigned.contains(group))
        continue;
      
      GroupPolicy groupPolicy = accessManager.getGroupPolicy(group);
      if (isUnlicensed(licMgr, groupPolicy))
        continue;

      UiGroupPolicy uiGroupPolicy = (UiGroupPolicy) UiManagedObjectFactory.createUiManagedObject(groupPolicy);

      if (!uiGroupPolicy.isSystemGroup())
        groups.add(uiGroupPolicy);
    }

    aForm.setExecAccess(execAccess.toArray(new String[0]));
  }
  
  /**
   * Returns true for a missing policy, or for an external policy whose feature is set but not
   * supported. Any other case returns false.
   */
  private boolean isUnlicensed(LicenseManager licMgr, GroupPolicy groupPolicy)
  {
    if (groupPolicy == null)
      return true;
    
    if (groupPolicy.isExternal())
    {
      Feature groupFeature = ((AbstractExternalGroupPolicy) groupPolicy).getLicensableFeature();
      if (groupFeature != null && !licMgr.supportsFeature(groupFeature))
        return true;
    }
    return false;
  }

  private void save(AclForm aForm, AclPolicy aclPolicy, AccessManager accessManager, ActionErrors errors)
  {
    String[] execAccess = aForm.getExecAccess();
    // The old permissions are cleared first, so any group absent from the submitted list loses its
    // access.
    aclPolicy.setGroupsPermissions(new LinkedHashMap<String, Permissions>());
    aclPolicy.setLocked(aForm.isLocked());
    
    for (String execGroup : execAccess)
    {
      // The replacement string "\\." yields a literal dot, so "a%b" becomes "a.b".
      execGroup = execGroup.replaceAll("%", "\\.");
      if (!accessManager.isSystemGroupName(execGroup))
      {
        Permissions permissions = new Permissions();
        permissions.setExecAccess(true);
        try
        {
          // A validation failure is recorded for that group and the loop goes on with the rest.
          aclPolicy.updateGroupPermissions(execGroup, permissions);
        }
        catch (ValidationException e)
        {
          WebUtils.addError(errors, e);
        }
      }
    }

    // The policy is stored only when no error exists, counting errors already on the request
    // before this action.
    if (errors.isEmpty())
    {
      try
      {
        accessManager.modifyAclPolicy(aclPolicy);
      }
      catch (ManagerException e)
      {
        WebUtils.addError(errors, e);
      }
    }
  }
}
