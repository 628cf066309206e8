/*
 * Serves the data source list page: it runs one bulk command chosen by the mapping parameter
 * (delete, enable, disable, or clearing the database thread pool's queue) and then always rebuilds
 * the list. The bulk commands work on the reference names in the form's selected array. Each id is
 * handled on its own, and problems become global errors while the loop carries on. populateList
 * turns every policy from the manager into a display row sorted by display name.
 */
package com.ralreza.web.actions;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseType;
import com.ralreza.util.StringUtils;
import com.ralreza.util.AsyncThreadPool;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.DataSourcesListForm;
import com.ralreza.web.forms.DataSourcesListForm.DataSource;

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

public class DataSourcesListAction extends Action
{
  public ActionForward execute(
    ActionMapping           mapping,
    ActionForm              form,
    HttpServletRequest      request,
    HttpServletResponse     response) throws Exception
  {
    DataSourcesListForm      f          = (DataSourcesListForm)form;
    ActionErrors        errors          = WebUtils.getOrCreateErrors(request);
    String              parameter       = mapping.getParameter();
    DatabaseManager     manager         = DatabaseManager.getInstance();

    if ("delete".equals(parameter))
      delete(f, manager, errors);
    else if ("enable".equals(parameter))
      modifyStatus(true, f, manager, errors);
    else if ("disable".equals(parameter))
      modifyStatus(false, f, manager, errors);
    else if ("clear".equals(parameter))
      clearDbQueue();

    // Rebuilt after every command, so the page reflects deletions and status changes made above.
    populateList(f, manager.getDatabasePolicies());

    return mapping.findForward("success");
  }

  private void clearDbQueue()
  {
    AsyncThreadPool pool = DatabaseManager.getInstance().getThreadPool();
    // The manager may have no thread pool, in which case there is no queue to clear.
    if (pool != null)
    {
      pool.clearQueue();
    }
  }

  private void populateList(DataSourcesListForm f, DatabasePolicy[] policies)
  {
    List<DataSource>  list = new ArrayList<DataSource>(policies.length);

    for (DatabasePolicy p : policies)
    {
      DataSource d = new DataSource();
      list.add(d);

      d.setReferenceName(p.getReferenceName());
      d.setDisplayName  (p.getDisplayName());
      d.setEnabled      (p.isEnabled());

      String  host    = p.getHost();
      String  port    = p.getPort();
      // Host and port are joined as "host:port", for example "db1" and "5432" give "db1:5432".
      d.setAddress(host+":"+port);

      String  s       = p.getSchema();
      String  db      = p.getDatabaseName();
      // A non-empty schema is prefixed, so schema "sales" and database "orders" give
      // "sales.orders".
      if (!StringUtils.isEmpty(s))
        db = s+"."+db;

      d.setDatabase(db);

      DatabaseType dt = p.getDatabaseType();
      // The type id is turned into a string for the row.
      d.setType(dt.getId()+"");
    }

    // Rows are built in the manager's order, then sorted by the displayName property.
    WebUtils.sortByProperty(list, DataSource.class, "displayName", true);

    f.setList(list);
  }

  private void delete(DataSourcesListForm f, DatabaseManager manager, ActionErrors errors)
  {
    String[] ids = f.getSelected();
    for (String id : ids)
    {
      DatabasePolicy  p = manager.getDatabasePolicy(id);
      if (p == null)
      {
        // A name that no longer resolves is reported and skipped; the other selected ids are still
        // processed.
        addDoesNotExistError(id, errors);
      }
      else
      {
        try
        {
          manager.removeDatabasePolicy(id);
        }
        catch (ManagerException e)
        {
          // A manager failure gets a generic message, while a dependency conflict below shows the
          // exception's own message.
          errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("dataSourcesList.error.delete"));
        }
        catch (DependencyException e)
        {
          errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        } 
      }
    }
  }

  private void modifyStatus(boolean enable, DataSourcesListForm f, DatabaseManager manager, ActionErrors errors)
  {
    String[] ids = f.getSelected();
    for (String id : ids)
    {
      DatabasePolicy  p = manager.getDatabasePolicy(id);
      if (p == null)
      {
        addDoesNotExistError(id, errors);
      }
      else if (enable != p.isEnabled())
      {
        p.setEnabled(enable);

        try
        {
          manager.modifyDatabasePolicy(p);
        }
        catch (ManagerException e)
        {
          errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
        }
      }
    }
  }

  /**
   * Builds the same does-not-exist message that DataSourceAction uses, with the id as its
   * argument.
   */
  private void addDoesNotExistError(String id, ActionErrors errors)
  {
    String msgId = "dataSourcesList.error.dataSourceDoesNotExist";
    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(msgId, id));
  }
}
