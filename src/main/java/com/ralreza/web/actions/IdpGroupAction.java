/*
 * Handles the page for one IDP group: creating it, editing its name, description and request and
 * response rules, resetting it, and showing it. The mapping parameter chooses the command. The
 * group is found through the reference id kept in the form, and save and create write that id back
 * after storing. Every path that shows the page calls populateLists, either on its own or through
 * populateForm, except "new". populateLists lists all IDP rules and disables those the group does
 * not accept. Failures become common.msg entries in the request's ActionErrors.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpGroupType;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.IdpRule;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.IdpGroupForm;
import com.ralreza.web.uiobjects.UiIdpGroup;
import com.ralreza.web.uiobjects.UiIdpRule;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action class that processes the IdpGroup page and its associated links.
 * 
 *
 */
public class IdpGroupAction extends Action {

   
   /** The logger (actually the audit logger, to be precise. */
   private static final TypedLogger logger = 
      LoggingManager.getInstance().getAuditLogger();
   /* (non-Javadoc)
    * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest req, HttpServletResponse response) throws Exception {
      IdpGroupForm actionForm = (IdpGroupForm) form;
      ActionErrors errors = WebUtils.getOrCreateErrors(req);
      String cmd = mapping.getParameter();
   
      // After update or create, the whole form is reloaded from the stored group when there are no
      // errors. When there are errors, only the rule list is rebuilt, so the values the user typed
      // stay on the page.
      if ("update".equals(cmd)) {
         save(actionForm, errors);
         if (errors.isEmpty()) 
            populateForm(actionForm, errors);
         else
            populateLists(actionForm);
      } else if ("create".equals(cmd)) {
         create(actionForm, errors);
         if (errors.isEmpty()) 
            populateForm(actionForm, errors);
         else
            populateLists(actionForm);
      } else if ("apply".equals(cmd)) {
         // "apply" stores the changes and rebuilds only the rule list, keeping the form's current
         // values whether or not the save worked.
         save(actionForm, errors);
         populateLists(actionForm);
      } else if ("save".equals(cmd)) {
         // "save" rebuilds the rule list only when there are errors.
         save(actionForm, errors);
         if (!errors.isEmpty())
            populateLists(actionForm);
      } else if ("reset".equals(cmd)) {
         // populateForm runs even if the reload failed, and it then shows whatever the manager
         // returns for that id.
         resetGroup(actionForm, errors);
         populateForm(actionForm, errors);
      } else if ("new".equals(cmd)) {
         // "new" only proposes a generated display name. Nothing is stored until "create".
         actionForm.setDisplayName(ManagedObjectSupport.generateName(IdpGroup.class));
      } else  // "default" (get).
         populateForm(actionForm, errors);
         
      // Forward
      return WebUtils.findForward(req, mapping, errors);
   }
   /**
    * Saves the IDP Group.
    * @param form the group to save.
    * @param errors the validation errors.
    */
   private void save(IdpGroupForm form, ActionErrors errors) {
      // Any exception, including one thrown because no group matches the reference id, is turned
      // into a common.msg error instead of escaping.
      try {
         IdpManager mgr = IdpManager.getInstance();
         IdpGroup group = mgr.getIdpGroup(form.getReferenceId());
         group.setDisplayName(form.getDisplayName());
         group.setDescription(form.getDescription());
         group.setRequestIdpRules(form.getSelectedRequestIdpRules());
         group.setResponseIdpRules(form.getSelectedResponseIdpRules());
         mgr.modifyIdpGroup(group);
         // Sync up the reference id from the saved group.
         form.setReferenceId(group.getReferenceName());
      } catch (Exception e) {         
         errors.add(ActionErrors.GLOBAL_MESSAGE, 
           new ActionMessage("common.msg", e.getMessage()));
      }
   }
   /**
    * Populates the form with the data represented in the idp group object.
    * @param form the form to populate.
    * @param errors the validation errors.
    */
   private void populateForm(IdpGroupForm form, ActionErrors errors) {
   
      String referenceId = form.getReferenceId();
      IdpGroup group = IdpManager.getInstance().
         getIdpGroup(form.getReferenceId());
     // Lookup the instance.
      if (group == null) {
        errors.add(ActionErrors.GLOBAL_MESSAGE,
            new ActionMessage("idpGroupList.error.idpGroupDoesNotExist", 
              referenceId));
        return;
      }
      // Copy over the params.
      form.setDisplayName(group.getDisplayName());
      form.setSystemDefault(group.isSystemDefault());
      form.setDescription(group.getDescription());
      form.setIdpGroupType(group.getIdpGroupType());
      // The numeric group type is mapped to a message key through IDP_GROUP_TYPE_MAP, and that key
      // is resolved to the text shown.
      form.setIdpGroupDisplayType(WebUtils.lookupMessage(IdpGroupForm.IDP_GROUP_TYPE_MAP.get(form.getIdpGroupType())));
      form.setSelectedRequestIdpRules(group.getRequestIdpRules());
      form.setSelectedResponseIdpRules(group.getResponseIdpRules());
     
      populateLists(form);
   }
   /**
    * Populates all lists required to render the page.
    * @param form the form behind the action.
    */
   private void populateLists(IdpGroupForm form) {
      IdpManager mgr = IdpManager.getInstance();
      // Every rule in the manager is offered, not only those the group already uses.
      IdpRule[] rules = mgr.getIdpRules();
      UiIdpRule[] uiRules = UiManagedObjectFactory.createUiManagedObjects(
           rules, null , null, new UiIdpRule[0]);
      String grpName = form.getReferenceId();
      // With no reference id, or no stored group for it, the rules keep the manager's order and
      // none are disabled.
      if (grpName != null) {
         IdpGroup group = mgr.getIdpGroup(grpName);
         if (group != null) {
            // The sort order comes from the comparator of the group's UI object.
            Arrays.sort(uiRules, ((UiIdpGroup) 
               UiManagedObjectFactory.createUiManagedObject(group)).getUiIdpRuleComparator());
            for (UiIdpRule uiRule : uiRules) {
               for (IdpRule rule : rules) {
                  // Each UI rule is matched back to its IdpRule by reference name, and the break
                  // stops at the first match. Rules the group does not accept can't be selected.
                  // The nested loops take time in proportion to the square of the rule count.
                  if (uiRule.getReferenceId().equals(rule.getReferenceName())) { 
                    if (!group.acceptRule(rule))
                       uiRule.setSelectDisabled(true);
                    break;
                  }
               }
            }
         }
      }
      // The form receives a new array that holds the sorted and flagged rules.
      form.setUiIdpRules((UiIdpRule[])
        Arrays.asList(uiRules).toArray(new UiIdpRule[uiRules.length]));
   }
   /**
    * Creates a new IdpGroup from the supplied form to be created.
    * @param form the form to be created.
    * @param errors the validation errors.
    */
   private void create(IdpGroupForm form, ActionErrors errors) {
      IdpManager mgr = IdpManager.getInstance();
      int idpGroupType = form.getIdpGroupType();
      IdpGroupType type = IdpGroupType.getById(idpGroupType);
      // An unknown type id throws outside the try block, so it leaves execute instead of becoming
      // a form error.
      if (type == null)
         throw new IllegalArgumentException("unknown IDP Group type: " + idpGroupType);
      // The default group of the chosen type is taken as the starting point. It is renamed, marked
      // as not a system default, and added as a new group.
      IdpGroup grp = mgr.getIdpGroup(type.getDefaultGroupName());
      try {
         // The display name is trimmed, and a blank name becomes null. The same value is used as
         // both the reference name and the display name.
         String name = StringUtils.trimToNull(form.getDisplayName());
         grp.setReferenceName(name); 
         grp.setDisplayName(name);
         grp.setSystemDefault(false);
         mgr.addIdpGroup(grp);
         form.setReferenceId(grp.getReferenceName());
      } catch (Exception e) {         
         errors.add(ActionErrors.GLOBAL_MESSAGE, 
         new ActionMessage("common.msg", e.getMessage()));
      }
   }
   /**
    * Resets the group.
    */
   private void resetGroup(IdpGroupForm form, ActionErrors errors) {
      String name = form.getReferenceId();
      try {
         IdpManager.getInstance().reloadGroup(name);
      } catch (Exception e) {
         // The failure is logged at finer level and shown as a common.msg error.
         logger.finer(e.getMessage(), e);
         errors.add(ActionErrors.GLOBAL_MESSAGE, 
            new ActionMessage("common.msg", e.getMessage()));
      }
   }
}
