/*
 * Handles the create, edit, copy, connection-test and display requests for a single data source,
 * with the command taken from the Struts mapping parameter. execute first resolves the stored
 * DatabasePolicy for the form's reference name, then dispatches on the command. populateForm
 * copies a policy into the form for display, and populateDatabasePolicy copies the form back into
 * a policy. A placeholder in the password field lets the real password stay out of the page while
 * still surviving a save. save and test both rely on populateDatabasePolicy collecting validation
 * errors before they act.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.DatabaseUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.DataSourceForm;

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
 * This action is used to manipulate data sources.
 */
public class DataSourceAction extends Action
{
  /**
   * Audit logger; test uses it only when finer-level logging is enabled.
   */
  private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

  public ActionForward execute(
    ActionMapping           mapping,
    ActionForm              form,
    HttpServletRequest      request,
    HttpServletResponse     response)
  {
    DataSourceForm       dataSourceForm  = (DataSourceForm)form;
    String               parameter       = mapping.getParameter();
    ActionErrors         errors          = WebUtils.getOrCreateErrors(request);
    ActionMessages       messages        = WebUtils.getOrCreateMessages(request);
    DatabaseManager      manager         = DatabaseManager.getInstance();
    String               referenceName   = dataSourceForm.getReferenceName();
    DatabasePolicy       policy          = null;
    String               forward         = "success";

    // A lookup is needed only for an existing data source, and only when a name was given or the
    // command writes to it. For example, a non-new form with an empty name and the command "save"
    // skips the lookup, leaves policy null and fails below with a does-not-exist error.
    if (!dataSourceForm.isNew() && (!StringUtils.isEmpty(referenceName) || "save".equals(parameter) || "apply".equals(parameter)))
    {
      policy = StringUtils.isEmpty(referenceName) ? null : manager.getDatabasePolicy(referenceName);
      if (policy == null)
      {
        String id = "dataSourcesList.error.dataSourceDoesNotExist";
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(id, referenceName));
        // Returns at once with the error, so no command runs against a missing policy.
        return WebUtils.findForward(request, mapping, errors);
      }
    }

    if ("save".equals(parameter) || "apply".equals(parameter))
    {
      save(dataSourceForm, policy, errors, messages, manager);
    }

    else if ("copy".equals(parameter) && policy != null)
    {
      // Works on a clone so the policy returned by the manager is not renamed. A display name of
      // "Sales" gives "Sales-copy", which is used as both the display name and the reference name
      // of the copy.
      DatabasePolicy p = (DatabasePolicy)policy.clone();
      String name = p.getDisplayName()+"-copy";

      try
      {
        p.setDisplayName(name);
        p.setReferenceName(name);
      }
      catch (Exception e) {             }
      try
      {
        manager.addDatabasePolicy(p);
      }
      catch (Exception e)
      {
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("dataSource.error.saveFailed", e.getMessage()));
      }

