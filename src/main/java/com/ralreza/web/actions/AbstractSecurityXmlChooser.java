/*
 * Sits between the XML chooser action and each security task's action. The task's XPaths become
 * table rows: the populate methods fill the form's expression list from the task, addElements
 * appends the nodes picked in the sample document, and modifyExpressions turns the list back into
 * the task's XPaths. The form's expression list is the state these steps share, so a table must be
 * populated before rows are appended to it or written back from it. Subclasses only supply the
 * policy dropdown.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractSecurityTask;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.XPath;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlChooserForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;

/**
 * Base of the actions of the security tasks whose parts of the message are chosen in the XML
 * chooser: the task's XPaths are shown in the expression table, nodes picked in the sample
 * document are added to it, and the table is written back to the task on save.
 */
public abstract class AbstractSecurityXmlChooser extends AbstractXmlChooserAction
{
  /**
   * Fills the form's dropdown of the task's security policies.
   */
  protected abstract void populateDropdown(XmlChooserForm form);

  /**
   * Shows the sample document with the task's XPaths selected, and the XPaths in the expression
   * table. Without a task from the caller, the task is looked up from the form; without one
   * there, the table stays empty.
   */
  protected void populateExpressionBuilder(XmlChooserForm form, ActionErrors errors, HttpServletRequest request,
                                           AbstractSecurityTask task) throws Exception
  {
    // The cast assumes the form's task is a security task; a task of another kind throws
    // ClassCastException.
    if (task == null)
      task = (AbstractSecurityTask)getTask(form, errors, getTaskList(form));

    // An empty array keeps the two calls below working when no task is found, so the document
    // still shows and the table is empty.
    XPath[] xPaths = (task == null) ? new XPath[0] : task.getXPaths();

    // The document is processed before the table is filled, so errors from processing appear while
    // the table still shows the task's XPaths.
    populateNodeTask(form, processDocument(form, errors, request), xPaths, errors);
    populateExpressionTable(form, xPaths);
  }

  /**
   * Populates the bean to bind to the expression table, sorted by XPath; in advanced mode a blank
   * row for a new expression is added last.
   */
  protected void populateExpressionTable(XmlChooserForm form, XPath[] xPaths)
  {
    List<XmlChooserForm.XPathElement> expressionList = new ArrayList<XmlChooserForm.XPathElement>(xPaths.length);

    for (XPath path : xPaths)
      expressionList.add(new XmlChooserForm.XPathElement(path.getXPath(), path.getNamespaces()));

    WebUtils.sortByProperty(expressionList, XmlChooserForm.XPathElement.class, "xPath", true);
    // The blank row is added after sorting, so it always stays last.
    if (isAdvancedXpath())
      expressionList.add(new XmlChooserForm.XPathElement("", new HashMap<String, String>()));

    form.setExpressionList(expressionList);
  }

  /**
   * Appends the nodes selected in the sample document to the expression table. A failure becomes
   * an error of the page.
   */
  protected void addElements(XmlChooserForm form, ActionErrors errors, HttpServletRequest request)
  {
    try
    {
      byte[] document = processDocument(form, errors, request);

      if (document != null)
      {
        // Rows are appended to the form's own list in place, not to a copy, and they are not
        // sorted.
        List<XmlChooserForm.XPathElement> expressionList = form.getExpressionList();

        for (XPath xPath : getSelectedXPaths(form, document))
          expressionList.add(new XmlChooserForm.XPathElement(xPath.getXPath(), xPath.getNamespaces()));
      }
    }
    catch (Exception e)
    {
      WebUtils.addError(errors, e);
    }
  }

  /**
   * Writes the expression table back to the task's XPaths; with remove set, the selected rows are
   * left out (and an empty selection only adds a message). Without a task list, the task is
   * looked up from the form.
   */
  protected void modifyExpressions(XmlChooserForm form, TaskList taskList, AbstractTask task, ActionErrors errors,
                                   HttpServletRequest request, boolean remove)
  {
    try
    {
      // A null result means validation failed and has already put its message in errors, so
      // nothing is written.
      List<String> selected = TaskIdentifyAction.getValidatedSelected(errors, remove, form);

      if (selected == null)
        return;
      // With no task list, the given task is replaced by the one the form names.
      if (taskList == null)
        task = getTask(form, errors, getTaskList(form));

      List<XPath> xPaths = new ArrayList<XPath>();
      // The task gets a fresh array built from the whole table, so any XPath the table no longer
      // shows is dropped from the task.
      createNewXPaths(remove, selected, xPaths, form.getExpressionList());
      ((AbstractSecurityTask)task).setXPaths(xPaths.toArray(new XPath[0]));
    }
    catch (Exception e)
    {
      WebUtils.addError(errors, e);
    }
  }

  /**
   * Adds to xPaths an XPath for each row of the table, except blank rows and, with remove set, the
   * rows whose index is selected.
   */
  protected static void createNewXPaths(boolean remove, List<String> selected, List<XPath> xPaths,
                                        List<? extends XmlChooserForm.XPathElement> expressionList)
  {
    for (int idx = 0; idx < expressionList.size(); idx++)
    {
      // Selections are row indexes as strings, so they match only while the table has the same
      // order it had when shown. For example, selecting "1" in a three-row table keeps rows 0 and
      // 2.
      if (!remove || !selected.contains(String.valueOf(idx)))
      {
        XmlChooserForm.XPathElement element = expressionList.get(idx);
        String value = element.getXPath();
        Map<String, String> namespaces = element.getNamespaces();

        // Blank rows, such as the spare row of advanced mode, never become XPaths.
        if (!StringUtils.isBlank(value))
          xPaths.add(new XPath(value, namespaces));
      }
    }
  }
}
