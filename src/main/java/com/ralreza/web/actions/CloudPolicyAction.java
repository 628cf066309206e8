package com.ralreza.web.actions;

import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.cloud.CloudManager;
import com.ralreza.server.cloud.CloudPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.CloudPolicyForm;

import java.util.Comparator;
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

/**
 * Struts action for cloud policies.
 *
 */
public class CloudPolicyAction
   extends Action
{
   /**
    * Upper bound on image id, user name and password length; length errors show the range 1 to
    * 128.
    */
   private static final int MAX_LENGTH = 128;
   /**
    * minServers and maxServers must each lie in 1..100, and maxServers may not be below
    * minServers.
    */
   private static final int MAX_SERVERS = 100;
   private static final Comparator<String> STRING_COMPARATOR =
      new NaturalOrderComparator();
   /**
    * Dropdown entries are ordered by their first component only, compared with STRING_COMPARATOR.
    */
   private static final Comparator<Pair<String, String>> PAIR_COMPARATOR =
      new PairComparator();

   private static final TypedLogger logger =
      LoggingManager.getInstance().getAuditLogger();


   /**
    * Dispatches on the mapping parameter. Only the "settings" and "save"/"apply" branches switch
    * the forward to "error"; the other branches forward "success" with any errors attached.
    */
   @Override
   public ActionForward execute(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception
   {
      final ActionErrors errors = WebUtils.getOrCreateErrors(request);
      final ActionMessages messages = WebUtils.getOrCreateMessages(request);
      final CloudManager manager = CloudManager.getInstance();
      final CloudPolicyForm cloudForm = (CloudPolicyForm)form;
      String forward = "success";

      // Process requests for cloud policies.
      final String referenceName = cloudForm.getReferenceName();
      final String parameter = mapping.getParameter();
      // Only the "new" path marks the form as new; save then adds a policy instead of modifying
      // one.
      if ("new".equals(parameter)) {
         // Create an empty cloud policy form.
         final CloudPolicy cloudPolicy = new CloudPolicy();
         // Must precede populateForm, which masks the password only for forms that are not new.
         cloudForm.setNewForm(true);
         // If a default name cannot be generated, the names stay unset and the empty form is still
         // shown.
         try {
            // Set the default name and display name.
            final String defaultName =
               ManagedObjectSupport.generateName(CloudPolicy.class);
            cloudPolicy.setReferenceName(defaultName);
            cloudPolicy.setDisplayName(defaultName);
         } catch (final Exception e) {
            // Ignore.
         }
         populateForm(cloudForm, cloudPolicy);

      } else if ("settings".equals(parameter)) {
         // Get the cloud policy for the form.
         final CloudPolicy cloudPolicy = getCloudPolicy(cloudForm, errors, false);
         // getCloudPolicy was called with requireImage false, so a blank image id is not an error
         // here.
         if (errors.isEmpty()) {
            // Stop the cloud policy.
            manager.stopPolicy(cloudPolicy);
            populateForm(cloudForm, cloudPolicy);
            populateDropdowns(cloudForm, cloudPolicy, errors);
         } else {
            // Display errors and stop.
            forward = "error";
         }

      } else if ("save".equals(parameter) || "apply".equals(parameter)) {
         // Get the cloud policy for the form.
         final CloudPolicy cloudPolicy = getCloudPolicy(cloudForm, errors, true);
         // Save the form and policy.
         save(cloudForm, cloudPolicy, errors, messages);
         // save does nothing once getCloudPolicy has reported errors, so this also covers
         // validation failures.
         if (!errors.isEmpty()) {
            // Display errors.
            forward = "error";
         }
         // Dropdowns are filled whenever the page is shown again: after errors or after "apply". A
         // successful "save" skips them.
         if (!errors.isEmpty() || "apply".equals(parameter)) {
            populateDropdowns(cloudForm, cloudPolicy, errors);
         }

      } else if ("test".equals(parameter)) {
         // Get the cloud policy for the form.
         final CloudPolicy cloudPolicy = getCloudPolicy(cloudForm, errors, true);
         // Test the cloud policy.
         test(cloudPolicy, errors, messages);
         // Refilled even when the test failed, since the same page is redisplayed.
         populateDropdowns(cloudForm, cloudPolicy, errors);

      } else if ("newInstance".equals(parameter)) {
         // Get the cloud policy for the form.
         final CloudPolicy cloudPolicy = getCloudPolicy(cloudForm, errors, true);
         // Create a new cloud policy instance.
         newInstance(cloudPolicy, errors, messages);
         populateDropdowns(cloudForm, cloudPolicy, errors);

      } else if ("deleteInstance".equals(parameter)) {
         // Get the cloud policy for the form.
         final CloudPolicy cloudPolicy = getCloudPolicy(cloudForm, errors, true);
         // Delete the first cloud policy instance.
         deleteInstance(cloudPolicy, errors, messages);
         populateDropdowns(cloudForm, cloudPolicy, errors);

      } else {
         // Process request for a saved policy.
         final CloudPolicy cloudPolicy = manager.getCloudPolicy(referenceName);
         // The policy is looked up by the form's reference name alone, with no validation.
         populateForm(cloudForm, cloudPolicy);
         populateDropdowns(cloudForm, cloudPolicy, errors);
      }

      return WebUtils.findForward(request, mapping, forward, errors);
   }


   /**
    * Tests the specified cloud policy.
    *
    * @param cloudPolicy <code>CloudPolicy</code>
    * @param errors <code>ActionErrors</code>
    * @param messages <code>ActionMessages</code>
    */
   private void test(
      final CloudPolicy cloudPolicy,
      final ActionErrors errors,
      final ActionMessages messages)
   {
      final CloudManager manager = CloudManager.getInstance();
      try {
         // Any exception becomes the global error "cloudPolicy.testFailed" carrying the exception.
         manager.launchPolicy(cloudPolicy);
         messages.add(
            ActionMessages.GLOBAL_MESSAGE,
            new ActionMessage("cloudPolicy.testSucceeded"));
      } catch (final Exception e) {
         WebUtils.addError(
            errors,
            ActionMessages.GLOBAL_MESSAGE,
            "cloudPolicy.testFailed",
            e);
      }
   }


   /**
    * Creates a new instance for the specified cloud policy.
    *
    * @param cloudPolicy <code>CloudPolicy</code>
    * @param errors <code>ActionErrors</code>
    * @param messages <code>ActionMessages</code>
    */
   private void newInstance(
      final CloudPolicy cloudPolicy,
      final ActionErrors errors,
      final ActionMessages messages)
   {
      final CloudManager manager = CloudManager.getInstance();
      try {
         // The success message depends only on this call not throwing.
         manager.getServerIds(cloudPolicy);
         messages.add(
            ActionMessages.GLOBAL_MESSAGE,
            new ActionMessage("cloudPolicy.newSucceeded"));
      } catch (final Exception e) {
         WebUtils.addError(
            errors,
            ActionMessages.GLOBAL_MESSAGE,
            "cloudPolicy.newFailed",
            e);
      }
   }


   /**
    * Deletes the first server instance belonging to the specified cloud policy.
    *
    * @param cloudPolicy <code>CloudPolicy</code>
    * @param errors <code>ActionErrors</code>
    * @param messages <code>ActionMessages</code>
    */
   private void deleteInstance(
      final CloudPolicy cloudPolicy,
      final ActionErrors errors,
      final ActionMessages messages)
   {
      final CloudManager manager = CloudManager.getInstance();
      try {
         final List<String> serverNames = manager.getServerNames(cloudPolicy);
         // An empty server list adds neither a message nor an error.
         if (serverNames.size() > 0) {
            // Remove the first server from the list.
            manager.setServerIds(cloudPolicy, serverNames.subList(0, 1));
            messages.add(
               ActionMessages.GLOBAL_MESSAGE,
               new ActionMessage("cloudPolicy.deleteSucceeded"));
         }
      } catch (final Exception e) {
         WebUtils.addError(
            errors,
            ActionMessages.GLOBAL_MESSAGE,
            "cloudPolicy.deleteFailed",
            e);
      }
   }


   /**
    * Saves the specified cloud policy.
    *
    * @param form <code>CloudPolicyForm</code>
    * @param cloudPolicy <code>CloudPolicy</code>
    * @param errors <code>ActionErrors</code>
    * @param messages <code>ActionMessages</code>
    */
   private static void save(
      final CloudPolicyForm form,
      final CloudPolicy cloudPolicy,
      final ActionErrors errors,
      final ActionMessages messages)
   {
      final CloudManager manager = CloudManager.getInstance();
      // Runs only when no errors exist yet, so an invalid form never reaches addCloudPolicy or
      // modifyCloudPolicy.
      if (errors.isEmpty()) {
         try {
            // New policies are enabled when added. Clearing the new flag makes the next submit
            // modify rather than add again.
            if (form.isNewForm()) {
               // Add the new cloud policy.
               cloudPolicy.setEnabled(true);
               manager.addCloudPolicy(cloudPolicy);
               form.setNewForm(false);
            } else {
               // Modify the existing cloud policy.
               manager.modifyCloudPolicy(cloudPolicy);
            }
            // Copied back so later requests from this form find the saved policy.
            form.setReferenceName(cloudPolicy.getReferenceName());
            messages.add(
               ActionMessages.GLOBAL_MESSAGE,
               new ActionMessage("cloudPolicy.saveSucceeded"));
         } catch (final Exception e) {
            // Manager failures are reported as a global error, not tied to a field.
            WebUtils.addError(errors, e);
         }
      }
   }


   /**
    * Gets a cloud policy for the specified form.
    *
    * @param form <code>CloudPolicyForm</code>
    * @param errors <code>ActionErrors</code>
    * @param requireImage <code>boolean</code>
    *
    * @return <code>CloudPolicy</code>
    */
   private static CloudPolicy getCloudPolicy(
      final CloudPolicyForm form,
      final ActionErrors errors,
      final boolean requireImage)
   {
      final CloudManager manager = CloudManager.getInstance();
      // Blank or whitespace-only input becomes null.
      final String userName = StringUtils.trimToNull(form.getUserName());
      final String password =
         StringUtils.trimToNull(form.getPassword());
      final String imageId = StringUtils.trimToNull(form.getImageId());
      final int minServers = form.getMinServers();
      final int maxServers = form.getMaxServers();

      CloudPolicy policy;
      // A new form gets a fresh policy. Otherwise the stored policy is loaded and its fields are
      // overwritten below.
      if (form.isNewForm()) {
         policy = new CloudPolicy();
      } else {
         policy = manager.getCloudPolicy(form.getReferenceName());
      }

      // Check the display name.
      try {
         // setDisplayName may throw ValidationException, which is reported under "displayName".
         // The remaining checks still run, so every error is shown at once.
         final String displayName = form.getDisplayName();
         policy.setDisplayName(displayName);
         // Set the reference name if this is a new policy.
         if (form.isNewForm()) {
            // For a new policy the reference name equals the display name.
            policy.setReferenceName(displayName);
         }
      } catch (final ValidationException e) {
         WebUtils.addError(errors, "displayName", e);
      }

      // Check the user name and password.
      checkUser(form, errors);

      // Check the image id.
      if (StringUtils.isBlank(imageId) && requireImage) {
         // An image id is only required when requested.
         errors.add(
            "imageId",
            new ActionMessage(
               "common.error.required"));
      } else if (imageId != null && imageId.length() > MAX_LENGTH) {
         // The message carries the allowed range 1..MAX_LENGTH.
         errors.add(
            "imageId",
            new ActionMessage(
               "common.error.length",
               1, MAX_LENGTH));
      }

      // Check the minimum and maximum number of servers.
      if (minServers <= 0 || minServers > MAX_SERVERS) {
         // For example, 0 or 101 is rejected.
         errors.add(
            "minServers",
            new ActionMessage(
               "cloudPolicy.error.minServers"));
      }
      // For example, min 5 with max 3 is rejected here even though both lie within 1..100.
      if (maxServers <= 0 || maxServers > MAX_SERVERS ||
          maxServers < minServers) {
         errors.add(
            "maxServers",
            new ActionMessage(
               "cloudPolicy.error.maxServers"));
      }

      // Set all data in the cloud policy.
      policy.setType(form.getType());
      // Fields are set even when errors were added above. Callers must check errors before storing
      // the policy, as save does.
      policy.setUserName(userName);
      // "HIDDEN_PASSWORD" is the placeholder populateForm sends. If it comes back unchanged, the
      // stored password is kept.
      if (!"HIDDEN_PASSWORD".equals(password)) {
         policy.setPassword(password);
      }
      policy.setImageId(imageId);
      policy.setMinServers(minServers);
      policy.setMaxServers(maxServers);
      // Optional fields are stored as null when left blank.
      policy.setRegion(StringUtils.trimToNull(form.getRegion()));
      policy.setKeyName(StringUtils.trimToNull(form.getKeyName()));
      policy.setSecurityGroup(StringUtils.trimToNull(form.getSecurityGroup()));
      policy.setAvailabilityZone(
         StringUtils.trimToNull(form.getAvailabilityZone()));
      policy.setInstanceType(StringUtils.trimToNull(form.getInstanceType()));
      policy.setKernelId(StringUtils.trimToNull(form.getKernelId()));
      policy.setRamDiskId(StringUtils.trimToNull(form.getRamDiskId()));
      policy.setUserData(StringUtils.trimToNull(form.getUserData()));
      return policy;
   }


   /**
    * Checks the user name and password in the specified form.
    *
    * @param form <code>CloudPolicyForm</code>
    * @param errors <code>ActionErrors</code>
    */
   private static void checkUser(
      final CloudPolicyForm form,
      final ActionErrors errors)
   {
      // Both values are trimmed to null first, so whitespace-only input counts as missing.
      final String userName = StringUtils.trimToNull(form.getUserName());
      final String password =
         StringUtils.trimToNull(form.getPassword());
      if (StringUtils.isBlank(userName)) {
         errors.add(
            "userName",
            new ActionMessage(
               "common.error.required"));
      } else if (userName.length() > MAX_LENGTH) {
         errors.add(
            "user",
            new ActionMessage(
               "common.error.length",
               1, MAX_LENGTH));
      }
      if (StringUtils.isBlank(password)) {
         errors.add(
            "password",
            new ActionMessage(
               "common.error.required"));
      } else if (password.length() > MAX_LENGTH) {
         errors.add(
            "password",
            new ActionMessage(
               "common.error.length",
               1, MAX_LENGTH));
      }
   }


   /**
    * Populates the specified form with data for the specified policy.
    *
    * @param form <code>CloudPolicyForm</code>
    * @param cloudPolicy <code>CloudPolicy</code>
    */
   private static void populateForm(
      final CloudPolicyForm form,
      final CloudPolicy cloudPolicy)
   {
      form.setDisplayName(cloudPolicy.getDisplayName());
      form.setReferenceName(cloudPolicy.getReferenceName());
      form.setType(cloudPolicy.getType());
      form.setUserName(cloudPolicy.getUserName());
      // The stored password is never put on the form. An existing policy with a password shows the
      // placeholder instead.
      if (!form.isNewForm() && !StringUtils.isBlank(cloudPolicy.getPassword())) {
         form.setPassword("HIDDEN_PASSWORD");
      }
      form.setImageId(cloudPolicy.getImageId());
      form.setMinServers(cloudPolicy.getMinServers());
      form.setMaxServers(cloudPolicy.getMaxServers());
      form.setRegion(cloudPolicy.getRegion());
      form.setKeyName(cloudPolicy.getKeyName());
      form.setSecurityGroup(cloudPolicy.getSecurityGroup());
      form.setAvailabilityZone(cloudPolicy.getAvailabilityZone());
      form.setInstanceType(cloudPolicy.getInstanceType());
      form.setKernelId(cloudPolicy.getKernelId());
      form.setRamDiskId(cloudPolicy.getRamDiskId());
      form.setUserData(cloudPolicy.getUserData());
   }


   /**
    * Populates the form dropdown lists for the specified cloud policy.
    *
    * @param form <code>CloudPolicyForm</code>
    * @param cloudPolicy <code>CloudPolicy</code>
    * @param errors <code>ActionErrors</code>
    */
   private static void populateDropdowns(
      final CloudPolicyForm form,
      final CloudPolicy cloudPolicy,
      final ActionErrors errors)
   {
      // The setters run only after all eight lookups succeed, so one failure leaves every list
      // unchanged.
      try {
         final CloudManager manager = CloudManager.getInstance();
         final List<Pair<String, String>> imageIds =
            sort(manager.getInstanceDetails(cloudPolicy));
         final List<Pair<String, String>> regions =
            sort(manager.getPolicyOptions(cloudPolicy));
         final List<Pair<String, String>> keyNames =
            sort(manager.getInstanceInfo(cloudPolicy));
         final List<Pair<String, String>> securityGroups =
            sort(manager.getPricing(cloudPolicy));
         final List<Pair<String, String>> availabilityZones =
            sort(manager.getServerStates(cloudPolicy));
         final List<Pair<String, String>> instanceTypes =
            sort(manager.getNetworkInfo(cloudPolicy));
         final List<Pair<String, String>> kernelIds =
            sort(manager.getStorageInfo(cloudPolicy));
         final List<Pair<String, String>> ramDiskIds =
            sort(manager.getRegions(cloudPolicy));
         form.setImageIdList(imageIds);
         form.setRegionList(regions);
         form.setKeyNameList(keyNames);
         form.setSecurityGroupList(securityGroups);
         form.setAvailabilityZoneList(availabilityZones);
         form.setInstanceTypeList(instanceTypes);
         form.setKernelIdList(kernelIds);
         form.setRamDiskIdList(ramDiskIds);
      } catch (final Exception e) {
         // Logged at fine level. The error is added only if no earlier error exists, so validation
         // messages are not buried.
         logger.fine("CLOUD_EXCEPTION", e);

         // Only report the failure if nothing else has been reported.
         if (errors.isEmpty()) {
            WebUtils.addError(errors, e);
         }
      }
   }


   /**
    * Sorts the specified list of string pairs.
    *
    * @param list <code>List</code> of <code>Pair</code> objects whose first
    * component is <code>String</code> and second component is <code>String</code>.
    *
    * @return <code>List</code> of <code>Pair</code> objects whose first
    * component is <code>String</code> and second component is <code>String</code>.
    */
   private static List<Pair<String, String>> sort(
      final List<Pair<String, String>> list)
   {
      // A null list passes through as null. Otherwise the list is sorted in place and the same
      // list is returned.
      if (list != null) {
         list.sort(PAIR_COMPARATOR);
      }
      return list;
   }


   /**
    * Compares string pairs.
    */
   private static class PairComparator
      implements Comparator<Pair<String, String>>
   {
      @Override
      public int compare(
         final Pair<String, String> pair1, final Pair<String, String> pair2)
      {
         // Only first components are compared, so pairs with equal first components compare as
         // equal whatever their second.
         return STRING_COMPARATOR.compare(pair1.getFirst(), pair2.getFirst());
      }
   }
}
