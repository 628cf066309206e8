/*
 * Shows and edits the user membership of one access-control group, chosen by the request parameter
 * "fullName". The mapping parameter picks the command. "add" adds the users selected from the
 * outsider list, "remove" drops the users selected from the member list, and any other value only
 * fills in the group's names. Each command works on the group policy from the AccessManager
 * singleton and stores it with modifyGroupPolicy. After every command the member and outsider
 * lists are built again from a new lookup. Problems are collected in the request's ActionErrors
 * and sent along with the forward.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.GroupForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Administration action for groups.
 *
 */
public class GroupAction extends Action {
   /* (non-Javadoc)
    * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form,
   		HttpServletRequest request, 	HttpServletResponse response) throws Exception {
   	GroupForm groupForm = (GroupForm) form;
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      AccessManager mgr = AccessManager.getInstance();
      String groupFullName = request.getParameter("fullName");
      // If no group policy matches "fullName", the request ends here with a groupDoesNotExist
      // message and the "failure" forward, so add, remove and populateLists never get a null
      // group.
      GroupPolicy group = mgr.getGroupPolicy(groupFullName);
   	String cmd;
      if (group == null) {
         errors.add(ActionErrors.GLOBAL_MESSAGE,
         	new ActionMessage("groupList.error.groupDoesNotExist", groupFullName));
         return WebUtils.findForward(request, mapping, "failure", errors);
      }
      cmd = mapping.getParameter();
      if ("add".equals(cmd))
         add(groupForm, group, mgr, errors, request);
      else if ("remove".equals(cmd))
         remove(groupForm, group, mgr, errors, request);
      else // Default
         populateForm(groupForm, group);

      // The group is looked up again instead of reusing group, so the lists are built from the
      // policy as it was stored by add or remove.
      populateLists(groupForm, mgr.getGroupPolicy(groupFullName), mgr);
      // Forward
      return WebUtils.findForward(request, mapping, errors);
   }
   /**
    * Populates form.
    */
   private void populateForm(GroupForm form, GroupPolicy group) {
      // The short name and the full name both take the reference name.
      form.setName(group.getReferenceName());
      form.setFullName(group.getReferenceName());
   }
   /**
    * Populates lists.
    */
   private void populateLists(GroupForm form, GroupPolicy group, AccessManager mgr) {
      List groupUsers = Arrays.asList(group.getUserAliases());
      // Member names are also kept in a sorted set, so the outsider pass below can skip members
      // with a set lookup.
      Set groupUserNames = new TreeSet();
      List usersList = new ArrayList(groupUsers.size());
      // Include all the group users
      AccessUser currentUser = mgr.getCurrentSession().getUser();
      for (Iterator it = groupUsers.iterator(); it.hasNext();) {
        String userName = (String) it.next();
        groupUserNames.add(userName);
        String description = null;
        // The third argument is true only on the row of the current user, when that user is not a
        // superuser and getActiveGroup(1) equals this form's full name. For example, a non-super
        // user "ann" whose active group is this group gets true on her own row and false on every
        // other row. Outsider rows always get true.
        GroupForm.User user = 
        	new GroupForm.User(userName, description, 
            !currentUser.isSuperUser() && userName.equals(currentUser.getUsername()) && 
            form.getFullName().equals(currentUser.getActiveGroup(1)));
        usersList.add(user);
      }
      // Each list goes to its own pager, which orders and pages it by "name".
      form.setGroupUsersList(form.getSelectedPager().apply(
      	usersList, GroupForm.User.class, "name", "name"));
      // Include the outsiders.
      List allUserPolicies = Arrays.asList(mgr.getUserPolicies());
      usersList = new ArrayList(allUserPolicies.size());
      for (Iterator it = allUserPolicies.iterator(); it.hasNext();) {
        UserPolicy user = (UserPolicy) it.next();
        String userName = user.getReferenceName();
        // A user is listed as an outsider only if not already a member and if
        // WebUtils.validAssociation accepts pairing that user with this group.
        if (groupUserNames.contains(userName) || !WebUtils.validAssociation(group, user))
          continue;
        GroupForm.User u = 
        	new GroupForm.User(userName, null, true);
          usersList.add(u);
      }
      form.setRemainingUsersList(form.getRemainingPager().apply(
      	usersList, GroupForm.User.class, "name", "name"));
   }
   /**
    * Adds user to group.
    */
   private void add(GroupForm form, GroupPolicy group, AccessManager mgr, 
      ActionErrors errors, HttpServletRequest request) {
      // Lookup the instance.
      GroupPolicy existingGroup = mgr.getGroupPolicy(group.getReferenceName());

      // Get the selected users.
      String users[] = form.getSelectedRemaining();
      // A null or empty selection adds a selectUserToAdd message and stores nothing.
      if (users != null && users.length != 0) {
         existingGroup.getUsers().addAll(Arrays.asList(form.getSelectedRemaining()));
         try {
            // A ManagerException becomes a common.msg error, and updateDomainList is then skipped
            // because it follows the call that failed.
            mgr.modifyGroupPolicy(existingGroup);
            WebUtils.updateDomainList(request);
         } catch (ManagerException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, 
            	new ActionMessage("common.msg", e.getMessage()));
         }
      } else
      	errors.add(ActionErrors.GLOBAL_MESSAGE, 
      		new ActionMessage("group.error.selectUserToAdd"));
   }
   /**
    * Removes user from group.
    */
   private void remove(GroupForm form, GroupPolicy group, AccessManager mgr, 
   	ActionErrors errors, HttpServletRequest request) {
      // Lookup the instance.
      GroupPolicy existingGroup = mgr.getGroupPolicy(group.getReferenceName());
      // Get the selected users.
      String users[] = form.getSelectedInGroup();
      if (users != null && users.length != 0) {
        for (int i = 0; i < users.length; i++) {
          try {
            // A ValidationException for one user is reported, and the loop goes on, so the other
            // selected users are still removed.
            existingGroup.removeUser(users[i]);
          } catch (ValidationException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, 
            	new ActionMessage("common.msg", e.getMessage()));
          }
        }
      } else {
         errors.add(ActionErrors.GLOBAL_MESSAGE, 
           new ActionMessage("group.error.selectUserToRemove"));
         // Returning here means modifyGroupPolicy is not called when nothing was selected.
         return;
      }
      try {
         // The group is stored once, after all removals, even when some of them failed validation.
         mgr.modifyGroupPolicy(existingGroup);
         WebUtils.updateDomainList(request);
      } catch (ManagerException e) {
         errors.add(ActionErrors.GLOBAL_MESSAGE, 
           new ActionMessage("common.msg", e.getMessage()));
      }
   }
}