      // The form shows the copy whether or not addDatabasePolicy succeeded.
      populateForm(dataSourceForm, p);
    }

    else if ("test".equals(parameter))
    {
      // When no stored policy is resolved, the test runs on a fresh policy that is never added to
      // the manager.
      if (policy == null)
        policy = manager.createDatabasePolicy();

      test(dataSourceForm, policy, errors, messages);
    }

    else if ("new".equals(parameter))
    {
      // Marking the form new makes the next save create a policy instead of modifying one, and
      // makes the lookup at the top of execute skip it.
      dataSourceForm.setNew(true);
      populateForm(dataSourceForm, manager.createDatabasePolicy());
    }

    else if (policy != null)
    {
      // Any other command, or none, just shows the resolved policy.
      populateForm(dataSourceForm, policy);
    }

    return WebUtils.findForward(request, mapping, forward, errors);
  }

  private void populateForm(DataSourceForm form, DatabasePolicy p)
  {
    form.setReferenceName       (p.getReferenceName());
    form.setDisplayName         (p.getDisplayName());
    form.setType                (p.getDatabaseType().getId());
    form.setSslEnabled          (p.isSslEnabled());
    form.setSslInitiationPolicy (p.getSslInitiationPolicy());
    form.setServer              (p.getHost());
    form.setPort                (p.getPort());
    form.setDatabase            (p.getDatabaseName());
    form.setSchema              (p.getSchema());
    form.setUser                (p.getUser());
    // The real password never reaches the form. The placeholder marks that one exists, and
    // populateDatabasePolicy leaves the stored password alone while the placeholder comes back
    // unchanged. With no stored password, the form's password field is left as it was.
    if (!StringUtils.isEmpty(p.getPassword()))
      form.setPassword("HIDDEN_PASSWORD");
    form.setMaxConnections      (p.getMaxConn());
    form.setConnectDescriptor   (p.getConnectDescriptor());
    form.setSynchronous         (p.isSynchronous());
  }

  private void save(
    DataSourceForm      form,
    DatabasePolicy      policy,
    ActionErrors        errors,
    ActionMessages      messages,
    DatabaseManager     manager)
  {
    String  displayName = StringUtils.trimToNull(form.getDisplayName());
    DatabasePolicy dp = policy;

    // A new policy starts enabled and takes its reference name from the trimmed display name. A
    // rejected name is reported against the displayName field rather than aborting, so the
    // remaining fields are still validated.
    if (form.isNew())
    {
      dp = manager.createDatabasePolicy();
      dp.setEnabled(true);

      // new data sources take the display name as their reference name
      try
      {
        dp.setReferenceName(displayName);
      }
      catch (ValidationException e)
      {
        errors.add("displayName", new ActionMessage("common.msg", e.getMessage()));
      }
    }

    // All form fields are copied first, and the policy is persisted only if no error was collected
    // at any step.
    populateDatabasePolicy(form, dp, errors);

    if (errors.isEmpty())
    {
      try
      {
        if (form.isNew())
        {
          manager.addDatabasePolicy(dp);
          // Clearing the flag after a successful add makes a later apply on the same form modify
          // the policy instead of adding it again.
          form.setNew(false);
        }
        else
          manager.modifyDatabasePolicy(dp);

        messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("dataSource.saveSucceeded"));
        // Refreshes the form from the saved policy, which also re-masks the password.
        populateForm(form, dp);
      }
      catch (Exception e)
      {
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("dataSource.error.saveFailed", e.getMessage()));
      }
    }
  }

  private void test(
    DataSourceForm      form,
    DatabasePolicy      policy,
    ActionErrors        errors,
    ActionMessages      messages)
  {  
    // Form values, not stored values, are tested, so unsaved edits can be checked before saving.
    populateDatabasePolicy(form, policy, errors);
 
    if (errors.isEmpty())
    {
      try
      {
        DatabaseUtils.testConnection(policy);
        messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("dataSource.message.connectionSucceeded"));
      }
      catch (Exception e)
      {
        // The stack trace is logged only at finer level, but the failure message is always shown
        // to the user.
        if (logger.isFinerEnabled())
        {
          logger.warning("DATA_SOURCE_TEST_CONNECTION_FAILED", e.getMessage(), e);
        }
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("dataSource.error.exception", e.getMessage()));
      }
    }
  }

  private void populateDatabasePolicy(
    DataSourceForm      form,
    DatabasePolicy      dp,
    ActionMessages      errors)
  {
    String  displayName     = StringUtils.trimToNull(form.getDisplayName());

    try
    {
      // A blank display name becomes null before validation. A rejection is recorded under
      // displayName and the remaining fields are still copied.
      dp.setDisplayName(displayName);
    }
    catch (ValidationException e)
    {
      errors.add("displayName", new ActionMessage("common.msg", e.getMessage()));
    }

    dp.setSslEnabled    (form.isSslEnabled());
    // The initiation policy is written only when SSL is on; otherwise the policy keeps its
    // previous value.
    if (dp.isSslEnabled() == true)
    {
      dp.setSslInitiationPolicy(form.getSslInitiationPolicy());
    }
    dp.setHost          (StringUtils.trimToNull(form.getServer()));

    String  port            = StringUtils.trimToNull(form.getPort());
    // A blank port is stored as "0", so "  " and "" both become "0".
    dp.setPort          (StringUtils.isEmpty(port) ? "0" : port);
    dp.setDatabaseName  (StringUtils.trimToNull(form.getDatabase()));
    dp.setSchema        (StringUtils.trimToNull(form.getSchema()));
    dp.setUser          (StringUtils.trimToNull(form.getUser()));
    String  password        = form.getPassword();
    // The placeholder means the user did not change the password, so the policy's current password
    // is kept.
    if (!"HIDDEN_PASSWORD".equals(password))
    {
      dp.setPassword    (StringUtils.trimToNull(password));
    }

    // The type is resolved from the id that populateForm put on the form.
    dp.setDatabaseType  (DatabaseType.getById(form.getType()));

    String  connectDesc     = StringUtils.trimToNull(form.getConnectDescriptor());
    dp.setConnectDescriptor(connectDesc);

    dp.setMaxConn       (form.getMaxConnections());
    dp.setSynchronous   (form.isSynchronous());
  }
}
