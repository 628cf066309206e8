/*
 * Backs the web pages that edit an identify task, which recognises documents by path conditions on
 * their content and by conditions on their headers. execute dispatches on the mapping's parameter.
 * testDocId runs the form's conditions against a sample or processed document and returns at once.
 * Removing expressions, deleting filters and enabling or disabling filters change the task before
 * the superclass's common handling. On save, the stored path list is rebuilt from the expression
 * table shown in the form, and any paths newly chosen in the document view are added to it. The
 * same table is also rebuilt from the task for display. isSelectable and isError tell the
 * inherited document chooser which results can be picked and when a path counts as failing.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.XPathCondition;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.IdentifyHeaderCondition;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.task.XPath;
import com.ralreza.util.JsonUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskIdentifyForm;
import com.ralreza.web.forms.XmlChooserForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jaxen.JaxenException;
import org.w3c.dom.Node;

public class TaskIdentifyAction extends AbstractXmlChooserAction {

   @Override
   public final ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {
      ActionErrors errors = WebUtils.getOrCreateErrors( request );
      TaskIdentifyForm taskForm = (TaskIdentifyForm) form;
      final String action = mapping.getParameter();

      // The test only sets messages and never saves the task. The form is refilled from the stored
      // task plus the current table so the page shows the same state again.
      if( "testDocId".equals( action ) ) {
         testDocId( taskForm, errors, request );

         TaskList taskList = getTaskList( taskForm );
         Identify identify = (Identify) getTask( taskForm, errors, taskList );
         populateInternal( taskForm, identify, taskList );
         addXPaths( taskForm, identify, errors, false );
         populateXPathExpressionBuilder( identify, taskForm, errors, request );

         return WebUtils.findForward( request, mapping, errors );
      }

      if( "removeExpressions".equals( action ) ) {
         TaskList taskList = getTaskList( taskForm );
         Identify identify = (Identify) getTask( taskForm, errors, taskList );
         // The removal is saved only when it raised no errors, such as an empty selection.
         modifyXPathExpressions( taskForm, errors, identify, true );
         if( errors.isEmpty() ) {
            super.saveTask( taskForm, errors, request, taskList, identify );
         }
      } else if( "delete".equals( action ) ) {
         delete( taskForm, errors );
      } else if( "enable".equals( action ) ) {
         enable( true, taskForm, errors );
      } else if( "disable".equals( action ) ) {
         enable( false, taskForm, errors );
      }

      return super.execute( mapping, form, request, response );
   }

   @Override
   protected final void populateTask( TaskForm form, ActionErrors errors,
                                      HttpServletRequest request, AbstractTask task, TaskList taskList ) throws Exception {
      TaskIdentifyForm identifyForm = (TaskIdentifyForm) form;
      Identify identify = (Identify) task;
      // The expression builder and two tables are filled from the same task instance.
      populateXPathExpressionBuilder( identify, identifyForm, errors, request );
      populateXPathExpressionTable( identify, identifyForm );
      populateHeaderTable( identify, identifyForm );
   }

   private void populateXPathExpressionTable( Identify identify, TaskIdentifyForm form ) {
      // A null task leaves the expression table untouched.
      if( identify != null ) {
         XPathCondition[] xPaths = getXPathExpressions( identify );
         List<XmlChooserForm.XPathElement> expressionList = new ArrayList<XmlChooserForm.XPathElement>();

         for( XPathCondition xPath : xPaths ) {
            // The comparator and value for each row come from the XPathCondition built from the
            // stored expression text.
            String xPathExpression = xPath.getPath().getXPath();
            Map<String, String> nameSpaces = xPath.getPath().getNamespaces();
            String comparator = xPath.getOperator();
            String value = xPath.getValue();
            TaskIdentifyForm.ComplexXPathElement expression = new TaskIdentifyForm.ComplexXPathElement( xPathExpression, nameSpaces, comparator, value );
            expressionList.add( expression );
         }

         // Rows are sorted by their xPath property before display, so row indexes later submitted
         // refer to this sorted order.
         WebUtils.sortByProperty( expressionList, TaskIdentifyForm.ComplexXPathElement.class, "xPath", true );
         // In advanced mode, a blank row using the exists comparator is added after sorting so it
         // stays last. addXPaths skips it while its path is blank.
         if (isAdvancedXpath())  {
            expressionList.add(new TaskIdentifyForm.ComplexXPathElement("", new HashMap<String, String>(), "exists", ""));
         }
         form.setExpressionList( expressionList );
      }
   }

   private void populateXPathExpressionBuilder( Identify identify, TaskIdentifyForm form, ActionErrors errors, HttpServletRequest request ) throws Exception {
      Identify taskToPopulate = identify;
      // With no task given, it is loaded from the task list named in the form.
      if( taskToPopulate == null ) {
         taskToPopulate = (Identify) getTask( form, errors, getTaskList( form ) );
      }
      XPath[] xPaths = getXPaths( taskToPopulate );

      byte[] doc = getDocument( form, errors, request );
      populateNodeTask( form, doc, xPaths, errors );
   }

   private byte[] getDocument( TaskIdentifyForm form, ActionErrors errors, HttpServletRequest request ) throws Exception {
      Document sampleDoc;
      byte[] doc = null;
      TaskListManager manager = TaskListManager.getInstance();
      TaskList taskList = getTaskList( form );
      // Index 0 means the task list's sample document. Any other index goes through
      // processDocument.
      if( form.getIndex() == 0 ) {
        // if the user selects the first one we grab the sample document,
        // otherwise we need to grab (or create) the requested processed file.
         sampleDoc = manager.getDocument( taskList.getSampleDocument() );
         // If no sample document is found, the result stays null.
         if( sampleDoc != null ) {
            doc = sampleDoc.getDocument();
         }
      } else {
         doc = processDocument(form, errors, request);
      }
      return doc;
   }

   private void populateHeaderTable( Identify identify, TaskIdentifyForm form ) {
      if( identify != null ) {
         final List<IdentifyHeaderCondition> headerConditions = identify.getHeaderConditions();
         List<TaskIdentifyForm.HeaderFilter> filters = new ArrayList<TaskIdentifyForm.HeaderFilter>();

         for( IdentifyHeaderCondition condition : headerConditions ) {
            TaskIdentifyForm.HeaderFilter filter = new TaskIdentifyForm.HeaderFilter();
            final IdentifyHeaderCondition.Comparator comparator = condition.getComparator();

            filter.setFilterType( condition.getFilterType().toString() );
            filter.setHeaderName( condition.getHeaderName() );
            filter.setComparator( comparator.toString() );
            final IdentifyHeaderCondition.ValueType valueType = condition.getValueType();
            // The value type is blanked for EXISTS and NOT_EXISTS; every other comparator shows
            // its type.
            if( comparator == IdentifyHeaderCondition.Comparator.EXISTS ||
                comparator == IdentifyHeaderCondition.Comparator.NOT_EXISTS ) {
               filter.setValueType( "" );
            } else {
               filter.setValueType( valueType.toString() );
            }
            // Password-typed values are replaced by asterisks so the secret is never written into
            // the form.
            filter.setValue( valueType.isPassword() ? "********" : condition.getValue() );
            filter.setEnabled( condition.isEnabled() );

            filters.add( filter );
         }
         form.setHeaderFilters( filters );
      }
   }

   /**
    * Rebuilds the XPath expressions from the expression table and adds the newly selected XPaths,
    * then saves the task.
    *
    * @param form the form
    */
   @Override
   public final void saveTask( TaskForm form, ActionErrors errors, HttpServletRequest request, TaskList taskList, AbstractTask task ) throws Exception {
      final TaskIdentifyForm frm = (TaskIdentifyForm) form;
      final Identify identify = (Identify) task;
      try {
         // Rebuild errors are only recorded; super.saveTask still runs with whatever paths were
         // added before the failure.
         modifyXPathExpressions( frm, errors, identify, false );
         addNewXPaths( frm, errors, request, identify );
      }
      catch( final Exception e ) {
         WebUtils.addError( errors, e );
      }

      super.saveTask( form, errors, request, taskList, task );
   }

   private void addNewXPaths( final TaskIdentifyForm form, ActionErrors errors, HttpServletRequest request, final Identify task ) throws Exception {
      // Uses the same document choice as getDocument so the selected paths are resolved against
      // what the user was shown.
      final byte[] doc = getDocument( form, errors, request );
      final List selectedXPathList = getSelectedXPaths( form, doc );
      for( Object aSelectedXPathList : selectedXPathList )
         task.addXPath( (XPath) aSelectedXPathList );
   }

   /**
    * Allows you to delete/edit existing simple/compound expressions that are in the expression table
    *
    * @param task the task we are editing
    * @param form UI form object
    */
   private void modifyXPathExpressions( TaskIdentifyForm form, ActionErrors errors, Identify task, boolean removeSelectedOption ) {
      try {
         addXPaths( form, task, errors, removeSelectedOption );
      }
      catch( Exception e ) {
         WebUtils.addError( errors, e );
      }
   }

   @SuppressWarnings("unchecked")
   private static void addXPaths( final TaskIdentifyForm form, final Identify task, final ActionErrors errors, final boolean removeSelected ) {
      // A null return means removal was requested with nothing selected. The task is then left as
      // it was.
      final List<String> selected = getValidatedSelected( errors, removeSelected, form );
      if( selected == null )
         return;

      final List<XmlChooserForm.XPathElement> expressions = form.getExpressionList();

      // Clears every path, then re-adds one for each table row. The table alone decides what is
      // stored.
      task.setXPaths( new XPath[0] );

      for( int i = 0; i < expressions.size(); i++ ) {
         // Selections are compared as strings against the row index. With rows 0, 1 and 2 and "1"
         // selected for removal, only rows 0 and 2 are added back.
         if( !removeSelected || !selected.contains( String.valueOf( i ) ) ) {
            TaskIdentifyForm.ComplexXPathElement cxpe = (TaskIdentifyForm.ComplexXPathElement) expressions.get( i );
            String xPath = cxpe.getXPath();
            Map<String, String> namespaces = cxpe.getNamespaces();
            if( !StringUtils.isBlank( xPath ) ) {
               addXPath( task, new XPath( xPath, namespaces ), cxpe.getComparator(), cxpe.getValue() );
            }
         }
      }
   }

   /**
    * Turns the form's selected expression indexes into a list, treating null as empty. A message
    * is added and null returned only when checkSelected is set and nothing is selected.
    */
   public static List<String> getValidatedSelected( final ActionErrors errors, final boolean checkSelected, final XmlChooserForm form ) {
      final String[] selectedTemp = form.getSelectedExpressions();
      final List<String> selected = ( selectedTemp == null ) ? Collections.<String>emptyList() : Arrays.asList( selectedTemp );
      if( checkSelected && selected.isEmpty() ) {
         WebUtils.addMessage( errors, "common.error.nothingSelected" );
         return null;
      } else {
         return selected;
      }
   }

   private static XPathCondition[] getXPathExpressions(Identify identify) {
      List<XPathCondition> expressions = new ArrayList<XPathCondition>();

      for( XPath path : identify.getXPaths() ) {
         String expression = path.getXPath();
         Map<String, String> conditions = path.getNamespaces();
         // Stored paths with no expression text are left out of the table.
         if( expression != null ) {
            expressions.add( new XPathCondition( expression, conditions ) );
         }
      }
      return expressions.toArray( new XPathCondition[0] );
   }

   /**
    * Returns a new array of the same length, each path rebuilt from its expression text and
    * namespaces through XPathCondition.
    */
   private static XPath[] getXPaths(final Identify identify) {
      final XPath[] xPaths = identify.getXPaths();
      final XPath[] ret = new XPath[xPaths.length];

      for( int i = 0; i < xPaths.length; i++ )
         ret[i] = (new XPathCondition( xPaths[i].getXPath(), xPaths[i].getNamespaces() )).getPath();
      return ret;
   }

   /**
    * Works like the header mapper delete, but on the task's header conditions and the form's
    * selected filters.
    */
   private void delete( TaskIdentifyForm form, ActionErrors errors ) {
      try {
         Identify identify = (Identify) getTask( form, errors, getTaskList( form ) );
         String[] delIndexes = form.getSelectedFilters();

         Set<Integer> skip = new TreeSet<Integer>();
         List headerConditions = identify.getHeaderConditions();
         List<IdentifyHeaderCondition> newHeaderConditions = new ArrayList<IdentifyHeaderCondition>( headerConditions.size() );
         TaskListManager taskManager = TaskListManager.getInstance();

         if( delIndexes == null || delIndexes.length == 0 ) {
            errors.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage( "common.error.nothingSelected" ) );
            return;
         }

         for( String index : delIndexes )
            skip.add( new Integer( index ) );

         // Indexes outside the list match nothing, and duplicates collapse in the set.
         for( int i = 0; i < headerConditions.size(); i++ )
            if( !skip.contains( i ) )
               newHeaderConditions.add( (IdentifyHeaderCondition) headerConditions.get( i ) );

         identify.setHeaderConditions( newHeaderConditions );
         taskManager.modifyTask( identify );
      }
      catch( Exception e ) {
         WebUtils.addError( errors, e );
      }
   }

   private void enable( boolean enable, TaskIdentifyForm form, ActionErrors errors ) {
      try {
         Identify identify = (Identify) getTask( form, errors, getTaskList( form ) );
         String[] indexes = form.getSelectedFilters();

         List headerConditions = identify.getHeaderConditions();
         TaskListManager taskManager = TaskListManager.getInstance();

         if( indexes == null || indexes.length == 0 ) {
            errors.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("common.error.nothingSelected") );
            return;
         }

         // An index that is not numeric or lies outside the list throws. The catch reports it
         // after earlier indexes in the array were already changed, and the task is not stored.
         for( String index : indexes )
            ((IdentifyHeaderCondition)headerConditions.get( Integer.parseInt( index ) )).setEnabled( enable );
         identify.setHeaderConditions( headerConditions );
         taskManager.modifyTask( identify );
      }
      catch( Exception e ) {
         WebUtils.addError( errors, e );
      }
   }

   /**
    * Test that the sample document matches the XPath conditions entered.
    *
    * @param form    the task form
    * @param request the current request
    */
   private void testDocId( final TaskIdentifyForm form, final ActionErrors errors, final HttpServletRequest request ) {
      ActionMessages messages = WebUtils.getOrCreateMessages( request );
      try {
         final TaskListManager tm = TaskListManager.getInstance();
         // A throwaway enabled task built only from the current table, so the test never changes
         // the stored task.
         final Identify task = new Identify();
         task.setEnabled( true );
         addXPaths( form, task, errors, false );

         final byte[] doc = getDocument( form, errors, request );

         // An empty or missing document is reported as having no sample rather than as a failed
         // match.
         if( doc == null || doc.length == 0 ) {
            WebUtils.addMessage( errors, "taskIdentify.testQueryNoSample" );
            return;
         }

         // Success goes into the request's messages; a non-match goes into errors so it is shown
         // as an error.
         if( tm.matchesDocument( doc, task ) ) {
            messages.add( "org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage( "taskIdentify.testSucceeded" ) );
         } else {
            WebUtils.addMessage( errors, "taskIdentify.testQueryNoMatch" );
         }
      }
      catch( final Exception e ) {
         WebUtils.addError( errors, e );
      }
   }

   @Override
   protected boolean isSelectable(Object maybeNode) {
      // Only DOM nodes from a path result can be picked; any other result object cannot.
      return maybeNode instanceof Node;
   }

   private static void addXPath( final Identify identify, final XPath xPath, final String oper, final String withValue ) {
      // Folds the operator and value into the expression text stored on the task, keeping the
      // original namespaces.
      final XPathCondition xPathOp = new XPathCondition( xPath, oper, withValue );
      XPath xpObj = new XPath( xPathOp.toExpression(), xPath.getNamespaces() );
      identify.addXPath( xpObj );
   }

   @Override
   protected final AbstractTask createTask( TaskForm form, ActionErrors errors ) throws Exception {
      // New tasks created through this action start as an empty Identify.
      return new Identify();
   }

   @Override
   protected boolean isError(List<?> results, DataFunnel dataFunnel, String path, Map<String, String> nameSpaces) throws JaxenException {
      try {
         // A path counts as failing only when it returned no results and also finds nothing in the
         // document. For XML content that means the XPath does not match; for JSON content,
         // reading the path yields no values. Content that is neither is never an error here.
         return results.isEmpty() && (
                 (dataFunnel.isXmlContent() && !XmlUtils.matchesXPath( dataFunnel.getDocument(), path, nameSpaces )) ||
                 (dataFunnel.isJsonContent() && JsonUtil.readValues( dataFunnel.getJson(), path ).isEmpty())
                 );
      } catch (DataFunnelExportException ex) {
         // A document that cannot be exported for checking is treated as a failing path.
         return true;
      }
   }
}
