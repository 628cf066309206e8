/*
 * Builds the page of active IDP access restrictions (sensors), split into blocked and throttled
 * lists, and resets the selected ones when the mapping parameter is "remove". For each restriction
 * from IdpManager it fills a UI descriptor with an expiration text, a hit count and a text for the
 * last trigger value. It also attaches UI objects for the rule, the IDP group and the project node
 * when they can be found. A missing rule, group or node is logged to the audit logger and left
 * empty instead of failing the page. Removal runs before the list is built, so the list reflects
 * the resets.
 */
package com.ralreza.web.actions;

import com.ralreza.server.idp.IdpAccessRestriction;
import com.ralreza.server.idp.IdpAction;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpCriterionType;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.idp.IdpRule;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.Node;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.IdpBlockingForm;
import com.ralreza.web.uiobjects.UiBaseNode;
import com.ralreza.web.uiobjects.UiIdpGroup;
import com.ralreza.web.uiobjects.UiIdpRule;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action class for processing the IDP active blocking page.
 * 
 *
 */
public class IdpBlockingAction extends Action {

   
   /** The logger (actually the audit logger, to be precise. */
   private static final TypedLogger logger = 
      LoggingManager.getInstance().getAuditLogger();
   /* (non-Javadoc)
    * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
      IdpBlockingForm actionForm = (IdpBlockingForm) form;
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
   	// The list is always rebuilt, whether or not a remove ran.
   	String cmd = mapping.getParameter();
   	if ("remove".equals(cmd))
         remove(actionForm);
      populateList(actionForm);
      // Forward
      return WebUtils.findForward(request, mapping, errors);
   }
   /**
    * Populates the list.
    * @param actionForm the action form.
    */
   private void populateList(IdpBlockingForm actionForm) {
      IdpManager manager = IdpManager.getInstance();
      IdpAccessRestriction[] restrictions = manager.listSensors();
      List block = new ArrayList();
      List throttle = new ArrayList();
      for (IdpAccessRestriction restriction : restrictions) {
         IdpBlockingForm.UiIdpAccessRestrictionDescriptor desc =
            new IdpBlockingForm.UiIdpAccessRestrictionDescriptor(restriction);
         // A restriction with no last event time shows the idpBlocking.noExpiration text.
         // Otherwise its date is formatted by WebUtils.
         Date d = manager.getLastEventTime(restriction);
         String expiredDate;
         if (d == null)
            expiredDate = WebUtils.lookupMessage("idpBlocking.noExpiration");
         else
            expiredDate = WebUtils.format(d);
         desc.setRestrictedTransactionCount(manager.countHits(restriction));
         // If the rule named by the restriction is not found, the trigger text is "not available",
         // no UI rule is attached, and a warning is logged further down.
         IdpRule idpRule = manager.getIdpRule(restriction.getIdpRuleName());
         String trigger;
         if (idpRule == null) {
            trigger = WebUtils.lookupMessage("idpBlocking.notAvailable");
         } else {
         try {
            String detail = manager.getSensorDetail(restriction);
            IdpCriterion criterion = IdpCriterion.getCriterion(idpRule.getCriterion());
            IdpCriterionType type = criterion.getType();
            String unitString = idpRule.getValueUnitString();
            // The criterion type of the rule decides how the raw sensor detail is shown. EVENT and
            // NEW show it as it is, the MIN, MAX and MAX_RATE types treat it as a number, and any
            // other type shows "not available".
            switch (type) {
               case EVENT:
                  trigger = detail;
                  break;
               case NEW:
                  trigger = detail;
                  break;
               case MIN:
               case MAX:
               case MAX_RATE:
                  // An empty detail for a numeric type is shown as "not available" instead of
                  // being parsed.
                  if (StringUtils.isEmpty((CharSequence) detail)) {
                     trigger = WebUtils.lookupMessage("idpBlocking.notAvailable");
                  } else {
                     long lvalue = Long.parseLong(detail);
                     String value;
                     // For a multiplied criterion, the stored whole number is divided by the
                     // rule's multiplier in floating point and shown with at most two decimals.
                     // For example, detail "1500" with multiplier 1000 gives "1.5", and "2" with 3
                     // gives "0.67". Because the division is done on doubles, a zero multiplier
                     // yields infinity rather than an exception.
                     if (criterion.isMultiplied()) {
                        DecimalFormat fmt = new DecimalFormat();
                        fmt.setMaximumFractionDigits(2);
                        value = fmt.format(((double)(lvalue)) /  
                          ((double) idpRule.getMultiplier()));
                     } else
                        value = String.valueOf(lvalue);
                     // The number and the rule's unit string are joined through the
                     // idpBlocking.valueWithUnits message.
                     trigger = WebUtils.lookupMessage("idpBlocking.valueWithUnits", 
                          new String[] { value, unitString });
                  }
                  break;
               default:
                  trigger = WebUtils.lookupMessage("idpBlocking.notAvailable");
                  break;
            }
         } catch (NumberFormatException e) {
            // A detail that is not a whole number makes parseLong throw. The error is logged and
            // the trigger is shown as "not available", so one bad sensor does not stop the page.
            logger.warning("IDPBLOCK_COULD_NOT_DETERMINE_LAST_TRIGGER", e);
            trigger = WebUtils.lookupMessage("idpBlocking.notAvailable");
         }
         }
         desc.setLastTriggerValue(trigger);
         if (idpRule == null) {
            logger.warning("IDPBLOCK_IDP_RULE_IS_NULL");
         } else 
            desc.setUiIdpRule((UiIdpRule) UiManagedObjectFactory.createUiManagedObject(idpRule));
         // A missing group name or an unknown group is only logged, and the descriptor is left
         // without a UI group.
         String refId = restriction.getIdpGroupName();
         if (refId == null) {
            logger.warning("IDPBLOCK_IDP_GROUP_REFERENCE_IS_NULL");
         } else {
            IdpGroup group = manager.getIdpGroup(refId);
            if (group == null)   
               logger.info("IDPBLOCK_IDP_GROUP_IS_NULL", new String[] { refId });
            else 
               desc.setUiIdpGroup((UiIdpGroup) UiManagedObjectFactory.createUiManagedObject(group));
         }
         UiBaseNode project;
         Integer projectId = restriction.getNodeId();
         // Restrictions on the system node have no project. For any other node, a copy is fetched,
         // and a node that no longer exists is logged and left empty.
         if (projectId.equals(IdpManager.SYSTEM_NODE_ID)) 
            project = null;
         else {
            Node node = NamespaceManager.getNodeCopy(projectId, false);
            if (node == null) {
               logger.info("IDPBLOCK_PROJECT_IS_NULL", 
                  new String[] { projectId.toString() });
               project = null;
            } else {
               project = (UiBaseNode) UiManagedObjectFactory.createUiManagedObject(node);
            }
         }
         desc.setUiPolicy(project);
         desc.setExpirationDate(expiredDate);
         IdpAction.Restriction r = desc.getAccessRestriction();
         // Only BLOCK and THROTTLE restrictions are listed. A restriction of any other kind is
         // built but then dropped.
         if (r == IdpAction.Restriction.BLOCK) 
            block.add(desc);
         else if (r == IdpAction.Restriction.THROTTLE)
            throttle.add(desc);
         
      }
      // A LinkedHashMap keeps "block" before "throttle" when the form walks the map.
      Map map = new LinkedHashMap();
      map.put("block", block);
      map.put("throttle", throttle);
      actionForm.setRestrictionTypeToListMap(map);
   }
   /**
    * Removes all selected restrictions
    * @param actionForm action form from where selected restrictions are picked up.
    */
   private void remove(IdpBlockingForm actionForm) {
      // Both selections take the same path. A null array, meaning nothing was selected in that
      // list, is skipped in remove(String[]).
      remove(actionForm.getSelectedBlockRestrictions());
      remove(actionForm.getSelectedThrottleRestrictions());
   }
   /**
    * Removes the specified restrictions
    * @param descriptors the list of descriptors to be removed.
    */
   private void remove(String[] descriptors) {
      if (descriptors == null)
         return;
      IdpManager manager = IdpManager.getInstance();
      for (String descriptor : descriptors) {
         // Each selected string is parsed back into a UI descriptor and turned into a restriction.
         // Each one is reset in its own resetSensors call.
         IdpAccessRestriction restriction = 
            createAccessDescriptor(new IdpBlockingForm.UiIdpAccessRestrictionDescriptor(descriptor));
         manager.resetSensors(new IdpAccessRestriction[] { restriction });
      }
   }
   /**
    * Creates the IdpAccessRestriction descriptor from the UIIdpAccessRestriction
    * descriptor.
    * @param descriptor the UIIdpAccessRestriction object.
    * @return a valid IdpAccessRestriction object.
    */
   private static final IdpAccessRestriction 
      createAccessDescriptor(IdpBlockingForm.UiIdpAccessRestrictionDescriptor descriptor) {
      // The restriction is built only from the values carried in the descriptor, copied field for
      // field, and is not looked up in IdpManager.
      IdpAccessRestriction restriction = new IdpAccessRestriction();
      restriction.setNodeId(descriptor.getNodeId());
      restriction.setIdpGroupName(descriptor.getIdpGroup());
      restriction.setRequest(descriptor.isRequest());
      restriction.setIdpRuleName(descriptor.getIdpRule());
      restriction.setAccessRestriction(descriptor.getAccessRestriction());
      restriction.setSourceType(descriptor.getSourceType());
      restriction.setSource(descriptor.getSource());
      return restriction;
   }
}
